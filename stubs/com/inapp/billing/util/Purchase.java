/*
 * Stand-in for a purchase record of Google Play's in-app billing helper (the billing sample
 * code's Purchase). The stand-in store never makes one; only a test's own call
 * (BillingHelper.givePurchaseForTest) puts one in the inventory.
 */
package com.inapp.billing.util;

/**
 * Keeps only the SKU and the state, so getOriginalJson builds its JSON from those two instead of
 * returning the store's own text.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;

    /**
     * @param purchaseState Google Play's code: 0 purchased, 1 cancelled, 2 refunded.
     */
    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + purchaseState + "}";
    }
}
