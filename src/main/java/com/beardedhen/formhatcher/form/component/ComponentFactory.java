/*
 * Deep-copies a row component by creating a blank instance of the same concrete type and then
 * having it pull its state from the source through copyComponent.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

public class ComponentFactory {

	public static RowComponent copyComponent(RowComponent other, FormRowFieldRow fieldRow) {
		RowComponent copy = null;
		if (other instanceof ColumnDefinition) {
			// Columns use their copy constructor, with a null tab, so any hide prefix comes from
			// the row prefix alone; they still go through copyComponent afterwards.
			copy = new ColumnDefinition(other.getComponentId(), null, (ColumnDefinition) other, fieldRow);
		} else if (other instanceof TextField) {
			copy = new TextField();
		} else if (other instanceof CheckBoxField) {
			copy = new CheckBoxField();
		} else if (other instanceof RadioGroup) {
			copy = new RadioGroup();
		} else if (other instanceof Dropdown) {
			copy = new Dropdown();
		} else if (other instanceof Divider) {
			copy = new Divider();
		} else if (other instanceof Heading) {
			copy = new Heading();
		} else if (other instanceof FreeText) {
			copy = new FreeText();
		} else if (other instanceof SketchPad) {
			copy = new SketchPad();
		} else if (other instanceof PhotoCapture) {
			copy = new PhotoCapture();
		} else if (other instanceof DateTimeField) {
			copy = new DateTimeField();
		} else if (other instanceof SignaturePanel) {
			copy = new SignaturePanel();
		} else if (other instanceof RatingBar) {
			copy = new RatingBar();
		} else if (other instanceof CheckBoxMultiField) {
			copy = new CheckBoxMultiField();
		}
		// A type not in the chain above gets null, which is returned to the caller unchanged.
		if (copy != null) {
			copy.copyComponent(other, fieldRow);
		}
		return copy;
	}

}
