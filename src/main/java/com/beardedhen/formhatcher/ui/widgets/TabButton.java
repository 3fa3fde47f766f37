/*
 * The edit-screen tab indicator looks up its child views by id on every call instead of holding
 * references to them. setReportLevels tests one ReportLevel bit of the mask for each dot, and
 * hides the whole row of dots when no bit is set.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;

/**
 * The indicator of one tab of the edit screen (root of layout tab_layout): the tab's label, an
 * error icon, dots for the report levels found on the tab and a divider to the next tab.
 */
public class TabButton extends LinearLayout {

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.tabText)).setText(text);
    }

    /**
     * The last tab has no divider after it.
     */
    public void setLastTab() {
        findViewById(R.id.tabDivider).setVisibility(GONE);
    }

    /**
     * @param reportLevels a mask of ReportLevel level masks, as counted for the tab
     */
    public void setReportLevels(int reportLevels) {
        // Takes the same kind of mask as FormRowBuilder.getRowCount returns. For example,
        // CRITICAL|WARNING shows the critical and warning dots and hides the error dot.
        boolean any = show(R.id.tab_summary_critical, reportLevels, ReportLevel.CRITICAL);
        any |= show(R.id.tab_summary_error, reportLevels, ReportLevel.ERROR);
        any |= show(R.id.tab_summary_warning, reportLevels, ReportLevel.WARNING);
        findViewById(R.id.tabReportLevelIcons).setVisibility(any ? VISIBLE : GONE);
    }

    private boolean show(int viewId, int reportLevels, ReportLevel level) {
        // Any overlap with the level's mask counts as present.
        boolean present = (reportLevels & level.getLevelMask()) != 0;
        findViewById(viewId).setVisibility(present ? VISIBLE : GONE);
        return present;
    }

    public void setError(boolean hasError) {
        findViewById(R.id.errorIcon).setVisibility(hasError ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        View text = findViewById(R.id.tabText);
        // Skipped when no tabText child is found, so enabling still reaches the base class.
        if (text != null) {
            text.setEnabled(enabled);
        }
    }
}
