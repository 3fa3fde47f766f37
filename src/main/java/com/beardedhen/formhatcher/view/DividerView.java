/*
 * Draws a horizontal divider whose width is a percentage of the row. The width is set through
 * three weighted LinearLayout children: a left margin, the line and a right margin. bindField
 * changes the weights only when the component defines a line width. The divider holds no value, so
 * getDisplayedValue returns null.
 */
package com.beardedhen.formhatcher.view;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Divider;

public class DividerView extends FormComponentView<Divider> {

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public DividerView(
            android.support.v4.app.FragmentActivity activity,
            Divider divider,
            FormInstance formInstance,
            GuidanceListener guidanceListener) {
        super(activity, divider, formInstance, guidanceListener, null);
    }

	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void bindField(boolean isEditable, ComponentValueField fieldValue) {

        // Default percentage, used when the configured width is outside 1 to 100.
        int lineWidthPercent = 80;

        View divider = findViewById(R.id.divider);

        // Without a configured width, the weights from the layout file are left in place.
        if (component.getLineWidth() != null) {

            View leftMargin = findViewById(R.id.divider_left_margin);
            View rightMargin = findViewById(R.id.divider_right_margin);

            int lineWidth = (component.getLineWidth() != null) ? component.getLineWidth() : 80;

            // For example, 150 or 0 is logged and the default of 80 is kept, which gives margins
            // of 10 each.
            if (lineWidth > 100 || lineWidth <= 0) {
                Log.e(LogTags.logTag, "Imvalid line width: " + String.valueOf(lineWidth));
            }
            else {
                lineWidthPercent = lineWidth;
            }

            LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
            dividerParams.weight = lineWidthPercent;
            divider.setLayoutParams(dividerParams);

            LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) leftMargin.getLayoutParams();
            // Integer division splits the rest evenly: 60 gives margins of 20 each. An odd
            // remainder loses one unit, so 75 gives margins of 12 and a total weight of 99. Both
            // margins share the same params object.
            marginParams.weight = (100 - lineWidthPercent) / 2;
            leftMargin.setLayoutParams(marginParams);
            rightMargin.setLayoutParams(marginParams);
        }
	}
		
	@Override
	public String getDisplayedValue() {
		return null;
	}	

	@Override
	public void setEditable(boolean isEditable) {}

    @Override
    public void cleanup() {}

	///////////////////////////////////////////////////////////////////////////
	// Protected Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected int getLayoutId() {
		return R.layout.divider;
	}
}
