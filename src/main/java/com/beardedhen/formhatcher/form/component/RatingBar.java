/*
 * Maps a RatingBar element: an optional star count and step size, plus the options inherited from
 * OptionGroup. Stored ratings are cut to whole numbers before the inherited label lookup. Both
 * attributes are copied when a template row is stamped.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A row of stars; its options (if any) name the ratings.
 */
@Root(name = "RatingBar")
public class RatingBar extends OptionGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	private Integer numStars;

	@Attribute(required = false)
	private Float stepSize;

	public Integer getNumStars() {
		return numStars;
	}

	public Float getStepSize() {
		return stepSize;
	}

	/**
	 * Exposes the inherited readOnly flag, which is not an attribute of this class.
	 */
	public Boolean getReadOnly() {
		return readOnly;
	}

	/**
	 * The view stores the rating in its float form ("3.0"); like the view, the label is the one of
	 * the option whose value is the whole number.
	 */
	@Override
	public String getDisplayableFieldValue(Context context, FormInstance instance, String field) {
		return getDisplayableFieldValue(context, instance.getFieldValue(field));
	}

	@Override
	public String getDisplayableFieldValue(Context context, String fieldValue) {
		try {
			// The int cast truncates toward zero, so "3.0" and "3.7" both become "3". A null value
			// throws NullPointerException and a non-number throws NumberFormatException. Both are
			// RuntimeExceptions, so the value passes on unchanged.
			fieldValue = String.valueOf((int) Float.parseFloat(fieldValue));
		} catch (RuntimeException e) {
			// no rating, or not a number: looked up as it is
		}
		return super.getDisplayableFieldValue(context, fieldValue);
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		// Any other component type is ignored, inherited option fields included.
		if (component instanceof RatingBar) {
			super.copyComponent(component, fieldRowDefinition);
			this.numStars = ((RatingBar) component).numStars;
			this.stepSize = ((RatingBar) component).stepSize;
		}
	}
}
