/*
 * Shows an editable text line or box on a form and reports the entered text in database format,
 * converting between that format and a display format. bindField picks the starting text from the
 * persisted value or the component's default, then sets the input type, line count, length limit,
 * hint, and the focus, touch and key handling. Losing focus reformats the text for display, hands
 * it to broadcastChange and records it for auto-complete. Gaining focus restores the edit text
 * kept in currentValue and loads suggestions. applyFormula recomputes the value from other named
 * fields when an option changes. An optional action button can dial, scan a barcode into the field
 * or open directions for the value.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.beardedhen.common.barcode.BarcodeScanner;
import com.beardedhen.common.phone.dialer.PhoneDialer;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.common.util.CharUtils;
import com.beardedhen.common.util.IntentUtils;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.intent.IntentKeys;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI widget which shows a line on the form and where a user
 * is able to enter text (up to multiple lines).
 */
public class TextInputField extends FormComponentView<TextField> implements View.OnKeyListener {

    // enables storing and suggesting previously entered values
    private static final boolean ENABLED = true;

    /**
     * Text in edit/database form, kept apart from the possibly reformatted display text; focus
     * gain writes it back, and the call and navigation buttons appear only if it is non-null at
     * bind.
     */
    private String currentValue;

    private AutoCompleteTextView editText;
    private ArrayAdapter<String> suggestionAdapter;
    /**
     * Non-null only while a scan started from this field waits for its result.
     */
    private TextInputField.BarcodeReceiver barcodeReceiver;

    /**
     * Builds the view without a component or form and logs an error when used.
     */
    @SuppressWarnings("unused")
    public TextInputField(Context context) {
        super(context);
        Log.e(LogTags.logTag, "TextFieldView should not be called!!!");
    }

    public TextInputField(FragmentActivity activity,
                          TextField component,
                          FormInstance formInstance,
                          GuidanceListener guidanceListener,
                          FormComponentView.FormListener formListener) {
        
        super(activity, component, formInstance, guidanceListener, formListener);
    }

