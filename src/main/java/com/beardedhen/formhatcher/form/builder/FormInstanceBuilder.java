/*
 * Fills the form instance being built with one FormField per named component. It takes component
 * defaults for a new form or copies values from a saved instance. It also notes whether any
 * dropdown or radio group lacks its named option list. No views are built: buildComponent does all
 * the work, and isMissingOptionList reports the result after the walk.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

public class FormInstanceBuilder extends BaseInstanceBuilder {
	
	private Context context;
	/**
	 * Null for a new form; otherwise the saved instance whose field values are copied.
	 */
	private FormInstance formInstanceSavedCopy;
	/**
	 * Set once any option list is found missing, and never cleared by this class.
	 */
	private boolean missingOptionList = false;
	
	public FormInstanceBuilder(Context context) {						// new form
		this.context = context;
	}
	
	public FormInstanceBuilder(Context context, FormInstance formInstance) {	// saved form
		this.context = context;
		this.formInstanceSavedCopy = formInstance;
	}

	@Override
	protected void preBuildForm() {}							// nothing to do at this stage
	
	@Override
	protected void postBuildForm() {}

	@Override
	protected void preBuildTab(FormTab formTab, boolean firstTab) {}

	@Override
	protected void preBuildRowContainer() {}

	@Override
	protected void buildRowContainer(FormTab formTab, RowDefinition listContainer) {}

	@Override
	protected void postBuildRowContainer() {}

	/**
	 * Does nothing here, unlike FormImageBuilder, which calls buildRows for each list entry in
	 * this hook.
	 */
	@Override
	protected void addFormRow(FormTab formTab, RowDefinition rowContainer, long listIndex, boolean lastRow) {}

	@Override
	protected boolean preBuildComponents(RowDefinition row) { return true; }	// always recurse on rows

	@Override
	protected void buildComponent(RowComponent component, Long listIndex, int componentIndex, boolean isLastComponent) {

		if (component instanceof FormComponent) {
			FormComponent formComponent = (FormComponent) component;
			String fieldName = formComponent.getFullDataFieldName(listIndex);
			// Components without a data field name hold no value and are skipped.
			if (!TextUtils.isEmpty(fieldName)) {
				FormField fieldData;
				if (formInstanceSavedCopy == null) {					// n.b. doesn't do any value validation
					String defaultValue = formComponent.getDefaultValue();
					// If the default contains the generated-id token, the whole default is
					// replaced by the instance's generated id, not only the token.
					if (defaultValue.contains(FormSummaryDefinition.GENERATED_FORM_ID_TOKEN)) {	// automatic id added for new form instance
						defaultValue = formInstance.getGeneratedId();
					}
					fieldData = new FormField(fieldName, defaultValue);
				} else {											// copy values from existing instance
					// A field absent from the saved copy yields null and is not added.
					fieldData = formInstanceSavedCopy.getFields().get(fieldName);
				}

				if (fieldData != null) {											// only add a field if it exists in the instance
					formInstance.addField(fieldData);

					// check field has an option list
					if (formComponent instanceof Dropdown || formComponent instanceof RadioGroup) {
						OptionGroup optionGroup = (OptionGroup) formComponent;
						// Groups with a defined range need no named list.
						if (!optionGroup.isRangeDefined()) {
							String listName = optionGroup.getOptionListName();        // check there is a list with this name
							// The lookup is by form label and list name; a null result sets the
							// flag, but the field stays added.
							if (InputHoundApplication.getInstance()
									.getOptionList(context, formInstance.getFormLabel(), listName) == null) {
								Log.d(LogTags.logTag, "Missing option list for " + listName + " in form " +
										formInstance.getFormLabel() + " - field: " + formComponent.getDataFieldName());
								missingOptionList = true;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void postBuildComponents(RowDefinition row) { }

	public boolean isMissingOptionList() {
		return missingOptionList;
	}

	@Override
	protected void preBuildColumnContainer() {
		
	}

	@Override
	protected void postBuildColumnContainer() {
		
	}
}
