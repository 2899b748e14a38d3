/*
 * Static helpers that tests call in a fixed order: prepare storage and optionally the expansion
 * file, register the billing binding, launch MainActivity, then drive rendering and the main
 * looper. Work posted to the main thread from elsewhere, such as billing listeners, runs only when
 * idle or waitFor pumps the looper. Results are read back from the activity's views and from log
 * lines tagged "Engine".
 */
package fr.ralvatec.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * The host's part, played on Robolectric for the start and the tests: what Android, Google Play
 * and the GL thread would do around the game.
 */
class Host {
    /** A GL stand-in: every call does nothing, and glGetString names it. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? "stand-in" : null);

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Where Google Play puts the expansion file: getObbPath's first place. */
    static File obbFile() throws Exception {
        String pkg = app().getPackageName();
        int versionCode = app().getPackageManager().getPackageInfo(pkg, 0).versionCode;
        // The path follows the pattern main.<versionCode>.<package>.obb under
        // Android/obb/<package> on external storage; version 3 of package p gives main.3.p.obb.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb");
    }

    /** Mounted storage that the app may write, with the stand-in expansion file or without it. */
    static void prepare(boolean withObb) throws Exception {
        // Without a mounted state, external storage would look unavailable to the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is granted directly, so the launch needs no permission prompt.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        if (withObb)
            putObb();
    }

    static void putObb() throws Exception {
        File obb = obbFile();
        obb.getParentFile().mkdirs();
        // REPLACE_EXISTING lets tests call this more than once; the source path is relative to the
        // working directory.
        Files.copy(new File("stubs/expansion.obb").toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Binds Google Play's billing intent to the stand-in service. */
    static StandInBillingService registerBilling() {
        StandInBillingService service = new StandInBillingService(app());
        // Robolectric hands this service's binder to any bindService call with an equal intent, so
        // IabHelper.startSetup connects to it.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingService"), service);
        return service;
    }

    /** Starts MainActivity as Android does for the launcher, with the manifest's orientation lock. */
    static ActivityController<MainActivity> launch() throws Exception {
        // Each launch stands for a new process, where the game's counters start at zero.
        MainActivity.frameCount = 0;
        // Reset before building the activity, so onCreate starts from zero.
        MainActivity.backDownSince = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The orientation is set before setup runs, so onCreate through onResume already see it.
        controller.get().setRequestedOrientation(app().getPackageManager().getActivityInfo(new ComponentName(app(), MainActivity.class), 0).screenOrientation);
        // setup drives the activity through create, start, postCreate, resume and becoming
        // visible.
        return controller.setup();
    }

    /** The GL thread: surface created, a surface size, and frames. */
    static void render(MainActivity game, int width, int height, int frames) {
        // Called in the order a GL thread would use: surface creation, then size, then frames.
        game.renderer.onSurfaceCreated(GL, null);
        game.renderer.onSurfaceChanged(GL, width, height);
        for (int i = 0; i < frames; ++i)
            game.renderer.onDrawFrame(GL);
        // Runs whatever the frames posted to the main thread.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's tasks until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 500 rounds of about 10 ms each, so callers must assert the
        // condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The first view of that type in the game's content. */
    static <T extends View> T child(MainActivity game, Class<T> type) {
        // Searches only the direct children of the content view, not deeper views.
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); ++i)
            if (type.isInstance(content.getChildAt(i)))
                return type.cast(content.getChildAt(i));
        return null;
    }

    /** What reached the engine stand-in, in order. */
    static List<String> engine() {
        List<String> calls = new ArrayList<String>();
        // Only entries logged under the "Engine" tag are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            calls.add(item.msg);
        return calls;
    }
}
