package fr.ralvatec.billing;

import android.app.Activity;

import com.amazon.inapp.purchasing.Item;

import java.util.List;
import java.util.Map;

/**
 * Callbacks the Amazon store purchasing flow uses to read and update the game's billing state.
 * Item identifiers are Amazon store identifiers. purchaseResult receives a request status as
 * defined by the PurchasingObserver class. It returns a value that chooses how the current
 * transaction is handled.
 */
public interface AmazonClient {
	    /**
	     * Returns the activity the client is running on
	     * 
	     * @return the activity on which the client is running
	     */
	    public Activity getActivity();

	    /**
	     * Sets whether item store is currently available
	     * 
	     * @param isAvailable
	     */
	    public void setItemStoreAvailable(boolean isAvailable);

	    /**
	     * Sets whether sandbox mode is on
	     * 
	     * @param sandbox
	     *            whether sandbox mode is to be on
	     */
	    public void setSandboxMode(boolean sandbox);

	    /**
	     * Returns currently selected item identifier
	     * 
	     * @return the currently selected item identifier
	     */
	    public String getItemId();

	    /**
	     * Returns the list of currently owned amazon store items
	     * 
	     * @return collection of item identifiers
		 */
	    public List<String> getAmazonOwnedItems();

	    /**
	     * Returns the list of currently purchasable amazon store items
	     * 
	     * @return collection of item identifiers
	     */
	    public List<String> getPurchasableItemIds();

	    /**
	     * Pass the current amazon store items to the client
	     */
	    public void setAmazonStoreItems(Map<String, Item> itemsMap);

		/**
		 * Called when a purchase is completed on amazon store fronted
		 * allows the client to take neccesary action
		 * @param requestStatus request status values as defined by the
		 * PurchasingObserver class 
		 * @param itemId amazon store item identifier
		 * @return purchase status values which determine how the purchase behavior
		 * integrator wants to handle the current transaction
		 */
		public int purchaseResult(int requestStatus, String itemId);
	}
