package com.beardedhen.formhatcher.export;

import com.beardedhen.formhatcher.form.component.FormComponent;

/**
 * A component value contains a component and its corresponding value
 * 
 */
public class ComponentValue {
	private FormComponent component;
	private String value;

	/**
	 * The fields are only set here and there are no setters, so a ComponentValue never changes
	 * after construction.
	 */
	public ComponentValue(FormComponent component, String value) {
		this.component = component;
		this.value = value;
	}

	public FormComponent getComponent() {
		return component;
	}

	public String getValue() {
		return value;
	}
}
