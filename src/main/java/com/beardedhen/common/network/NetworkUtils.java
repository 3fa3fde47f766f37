/*
 * Reports whether the active network is connected, using the connectivity service.
 */
package com.beardedhen.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class NetworkUtils
{

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isNetworkAvailable( final Context context )
	{
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// A missing service and no active network both give false rather than an exception.
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
