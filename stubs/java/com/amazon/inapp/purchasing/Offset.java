/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** Where purchase updates start from. */
public final class Offset {
    /**
     * No fromString here, unlike Amazon.
     */
    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
