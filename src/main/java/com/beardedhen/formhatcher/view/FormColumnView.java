/*
 * Layout for one form column that adds the form_column layout to a parent container instead of to
 * itself.
 */
package com.beardedhen.formhatcher.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;

/**
 * Represents a column in the UI.
 */
public class FormColumnView extends ConditionalVisibilityLayout {
	public FormColumnView(Context context, ColumnDefinition component) {
		super(context, component);
	}

	@Override
	public void inflate(LayoutInflater inflater, ViewGroup container) {
		// The inflated view is attached once, through addView, at full width and content height;
		// inflate is told not to attach it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		View v = inflater.inflate(R.layout.form_column, container, false);
		container.addView(v, params);
	}
}
