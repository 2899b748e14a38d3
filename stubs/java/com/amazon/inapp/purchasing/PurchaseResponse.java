/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    /**
     * Amazon's v1 enum also has INVALID_SKU, absent from this stub.
     */
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    /** Null when the purchase failed. */
    public Receipt getReceipt() {
        return receipt;
    }
}
