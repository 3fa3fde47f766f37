/*
 * Static typed getters and setters over the app's default shared preferences, for subclasses that
 * supply the keys. Each call looks up the preferences again, and each write commits at once, so a
 * value is on disk when the setter returns. A key must be used with one type throughout, because
 * each overload reads it as its own type.
 */
package com.beardedhen.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Typed access to the application's default shared preferences. A subclass names the keys.
 */
public class PreferenceHelper
{

	private static SharedPreferences getPreferences( final Context context )
	{
		return PreferenceManager.getDefaultSharedPreferences( context );
	}

	protected static String getPreference( final Context context, final String key )
	{
		// Returns null when the key is absent.
		return getPreferences( context ).getString( key, null );
	}

	protected static String getPreference( final Context context, final String key, final String defaultValue )
	{
		return getPreferences( context ).getString( key, defaultValue );
	}

	protected static boolean getPreference( final Context context, final String key, final boolean defaultValue )
	{
		return getPreferences( context ).getBoolean( key, defaultValue );
	}

	protected static int getPreference( final Context context, final String key, final int defaultValue )
	{
		return getPreferences( context ).getInt( key, defaultValue );
	}

	/**
	 * Dates are stored as milliseconds since the epoch.
	 */
	protected static Date getPreference( final Context context, final String key, final Date defaultValue )
	{
		final SharedPreferences preferences = getPreferences( context );
		// contains() is checked first because a stored 0 is a real date, the epoch, and must not
		// fall back to the default.
		return preferences.contains( key ) ? new Date( preferences.getLong( key, 0L ) ) : defaultValue;
	}

	/**
	 * A null value removes the key.
	 */
	protected static void setPreference( final Context context, final String key, final String value )
	{
		if ( value == null )
		{
			// Removing the key instead of storing null makes later reads return their default.
			getPreferences( context ).edit().remove( key ).commit();
		}
		else
		{
			getPreferences( context ).edit().putString( key, value ).commit();
		}
	}

	protected static void setPreference( final Context context, final String key, final boolean value )
	{
		getPreferences( context ).edit().putBoolean( key, value ).commit();
	}

	protected static void setPreference( final Context context, final String key, final int value )
	{
		getPreferences( context ).edit().putInt( key, value ).commit();
	}

	/**
	 * A null date removes the key.
	 */
	protected static void setPreference( final Context context, final String key, final Date value )
	{
		// Removing the key makes the Date getter return its default, since that getter checks
		// contains().
		if ( value == null )
		{
			getPreferences( context ).edit().remove( key ).commit();
		}
		else
		{
			getPreferences( context ).edit().putLong( key, value.getTime() ).commit();
		}
	}
}
