/*
 * A text component read from a Text XML element, adding an optional localeId attribute to Label
 * and justified unless the attribute says otherwise. Copying from a template happens only when the
 * source is a FreeText; otherwise nothing is copied, not even the inherited fields.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * This component simply displays text.
 */
@Root(name = "Text")
public class FreeText extends Label implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	protected String localeId;

	public String getLocaleId() {
		return this.localeId;
	}

	@Override
	public boolean isJustified() {
		return justified == null ? true : justified;
	}

	@Override
	protected void copyComponent(RowComponent instance, FormRowFieldRow formRowFieldItem) {
		FreeText freeText = null;
		if (instance instanceof FreeText) {
			freeText = (FreeText) instance;
		}

		if (freeText != null) {
			super.copyComponent(instance, formRowFieldItem);

			localeId = freeText.localeId;
		}
	}
}
