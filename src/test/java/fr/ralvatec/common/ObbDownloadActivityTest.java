/*
 * Covers the path from a missing expansion file through ObbDownloadActivity and back into
 * MainActivity. Each test launches without the file, presses OK on the obb_missing prompt and runs
 * the download activity it starts. It then hands that activity's result to the paused game,
 * resumes the game, and checks whether the prompt returns and whether rendering reaches the
 * engine.
 */
package fr.ralvatec.common;

import static fr.ralvatec.common.Host.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity game;

    @Before
    public void launchWithoutExpansionFile() throws Exception {
        // false leaves the expansion file out, so launch stops at the obb_missing prompt.
        Host.prepare(false);
        controller = Host.launch();
        game = controller.get();
    }

    // Presses OK on the prompt and runs the download activity that it starts; returns it once started.
    ObbDownloadActivity pressOk() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(game.getStringByName("obb_missing"), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ObbDownloadActivity.class.getName(), started.intent.getComponent().getClassName());
        // The intent names MainActivity under the extra "atf.Activity".
        assertEquals(MainActivity.class.getName(), started.intent.getStringExtra("atf.Activity"));
        // The game is paused and stopped, as it would be behind the new activity, so that
        // returnToGame can restart and resume it.
        controller.pause().stop();
        // setup takes the download activity through create, start and resume.
        return Robolectric.buildActivity(ObbDownloadActivity.class, started.intent).setup().get();
    }

    // Hands the download activity's result back to MainActivity, which then resumes.
    void returnToGame(ObbDownloadActivity download) {
        assertTrue(download.isFinishing());
        ShadowActivity result = shadowOf(download);
        // Request code 0 is passed; the result code and intent are whatever the download activity
        // set.
        shadowOf(game).callOnActivityResult(0, result.getResultCode(), result.getResultIntent());
        controller.restart().resume();
        Host.render(game, 800, 480, 1);
    }

    @Test
    public void fileInPlaceClearsPromptAndGameRenders() throws Exception {
        Host.render(game, 800, 480, 1);
        // Until the file exists, drawn frames do not reach nativeOnRender.
        assertFalse(engine().contains("nativeOnRender()"));

        // The file is put in place before OK is pressed, so the download activity has already
        // finished with RESULT_OK when setup returns.
        Host.putObb();
        ObbDownloadActivity download = pressOk();
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        returnToGame(download);

        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(engine().contains("nativeOnRender()"));
    }

    @Test
    public void unlicensedDownloadIsRefusedAndCancelAsksAgain() throws Exception {
        ObbDownloadActivity download = pressOk();
        // Idling lets the download check run to its unlicensed failure before the status text is
        // read.
        Host.idle();
        TextView status = download.findViewById(fr.ralvatec.any.R.id.statusText);
        assertEquals(download.getString(fr.ralvatec.any.R.string.state_failed_unlicensed), status.getText().toString());

        // Cancel finishes with RESULT_CANCELED, which brings the prompt back and keeps rendering
        // off.
        download.findViewById(fr.ralvatec.any.R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
        returnToGame(download);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(game.getStringByName("obb_missing"), shadowOf(prompt).getMessage().toString());
        assertFalse(engine().contains("nativeOnRender()"));
    }

    @Test
    public void resultWithoutIntentAsksAgain() throws Exception {
        pressOk();
        // A null result intent is handled like a cancel: the prompt shows again.
        shadowOf(game).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
        controller.restart().resume();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(game.getStringByName("obb_missing"), shadowOf(prompt).getMessage().toString());
    }
}
