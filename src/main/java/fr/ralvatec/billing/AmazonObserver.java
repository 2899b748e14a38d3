/*
 * Every Amazon callback is turned into state on the AmazonClient, and each step starts the next
 * request. A successful user id triggers two requests at once: item data for the client's
 * purchasable ids, and all past receipts. Item data decides whether the store counts as available.
 * Receipts and purchase responses add SKUs to the client's owned list, which is changed in place.
 */
package fr.ralvatec.billing;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.List;

/**
 * Answers Amazon's purchasing manager and drives the AmazonClient: the SDK's availability leads to
 * the user id, the user id to the item data and the owned items, and each purchase response to
 * purchaseResult (1 bought, 0 not).
 */
public class AmazonObserver extends BasePurchasingObserver {
    /**
     * All callbacks read and write the client's state through this reference, including the owned
     * list that addOwned changes directly.
     */
    private final AmazonClient client;

    public AmazonObserver(AmazonClient client) {
        this.client = client;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // The sandbox flag is recorded before any request, so every later callback sees the
        // client's mode already set.
        client.setSandboxMode(isSandboxMode);
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            // The ids are copied into a new set, so an id listed twice in the client is requested
            // only once.
            PurchasingManager.initiateItemDataRequest(new HashSet<String>(client.getPurchasableItemIds()));
            // BEGINNING asks for every receipt ever made, so owned items already listed come back
            // again; addOwned skips those.
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        } else
            client.setItemStoreAvailable(false);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        // Only FAILED counts as failure; any other status still stores the item data and marks the
        // store available.
        boolean failed = response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED;
        if (!failed)
            client.setAmazonStoreItems(response.getItemData());
        client.setItemStoreAvailable(!failed);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
            for (Receipt receipt : response.getReceipts())
                addOwned(receipt.getSku());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        Receipt receipt = response.getReceipt();
        // Without a receipt, the SKU falls back to the client's item id, so purchaseResult still
        // names an item.
        String sku = receipt != null ? receipt.getSku() : client.getItemId();
        boolean bought = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        // ALREADY_ENTITLED adds the SKU to the owned list but still reports 0, since only
        // SUCCESSFUL counts as bought.
        if (bought || status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
            addOwned(sku);
        client.purchaseResult(bought ? 1 : 0, sku);
    }

    /**
     * Keeps each SKU once in the client's own list, so two receipts for the same SKU leave one
     * entry.
     */
    private void addOwned(String sku) {
        List<String> owned = client.getAmazonOwnedItems();
        if (!owned.contains(sku))
            owned.add(sku);
    }
}
