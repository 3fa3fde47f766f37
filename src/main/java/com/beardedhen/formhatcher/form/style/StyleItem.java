/*
 * Holds one named style read from XML attributes by Simple XML, with optional overrides for a
 * field's label part and value part. Each getter takes isLabel and returns the label- or
 * value-specific setting when present, otherwise the shared setting, otherwise null. Padding and
 * the split layout weight have no shared fallback. Instances are Serializable.
 */
package com.beardedhen.formhatcher.form.style;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class StyleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = true) private String name;

	@Attribute(required = false) private Boolean bold;
	@Attribute(required = false) private Boolean italic;
	@Attribute(required = false) private Integer textSize;
	@Attribute(required = false) private Integer layoutWeight;

	@Attribute(required = false) private Boolean labelBold;
	@Attribute(required = false) private Boolean labelItalic;
	@Attribute(required = false) private Integer labelTextSize;
	@Attribute(required = false) private Integer labelLayoutWeight;
	@Attribute(required = false) private Integer labelPaddingLeft;
	@Attribute(required = false) private Integer labelPaddingRight;

	@Attribute(required = false) private Boolean valueBold;
	@Attribute(required = false) private Boolean valueItalic;
	@Attribute(required = false) private Integer valueTextSize;
	@Attribute(required = false) private Integer valueLayoutWeight;
	@Attribute(required = false) private Integer valuePaddingLeft;
	@Attribute(required = false) private Integer valuePaddingRight;
	
	@Attribute(required = false) private Boolean required;
	@Attribute(required = false) private Boolean doNotClone;

	public String getName() {
		return name;
	}

	/**
	 * Null when the attribute is absent.
	 */
	public Boolean getRequired() {
		return required;
	}

	/**
	 * An absent attribute counts as cloned, so the result is true; doNotClone="true" gives false.
	 */
	public Boolean isCloned() {
		if (doNotClone == null) {
			return true;
		}
		return !doNotClone;
	}

	/**
	 * With bold=true and labelBold=false, a label gets false while a value falls back to true.
	 */
	public Boolean getBold(boolean isLabel) {
		return isLabel ? (labelBold != null ? labelBold
				: (bold != null ? bold : null)) : (valueBold != null ? valueBold
				: (bold != null ? bold : null));
	}

	public Boolean getItalic(boolean isLabel) {
		return isLabel ? (labelItalic != null ? labelItalic
				: (italic != null ? italic : null)) : (valueItalic != null ? valueItalic
				: (italic != null ? italic : null));
	}

	public Integer getTextSize(boolean isLabel) {
		return isLabel ? (labelTextSize != null ? labelTextSize
				: (textSize != null ? textSize : null)) : (valueTextSize != null ? valueTextSize
				: (textSize != null ? textSize : null));
	}

	public Integer getPaddingLeft(boolean isLabel) {
		return isLabel ? (labelPaddingLeft != null ? labelPaddingLeft
				: null) : (valuePaddingLeft != null ? valuePaddingLeft
				: null);
	}

	public Integer getPaddingRight(boolean isLabel) {
		return isLabel ? (labelPaddingRight != null ? labelPaddingRight
				: null) : (valuePaddingRight != null ? valuePaddingRight
				: null);
	}

	/**
	 * Does not fall back to the shared layoutWeight, which only the no-argument overload returns.
	 */
	public Integer getLayoutWeight(boolean isLabel) {
		return isLabel ? labelLayoutWeight : valueLayoutWeight;
	}

	public Integer getLayoutWeight() {
		return layoutWeight;
	}

}
