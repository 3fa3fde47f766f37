/*
 * Severity levels for field reporting. Each level carries a numeric id, a bit mask, a drawable for
 * its indicator and a colour resource. getValue turns a stored id back into a level, logging and
 * returning INVALID_VALUE when no level has that id.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.util.Log;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.diagnostics.LogTags;

public enum ReportLevel {

    CRITICAL(0, 1, R.drawable.radio_button_critcial_dot, R.color.reporting_level_critical),
    ERROR(1, 2, R.drawable.radio_button_error_dot, R.color.reporting_level_error),
    /**
     * CRITICAL, ERROR and WARNING use the distinct single bits 1, 2 and 4, while the last two
     * levels have mask 0.
     */
    WARNING(2, 4, R.drawable.radio_button_warning_dot, R.color.reporting_level_warning),
    NO_PROBLEM(3, 0, R.drawable.radio_button_dot, R.color.black),
    /**
     * INVALID_VALUE has no drawable and stores -1 in its place.
     */
    INVALID_VALUE(4, 0, -1, R.color.black);

    private int id;

    private int levelMask;
    
    private int backgroundResId;
    
    private int indicatorColourId;

    private ReportLevel() {
    }

    private ReportLevel(int id, int levelMask, int backgroundResId, int indicatorColourId) {
        this.id = id;
        this.levelMask = levelMask;
        this.backgroundResId = backgroundResId;
        this.indicatorColourId = indicatorColourId;
    }

    public static ReportLevel getValue(int id) {
        for (ReportLevel reportLevel : ReportLevel.values()) {
            if (reportLevel.id == id) {
                return reportLevel;
            }
        }

        Log.e(LogTags.logTag, "Invalid ReportingLevel - check value: " + Integer.toString(id));
        return INVALID_VALUE;
    }

    public int getLevelMask() {
        return levelMask;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public int compare(ReportLevel level) {
        // Ordering follows declaration order: WARNING.compare(CRITICAL) returns 1, and
        // CRITICAL.compare(WARNING) returns -1.
        if (level.ordinal() < this.ordinal()) {
            return 1;
        } else if (level.ordinal() > this.ordinal()) {
            return -1;
        }
        return 0;
    }

    public int getIndicatorColourId() {
        return indicatorColourId;
    }
}
