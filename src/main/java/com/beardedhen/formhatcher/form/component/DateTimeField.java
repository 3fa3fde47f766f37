/*
 * Models a date, time or date-time field and converts its values between a storage format supplied
 * by fieldInputType and a display format taken from formatSpecifier, or else from the input type's
 * default. getDefaultValue turns configured defaults into storage form by round-tripping through
 * both conversions. The picker type comes from the input type and, for dates, from the shape of
 * formatSpecifier, and it decides how partial day-month or month-year input is completed before
 * parsing.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.util.DateUtils;
import com.beardedhen.common.util.StringUtils;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.ui.dialog.DateTimePicker;
import com.beardedhen.formhatcher.ui.dialog.DateTimePicker.DateTimePickerType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "DateTimeField")
public class DateTimeField extends Label implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_DATE_INDICATOR = "y";
	private static final String DEFAULT_TIME_INDICATOR = ":";
	private static final String DEFAULT_TIME_NOW = "now";
	private static final String TIME_FORMAT_AM_PM_FIELD_CHARACTER = "a";
	/**
	 * These detect display formats holding only a day and month, such as "dd/MM" or "MMM-dd", or
	 * only a month and year, such as "MM/yyyy"; getDateTimePickerType tests formatSpecifier
	 * against them.
	 */
	private static final String DAY_MONTH_FORMAT = "([d]+[ /\\-]+M{2,3})|(M{2,3}[ /\\-]+[d]+)";
	private static final String MONTH_YEAR_FORMAT = "(M{2,3}[/\\- ][y]{2,4})|([y]{2,4}[/\\- ]M{2,3})";
	public static final int DAY_MONTH_ONLY_BASE_YEAR = 2000;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat timeStorageFormat = new SimpleDateFormat("HH:mm:ss.SSSZ");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateStorageFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateTimeStorageFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	@Attribute(required = false)
	private String hint;


	public static Pattern DAY_MONTH_PATTERN;
	public static Pattern MONTH_YEAR_PATTERN;
	
	static {
		// If compilation throws, the failure is logged and both patterns stay null.
		try {
			DAY_MONTH_PATTERN = Pattern.compile("([\\d]{2})/([\\d]{2})");
			MONTH_YEAR_PATTERN = Pattern.compile("([\\d]{2})/([\\d]{2,4})");
		} catch (Exception e) {
			Log.e(LogTags.logTag,"Error initialising date time patterns", e);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat getFormatter() {
		// A non-empty specifier builds a new SimpleDateFormat on each call; otherwise the input
		// type's default display format is returned.
		return !TextUtils.isEmpty(formatSpecifier) ? new SimpleDateFormat(formatSpecifier) : fieldInputType.getDefaultDisplayFormat();
	}

	private boolean isFormatMatched(String pattern) {
		boolean isFormatMatched = false;
		if (!TextUtils.isEmpty(formatSpecifier)) {
			isFormatMatched = StringUtils.matches(formatSpecifier, pattern);
		}
		return isFormatMatched;
	}

	public Calendar getDateValue(String displayTime) throws ParseException {
		return DateUtils.parse(displayTime, getFormatter());
	}

	public String formatDate(Date date) throws ParseException {
		return DateUtils.format(date, getFormatter());
	}

	@Override
	public String convertFromDbToDisplayValue(String dbValue) throws ParseException {
		String result = dbValue;
		// Null or empty values are returned unchanged; any other value is parsed with the storage
		// format and then re-rendered for display.
		if (!TextUtils.isEmpty(dbValue)) {
			Date date = fieldInputType.getStorageFormat().parse(dbValue);
			result = getFormatter().format(date);
		}

		return result;

	}

	@SuppressLint("SimpleDateFormat")
	public String convertFromDisplayToDBValue(String displayValue) throws ParseException {
		String result = displayValue;
		if (!TextUtils.isEmpty(displayValue)) {
			SimpleDateFormat formatter;
			// Partial formats cannot be parsed as full dates, so the missing part is supplied:
			// with "dd/MM", "15/06" becomes "15/06/2000" and is parsed as "dd/MM/yyyy"; with
			// "MM/yyyy", "06/2024" becomes "01/06/2024" and is parsed as "dd/MM/yyyy".
			if (getDateTimePickerType() == DateTimePickerType.DATE_DAY_MONTH_ONLY) {
				formatter = new SimpleDateFormat(formatSpecifier + "/yyyy");
				displayValue = displayValue + "/" + String.valueOf(DAY_MONTH_ONLY_BASE_YEAR);
			} else if (getDateTimePickerType() == DateTimePickerType.DATE_MONTH_YEAR_ONLY) {
				formatter = new SimpleDateFormat("dd/" + formatSpecifier);
				displayValue = "01/" + displayValue;
			} else {
				formatter = getFormatter();
			}
			Date date = formatter.parse(displayValue);
			result = fieldInputType.getStorageFormat().format(date);
		}

		return result;

	}

	@Override
	public String getDefaultValue() {
		Date defaultDateValue = null;
		String defaultStringValue = super.getDefaultValue();
		if (!TextUtils.isEmpty(defaultStringValue)) {
			// The recognised defaults are "now", a year offset such as "1y" or "-2y" applied to
			// today, and a time containing ":" parsed with defaultTimeDisplayFormat, where a parse
			// failure is logged and leaves no default.
			if (defaultStringValue.equals(DEFAULT_TIME_NOW)) {
				defaultDateValue = new Date();
			} else if (defaultStringValue.contains(DEFAULT_DATE_INDICATOR)) {
				String[] splitString = defaultStringValue.split(DEFAULT_DATE_INDICATOR);
				// Only a single leading number is accepted, so "1y2" yields no default, and a
				// non-numeric count makes Integer.valueOf throw NumberFormatException.
				if (splitString.length == 1) {
					int years = Integer.valueOf(splitString[0]);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + years);
					defaultDateValue = calendar.getTime();
				}
			} else if (defaultStringValue.contains(DEFAULT_TIME_INDICATOR)) {
				try {
					defaultDateValue = defaultTimeDisplayFormat.parse(defaultStringValue);
				} catch (ParseException e) {
					Log.e(LogTags.logTag,"Unable to parse default time",e);
				}
			}
		}
		String defaultValue = defaultStringValue;
		try {
			// The round trip drops whatever the display format omits, so a "now" default on a
			// "dd/MM" field is stored with the year 2000. If a conversion throws, the raw
			// configured string is returned; an unrecognised default gives an empty string.
			if (defaultDateValue != null) {
				// round-trip through the display format
				String displayValue = convertFromDbToDisplayValue(fieldInputType.getStorageFormat().format(defaultDateValue));
				defaultValue = convertFromDisplayToDBValue(displayValue);
			} else {
				defaultValue = "";
			}
		} catch (ParseException e) {
			Log.e(LogTags.logTag,"Error converting default value.",e);
		}
		return defaultValue;
	}

	public DateTimePickerType getDateTimePickerType() {
		DateTimePickerType fieldType = DateTimePicker.DateTimePickerType.DATE;
		switch (fieldInputType) {
			case TIME:
				fieldType = DateTimePickerType.TIME;
				break;
			case DATE:
				// Day-month is checked before month-year; a date format matching neither, or no
				// specifier at all, keeps the plain DATE picker, as does any unlisted input type.
				if (isFormatMatched(DAY_MONTH_FORMAT)) {
					fieldType = DateTimePickerType.DATE_DAY_MONTH_ONLY;
				} else if (isFormatMatched(MONTH_YEAR_FORMAT)) {
					fieldType = DateTimePickerType.DATE_MONTH_YEAR_ONLY;
				}
				break;
			case DATE_TIME:
				fieldType = DateTimePickerType.DATE_AND_TIME;
				break;
			default:
				break;
		}
		return fieldType;

	}

	public boolean isTimeIn24HourFormat() {
		boolean returnValue = false;
		if (getDateTimePickerType().hasTime()) {
			// A null specifier counts as 24-hour, while any "a", the am/pm pattern letter, in the
			// specifier switches to 12-hour; pickers without a time part return false.
			if (formatSpecifier == null || !formatSpecifier.contains(TIME_FORMAT_AM_PM_FIELD_CHARACTER)) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	@Override
	public String getHint() {
		return hint;
	}


}
