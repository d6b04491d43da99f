/*
 * Holds one inventory query's results in two maps, keyed by sku, that IabHelper fills directly.
 */
package com.evnofen.googleiab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and owned purchases that one inventory query found, in the store's order.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps insertion order; a repeated sku replaces the value but keeps its first
     * position.
     */
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /**
     * A new list each call, so the caller may add to it.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(this.mPurchaseMap.values());
    }
}
