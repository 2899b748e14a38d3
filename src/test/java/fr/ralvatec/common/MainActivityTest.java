/*
 * Launches MainActivity under Robolectric and checks what it hands to the engine, read back as
 * text lines through Host.engine(), along with the views, dialogs, toasts and window flags it
 * sets. Host.prepare and Host.launch build a fresh game for each test. Frames come from
 * Host.render or from direct renderer calls. ShadowLog.clear empties the engine log, so an
 * assertion sees only the calls made after the clear. Static entry points such as keyboardInput,
 * checkStorage and getObbPath are called directly.
 */
package fr.ralvatec.common;

import static fr.ralvatec.common.Host.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Sets FLAG_DEBUGGABLE on the package's application info; the debuggable tests call it before
     * Host.launch, and a game launched before the call shows no debuggable behaviour.
     */
    static void makeDebuggable() {
        String pkg = Host.app().getPackageName();
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Width of the bitmap behind the splash ImageView: 64 is the splash that Host.prepare(true)
     * supplies, 10 the external image written in splashSourcesAreTriedInOrder.
     */
    static int splashWidth(MainActivity game) {
        return ((BitmapDrawable) Host.child(game, ImageView.class).getDrawable()).getBitmap().getWidth();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchShowsFullScreenSurfaceAndSplash() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();

        // The fullscreen flag is tested as a single bit, since other window flags may be set as
        // well.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(game.surfaceView, Host.child(game, GLSurfaceViewEx.class));
        assertNotNull(game.renderer);
        // EGL10 needs the device's native EGL, which a JVM lacks, so the chooser is checked as handed on, not run.
        Field chooser = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        // The field is private in GLSurfaceView, so reflection must open it before reading.
        chooser.setAccessible(true);
        assertTrue(chooser.get(game.surfaceView) instanceof GLSurfaceViewEx.ConfigChooser);
        assertEquals(View.VISIBLE, Host.child(game, ImageView.class).getVisibility());
        // A width of 64 means the splash came from the expansion file.
        assertEquals(64, splashWidth(game));
        assertTrue(game.resumed);
        assertTrue(MainActivity.getStoreManager() instanceof GoogleStore);
        // Launch alone reaches the engine only through isMasterBuild().
        assertEquals(Arrays.asList("isMasterBuild()"), engine());
    }

    @Test
    public void splashSourcesAreTriedInOrder() throws Exception {
        Host.prepare(true);
        // A 10 by 10 image is written under the external files dir, so its width tells it apart
        // from the 64-pixel splash.
        File external = new File(Host.app().getExternalFilesDir(null), "Data/Splash.png");
        external.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", external);
        assertEquals("the expansion file comes before external files", 64, splashWidth(Host.launch().get()));

        // An expansion file holding only another entry replaces the prepared one; the stream is
        // closed before launch so the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Host.obbFile()))) {
            zip.putNextEntry(new ZipEntry("Data/Other.txt"));
        }
        MainActivity game = Host.launch().get();
        assertEquals("external files serve when the expansion file has no splash", 10, splashWidth(game));
        assertTrue(game.resumed);

        // With no expansion file the game stays unresumed and prompts with obb_missing, even
        // though the external splash is still there.
        Host.obbFile().delete();
        game = Host.launch().get();
        assertFalse("without an expansion file, external files do not stand in for it", game.resumed);
        assertEquals(game.getStringByName("obb_missing"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void lifecycleReachesEngineThroughRenderer() throws Exception {
        Host.prepare(true);
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity game = controller.get();
        Host.render(game, 800, 480, 2);
        // Clearing ShadowLog drops the engine calls made while launching and rendering, so only
        // the lifecycle calls remain.
        ShadowLog.clear();

        // The expected log gives nativeOnPause with false then true and nativeOnResume with true
        // then false, each pair followed by processPendingEvents; the one drawn frame ends with
        // nativeOnRender.
        controller.pause().stop().start().resume();
        game.renderer.onDrawFrame(Host.GL);

        assertEquals(Arrays.asList("nativeOnPause(false)", "nativeOnPause(true)", "processPendingEvents()",
                "nativeOnResume(true)", "nativeOnResume(false)", "processPendingEvents()", "nativeOnRender()"), engine());
    }

    @Test
    public void debuggableBuildWaitsForResumeLoading() throws Exception {
        // Must come before launch; a debuggable build shows a "Press to" prompt and holds
        // rendering back until its positive button is pressed.
        makeDebuggable();
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Press to", message(prompt));

        Host.render(game, 800, 480, 1);
        // A frame was drawn, yet the engine was not asked to render while the prompt is
        // unanswered.
        assertFalse(engine().contains("nativeOnRender()"));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles before drawing by hand, so the work queued by the click has run.
        Host.idle();
        game.renderer.onDrawFrame(Host.GL);
        assertTrue(engine().contains("nativeOnRender()"));
    }

    @Test
    public void renderingStartsEngineOnceAndHidesSplashAfterSecondFrame() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        ShadowLog.clear();

        // Called twice on purpose: the expected log holds a single nativeMain, so the engine
        // starts only once.
        game.renderer.onSurfaceCreated(Host.GL, null);
        game.renderer.onSurfaceCreated(Host.GL, null);
        // 480 by 800 does not suit the default orientation (see
        // surfaceSizeMustMatchTheLockedOrientation) and is not passed on; only 800 by 480 reaches
        // nativeOnSurfaceChanged.
        game.renderer.onSurfaceChanged(Host.GL, 480, 800);
        game.renderer.onSurfaceChanged(Host.GL, 800, 480);
        game.renderer.onDrawFrame(Host.GL);
        // The splash survives the first frame and becomes INVISIBLE, not GONE, after the second.
        assertEquals(View.VISIBLE, Host.child(game, ImageView.class).getVisibility());
        game.renderer.onDrawFrame(Host.GL);
        assertEquals(View.INVISIBLE, Host.child(game, ImageView.class).getVisibility());

        // nativeMain gets the path from checkStorage(game) together with "/?"; each frame then
        // logs processPendingEvents followed by nativeOnRender.
        assertEquals(Arrays.asList("nativeMain(" + MainActivity.checkStorage(game) + ", /?)", "nativeOnSurfaceChanged(800, 480)",
                "processPendingEvents()", "nativeOnRender()", "processPendingEvents()", "nativeOnRender()"), engine());
    }

    @Test
    public void surfaceSizeMustMatchTheLockedOrientation() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();

        // With no orientation requested by the test, a landscape size passes while portrait and
        // square sizes fail.
        assertTrue(MainActivity.hasCorrectOrientation(800, 480));
        assertFalse(MainActivity.hasCorrectOrientation(480, 800));
        assertFalse(MainActivity.hasCorrectOrientation(600, 600));
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertTrue(MainActivity.hasCorrectOrientation(480, 800));
        assertFalse(MainActivity.hasCorrectOrientation(800, 480));
        // SCREEN_ORIENTATION_UNSPECIFIED accepts a square surface, which neither locked
        // orientation does.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        assertTrue(MainActivity.hasCorrectOrientation(600, 600));
    }

    @Test
    public void touchReachesEngineAsFractionsUnlessEditBoxShows() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        View surface = game.surfaceView;
        // Touching at a quarter of the width and half the height gives the fractions 0.250 and
        // 0.500 in the log.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.getWidth() / 4f, surface.getHeight() / 2f, 0);

        surface.dispatchTouchEvent(down);
        assertEquals("nativeOnTouch(0, 0, 0.250, 0.500)", engine().get(engine().size() - 1));

        // With the edit box shown, the same touch is not logged as a touch; it validates the box
        // text "name" instead.
        MainActivity.keyboardInput(true, InputType.TYPE_CLASS_TEXT, 0);
        MainActivity.setEditText("name");
        ShadowLog.clear();
        surface.dispatchTouchEvent(down);
        assertEquals(Arrays.asList("nativeKeyboardValidate(name)"), engine());
    }

    @Test
    public void quickBackGoesToEngineElseQuitDialog() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        Host.render(game, 800, 480, 1);

        // Key down records when Back went down; an onBackPressed right after it counts as a quick
        // press and goes to the engine.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.onBackPressed();
        assertTrue(engine().contains("nativeOnBackPressed()"));

        ShadowLog.clear();
        // Back held for 300 ms is no longer quick: no engine call is made and the quit dialog
        // shows instead.
        MainActivity.backDownSince = System.currentTimeMillis() - 300;
        game.onBackPressed();
        assertFalse(engine().contains("nativeOnBackPressed()"));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GUI_QUIT_GAME", message(quit));
        // Neutral only dismisses the dialog; negative, pressed on a second dialog, moves the task
        // to the back.
        quit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(quit.isShowing());
        game.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue("Home sends the task back", shadowOf(game).isTaskMovedToBack());

        StoreManager store = (StoreManager) MainActivity.getStoreManager();
        // With the store busy, Back ends the wait by clearing busy and marking the connection
        // failed.
        store.setBusy(true);
        game.onBackPressed();
        assertFalse(store.getBusy());
        assertTrue(store.hasConnectionFailed);
    }

    @Test
    public void textEntryValidatesThroughEngine() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();

        assertTrue(MainActivity.keyboardInput(true, InputType.TYPE_CLASS_TEXT, 0));
        // Trailing newlines are dropped: Griff followed by two newlines shows as Griff, with the
        // cursor at its end, 5.
        MainActivity.setEditText("Griff\n\n");
        EditText box = Host.child(game, EditText.class);
        assertEquals("Griff", box.getText().toString());
        assertEquals(5, box.getSelectionEnd());

        // Enter on key up validates the text, hides the box and clears inputRect.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertNull(game.inputRect);

        // Back before the IME detaches the box entirely, so a later keyboardInput(false) finds
        // nothing to hide and returns false.
        box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(box.getParent());
        assertFalse("no box left to hide", MainActivity.keyboardInput(false, 0, 0));
        // subList from 1 skips isMasterBuild() from launch; Enter and Back each validated the same
        // text once.
        assertEquals(Arrays.asList("nativeKeyboardValidate(Griff)", "nativeKeyboardValidate(Griff)"), engine().subList(1, engine().size()));
    }

    @Test
    public void editBoxLimitsLengthOnlyFrom1To99AndClampsSelection() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        String text = "abcdefghij";

        // Each pair is a limit and the expected length of the ten-letter text: 5 cuts it to 5, 99
        // keeps all 10, and 0 or 100 apply no limit at all.
        for (int[] limitAndLength : new int[][] { { 5, 5 }, { 99, 10 }, { 0, 10 }, { 100, 10 } }) {
            MainActivity.keyboardInput(true, InputType.TYPE_CLASS_TEXT, limitAndLength[0]);
            MainActivity.setEditText(text);
            assertEquals(limitAndLength[1], Host.child(game, EditText.class).getText().length());
        }

        EditText box = Host.child(game, EditText.class);
        // selectEditText clamps to the text length, and when the end precedes the start the
        // selection runs to the end: (12, 4) gives 10 to 10, (3, 2) gives 3 to 10.
        MainActivity.selectEditText(2, 4);
        assertEquals(Arrays.asList(2, 4), Arrays.asList(box.getSelectionStart(), box.getSelectionEnd()));
        MainActivity.selectEditText(12, 4);
        assertEquals(Arrays.asList(10, 10), Arrays.asList(box.getSelectionStart(), box.getSelectionEnd()));
        MainActivity.selectEditText(3, 2);
        assertEquals(Arrays.asList(3, 10), Arrays.asList(box.getSelectionStart(), box.getSelectionEnd()));
    }

    @Test
    public void surfaceShiftsWhenFieldRunsPastVisibleBottom() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        Rect visible = new Rect();
        game.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);

        // The field runs 30 pixels past the visible bottom, so the surface moves up by 30 and the
        // box, whose top is 20 above the bottom, lands 50 above it.
        MainActivity.setKeyboardInputRect(0, visible.bottom - 20, 100, visible.bottom + 30);
        MainActivity.keyboardInput(true, InputType.TYPE_CLASS_TEXT, 0);
        // previousVisibleRect is emptied before each dispatch, so the layout pass has no earlier
        // frame recorded to compare with.
        game.previousVisibleRect.setEmpty();
        game.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(-30f, game.surfaceView.getY(), 0f);
        assertEquals(visible.bottom - 50f, Host.child(game, EditText.class).getY(), 0f);

        MainActivity.keyboardInput(false, 0, 0);
        game.previousVisibleRect.setEmpty();
        game.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, game.surfaceView.getY(), 0f);
    }

    @Test
    public void cheatBroadcastNeedsDumpPermission() throws Exception {
        Host.prepare(true);
        Host.launch();

        // Without android.permission.DUMP the cheat broadcast never reaches the engine.
        Host.app().sendBroadcast(new Intent("cheat").putExtra("code", "gold"));
        Host.idle();
        assertFalse(engine().contains("nativeOnReceive(gold)"));

        shadowOf(Host.app()).grantPermissions("android.permission.DUMP");
        Host.app().sendBroadcast(new Intent("cheat").putExtra("code", "gold"));
        Host.idle();
        // Once the permission is granted, the code is shown as a toast and passed to
        // nativeOnReceive.
        assertEquals("gold", ShadowToast.getTextOfLatestToast());
        assertTrue(engine().contains("nativeOnReceive(gold)"));
    }

    @Test
    public void engineHelpers() throws Exception {
        Host.prepare(true);
        MainActivity game = Host.launch().get();
        ShadowLog.clear();

        assertSame(game, MainActivity.getSelf());
        assertEquals(Locale.getDefault().getLanguage(), MainActivity.getLanguage());
        assertTrue(MainActivity.openUri("https://localhost/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

        // enableScreenSaver works inversely to FLAG_KEEP_SCREEN_ON: false sets the flag and true
        // clears it.
        MainActivity.enableScreenSaver(false);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivity.enableScreenSaver(true);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        assertFalse("on the main thread nobody waits for the answer", MainActivity.showAssertDialog("boom"));
        AlertDialog assertDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("boom", message(assertDialog));
        // Negative reaches the engine as nativeAssertResult(-2), the first line of the expected
        // log.
        assertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        // The runnable carries both numbers to nativeOnCallback, which writes them in hex in the
        // log.
        MainActivity.createRunnable(0x10, 0x20).run();
        game.onProcessPendingEventsMT();
        assertEquals(Arrays.asList("nativeAssertResult(-2)", "nativeOnCallback(0x10, 0x20)", "processPendingEvents()"), engine());

        assertEquals("Game", game.getStringByName("app_name"));
        assertEquals(com.brisano.bloodbowlandroid.R.drawable.ic_launcher, game.getResIdByName("drawable", "ic_launcher"));
        // An unknown name and an unknown resource type both give 0, not an exception.
        assertEquals(0, game.getResIdByName("drawable", "no_such_art"));
        assertEquals(0, game.getResIdByName("no_such_type", "ic_launcher"));

        ImageView splash = Host.child(game, ImageView.class);
        // removeView answers whether a view was detached: false for null, and false again for a
        // view already removed.
        assertFalse(MainActivity.removeView(null));
        assertTrue(MainActivity.removeView(splash));
        assertFalse(MainActivity.removeView(splash));
        assertTrue(MainActivity.getNativeHeapAllocatedSize() >= 0);

        // Robolectric's assets are the framework's.
        assertTrue(MainActivity.listAssets("images", true));
        // Listing logs an assetExists line for clock_font.png; a folder that does not exist makes
        // listAssets return false.
        assertTrue(engine().contains("assetExists(images/clock_font.png) = true"));
        assertFalse(MainActivity.listAssets("no_such_folder", true));
    }

    @Test
    public void storageNeedsPermissionAndMountAndObbPathFallsBack() throws Exception {
        // Prepared without the expansion file, so getObbPath below starts with the file nowhere.
        Host.prepare(false);
        MainActivity game = Host.launch().get();
        // With storage mounted and permitted, checkStorage yields the external files dir path,
        // even when given null.
        assertEquals(game.getExternalFilesDir(null).getPath(), MainActivity.checkStorage(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(MainActivity.checkStorage(game));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage without WRITE_EXTERNAL_STORAGE also gives null.
        shadowOf(Host.app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertNull(MainActivity.checkStorage(game));

        File first = Host.obbFile();
        assertEquals("the first place when the file is nowhere", first.getPath(), MainActivity.getObbPath());
        // A copy found only in Download is used while the first place lacks the file; once
        // Host.putObb fills the first place, that place wins again.
        File download = new File(Environment.getExternalStorageDirectory(), "Download/" + first.getName());
        download.getParentFile().mkdirs();
        download.createNewFile();
        assertEquals(download.getPath(), MainActivity.getObbPath());
        Host.putObb();
        assertEquals(first.getPath(), MainActivity.getObbPath());
    }

    @Test
    public void memoryWarningsToastOnDebuggableBuildsOnly() throws Exception {
        Host.prepare(true);
        Host.launch().get().onLowMemory();
        // A build that is not debuggable shows no memory toast.
        assertEquals(0, ShadowToast.shownToastCount());

        makeDebuggable();
        MainActivity game = Host.launch().get();
        game.onLowMemory();
        assertEquals("Memory is running low!", ShadowToast.getTextOfLatestToast());
        // TRIM_MEMORY_UI_HIDDEN adds no toast, while TRIM_MEMORY_RUNNING_LOW shows one naming the
        // level.
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, ShadowToast.shownToastCount());
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("onTrimMemory(TRIM_MEMORY_RUNNING_LOW)", ShadowToast.getTextOfLatestToast());
    }
}
