/*
 * Maps a RadioGroup element with an optional orientation attribute, derives the layout from it,
 * and copies it when a template row is stamped.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One radio button per option; laid out horizontally unless orientation is exactly "vertical".
 */
@Root(name = "RadioGroup")
public class RadioGroup extends OptionGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	private String orientation;

	@Override
	public boolean isVerticalOrientation() {
		// The match is exact and case-sensitive: "Vertical" or a missing attribute both give a
		// horizontal layout.
		return (orientation != null && orientation.equals("vertical"));
	}

	@Override
	public boolean isHorizontalLayout() {
		return !isVerticalOrientation();
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		// A source that is not a RadioGroup is ignored entirely, superclass fields included.
		if (component instanceof RadioGroup) {
			super.copyComponent(component, fieldRowDefinition);
			this.orientation = ((RadioGroup) component).orientation;
		}
	}
}
