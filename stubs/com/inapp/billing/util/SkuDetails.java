/*
 * Stand-in for the product details of Google Play's in-app billing helper (the billing sample
 * code's SkuDetails). The stand-in store lists every product asked for, with plain texts.
 */
package com.inapp.billing.util;

/**
 * Made-up product data: the price is always "0.00", the title is the SKU, and the type comes from
 * the SKU text.
 */
public class SkuDetails {

    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return sku.contains(".subscription.") ? "subs" : "inapp";
    }

    public String getPrice() {
        return "0.00";
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "Product " + sku;
    }
}
