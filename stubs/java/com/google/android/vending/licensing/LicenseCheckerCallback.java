/*
 * Part of the stand-in for Google Play's licensing service (see LicenseChecker): the answer to a
 * check. A licensed app is given the address of its expansion file.
 */
package com.google.android.vending.licensing;

/**
 * The library passes int reasons.
 */
public interface LicenseCheckerCallback {
    void allow(String expansionFileUrl);

    void dontAllow();
}
