/*
 * Exercises GoogleStore through MainActivity under Robolectric, with billing answered by
 * StandInBillingService. Each test seeds SKU details and owned purchases before launch and
 * connects. It then either reads prices and inventory, or starts a purchase, feeds a result back
 * through onActivityResult and checks the last line of the engine log.
 */
package fr.ralvatec.common;

import static fr.ralvatec.common.Host.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    StandInBillingService service;
    MainActivity game;
    GoogleStore store;

    @Before
    public void launch() throws Exception {
        Host.prepare(true);
        // The billing service is registered and seeded before launch, because the store is created
        // during launch and only fetched afterwards.
        service = Host.registerBilling();
        service.addSkuDetails("gold", "1,99 €");
        // Neither owned purchase shows up in the inventory later, whichever value is passed here;
        // see unsignedOwnedPurchasesDoNotCount.
        service.addOwnedPurchase("potion", "true");
        service.addOwnedPurchase("sword", "false");
        game = Host.launch().get();
        store = (GoogleStore) MainActivity.getStoreManager();
    }

    void connect() throws Exception {
        store.initInAppBilling(new String[] { "gold", "potion", "sword" }, "Google");
        // Waits on either flag, because a service that cannot be bound ends in failure and never
        // in availability.
        Host.waitFor(() -> store.isItemStoreAvailable || store.hasConnectionFailed);
    }

    @Test
    public void unpaidPurchaseReachesEngineWithItsId() throws Exception {
        connect();
        assertTrue(store.isItemStoreConnected());
        assertTrue(store.hasInventory());
        assertEquals("1,99 €", store.getItemPurchasePrice("gold"));
        // A SKU the service never listed gets the price "?".
        assertEquals("?", store.getItemPurchasePrice("shield"));

        // 1 means the buy screen was launched; a failed store gives 0, as the unbindable test
        // shows.
        assertEquals(1, store.requestStoreItemPurchase("gold", true));
        Host.idle();
        // The request code is read from the launched intent sender rather than assumed, then fed
        // back with a cancelled result.
        int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
        game.onActivityResult(requestCode, Activity.RESULT_CANCELED, service.buyScreenResult());

        assertEquals("purchaseResult(2, gold)", engine().get(engine().size() - 1));
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        connect();
        store.requestStoreItemPurchase("gold", false);
        Host.idle();
        // Response code 0 with a signature that does not verify still ends as purchaseResult(0,
        // gold) and leaves gold out of the inventory.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"purchaseToken\":\"t\",\"developerPayload\":\"false\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        game.onActivityResult(GoogleStore.RC_REQUEST, Activity.RESULT_OK, data);

        assertEquals("purchaseResult(0, gold)", engine().get(engine().size() - 1));
        assertFalse(store.doesInventoryHaveItem("gold"));
    }

    @Test
    public void serviceThatCannotBeBoundLeavesStoreFailed() throws Exception {
        // Binding to the billing action is made to fail, so connect ends with hasConnectionFailed
        // set.
        shadowOf(Host.app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        connect();
        assertTrue(store.hasConnectionFailed);
        assertFalse(store.hasInventory());
        assertEquals(0, store.requestStoreItemPurchase("gold", true));
    }

    @Test
    public void unsignedOwnedPurchasesDoNotCount() throws Exception {
        connect();
        assertFalse(store.doesInventoryHaveItem("potion"));
        assertFalse(store.doesInventoryHaveItem("sword"));

        assertEquals(1, store.requestStoreItemPurchase("sword", false));
        Host.idle();
        assertEquals(GoogleStore.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
    }
}
