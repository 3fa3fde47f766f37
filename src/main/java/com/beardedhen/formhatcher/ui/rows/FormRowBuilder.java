/*
 * Walks a tab's view tree depth-first, asking every visible FormComponentView whether it is valid
 * and committing its value so its report level can be collected. buildRows resets the two shared
 * fields, and the recursive check fills them. getRowCount then reads reportLevels, so it only ever
 * reflects the most recent buildRows call.
 */
package com.beardedhen.formhatcher.ui.rows;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.beardedhen.formhatcher.view.RatingBarFieldView;

/**
 * Checks the field views a tab has built: finds the first invalid field (marking the invalid ones
 * when asked) and gathers the report levels of the values chosen.
 */
public class FormRowBuilder {

    /** The report levels found by the last check, as OR-ed ReportLevel level masks. */
    private int reportLevels;
    /**
     * The first invalid field in depth-first, child-index order; it stays null until one is found.
     */
    private View firstInvalid;

    /**
     * Checks every shown field view under rowContainer.
     *
     * @param showErrors mark each invalid field with its error message
     * @return the first invalid field view, or null when all are valid
     */
    public View buildRows(FragmentActivity activity, FormInstance formInstance, ViewGroup rowContainer, boolean showErrors) {
        // Both results are reset first, so a call with a null container or form reports nothing
        // left over from the previous check.
        reportLevels = 0;
        firstInvalid = null;
        if (rowContainer != null && formInstance != null) {
            check(activity, formInstance, rowContainer, showErrors);
        }
        return firstInvalid;
    }

    /** The report levels of the last check (a mask of ReportLevel.getLevelMask() bits). */
    public int getRowCount() {
        return reportLevels;
    }

    /**
     * Recurses into every child group, so fields nested at any depth of layouts are checked. A
     * hidden group is skipped before the recursion, so none of the fields inside it are checked.
     */
    private void check(FragmentActivity activity, FormInstance formInstance, ViewGroup group, boolean showErrors) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof FormComponentView) {
                FormComponentView<?> field = (FormComponentView<?>) child;
                if (!field.isValid(formInstance.isNew())) {
                    // Only the first invalid field is kept, but with showErrors every invalid
                    // field still gets its message.
                    if (firstInvalid == null) {
                        firstInvalid = field;
                    }
                    if (showErrors) {
                        // Rating bars get their own mandatory-rating message; every other field
                        // gets the general mandatory-field text.
                        field.setError(activity.getString(field instanceof RatingBarFieldView
                                ? R.string.error_mandatory_rating : R.string.error_mandatory_field));
                    }
                }
                // Values are committed for invalid fields too, so their report levels still count.
                // A null result adds nothing to the mask.
                ComponentValueField value = field.commitValue(false);
                if (value != null) {
                    // Masks are OR-ed, so a critical value and a warning value give
                    // CRITICAL|WARNING, and repeats of one level change nothing.
                    reportLevels |= value.getReportLevel().getLevelMask();
                }
            }
            // A FormComponentView that is also a ViewGroup is checked itself and then has its
            // children checked as well.
            if (child instanceof ViewGroup) {
                check(activity, formInstance, (ViewGroup) child, showErrors);
            }
        }
    }
}
