/*
 * Reads a product's id and price from the store's details JSON; missing keys become empty strings,
 * and malformed JSON throws JSONException.
 */
package com.evnofen.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.mSku = o.optString("productId");
        this.mPrice = o.optString("price");
    }

    public String getSku() {
        return this.mSku;
    }

    public String getPrice() {
        return this.mPrice;
    }
}
