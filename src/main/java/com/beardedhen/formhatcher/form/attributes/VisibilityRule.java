/*
 * Holds one rule of the form "field:option1, option2" and tells whether a field's value is one of
 * the listed options. The value comes either from a given key and value or from a form instance.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.Serializable;

public class VisibilityRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] options;

    private String fieldName;

    public void parseRule(String rule) {

        String[] parameters = rule.split(":");
        // Exactly one colon is required; otherwise the error is logged and fieldName and options
        // stay null. For "status: open, closed", fieldName is "status" and the options become
        // "open" and "closed".
        if (parameters == null || parameters.length != 2) {
            Log.e(LogTags.logTag, "Unable to parse hide attribute: " + rule);
        } else {
            fieldName = parameters[0];
            options = parameters[parameters.length - 1].split(",");

            if (options != null && options.length != 0) {
                for (int i = 0, j = options.length; i < j; i++) {
                    options[i] = options[i].trim();
                }
            } else {
                Log.e(LogTags.logTag, "Unable to parse hide attribute: " + rule);
            }
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Three outcomes: null when key is not this rule's field, otherwise whether fieldValue is one of
     * the options.
     */
    public Boolean isRuleMatched(String key,
                                 String fieldValue) {

        if (fieldName.equals(key)) {

            boolean ruleMatched = false;
            for (String option : options) {
                if (option.equals(fieldValue)) {
                    ruleMatched = true;
                    break;
                }
            }
            return ruleMatched;
        }

        return null;
    }

    public boolean isRuleMatched(FormInstance formInstance) {

        boolean ruleMatched = false;

        // If the value is null, equals returns false for every option, so the rule is not matched.
        String targetFieldValue = formInstance.getFieldValue(fieldName);

        for (String option : options) {
            if (option.equals(targetFieldValue)) {
                ruleMatched = true;
                break;
            }
        }
        return ruleMatched;
    }
}
