/*
 * Implements the StoreManager backend on top of IabHelper. Setup runs on the UI thread:
 * initIabHelper creates the helper, and when setup succeeds it queries the inventory for
 * mPurchasableItemIds. That query's listener stores mInventory, sets isItemStoreAvailable and
 * clears busy. A purchase request either consumes an already owned consumable or launches the
 * purchase flow, passing "true"/"false" as the developer payload. The activity result comes back
 * through handleActivityResult into mPurchaseFinishedListener, which consumes or records the item,
 * and every outcome reaches the client through purchaseResult.
 */
package fr.ralvatec.common;

import android.content.Intent;
import android.util.Log;

import fr.ralvatec.billing.IabHelper;
import fr.ralvatec.billing.IabResult;
import fr.ralvatec.billing.Inventory;
import fr.ralvatec.billing.Purchase;
import fr.ralvatec.billing.SkuDetails;

import java.util.Iterator;

final class GoogleStore extends StoreManager {

	// The helper object
    protected IabHelper mIabHelper = null;
    /**
     * Response code of the last activity result, written by handleActivityResult and read by the
     * purchase listener on failure; it is -1 when no intent data came back. Being static, it is
     * shared by every instance.
     */
    protected static int msPurchaseResultHint = 0;
    // Request code for the purchase flow.
    static final int RC_REQUEST = 10001;

    /**
     * The key comes from the client and is read only when initIabHelper builds a new helper.
     */
    protected String getPublicKey(){
    	return client.getPublicKey();
    }
    
    // Owned purchases and details of what you can purchase.
    private Inventory mInventory = null;
    // Last inventory query result, kept for error reporting.
    public String inventoryResult = null;
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after consumeAsync, both for a fresh consumable purchase and for a forgotten one
        // consumed by requestStoreItemPurchasePrivate. Success reports 1 and drops the SKU from
        // mInventory, so doesInventoryHaveItem turns false and the item can be bought again.
        // Failure reports 0.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Debug.log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            int res;
            if (result.isSuccess()) {
            	//Purchase succeeded
                Debug.log("Consumption successful. Provisioning.");
                res = purchaseResult(1, purchase.getSku());
                // Remove bought item from our inventory list
                mInventory.erasePurchase(purchase.getSku());
                // Re-query to clear purchase state for this item
                if(purchase.getSku().equals(SKU_FAKE))
                	requeryInventory();
            }
            else {
            	//Purchase failed
                Log.e(TAG, "Error while consuming: " + result);
                res = purchaseResult(0, purchase.getSku());
            }
            Debug.log("purchaseResult callback returned "+res);
            Debug.log("End of consumption flow.");
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Debug.log("onIabPurchaseFinished(" + result + ", " + purchase + ")");
            // On failure purchase may be null, so the SKU falls back to SKU_FAKE, which
            // purchaseResult turns into mRequestedItemId. A hint of 1 is reported as 2 and
            // anything else as 0; for example, no intent data gives hint -1 and result 0.
            if (result.isFailure()) {
            	// Handle error
                Log.e(TAG, "Error purchasing: " + result);
                purchaseResult(msPurchaseResultHint != 1 ? 0 : 2, purchase != null ? purchase.getSku() : SKU_FAKE);
                return;
            }
            // The payload is the consume hint set in requestStoreItemPurchasePrivate. "true"
            // defers reporting to mConsumeFinishedListener, so the client hears of the purchase
            // only after consumption.
            if (purchase.getDeveloperPayload().equals("true")) {
            	// consume the consumable
                Debug.log("Consuming consumable.");
                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                return;
            }
            // A non-consumable bought as SKU_FAKE is not added locally; the inventory is
            // re-queried instead, which leaves mInventory null until the query returns.
            if(purchase.getSku().equals(SKU_FAKE)){
            	Debug.log("Consuming fake purchase.");
            	if (purchase.getDeveloperPayload().equals("true")) {
                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    return;
            	}
            	else{
            		Debug.log("Didn't consume fake purchase due to it being non-consumable.");
                    requeryInventory();
            	}
            }
            // record the non-consumable
            else
            	mInventory.addPurchase(purchase);
            
