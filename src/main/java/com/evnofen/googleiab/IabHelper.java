/*
 * Wraps Google Play's billing service for in-app products. startSetup binds the service and
 * records whether billing works; the query, purchase and consume calls then go through the stored
 * service. The inventory query runs on a worker thread and posts its result to the main thread,
 * while the purchase flow opens the store's screen and ends in handleActivityResult.
 * mAsyncInProgress lets only one of these two operations run at a time, and the purchase holds it
 * from launch until its activity result arrives. Every purchase JSON passes through
 * verifiedPurchase before it becomes a Purchase, so a bad signature turns into an IabException.
 */
package com.evnofen.googleiab;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3, for in-app products. Every purchase,
 * from the inventory or from a purchase result, must verify against the app's public key; one that
 * does not is a failure.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, and IabResult.isFailure counts them as failures, as it
     * does every code other than 0.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * True only after isBillingSupported answered OK; a refused bind, a null interface or a remote
     * failure leaves it false.
     */
    boolean mSetupDone = false;
    /**
     * Set and cleared only through the synchronized flagStartAsync and flagEndAsync, because the
     * inventory worker thread clears it too.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the busy exception's message; empty when idle.
     */
    String mAsyncOperation = "";
    Context mContext;
    /**
     * Set when the service connects and cleared on disconnect; every query, purchase and consume
     * call goes through it, so setup must have connected first.
     */
    IInAppBillingService mService;
    /**
     * Base64 of the X.509-encoded RSA public key, decoded afresh on every verification.
     */
    String mSignatureBase64;
    /**
     * Kept from the last launched purchase so handleActivityResult can pick out its result and
     * report it to the right listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives the caller's activity, so binding and package-name
        // lookups don't keep that activity alive.
        this.mContext = ctx.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service; the listener hears whether in-app billing is supported.
     * No store on the device, or none that answers, fails the set-up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mSetupDone keeps its value.
                IabHelper.this.mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabHelper.this.mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as 3, so a null interface from asInterface ends as an unsupported setup
                // instead of a crash.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (IabHelper.this.mService != null) {
                        response = IabHelper.this.mService.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    // A failing remote call is reported as -1001 and leaves setup undone.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Example: isBillingSupported returning 3 gives mSetupDone false and the message
                // "Billing v3 unavailable. (response: 3)" once IabResult appends the code.
                IabHelper.this.mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, IabHelper.this.mSetupDone ? "Setup successful." : "Billing v3 unavailable."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService needs an explicit intent on newer Android, so the package is set along with
        // the action.
        serviceIntent.setPackage("com.android.vending");
        // When nothing can be bound, the listener is called at once on the caller's thread and the
        // connection callbacks never run.
        if (!this.mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned purchases and, if asked, the details of the given products off the main
     * thread; the listener is called back on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Tied to the main looper, so the callback lands on the main thread whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Throws before any thread starts when another operation holds the flag; the listener is
        // then never called.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // An IabException from any step replaces the success result, and inv keeps
                    // whatever was filled before the failure.
                    queryInventory(inv, querySkuDetails, moreItemSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Cleared on the worker before the callback is posted, so another operation may
                // start before the listener runs.
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inv with owned purchases, then, if querySkuDetails is set, with the details of skus.
     * Remote failures map to -1001 and JSON parse failures to -1002, while a store error code or a
     * failed verification propagates as thrown.
     */
    void queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus) throws IabException {
        try {
            // The null continuation token asks for the first page of results.
            Bundle owned = this.mService.getPurchases(API_VERSION, this.mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            checkResponse(owned, "getPurchases");
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index; every entry must verify or the whole
            // query fails with -1003.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                inv.mPurchaseMap.put(purchase.mSku, purchase);
            }
            if (querySkuDetails) {
                Bundle query = new Bundle();
                // Copied into an ArrayList because putStringArrayList accepts only that type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                Bundle details = this.mService.getSkuDetails(API_VERSION, this.mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details, "getSkuDetails");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails sku = new SkuDetails(json);
                    inv.mSkuMap.put(sku.getSku(), sku);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (org.json.JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Throws for any code but OK; a missing RESPONSE_CODE reads as 0, as Bundle.getInt defaults.
     * Example: code 6 from getPurchases becomes an IabException with the message "getPurchases
     * failed (response: 6)".
     */
    private static void checkResponse(Bundle bundle, String call) throws IabException {
        int response = bundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, call + " failed");
        }
    }

    /**
     * Asks the store for the purchase screen of one product and opens it; its result comes back
     * through the activity's onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Takes the busy flag first. Every early exit below clears it, and a successful launch
        // leaves it set for handleActivityResult to clear.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refusal from the store ends the operation here with a null purchase, and nothing
            // is opened.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen opens so handleActivityResult can match the result whenever
            // it arrives.
            this.mRequestCode = requestCode;
            this.mPurchaseListener = listener;
            // An empty fill-in intent and zero flags send the store's PendingIntent unchanged; the
            // request code is what comes back to onActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A failed store call and a PendingIntent that can't be sent both report -1001 with a
            // null purchase.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false for a request code that is not the purchase's; otherwise reports the purchase,
     * or why it failed, to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left to the caller, and the busy flag stays set.
        if (requestCode != this.mRequestCode) {
            return false;
        }
        flagEndAsync();
        // Default outcome: a resultCode other than RESULT_OK, or no data, reports -1005 with a
        // null purchase.
        IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled or returned no data.");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing RESPONSE_CODE extra counts as 0.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result = new IabResult(response, "Problem purchasing item.");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    // Example: with RESULT_OK, code 0 and a JSON whose signature verifies, the
                    // listener gets "Success (response: 0)" and the Purchase; with a mismatched
                    // signature it gets -1003 and null.
                    purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (IabException e) {
                    result = e.getResult();
                }
            }
        }
        // The result is delivered only if a purchase flow stored a listener; true is returned
        // either way.
        if (this.mPurchaseListener != null) {
            this.mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * The purchase, if its signature verifies against the app's public key (SHA1withRSA over the
     * purchase JSON, as Google Play signs).
     */
    Purchase verifiedPurchase(String json, String signature) throws IabException {
        // Any exception on the way, such as a key or signature that isn't Base64, a null json, or
        // JSON the Purchase constructor can't parse, is logged and ends in the same -1003 failure
        // as a false verify.
        try {
            // A new key and verifier are built on every call, so nothing is shared between the
            // inventory worker and the main thread.
            byte[] key = Base64.decode(this.mSignatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // The signature covers the exact UTF-8 bytes of the JSON as received, which is why
            // Purchase keeps the original text.
            sig.update(json.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(json, signature);
            }
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified: " + e);
        }
        throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
    }

    /**
     * Consumes by purchase token. A non-OK reply throws with the store's code and a remote failure
     * throws with -1001. It takes no busy flag, so it can run alongside an async operation.
     */
    public void consume(Purchase itemInfo) throws IabException {
        try {
            int response = this.mService.consumePurchase(API_VERSION, this.mContext.getPackageName(), itemInfo.mToken);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.mSku);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.mSku);
        }
    }

    /**
     * Throws instead of waiting. Example message: "Can't start async operation
     * (launchPurchaseFlow) because another async operation (refresh inventory) is in progress."
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (this.mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + this.mAsyncOperation + ") is in progress.");
        }
        this.mAsyncOperation = operation;
        this.mAsyncInProgress = true;
    }

    /**
     * Public, so code outside the helper can also clear the flag; the name goes back to empty.
     */
    public synchronized void flagEndAsync() {
        this.mAsyncOperation = "";
        this.mAsyncInProgress = false;
    }
}
