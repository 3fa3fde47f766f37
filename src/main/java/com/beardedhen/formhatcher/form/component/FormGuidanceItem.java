/*
 * Maps a Guidance XML element whose one required attribute, dataFieldNameAndValue, is read into a
 * field and exposed by a getter; a colon constant is declared alongside.
 */
package com.beardedhen.formhatcher.form.component;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Guidance")
public class FormGuidanceItem implements Serializable {
	public static final String FORM_GUIDANCE_FIELD_NAME_VALUE_SEPARATOR = ":";

	private static final long serialVersionUID = 1L;

	@Attribute
	private String dataFieldNameAndValue;
	public String getDataFieldNameAndValue() {
		return dataFieldNameAndValue;
	}
}
