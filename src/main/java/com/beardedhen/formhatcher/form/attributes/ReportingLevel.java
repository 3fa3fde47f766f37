package com.beardedhen.formhatcher.form.attributes;

import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class describes reporting level for the field.
 * <p/>
 * Each ReportingLevel consist of:
 * - Report type (CRITICAL, ERROR or WARNING)
 * - Minimum value in report range
 * - Maximum value in report range
 * <p/>
 * There can be only one Minimum and Maximum value set for the reportingLevel.
 */
public class ReportingLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EMPTY_REPORTING_VALLUE = "empty";

    private ReportLevel level;

    private int minValue;

    private int maxValue;

    private boolean emptyValueSet;

    private static Pattern PATTERN_REPORT_VALUES;

    static {
        try {
            // Keywords are lowercase only. The value must be digits, a range "min-max" or the word "empty".
            PATTERN_REPORT_VALUES = Pattern.compile("\\s*(critical|error|warning)\\s*:\\s*(\\d+\\s*-\\s*\\d+|\\d+|empty)");
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Error initialising style patterns", e);
        }
    }

    public ReportingLevel(ReportLevel level, int minValue, int maxValue, boolean emptyValueSet) {

        this.level = level;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.emptyValueSet = emptyValueSet;
    }

    /**
     * parse report level.
     * Format <code>key : value</code>
     * - key could be critical, error or warning
     * - value can be empty or int
     *
     * @param reportLevel raw string
     * @return new ReportingLevel instance for the field
     */
    public static ReportingLevel createReportingLevel(String reportLevel) {

        Matcher matcher = PATTERN_REPORT_VALUES.matcher(reportLevel);
        // find() accepts the match anywhere in the input and uses only the first one. For example,
        // "warning: 5" gives WARNING with min and max both 5.
        if (matcher.find()) {
            if (matcher.groupCount() == 2) {

                // parse level of the report
                ReportLevel level;
                if (matcher.group(1).equals("critical")) {
                    level = ReportLevel.CRITICAL;
                } else if (matcher.group(1).equals("error")) {
                    level = ReportLevel.ERROR;
                } else if (matcher.group(1).equals("warning")) {
                    level = ReportLevel.WARNING;
                } else {
                    level = ReportLevel.NO_PROBLEM;
                }

                if (level != ReportLevel.NO_PROBLEM) {

                    // parse report values
                    String reportValues = matcher.group(2);
                    // "empty" reports on a missing value: both bounds are 0 and emptyValueSet is
                    // true.
                    if (reportValues.equals(EMPTY_REPORTING_VALLUE)) {
                        return new ReportingLevel(level, 0, 0, true);
                    } else {
                        int minValue, maxValue;
                        if (reportValues.contains("-")) {
                            // handling [lowerBoud - upperBound] format
                            int separator = reportValues.indexOf("-");
                            minValue = Integer.valueOf(reportValues.substring(0,
                                    separator).trim());
                            maxValue = Integer.valueOf(reportValues.substring(separator + 1).trim());

                        } else {
                            // handling exact [value] format
                            minValue = maxValue = Integer.valueOf(reportValues);
                        }
                        return new ReportingLevel(level, minValue, maxValue, false);
                    }
                }
            } else {
                Log.e(LogTags.logTag, "Unable to parse reportingLevel in : " + reportLevel);
            }
        }
        // Input without a recognised level and value yields null, not an exception.
        return null;
    }

    public ReportLevel getLevel() {
        return level;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isEmptyValueSet() {
        return emptyValueSet;
    }
}
