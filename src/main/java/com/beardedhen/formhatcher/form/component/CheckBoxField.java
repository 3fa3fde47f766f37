/*
 * Models a single checkbox field stored as "1" when checked and "0" otherwise, and shown for
 * display as the localised yes or no text. An optional alignment attribute from the form XML is
 * mapped to an AlignmentType that getFieldAlignment returns, and copyComponent carries both over
 * when a row is duplicated.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "CheckBoxField")
public class CheckBoxField extends Label implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String VALUE_CHECKED = "1";
	public static final String VALUE_UNCHECKED = "0";

	protected String alignment;

	private AlignmentType fieldAlignment = AlignmentType.FIELD;

	@Override
	public String getDisplayableFieldValue(Context context, String fieldValue) {
		// Only the exact string "1" yields the yes text; "0", null, empty or any other value
		// yields no.
		return VALUE_CHECKED.equals(fieldValue) ? context.getResources().getString(R.string.export_yes) : context
				.getResources().getString(R.string.export_no);
	}

	@Override
	public String getDisplayableFieldValue(Context context, FormInstance instance, String formFieldName) {
		return getDisplayableFieldValue(context, instance.getFieldValue(formFieldName));
	}

	@Attribute(required = false)
	public String getAlignment() {
		return alignment;
	}

	@Attribute(required = false)
	public void setAlignment(String alignment) {
		this.alignment = alignment;
		// Matching is exact and case-sensitive: "left" gives LEFT, "right" gives RIGHT, and any
		// other text such as "Left" or "center" falls back to FIELD.
		if (alignment.equals("left")) {
			fieldAlignment = AlignmentType.LEFT;
		} else if (alignment.equals("right")) {
			fieldAlignment = AlignmentType.RIGHT;
		} else {
			fieldAlignment = AlignmentType.FIELD;
		}

	}

	@Override
	public AlignmentType getFieldAlignment() {
		return fieldAlignment;
	}

	/*
	 * the checkbox defaults to unchecked.
	 */
	@Override
	public String getDefaultValue() {
		String value = super.getDefaultValue();
		// Null and empty both count as unset; any non-empty configured value is returned as is,
		// even one other than "0" or "1".
		if (TextUtils.isEmpty(value)) {
			value = VALUE_UNCHECKED;
		}
		return value;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRow) {
		CheckBoxField other = null;
		if (component instanceof CheckBoxField) {
			other = (CheckBoxField) component;
		}
		// When the source is not a CheckBoxField nothing is copied, not even the state the
		// superclass would copy.
		if (other != null) {
			super.copyComponent(other, fieldRow);
			this.alignment = other.alignment;
			this.fieldAlignment = other.fieldAlignment;
		}
	}

}
