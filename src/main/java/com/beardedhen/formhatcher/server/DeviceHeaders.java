/*
 * Builds the HTTP headers sent with each request. They describe the app version code, Android
 * release, device id, model, manufacturer and screen width in density-independent pixels, plus a
 * bearer Authorization header when a token is stored. Every call reads fresh values from
 * DeviceInfo, the display resources and AppSettings, and returns a new list.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Builds out HTTP headers that include device/OS information
 */
public class DeviceHeaders
{

    /**
     * These header names go on the wire exactly as written, so changing a spelling changes what
     * the server receives.
     */
    private static final String versionCodeHeader = "X-Version-Code";
    private static final String androidVersionHeader = "X-Android-Version";
    private static final String deviceIdHeader = "X-Device-Id";
    private static final String deviceModelHeader = "X-Device-Model";
    private static final String deviceManufacturerHeader = "X-Device-Manufactorer";
    private static final String deviceWidthHeader = "X-Device-Width_DIP";
    private static final String authorizationHeader = "Authorization";

    public static List<Header> buildHeaders(Context context)
    {
        List<Header> headers = new ArrayList<Header>();

        // If the package lookup fails, only the version header is left out and the rest of the
        // list is still built.
        try
        {
            int appVersion = DeviceInfo.getVersionCode(context);
            headers.add(new BasicHeader(versionCodeHeader, Integer.toString(appVersion)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LogTags.logTag, "Failed to get app version");
        }

        headers.add(new BasicHeader(androidVersionHeader, DeviceInfo.getAndroidVersion()));
        headers.add(new BasicHeader(deviceIdHeader, DeviceInfo.getDeviceId(context)));
        headers.add(new BasicHeader(deviceModelHeader, DeviceInfo.getDeviceModel()));
        headers.add(new BasicHeader(deviceManufacturerHeader, DeviceInfo.getDeviceManufacturer()));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel width divided by density gives the dp width. For example, 1080 px at density 3.0
        // gives 360. The int cast truncates, so 1080 / 2.625 = 411.43 is sent as 411.
        float dpWidth = metrics.widthPixels / metrics.density;
        headers.add(new BasicHeader(deviceWidthHeader, Integer.toString((int) dpWidth)));

        // TextUtils.isEmpty treats both null and an empty token as absent, so in that case no
        // Authorization header is added.
        if (!TextUtils.isEmpty(AppSettings.getAuthenticationToken(context)))
        {
            headers.add(new BasicHeader(authorizationHeader, "Bearer " + AppSettings.getAuthenticationToken(context)));
        }
        
        return headers;
    }
}