    @Override
    public int getLayoutId() {
        return (component.isVerticalOrientation()) ? R.layout.text_view_vertical_field : R.layout.text_view_horizontal_field;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void bindField(boolean isEditable, ComponentValueField persistedValue) {
        
        super.bindField(isEditable, persistedValue);

        editText = (AutoCompleteTextView) findViewById(R.id.edit_field);
        editText.setOnFocusChangeListener(this);
        editText.setOnKeyListener(this);

        // value is derived from the default formula until the record holds one
        if (component.getDefaultFieldFormula() != null && (! component.isParentLabelField() || isEditable)) {
            // For a parent label field this formula path is taken only when editable; otherwise
            // only the persisted value is shown.
            registerChangeReceiver();

            // The default shows until a persisted value exists; a stored value is kept raw in
            // currentValue and converted for display, and if conversion fails the default text is
            // shown instead.
            String value = component.getDefaultValue();
            // the value that focus gain puts back for editing
            currentValue = value;
            try {
                if (persistedValue.getFieldValue() != null) {
                    currentValue = persistedValue.getFieldValue();
                    value = component.convertFromDbToDisplayValue(persistedValue.getFieldValue());
                }
            } catch (ParseException e) {
                Log.e(LogTags.logTag, "Unable to convert value for display: " + persistedValue.getFieldValue(), e);
            }
            editText.setText(value);
        } else {
            // Without a formula the persisted value is shown after conversion; on a conversion
            // error the text is left unset while currentValue still holds the raw value.
            currentValue = persistedValue.getFieldValue();
            try {
                String displayValue = component.convertFromDbToDisplayValue(currentValue);
                editText.setText(displayValue);
            } catch (ParseException e) {
                Log.e(LogTags.logTag, "Unable to convert value for display: " + currentValue, e);
            }
        }

        // Read-only components stay disabled even in an editable form; isDeferred reports this
        // enabled state.
        boolean disableEdit = (! isEditable || component.isReadOnly());
        editText.setEnabled(! disableEdit);

        ViewGroup container = (ViewGroup) findViewById(R.id.edit_field_container);
        
        applyStyles(this, editText, container, component);

        if (component.getFieldInputType() != null) {
            editText.setInputType(component.getFieldInputType().getInputTypeFlags());
        }

        // handle single-line / multi-line
        int numLines = (component.getNumberOfLines() != null) ? component.getNumberOfLines() : 1;
        // Example: three lines fixes the box at three lines and allows line breaks; one line gives
        // a single-line field whose overflow is ellipsized at the end.
        editText.setMinLines(numLines);
        editText.setMaxLines(numLines);
        editText.setSingleLine(numLines == 1);
        editText.setEllipsize(TextUtils.TruncateAt.END);

        Integer maxLength = component.getMaxLength();
        if (maxLength != null) {
            // setFilters replaces any filters the layout set with this length filter alone.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filters);
        }

        String hint = component.getHint();
        if (hint != null) {
            editText.setHint(hint);
        }

        // This listener replaces the one set on editText earlier in bindField, so focus changes
        // are handled here rather than by this class's own onFocusChange.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editText = (EditText) view;

                // focus change used to trigger validation if text added to field
                if (TextUtils.isEmpty(currentValue) && (! TextUtils.isEmpty(editText.getText().toString()))) {
                    scheduleValidation();
                }

                // if value, set format based on focus state (display format or edit format)
                if (component.hasFormatSpecifier()) {
                    // Leaving the field stores the typed text as currentValue and shows its
                    // display form, and returning puts currentValue back, so the user edits the
                    // unformatted text.
                    if (! hasFocus) {
                        try {
                            currentValue = editText.getText().toString();
                            String displayValue = component.convertFromDbToDisplayValue(currentValue);
                            editText.setText(displayValue);
                        } catch (ParseException e) {
                            Log.e(LogTags.logTag, "Unable to convert value for display: " + currentValue, e);
                        }
                    } else {
                        editText.setText(currentValue);
                    }
                }

                if (!hasFocus) {
                    // Runs after the reformatting above, so with a format specifier the text
                    // passed on is the display form.
                    broadcastChange(editText.getText().toString());
                }

                // store previously entered values if an option list is set
                if (ENABLED && ! TextUtils.isEmpty(component.getOptionListName())) {

                    if (! hasFocus) {
                        // Each blur records the current text under the option list name, and each
                        // focus gain rebuilds the suggestions from the stored list; a null list
                        // keeps the previous adapter.
                        instance.addAutoCompleteValue(component.getOptionListName(), editText.getText().toString());
                    } else {
                        String[] selectList = getAutoCompleteArray();
                        if (selectList != null) {
                            suggestionAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, selectList);
                            // TextInputField.this is needed because the local EditText above
                            // shares the name editText.
                            TextInputField.this.editText.setAdapter(suggestionAdapter);
                        }
                    }
                }
            }
        });

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (guidanceListener != null) {
                    guidanceListener.showGuidance(component.getGuidanceNotes(
                            component.getDataFieldName()));
                }

                // Returning false lets the text view handle the touch normally, so showing
                // guidance does not block focus or cursor placement.
                return false;
            }
        });

        // Runs last so currentValue already holds the persisted or default value that decides
        // which buttons appear.
        setupActionButton();
    }

    /**
     * Calculates the field value from the default formula, using the
     * displayed values of the named fields as arguments.
     */
    public void applyFormula(String newOptionValue) throws ParseException {

        FieldFormula formula = component.getDefaultFieldFormula();
        if (formula != null) {

            List<String> args = formula.getArguments();

            Map<String, Object> formulaValues = new HashMap<>();
            // Arguments with no matching named child are left out of the map.
            for (String argument : args) {

                FormComponentView child = namedChildren.get(argument);
                if (child != null) {
                    String formulaValue = child.getDisplayedValue();

                    // Concat mode passes text as is; otherwise each value is parsed as a float and
                    // an empty value counts as 0. Example: 2.5 and an empty field give 2.5F and
                    // 0F, while non-numeric text throws NumberFormatException, which
                    // onOptionChanged catches.
                    if (formula.isConcatMode()) {
                        formulaValues.put(argument, formulaValue);
                    } else {
                        if (! TextUtils.isEmpty(formulaValue)) {
                            formulaValues.put(argument, Float.parseFloat(formulaValue));
                        } else {
                            formulaValues.put(argument, 0F);
                        }
                    }
                }
            }

            // If the display conversion throws, neither the shown text nor currentValue is
            // changed; otherwise currentValue keeps the result in database form.
            String calculatedValue = formula.calculateValue(formulaValues).toString();
            String value = component.convertFromDbToDisplayValue(calculatedValue);
            editText.setText(value);
            currentValue = calculatedValue;
        }
    }

    /**
     * Handles the enter key; single-line fields pass it on to the form listener.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // Both the down and up events of enter are consumed, except a down event on a multi-line
        // field, which is passed on so the text view handles it. Only on key down does a
        // single-line field move on through formListener. Other keys are not consumed.
        boolean handled = true;
        if (keyCode ==  KeyEvent.KEYCODE_ENTER) {

            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                if (! canSubmit()) {
                    handled = false;
                } else {
                    formListener.onChildFocus(this);
                }
            }
        } else {
            handled = false;
        }

        return handled;
    }

    private void setupActionButton() {

        // The button keeps its layout visibility unless a case below shows it: call and navigation
        // need a value at bind, and barcode needs a supported, installed scanner.
        TextField.FieldActionType actionEnum = component.getFieldActionEnum();
        if (actionEnum != null) {

            FontAwesomeText actionButton = (FontAwesomeText) findViewById(R.id.action_button);
            actionButton.setIcon(actionEnum.getAwesomeIconCode());

            switch(actionEnum) {
                case CALL:
                    if (currentValue != null && PhoneDialer.isCallSupported(getContext())) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // currentValue is read at click time, so the latest stored value
                                // is dialled.
                                PhoneDialer.dial(
                                        getContext(),
                                        currentValue,
                                        false);
                            }
                        });
                    }
                    break;
                case LOCATION:
                    actionButton.setVisibility(View.VISIBLE);
                    break;
                case BARCODE:
                    boolean scannerSupported = BarcodeScanner.isSupported(activity);
                    if (scannerSupported && BarcodeScanner.isInstalled(activity)) {

                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The receiver is registered for each scan and unregistered
                                // when its result arrives, or in cleanup().
                                if (barcodeReceiver == null) {
                                    barcodeReceiver = new TextInputField.BarcodeReceiver();
                                    activity.registerReceiver(barcodeReceiver, new IntentFilter(IntentKeys.ACTION_BARCODE_SCANNED));
                                }

                                BarcodeScanner.startScan(activity, BarcodeScanner.ScanType.BAR_CODE);
                            }
                        });
                    }
                    break;
                case NAVIGATION:
                    if (currentValue != null) {
                        // The value is URI-encoded so spaces and symbols in an address survive as
                        // the destination parameter.
                        String uri = "http://maps.google.com/maps?daddr=" + Uri.encode(currentValue);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                        // Shown only when some installed app can handle the view intent; the URI
                        // is fixed from the value present at bind.
                        if (IntentUtils.isIntentAvailable(activity, intent)) {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Unregisters a scan receiver still waiting for a result; if no scan is pending, none is
     * registered.
     */
    @Override
    public void cleanup() {
        if (barcodeReceiver != null) {
            activity.unregisterReceiver(barcodeReceiver);
            barcodeReceiver = null;
        }
    }

    /**
     * Returns the stored suggestions for this field's option list, or null when the lookup fails
     * or returns nothing; failures are logged and reported, not thrown.
     */
    private String[] getAutoCompleteArray() {
        String[] result = null;
        List<String> valueArray = null;
        try {
            valueArray = instance.getAutoCompleteArray(activity, component.getOptionListName());
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Error getting auto complete list: " + component.getOptionListName());
            FlurryReporter.reportError(
                    activity,
                    FlurryReporter.ErrorEvent.AUTO_COMPLETE_LIST_ERROR,
                    "Auto complete list error.",
                    e);
        }

        if (valueArray != null) {
            result = valueArray.toArray(new String[0]);
        }

        return result;
    }

    /**
     * Only single-line fields, with no line count or a count of 1, let enter submit.
     */
    @Override
    protected boolean canSubmit() {
        Integer numberOfLines = component.getNumberOfLines();
        return numberOfLines == null || numberOfLines == 1;
    }

    @Override
    public void setError(String message) {

        if (editText != null) {
            editText.setError(message);
        }
    }

    /**
     * Fails only when the component is required for this kind of check and the text is empty;
     * before bindField sets editText, the field counts as valid.
     */
    @Override
    public boolean isValid(boolean isSubmit) {

        if (editText != null) {
            String text = editText.getText().toString();
            if (component.isRequired(isSubmit) && TextUtils.isEmpty(text)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getDisplayedValue() {
        // Other fields' formulas read this value through applyFormula.
        String result = editText.getText().toString();

        // convert entered text to the DB format
        if (! CharUtils.isBlank(result)) {
            try {
                result = component.convertFromDisplayToDBValue(result);
            } catch (ParseException e) {
                Log.e(LogTags.logTag, "Unable to parse data: ", e);
                result = null;
            }
        }

        return result;
    }

    /**
     * Skipped for a disabled parent label field; parse and number errors are logged and leave the
     * field unchanged.
     */
    @Override
    public void onOptionChanged(String newOptionValue) {

        if (! component.isParentLabelField() || editText.isEnabled()) {
            try {
                applyFormula(newOptionValue);
            } catch (ParseException | NumberFormatException e) {
                Log.e(LogTags.logTag, "Error computing formula", e);
            }
        }
    }

    @Override
    public void setEditable(boolean isEditable) {

    }

    /**
     * Reports the enabled state that bindField set from editability and the read-only flag.
     */
    @Override
    public boolean isDeferred() {
        return editText.isEnabled();
    }

    private class BarcodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One scan answers this field's one request; later scans belong to other fields.
            activity.unregisterReceiver(this);
            // Clearing the reference lets the next button tap register a fresh receiver.
            barcodeReceiver = null;

            if (intent != null) {
                String barcode = intent.getStringExtra(IntentKeys.EXTRA_BARCODE);
                // a cancelled scan brings no code and leaves the field as it was
                if (barcode != null) {
                    editText.setText(barcode);
                }
            }
        }
    }
}
