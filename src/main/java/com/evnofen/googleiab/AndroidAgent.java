/*
 * Connects Unity to Google Play in-app billing through IabHelper. Init creates the helper and,
 * once setup succeeds, queries the inventory for the given skus. Each result is turned into a
 * delimited string and pushed to one Unity object through UnitySendMessage. The static
 * inventoryList holds the purchases from the last successful query plus those completed through
 * iabPurchase, and consume looks purchases up there by order id. A purchase result comes back
 * through onActivityResult, which must hand it to the helper before the purchase listener can run.
 */
package com.evnofen.googleiab;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidAgent extends UnityPlayerActivity {
    public static String InventoryString = null;
    /**
     * Passed to launchPurchaseFlow, so the purchase result reaches onActivityResult with this
     * request code.
     */
    static final int RC_REQUEST = 10001;
    static final String TAG = "JYK_IAB_PLUGIN";
    /**
     * Static, so it is shared across instances: each successful inventory query replaces it, each
     * accepted purchase is appended to it, and consume searches it.
     */
    static List<Purchase> inventoryList = new ArrayList<>();
    /**
     * Every callback to Unity goes to the scene object with this exact name, so a scene object
     * with a different name receives nothing.
     */
    static final String unityEventListenerObjectName = "GoogleJykIABEventLisener";
    /**
     * Null until Init runs; consume uses it without a null check, so Init must come first.
     */
    IabHelper mHelper;
    Inventory invent = null;
    boolean mIsPremium = false;
    boolean mSubscribedToInfiniteGas = false;
    static boolean hadSetSku = false;
    static boolean created = false;

    /**
     * skus is a '|'-separated list. The inventory query runs only when setup succeeds, so after a
     * failed setup Unity never receives onQueryInventoryFinished.
     */
    public void Init(String base64EncodedPublicKey, final String skus) {
        Log.w(TAG, "AndroidAgent Init");
        this.mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.w(AndroidAgent.TAG, "onIabSetupFinished:" + result.getMessage());
                if (!result.isFailure()) {
                    AndroidAgent.this.queryInventory(skus);
                }
            }
        });
    }

    private void queryInventory(String skus) {
        Log.w(TAG, "queryInventory");
        // Returns silently unless the helper exists and reports setup done.
        if (this.mHelper != null && this.mHelper.mSetupDone) {
            // skus are separated by '|'
            String[] split = skus.split("\\|");
            // For "coins|gems|" the split gives [coins, gems], because String.split drops trailing
            // empty parts.
            List<String> moreSkus = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                moreSkus.add(split[i]);
            }
            try {
                // true asks for sku details of moreSkus as well as purchases; null requests no
                // extra subscription skus.
                this.mHelper.queryInventoryAsync(true, moreSkus, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        Log.w(AndroidAgent.TAG, "onQueryInventoryFinished:" + result.getMessage());
                        if (!result.isFailure()) {
                            // Format: sku!price|sku!price#purchase|purchase
                            StringBuilder strBuilder = new StringBuilder();
                            // Products are taken in the map's iteration order, which need not
                            // match the order of skus.
                            List<SkuDetails> products = new ArrayList<>();
                            for (Map.Entry<String, SkuDetails> entry : inv.mSkuMap.entrySet()) {
                                products.add(entry.getValue());
                            }
                            if (products != null) {
                                for (int j = 0; j < products.size(); j++) {
                                    if (j != 0) {
                                        strBuilder.append('|');
                                    }
                                    strBuilder.append(products.get(j).getSku());
                                    strBuilder.append('!');
                                    strBuilder.append(products.get(j).getPrice());
                                }
                            }
                            // The '#' is always written, so with no products and no purchases
                            // Unity receives "#". One product "coins" at "$0.99" plus one purchase
                            // gives "coins!$0.99#" followed by that purchase's six '&'-joined
                            // fields.
                            strBuilder.append('#');
                            // Replaces the shared list, so purchases added earlier by iabPurchase
                            // are lost unless this query returns them again.
                            AndroidAgent.inventoryList = inv.getAllPurchases();
                            if (AndroidAgent.inventoryList != null) {
                                for (int j = 0; j < AndroidAgent.inventoryList.size(); j++) {
                                    if (j != 0) {
                                        strBuilder.append('|');
                                    }
                                    strBuilder.append(AndroidAgent.this.purchase2String(AndroidAgent.inventoryList.get(j)));
                                }
                            }
                            // Only successful queries reach Unity; a failed query is just logged.
                            UnityPlayer.UnitySendMessage(AndroidAgent.unityEventListenerObjectName, "onQueryInventoryFinished", strBuilder.toString());
                        }
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another async operation was running, so no query happens and Unity is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Consumes every stored purchase whose order id equals orderID and sends nothing to Unity.
     * Matches stay in inventoryList, so calling again with the same id tries again. A null orderID
     * matches nothing.
     */
    public void consume(String orderID) {
        Log.w(TAG, "consume-----orderID:" + orderID);
        for (int i = 0; i < inventoryList.size(); i++) {
            if (inventoryList.get(i).mOrderId.equals(orderID)) {
                try {
                    this.mHelper.consume(inventoryList.get(i));
                    Log.w(TAG, "consume success!");
                } catch (IabException e) {
                    e.printStackTrace();
                    Log.w(TAG, "consume faild");
                }
            }
        }
    }

    public void iabPurchase(String sku, final String payload) {
        Log.w(TAG, "iabPurchase-----sku:" + sku + ";payload:" + payload);
        if (this.mHelper != null) {
            // Clears the helper's in-progress state so this flow is not refused because an earlier
            // operation has not ended.
            if (this.mHelper.mAsyncInProgress) {
                this.mHelper.flagEndAsync();
            }
            try {
                this.mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        Log.w(AndroidAgent.TAG, "onIabPurchaseFinished:" + result.getMessage());
                        // A purchase is stored and sent to Unity only if it succeeded and its
                        // developer payload equals the payload sent. Any other outcome sends Unity
                        // nothing. info is read only after the failure check.
                        if (AndroidAgent.this.mHelper != null && !result.isFailure() && info.mDeveloperPayload.equals(payload)) {
                            AndroidAgent.inventoryList.add(info);
                            UnityPlayer.UnitySendMessage(AndroidAgent.unityEventListenerObjectName, "onIabPurchaseFinished", AndroidAgent.this.purchase2String(info));
                        }
                    }
                }, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first; results it does not claim, and every result before
        // Init, go to the Unity activity.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (this.mHelper != null) {
            if (!this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Joins six fields with '&' in a fixed order that the Unity side splits on: payload, order id,
     * sku, signature, original JSON, token. A null field shows up as the text "null".
     */
    public String purchase2String(Purchase purchase) {
        return purchase.mDeveloperPayload + "&" + purchase.mOrderId + "&" + purchase.mSku + "&" + purchase.mSignature + "&" + purchase.mOriginalJson + "&" + purchase.mToken;
    }
}
