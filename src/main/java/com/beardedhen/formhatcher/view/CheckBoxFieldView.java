/*
 * Form field shown as a single checkbox whose value is either CheckBoxField.VALUE_CHECKED or
 * VALUE_UNCHECKED. The layout, and which of two side labels is used, depend on the component's
 * field alignment. Ticking the box moves focus to it, shows the field's guidance and broadcasts
 * the new value to listening views.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;

public class CheckBoxFieldView extends FormComponentView<CheckBoxField> {

	private CheckBox checkBox;

	/**
	 * Framework-style constructor that leaves the component null, so the view cannot bind; the
	 * call is logged as an error.
	 */
	@SuppressWarnings("unused")
	public CheckBoxFieldView(Context context) {
		super(context);
		Log.e(LogTags.logTag, "CheckBoxFieldView should not be called!!!");
	}

	public CheckBoxFieldView(FragmentActivity activity, CheckBoxField component, FormInstance instance, GuidanceListener guidanceListener) {
		// No form listener is passed, so scheduleValidation in the base class does nothing for
		// checkboxes.
		super(activity, component, instance, guidanceListener, null);
	}

	@Override
	public int getLayoutId() {
		// FIELD alignment uses the checkbox_field layout, and every other alignment uses
		// checkbox_inline.
		return component.getFieldAlignment() == FormComponent.AlignmentType.FIELD ? R.layout.checkbox_field : R.layout.checkbox_inline;
	}

	@Override
	public void bindField(boolean isEditMode, ComponentValueField valueField) {
		super.bindField(isEditMode, valueField);
		this.checkBox = (CheckBox) findViewById(R.id.checkbox);
		TextView labelLeft = (TextView) findViewById(R.id.checkbox_label_left);
		TextView labelRight = (TextView) findViewById(R.id.checkbox_label_right);
		// labelView is replaced by the label actually shown, so applyStyles styles and marks up
		// that one rather than the R.id.label found by the base bindField.
		switch (component.getFieldAlignment()) {
			case LEFT:
				labelRight.setText(component.getLabel());
				labelLeft.setVisibility(GONE);
				labelView = labelRight;
				break;
			case RIGHT:
				labelLeft.setText(component.getLabel());
				labelRight.setVisibility(GONE);
				labelView = labelLeft;
				break;
			case FIELD:
				labelLeft.setText(component.getLabel());
				labelView = labelLeft;
				break;
		}

		// Only an exact VALUE_CHECKED counts as ticked; null, empty or any other stored text shows
		// an unticked box.
		boolean isChecked = CheckBoxField.VALUE_CHECKED.equals(valueField.getFieldValue());
		checkBox.setChecked(isChecked);
		checkBox.setEnabled(isEditMode);
		checkBox.setOnFocusChangeListener(this);
		// The listener is attached after setChecked, so restoring the saved state neither
		// broadcasts a change nor shows guidance.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Requesting focus lets the focus listener set above react before the change is
				// broadcast.
				buttonView.requestFocus();
				if (guidanceListener != null) {
					guidanceListener.showGuidance(component.getGuidanceNotes(component.getDataFieldName()));
				}
				broadcastChange(getDisplayedValue());
			}
		});
        applyStyles(this, checkBox, null, component);
	}

	@Override
	public void setEditable(boolean isEditMode) {
		// do nothing for checkboxes
	}

	@Override
	public void cleanup() {
		// do nothing
	}

	@Override
	public String getDisplayedValue() {
		return checkBox.isChecked() ? CheckBoxField.VALUE_CHECKED : CheckBoxField.VALUE_UNCHECKED;
	}


}
