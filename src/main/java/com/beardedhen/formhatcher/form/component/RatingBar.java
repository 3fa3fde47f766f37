package com.beardedhen.formhatcher.form.component;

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

	public Boolean getReadOnly() {
		return readOnly;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		if (component instanceof RatingBar) {
			super.copyComponent(component, fieldRowDefinition);
			this.numStars = ((RatingBar) component).numStars;
			this.stepSize = ((RatingBar) component).stepSize;
		}
	}
}
