/*
 * Starts an external scanner app through its SCAN intent and reads the scanned text back from the
 * activity result. Call isSupported and isInstalled before startScan. The caller's
 * onActivityResult must then pass its three arguments to getScanResult, which recognises the reply
 * by REQUEST_CODE.
 */
package com.beardedhen.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Scans codes through the separate Barcode Scanner app (ZXing): starts its SCAN intent for a
 * result and reads the scanned text from that result.
 */
public class BarcodeScanner {

    /**
     * This request code is given to startActivityForResult, and getScanResult ignores results that
     * carry any other code, so callers must not reuse it for their own requests.
     */
    public static final int REQUEST_CODE = 0xC0DE;
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public enum ScanType { BAR_CODE, QR_CODE }

    /** True when the device has a camera to scan with. */
    public static boolean isSupported(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** True when an app answers the scan intent. */
    public static boolean isInstalled(Activity activity) {
        return !activity.getPackageManager().queryIntentActivities(new Intent(ACTION_SCAN), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static void startScan(Activity activity, ScanType type) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Any type other than QR_CODE, including BAR_CODE, asks the scanner for one-dimensional
        // codes only.
        intent.putExtra("SCAN_MODE", type == ScanType.QR_CODE ? "QR_CODE_MODE" : "ONE_D_MODE");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The scanned text of a scan result, or null when it was cancelled or is not a scan. */
    public static String getScanResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan comes back with a result code other than RESULT_OK and gives null.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            return data.getStringExtra("SCAN_RESULT");
        }
        return null;
    }
}
