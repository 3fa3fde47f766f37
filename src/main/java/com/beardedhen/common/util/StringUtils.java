/*
 * String helpers: equality where null is allowed, joining values into an English list, and
 * whole-string regex matching.
 */
package com.beardedhen.common.util;

/**
 * String helpers.
 */
public class StringUtils
{

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean equal( final String first, final String second )
	{
		return first == null ? second == null : first.equals( second );
	}

	/**
	 * Joins the values as a sentence: "a", "a and b", "a, b and c".
	 */
	public static String toSentence( final String[] values )
	{
		final StringBuilder sentence = new StringBuilder();
		if ( values != null )
		{
			// Every value after the first is preceded by ", ", except the last, which gets " and
			// ". For example, three values give "a, b and c". A null or empty array gives "".
			for ( int i = 0; i < values.length; i++ )
			{
				if ( i > 0 )
				{
					sentence.append( i == values.length - 1 ? " and " : ", " );
				}
				sentence.append( values[i] );
			}
		}
		return sentence.toString();
	}

	/**
	 * @return true when the whole value matches the regular expression; false for a null value
	 */
	public static boolean matches( final String value, final String regex )
	{
		// String.matches compiles the regex on each call and must match the entire value, not just
		// part of it.
		return value != null && value.matches( regex );
	}
}
