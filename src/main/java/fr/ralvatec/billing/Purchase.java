/*
 * Parses the signed purchase JSON once in the constructor and keeps the raw string and signature
 * alongside the parsed fields. IabHelper builds these both from owned purchases and from the buy
 * screen's result.
 */
package fr.ralvatec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON that Google Play signs, with its signature.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required, and a missing one throws JSONException; token and payload fall
        // back to empty strings.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        // Kept exactly as received, since this is the text the signature covers.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
