/*
 * Models a text input read from a Simple XML "TextField" element, built on OptionGroup.
 * getDefaultValue has two outcomes. A read-only or parent-label field whose default starts with
 * "=" evaluates a formula over other fields' defaults. Any other default is round-tripped through
 * display and database formats. convertFromDisplayToDBValue parses decimals with the format
 * specifier and scales percentages by 100. The fieldAction attribute goes through a getter/setter
 * pair that resolves its token to a FieldActionType as it is set.
 */
package com.beardedhen.formhatcher.form.component;

import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "TextField")
public class TextField extends OptionGroup implements Serializable {

    private static final long serialVersionUID = 0x1;

    /**
     * Prefix that marks a default value as a formula rather than a literal.
     */
    private final static String FORMULA_INDICATOR = "=";

    /**
     * Actions a field can offer; each pairs the token used in XML with an icon code.
     */
    public enum FieldActionType {
        LOCATION("location", "fa-map-marker"),
        NAVIGATION("navigate", "fa-location-arrow"),
        BARCODE("barcode", "fa-barcode"),
        CALL("call", "fa-phone")
        ;

        private String token;
        private String awesomeIconCode;

        FieldActionType(final String token, final String awesomeIconCode) {
            this.token = token;
            this.awesomeIconCode = awesomeIconCode;
        }

        /**
         * Linear search by exact, case-sensitive token that returns null when nothing matches. A
         * null token throws NullPointerException from token.equals.
         */
        public static FieldActionType findFieldType(final String token) {
            FieldActionType result = null;
            for (FieldActionType fieldActionType : FieldActionType.values()) {
                if (token.equals(fieldActionType.token)) {
                    result = fieldActionType;
                    break;
                }
            }
            return result;
        }

        public String getAwesomeIconCode() {
            return awesomeIconCode;
        }
    }

    @Attribute(required = false)
    private Integer maxLength;

    @Attribute(required = false)
    private String hint;

    @Attribute(required = false)
    private String parentGeneratedIdPattern;

    @Attribute(required = false)
    private String parentOptionList;

    @Attribute(required = false)
    private String orientation;

    /**
     * Parsed by getDefaultValue on first use and cached from then on; copyComponent hands the same
     * instance to copies.
     */
    private FieldFormula defaultFieldFormula;

    /**
     * Raw token and its resolved enum are kept in step by setFieldAction; the enum is null for an
     * unknown token.
     */
    private String fieldActionValue;

    private FieldActionType fieldAction;

    @Override
    public boolean isVerticalOrientation() {
        return (orientation != null && orientation.equals("vertical"));
    }

    @Override
    public boolean isHorizontalLayout() {
        return !isVerticalOrientation();
    }

