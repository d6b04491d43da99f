/*
 * Parses a signed purchase JSON into its fields and keeps the original text and signature
 * alongside for later checks.
 */
package com.evnofen.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its original JSON, the signature, and the fields read from it.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so absent fields are empty and never
        // null; only malformed JSON throws.
        this.mOrderId = o.optString("orderId");
        this.mSku = o.optString("productId");
        this.mDeveloperPayload = o.optString("developerPayload");
        this.mToken = o.optString("purchaseToken");
        this.mOriginalJson = jsonPurchaseInfo;
        this.mSignature = signature;
    }
}
