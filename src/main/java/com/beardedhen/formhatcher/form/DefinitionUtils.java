/*
 * Turns colour strings from definitions into ARGB integers, checking a fixed table of named
 * colours before falling back to Android's Color.parseColor.
 */
package com.beardedhen.formhatcher.form;

import android.graphics.Color;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.util.HashMap;
import java.util.Map;

public class DefinitionUtils
{
	// Map of named form colours
	public static Map<String, Integer> fomColourMap = new HashMap<String, Integer>();
	/**
	 * Names are matched exactly, including case; each value carries a full 0xff alpha byte.
	 */
	static
	{
		fomColourMap.put("fomLightBlue", 0xff33b5e5);
		fomColourMap.put("fomBlue", 0xff0099cc);
		fomColourMap.put("fomLightPurple", 0xffaa66cc);
		fomColourMap.put("fomPurple", 0xff9933cc);
		fomColourMap.put("fomLightGreen", 0xff99cc00);
		fomColourMap.put("fomGreen", 0xff669900);
		fomColourMap.put("fomYellow", 0xffffbb33);
		fomColourMap.put("fomGold", 0xffff8800);
		fomColourMap.put("fomPink", 0xffff4444);
		fomColourMap.put("fomRed", 0xffcc0000);
	}

	/**
	 * Null gives null. A name in the table wins; otherwise the string must be something
	 * Color.parseColor accepts, such as "#RRGGBB", or it throws.
	 */
	public static Integer getFormColour(String customerColour)
	{
		Integer parsedCustomerColour = null;
		if (customerColour != null)
		{
			if (fomColourMap.containsKey(customerColour))
			{
				parsedCustomerColour = fomColourMap.get(customerColour);
			}
			else
			{
				parsedCustomerColour = Color.parseColor(customerColour);
			}
		}
		return parsedCustomerColour;
	}

	/**
	 * Unlike getFormColour, a parse failure here is logged and a fixed fallback colour is returned
	 * instead of throwing; null still gives null.
	 */
	public static Integer getTextColour(String textFgColour)
	{
		Integer customerTextColour = null;
		try
		{
			if (textFgColour != null)
			{
				customerTextColour = Color.parseColor(textFgColour);
			}
		}
		catch (IllegalArgumentException e)
		{
			Log.e(LogTags.logTag, "Colour parse error: " + textFgColour, e);
			// choose value for error case
			customerTextColour = 0xffff8888;
		}
		return customerTextColour;
	}
}
