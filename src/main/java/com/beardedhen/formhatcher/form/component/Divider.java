/*
 * Maps a Divider element with an optional lineWidth, which is copied when a template row is
 * stamped.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A horizontal line; lineWidth is a percentage of the row's width (null: the views' default).
 */
@Root(name = "Divider")
public class Divider extends FormComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	private Integer lineWidth;

	public Integer getLineWidth() {
		return lineWidth;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		// Only another Divider is copied from. Any other source is ignored, and this one is left
		// unchanged, including the fields the superclass would copy.
		if (component instanceof Divider) {
			super.copyComponent(component, fieldRowDefinition);
			this.lineWidth = ((Divider) component).lineWidth;
		}
	}
}
