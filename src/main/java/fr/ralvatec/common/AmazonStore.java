/*
 * Connects the shared StoreManager flow to the in-app purchasing library's PurchasingManager.
 * initPrivate runs on the activity's UI thread. The first time, it registers an AmazonObserver
 * built around this store; after termInAppBilling has reset the state, it only starts a user-id
 * request. The AmazonClient methods set the item map and store availability, and expose the
 * owned-item list, pending item id and purchasable ids that the query methods here read.
 */
package fr.ralvatec.common;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import fr.ralvatec.billing.AmazonClient;
import fr.ralvatec.billing.AmazonObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AmazonStore extends StoreManager implements AmazonClient
{
	/**
	 * With this false, termInAppBilling changes nothing, so wasTerminated stays false and the next
	 * initPrivate registers a fresh observer.
	 */
	static boolean doesSupportTermination = true;

	public String mRequestId = null;
	public String mItemId = null;
	public boolean isSandboxMode = true;

	/**
	 * Null until setAmazonStoreItems runs, and null again after termInAppBilling;
	 * getItemPurchasePrice uses the null to tell a list not yet loaded from an unknown id.
	 */
	public Map<String, Item> mAmazonStoreItems = null;
	public List<String> mAmazonOwnedItems = new ArrayList<String>();

	/**
	 * Never cleared here once set, so each later initPrivate takes the user-id request branch
	 * instead of registering another observer.
	 */
	protected boolean wasTerminated = false;

	@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}


	@Override public void initPrivate()
	{
		act.runOnUiThread(new Runnable() { @Override public void run()
		{
			Debug.logMethodN();

			if (wasTerminated)
			{
				Debug.log("Trying to reboot PurchasingManager");

				String requestId = PurchasingManager.initiateGetUserIdRequest();
				Debug.log(requestId);
			}
			else
			{
				PurchasingManager.registerObserver(new AmazonObserver(AmazonStore.this));
			}
		}});
	}

	@Override protected void termInAppBilling()
	{
		Debug.logMethodN();

		if (doesSupportTermination)
		{
			wasTerminated = true;
			isItemStoreAvailable = false;
			hasConnectionFailed = false;
			mAmazonStoreItems = null;
			mAmazonOwnedItems.clear();
		}
	}

	// checks after 5 seconds that connection has been established
	@Override public boolean isItemStoreConnected()
	{
		Debug.logMethodN();

		// Only sandbox mode on a non-debuggable build can force failure. For example, at 5001 ms
		// elapsed the flag is raised even if the store already answered, before the superclass
		// check reads it.
		if (isSandboxMode && (!Debug.isDebuggable(act)) && (getTimeElapsed() > 5000L))
		{
			hasConnectionFailed = true; // (in case item list has not been populated by now)
		}
		return (super.isItemStoreConnected());
	}

    // Should check inventory to see if item is already owned

    public boolean doesInventoryHaveItem(String itemId)
    {
		// itemId must be non-null, since its hash is taken for the log line before the scan.
		Debug.logMethodN(itemId.hashCode());

    	boolean haz = false;

    	for(String ownedItem: mAmazonOwnedItems)
    	{
    		if(ownedItem.equals(itemId))
    		{
    			haz = true;
    			break;
    		}
    	}
    	return (Debug.logReturn(haz));
    }

	public String getItemPurchasePrice(String itemId)
	{
		Debug.logMethodN(itemId.hashCode());

		// Three results: "???" while no item map is loaded, "?" when the map lacks this id,
		// otherwise the item's own formatted price.
		if (mAmazonStoreItems == null)
		{
			return ("???");
		}
		else
		{
			Item item = mAmazonStoreItems.get(itemId);

			if (item == null)
			{
				return ("?");
			}
			else
			{
				return (item.getPrice());	// like "$3.55"
			}
		}
	}


	@Override public int requestStoreItemPurchasePrivate(final String purchasableItemId, boolean isConsumable)
	{
		// in sandbox mode, a non-debuggable build does not send the purchase request
		if (isSandboxMode && (!Debug.isDebuggable(act)))
		{
			// 0 reports that no purchase request was sent; mItemId and mRequestId keep their
			// earlier values.
			return (0);
		}
		else
		{
			Debug.log("calling initiatePurchaseRequest()");

			// Both ids are set before the request so getItemId can report the pending item; the
			// library's request id is kept in mRequestId.
			mItemId = mRequestedItemId = purchasableItemId;
			mRequestId = PurchasingManager.initiatePurchaseRequest(purchasableItemId);
			return (1);
		}
	}

	// ----------------------------------------------------------------
	// callbacks
	// ----------------------------------------------------------------

	@Override public void setSandboxMode(boolean yes)
	{
		Debug.logMethodN(yes);
		isSandboxMode = yes;
	}

	@Override public String getItemId()
	{
		Debug.log("getItemId() returns \"" + mItemId + "\"");
		return (mItemId);	// can be null
	}

	@Override public List<String> getAmazonOwnedItems()
	{
		Debug.logMethodN();
		return (mAmazonOwnedItems);
	}

	@Override public List<String> getPurchasableItemIds()
	{
		Debug.logMethodN();
		return (mPurchasableItemIds);
	}

	@Override public void setAmazonStoreItems(Map<String, Item> mapItems)
	{
		Debug.logMethodN();
		mAmazonStoreItems = mapItems;
	}

	@Override public void setItemStoreAvailable(boolean yes)
	{
		Debug.logMethodN(yes);

		// Availability and failure are always set as opposites, and the busy state is cleared
		// whichever way the store answered.
		isItemStoreAvailable = yes;
		hasConnectionFailed = !yes;
		setBusy(false);
	}
}
