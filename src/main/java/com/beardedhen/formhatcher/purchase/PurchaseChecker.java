/*
 * Refreshes the saved purchase state of every Product from the billing inventory. checkInventory
 * asks BillingHelper for the inventory of all product SKUs. In the finish callback it picks a
 * PurchaseState for each product and writes it through AppSettings. The caller's listener runs
 * only when the query succeeded and at least one product was known to the store; every other
 * outcome shows a dialog instead. An IllegalStateException from starting the query is also
 * reported to Flurry.
 */
package com.beardedhen.formhatcher.purchase;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.inapp.billing.util.BillingHelper;
import com.inapp.billing.util.BillingResult;
import com.inapp.billing.util.Inventory;
import com.inapp.billing.util.Purchase;
import com.inapp.billing.util.SkuDetails;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;

import java.util.List;

public class PurchaseChecker {

    /**
     * Called once the inventory has been read and stored with at least one recognised product.
     */
    public interface PurchaseCallback {
        public void onComplete();
    }

    public static void checkInventory(final FragmentActivity activity,
                                      final BillingHelper billingHelper,
                                      final PurchaseCallback listener) {

        List<String> skus = Product.getAllSkus();

        try {

            billingHelper.queryInventoryAsync(true, skus, new BillingHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

                    if(result.isSuccess()) {

                        boolean foundExpectedProductId = false;

                        for(Product product : Product.values()) {

                            String sku = product.getSku();
                            // Starts as NOT_PURCHASED and keeps that value unless a purchase or a
                            // saved request says otherwise.
                            PurchaseState state = PurchaseState.NOT_PURCHASED;

                            SkuDetails skuDetails = inventory.getSkuDetails(sku);

                            if(skuDetails != null) {

                                foundExpectedProductId = true;

                                Log.d("FormHatcher", "Product: " + sku + " - " +skuDetails.getTitle() + " - " + skuDetails.getPrice() + " - " + skuDetails.getType() + " - " + skuDetails.getDescription());

                                Purchase purchase = inventory.getPurchase(sku);
                                if(purchase != null) {
                                    // Purchase state codes that PurchaseState does not list map to
                                    // NOT_PURCHASED through fromCode.
                                    state = PurchaseState.fromCode(purchase.getPurchaseState());
                                    Log.d("FormHatcher", "Purchase: " + sku + " - " + purchase.getOriginalJson());
                                } else {
                                    // Without a purchase in the inventory, a saved REQUESTED state
                                    // is kept so a pending request survives the refresh; anything
                                    // else stays NOT_PURCHASED.
                                    PurchaseState available = AppSettings.getPurchaseStatus(activity, product);
                                    if(available == PurchaseState.REQUESTED) {
                                        state = PurchaseState.REQUESTED;
                                    } else {
                                        Log.d("FormHatcher", "Purchase: no purchase");
                                    }

                                }
                                AppSettings.setPurchaseStatus(activity, product, state);

                            } else {
                                // No SKU details means the store did not recognise this SKU, so
                                // the product is marked NOT_NO_GOOGLE_PLAY.
                                state = PurchaseState.NOT_NO_GOOGLE_PLAY;
                                Log.e("FormHatcher", "Unrecognised Product: " + sku);
                            }

                            AppSettings.setPurchaseStatus(activity, product, state);
                        }

                        // One recognised product is enough to continue; if none were found, the
                        // statuses are still saved but the listener is not called.
                        if(foundExpectedProductId) {
                            listener.onComplete();
                        } else {
                            DialogHelper.showDialog(activity, R.string.in_app_no_products, R.string.general_ok);
                        }

                    } else {
                        // A failed query writes no statuses and never calls the listener.
                        DialogHelper.showDialog(activity, R.string.in_app_purchase_not_available, R.string.general_ok);
                    }
                }
            });

        } catch(IllegalStateException e) {
            DialogHelper.showDialog(activity, R.string.in_app_purchase_error, R.string.general_ok);
            FlurryReporter.reportError(activity, FlurryReporter.ErrorEvent.IN_APP_PURCHASE_STATE_ERRPR,
                    "checkInventory", e);
        }
    }
}
