/*
 * Stand-in for Google Play's in-app billing helper (IabHelper of the billing sample code), which
 * is not published as a library and would talk to the Play Store. It answers as a store where
 * nothing is paid: setup succeeds, an inventory query lists details for every SKU asked and no
 * purchase, and every purchase flow ends with a failed result without starting any activity.
 * Nothing in the app can make it report a purchase; only a test's own call to
 * givePurchaseForTest puts one in the inventory.
 */
package com.inapp.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a store where nothing is ever bought: setup succeeds at once, a query lists details for
 * every SKU asked, and purchase flows fail without starting an activity.
 */
public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /** Purchases a test has given; never filled by the app. */
    private static final Map<String, Purchase> testPurchases = new HashMap<String, Purchase>();

    private boolean setupDone = false;
    private boolean disposed = false;

    /**
     * Both arguments are ignored, so no key is kept for checking purchase signatures as the real
     * helper does.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store reports this purchase state for the SKU from now on. */
    public static synchronized void givePurchaseForTest(String sku, int purchaseState) {
        testPurchases.put(sku, new Purchase(sku, purchaseState));
    }

    /** For tests only: forgets every purchase given by givePurchaseForTest. */
    public static synchronized void clearPurchasesForTest() {
        testPurchases.clear();
    }

    public void startSetup(OnSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed of.");
        }
        setupDone = true;
        // The listener is called at once on the caller's thread, whereas the real helper answers
        // only after binding to the Play Store service.
        listener.onSetupFinished(new BillingResult(BillingResult.RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (BillingHelper.class) {
            for (String sku : moreSkus) {
                if (querySkuDetails) {
                    inventory.addSkuDetails(sku, new SkuDetails(sku));
                }
                if (testPurchases.containsKey(sku)) {
                    inventory.addPurchase(sku, testPurchases.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(
                new BillingResult(BillingResult.RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener) {
        failPurchase("launchPurchaseFlow", sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnPurchaseFinishedListener listener) {
        failPurchase("launchSubscriptionPurchaseFlow", sku, listener);
    }

    /** No purchase activity is ever started, so there is no result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, where the real helper returns true for the request code of its own
        // purchase flow.
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void failPurchase(String operation, String sku, OnPurchaseFinishedListener listener) {
        checkSetupDone(operation);
        listener.onPurchaseFinished(new BillingResult(BillingResult.RESULT_USER_CANCELED,
                "Purchase of " + sku + " not completed: no store available."), null);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }
}
