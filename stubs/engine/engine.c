/*
 * Stand-in for the game's native engine (libBB). It is not the engine: it implements only the
 * native methods that the Java side calls, reports each call with its arguments through
 * android.util.Log (tag "Engine"), and answers plainly. The build compiles it into libBB.so,
 * beside an empty libfmodex.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define MAIN_ACTIVITY(name) Java_fr_ralvatec_common_MainActivity_##name

static void report(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line));
}

/* Calls report with the UTF-8 text of a Java string ("null" for null) as its one %s. */
static void reportString(JNIEnv *env, const char *format, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    report(env, format, chars);
    if (text)
        (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jint JNICALL MAIN_ACTIVITY(nativeMain)(JNIEnv *env, jclass cls, jobjectArray args)
{
    char line[900] = "";
    size_t used = 0;
    jsize count = args ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i < count && used < sizeof line; i++) {
        jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *chars = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "null";
        used += snprintf(line + used, sizeof line - used, i ? ", %s" : "%s", chars);
        if (arg)
            (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    report(env, "nativeMain(%s)", line);
    return 0;
}

JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(nativeOnBackPressed)(JNIEnv *env, jclass cls)
{
    report(env, "nativeOnBackPressed()");
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(nativeOnRender)(JNIEnv *env, jclass cls)
{
    report(env, "nativeOnRender()");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeOnPause)(JNIEnv *env, jclass cls, jboolean isLeaving)
{
    report(env, "nativeOnPause(%s)", isLeaving ? "true" : "false");
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeOnResume)(JNIEnv *env, jclass cls, jboolean waitUntilInit)
{
    report(env, "nativeOnResume(%s)", waitUntilInit ? "true" : "false");
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h)
{
    report(env, "nativeOnSurfaceChanged(%d, %d)", w, h);
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeOnTouch)(JNIEnv *env, jclass cls, jint id, jint action, jfloat x, jfloat y)
{
    report(env, "nativeOnTouch(%d, %d, %.3f, %.3f)", id, action, x, y);
}

JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(isMasterBuild)(JNIEnv *env, jclass cls)
{
    report(env, "isMasterBuild()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(processPendingEvents)(JNIEnv *env, jclass cls)
{
    report(env, "processPendingEvents()");
}

JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(nativeKeyboardValidate)(JNIEnv *env, jclass cls, jstring text)
{
    reportString(env, "nativeKeyboardValidate(%s)", text);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeOnCallback)(JNIEnv *env, jclass cls, jlong callbackPtr, jlong argsPtr)
{
    report(env, "nativeOnCallback(%#llx, %#llx)", (unsigned long long)callbackPtr, (unsigned long long)argsPtr);
}

/* The stand-in knows no cheat code. */
JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(nativeOnReceive)(JNIEnv *env, jclass cls, jstring code)
{
    reportString(env, "nativeOnReceive(%s)", code);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(nativeAssertResult)(JNIEnv *env, jclass cls, jint result)
{
    report(env, "nativeAssertResult(%d)", result);
}

/* True when the path opens as a file in the app's assets: MainActivity.self.getAssets().open(path). */
JNIEXPORT jboolean JNICALL MAIN_ACTIVITY(assetExists)(JNIEnv *env, jclass cls, jstring path)
{
    jobject self = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "self", "Lfr/ralvatec/common/MainActivity;"));
    jobject assets = (*env)->CallObjectMethod(env, self, (*env)->GetMethodID(env, cls, "getAssets", "()Landroid/content/res/AssetManager;"));
    jclass assetsClass = (*env)->GetObjectClass(env, assets);
    jobject stream = (*env)->CallObjectMethod(env, assets, (*env)->GetMethodID(env, assetsClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), path);
    jboolean found = !(*env)->ExceptionCheck(env) && stream;
    (*env)->ExceptionClear(env);
    if (found) {
        jclass streamClass = (*env)->GetObjectClass(env, stream);
        (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
        (*env)->ExceptionClear(env);
    }
    reportString(env, found ? "assetExists(%s) = true" : "assetExists(%s) = false", path);
    return found;
}

/* The stand-in has no translations: a label is its own text. */
JNIEXPORT jstring JNICALL MAIN_ACTIVITY(getLocString)(JNIEnv *env, jclass cls, jstring label)
{
    reportString(env, "getLocString(%s)", label);
    return label;
}

JNIEXPORT jint JNICALL MAIN_ACTIVITY(purchaseResult)(JNIEnv *env, jobject self, jint result, jstring productId)
{
    const char *chars = productId ? (*env)->GetStringUTFChars(env, productId, NULL) : "null";
    report(env, "purchaseResult(%d, %s)", result, chars);
    if (productId)
        (*env)->ReleaseStringUTFChars(env, productId, chars);
    return 0;
}
