/*
 * Parses a field formula string once and then evaluates it against a map of field values. A
 * formula starting with "concat" is split into comma-separated items: items containing a single
 * quote are literals and the rest are field names. Any other formula is compiled by MVEL, and its
 * field names are found by splitting on brackets and arithmetic operators. parseFormula must run
 * before getArguments or calculateValue, since it sets the mode, the argument list and the
 * compiled expression they read.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.text.TextUtils;

import com.beardedhen.common.util.CharUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;

public class FieldFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compiled MVEL form of the formula, set only for non-concat formulas.
     */
    private Serializable expression;

    public static final String CONCAT_LITERAL = "'";

    private boolean concatMode;

    private static final String CONCAT_INDICATOR = "concat";

    private List<String> arguments;

    public void parseFormula(String rawFormula) {

        concatMode = rawFormula.startsWith(CONCAT_INDICATOR);
        if (concatMode) {
            // Every occurrence of the keyword and every bracket is removed before splitting, so
            // "concat(a, 'x')" becomes "a, 'x'".
            String value = rawFormula.replaceAll(CONCAT_INDICATOR, "");
            value = value.replaceAll("[\\(\\)]", "");
            String[] elements = value.trim().split(",");

            arguments = new ArrayList<String>(elements.length);

            for (String element : elements) {
                // Literals are not trimmed here
                if(!element.contains(CONCAT_LITERAL)) {
                    element = element.trim();
                }
                if (!TextUtils.isEmpty(element)) {
                    // Trimming here strips only whitespace outside the quotes, so "' '" keeps its
                    // inner space. A repeated item is kept each time, so concat(a, a) yields a
                    // twice.
                    arguments.add(element.trim());
                }
            }
        } else {
            // first parse the formula for the arguments
            String[] argumentsUnformatted = rawFormula.split("[\\(\\)\\+\\*\\-\\/]");

            if (argumentsUnformatted != null && argumentsUnformatted.length > 0) {

                // compile the expression, also a single name or number without an operator
                expression = MVEL
                        .compileExpression(rawFormula);

                arguments = new ArrayList<String>(argumentsUnformatted.length);
                for (String argument : argumentsUnformatted) {
                    String value = argument.trim();
                    if (!TextUtils.isEmpty(value) && !CharUtils.isNumeric(value)
                            && !arguments.contains(value)) {
                        arguments.add(value.trim());
                    }
                }
            }
        }

        // An empty list becomes null, so callers of getArguments must test for null rather than
        // for an empty list.
        if (arguments.size() == 0) {
            arguments = null;
        }
    }

    public List<String> getArguments() {
        return arguments;
    }

    public Object calculateValue(Map<String, Object> argumentValues) {
        Object calculatedValue;
        if (concatMode) {
            StringBuilder resultBuilder = new StringBuilder();
            for (String argument : arguments) {


                // Literals have every quote removed, so "' - '" contributes " - ". Field values
                // are cast to String, and a field absent from the map adds nothing.
                if (argument.contains(CONCAT_LITERAL)) {
                    resultBuilder.append(argument.replaceAll(CONCAT_LITERAL,
                            ""));
                } else {
                    String value = (String) argumentValues.get(argument);
                    if (value == null) {
                        value = "";
                    }
                    resultBuilder.append(value);
                }

            }
            calculatedValue = resultBuilder.toString();
        } else {
            // The map supplies MVEL's variables, so each argument is looked up there by its name.
            calculatedValue = MVEL.executeExpression(expression,
                    argumentValues);
        }
        return calculatedValue;
    }

    public boolean isConcatMode() {
        return concatMode;
    }
}
