/*
 * Asks the package manager whether any installed activity can handle an intent before it is
 * started.
 */
package com.beardedhen.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Intent helpers.
 */
public class IntentUtils
{

	/**
	 * @return true when an installed activity can handle the intent
	 */
	public static boolean isIntentAvailable( final Context context, final Intent intent )
	{
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which
		// startActivity needs for implicit intents.
		return !context.getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY ).isEmpty();
	}
}
