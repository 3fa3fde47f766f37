/*
 * Displays read-only text. By default it shows the component's label, which is replaced by the
 * stored field value, converted for display, when one exists. It has no editable input, so
 * getDisplayedValue returns null and setEditable and cleanup do nothing.
 */
package com.beardedhen.formhatcher.view;

import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FreeText;

import java.text.ParseException;

public class FreeTextView extends FormComponentView<FreeText>{

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
     
	public FreeTextView(
            android.support.v4.app.FragmentActivity activity,
            FreeText component,
            FormInstance formInstance,
            GuidanceListener guidanceListener) {
		super(activity, component, formInstance, guidanceListener, null);
	}

	///////////////////////////////////////////////////////////////////////////
	// Binding
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void bindField(boolean isEditable, ComponentValueField fieldValue) {

        super.bindField(isEditable, fieldValue);

		// Set the label text
		this.labelView.setText(component.getLabel());

		// Apply styles
		this.applyStyles(this, null, null, component);

        // Apply repopulation of the data field value if present
        if (fieldValue != null) {

            String value = fieldValue.getFieldValue();

            if (!TextUtils.isEmpty(value)) {
                try {
                    String displayValue = component.convertFromDbToDisplayValue(value);
                    labelView.setText(displayValue);
                }
                catch (ParseException ex){
                    Log.e(LogTags.logTag, "Unable to convert value for display: " + value, ex);
                }
            }
        }

	}

	///////////////////////////////////////////////////////////////////////////
	// Interface Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected int getLayoutId() {
		return R.layout.free_text;
	}	
	
	@Override
	public void setEditable(boolean isEditable) {}
	
	@Override
	public String getDisplayedValue() {
		return null;
	}
	
	@Override
	public void cleanup()
	{}
	
	
}
