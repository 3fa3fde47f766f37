/*
 * Stand-in for the inventory of Google Play's in-app billing helper (the billing sample code's
 * Inventory): product details and purchases by SKU.
 */
package com.inapp.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps details and purchases in two maps keyed by SKU, filled by BillingHelper's query.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addSkuDetails(String sku, SkuDetails details) {
        skuDetails.put(sku, details);
    }

    void addPurchase(String sku, Purchase purchase) {
        purchases.put(sku, purchase);
    }

    /** @return the details, or null when the store does not list the SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** @return the purchase, or null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
