/*
 * Wraps the billing service in a fixed sequence: bind, then query, buy or consume. startSetup must
 * connect before the other calls work, since each checks mService, which only the service
 * connection sets. A purchase stores its request code and listener until the activity forwards its
 * result to handleActivityResult. Queries and consumes run on their own threads and post their
 * listeners to the main looper through mHandler. Every outcome is an IabResult code: the service's
 * own codes from 0 up, or this helper's from -1001 down.
 */
package fr.ralvatec.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for items of type "inapp".
 * Purchases, from the buy screen and owned ones alike, are checked against the public key given
 * to the constructor; without a key, none verifies.
 */
public class IabHelper {
    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when the service can't be bound or isn't connected, so callers see one code
     * for all three cases.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Response codes of this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Indexed by the service's code; for example, entry 3 is the text for
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    private static final String[] RESPONSE_DESCS = {
        "OK", "User cancelled", "Unknown", "Billing unavailable", "Item unavailable",
        "Developer error", "Error", "Item already owned", "Item not owned"
    };
    /**
     * Indexed by -1001 minus the helper code, so each new code needs its text at the matching
     * position; -1007 maps to entry 6.
     */
    private static final String[] HELPER_DESCS = {
        "Remote exception", "Bad response", "Purchase signature verification failed",
        "Send intent failed", "User cancelled", "Unknown purchase response", "Missing token"
    };

    /**
     * Sent with every service call; at setup, isBillingSupported checks that the service accepts
     * it for "inapp".
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's bundles and of the buy screen's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";

    Context mContext;
    /**
     * Used by verifyPurchase for owned purchases and for the buy screen's result alike.
     */
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose;
     * queryInventory, launchPurchaseFlow and consumeAsync all check it first.
     */
    IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; set back to null when binding fails, so dispose then skips
     * unbinding.
     */
    ServiceConnection mServiceConn;

