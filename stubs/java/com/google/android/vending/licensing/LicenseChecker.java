/*
 * Stand-in for Google Play's licensing service, which can't be had here (the served licensing
 * library needs the app's key, which this build does not have). It always refuses: every check
 * answers dontAllow, later, on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /**
     * Both arguments are ignored, and the library's constructor also takes a Policy.
     */
    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
