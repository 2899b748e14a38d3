/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** The proof that an item is owned. */
public class Receipt {
    /**
     * Only the SKU, unlike SDK receipts.
     */
    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
