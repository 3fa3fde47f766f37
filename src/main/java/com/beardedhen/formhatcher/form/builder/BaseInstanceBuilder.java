/*
 * Walks a form instance's definition tab by tab and drives abstract hooks for forms, list
 * containers, columns and components, so subclasses can render or inspect the instance. It also
 * works out editability from the definition's create section. A new instance stops at the
 * create-limit row, while an existing one starts read-only and regains the caller's editable flag
 * once that row is reached. State shared across the walk lives in fields: the instance, the
 * current editable flag, the list being built and whether the create limit has been passed.
 */
package com.beardedhen.formhatcher.form.builder;

import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormBodyDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseInstanceBuilder {

    protected FormInstance formInstance;

    protected boolean editable;

    private Map<String, Long> listNextIndex = new HashMap<>();

    protected String currentListName = "";

    /**
     * Set when a create-limit row is met and never cleared by this class, so it stays true for
     * later tabs and later build calls on the same object.
     */
    private boolean isCreateSectionPassed = false;

    private boolean originalEditableValue = false;

    public void build(FormInstance formInstance, boolean editable) throws Exception {

        if (formInstance.getDefinition().hasTabs()) {

            boolean firstTab = true;

            for (FormTab formTab : formInstance.getDefinition().getFormTabs()) {

                // preBuildTab runs before each tab's walk and learns whether it is the first tab.
                preBuildTab(formTab, firstTab);

                build(formInstance, editable, formTab);

                firstTab = false;
            }
        } else {
            build(formInstance, editable, null);
        }
    }

    /**
     * build created instance.
     *
     * @param formTab - null in case of form without tabs
     */
    public void build(FormInstance formInstance, boolean editable, FormTab formTab) {

        this.formInstance = formInstance;
        originalEditableValue = editable;
        // An existing instance of a form with a create section starts read-only. For example, a
        // saved instance built with editable true gets false here until buildRows reaches the
        // create-limit row.
        this.editable = editable && (formInstance.isNew() || !formInstance.getDefinition()
                .hasCreateSection());

        // build definition as new instance
        FormDefinition formDefinition = formInstance.getDefinition();
        FormBodyDefinition formBodyDef = formDefinition.getFormBodyDefinition();

        // With no body rows, nothing is built and none of the hooks run.
        if (formDefinition == null || formBodyDef.getRows() == null) {
            return;
        }

        List<RowDefinition> rows;

        if (formTab != null) {
            rows = formBodyDef.getRows(formTab.getTabId());
        } else {
            rows = formBodyDef.getRows();
        }

        preBuildForm();
        buildRows(formTab, rows, null);
        postBuildForm();
    }


    protected abstract void preBuildForm();

    protected abstract void postBuildForm();

    protected abstract void postBuildRowContainer();

    protected abstract void postBuildColumnContainer();

    protected abstract void postBuildComponents(RowDefinition row);

    protected abstract void buildComponent(RowComponent rowComponent, Long listIndex,
                                           int indexComponent, boolean lastComponent);

    protected abstract boolean preBuildComponents(RowDefinition row);

    protected abstract void preBuildColumnContainer();

    protected abstract void preBuildRowContainer();

    protected abstract void preBuildTab(FormTab formTab, boolean firstTab) throws Exception;

    protected abstract void buildRowContainer(FormTab formTab, RowDefinition row);

    protected abstract void addFormRow(FormTab formTab, RowDefinition row, long index,
                                       boolean lastRow);

    protected void buildRows(FormTab formTab, List<RowDefinition> rows, Long listIndex) {
        final boolean hasCreateSection = formInstance.getDefinition().hasCreateSection();

        for (RowDefinition row : rows) {
            if (row.isCreateLimit()) {
                // The flag is set before the check below, so for a new instance the create-limit
                // row itself is skipped. Because the flag persists, every row and tab after it is
                // skipped too.
                isCreateSectionPassed = true;
            }
            // create section limit reached for a new instance
            if (formInstance.isNew() && isCreateSectionPassed) {
                break;
            }

            // resolving editable view when we have create section
            if (hasCreateSection && !formInstance.isNew() && isCreateSectionPassed) {
                editable = originalEditableValue;
            }

            // in case of sub row - build it
            if (row.getRows() != null && row.getRows().size() > 0) {
                // if row is the list - we need to prepare row container
                // if row is not a list - it's fine just process subrows
                if (!TextUtils.isEmpty(row.getDataArrayName())) {
                    // For a list row, only the container hooks and one addFormRow call per stored
                    // element run; its sub rows are not walked here. For a list holding 3
                    // elements, addFormRow gets indexes 0, 1 and 2, each with lastRow false.
                    preBuildRowContainer();
                    currentListName = row.getDataArrayName();

                    // Build the row container
                    buildRowContainer(formTab, row);

                    // get number of rows we have in list
                    long numberOfElements = formInstance
                            .getDataListSize(formTab, currentListName);

                    // store the list size as the next index of the list
                    listNextIndex.put(currentListName, numberOfElements);

                    // build rows if we have gotten some data
                    for (int i = 0; i < numberOfElements; i++) {
                        addFormRow(formTab, row, i, false);
                    }

                    postBuildRowContainer();
                    // Reset so that rows after the list see no current list name.
                    currentListName = "";
                } else {
                    buildRows(formTab, row.getRows(), listIndex);
                }
            } else {
                // build components
                if (row.getComponents() != null && preBuildComponents(row)) {
                    List<RowComponent> rowComponents = row.getComponents();
                    for (int i = 0; i < rowComponents.size(); i++) {
                        RowComponent component = rowComponents.get(i);
                        if (component instanceof ColumnDefinition) {
                            ColumnDefinition column = (ColumnDefinition) component;
                            preBuildColumnContainer();
                            List<RowComponent> columnComponents = column.getComponents();
                            for (int j = 0; j < columnComponents.size(); j++) {
                                // Indexes restart at 0 inside each column, and lastComponent marks
                                // the final item of that column rather than of the row.
                                buildComponent(columnComponents.get(j), listIndex, j,
                                        j == columnComponents.size() - 1);
                            }
                            postBuildColumnContainer();
                        } else {
                            buildComponent(component, listIndex, i, i == rowComponents.size() - 1);
                        }
                    }
                    postBuildComponents(row);
                }
            }
        }
    }


}
