/*
 * Checks for telephony, and opens the dialer or places a call through a tel: intent.
 */
package com.beardedhen.common.phone.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the phone app for a number.
 */
public class PhoneDialer {

    /** True when the device can make phone calls. */
    public static boolean isCallSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Shows the number in the dialer, or calls it at once when callDirectly (which needs the
     * CALL_PHONE permission).
     */
    public static void dial(Context context, String number, boolean callDirectly) {
        // The number is URI-encoded so characters such as # or spaces survive inside the tel: URI.
        Intent intent = new Intent(callDirectly ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        // NEW_TASK lets the intent start from any Context, not only from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
