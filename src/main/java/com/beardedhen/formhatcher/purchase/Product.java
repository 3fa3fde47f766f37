/*
 * Lists the in-app products, each tying string resources for its label and description to a
 * preference key, a default-enabled flag and a Play SKU. getAllSkus feeds the inventory query in
 * declaration order, and fromSku maps a SKU from the store back to its product.
 */
package com.beardedhen.formhatcher.purchase;

import com.beardedhen.formhatcher.R;

import java.util.ArrayList;
import java.util.List;

public enum Product {

    LITE_REMOVE_WATERMARK(R.string.in_app_label_lite_remove_watermark,
            R.string.in_app_info_lite_remove_watermark,
            "PREF_LITE_NO_WATERMARK_ENABLED", false, "product.unlock"),

    LITE_CSV(R.string.in_app_label_lite_csv_export,
            R.string.in_app_info_lite_csv_export,
            "PREF_LITE_CSV_EXPORT_ENABLED", true, "subscription.csvexport"),

    LITE_MULTI_FORM(R.string.in_app_label_lite_multi_forms,
            R.string.in_app_info_lite_custom_forms,
            "PREF_LITE_CUSTOM_FORMS_ENABLED", true, "subscription.customforms");

    /**
     * Both prefixes are compile-time constants, so the enum constructor may read them even though
     * the enum constants are created before ordinary static fields.
     */
    private static final String SHORT_SKU_PREFIX = "contactsdetails.";
    private static final String SKU_PREFIX = "com.formsonmobile.lite." + SHORT_SKU_PREFIX;

    private int labelRes;
    private int infoRes;
    private String sku;
    private String prefKey;
    private boolean enabledByDefault;

    Product(int labelRes, int infoRes, String prefKey, boolean enabledByDefault, String shortSku) {
        this.labelRes = labelRes;
        this.infoRes = infoRes;
        this.prefKey = prefKey;
        this.enabledByDefault = enabledByDefault;
        // The full SKU is the long prefix plus the short part; for LITE_CSV it is SKU_PREFIX
        // followed by "subscription.csvexport". A null short part leaves sku null.
        this.sku = shortSku != null ? SKU_PREFIX + shortSku : null;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getInfoRes() {
        return infoRes;
    }

    public String getSku() {
        return sku;
    }

    public static List<String> getAllSkus() {

        List<String> skus = new ArrayList<String>();

        for(Product p : Product.values()) {
            skus.add(p.sku);
        }

        return skus;
    }

    public String getPrefKey() {
        return prefKey;
    }

    /**
     * Returns null when no product matches; every declared sku is non-null, so a null searchSku
     * also just yields null.
     */
    public static Product fromSku(String searchSku) {
        for(Product p : Product.values()) {
            if(p.sku.equals(searchSku)) {
                return p;
            }
        }
        return null;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

}
