/*
 * Runs a native game engine inside a full-screen GL surface view, passing lifecycle, touch,
 * back-key and debug-broadcast events to native methods from two libraries loaded when the class
 * initializes. A static self reference, set in the constructor, lets native code reach this
 * activity through static helpers, most of which post their work to the UI thread. onCreate builds
 * the surface and a splash image and uses the splash result to decide whether the expansion file
 * is missing. onResume then holds startup behind a download dialog and a resume prompt, driven by
 * the doNeedOBB and resumed flags. A soft-keyboard edit box is placed over a rectangle supplied by
 * native code, and a global layout listener shifts the surface whenever the visible frame changes.
 */
package fr.ralvatec.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Passed to StoreManager.Create as the StoreClient and also receives store activity results in
 * onActivityResult.
 */
public class MainActivity extends Activity implements StoreClient {
    /**
     * Holds the most recently constructed instance; static helpers called from native code
     * dereference it, so they need an activity to exist.
     */
    public static MainActivity self = null;

    /*
     * Initialization of class : get singleton, setup stuff...
     */
    public MainActivity() {
        Debug.logMethodN();
        // Set in the constructor, before onCreate, so static helpers reached during onCreate, such
        // as getObbPath from toggleSplashScreen, already find it.
        self = this;
    }

    /**
     * Returns the same reference as self, typed as Object.
     */
    public static Object getSelf() {
        return self;
    }


