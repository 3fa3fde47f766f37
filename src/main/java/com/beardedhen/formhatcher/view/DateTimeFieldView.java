/*
 * Presents a date/time form field as a text box that opens a picker dialog when tapped instead of
 * accepting typing. bindField turns the stored database value into display text and fills the
 * EditText. For editable fields it also registers a receiver for date-changed broadcasts and
 * installs the touch handler. A chosen date comes back either through setDate from the picker or
 * through the receiver; both paths format it, clear any error and call scheduleValidation.
 * getDisplayedValue converts the shown text back to its stored form, and cleanup must run to
 * unregister the receiver that bindField registered.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.dialog.DateTimePicker;
import com.beardedhen.formhatcher.ui.dialog.DateTimePicker.DateTimePickerListener;
import com.beardedhen.formhatcher.ui.dialog.DateTimePicker.DateTimePickerType;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateTimeFieldView 
	extends FormComponentView<DateTimeField>
	implements View.OnFocusChangeListener, DateTimePickerListener
{
    
	///////////////////////////////////////////////////////////////////////////
	// Instance Variables
	///////////////////////////////////////////////////////////////////////////

	private EditText editText;
	/**
	 * While this is null, every incoming date-changed broadcast is ignored.
	 */
	private String dateFieldId; // Matched against the ID of incoming date changed broadcasts
    private DateChangedReceiver dateReceiver;

	/**
	 * Zero-based Calendar month index used when an empty day-month-only picker is opened.
	 */
	private static final int DEFAULT_MONTH_INDEX = 5;
	/**
	 * Fallback for integer extras missing from a date-changed broadcast; the value is passed
	 * straight to Calendar.set without a check.
	 */
	private static final int NOT_SET = -1;
    
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
    public DateTimeFieldView(Context context) {
        super(context);
        // This constructor leaves the component unset; FieldViewFactory uses the five-argument
        // constructor below.
        Log.e(LogTags.logTag, "DatePickerView should not be called!!!");
    }

	public DateTimeFieldView(
            android.support.v4.app.FragmentActivity activity,
            DateTimeField dateTimeField, 
			FormInstance formInstance,
			GuidanceListener guidanceListener,
            FormListener formListener) {
		super(activity, dateTimeField, formInstance, guidanceListener, formListener);
	}

	///////////////////////////////////////////////////////////////////////////
	// Field and View Binding
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int getLayoutId() {
		return R.layout.date_picker_field;
	}

	@Override
	public void bindField(
            boolean mustBeEditable,
			ComponentValueField fieldValue) {

        super.bindField(mustBeEditable, fieldValue);

        // Format date for display
		String dateValue = fieldValue.getFieldValue();
		// Starts empty so that a stored value which fails to convert shows as a blank field
		// instead of stopping the bind.
		String displayed = "";
        try {
			displayed = component.convertFromDbToDisplayValue(dateValue);
		}
		catch (ParseException ex) {
			Log.e(LogTags.logTag, "Unable to format date for display:", ex);
        }
		catch (NumberFormatException ex) {
			Log.e(LogTags.logTag, "Unable to format date for display:", ex);
		}
        
		// Create edit field for the date to feed back to
		editText = (EditText) findViewById(R.id.edit_field);
		editText.setOnFocusChangeListener(this);
		editText.setText(displayed);
		
		// Apply styles
		ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
		this.applyStyles(this, editText, container, component);

		// The caller's editable flag and the component's own read-only flag must both allow
		// editing. Otherwise the box is disabled, no receiver or touch handler is installed, and
		// cleanup has nothing to unregister.
		if (mustBeEditable && !component.isReadOnly()) {

			editText.setEnabled(true);

            // Subscribe to dates changed
            dateReceiver = new DateChangedReceiver();
            // The receiver is registered on the activity, so it stays live until cleanup
            // unregisters it.
            activity.registerReceiver(dateReceiver, new IntentFilter(IntentKeys.ACTION_DATE_CHANGED));

            // Editable DateTime pickers show a DateTime picker dialog when clicked
			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

                    boolean consumed = false;
					// Acting only on ACTION_UP opens the dialog once per tap rather than on both
					// press and release. Other events are reported as not consumed, so the
					// EditText still handles them.
					if (event.getAction() == MotionEvent.ACTION_UP) {

                        // Focus is requested by hand because consuming the touch keeps the
                        // EditText's own touch handling, which would normally take focus, from
                        // running.
                        editText.requestFocus();
                        consumed = true;

						if (guidanceListener != null) {
							guidanceListener.showGuidance(component.getGuidanceNotes(
                                    component.getDataFieldName()));
						}

                        // Get the type of date time picker required
                        DateTimePickerType pickerType = component.getDateTimePickerType();

                        // Create and customise the date time picker depending on component properties
                        DateTimePicker dateTimePicker = new DateTimePicker(activity, DateTimeFieldView.this, pickerType);
                        dateTimePicker.setTimeIn24HourFormat(component.isTimeIn24HourFormat());

						// Existing text is parsed back into a date so the picker opens on it. If
						// parsing fails, the error is logged and the picker keeps its own default.
						if (!TextUtils.isEmpty(editText.getText())) {
							try {
								String currentDateString = editText.getText().toString();
                                dateTimePicker.setDate(component.getDateValue(currentDateString));
							}
							catch (ParseException ex) {
								Log.e(LogTags.logTag, "Unable to parse date/time", ex);
							}
                        }
						else if (component.getDateTimePickerType() 
								== DateTimePickerType.DATE_DAY_MONTH_ONLY) {
							// Set the day to be the first june for dates that use dummy years					
							Calendar calendar = Calendar.getInstance();
							// Day-month-only fields store a fixed base year, so an empty picker
							// opens on 1 June of that year rather than today.
							calendar.set(DateTimeField.DAY_MONTH_ONLY_BASE_YEAR, DEFAULT_MONTH_INDEX, 1);
                            dateTimePicker.setDate(calendar);
						}

                        // Show the date time picker dialog
                        dateTimePicker.show();

					}

					return consumed;
				}
			});


			// Set hint if present
			String value = component.getHint();
			if (value != null) {
				editText.setHint(value);
			}
            
		}
		else {
			editText.setEnabled(false);
		}
	}

    @Override
    public boolean isValid(boolean isModified) {
        if (editText != null) {
            String output = editText.getText().toString();
            // A field is invalid only when it is required for the given modification state and its
            // text is empty. Before bindField has created editText, every field counts as valid.
            if (component.isRequired(isModified) && TextUtils.isEmpty(output)) {
                return false;
            }
        }
        return true;
    }

    @Override 
	public void setError(String errorMessage) {
        if (editText != null) {
            editText.setError(errorMessage);
        }
	}
		
	///////////////////////////////////////////////////////////////////////////
	// Interface Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void setEditable(boolean isEditable) {}

	@Override
	public void cleanup() {
        // Clearing the field after unregistering stops a second cleanup from unregistering the
        // same receiver again.
        if (dateReceiver != null) {
            activity.unregisterReceiver(dateReceiver);
            dateReceiver = null;
        }
	}

	@Override
	public String getDisplayedValue() {
		// The displayed text is converted back to the stored form; if parsing fails, null is
		// returned.
		String enteredText = editText.getText().toString();
		String displayValue = null;
		try {
			displayValue = component.convertFromDisplayToDBValue(enteredText);
		}
		catch (ParseException ex) {
			Log.e(LogTags.logTag, "Unable to parse data: ", ex);
        }
		return displayValue;
	}

	@Override
	public void refresh() {}

    ///////////////////////////////////////////////////////////////////////////
    // Interface : Date Time Picker Listener
    ///////////////////////////////////////////////////////////////////////////

	@Override
	public void setDate(Date date) {
        try {
            // A null date clears the box but skips the error reset and the validation run.
            if (date != null) {
                String dateString = component.formatDate(date);
                editText.setText(dateString);
                editText.setError(null);
                scheduleValidation();
            }
            else {
                editText.setText(null);
            }
        }
        catch (ParseException ex) {
            Log.e(LogTags.logTag, "Unable to format date", ex);
        }
	}

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class : BroadCast Receiver
    ///////////////////////////////////////////////////////////////////////////

    private class DateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract the data from the field
            if (dateFieldId != null && dateFieldId.equals(intent.getStringExtra(IntentKeys.EXTRA_DATE_CHANGED_ID))) {

                int year = intent.getIntExtra(IntentKeys.EXTRA_DATE_CHANGED_YEAR, NOT_SET);
                int month = intent.getIntExtra(IntentKeys.EXTRA_DATE_CHANGED_MONTH, NOT_SET);
                int day = intent.getIntExtra(IntentKeys.EXTRA_DATE_CHANGED_DAY, NOT_SET);

                Calendar selectedDate = Calendar.getInstance();
                // Only year, month and day are set, with the month zero-based as in Calendar.
                // Hour, minute and second keep the current time from getInstance.
                selectedDate.set(year, month, day);

                try {
                    String output = component.formatDate(selectedDate.getTime());
                    editText.setText(output);
                    editText.setError(null);
                    scheduleValidation();
                }
                catch (ParseException ex) {
                    Log.e(LogTags.logTag, "Unable to format date:", ex);
                }
            }
        }
    }



}
