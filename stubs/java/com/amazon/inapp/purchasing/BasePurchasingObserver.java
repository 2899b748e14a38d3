/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** What the store answers to; PurchasingManager calls it on the main thread. */
public abstract class BasePurchasingObserver {
    /**
     * Unlike Amazon's class, whose constructor takes a Context, this stub needs none.
     */
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }
}