    @Override
    public String getDefaultValue() {
        String defaultValue = super.getDefaultValue();
        // Result when the default is empty or a bare "=" is given; a ParseException leaves
        // whatever was assigned before it failed.
        String returnDefaultValue = "";
        if (!TextUtils.isEmpty(defaultValue)) {
            try {
                // Editable, non-parent-label fields never evaluate formulas, even when their
                // default starts with "=".
                if (!isReadOnly() && !isParentLabelField()) {
                    returnDefaultValue = convertFromDbToDisplayValue(defaultValue);
                    returnDefaultValue = convertFromDisplayToDBValue(returnDefaultValue);
                } else if (defaultValue.trim().startsWith(FORMULA_INDICATOR)) {
                    // Strips the indicator and surrounding blanks; for example " = total " yields
                    // "total".
                    String formula = defaultValue.trim().substring(FORMULA_INDICATOR.length()).trim();
                    if (defaultFieldFormula == null && !TextUtils.isEmpty(formula)) {
                        defaultFieldFormula = new FieldFormula();
                        defaultFieldFormula.parseFormula(formula);
                    }
                    if (defaultFieldFormula == null) {
                        // "=" alone names no formula, so there is no default
                        return returnDefaultValue;
                    }

                    // Each argument is resolved by name through formDefinition, and unknown names
                    // are left out of the map. Concat formulas get the raw default text. Other
                    // formulas get a float, with an empty default counted as 0.
                    Map<String, Object> mapValueLookup = new HashMap<>();
                    Iterator<String> fieldFormulaArgIterator = defaultFieldFormula.getArguments().iterator();
                    while (fieldFormulaArgIterator.hasNext()) {
                        String fieldFormulaArg = fieldFormulaArgIterator.next();
                        FormComponent formComponent = formDefinition.getFormComponentForField(null, null, fieldFormulaArg);
                        if (formComponent != null) {
                            String fieldVal = formComponent.getDefaultValue();
                            if (defaultFieldFormula.isConcatMode()) {
                                mapValueLookup.put(fieldFormulaArg, fieldVal);
                            } else {
                                if (TextUtils.isEmpty(fieldVal)) {
                                    mapValueLookup.put(fieldFormulaArg, 0f);
                                } else {
                                    // Non-numeric text throws NumberFormatException, which the
                                    // ParseException handler below does not catch.
                                    mapValueLookup.put(fieldFormulaArg, Float.parseFloat(fieldVal));
                                }
                            }
                        }
                    }

                    // Only formulas with two or more arguments are calculated; one or none gives
                    // an empty default. The calculated value is converted to display form only,
                    // not back to database form.
                    if (defaultFieldFormula.getArguments().size() > 1) {
                        returnDefaultValue = defaultFieldFormula.calculateValue(mapValueLookup).toString();
                        returnDefaultValue = convertFromDbToDisplayValue(returnDefaultValue);
                    } else {
                        returnDefaultValue = "";
                    }
                } else {
                    // Same round trip as the editable branch, which rewrites the stored text
                    // through the format specifier.
                    returnDefaultValue = convertFromDbToDisplayValue(defaultValue);
                    returnDefaultValue = convertFromDisplayToDBValue(returnDefaultValue);
                }
            } catch (ParseException e) {
                // Logs and returns whatever returnDefaultValue held when parsing failed, which may
                // be the intermediate display text.
                Log.e(LogTags.logTag, "Error parsing value: " + defaultValue, e);
            }
        }
        return returnDefaultValue;
    }

    /**
     * Only NUMBER_DECIMAL fields with a format specifier are converted; anything else comes back
     * unchanged. When the specifier contains the percentage marker the parsed value is multiplied
     * by 100, so a parsed 0.25 is stored as "25.0".
     */
    public String convertFromDisplayToDBValue(String value) throws ParseException {
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(formatSpecifier)) {
            if (fieldInputType == Label.FieldInputType.NUMBER_DECIMAL) {
                DecimalFormat dbFormat = new DecimalFormat(formatSpecifier);
                float val = dbFormat.parse(value).floatValue();
                Float valInDb = formatSpecifier.contains(DECIMAL_FORMAT_PERCENTAGE_MARKER) ? 100f * val : val;
                value = String.valueOf(valInDb);
            }
        }
        return value;
    }

    @Override
    public FieldFormula getDefaultFieldFormula() {
        return defaultFieldFormula;
    }

    @Override
    protected void copyComponent(RowComponent cloneComponent, FormRowFieldRow currentRow) {
        TextField cloneTextField = null;
        if (cloneComponent instanceof TextField) {
            cloneTextField = (TextField) cloneComponent;
        }
        if (cloneTextField != null) {
            super.copyComponent(cloneTextField, currentRow);
            this.orientation = cloneTextField.orientation;
            // The parsed formula is shared with the template rather than copied.
            this.defaultFieldFormula = cloneTextField.defaultFieldFormula;
        }
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Text fields always report NO_PROBLEM, whatever the value.
     */
    @Override
    public ReportLevel getReportingLevel(String value) {
        return ReportLevel.NO_PROBLEM;
    }

    /**
     * The fieldAction XML attribute is bound to this getter/setter pair rather than to a field, so
     * reading it from XML also resolves fieldAction.
     */
    @Attribute(required = false)
    public String getFieldAction() {
        return fieldActionValue;
    }

    @Attribute(required = false)
    public void setFieldAction(String fieldActionValue) {
        this.fieldActionValue = fieldActionValue;
        this.fieldAction = FieldActionType.findFieldType(fieldActionValue);
    }

    public FieldActionType getFieldActionEnum() {
        return fieldAction;
    }

    @Override
    public String getHint() {
        // The field's own hint wins, even when empty; only null falls back to the parent's hint.
        return hint != null ? hint : super.getHint();
    }

    public String getParentOptionList() {
        return parentOptionList;
    }

    public boolean isParentLabelField() {
        // A non-empty parentGeneratedIdPattern makes this a parent label field, which lets
        // getDefaultValue evaluate a "=" formula.
        return !TextUtils.isEmpty(parentGeneratedIdPattern);
    }

}
