/*
 * Static lookups of the app's own version from its package info, and of the device's id, OS
 * release, model and maker from Settings and Build.
 */
package com.beardedhen.common.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Facts about the device and the installed app, read from Build, Settings and the
 * PackageManager.
 */
public class DeviceInfo
{

	private static final String UNKNOWN_DEVICE_ID = "unknown";

	/**
	 * Reads this app's own package entry with no extra flags; getAppVersionName reads the same
	 * entry.
	 */
	public static int getVersionCode( final Context context ) throws PackageManager.NameNotFoundException
	{
		return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
	}

	public static String getAppVersionName( final Context context ) throws PackageManager.NameNotFoundException
	{
		return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
	}

	/**
	 * @return the Android id, or "unknown" when the device has none; never null
	 */
	public static String getDeviceId( final Context context )
	{
		final String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		// Both null and an empty string map to the placeholder, so callers can use the result as a
		// key without checks.
		return TextUtils.isEmpty( androidId ) ? UNKNOWN_DEVICE_ID : androidId;
	}

	public static String getAndroidVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	public static String getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}
}
