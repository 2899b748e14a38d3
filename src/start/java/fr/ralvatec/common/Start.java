/*
 * Runs the whole launch as one Robolectric test that prints results instead of asserting them. It
 * fails only if the launch throws, or if no ImageView is found among the content's children.
 */
package fr.ralvatec.common;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric, as Android would, with the host's part played by Host: the
 * expansion file where Google Play puts it, the storage permission, the billing service stand-in,
 * and the GL thread (surface created, a landscape surface size, three frames). Prints what
 * reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.prepare(true);
        Host.registerBilling();
        MainActivity game = Host.launch().get();
        // Three frames are drawn before the engine log and splash visibility are read.
        Host.render(game, 800, 480, 3);

        for (String call : Host.engine())
            System.out.println("engine: " + call);
        // Checks only the first ImageView among the content's direct children.
        System.out.println("splash: " + (Host.child(game, ImageView.class).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
