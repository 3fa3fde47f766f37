/*
 * Models a dropdown whose options can be narrowed by the value of another field, its parent, so
 * that a chained dropdown shows only items whose parent list item value matches. The display text
 * is found by loading and filtering the options, then taking the label of the item whose value
 * equals the stored one.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Dropdown")
public class Dropdown extends OptionGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	@Attribute(required = false)
	private String parentValueFieldName;
	@Attribute(required = false)
	private String childFormDefinitionLabel;

	public List<OptionListItem> getOptions(Context context, String parentFieldValue) {
		// Options are loaded into the inherited options field on the first call that has a context
		// and are reused after that; with a null context and nothing loaded, the result is null.
		if (options == null && context != null) {
			options = getOptions(context);
		}
		List<OptionListItem> options = null;
		if (this.options != null) {
			// A non-null parent value gives a new list of the matching items, possibly empty; a
			// null parent value returns the loaded list itself, unfiltered.
			if (parentFieldValue != null) {
				options = new ArrayList<OptionListItem>();
				for (OptionListItem item : this.options) {
					if (parentFieldValue.equals(item.getParentListItemValue())) {
						options.add(item);
					}
				}
			} else {
				options = this.options;
			}
		}
		return options;
	}

	@Override
	public String getDisplayableFieldValue(Context context, FormInstance instance, String formFieldName) {
		String parentFieldValue = null;
		if (parentValueFieldName != null) {
			// The parent is looked up by name across the form definition and read from the
			// instance under its data field name; when no parent is found, the options stay
			// unfiltered.
			FormComponent parentField = getFormDefinition().getFormComponentForField(null, null, parentValueFieldName);
			if (parentField != null) {
				parentFieldValue = instance.getFieldValue(parentField.getDataFieldName());
			}
		}
		String fieldValue = instance.getFieldValue(formFieldName);
		List<OptionListItem> listItems = getOptions(context, parentFieldValue);
		String label = null;
		for (OptionListItem item : listItems) {
			if (item.getValue().equals(fieldValue)) {
				label = item.getLabel();
				break;
			}
		}
		// Null when no option has the stored value.
		return label;
	}

	public String getParentValueFieldName() {
		return parentValueFieldName;
	}

	public void setParentValueFieldName(String parentValueFieldName) {
		this.parentValueFieldName = parentValueFieldName;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRow) {
		Dropdown other = null;
		if (component instanceof Dropdown) {
			other = (Dropdown)component;

		}
		// Beyond the superclass state, only parentValueFieldName is copied;
		// childFormDefinitionLabel is left unset.
		if (other != null) {
			super.copyComponent(component, fieldRow); 
			this.parentValueFieldName = other.parentValueFieldName;
		}
	}

	public String getChildFormDefinitionLabel() {
		return childFormDefinitionLabel;
	}
    	

}
