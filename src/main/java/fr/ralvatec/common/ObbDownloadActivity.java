/*
 * Shows a status screen and returns at once if the file already exists. Otherwise it asks the
 * licensing check for permission, then copies the file on a background thread and reports back on
 * the UI thread. The cancel button and failed copies finish with the cancelled result set in
 * onCreate. A denied license leaves the screen open with a message.
 */
package fr.ralvatec.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import fr.ralvatec.any.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the expansion file that MainActivity.getObbPath names. Its result always carries the
 * "Resume" extra, and is RESULT_OK once the file is in place; anything else leaves MainActivity
 * asking for the file again.
 */
public class ObbDownloadActivity extends Activity {
    /**
     * One intent serves both outcomes, so both carry the same extras.
     */
    private final Intent result = new Intent().putExtra("Resume", "true");
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.logMethod();
        super.onCreate(savedInstanceState);
        // Set first, so every exit other than finishWithFile, including back and cancel, reports
        // cancelled.
        setResult(RESULT_CANCELED, result);
        setContentView(R.layout.main);
        statusText = (TextView) findViewById(R.id.statusText);
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Only existence is checked; a file of any size skips the licensing check entirely.
        final File obbFile = new File(MainActivity.getObbPath());
        if (obbFile.exists()) {
            finishWithFile();
            return;
        }
        // Google Play's licensing service tells whether this copy may fetch the file, and where from.
        new LicenseChecker(this, getString(R.string.BASE64_PUBLIC_KEY)).checkAccess(new LicenseCheckerCallback() {
            public void allow(final String expansionFileUrl) {
                // Network I/O isn't allowed on the UI thread, so the copy runs on its own thread
                // and returns through runOnUiThread to finish.
                new Thread(new Runnable() {
                    public void run() {
                        final boolean fetched = fetch(expansionFileUrl, obbFile);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (fetched)
                                    finishWithFile();
                                else
                                    finish();
                            }
                        });
                    }
                }).start();
            }

            public void dontAllow() {
                // The activity stays open showing the message; leaving through cancel or back
                // gives RESULT_CANCELED.
                statusText.setText(R.string.state_failed_unlicensed);
            }
        });
    }

    private void finishWithFile() {
        setResult(RESULT_OK, result);
        finish();
    }

    // Copies the file at the address to the given place; a partial copy is deleted.
    private static boolean fetch(String url, File file) {
        // The folders are created first, since FileOutputStream doesn't create missing parent
        // directories.
        file.getParentFile().mkdirs();
        try {
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                // Closed inside finally, so a failed read still closes the output before the catch
                // below deletes the file.
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }
}
