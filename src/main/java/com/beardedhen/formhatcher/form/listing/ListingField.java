/*
 * A Label read from a TextLabel element that formats one stored value of a saved form for display.
 * It looks up its own data field name in the listing instance and passes the raw value to the
 * inherited formatting.
 */
package com.beardedhen.formhatcher.form.listing;

import android.content.Context;

import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.form.component.Label;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * A listing entry: names a field and formats its stored value through its inputType and
 * formatSpecifier.
 */
@Root(name = "TextLabel")
public class ListingField extends Label implements Serializable {

	private static final long serialVersionUID = 1L;

	public String getDisplayableFieldValue(Context context, FormListInstance instance) {
		return getDisplayableFieldValue(context, instance.getFieldValue(getDataFieldName()));
	}
}