    // The purchase flow waiting for its activity result
    int mRequestCode;
    /**
     * Non-null only between a started buy screen and its handled result; it is cleared before the
     * listener runs, so the same result is never delivered twice.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Bound to the main looper so the listeners of the background threads run on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown by the queries, with the result that tells why. */
    public static class IabException extends Exception {
        /**
         * queryInventoryAsync reads this to pass the failure on to its listener.
         */
        final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. The listener hears
     * of a failure at once when the service can't be bound, else once the service answers.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // From here on, calls that check mService fail as not connected until the service
                // connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null interface reports failure rather than success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A remote failure goes to the listener instead of being thrown, so setup
                    // always ends in exactly one callback.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only 0 counts as success; the listener gets the raw code, for example 3 when
                // "inapp" is unsupported.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit and limits the bind to Google Play's own
        // service.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will ever come, so the failure is
        // reported here at once.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * A second call skips unbinding, because mServiceConn is already null.
     */
    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener cleared, a purchase result that arrives later makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Returns the owned purchases whose signature holds against the public key, and, when asked,
     * the details of the given SKUs. Unverified purchases are passed over.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (mService == null)
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
        Inventory inv = new Inventory();
        String packageName = mContext.getPackageName();
        try {
            // Null asks for the first page; each page's token asks for the next, until a page
            // gives an empty or missing token.
            String continueToken = null;
            do {
                Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                // A bad code on any page throws, and purchases gathered from earlier pages are
                // discarded with the Inventory.
                checkResponse(owned, "Error querying owned items.");
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The two lists run in parallel: signature i belongs to data entry i. A null data
                // list counts as a page with no purchases.
                for (int i = 0; data != null && i < data.size(); ++i) {
                    // A purchase that fails verification is left out instead of failing the whole
                    // query.
                    if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i)))
                        inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));

            // Details are fetched in a single call, and only when asked for with a non-empty list.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(moreSkus));
                Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                checkResponse(details, "Error querying item details.");
                ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
                for (int i = 0; list != null && i < list.size(); ++i) {
                    SkuDetails d = new SkuDetails(list.get(i));
                    // Keyed by the SKU the service returns, so a SKU the service doesn't know is
                    // simply absent from the map.
                    inv.mSkuMap.put(d.getSku(), d);
                }
            }
        } catch (RemoteException e) {
            // Remote and parsing failures are rethrown as IabException with a helper code, so
            // callers handle one exception type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing the inventory.");
        }
        return inv;
    }

    /** queryInventory off the UI thread; the listener hears on the UI thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so two calls run at the same time and their listeners
        // may hear back in either order.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    // On failure inv stays null, so the listener receives the error result with a
                    // null inventory.
                    result = e.mResult;
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for a buy intent and starts it for a result with the given request code, which
     * handleActivityResult then takes. A failure is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // Thrown as RemoteException so a missing service is reported the same way as a remote
            // failure.
            if (mService == null)
                throw new RemoteException("Billing service not connected.");
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A non-zero code skips the buy screen and goes straight to the listener; for example,
            // 7 when the item is already owned.
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Stored before the screen starts, so handleActivityResult can match its result to
                // this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The three zeros are the fill-in flags mask, the flag values and the extra flags.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored above, so a stray result carrying this request code isn't
            // handled.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        // Reached only on failure; on success the method returns early and the listener hears from
        // handleActivityResult instead.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the result of the purchase flow's request code only, and returns false for any other.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false when no flow is pending, which leaves the activity free to handle the result
        // itself.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // getResponseCode treats missing extras as OK, so a RESULT_OK screen without a code still
        // counts as a success.
        int response = data != null ? getResponseCode(data.getExtras()) : BILLING_RESPONSE_RESULT_OK;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try {
                // Parsed before verification so the failure message can name the SKU; any parse
                // error lands in the catch below.
                purchase = new Purchase(purchaseData, signature);
                // The signature covers the UTF-8 bytes of the JSON exactly as the screen returned
                // it, so the string must not be reformatted.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature))
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                else
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The user finished the screen but the service reported a problem; the service's code
            // is passed on unchanged.
            result = new IabResult(response, "Problem purchasing the item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // When verification fails, the parsed purchase is still passed along, so listeners must
        // check the result before granting anything.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes by purchase token off the UI thread; the listener hears on the UI thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Checked on the calling thread, so a disconnected service throws to the caller and never
        // reaches the listener.
        if (mService == null)
            throw new IllegalStateException("Billing service not connected.");
        // Captured before the thread starts, so a later dispose that nulls mService doesn't affect
        // this consume.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // A purchase whose JSON had no purchaseToken has an empty token, because Purchase
                // uses optString, so it fails here without calling the service.
                if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "No token for sku " + purchase.getSku());
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                    }
                }
                final IabResult resultF = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, resultF);
                    }
                });
            }
        }).start();
    }

    /** Names a response code of the service (0 and up) or of this helper (-1001 and down). */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCS.length)
            return code + ":" + RESPONSE_DESCS[code];
        // For example, -1003 gives index 2, the signature-verification text; -1000 gives -1 and
        // falls through to the unknown message.
        int helperIndex = IABHELPER_REMOTE_EXCEPTION - code;
        if (helperIndex >= 0 && helperIndex < HELPER_DESCS.length)
            return code + ":" + HELPER_DESCS[helperIndex];
        return code + ":Unknown response code";
    }

    // A missing code means OK; the service sends it as an int or a long.
    static int getResponseCode(Bundle b) {
        // A null bundle also counts as OK.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        // Number covers both Integer and Long; a value of any other type is treated as OK as well.
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Turns a non-OK code into an exception, so queryInventory can stop at the first failed call.
     */
    static void checkResponse(Bundle b, String message) throws IabException {
        int response = getResponseCode(b);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, message);
    }

    /** True only when the signature is the key's RSA/SHA1 signature of the data. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature returns false at once, before any cryptography runs.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            // The key is Base64 X.509 SubjectPublicKeyInfo and is decoded again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a malformed key or an unavailable algorithm all count as unverified
            // rather than being thrown.
            return false;
        }
    }
}
