/*
 * Adds one form row to a container: inflate builds the form_row layout and appends it at full
 * width, with its height wrapping its content, while the row definition goes to the
 * ConditionalVisibilityLayout superclass.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.RowDefinition;

public class FormRowView
        extends ConditionalVisibilityLayout {

    protected RowDefinition rowDefinition;

    public FormRowView(Context context, RowDefinition row) {
        super(context, row);
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup targetContainer) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Passing false stops the inflater from attaching the view, so addView below can supply
        // the explicit layout parameters.
        View rowView = inflater.inflate(R.layout.form_row, targetContainer, false);
        targetContainer.addView(rowView, params);
    }
}
