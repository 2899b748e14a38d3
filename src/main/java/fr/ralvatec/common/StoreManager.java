/*
 * Holds the state shared by all in-app store backends and the lifecycle around it. Create picks a
 * backend from getInAppStoreName and wires it to the client and its activity. initInAppBilling
 * registers the item ids once, marks the store busy and hands off to the backend's initPrivate.
 * The backend later sets isItemStoreAvailable or hasConnectionFailed, which isItemStoreConnected
 * and hasInventory combine. requestStoreItemPurchase forwards to the backend only while the store
 * is available.
 */
package fr.ralvatec.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Base class for the online store backends.
abstract class StoreManager
{
    // The yapper that all store related issues use.
	static String TAG = "IAP";

	// The activity.
    protected Activity act;
    /**
     * Receives purchase results and supplies the public key; in this code only Create sets it.
     */
    protected StoreClient client;

    // Which in-app store?  Amazon or Google
    public String mWhichInAppStore = null;
    // For the initial query
    public List<String> mPurchasableItemIds = new ArrayList<String>();

	// ITEM HANDLING
    // The game is about to buy this item.
    public String mRequestedItemId = null;

    // Initialization successful
    public boolean isItemStoreAvailable = false;
    // Initialization had error
    protected boolean hasConnectionFailed = false;
    // Long initializations (e.g. waiting for Google connectivity) should set this to true.
    protected boolean busy = false;
	// Name of this store
    protected String storeName;
    // Timer
    protected long since;
    
    // Factory.
	static StoreManager Create(StoreClient main)
	{
		Debug.logMethodN();
		String storeName = getInAppStoreName(main.getActivity());
		Debug.alwaysLog("Active InAppStore: "+storeName);
		StoreManager newStore = null;
		// Only the exact name "Amazon" selects AmazonStore; any other name, including "Google",
		// gives GoogleStore.
		if(storeName.equals("Amazon"))
			newStore = new AmazonStore();
		else newStore = new GoogleStore();
		newStore.client = main;
		newStore.act = main.getActivity();
		newStore.storeName = storeName;
		return newStore;
	}

	// Call in for the OnActivityResults on-launched in other apps.
	abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    // The activity the store is attached to.
    public Activity getActivity(){
    	return act;
    }
	// Name of the active store.
    public String getName(){
    	return storeName;
    }
    // Notification of the result of a purchase request.
    public int purchaseResult(int eResult, String itemIdVerify){
    	return client.purchaseResult(eResult, itemIdVerify);
    }
    abstract void initPrivate();
	public int requestStoreItemPurchase(String itemId, boolean isConsumable) {
		Debug.logMethodN(itemId.hashCode(), isConsumable);
        // Returns 0 while the store is unavailable, the same code GoogleStore returns when it has
        // no helper.
        if(isItemStoreAvailable)
           return requestStoreItemPurchasePrivate(itemId, isConsumable);
        else
           return 0;
	}
	abstract int requestStoreItemPurchasePrivate(String itemId, boolean isConsumable);
	public boolean isItemStoreConnected(){
		// True once initialization has settled either way, by failing or by becoming available.
		// After abort, for example, it returns true with nothing available, which is why
		// hasInventory also checks hasConnectionFailed.
		return (hasConnectionFailed ? true : isItemStoreAvailable);
	}
	
	// Hmm. Why would we check this per item?  If the store is unknown or not connected, we won't find anything anyway
	public boolean hasInventory(){
		Debug.logMethodN();
		// True only when the store is available and has not failed.
		return isItemStoreConnected() && !hasConnectionFailed;
	}
	
	protected void initInAppBilling(String[] items, String sStoreName){
		Debug.logMethodN();
		// Ids are registered only on the first call. Later calls skip the list and just restart
		// initialization, so no id is added twice.
		if(mWhichInAppStore == null) {
			mWhichInAppStore = sStoreName;
			for (String item : items) {
	            // Ids whose first character cannot be part of a Java identifier, such as "#x" or
	            // "-x", are skipped. Each item must be non-empty, since charAt(0) is read.
	            if(Character.isJavaIdentifierPart(item.charAt(0))){
		           // For the "Amazon" store at most 100 ids are kept, so of 120 valid ids the last
		           // 20 are dropped.
		           if(!mWhichInAppStore.equals("Amazon") || mPurchasableItemIds.size() < 100) {
			           Debug.log("Registering store itemId : "+item+" #["+item.hashCode()+"]");
			           mPurchasableItemIds.add(item);
		           }
	          }
	        }
		}
        // busy is set before initPrivate so that getTimeElapsed measures from the start of setup;
        // the backend clears it when its query finishes.
        setBusy(true);
       	initPrivate();
	}

	public static String getInAppStoreName(Context androidContext) {
		Debug.logMethodN();
		String ias = null;

		// Load the app metadata.
		try {
			// Any failure reading the metadata, including absent metadata, is printed and leaves
			// ias null, so the detection below takes over.
			ApplicationInfo ai = androidContext.getPackageManager().getApplicationInfo(androidContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				ias = ai.metaData.getString("InAppStore");
				Debug.alwaysLog("Requested InAppStore: "+ias);
			}
			else
				throw new PackageManager.NameNotFoundException("ApplicationInfo.metaData is null");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Get the install location.
		String installer = null;  // null will indicate "Side loaded" 
		try {
			// A null installer or a failure becomes "unknown", which never matches the installer
			// check below.
			installer = androidContext.getPackageManager().getInstallerPackageName(androidContext.getPackageName());
		} catch (Exception e) {}
		if(installer == null)
			installer = "unknown";
		
		// "auto" in any letter case counts as unset. For example, metadata "AUTO" on a device
		// whose manufacturer is "Amazon" yields "Amazon"; when nothing matches, the result is
		// "Google".
		if (ias != null && ias.toLowerCase(Locale.US).equals("auto"))
			ias = null;

		if (ias == null && Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
			ias = "Amazon";
		else if (ias == null && androidContext.getPackageName().contains(".amazon."))
			ias = "Amazon";
		else if (ias == null && installer.contains(".amazon."))
			ias = "Amazon";
		else if (ias == null)
			ias = "Google";
		return ias;
	}
	
	// for timer
	protected long getTimeElapsed(){
		// Milliseconds since the last setBusy call. since is 0 before any call, so the value is
		// then the full current time in milliseconds.
		return System.currentTimeMillis() - since;
	}
	
	protected void setBusy(boolean yes){
		busy = yes;
		since = System.currentTimeMillis();
	}
	
	public boolean getBusy(){
		return busy;
	}

	// Forcefully cancel any proceedings.
	public void abort() {
		// Marking failure makes isItemStoreConnected return true and hasInventory return false, so
		// callers polling for setup stop waiting.
		Debug.logMethodN();
        hasConnectionFailed = true;
        setBusy(false);
	}
	
	abstract void termInAppBilling();
}
