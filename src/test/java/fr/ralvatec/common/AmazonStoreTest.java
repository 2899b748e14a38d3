/*
 * Tests the Amazon store path, starting from a launch whose installer is set to
 * "com.amazon.venezia". Setup registers "gold" at $0.99, launches, and starts billing for "gold"
 * and "shield". Each test then drives purchases, a restart or sandbox mode, and checks the store's
 * flags, prices, inventory and the last engine call.
 */
package fr.ralvatec.common;

import static fr.ralvatec.common.Host.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    AmazonStore store;

    @Before
    public void launchFromAmazonsStore() throws Exception {
        Host.prepare(true);
        // Set before launch; the cast to AmazonStore below relies on the store manager that launch
        // selects.
        Host.app().getPackageManager().setInstallerPackageName(Host.app().getPackageName(), "com.amazon.venezia");
        PurchasingManager.addItem("gold", "$0.99");
        Host.launch();
        store = (AmazonStore) MainActivity.getStoreManager();
        store.initInAppBilling(new String[] { "gold", "shield" }, "Amazon");
        // Runs the queued billing callbacks, so the store is available before each test starts.
        Host.idle();
    }

    @After
    public void unpaid() {
        // Turns paid purchases off again, so one test's paid setting doesn't carry into the next.
        PurchasingManager.setPurchasesPaid(false);
    }

    @Test
    public void unpaidPurchaseReachesEngineWithItsId() {
        assertTrue(store.isItemStoreAvailable);
        assertFalse(store.isSandboxMode);
        assertEquals("$0.99", store.getItemPurchasePrice("gold"));
        // "shield" was never registered, so it reads "?"; after termination, "gold" reads "???" in
        // the restart test.
        assertEquals("?", store.getItemPurchasePrice("shield"));

        // Returns 1 when the request is sent; the purchase is unpaid, so the engine hears 0 and
        // "gold" doesn't become owned.
        assertEquals(1, store.requestStoreItemPurchase("gold", true));
        Host.idle();
        assertEquals("purchaseResult(0, gold)", engine().get(engine().size() - 1));
        assertFalse(store.doesInventoryHaveItem("gold"));
    }

    @Test
    public void paidPurchaseBecomesOwned() {
        // The stand-in remembers what was bought, so this item is bought here only.
        PurchasingManager.addItem("crown", "$4.99");
        PurchasingManager.setPurchasesPaid(true);
        store.requestStoreItemPurchase("crown", false);
        Host.idle();
        assertEquals("purchaseResult(1, crown)", engine().get(engine().size() - 1));
        assertTrue(store.doesInventoryHaveItem("crown"));
    }

    @Test
    public void restartAfterTerminationKeepsTheObserver() {
        store.termInAppBilling();
        assertFalse(store.isItemStoreAvailable);
        assertEquals("???", store.getItemPurchasePrice("gold"));

        // Set by hand after termination; a second observer would be told the SDK is live and reset
        // this to false.
        store.isSandboxMode = true;
        store.initInAppBilling(new String[] { "gold" }, "Amazon");
        Host.idle();
        assertTrue(store.isItemStoreAvailable);
        assertEquals("$0.99", store.getItemPurchasePrice("gold"));
        assertTrue("a second observer would have been told the SDK is live", store.isSandboxMode);
    }

    @Test
    public void releaseBuildSendsNoPurchaseInSandboxMode() {
        store.isSandboxMode = true;
        // With sandbox mode on, the request returns 0 and no purchaseResult reaches the engine.
        assertEquals(0, store.requestStoreItemPurchase("gold", true));
        Host.idle();
        assertFalse(engine().toString().contains("purchaseResult"));
    }
}
