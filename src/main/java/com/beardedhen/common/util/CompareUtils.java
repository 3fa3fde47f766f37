/*
 * Compares two objects for equality, treating two nulls as equal and a null against a value as
 * unequal.
 */
package com.beardedhen.common.util;

/**
 * Null-safe comparisons.
 */
public class CompareUtils
{

	/**
	 * @return true when both are null or they are equal
	 */
	public static boolean areEqual( final Object first, final Object second )
	{
		return first == null ? second == null : first.equals( second );
	}
}
