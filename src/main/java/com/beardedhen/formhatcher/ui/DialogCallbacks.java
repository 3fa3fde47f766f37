/*
 * One callback that a field view fires on each focus change, passing the view, its component, the
 * new focus state and a guidance flag.
 */
package com.beardedhen.formhatcher.ui;

import android.view.View;

import com.beardedhen.formhatcher.form.component.FormComponent;

/**
 * Told by a field view when focus moves onto or off it, so the host can tidy up (for example
 * hide the keyboard of the field it left).
 */
public interface DialogCallbacks {
    void onComponentFocusChanged(View view, FormComponent component, boolean hasFocus, boolean showGuidance);
}
