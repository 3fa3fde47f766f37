/*
 * Turns a parsed form definition's rows, tabs and row templates into one sorted, initialised row
 * list, and answers lookups against that structure. initialiseComponents must run first: it stores
 * the owning FormDefinition, expands templated rows, finalises every component and gathers tab
 * rows into the shared rows list. buildFieldComponentMaps then fills the field-key map.
 * getFormComponentForField, getParentLabelField, clearOptionsList and the validation methods read
 * that map and the rows list. reuseRowDefinitions can borrow rows, tabs and templates from another
 * definition before initialisation.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.diagnostics.TimingLog;
import com.beardedhen.formhatcher.diagnostics.TimingLog.TimerSlot;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.form.listing.ListingField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class FormBodyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Set by initialiseComponents and read by initialiseRows and buildFieldComponentMaps, so both
     * depend on initialisation having run first.
     */
    protected FormDefinition formDefinition;
    private FormSummaryDefinition formSummaryDefinition;
    @Attribute(required = false)
    private Integer imageSize;
    @ElementList(inline = true, required = false)
    private List<FormTab> formTabs;
    @ElementList(inline = true, required = false)
    private List<RowDefinition> rows;
    @ElementList(inline = true, required = false)
    private List<RowTemplate> rowTemplates;
    @Attribute(required = false)
    private String textColor;
    @Attribute(required = false)
    private Integer textSize;
    @Attribute(required = false)
    private Integer labelLayoutWeight;
    @Attribute(required = false)
    private Integer valueLayoutWeight;
    /**
     * Stays null until buildFieldComponentMaps has run.
     */
    private List<String> duplicatedFieldNames;

    public boolean hasTabs() {
        return formTabs != null && formTabs.size() > 0;
    }

    /**
     * Stores the owner and its summary first, because component finalisation and later error
     * messages read them. It then expands templates and finalises components per tab, or for the
     * top-level rows when there are no tabs. Finally it sorts the combined list.
     */
    public void initialiseComponents(Context context, FormDefinition definition, boolean validateTabConfig) {

        this.formDefinition = definition;
        this.formSummaryDefinition = definition.getFormSummaryDefinition();

        TimingLog.logTimed(TimerSlot.TIMER_2, "****  Start Initialise Components");
        // Declaring both tabs and top-level rows is only a warning, but the top-level rows are
        // then dropped by the tab branch below.
        if(validateTabConfig && formTabs != null && formTabs.size() > 0 && rows != null && rows.size() > 0) {
            definition.addNonFatalError(context, R.string.report_tabs_and_rows_defined);
        }
        if (formTabs != null) {
            // Records tab ids already seen so a repeated id is reported as fatal; tabs whose row
            // list is null skip this check.
            Map<String, Boolean> coveredIds = new HashMap<>(formTabs.size());
            // The field is rebuilt from the tabs' rows, so after this call it holds every tab's
            // rows together.
            rows = new ArrayList<>();
            for (FormTab formTab : formTabs) {
                // This local shadows the field, hence the explicit this.rows when appending.
                List<RowDefinition> rows = formTab.getRows();
                if (rows != null) {
                    inflateRowTemplates(rows, formTab);
                    initialiseRows(rows, formTab);
                    this.rows.addAll(rows);
                    String tabId = formTab.getTabId();
                    if (coveredIds.containsKey(tabId)) {
                        definition.addFatalError(context.getResources().getString(R.string.report_tabs_with_same_ids, tabId));
                    } else {
                        coveredIds.put(tabId, true);
                    }
                }
            }

        } else {

            // tabs not set - so initialise the top-level rows
            if(rows != null) {
                inflateRowTemplates(rows, null);
                initialiseRows(rows, null);
            }
        }

        // sort all rows (a definition with neither tabs nor rows has none)
        if (rows != null) {
            // A fresh RowDefinition instance is used as the comparator, so the final order follows
            // RowDefinition's own comparison.
            Collections.sort(rows, new RowDefinition());
        }

        TimingLog.logTimed(TimerSlot.TIMER_2, "****  End Initialise Components");
    }

    /**
     * Replaces each row that carries a field list with one generated row per list entry, built
     * from the named template's row, and numbers the rows as it goes. For example, with [A, B(list
     * of 2), C], A gets 0, B's two generated rows get 1 and 2, B is marked obsolete, and C gets 3.
     * B is then removed and the two new rows are appended. A row whose template name is unknown is
     * only logged, and it keeps its default index.
     */
    private void inflateRowTemplates(List<RowDefinition> rows, FormTab formTab) {

        List<RowDefinition> rowsToAdd = new ArrayList<>();
        int rowNum = 0;

        for(RowDefinition row : rows) {
            FormRowFieldList fieldList = row.getRowFieldList();
            if(fieldList != null) {
                // need to inflate template
                RowTemplate template = this.getRowTemplate(fieldList.getTemplateName());
                if(template == null) {
                    Log.e(LogTags.logTag, "Unknown row template: " + fieldList.getTemplateName());

                } else {

                    TimingLog.logTimed(TimerSlot.TIMER_1, "** Start FormList");
                    // insert new rows in place of list definition:

                    for(FormRowFieldRow formRowFieldRow : fieldList.getFormFieldRows()) {
                        rowsToAdd.add(new RowDefinition(row.getComponentId(), formTab, template.getRow(), rowNum++, formRowFieldRow));
                    }
                    // Marks the list row for removal; it cannot be removed here while the for-each
                    // loop is iterating.
                    row.setRowIndex(FORM_DEF_OBSOLETE_ROW);
                    TimingLog.logTimed(TimerSlot.TIMER_1, "** End FormList");
                }
            } else {
                row.setRowIndex(rowNum++); // normal row
            }
        }

        // remove obsolete rows:
        if(rows.size() > 0) {
            // Iterates from the end so removing an element does not shift the indexes still to be
            // visited.
            for (int r = rows.size() - 1; r >= 0; r--) {
                if (rows.get(r).getRowIndex() == FORM_DEF_OBSOLETE_ROW) {
                    rows.remove(r);
                }
            }
        }
        // Generated rows are appended after the removal; the sort below puts them back among the
        // normal rows.
        rows.addAll(rowsToAdd);
        // resort rows:
        Collections.sort(rows);

    }

    /**
     * Returns the first template whose name equals the given name, or null when there are no
     * templates or no match.
     */
    private RowTemplate getRowTemplate(String templateName) {
        if(rowTemplates != null) {
            for(RowTemplate rowTemplate : rowTemplates) {
                if(rowTemplate.getName().equals(templateName)) {
                    return rowTemplate;
                }
            }
        }
        return null;
    }

    private void initialiseRows(List<RowDefinition> rows, FormTab formTab) {
        initialiseRows(rows, formTab, null); // no data array
    }

    /**
     * Recurses into nested rows, passing the enclosing row's data array name so nested components
     * are finalised with it. Top-level rows get null.
     */
    private void initialiseRows(List<RowDefinition> rows, FormTab formTab, String parentDataArrayName) {

        for (RowDefinition row : rows) {
            if (row.getRows() != null) {
                initialiseRows(row.getRows(), formTab, row.getDataArrayName());
            }
            if (row.getComponents() != null) {
                for (RowComponent component : row.getComponents()) {
                    component.finaliseDefinition(formDefinition, formTab, parentDataArrayName);
                }
            }
        }

    }

    /**
     * Tabs and rows are taken from the other definition by reference, and only when this one
     * defines neither. Templates are merged, and a template whose name already exists here is kept
     * in place of the other's.
     */
    public void reuseRowDefinitions(FormBodyDefinition formDef) {
        if (formTabs == null && rows == null) {
            // Only reuse if this definition is totally undefined
            formTabs = formDef.formTabs;
            rows = formDef.rows;
        }
        if (rowTemplates == null) {
            rowTemplates = formDef.rowTemplates;
        } else if (formDef.rowTemplates != null) {
            // add any loaded template definitions not already present:

            for(RowTemplate rowTemplate : formDef.rowTemplates) {
                if( getRowTemplate(rowTemplate.getName()) == null) {
                    // need to add this :
                    rowTemplates.add(rowTemplate);
                }
            }
        }
    }

    /**
     * Collects one message per vertically laid-out text field that sets a label or value weight,
     * walking nested rows as well. The HashSet drops identical messages. Both rows and the
     * summary's form label must already be set.
     */
    public HashSet<String> getFieldsValidityErrors(Context context) {
        HashSet<String> errors = new HashSet<>();
        buildFieldsValidityErrorsList(context, rows, errors);
        return errors;
    }

    private void buildFieldsValidityErrorsList(Context context, List<RowDefinition> rows, HashSet<String> errors) {
        for (RowDefinition row : rows) {
            if (row.getComponents() != null) {
                for (RowComponent component : row.getComponents()) {
                    if (component instanceof TextField) {
                        TextField textField = (TextField) component;
                        String dataFieldName = textField.getDataFieldName();

                        if (!textField.isHorizontalLayout()) {

                            if (textField.getLayoutWeight(true) != null) {
                                String error = context.getResources().getString(R.string.report_vertical_text_with_label_weight, getFormLabel(), dataFieldName);
                                errors.add(error);
                            }

                            if (textField.getLayoutWeight(false) != null) {
                                String error = context.getResources().getString(R.string.report_vertical_text_with_value_weight, getFormLabel(), dataFieldName);
                                errors.add(error);
                            }
                        }
                    }
                }
            }
            if (row.getRows() != null) {
                buildFieldsValidityErrorsList(context, row.getRows(), errors);
            }
        }
    }

    public List<RowDefinition> getRows() {
        return rows;
    }

    /**
     * Returns the named tab's row list, which after initialiseComponents holds its expanded rows;
     * returns null when there are no tabs or the id is unknown.
     */
    public List<RowDefinition> getRows(String tabId) {
        if (formTabs != null) {
            for (FormTab tab : formTabs) {
                if (tab.getTabId().equals(tabId)) {
                    return tab.getRows();
                }
            }
        }
        return null;
    }

    private static final int FORM_DEF_OBSOLETE_ROW = -1;

    /**
     * Null until buildFieldComponentMaps runs; each lookup, getParentLabelField and
     * clearOptionsList dereference it.
     */
    protected Map<String, FormComponent> formFieldToComponentMap;

    public void buildFieldComponentMaps() throws Exception {

        // Built once; later calls keep the first map even if the definition changes.
        if(formFieldToComponentMap == null) {
            FieldNameBuilder fieldNameBuilder = new FieldNameBuilder();
            fieldNameBuilder.build(formDefinition);
            formFieldToComponentMap = fieldNameBuilder.getFormFieldToComponentMap();
            duplicatedFieldNames = fieldNameBuilder.getDuplicatedFieldNames();
        }
    }

    public FormComponent getFormComponentForField(String tabId, String dataArrayName, String fieldName) {

        // The key is optional tab id plus separator, then optional array name plus separator, then
        // the field name. For tab "t1", array "items" and field "qty" it is "t1" +
        // TAB_SECTION_SEPARATOR + "items" + DATA_LIST_SEPARATOR + "qty"; with both null it is just
        // "qty".
        String lkey = "" + (tabId != null? tabId + FormComponent.TAB_SECTION_SEPARATOR : "");
        lkey += (dataArrayName != null ? dataArrayName + FormComponent.DATA_LIST_SEPARATOR : "") + fieldName;
        return formFieldToComponentMap.get(lkey);
    }

    /**
     * Takes an already composed key, such as one from the three-argument overload's scheme.
     */
    public FormComponent getFormComponentForField(String lkey) {
        return formFieldToComponentMap.get(lkey);
    }

    public List<String> getDuplicatedFieldNames() {
        return duplicatedFieldNames;
    }

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    public List<FormTab> getFormTabs() {
        return formTabs;
    }

    public FormTab getFormTab(String tabId) {
        if(formTabs != null) {
            for (FormTab tab : formTabs) {
                if(tab.getTabId().equals(tabId)) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * An image size set on this definition wins. Otherwise the customer definition's size is used,
     * and the default applies when reading it throws or it is null.
     */
    public Integer getImageSize() {
        
        if (imageSize == null) {
            FormDefinitionManager definitionManager = InputHoundApplication.getInstance();
            CustomerDefinition customerDef = null;
            try {
                customerDef = definitionManager.getCustomerDefinition();
            } catch (Exception e) {
                Log.e(LogTags.logTag, "Unable to read customer Definition", e);
                return CustomerDefinition.DEFAULT_IMAGE_SIZE;  // default size
            }

            return customerDef != null ? customerDef.getImageSize() : CustomerDefinition.DEFAULT_IMAGE_SIZE;
        }
        return imageSize;
    }

    public String getTextColor() {
        return textColor;
    }

    public Integer getTextSize() {
        return textSize;
    }

    /**
     * Checks that the summary and body agree on tabs (fatal otherwise) and warns for each listing
     * field with no matching component. The listing field name is used as the whole key, so it
     * must match without tab or array prefixes. This needs the field map to be built.
     */
    public void validateDefinition() {
        if (formSummaryDefinition != null) {
            if(formSummaryDefinition.hasTabs() != hasTabs()) {
                formDefinition.addFatalError("hasTabs attribute error");
            }
            for (ListingField listingField : formSummaryDefinition.getListingDefinition().getListingComponents()) {
                String fieldName = listingField.getDataFieldName();
                FormComponent formComponent = getFormComponentForField(fieldName);
                if (formComponent == null) {
                    formDefinition.addNonFatalError("Missing listingDefinition field: " + fieldName);
                }
            }
        }
    }

    public String getFormLabel() {
        return formSummaryDefinition.getFormLabel();
    }

    public Integer getLayoutWeight(boolean label) {
        return label ? labelLayoutWeight : valueLayoutWeight;
    }

    /**
     * Returns the first text field with a non-empty parent option list, in the map's iteration
     * order, or null when there is none.
     */
    public TextField getParentLabelField() {
        for (String lkey : formFieldToComponentMap.keySet()) {
            FormComponent component = formFieldToComponentMap.get(lkey);
            if (component instanceof TextField) {
                TextField tf = (TextField) component;
                if(!TextUtils.isEmpty(tf.getParentOptionList())) {
                    return tf;
                }
            }
        }
        return null;
    }

    /**
     * Clears the cached options of every option group bound to the named list, so they are loaded
     * again on next use.
     */
    public void clearOptionsList(String optionListName) {
        for (String lkey : formFieldToComponentMap.keySet()) {
            FormComponent component = formFieldToComponentMap.get(lkey);
            if (component instanceof OptionGroup) {
                OptionGroup optionGroup = (OptionGroup)component;
                if(optionListName.equals(optionGroup.getOptionListName())) {
                    optionGroup.clearOptions();
                }
            }
        }
    }

}
