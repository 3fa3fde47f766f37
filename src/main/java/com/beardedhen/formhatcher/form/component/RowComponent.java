/*
 * The base of all row components. It carries layout weight, padding, a style name, the owning
 * FormDefinition and a numeric component id. Ids come from the static counter nextComponentId,
 * which is advanced by each no-argument construction and by resetComponentId. compareTo orders
 * components by ascending id. The style is looked up lazily from the form definition and cached.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public abstract class RowComponent implements Serializable, Comparable<RowComponent> {

	private static final long serialVersionUID = 1L;
	
	protected static int nextComponentId = 0;
	
	@Attribute(required=false)
	private Integer layoutWeight;

	@Attribute(name = "style", required = false)
	private String styleName;

	private StyleItem styleItem = null;

	@Attribute(required=false)
	private Integer paddingLeft;

	@Attribute(required=false)
	private Integer paddingRight;

	/**
	 * When the XML attribute is present, deserialisation overwrites the counter-assigned id.
	 */
	@Attribute(required=false)
	private int componentId;

	protected FormDefinition formDefinition;

	public RowComponent() {
		// Takes the next shared id and advances the counter, e.g. the first two components get 0
		// and 1.
		this.componentId = nextComponentId;
		nextComponentId+=1;
	}
	
	public RowComponent(int oldComponentId) {
		// Keeps the given id and leaves the counter unchanged.
		this.componentId = oldComponentId;
	}
		
	public abstract void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String containingListName);

	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		// The copy takes the source's id, so both sort to the same position.
		this.componentId = component.componentId;
		this.paddingLeft = component.paddingLeft;
		this.paddingRight = component.paddingRight;
		this.layoutWeight = component.layoutWeight;
	}

	@Override
	public int compareTo(RowComponent another) {
		
		// Ascending by id: ids 2 and 5 compare as -1.
		if (another.componentId > componentId) {
			return -1;
		} else if (another.componentId < componentId) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public int getComponentId() {
		return this.componentId;
	}
	
	public Integer getLayoutWeight() {

		// An explicit weight wins, then the style's weight, else null.
		if (this.layoutWeight != null) {
			return this.layoutWeight;
		}

		StyleItem style = getStyle();
		if (style != null) {
			return style.getLayoutWeight();
		}

		return null;
	}
	
	public Integer getPaddingLeft() {
		return paddingLeft;
	}

	public Integer getPaddingRight() {
		return paddingRight;
	}

    protected StyleItem getStyle() {

        // Looked up once and cached. Needs formDefinition to be set when a style name is present.
        if (styleItem == null && styleName != null) {
            styleItem = this.formDefinition.getStyle(styleName);
        }

        return styleItem;
    }

	public void resetComponentId() {
		// Assigns a fresh id from the counter, e.g. after copyComponent has given this component
		// another's id.
		this.componentId = nextComponentId;
		nextComponentId += 1;		
	}

}
