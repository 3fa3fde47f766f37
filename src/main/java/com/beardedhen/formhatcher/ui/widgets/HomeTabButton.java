/*
 * A home screen tab that inflates its layout and reads its label, icon glyph and showReportSummary
 * from XML. It starts unselected with the summary hidden. setSelected swaps the background
 * drawable and shows a mask over the symbol while the tab is unselected. setReportLevels shows
 * each non-zero count, and reveals the summary box only when the attribute allows it and at least
 * one count is above zero.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstanceDao;

/**
 * A tab of the home screen (layout home_tab_button): a symbol, a label and, when the attribute
 * showReportSummary is set, the counts of critical, error and warning reports in its box.
 */
public class HomeTabButton extends LinearLayout {

    private TextView label;
    private TextView symbol;
    private View unselectedMask;
    private View summaryContainer;
    private TextView criticalCount, errorCount, warningCount;
    /**
     * Set once from the XML attribute, with false as the default; while false, the summary never
     * shows, whatever the counts.
     */
    private boolean showReportSummary;

    public HomeTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.home_tab_button, this, true);
        label = (TextView) findViewById(R.id.button_not_selected);
        symbol = (TextView) findViewById(R.id.button_symbol);
        unselectedMask = findViewById(R.id.unselected_symbol_mask);
        summaryContainer = findViewById(R.id.report_level_summary_container);
        criticalCount = (TextView) findViewById(R.id.report_summary_critical);
        errorCount = (TextView) findViewById(R.id.report_summary_error);
        warningCount = (TextView) findViewById(R.id.report_summary_warning);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeTabButton);
        CharSequence text = a.getText(R.styleable.HomeTabButton_android_text);
        String icon = a.getString(R.styleable.HomeTabButton_fatIcon);
        showReportSummary = a.getBoolean(R.styleable.HomeTabButton_showReportSummary, false);
        a.recycle();

        label.setText(text);
        // Without fatIcon, the symbol keeps whatever text the layout gives it.
        if (icon != null) {
            symbol.setText(icon);
        }
        // Hidden until setReportLevels finds a non-zero count.
        summaryContainer.setVisibility(GONE);
        // This calls the override below, so the unselected background and mask apply from the
        // start.
        setSelected(false);
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public CharSequence getText() {
        return label.getText();
    }

    /**
     * Shows each count above zero; the summary stays hidden when all are zero.
     */
    public void setReportLevels(FormInstanceDao.ReportSummaryCounts counts) {
        boolean any = setCount(criticalCount, counts.getCriticalCount());
        // The non-short-circuit |= is used so every setCount runs, and all three views are updated
        // even after one count is found non-zero.
        any |= setCount(errorCount, counts.getErrorCount());
        any |= setCount(warningCount, counts.getWarningCount());
        summaryContainer.setVisibility(showReportSummary && any ? VISIBLE : GONE);
    }

    private boolean setCount(TextView view, int count) {
        view.setText(String.valueOf(count));
        // Zero and negative counts hide their view, so counts of 0, 3 and 0 show only the error
        // count.
        view.setVisibility(count > 0 ? VISIBLE : GONE);
        return count > 0;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundResource(selected ? R.drawable.home_tab_selected : R.drawable.home_tab_unselected);
        // Skipped when the layout has no unselected_symbol_mask view, since findViewById then
        // returns null.
        if (unselectedMask != null) {
            unselectedMask.setVisibility(selected ? GONE : VISIBLE);
        }
    }
}
