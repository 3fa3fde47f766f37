package com.beardedhen.formhatcher.purchase;

/**
 * Google Play licence key, split into parts; LICENSE_KEY holds the whole key.
 */
public interface LicenseKeys {

    /**
     * Interface constants are implicitly public, static and final, and implementing classes
     * inherit these names.
     */
    static final String KEY_PART_5 = "YOUR_LICENSE_KEY_PART_5";
    static final String KEY_PART_2 = "YOUR_LICENSE_KEY_PART_2";
    static final String KEY_PART_1 = "YOUR_LICENSE_KEY_PART_1";
    static final String KEY_PART_3 = "YOUR_LICENSE_KEY_PART_3";
    static final String KEY_PART_4 = "YOUR_LICENSE_KEY_PART_4";
    static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

}
