/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Lacks Amazon's getUnavailableSkus and request id.
 */
public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
        this.status = status;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
