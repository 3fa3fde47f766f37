/*
 * Shows a component's label as a heading with no input of its own. bindField runs the base
 * binding, sets the label and applies styles with no input or container. getDisplayedValue returns
 * null, and setEditable and cleanup do nothing because there is no value and no receiver.
 */
package com.beardedhen.formhatcher.view;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Heading;

public class HeadingView extends FormComponentView<Heading> {

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////

	public HeadingView(
            android.support.v4.app.FragmentActivity activity,
            Heading heading,
            FormInstance formInstance,
            GuidanceListener guidanceListener) {
		super(activity, heading, formInstance, guidanceListener, null);
	}

	///////////////////////////////////////////////////////////////////////////
	// Binding
	///////////////////////////////////////////////////////////////////////////

    @Override
	public void bindField(boolean isEditable, ComponentValueField fieldValue) {

        super.bindField(isEditable, fieldValue);

		// Set the heading text
		this.labelView.setText(component.getLabel());

		// Apply styles
		this.applyStyles(this, null, null, component);

	}
	
	///////////////////////////////////////////////////////////////////////////
	// Protected Methods
	///////////////////////////////////////////////////////////////////////////
		
	@Override
	protected int getLayoutId() {
		return R.layout.heading;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Interface Methods
	///////////////////////////////////////////////////////////////////////////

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
