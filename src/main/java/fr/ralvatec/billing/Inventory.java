/*
 * Holds one query's results in two public maps keyed by SKU, which queryInventory fills. Adding a
 * purchase for a SKU already present replaces the earlier one.
 */
package fr.ralvatec.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the in-app billing service reported: the details of the queried SKUs and the owned
 * purchases, each map keyed by SKU.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Removes only the purchase; the SKU's details stay, so a consumed item can still show its
     * price.
     */
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
