/*
 * Holds the settings shared by text-like form components: caption, input type, format specifier,
 * line count, justification, read-only and capitalisation flags. Most are filled from optional XML
 * attributes by the Simple XML framework. setInputType turns the XML token into a FieldInputType,
 * which pairs Android input flags with storage and display date patterns.
 * convertFromDbToDisplayValueHelper uses that type and the format specifier to turn stored strings
 * into display text for dates, times and decimals. copyComponent copies these settings from
 * another Label and can substitute a row field's value into a "#name" placeholder in the caption.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormRowField;
import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;

public abstract class Label extends FormComponent implements Serializable {

	/**
	 * When this marker appears in a format specifier, decimal conversion divides the stored number
	 * by 100 before formatting.
	 */
	protected static final String DECIMAL_FORMAT_PERCENTAGE_MARKER = "%"; 
	private static final long serialVersionUID = 1L;
	protected static HashMap<String, Integer> dataTypeLookup;

	@Attribute(required = false)
	protected String label;

	@Attribute(required=false)
	protected String formatSpecifier;

	/**
	 * Raw XML token; it stays in step with fieldInputType only through setInputType or
	 * copyComponent.
	 */
	private String inputType;

	/**
	 * Resolved from inputType. While it is null, display conversion returns values unchanged.
	 */
	protected FieldInputType fieldInputType;

	@Attribute(required = false)
	protected Integer numberOfLines;

	@Attribute(required = false)
	protected Boolean justified;

	@Attribute(required = false)
	protected Boolean capitaliseLabel = false;


	/**
	 * The display defaults and storage patterns below are wired into FieldInputType. A stored
	 * value must match its type's storage pattern or parsing throws ParseException.
	 */
	@SuppressLint("SimpleDateFormat")
	protected static SimpleDateFormat defaultTimeDisplayFormat = new SimpleDateFormat("HH:mm");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat defaultDateDisplayFormat = new SimpleDateFormat("dd-MM-yyyy");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat defaultDateTimeDisplayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat timeStorageFormat = new SimpleDateFormat("HH:mm:ss.SSSZ");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateStorageFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateTimeStorageFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	public String getLabel() {
		
		// With no form definition set, the caption is logged and returned with an error prefix, so
		// the problem shows on screen instead of failing.
		if (getFormDefinition() == null) {
			Log.e(LogTags.logTag, "Label with no form definition set: " + label);
			return "## ERROR ##" + label;
		} else {
			return this.label;
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Attribute(required=false)
	public String getInputType() {
		return inputType;
	}

	/**
	 * The XML framework assigns the attribute through this setter, so fieldInputType is resolved
	 * whenever inputType is set. An unknown or null token resolves to TEXT_CAP_SENTENCES.
	 */
	@Attribute(required=false)
	public void setInputType(String inputType) {
		this.inputType = inputType;
		this.fieldInputType = FieldInputType.find(inputType);
	}

	public FieldInputType getFieldInputType() {
		return fieldInputType;
	}

	public boolean hasFormatSpecifier() {
		return formatSpecifier != null;
	}

	/**
	 * The hint is the display form of "0". With NUMBER_DECIMAL and specifier "0.00" it is "0.00".
	 * For date and time types, "0" does not match the storage pattern, so the ParseException
	 * yields null. Other types return "0" unchanged.
	 */
	public String getHint() {
		if (formatSpecifier != null) {
			try {
				return convertFromDbToDisplayValue("0");
			} catch (ParseException e) {
				// Swallow any parse exceptions requesting hint value
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isReadOnly() {
		// readOnly defaults to null, which reads as false.
		return readOnly != null && readOnly.booleanValue();
	}

	@Attribute(required=false)
	protected Boolean readOnly;

	/**
	 * Maps each XML token to Android input-type flags. Only the date and time types also carry a
	 * storage pattern, used to parse database values, and a default display pattern.
	 */
	public enum FieldInputType {

		TEXT("text", null, null, InputType.TYPE_CLASS_TEXT),
		TEXT_CAP_CHARACTERS("textCapCharacters", null, null, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
		TEXT_CAP_WORDS("textCapWords", null, null, InputType.TYPE_TEXT_FLAG_CAP_WORDS),
		TEXT_CAP_SENTENCES("textCapSentences", null, null, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
		TEXT_URI("textUri", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
		TEXT_EMAIL_ADDRESS("textEmailAddress", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
		NUMBER("number", null, null, InputType.TYPE_CLASS_NUMBER),
		NUMBER_SIGNED("numberSigned", null, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED),
		NUMBER_DECIMAL("numberDecimal", null, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL),
		PHONE("phone", null, null, InputType.TYPE_CLASS_PHONE),
		DATE("date", dateStorageFormat, defaultDateDisplayFormat, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE),
		TIME("time", timeStorageFormat, defaultTimeDisplayFormat, InputType.TYPE_DATETIME_VARIATION_TIME | InputType.TYPE_CLASS_DATETIME),
		DATE_TIME("datetime", dateTimeStorageFormat, defaultDateTimeDisplayFormat, InputType.TYPE_DATETIME_VARIATION_NORMAL | InputType.TYPE_CLASS_DATETIME),
		NAME("name", null, null, InputType.TYPE_TEXT_FLAG_CAP_WORDS);


		private String token;
		private SimpleDateFormat storageFormat;
		private int inputTypeFlags;
		private SimpleDateFormat defaultDisplayFormat;

		FieldInputType(String token, SimpleDateFormat storageDateFormat, SimpleDateFormat defaultDisplayFormat, int inputTypeFlags) {
			this.token = token;
			this.storageFormat = storageDateFormat;
			this.defaultDisplayFormat = defaultDisplayFormat;
			this.inputTypeFlags = inputTypeFlags;
		}

		public int getInputTypeFlags() {
			return this.inputTypeFlags;
		}

		/**
		 * Linear search by exact, case-sensitive token. A null token or no match gives
		 * TEXT_CAP_SENTENCES.
		 */
		public static FieldInputType find(String token) {
			if (token != null) {
				for (FieldInputType t : values()) {
					if (t.token.equals(token)){
						return t;
					}
				}
			}
			return TEXT_CAP_SENTENCES;
		}

		public SimpleDateFormat getStorageFormat() {
			return this.storageFormat;
		}

		public SimpleDateFormat getDefaultDisplayFormat() {
			return defaultDisplayFormat;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public String convertFromDbToDisplayValue(String value) throws ParseException {
		return convertFromDbToDisplayValueHelper(this.fieldInputType, this.formatSpecifier, value);
	}

	@Override
	public String getDisplayableFieldValue(Context c, FormInstance item, String field) {

		// Reads the stored value for the field from the instance. If conversion throws, the error
		// is logged and the raw stored value is shown instead.
		String value = item.getFieldValue(field);

		try {

			value = convertFromDbToDisplayValue(value);

		} catch (ParseException e) {
			Log.e(LogTags.logTag, "Unable to from label value from DB to display: " + value, e);
		}

		return value;

	}

	public String getDisplayableFieldValue(Context c, String field) {

		// Here the string argument is the stored value itself, not a field name. Failures fall
		// back to the raw value as above.
		String value = field;

		try {

			value = convertFromDbToDisplayValue(value);

		} catch (ParseException e) {
			Log.e(LogTags.logTag, "Unable to from label value from DB to display: " + value, e);
		}

		return value;

	}


	public Integer getNumberOfLines() {
		return numberOfLines;
	}

	public void setNumberOfLines(Integer numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	@Override
	public boolean isSingleHeight() {
		// Null or at most one line counts as single height; numberOfLines 3 gives false.
		return this.numberOfLines == null || this.numberOfLines.intValue() <= 1;
	}

	public boolean isJustified() {
		return this.justified != null && this.justified.booleanValue();
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {

		// Acts only when the source is a Label. Otherwise nothing is copied, not even the base
		// RowComponent fields.
		Label labelComponent = null;

		if (component instanceof Label) {
			labelComponent = (Label) component;
		}

		if (labelComponent != null) {

			super.copyComponent(component, fieldRowDefinition);

			// A "#" in the source caption marks a placeholder. The first row field whose "#name"
			// appears is replaced by its value everywhere in the caption, e.g. "Site #site" with
			// field site = "North" gives "Site North". Only that one field is substituted, and if
			// none matches the caption is copied as is.
			if (!TextUtils.isEmpty(labelComponent.label) && labelComponent.label.contains("#")) {
				boolean foundField = false;
				for (FormRowField field : fieldRowDefinition.getFields()) {
					String fieldBroadcastName = "#" + field.getName();
					if (labelComponent.label.contains(fieldBroadcastName)) {
						this.label = labelComponent.label.replace(fieldBroadcastName, field.getValue());
						foundField = true;
						break;
					}
				}

				if (!foundField) {
					this.label = labelComponent.label;
				}

			} else {
				this.label = labelComponent.label;
			}

			this.inputType = labelComponent.inputType;
			// The resolved enum is copied directly, so setInputType is not rerun.
			this.fieldInputType = labelComponent.fieldInputType;
			this.formatSpecifier = labelComponent.formatSpecifier;
			this.readOnly = labelComponent.readOnly;
			this.capitaliseLabel = labelComponent.capitaliseLabel;

			this.numberOfLines = labelComponent.numberOfLines;
			this.justified = labelComponent.justified;
		}
	}

	public Boolean getCapitaliseLabel() {
		// Collapses null to false.
		return this.capitaliseLabel != null && this.capitaliseLabel.booleanValue();
	}

	/**
	 * Value is returned unchanged when it or the specifier is empty, or when the type is unset or
	 * neither date/time nor NUMBER_DECIMAL.
	 */
	public static String convertFromDbToDisplayValueHelper(Label.FieldInputType inputType, String formatSpecifier, String value) throws ParseException {

		if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(formatSpecifier) && inputType != null) {

			switch (inputType) {

			case DATE:
			case TIME:
			case DATE_TIME:

				// Date and time values are parsed with the type's storage pattern and reformatted
				// with the specifier. For example, a DATE stored as yyyy-MM-dd with specifier
				// "dd/MM" displays as day/month. A ParseException propagates to the caller.
				Date date = inputType.getStorageFormat().parse(value);

				SimpleDateFormat internalDateFormat = null;
				if (!TextUtils.isEmpty(formatSpecifier)) {
					internalDateFormat = new SimpleDateFormat(formatSpecifier);
				} else {
					internalDateFormat = inputType.getDefaultDisplayFormat();
				}

				value = internalDateFormat.format(date);

				break;

			case NUMBER_DECIMAL:

				try {

					// The number is parsed as a float. An unparseable value is logged and returned
					// unchanged.
					Float fval = Float.parseFloat(value);

					DecimalFormat decimalFormat = new DecimalFormat(formatSpecifier);


					// DecimalFormat multiplies by 100 for a percent pattern, so the stored value
					// is divided first. Stored "45" with specifier "0%" becomes 0.45 and displays
					// as "45%".
					if (formatSpecifier.contains(DECIMAL_FORMAT_PERCENTAGE_MARKER)) {
						fval = fval / 100;
					}
					value = decimalFormat.format(fval);

				} catch (NumberFormatException e) {
					Log.e(LogTags.logTag, "Failed to convert number to format", e);
				}

				break;
			}
		}
		return value;
	}



}