    /*
     * Main (system->application) entry points.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.logMethod();
        super.onCreate(savedInstanceState);

        // Calls native code, which works here because the static initializer below has already
        // loaded the libraries.
        Debug.MASTER_BUILD = isMasterBuild();
        Debug.doLogDebug = Debug.isDebuggable(this);

        Debug.logDeviceInfo();
        Debug.logDebugInfo();

        // Set full screen right from the start
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Showing over the lock screen is limited to debuggable non-master builds; turning the
        // screen on applies in every build.
        if (!Debug.MASTER_BUILD && Debug.doLogDebug)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        hideSystemUI();

        // Create our Surface object
        // an SurfaceView does just that. it is a special view that generally ends up as a separate surface
        // in the surface manager (i.e. its content is not included in the virtual framebuffer), thus
        // allowing it to be drawn to via OpenGL.
        surfaceView = new GLSurfaceViewEx(this);
        // The GL surface is the base content view; the splash image and the edit box are later
        // stacked on top of it with addContentView.
        setContentView(surfaceView);

        // Poor way to ensure we don't get ready immediately if there's a problem with OBB

        doNeedOBB = !toggleSplashScreen(true);
        // Fires on every layout pass of the decor view; the listener only acts when the visible
        // frame has changed, for example when the soft keyboard opens.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Broadcasts with this action carry a "code" extra that is shown as a toast and then
        // handed to native code.
        IntentFilter intFilter = new IntentFilter("cheat");
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                String msgCode = intent.getStringExtra("code");
                Toast.makeText(MainActivity.this, msgCode, Toast.LENGTH_LONG).show();
                // A false return from native code means it did not recognise the code, which is
                // only logged.
                if (!nativeOnReceive(msgCode)) Debug.log("Unintelligible!");
            }
        };

        // Only senders holding the DUMP permission can reach this receiver; the null handler makes
        // onReceive run on the main thread.
        registerReceiver(messageReceiver, intFilter, "android.permission.DUMP", null);

        // only used for a telltale sign that external storage is possible
        Debug.log("checkStorage() returned "+checkStorage(this));

        Debug.getAPKFilePath(this);

        // Initialize storeMgr
        storeMgr = StoreManager.Create(this);
    }

    /**
     * Looks up a string resource by name through getResIdByName; if the name is unknown the id is
     * 0 and getString throws Resources.NotFoundException.
     */
    public String getStringByName(String name) {
        return getString(getResIdByName(getPackageName(), "string", name));
    }
    public int getResIdByName(String className, String name)
    {
        return getResIdByName(getPackageName(), className, name);
    }
    /**
     * Loads the generated R class of the package, finds the nested class whose simple name matches
     * className, and reads the named static int field. For example ("fr.x", "drawable",
     * "ic_launcher") reads R$drawable.ic_launcher. An unknown class name gives 0 without an
     * exception; a missing R class or field throws inside the try, so 0 is returned as well.
     */
    static public int getResIdByName(String packageName, String className, String name)
    {
        int id = 0;

        try {
            Class<?> r = Class.forName(packageName + ".R");

            Class<?>[] classes = r.getClasses();
            Class<?> soughtClass = null;
            for (int i = 0; i < classes.length; ++i) {
                // Nested class binary names look like "pkg.R$string", so the text after the first
                // '$' is the simple name compared here.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    soughtClass = classes[i];
                    break;
                }
            }

            if (soughtClass != null) {
                // The field is static, so the object passed to getInt is ignored.
                id = soughtClass.getField(name).getInt(soughtClass);
            }

            Debug.log("getResIdByName(\"R." + className + "." + name + "\") = " + id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Read-and-reset: returns the flag and clears it, so each press is reported at most once.
     */
    static private boolean wasBackPressed()    {
        boolean isIt = backJustPressed;
        backJustPressed = false;
        return isIt;
    }

    // Rage quit.
    private void forceExit() {
        // Sets finished and then ends the whole process: System.exit on most devices, killProcess
        // on the one manufacturer tested here.
        finish();
        finished = true;
        if (!Build.MANUFACTURER.equals("Amazon"))
            System.exit(0);
        else // Kindle Fire hack for now
            android.os.Process.killProcess(android.os.Process.myPid()) ;
    }

    /**
     * Records only the first key-down of the back key (repeat count 0), so auto-repeats do not
     * push the start time forward and onBackPressed can measure how long the key was held.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Debug.logMethodN(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            backDownSince = System.currentTimeMillis();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A busy store operation is aborted first, but handling continues. Example: key down at 1000
     * ms and released at 1200 ms after at least one frame gives 200 < 250, so native code is
     * offered the press; if native code returns false or the key was held 300 ms, the quit dialog
     * is shown.
     */
    public void onBackPressed() {
        Debug.logMethodN();

        if (storeMgr.getBusy())
            storeMgr.abort();

        // If the game is running and Back was released within 0.25 sec. of being pressed,
        // let the game handle it
        if (frameCount > 0 && System.currentTimeMillis() - backDownSince < 250)
            if (nativeOnBackPressed())
                return;

        // Otherwise pop Alert View to quit
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes ends the process, Home only moves the task to the back and leaves it running, and No
        // dismisses the dialog; the Yes/No labels and the message come from native localization.
        builder.setMessage(MainActivity.getLocString("GUI_QUIT_GAME"))
               .setTitle(getStringByName("app_name"))
               .setIcon(getResIdByName("drawable", "ic_launcher"))
               .setPositiveButton(MainActivity.getLocString("GUI_MSG_YES"), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       forceExit();
                   }
               }).setNegativeButton("Home", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       moveTaskToBack(true);
                   }
               }).setNeutralButton(MainActivity.getLocString("GUI_MSG_NO"), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
        builder.setCancelable(true).create().show();
    }

    @Override
    protected void onStop() {
        Debug.logMethod();
        super.onStop();
        // Stop is passed on to the renderer after the framework's own handling.
        renderer.onStop();
    }

    @Override
    protected void onResume() {
        Debug.logMethod();
        super.onResume();
        renderer.onResume();
        // The GL surface itself is paused and resumed only when doPauseSurface is set; otherwise
        // only the renderer gets these calls.
        if (doPauseSurface)
            surfaceView.onResume();
        // Attached on resume and removed in onPause, so no touches reach native code while the
        // activity is paused.
        surfaceView.setOnTouchListener(touchListener);

        // Three cases: the expansion file is available, so any leftover download dialog is
        // dismissed; it is needed and no dialog is up, so one is built; or it is needed and a
        // dialog is already up, so nothing changes.
        if (!doNeedOBB) {
            // In non-debuggable builds resumed becomes true right away; debuggable builds keep the
            // current value, so the resume prompt below can appear.
            resumed = resumed | !Debug.isDebuggable(this);
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        } else if (downloadDialog == null) {

            // Only the hash of this resource string is logged, never the string itself.
            String BASE64_PUBLIC_KEY = self.getPublicKey();

            Debug.log("BASE64_PUBLIC_KEY #"+BASE64_PUBLIC_KEY.hashCode());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Cannot be cancelled. OK starts ObbDownloadActivity with request code 0 and passes
            // this class's name under "atf.Activity"; its result comes back through
            // onActivityResult.
            builder.setCancelable(false).setMessage(getStringByName("obb_missing"))
                   .setTitle(getStringByName("app_name"))
                   .setIcon(getResIdByName("drawable", "ic_launcher"))
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Double-brace initialization: an anonymous Intent subclass whose
                           // initializer adds the flag and the extra.
                           Intent intent = new Intent(self, ObbDownloadActivity.class) {{
                               addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                               putExtra("atf.Activity", MainActivity.this.getClass().getName());
                           }};
                           startActivityForResult(intent, 0);
                           // Clearing the reference lets the next onResume build the dialog again
                           // if the file is still missing.
                           downloadDialog = null;
                       }
                   });

            // Debuggable builds get a bypass that clears doNeedOBB and sets resumed, which also
            // skips the resume prompt.
            if (Debug.isDebuggable(this))
                builder.setNegativeButton("Proceed anyway", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doNeedOBB = false;
                        resumed = true;
                        downloadDialog = null;
                    }
                });

            downloadDialog = builder.create();
            downloadDialog.show();
            // Reset so that, in debuggable builds, the resume prompt appears once the expansion
            // file is no longer needed.
            resumed = false;
        }

        // Shown only when the file is available, loading has not been resumed and no prompt is up;
        // its button sets resumed and clears the reference.
        if (!doNeedOBB && !resumed && resumeDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false).setMessage("Press to")
                   .setTitle(getStringByName("app_name"))
                   .setPositiveButton("Resume Loading", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           resumed = true;
                           resumeDialog = null;
                       }
                   });

            resumeDialog = builder.create();
            resumeDialog.show();
            // getButton returns a button only after the dialog is shown, which is why this comes
            // after show(). TextView.setTextSize(float) takes scaled pixels, so the value is 28
            // sp.
            setButtonTextSize(resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE), 28);
        }


    }

    private void setButtonTextSize(Button button, float px) {
        if (button != null)
            button.setTextSize(px);
    }

    @Override
    protected void onPause() {
        Debug.logMethod();
        super.onPause();
        // Touches are detached before the surface and renderer pause.
        surfaceView.setOnTouchListener(null);
        if (doPauseSurface)
            surfaceView.onPause();
        renderer.onPause();
    }

    // Runs the pending native events on the render thread and waits until they are done
    protected void onProcessPendingEventsRT() {
        Debug.logMethodN();
        // This thread holds the renderer lock while posting and releases it only inside wait().
        // The posted task cannot enter its own synchronized block until then, so its notifyAll
        // cannot come before the wait. Calling this from the render thread would block forever,
        // because the posted task could never run. An interrupt restores the interrupt flag and
        // returns without waiting further.
        synchronized (renderer) {
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (renderer) {
                        // The alternate GL context is made current only while native events run,
                        // then released.
                        surfaceView.activateAltContext(true);
                        processPendingEvents();
                        surfaceView.activateAltContext(false);
                        Log.d("BB", "onProcessPendingEvents");
                        renderer.notifyAll();
                    }
                }
            });
            try {
                renderer.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the same native processing on the calling thread with the main GL context made current,
     * without queuing or waiting.
     */
    protected void onProcessPendingEventsMT() {
        Debug.logMethodN();
        surfaceView.activateMainContext(true);
        processPendingEvents();
        surfaceView.activateMainContext(false);
    }

    @Override
    protected void onStart() {
        Debug.logMethod();
        super.onStart();
        // Start is passed on to the renderer after the framework's own handling.
        renderer.onStart();
    }

    @Override
    protected void onDestroy() {
        Debug.logMethod();
        super.onDestroy();
        // The receiver is unregistered before forceExit, so destroying the activity also ends the
        // process.
        if (messageReceiver != null)
            unregisterReceiver(messageReceiver);
        forceExit();
    }

    /**
     * Returns 0 if the package lookup throws; the value becomes part of the expansion file name.
     */
    protected int getVersionCode() {
        int v = 0;
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) { }
        return v;
    }

    /**
     * Builds "main.<versionCode>.<package>.obb" and checks two folders on external storage in
     * order: /Android/obb/<package>, then /Download. Example: version 12 and package fr.x give
     * ".../Android/obb/fr.x/main.12.fr.x.obb". If neither file exists, the first path is returned
     * anyway, so the result is never null.
     */
    public static String getObbPath() {
        String obbPath = null;
        String extDir = Environment.getExternalStorageDirectory().getPath();
        String obbFileName = "main." + self.getVersionCode() + "." + self.getPackageName() + ".obb";
        for (String dir: new String[] {"/Android/obb/" + self.getPackageName(), "/Download"}) {
            String fullPath = extDir + dir;
            obbPath = fullPath + "/" + obbFileName;
            if (new File(obbPath).exists())
                return obbPath;
        }
        // give the obvious choice by default
        return extDir + "/Android/obb/"+self.getPackageName() + "/" + obbFileName;
    }

    /**
     * Returns the default locale's language code, for example "fr".
     */
    public static String getLanguage(){
        Debug.logMethodN();
        String res = Locale.getDefault().getLanguage();
        return Debug.logReturn(res);
    }

    /**
     * Any exception while starting the view intent, such as no activity being able to handle the
     * URI, makes the result false; true only means the start request went through.
     */
    public static boolean openUri(String uri) {
        Debug.logMethodN(uri);
        boolean res = true;
        try {
            self.startActivity(new  Intent("android.intent.action.VIEW", Uri.parse(uri)));

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    //////
    // Membbers & implementation
    /////
    static {
        // Runs when the class initializes, before any native method can be called, loading fmodex
        // first and then BB.
        try {
            System.loadLibrary("fmodex");
            System.loadLibrary("BB");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the start, stop, pause and resume calls, and serves as the lock and wait monitor in
     * onProcessPendingEventsRT.
     */
    public GLSurfaceViewEx.Renderer renderer ;
    public GLSurfaceViewEx surfaceView;

    private boolean doPauseSurface = false;

    static private AlertDialog assertDialog = null;
    /**
     * Volatile because the UI thread clears it in the dialog listener while showAssertDialog reads
     * it on other threads.
     */
    static private volatile boolean assertShowing = false;
    private BroadcastReceiver messageReceiver;
    private static boolean backJustPressed = false;
    /**
     * Wall-clock milliseconds of the last initial back key-down, read by onBackPressed.
     */
    public static long backDownSince = 0;
    /**
     * onBackPressed offers the back key to native code only while this is above zero.
     */
    public static int frameCount = 0;
    public boolean finished = false;

    public boolean terminated = false;

    /**
     * Set by native code through setKeyboardInputRect in surface pixel coordinates; cleared when
     * input is validated or hidden.
     */
    public Rect inputRect = null;

    private EditText editBox = null;

    /**
     * True places the edit box over inputRect, opaque and at normal text size; false keeps it at
     * the top of the content, translucent and larger, and shifts the surface down when the field
     * would sit under it.
     */
    public boolean emplaceEditBox = true;

    /**
     * Starts empty, so the first layout pass with a non-empty visible frame counts as a change.
     */
    public Rect previousVisibleRect = new Rect(0,0,0,0);

    /**
     * Example with emplaceEditBox true: visible frame (0,0,1080,1200) after the keyboard opens and
     * inputRect (100,1500,900,1600). The height 100 needs no clamping, and bottom 1600 > 1200
     * gives y = 1200 - 1600 = -400. The surface moves up 400 and resizeEditBoxTo, which adds the
     * new Y, puts the box top at 1100.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Debug.logMethodN();
                Rect r = new Rect();
                View view = self.getWindow().getDecorView();
                view.getWindowVisibleDisplayFrame(r);
                Debug.log(r.toString());
                if (!previousVisibleRect.equals(r)) {
                    previousVisibleRect.set(r);
                    if (inputRect != null && editBox != null) {
                        Rect fixedInputRect = new Rect();
                        fixedInputRect.set(self.inputRect);
                        // Clamps a field taller than the visible frame to the frame height, so it
                        // still fits.
                        if (fixedInputRect.height() > r.height()) {
                            fixedInputRect.bottom = fixedInputRect.top + r.height();
                        }
                        int h = editBox.getHeight();
                        int y = 0;
                        // With a box of height 80 at the top and a field top of 30, y = 80 - 30 =
                        // 50 pushes the surface down so the field shows below the box.
                        if (fixedInputRect.top < h && !emplaceEditBox) {
                            y = h - fixedInputRect.top;
                        } else if (self.inputRect.bottom > r.bottom) {
                            y = r.bottom - fixedInputRect.bottom;
                        }
                        self.surfaceView.setY(y);
                        if (emplaceEditBox)
                            resizeEditBoxTo(fixedInputRect);
                    } else {
                        // With no active input, the surface returns to its natural position.
                        self.surfaceView.setY(0);
                    }
                }
            }
        };

    /**
     * Set in onCreate when the splash cannot be built; cleared by a successful download result or
     * the debug bypass.
     */
    private boolean doNeedOBB = false;

    /**
     * Coordinates are divided by the surface size, so x = 540 on a 1080-wide surface becomes 0.5.
     * Move events report every pointer, because they carry all of them; other actions report only
     * the acting pointer, and masked action codes such as pointer-down (5) and pointer-up (6) are
     * passed through unchanged.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {
            float w,h;
            w = surfaceView.getWidth();
            h = surfaceView.getHeight();

            final int action = ev.getActionMasked();
            int pointerIndex = ev.getActionIndex();
            int pointerId = ev.getPointerId(pointerIndex);
            if (action == MotionEvent.ACTION_MOVE) {
                int pc = ev.getPointerCount();
                for (int i = 0; i < pc; ++i)
                    nativeOnTouch(ev.getPointerId(i), action, ev.getX(i) / w, ev.getY(i) / h);
            } else {
                // A touch while the edit box is shown validates the input and is not passed to the game.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Every down touch hides the keyboard. The visible box is neither hidden nor
                    // removed here, so each later down touch validates its text again until
                    // keyboardInput(false) removes it.
                    ensureHiddenKeyboard();
                    if (editBox != null && editBox.getVisibility() == View.VISIBLE) {
                        String str = editBox.getText().toString();
                        nativeKeyboardValidate(str);
                        return false;
                    }
                }
                nativeOnTouch(pointerId, action, ev.getX(pointerIndex) / w, ev.getY(pointerIndex) / h);
                // System UI hiding is applied again after every touch that is not a move.
                self.hideSystemUI();
            }

            return true;
        }
    };


    //////////////////////////////////////////////////
    // Other peeps' stuff
    //////////////////////////////////////////////////


    public static native int nativeMain(String args[]);
    public static native void requestExit();
    public static native void term();
    public static native boolean nativeOnBackPressed();

    public static native boolean nativeOnRender();

    public static native void nativeOnPause(boolean isLeaving);

    public static native void nativeOnResume(boolean    waitUntilInit);

    public static native void nativeOnSurfaceChanged(int w, int h);

    public static native void nativeOnTouch(int id, int action, float x, float y);    //action: 0-down 1-up 2-move

    public static native boolean isMasterBuild();

    public static native void debugInitialize(int scrW, int scrH);
    public static native void debugRender();

    /**
     * Called only through the two wrappers above, each of which makes a GL context current first.
     */
    public static native void processPendingEvents();
    public static native boolean nativeKeyboardValidate(String aEditBox);
    /**
     * Receives the two pointers captured by createRunnable.
     */
    public static native void nativeOnCallback(long _callbackPtr, long _argsPtr);
    public static native boolean nativeOnReceive(String msgCode);
    /**
     * Receives the dialog button id: -1 for Retry, -2 for Abort, -3 for Ignore.
     */
    public static native void nativeAssertResult(int res);

    public static native boolean assetExists(String path);
    public static native String getLocString(String label);


    /**
     * true clears FLAG_KEEP_SCREEN_ON so the device may sleep, false sets it; window flags are
     * changed on the UI thread.
     */
    public static void enableScreenSaver(final boolean yes) {
        Debug.logMethodN(yes);
        self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debug.logMethodN();
                if (yes)
                    self.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    self.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Removes the view from its direct parent by identity; returns false for a null view, one with
     * no parent, or one not found among the children.
     */
    public static boolean removeView(View removeMe) {
        if (removeMe != null) {
            ViewGroup rootView = (ViewGroup)removeMe.getParent();
            if (rootView != null)
                for (int i = 0; i < rootView.getChildCount(); ++i) {
                    View v = rootView.getChildAt(i);
                    if (v == removeMe) {
                        rootView.removeViewAt(i);
                        return true;
                    }
                }
        }
        return false;
    }


    /**
     * Only stored; it takes effect when keyboardInput builds a box or on the next change of the
     * visible frame.
     */
    public static void setKeyboardInputRect(int left, int top, int right, int bottom) {
        self.inputRect = new Rect(left, top, right, bottom);
    }


    /**
     * Posted to the UI thread; trailing newlines are stripped, so "abc\n\n" becomes "abc", and the
     * whole text is then selected. Does nothing when no box exists.
     */
    public static void setEditText(String txt) {
        Debug.logMethodN(txt);
        self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = txt.replaceAll("\\n+$", ""); // remove trailing newlines if any
                if (self.editBox != null) {
                    self.editBox.setText(text);
                    self.editBox.setSelection(0, self.editBox.getText().length());
                }
            }
        });
    }


    /**
     * Runs on the calling thread. Clamps against the text length: with length 5, s = 7 and e = 2,
     * s becomes 5 and then e becomes 5 because e < s.
     */
    public static void selectEditText(int s, int e) {
        Debug.logMethodN(s, e);
        if (self.editBox != null) {
            int len = self.editBox.getText().length();
            if (s > len) s = len;
            if (e > len || e < s) e = len;
            self.editBox.setSelection(s, e);
        }
    }


    /**
     * Off the UI thread it re-posts itself and returns true at once. On the UI thread, any
     * existing box is removed first. Hiding validates the old text, clears inputRect and returns
     * false; showing builds a fresh box; with nothing to hide and nothing to show it returns
     * false.
     */
    public static boolean keyboardInput(final boolean showOrHide, final int eFlags, final int maxLength) {
        boolean res = true;
        if (!Debug.areWeInMainThread())
            self.runOnUiThread(new Runnable() { @Override public void run() { keyboardInput(showOrHide, eFlags, maxLength); } });
        else {
            Debug.logMethodN(showOrHide, "0x" + Integer.toHexString(eFlags), maxLength);
            if (showOrHide || self.editBox != null) {
                String savedText = "";
                if (self.editBox != null) {
                    savedText = self.editBox.getText().toString();
                }
                if (self.editBox != null) {
                    self.ensureHiddenKeyboard();
                }
                removeView(self.editBox);
                self.editBox = null;
                if (!showOrHide) {
                    nativeKeyboardValidate(savedText);
                    self.inputRect = null;
                    res = false;
                } else {
                    boolean isMultiline = (eFlags & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
                    // 3.5% of the surface height: a 1080-pixel surface gives 37.8 px, and a
                    // non-emplaced single-line box gets 1.25 times that, 47.25 px.
                    final float textSize = self.surfaceView.getHeight() * 0.035f;
                    self.editBox = new EditTextEx(self) {{
                        setInputType(eFlags);
                        setText(null);
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, self.emplaceEditBox || isMultiline ? textSize : textSize * 1.25f);
                        setGravity(isMultiline ? Gravity.LEFT : Gravity.CENTER);
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        setShadowLayer(1, 3, 3, 0xff606060);
                        // ARGB colors: the emplaced box uses an opaque light grey, the other case
                        // the same grey partly transparent.
                        setBackgroundColor(self.emplaceEditBox ? 0xffc0c0c0 : 0xb7c0c0c0);
                        setTextColor(Color.BLACK);
                    }};

                    // A length limit applies only for values 1 to 99; 0 or 100 and above leave the
                    // length unlimited.
                    if (maxLength > 0 && maxLength < 100)
                        self.editBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                    if (!isMultiline)
                        self.editBox.setSingleLine(); // Gah. No android:singleLine="true" parameter.
                    if ((eFlags & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
                        self.editBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Added above the surface with wrap-content size; when emplaced it is then
                    // moved and sized over inputRect.
                    self.addContentView(self.editBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (self.emplaceEditBox)
                        self.resizeEditBoxTo(self.inputRect);
                    // The listener keeps a reference to this box, even after self.editBox is
                    // replaced by a later call.
                    final EditText editBox = self.editBox;
                    self.editBox.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            Debug.log(String.valueOf(keyCode));
                            // On Enter key-up in a single-line box the text is validated and the
                            // box is made invisible but left attached; returning false lets the
                            // key's default handling continue.
                            if (!isMultiline)
                                if (event.getAction() == KeyEvent.ACTION_UP)
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                        String str = editBox.getText().toString();
                                        nativeKeyboardValidate(str);
                                        editBox.setVisibility(View.INVISIBLE);
                                        self.inputRect = null;
                                    }
                            return false;
                        }
                    });
                    self.editBox.requestFocus();
                    InputMethodManager imm = (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without forcing it.
                    imm.showSoftInput(self.editBox, InputMethodManager.SHOW_IMPLICIT);
                }
            } else {
                res = false;
            }
        }
        return res;
    }

    /**
     * Hides the keyboard using the edit box's window token, or the decor view's when no box
     * exists, and only if the input method manager reports it is active.
     */
    private void ensureHiddenKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((editBox != null) ? editBox : this.getWindow().getDecorView()).getWindowToken(), 0);
        }
    }

    /**
     * Adds the surface's current Y shift so the box follows the field after the layout listener
     * moves the surface. Text larger than half the height is shrunk: height 60 and size 37.8 give
     * 75.6 > 60, so the size becomes 30.
     */
    private void resizeEditBoxTo(Rect r) {
        if (editBox != null && r != null) {
            editBox.setX(r.left);
            editBox.setY(r.top + surfaceView.getY());
            editBox.setWidth(r.width());
            editBox.setHeight(r.height());
            float s = editBox.getTextSize();
            int h = r.height();
            if (s * 2 > h)
                editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2.0f);
        }
    }

    /**
     * Catches the back key before the input method consumes it and closes input through
     * keyboardInput(false, ...), which validates the current text; the event still goes on to the
     * superclass.
     */
    static class EditTextEx extends EditText {
        public EditTextEx(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme (int keyCode, KeyEvent event)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                keyboardInput(false, 0, 0);
            return super.onKeyPreIme(keyCode, event);
        }
    }

    private static final int MIN_SDK_INTERFACE_HIDINGUI = 11;  // Honeycomb 3.0
    private static final int SDK_INT = Build.VERSION.SDK_INT;
    @TargetApi(MIN_SDK_INTERFACE_HIDINGUI)
    protected void hideSystemUI()
    {
        // Below API 11 nothing changes. Between 11 and 18 the second setSystemUiVisibility call
        // replaces the first, so the bars end up in low-profile mode.
        if (SDK_INT >= MIN_SDK_INTERFACE_HIDINGUI) {
            if (!tryImmersiveMode()) {
                View v = this.getWindow().getDecorView();
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    private static final int MIN_SDK_INTERFACE_IMMERSIVEMODE = 19;  // KitKat 4.4
    @TargetApi(MIN_SDK_INTERFACE_IMMERSIVEMODE)
    protected boolean tryImmersiveMode()
    {
        boolean retVal = (SDK_INT >= MIN_SDK_INTERFACE_IMMERSIVEMODE);
        if (retVal) {
            View v = this.getWindow().getDecorView();
            int systemUiVisibilityFlags = 0;
            if (SDK_INT >= MIN_SDK_INTERFACE_IMMERSIVEMODE) {
                // Sticky immersive mode hides the status and navigation bars, and lays content out
                // as if they were hidden, so a transient reveal does not resize the surface.
                systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            v.setSystemUiVisibility(systemUiVisibilityFlags);
        }
        return retVal;
    }

    ///////////////////////////////////////////////////////////////////////
    // STORE MANAGEMENT
    ///////////////////////////////////////////////////////////////////////

    protected  StoreManager storeMgr = null;

    /**
     * Returns the manager typed as Object.
     */
    public static Object getStoreManager() {
        return self.storeMgr;
    }


    ///////////////////////////////////////////////////////////////////////
    // COMPLIANCE SHITTO
    ///////////////////////////////////////////////////////////////////////

    public boolean resumed = false;
    /**
     * Kept so that repeated onResume calls do not stack duplicate dialogs.
     */
    private AlertDialog resumeDialog = null;
    private AlertDialog downloadDialog = null;

    public native int purchaseResult(final int result, final String productId) ;

    public Activity getActivity() {
        return this;
    }

    public String getPublicKey() {
        return getStringByName("BASE64_PUBLIC_KEY");
    }

    /**
     * The store manager gets the first chance. Otherwise a result with a "Resume" extra clears
     * doNeedOBB only on RESULT_OK, before the onResume that follows; on any other code
     * downloadDialog is already null, so the download dialog is shown again. Results without that
     * extra go to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.log("onActivityResult(" + requestCode +"," + resultCode + "," + data);

        if (storeMgr == null || !storeMgr.handleActivityResult(requestCode, resultCode, data))
            if (data != null && data.getStringExtra("Resume") != null) {

                if (resultCode == RESULT_OK)
                    doNeedOBB = false;

            } else
                super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////
    // MEMORY MANAGEMENT
    ///////////////////////////////////////////////////////////////////////

    public static String checkStorage(Context ctx) {
        // Returns the app-specific external files path only when write permission is granted and
        // storage is mounted; otherwise null.
        if (ctx == null)
            ctx = self;
        int permResult = ctx.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        if (permResult == PackageManager.PERMISSION_GRANTED &&
            Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return ctx.getExternalFilesDir(null).getPath();

        } else
            return null;
    }

    static synchronized public boolean showAssertDialog(final String msg) {
        Debug.logMethodN(msg);
        boolean success = false;
        // Only one assert dialog is shown at a time. The result is true only when called off the
        // main thread, where the caller can wait for nativeAssertResult. On the main thread, the
        // dialog still appears later but false is returned. The flag is taken here, before the
        // dialog exists, so a second caller cannot pass while the first dialog is still posted.
        if (self != null && !assertShowing) {
            assertShowing = true;
            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener assertResultListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the flag in the listener allows the next assert to show a
                            // dialog.
                            nativeAssertResult(id);
                            assertDialog = null;
                            assertShowing = false;
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setMessage(msg)
                           .setTitle("Assert!")
                           .setCancelable(false)
                           .setPositiveButton("Retry", assertResultListener)
                           .setNegativeButton("Abort", assertResultListener)
                           .setNeutralButton("Ignore", assertResultListener);
                    assertDialog = builder.create();
                    assertDialog.show();
                }
            });
            // Computed on the calling thread, right after posting, not when the dialog closes.
            success = !Debug.areWeInMainThread();
        }
        return success;
    }

    /**
     * The two values are native pointers; each run hands them back unchanged to nativeOnCallback,
     * and nothing on the Java side frees them.
     */
    public static Runnable createRunnable(final long funcPtr, final long argsPtr) {
        Debug.logMethodN(Long.toHexString(funcPtr), Long.toHexString(argsPtr));
        return new Runnable() {
            @Override
            public void run() {
                Debug.log(String.format("Runnable.run() with funcPtr=%#x argsPtr=%#x", funcPtr, argsPtr));
                nativeOnCallback(funcPtr, argsPtr);
            }
        };
    }

    private ImageView splashImage = null;

    /**
     * Builds the image once, trying three sources in order: APK assets, the Data/Splash.png entry
     * inside the expansion file, then a file under the external files folder. Returns false only
     * when building throws, for example when ZipFile cannot open a missing expansion file;
     * onCreate takes that as the file being needed. splashImage is assigned before the attempt, so
     * later calls skip building and just toggle visibility.
     */
    public boolean toggleSplashScreen(boolean yes) {
        Debug.logMethodN(yes);

        if (splashImage == null) {
            try {
                splashImage = new ImageView(this);
                String filePath = getExternalFilesDir(null) + "/Data/Splash.png";
                InputStream istr;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap bm = null;

                try {
                    istr = getAssets().open("Data/Splash.png");
                    if (istr != null) {
                        bm = BitmapFactory.decodeStream(istr, null, opts);
                        istr.close();
                    }
                } catch(Exception e) {
                }

                if (bm == null) {
                    Debug.log("Getting OBB path...");
                    String obbPath = getObbPath();
                    if (obbPath != null) {
                        Debug.log("Opening OBB file " + obbPath);
                        ZipFile zipFile = new ZipFile(obbPath);
                        ZipEntry en = zipFile.getEntry("Data/Splash.png");
                        if (en != null) {
                            istr = zipFile.getInputStream(en);
                            bm = BitmapFactory.decodeStream(istr, null, opts);
                            istr.close();
                        }
                        zipFile.close();
                    } else
                        Debug.log("OBB file not found!");
                }

                if (bm == null)
                    bm = BitmapFactory.decodeFile(filePath, opts);

                if (bm != null)
                    splashImage.setImageBitmap(bm);

                // Fills the whole content area and stretches the bitmap with FIT_XY.
                addContentView(splashImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("BB", "Splash failed somewhere!");
                return false;
            }
        }

        // Brought to the front on every call so it covers views added later, such as the edit box.
        splashImage.bringToFront();
        splashImage.setVisibility(yes ? View.VISIBLE : View.INVISIBLE);

        return true;
    }

    /**
     * An unspecified or other requested orientation always matches. Requested landscape with
     * 1920x1080 is true and with 1080x1920 is false; a square screen fails both fixed
     * orientations.
     */
    public static boolean hasCorrectOrientation(int screenWidth, int screenHeight) {
        int orientation = self.getRequestedOrientation();
        final boolean neededPortrait =  (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                                      (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) ||
                                      (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        final boolean neededLandscape= (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                                      (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ||
                                      (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        return !neededLandscape && !neededPortrait ||
               neededLandscape && screenWidth > screenHeight ||
               neededPortrait  && screenWidth < screenHeight;
    }

    /**
     * Walks asset folders. An entry counts as a folder when native assetExists says it is not a
     * file. Returns true if any file is found, or, with dig false, if any entry exists at all. For
     * the root path "" the child "Data" becomes "Data", with no leading slash. A listing error
     * returns false.
     */
    public static boolean listAssets(String path, boolean dig) {
        AssetManager assetManager = self.getAssets();
        String[] names = null;
        try {
            names = assetManager.list(path);
        } catch (IOException e) {
            Log.e("NewAge", "Failed to get asset file list" + e);
            return false;
        }
        Debug.log("listAssets() looking into path " + path);
        boolean result = false;
        for (String n: names) {
            String filePath = (!"".equals(path) ? path + "/" : path) + n;
            if (!assetExists(filePath)) {
                Debug.log("listAssets() opening folder? \"" + filePath + "\"");
                // With dig false, every folder counts as found; with dig true, only a folder whose
                // recursive walk finds a file counts, and an empty one is logged as an error.
                boolean res = !dig;
                if (dig)
                    res = listAssets(filePath, true);
                res = res || !dig;
                if (!res && dig)
                    Log.e("BB", "Empty folder? \"" + filePath + "\"");
                else
                    result = true;
            } else {
                Debug.log("listAssets() found file \"" + filePath + "\"");
                result = true;
            }
        }
        return result;
    }

    public static long getNativeHeapAllocatedSize() {
        return android.os.Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Only shows a toast; no memory is released here.
     */
    public void onLowMemory() {
        Debug.logMethodN();
        super.onLowMemory();
        Debug.showToast(this, "Memory is running low!");
    }

    /**
     * Calls the superclass only on API 14 and above. UI_HIDDEN is logged but not shown as a toast,
     * and an unlisted level leaves levelMsg null, so the toast reads "onTrimMemory(null)".
     */
    @TargetApi(14)
    public void onTrimMemory(int level) {
        Debug.logMethodN(level);
        if (android.os.Build.VERSION.SDK_INT >= 14)
            super.onTrimMemory(level);
        String levelMsg = null;
        switch (level) {
            case TRIM_MEMORY_COMPLETE:          levelMsg = "TRIM_MEMORY_COMPLETE";          break;
            case TRIM_MEMORY_RUNNING_CRITICAL:  levelMsg = "TRIM_MEMORY_RUNNING_CRITICAL";  break;
            case TRIM_MEMORY_RUNNING_LOW:       levelMsg = "TRIM_MEMORY_RUNNING_LOW";       break;
            case TRIM_MEMORY_RUNNING_MODERATE:  levelMsg = "TRIM_MEMORY_RUNNING_MODERATE";  break;
            case TRIM_MEMORY_UI_HIDDEN:         levelMsg = "TRIM_MEMORY_UI_HIDDEN";         break;
            case TRIM_MEMORY_BACKGROUND:        levelMsg = "TRIM_MEMORY_BACKGROUND";        break;
            case TRIM_MEMORY_MODERATE:          levelMsg = "TRIM_MEMORY_MODERATE";          break;
        }
        if (level != TRIM_MEMORY_UI_HIDDEN)
            Debug.showToast(this, "onTrimMemory(" + levelMsg + ")");
        Debug.log(levelMsg);
    }

}
