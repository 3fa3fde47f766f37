/*
 * Shows a form choice as radio buttons built from the component's option list, one per option,
 * with each button id equal to the option's position and its tag holding the option value.
 * bindField restores the stored choice and colours each button by its reporting level. It also
 * marks the label with a coloured asterisk when no option matches and the no-value level isn't
 * NO_PROBLEM. Checking a button updates selectedValue, schedules validation, shows guidance,
 * broadcasts the change and can trigger a delayed form refresh, and commitValue later writes
 * selectedValue with its reporting level into the value field.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.RadioGroup;

public class RadioGroupFieldView
        extends FormComponentView<RadioGroup> {

    private android.widget.RadioGroup radioGroup;
    /**
     * Value of the checked option. It starts from the stored field value and changes only when a
     * button becomes checked, and getDisplayedValue and commitValue read it rather than the
     * widget.
     */
    private String selectedValue = "";

    public RadioGroupFieldView(Context context) {
        super(context);
        Log.e(LogTags.logTag, "RadioGroupView should not be called!!!");
    }

    public RadioGroupFieldView(android.support.v4.app.FragmentActivity activity, RadioGroup component, FormInstance instance, FormComponentView.GuidanceListener guidanceListener, FormListener formListener) {
        super(activity, component, instance, guidanceListener, formListener);
    }

    @Override
    public int getLayoutId() {
        if (component.isVerticalOrientation()) {
            return R.layout.radio_group_vertical_field;
        } else {
            return R.layout.radio_group_horizontal_field;
        }
    }

    /**
     * @param editable whether the radio buttons may be changed
     * @param field    value to be displayed and edited
     */
    @Override
    public void bindField(boolean editable, ComponentValueField field) {
        super.bindField(editable, field);
        selectedValue = field.getFieldValue();
        radioGroup = (android.widget.RadioGroup) findViewById(R.id.radio_group);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stays -1 when no option matches the stored value, which selects the no-value reporting
        // level below.
        int checkId = -1;
        ReportLevel defaultLevel = ReportLevel.NO_PROBLEM;

        // With no option list, no buttons are added and defaultLevel stays NO_PROBLEM, so no
        // asterisk is drawn.
        if (null != component.getOptions(activity)) {
            // Buttons are enabled only in editable mode and when isParentSpecifierReady returns
            // false.
            boolean enabled = editable && !isParentSpecifierReady();
            // Ids start at 0 and follow option order, so the same number serves as the view id and
            // as the argument to getReportingLevel.
            int id = 0;
            for (OptionListItem item : component.getOptions(activity)) {
                RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button_field, null);
                button.setTag(item.getValue());
                button.setId(id);
                ReportLevel level = component.getReportingLevel(id);

                // Options whose level is INVALID_VALUE keep the default radio drawable.
                if (level != ReportLevel.INVALID_VALUE) {
                    int backgroundResId = level.getBackgroundResId();
                    button.setButtonDrawable(getResources().getDrawable(backgroundResId));
                }

                int left = button.getPaddingLeft();
                int right = button.getPaddingRight();
                int top = button.getPaddingTop();
                int bottom = button.getPaddingBottom();

                // Adds 9 pixels above and below the inflated padding and keeps the left and right
                // padding.
                button.setPadding(left, top + 9, right, bottom + 9);

                // An empty stored value checks nothing, even when an option's value is empty.
                if (!TextUtils.isEmpty(selectedValue) && selectedValue.equals(item.getValue())) {
                    // The button is checked before its change listener is attached below, so
                    // restoring the value doesn't broadcast a change or refresh the form.
                    button.setChecked(true);
                    checkId = id;
                }

                button.setEnabled(enabled);
                button.setText(item.getLabel());

                // From Honeycomb on, a touch release makes the button focusable for a moment and
                // focuses it, so this view's focus-change listener fires; it then clears
                // focusability and performs the click, and returning false leaves normal touch
                // handling in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    button.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                                view.setOnFocusChangeListener(RadioGroupFieldView.this);
                                view.requestFocus();
                                view.setFocusableInTouchMode(false);
                                view.setFocusable(false);
                                view.performClick();
                            }
                            return false;
                        }
                    });
                }

                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Uncheck callbacks are ignored; the callback of the newly checked button
                        // does all the work.
                        if (isChecked) {
                            setError(null);
                            scheduleValidation();
                            selectedValue = (String) buttonView.getTag();
                            // Only values with a valid reporting level redraw and refresh. The
                            // refresh is delayed 100 ms and skipped while the form is still
                            // initialising or when there is no form listener.
                            if (component.getReportingLevel(selectedValue) != ReportLevel.INVALID_VALUE) {
                                invalidate();
                                if (!instance.isInitialisingForm() && null != formListener) {
                                    //refresh the form after a short delay
                                    Handler handler = new Handler();
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            formListener.refresh();
                                        }
                                    };
                                    handler.postDelayed(r, 100);

                                }
                            }
                            if (null != guidanceListener) {
                                guidanceListener.showGuidance(component.getGuidanceNotes(component.getDataFieldName(), selectedValue));
                            }
                            broadcastChange(selectedValue);

                            String labelText = labelView.getText().toString();

                            // Once a choice is made on a field that isn't required for this
                            // instance, the trailing " *" marker from bindField, which renders as
                            // the label text plus " *", is removed.
                            if (!component.isRequired(instance.isNew()) && labelText.endsWith(" *")) {
                                labelText = labelText.substring(0, labelText.length() - 2);
                                labelView.setText(labelText);
                            }
                        }
                    }
                });
                radioGroup.addView(button);
                id++;
            }

            if (-1 == (checkId)) //if value not found set to default level
            {

                // getReportingLevel(null) gives the level for having no value.
                defaultLevel = component.getReportingLevel(null);
            }
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.radio_group_container);
        applyStyles(this, radioGroup, container, component);

        if (defaultLevel != ReportLevel.NO_PROBLEM) {
            int indicatorColour = getResources().getColor(defaultLevel.getIndicatorColourId());
            // The mask drops the alpha byte so the colour prints as six hex digits, e.g.
            // 0xFFFF8800 becomes FF8800.
            String label = labelView.getText().toString() + " <font color=#" + String.format("%06X", (0xFFFFFF & indicatorColour)) + ">*</font>";
            labelView.setText(Html.fromHtml(label));
        }
    }

    @Override
    public ComponentValueField commitValue(boolean forSave) {
        // An empty selection is committed with the no-value reporting level, and a non-empty one
        // with that value's level.
        String selected = getDisplayedValue();
        ReportLevel reportingLevel = ReportLevel.INVALID_VALUE;
        reportingLevel = TextUtils.isEmpty(selected) ? component.getReportingLevel(null) :
                component.getReportingLevel(selected);

        valueField.setFieldName(component.getDataFieldName());
        valueField.setFieldValue(selected);
        valueField.setReportLevel(reportingLevel);

        return valueField;
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void setError(String msg) {
        // The error appears on the layout's error_indicator text view; a null message clears it,
        // as happens when a button is checked.
        TextView container = (TextView) this.findViewById(R.id.error_indicator);
        container.setError(msg);
    }

    @Override
    public boolean isValid(boolean isNew) {
        // Valid when the component isn't required for this instance or any button is checked;
        // getCheckedRadioButtonId returns -1 when none is.
        int checked = radioGroup.getCheckedRadioButtonId();
        return (!component.isRequired(isNew) || (checked != -1));
    }

    @Override
    public String getDisplayedValue() {
        return selectedValue;
    }
}