            // Reached only for non-consumables, which are reported as success (1) right away.
            int res = purchaseResult(1, purchase.getSku());
            Log.i(TAG, "purchaseResult callback returned " + res);
        }
    };

    protected final String SKU_CONSUMABLE = "leet_potion";
    protected final String SKU_FAKE = "android.test.purchased";
    
    GoogleStore(){
	}

    // Called when querying the game data is complete
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	// The result is stored before the failure check, so after a failure mInventory may be null
    	// and isItemStoreConnected can still log inventoryResult. busy is cleared in both cases.
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		mInventory = inventory;
    		inventoryResult = result.toString();
    		isItemStoreAvailable = (inventory != null);
    		setBusy(false);

    		// A failed query discards the helper, so later purchase requests return 0 until init
    		// runs again. hasConnectionFailed makes isItemStoreConnected report true and
    		// hasInventory report false.
    		if (result.isFailure()) {
    			Log.e(TAG, "Failed to query inventory: " + result);
    			mIabHelper.dispose();
    			mIabHelper = null;
    			hasConnectionFailed = true;
    			return;
    		}
    		else {
    			// Log everything found.
    			Log.d(TAG, "Query inventory was successful.");
    			// These loops only log the known SKUs and the purchased SKUs; no state changes
    			// here.
    			for (Iterator<String> iterator = inventory.mSkuMap.keySet().iterator(); iterator.hasNext();) {
    		        String sku = iterator.next();
    	    		Debug.log("SKU: "+sku);
    		    }
    			for (Iterator<String> iterator = inventory.mPurchaseMap.keySet().iterator(); iterator.hasNext();) {
    		        String pur = iterator.next();
    	    		Debug.log("PUR: "+pur);
    		    }
	    		Purchase fakePurchase = inventory.getPurchase(SKU_FAKE);
	    		if (fakePurchase != null)
	    		{
	    			Debug.log("Consuming fake purchase from last time.");
	    		}
	    		Log.d(TAG, "Initial inventory query finished.");
    		}
    	}
    };
    
    @Override
    protected void termInAppBilling(){
    	Debug.logMethodN();
        // The flags are reset only when a helper exists; with no helper the call does nothing.
        if (mIabHelper != null) {
        	mIabHelper.dispose();
            mIabHelper = null;
            isItemStoreAvailable = false;
            hasConnectionFailed = false;
        }
    }
    
	// Sets up the billing helper on the UI thread.
	@Override
	public void initPrivate()
	{
		act.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				initIabHelper();
		    }
		});
	}
    
	private void initIabHelper() {
		Debug.logMethodN();
        // A call while a helper exists is ignored, including while setup is still pending, so
        // setup and the first inventory query never run twice at once.
        if (mIabHelper != null){
        	Log.e("InAppBilling", "Already initialized or attempting to connect.");
        }
        else{
        	isItemStoreAvailable = false;
        	hasConnectionFailed = false;
        	mIabHelper = new IabHelper(act, getPublicKey());
	        // Start setup. This is asynchronous and the specified listener  will be called once setup completes.
	        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        
	            public void onIabSetupFinished(IabResult result) {
	                // On setup failure the helper is disposed and dropped. Dispose exceptions are
	                // only printed, so the failure flags still get set.
	                if (!result.isSuccess()) {
	                    // Oh no, there was a problem.
	                	Log.e(TAG, "Problem setting up In-app Billing: " + result);
	                	 try {
	                         mIabHelper.dispose();
	                     } catch (Exception e1) {
	                         e1.printStackTrace();
	                     }
	                	mIabHelper = null;
	                    hasConnectionFailed = true;
	                    return;
	                }
	                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d(TAG, "Setup successful. Querying inventory...");
	                // Asks for the item ids registered in initInAppBilling, and
	                // mGotInventoryListener receives the outcome. getItemPurchasePrice later reads
	                // SkuDetails from the inventory this query returns.
	                mIabHelper.queryInventoryAsync(true, mPurchasableItemIds, mGotInventoryListener);
	            }
	        });
        }
	}
	
	@Override
	public boolean isItemStoreConnected(){
		Debug.logMethodN();
		// The stored query result is logged once and then cleared, so repeated polling while
		// unavailable does not log it again. The answer itself comes from the base class.
		if (!isItemStoreAvailable && inventoryResult != null) {
			String msg = inventoryResult;
			inventoryResult = null;
			Log.e(TAG, "Failed to connect to the in-app store. (" + msg + ")");
		}
		return super.isItemStoreConnected();
	}
	
	public boolean doesInventoryHaveItem(String itemId){
		Debug.logMethodN(itemId.hashCode());
		// Returns false until an inventory has loaded, and also during a re-query, because
		// requeryInventory clears mInventory first.
		return mInventory != null ? Debug.logReturn(mInventory.hasPurchase(itemId)) : false;
	}
	
	public String getItemPurchasePrice(String itemId){
		String sPrice = "???";
		// Without an inventory a synchronous query is tried, and any exception, including one from
		// a missing helper, yields "???". An id with no SKU details yields "?".
		if(mInventory == null) {
			try {
                mInventory = mIabHelper.queryInventory(true, mPurchasableItemIds);
                isItemStoreAvailable = (mInventory != null);
            } catch (Exception e){
            	return sPrice;
            }
		}
		SkuDetails sdet = mInventory.getSkuDetails(itemId);
		if(sdet == null)
			sPrice = "?";
		else
			sPrice = sdet.getPrice();
		return sPrice;
	}

	void requeryInventory() {
		Debug.logMethodN();
	    act.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	try {
    	    		// mInventory is cleared before the async query starts, so availability reads
    	    		// false here and stays false until mGotInventoryListener stores the new
    	    		// inventory. Exceptions from the query call are swallowed.
    	    		mInventory = null;
	                mIabHelper.queryInventoryAsync(true, mPurchasableItemIds, mGotInventoryListener);
	            } catch (Exception e) {}
	        	isItemStoreAvailable = (mInventory != null);
	        }
	    });
	}
	
	@Override
	public int purchaseResult(int eResult, String itemIdVerify){
		String s = itemIdVerify;
		// Debuggable builds buy everything as SKU_FAKE, so that id is swapped back to
		// mRequestedItemId for the client. For example, requesting "gold" in such a build reports
		// purchaseResult(1, "gold").
		if(s.equals(SKU_FAKE))
			s = mRequestedItemId;
		// Forward the result to the client.
		return client.purchaseResult(eResult, s);
	}
	
	@Override
	public int requestStoreItemPurchasePrivate(String itemId, boolean isConsumable) {
		// Returns 1 when a consume or purchase flow was scheduled, 2 when a non-consumable is
		// already owned, and 0 without a helper. The transaction outcome arrives later through the
		// listeners.
		int status = 1;		// The purchase flow has been properly initiated. The success of the subsequent transaction must be verified through the callback, OnIabPurchaseFinishedListener.
		mRequestedItemId = itemId;
		// When Debug.isDebuggable reports true, the requested id is replaced by SKU_FAKE, while
		// mRequestedItemId keeps the real id for purchaseResult.
		String SKU = (Debug.isDebuggable(act)) ? SKU_FAKE : itemId;
		if (mIabHelper != null) {
    		// An owned consumable, or SKU_FAKE, is consumed instead of bought again;
    		// mConsumeFinishedListener then reports it and removes it from mInventory.
    		if(doesInventoryHaveItem(SKU)){
	    		// Purchase is already done.
    			if (isConsumable || SKU.equals(SKU_FAKE)) {
    				// RE-consumable. Eat up.
    				Debug.log("Consuming forgotten consumable.");
    				final Purchase purchase = mInventory.getPurchase(SKU);
   				    act.runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
		    					try {
									mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
								} catch (IllegalStateException exc){
									Log.e(TAG, exc.toString());
								}
				        }
				    });
		    		Debug.log("Scheduled consumption of forgotten consumable...");
    			}
    			else
    				// Non-consumable item already owned.
    				status = 2;
	    	}
	    	else{
	    		// The consumable flag travels as the developer payload, and
	    		// mPurchaseFinishedListener consumes only when it reads back "true".
	    		final String consumeHint = Boolean.toString(isConsumable);
	    		final String itemIdCopy = SKU;
			    act.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	try{
			        		mIabHelper.launchPurchaseFlow(act, itemIdCopy, RC_REQUEST, mPurchaseFinishedListener, consumeHint);
			        	} catch (IllegalStateException exc){
			        		Log.e(TAG, exc.toString());
			        	}
			        }
			    });
	    	}
		} else {
			status = 0;
		}
		return status;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	// The code is stored before forwarding so the purchase listener can read it, and it is -1
    	// without intent data. The method returns false when no helper exists or the helper does
    	// not claim the request.
    	msPurchaseResultHint = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
        // Pass on the activity result to the helper for handling...
        if (mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
          Debug.log("onActivityResult handled by IABUtil.");
          return true;
        }
        else
        	return false;
	}

}
