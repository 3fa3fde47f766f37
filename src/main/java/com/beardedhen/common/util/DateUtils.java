/*
 * Parses and formats dates with a format the caller supplies, and checks whether two dates fall on
 * the same calendar day.
 */
package com.beardedhen.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date parsing, formatting and comparison.
 */
public class DateUtils
{

	/**
	 * The result uses the default time zone and locale. A ParseException from the format passes to
	 * the caller.
	 */
	public static Calendar parse( final String text, final SimpleDateFormat format ) throws ParseException
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime( format.parse( text ) );
		return calendar;
	}

	public static String format( final Date date, final SimpleDateFormat format )
	{
		return format.format( date );
	}

	/**
	 * @return true when both dates fall on the same calendar day (default time zone)
	 */
	public static boolean isSameDay( final Date first, final Date second )
	{
		// A null date is never on the same day as anything, including another null.
		if ( first == null || second == null )
		{
			return false;
		}
		final Calendar one = Calendar.getInstance();
		one.setTime( first );
		final Calendar two = Calendar.getInstance();
		two.setTime( second );
		// Comparing year and day-of-year means 23:59 and 00:01 on the next day are different days,
		// and the same day-of-year in different years differ too.
		return one.get( Calendar.YEAR ) == two.get( Calendar.YEAR ) && one.get( Calendar.DAY_OF_YEAR ) == two.get( Calendar.DAY_OF_YEAR );
	}
}
