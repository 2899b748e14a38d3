/*
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * billing is supported, nothing is owned, no SKU has details, and the buy screen comes back with
 * the user cancelled. Only a test's own call adds an item's details or an owned purchase; owned
 * purchases come unsigned, so the app's signature check counts none of them. A run or test
 * registers it for the bind intent through Robolectric, as the host.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    // purchase token -> purchase JSON
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the item gets details with this price. */
    public synchronized void addSkuDetails(String sku, String price) {
        prices.put(sku, price);
    }

    /** A test's own call: the item is reported owned, unsigned, bought with this developer payload. */
    public synchronized void addOwnedPurchase(String sku, String developerPayload) {
        String token = "token-" + (owned.size() + 1) + "-" + sku;
        owned.put(token, "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":" + JSONObject.quote(token)
                + ",\"developerPayload\":" + JSONObject.quote(developerPayload) + "}");
    }

    /** The data with which the buy screen comes back, as Activity.RESULT_CANCELED: the user cancelled. */
    public Intent buyScreenResult() {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 whatever the API version or type, where Play answers by what it supports.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Details hold only id, type and price, while Play's also give title, description,
            // currency code and price in micros.
            if (prices.containsKey(sku))
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":" + JSONObject.quote(prices.get(sku)) + "}");
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Always OK, even for an item already owned, where Play answers ITEM_ALREADY_OWNED.
        Bundle b = response(RESULT_OK);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(RESULT_OK);
        // Type and continuation token are ignored, and no INAPP_PURCHASE_ITEM_LIST is sent, which
        // Play's answer carries.
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        // Nothing here holds Google Play's private key: owned purchases come unsigned, and fail
        // the app's signature check.
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); ++i)
            signatures.add("");
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
