/*
 * Checks strings with null-tolerant helpers: blank, decimal number, any of a set of characters,
 * and one or more e-mail addresses. The two patterns are compiled once and reused by every call.
 */
package com.beardedhen.common.util;

import java.util.regex.Pattern;

/**
 * Character and text checks.
 */
public class CharUtils
{

	/**
	 * Matches an optional sign, optional integer digits, an optional dot and at least one digit.
	 * So "1.5", ".5" and "+3" match, while "1." and "1e5" do not.
	 */
	private static final Pattern NUMBER = Pattern.compile( "[-+]?[0-9]*\\.?[0-9]+" );

	private static final Pattern EMAIL = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" );

	/**
	 * @return true for null, empty or whitespace-only text
	 */
	public static boolean isBlank( final String text )
	{
		return text == null || text.trim().length() == 0;
	}

	/**
	 * @return true when the text is a decimal number such as "2", "-3" or "1.5"
	 */
	public static boolean isNumeric( final String text )
	{
		// The text is trimmed first, so " 2 " counts as numeric.
		return text != null && NUMBER.matcher( text.trim() ).matches();
	}

	/**
	 * @return true when any of the characters occurs in the text; false for null or empty text
	 */
	public static boolean containsAny( final String text, final char[] chars )
	{
		if ( text == null || text.length() == 0 || chars == null )
		{
			return false;
		}
		for ( final char c : chars )
		{
			if ( text.indexOf( c ) >= 0 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks one address, or a list of addresses separated by ';' or ','.
	 * @return true when every address is well formed; false for blank text
	 */
	public static boolean isValidEmail( final String text )
	{
		if ( isBlank( text ) )
		{
			return false;
		}
		for ( final String address : text.split( "[;,]" ) )
		{
			if ( !EMAIL.matcher( address.trim() ).matches() )
			{
				return false;
			}
		}
		return true;
	}
}
