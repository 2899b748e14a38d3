/*
 * Stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves: only what
 * AmazonStore and AmazonObserver use. It is a live store (not sandbox) that answers unpaid: a user
 * id, the items that a test's own call adds and no others, nothing owned, and every purchase
 * failed unless a test's own call sets purchases paid. Like the real SDK, it answers later, on
 * the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
    private static final Map<String, Item> items = new HashMap<String, Item>();
    private static final Set<String> owned = new HashSet<String>();
    private static boolean paid = false;
    private static BasePurchasingObserver observer;
    private static int requestCount = 0;

    private PurchasingManager() {
    }

    /** A test's own call: the store sells this item at this price. */
    public static void addItem(String sku, String price) {
        items.put(sku, new Item(sku, price));
    }

    /** A test's own call: purchases go through (true) or fail (false, the default). */
    public static void setPurchasesPaid(boolean yes) {
        paid = yes;
    }

    public static void registerObserver(final BasePurchasingObserver newObserver) {
        observer = newObserver;
        answer(new Runnable() { public void run() { newObserver.onSdkAvailable(false); } });
    }

    public static String initiateGetUserIdRequest() {
        final GetUserIdResponse response = new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "stand-in-user");
        return answer(new Runnable() { public void run() { observer.onGetUserIdResponse(response); } });
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> found = new HashMap<String, Item>();
        for (String sku : skus)
            if (items.containsKey(sku))
                found.put(sku, items.get(sku));
        final ItemDataResponse response = new ItemDataResponse(found.size() == skus.size()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, found);
        return answer(new Runnable() { public void run() { observer.onItemDataResponse(response); } });
    }

    /**
     * The offset is ignored and every call returns all owned SKUs at once, while the SDK pages
     * receipts from the given offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : owned)
            receipts.add(new Receipt(sku));
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts);
        return answer(new Runnable() { public void run() { observer.onPurchaseUpdatesResponse(response); } });
    }

    public static String initiatePurchaseRequest(String sku) {
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        if (paid && items.containsKey(sku)) {
            status = owned.add(sku) ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
            receipt = new Receipt(sku);
        }
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        return answer(new Runnable() { public void run() { observer.onPurchaseResponse(response); } });
    }

    // Posts the answer to the main thread and returns the request's id.
    private static String answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
        return "request-" + (++requestCount);
    }
}
