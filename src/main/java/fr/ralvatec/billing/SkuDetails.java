/*
 * Parses one entry of the service's details list; queryInventory stores each one in Inventory
 * under its SKU.
 */
package fr.ralvatec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an in-app item, read from the JSON that Google Play's billing service returns.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        // A missing price reads as an empty string, while a missing productId throws.
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
