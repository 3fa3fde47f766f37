/*
 * Abstract base for a parsed form: it holds the summary, the body (supplied by subclasses), rules
 * and styles. It also gathers fatal and non-fatal definition errors. Most queries are delegated to
 * the body, so initialiseComponents must run before them. Style lookups and the create-section
 * flag are computed lazily and cached.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public abstract class FormDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String noNamespaceSchemaLocation;//not used

    /**
     * Set by initialiseComponents or setFormSummaryDefinition; the body reads it during its own
     * initialisation.
     */
    private FormSummaryDefinition formSummaryDefinition;
    protected FormBodyDefinition formBodyDefinition;
    @ElementList(name = "Rules", required = false)
    private List<RuleDefinition> ruleList;
    @ElementList(name = "Styles", required = false)
    private List<StyleItem> styles;
    private Map<String, StyleItem> styleMap;
    /**
     * Created on the first error; stays null for a definition that has reported none.
     */
    private HashSet<ValidationError> generalErrors;

    /**
     * The summary is assigned before the body is initialised because the body reads it through
     * getFormSummaryDefinition.
     */
    public void initialiseComponents(Context context, FormSummaryDefinition summaryDefinition, boolean validateTabConfig) {
        formSummaryDefinition = summaryDefinition;
        formBodyDefinition = getFormBodyDefinition();
        formBodyDefinition.initialiseComponents(context, this, validateTabConfig);
    }

    public abstract FormBodyDefinition getFormBodyDefinition();

    public abstract String getGuidanceNotes(String dataFieldName, String value);

    public boolean hasTabs() {
        return formBodyDefinition.hasTabs();
    }

    public void addFatalError(String error) {
        addGeneralError(error, true);
    }

    public void addNonFatalError(String error) {
        addGeneralError(error, false);
    }

    public void addFatalError(Context context, int errorResourceId) {
        addGeneralError(context, errorResourceId, true);
    }

    public void addNonFatalError(Context context, int errorResourceId) {
        addGeneralError(context, errorResourceId, false);
    }

    /**
     * Resolves the string resource and then records it exactly like a plain-text error.
     */
    private void addGeneralError(Context context, int errorResourceId, boolean fatal) {
        String error = context.getResources().getString(errorResourceId);
        addGeneralError(error, fatal);
    }

    private void addGeneralError(String error, boolean fatal) {
        if (generalErrors == null)
            generalErrors = new HashSet<>();

        // ValidationError does not override equals, so each call adds a new entry even for
        // identical text. Each error is also logged.
        generalErrors.add(new ValidationError(error, fatal));
        Log.e(LogTags.logTag, "Form Definition Error (" + (fatal ? "Fatal" : "Warning") + "): " + error);
    }

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    public void validateDefinition() {
        if (formBodyDefinition != null) {
            formBodyDefinition.validateDefinition();

            if(hasTabs() && (formBodyDefinition.getFormTabs() == null || formBodyDefinition.getFormTabs().size() == 0)) {
                // tabs declared without tab definitions: not reported
            }
        }
    }

    public FormComponent getFormComponentForField(String tabId, String dataArrayName, String fieldName) {
        return formBodyDefinition.getFormComponentForField(tabId, dataArrayName, fieldName);
    }

    public void buildFieldComponentMaps() throws Exception {
        formBodyDefinition.buildFieldComponentMaps();
    }

    public List<RuleDefinition> getRuleList() {
        return ruleList;
    }

    public String getFormLabel() {
        return formSummaryDefinition.getFormLabel();
    }

    public List<FormTab> getFormTabs() {
        return formBodyDefinition.getFormTabs();
    }

    public String getTextColor() {
        return formBodyDefinition.getTextColor();
    }

    public Integer getTextSize() {
        return formBodyDefinition.getTextSize();
    }

    /**
     * Unboxes the body's Integer into an int.
     */
    public int getImageSize() {
        return formBodyDefinition.getImageSize();
    }

    public FormTab getFormTab(String tabId) {
        return formBodyDefinition.getFormTab(tabId);
    }

    public void setFormSummaryDefinition(FormSummaryDefinition formSummaryDefinition) {
        this.formSummaryDefinition = formSummaryDefinition;
    }

    public TextField getParentLabelField() {
        return formBodyDefinition.getParentLabelField();
    }

    public void clearOptionsList(String optionListName) {
        formBodyDefinition.clearOptionsList(optionListName);
    }

    /**
     * Null means not yet computed; after the first call the answer is fixed.
     */
    private Boolean hasCreateSection;

    public boolean hasCreateSection() {
        if (hasCreateSection == null) {
            hasCreateSection = false;
            // Only top-level rows are checked, and the first row with a create limit ends the
            // scan.
            for (RowDefinition row : formBodyDefinition.getRows()) {
                if (row.isCreateLimit()) {
                    hasCreateSection = true;
                    break;
                }
            }
        }
        return hasCreateSection;
    }

    /**
     * Returns null when no styles are defined. Found styles are cached by name, but a name with no
     * match is not cached, so it is searched again on every call.
     */
    public StyleItem getStyle(String styleName) {
       if(styles != null) {
           if(styleMap == null) {
               styleMap = new HashMap<>(1);
           }
           StyleItem styleItem = styleMap.get(styleName);
           if(styleItem == null) {
               for(StyleItem style : styles) {
                   if(styleName.equals(style.getName())) {
                       styleItem = style;
                       styleMap.put(styleName, styleItem);
                       break;
                   }
               }
           }
           return styleItem;
       }
       return null;
    }


    /**
     * Inner class, so each error keeps a reference to the definition that created it.
     */
    public class ValidationError implements Serializable {

        private String error;
        private boolean fatal;

        public ValidationError(String error, boolean fatal) {
            this.error = error;
            this.fatal = fatal;
        }

        public String getError() {
            return error;
        }

        public boolean isFatal() {
            return fatal;
        }
    }

}
