/*
 * Shows a form field as a spinner of option items and links dropdowns into parent-child chains.
 * bindField loads the options and restores the saved selection. It also installs a selection
 * listener that broadcasts the choice app-wide, shows guidance and colours the icon by report
 * level. A dropdown whose component names a parent value field also registers a receiver. When the
 * parent's broadcast arrives, the receiver reloads the options for the parent's value and
 * repopulates the spinner, clearing this dropdown's own children if the new list is empty.
 * commitValue writes the selection and its report level into valueField, and cleanup unregisters
 * the receiver.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.intent.IntentKeys;

import java.util.List;

public class DropdownView extends FormComponentView<Dropdown>
{
    ///////////////////////////////////////////////////////////////////////////
	// Instance Variables
	///////////////////////////////////////////////////////////////////////////
	
	private List<OptionListItem> options;
	/**
	 * Rebuilt on every populate; setError uses it to mark the selected row.
	 */
	private OptionArrayAdapter adapter;
	/**
	 * Set only for dropdowns with a parent field, when bindField registers it.
	 */
	private DropdownChangeReceiver itemReceiver;

    private FontAwesomeText dropdownIcon;
	private Spinner spinner;

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public DropdownView(
            android.support.v4.app.FragmentActivity activity,
            Dropdown component,
            FormInstance formInstance,
            GuidanceListener guidanceListener) {
        super(activity, component, formInstance, guidanceListener, null);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Inflation and Binding
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int getLayoutId() {
		return R.layout.dropdown_field;
	}

    @Override
	public void bindField(boolean isEditable, ComponentValueField fieldValue) {

        super.bindField(isEditable, fieldValue);

        // Extract field details
        String currentValue = fieldValue.getFieldValue();
		spinner = (Spinner) findViewById(R.id.spinner_field);

        // The dropdown arrow icon shows greyed out if empty
        dropdownIcon = (FontAwesomeText) findViewById(R.id.dropdown_icon);

		// Extract possible options
		options = component.getOptions(activity);
        populateSpinner(currentValue);

        // Specify whether or not the user can edit the field
        spinner.setEnabled(isEditable && !isParentSpecifierReady());

		// Apply styles
		spinner.setOnFocusChangeListener(this);
		ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
		this.applyStyles(this, spinner, container, component);

		// Broadcast selection changes and show guidance notes
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long rowId) {

                OptionListItem selected = (OptionListItem) adapterView.getSelectedItem();
                // The full data field name identifies this dropdown as the source list to the
                // receivers of its child dropdowns.
                String fieldName = getFullDataFieldName();

                // Broadcast the change
                broadcastItemChanged(fieldName, selected.getValue());

                // Show guidance notes if required
				if (guidanceListener != null) {

					guidanceListener.showGuidance(component.getGuidanceNotes(component.getDataFieldName(),
                            selected.getValue()));

				}

                // Update reporting level icon colour
                ReportLevel level = component.getReportingLevel(selected.getValue());
                // The icon colour follows the selected option's report level and replaces the
                // black or grey set by updateIconColour.
                dropdownIcon.setTextColor(getResources().getColor(level.getIndicatorColourId()));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing
			}
		});

        // If a parent component updates this list, we need the relevant broadcasts
        if (component.getParentValueFieldName() != null) {
            itemReceiver = new DropdownChangeReceiver();
            getContext().registerReceiver(
                    itemReceiver, new IntentFilter(IntentKeys.ACTION_DROPDOWN_ITEM_CHANGED));
        }
	}

    private void broadcastItemChanged(String fieldName, String selectedValue) {
        Intent intent = new Intent(IntentKeys.ACTION_DROPDOWN_ITEM_CHANGED);
        intent.putExtra(IntentKeys.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME, fieldName);
        intent.putExtra(IntentKeys.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE, selectedValue);
        // Dependent dropdowns receive this broadcast, and broadcastChange then passes the value on
        // through the base class.
        getContext().sendBroadcast(intent);

        broadcastChange(selectedValue);
    }

    private void populateSpinner(String currentValue) {
        if (options != null) {
            // A new adapter is built every time, so the list contents are replaced as a whole
            // rather than updated in place.
            adapter = new OptionArrayAdapter(spinner.getContext(), R.layout.dropdown_cell, options);
            adapter.setDropDownViewResource(R.layout.dropdown_cell);
            spinner.setAdapter(adapter);

            // Set the current value if present within list
            if (currentValue != null) {
                OptionListItem selectedItem = null;
                for (OptionListItem item : options) {
                    if (currentValue.equals(item.getValue())) {
                        selectedItem = item;
                        break;
                    }
                }
                if (selectedItem != null) {
                    spinner.setSelection(adapter.getPosition(selectedItem));
                }
            }
        }

        // Update the drop down colour
        updateIconColour();
    }

    private void updateIconColour()
    {
        // Set icon grey if there are no options
        int colour = (options == null || options.size() == 0) ?
                R.color.editbox_border_colour :
                R.color.black;
        dropdownIcon.setTextColor(getResources().getColor(colour));
    }

	///////////////////////////////////////////////////////////////////////////
	// Interface Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void setEditable(boolean isEditable) {}

    @Override
    public void cleanup() {

        if (itemReceiver != null) {
            getContext().unregisterReceiver(itemReceiver);
            itemReceiver = null;
        }
    }

    @Override
	public String getDisplayedValue() {
		OptionListItem selected = (OptionListItem) spinner.getSelectedItem();
        return (selected != null) ? selected.getValue() : null;
	}

    @Override
    public ComponentValueField commitValue(boolean isShowErrors) {

        String modifiedData = getDisplayedValue();
        // The initial INVALID_VALUE is always overwritten by one of the branches below.
        ReportLevel reportLevel = ReportLevel.INVALID_VALUE;

        // Empty text is reported as null, so an empty string and no selection get the same report
        // level.
        if (TextUtils.isEmpty(modifiedData)) {
            reportLevel = component.getReportingLevel(null);
        }
        else {
            reportLevel = component.getReportingLevel(modifiedData);
        }

        valueField.setFieldName(component.getDataFieldName());
        valueField.setFieldValue(modifiedData);
        valueField.setReportLevel(reportLevel);

        return valueField;
    }

    @Override
    public boolean isValid(boolean isModified) {

        boolean isOK = true;

        // Enforce a selection if this is a required field
        if (component.isRequired(isModified)) {

            OptionListItem selected = (OptionListItem) spinner.getSelectedItem();
            // A selected item with an empty value counts as no selection, so an option whose value
            // is an empty string fails a required check.
            isOK = (selected != null) && !TextUtils.isEmpty(selected.getValue());

        }

        return isOK;
    }

    @Override
	public void setError(String errorMessage) {
        // The error goes on the row shown in the closed spinner; if there is no selected view,
        // nothing is marked.
        View selectedView = spinner.getSelectedView();
        if (selectedView != null) {
            adapter.showError(selectedView, errorMessage);
        }
	}

    @Override
    public void applyCellStyle() {
        super.applyCellStyle();
        spinner.setBackgroundDrawable(
                activity.getResources().getDrawable(R.drawable.table_cell_bg));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class : Spinner Array Adapter
    ///////////////////////////////////////////////////////////////////////////

    class OptionArrayAdapter extends ArrayAdapter<OptionListItem> {

        Context context;
        List<OptionListItem> items;

        public OptionArrayAdapter(Context context, int resource, List<OptionListItem> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
        }

        public void showError(View view, String message) {
            TextView textView = (TextView) view.findViewById(R.id.dropdown_text);
            textView.setError(message);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only missing rows are inflated.
            View row = convertView;

            // Inflate rows for the spinner
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.dropdown_cell, null);
            }

            OptionListItem entry = items.get(position);

            // Apply the label text only
            TextView textView = (TextView) row.findViewById(R.id.dropdown_text);
            // Drop-down rows show the option's label, while getValue supplies the value that is
            // stored and broadcast.
            textView.setText(entry.getLabel());

            return row;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class : BroadCast Receiver
    ///////////////////////////////////////////////////////////////////////////

    private class DropdownChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String sourceListName = intent.getStringExtra(
                        IntentKeys.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME);

                // getParentValueFieldName is non-null here because the receiver is registered only
                // when it is set. Broadcasts from other lists are ignored.
                if (component.getParentValueFieldName().equals(sourceListName)) {

                    String sourceFieldValue = intent.getStringExtra(
                            IntentKeys.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE);

                    // Update the list
                    options = component.getOptions(null, sourceFieldValue);
                    updateIconColour();

                    if (options == null || options.size() == 0) {
                        // An empty list broadcasts an empty value under this dropdown's name, so
                        // its own children reload and clear in turn.
                        broadcastItemChanged(getFullDataFieldName(), "");
                    }

                    // Try to refresh the list
                    String existingValue = valueField.getFieldValue();
                    // The saved value is selected again only if it still appears in the new list.
                    populateSpinner(existingValue);
                }

            }

        }
    }

}
