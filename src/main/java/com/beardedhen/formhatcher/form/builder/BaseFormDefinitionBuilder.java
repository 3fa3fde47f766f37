/*
 * Walks a form definition's rows and hands each leaf component to a subclass, calling preBuildForm
 * and postBuildForm around every tab. build stores the definition and its body in fields that the
 * subclass hooks can read. It then visits each tab in order, or the whole body once when the form
 * has no tabs.
 */
package com.beardedhen.formhatcher.form.builder;

import com.beardedhen.formhatcher.form.FormBodyDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.util.List;

public abstract class BaseFormDefinitionBuilder {

    protected FormBodyDefinition formBodyDefinition;

    protected FormDefinition formDefinition;

    public void build(FormDefinition formDefinition) throws Exception {

        this.formDefinition = formDefinition;
        this.formBodyDefinition = formDefinition.getFormBodyDefinition();

        if (formDefinition.hasTabs()) {
            for (FormTab formTab : formBodyDefinition.getFormTabs()) {
                buildTab(formTab);
            }
        } else {
            // Passing null makes buildTab use the body's full row list.
            buildTab(null);
        }
    }

    /**
     * build tab.
     *
     * @param formTab - null in case of no tabs
     */
    private void buildTab(FormTab formTab) {
        List<RowDefinition> rows;

        if (formTab != null) {
            rows = formBodyDefinition.getRows(formTab.getTabId());
        } else {
            rows = formBodyDefinition.getRows();
        }

        // The pre and post hooks run once per tab, not once per form, so a form with three tabs
        // calls each of them three times.
        preBuildForm();
        buildRows(formTab, rows);
        postBuildForm();
    }


    protected abstract void preBuildForm();

    protected abstract void postBuildForm();


    protected void buildRows(FormTab formTab, List<RowDefinition> rows) {

        for (RowDefinition row : rows) {

            // in case of sub row - build it
            if (row.getRows() != null) {
                buildRows(formTab, row.getRows());
            } else {

                // build components
                if (row.getComponents() != null) {
                    List<RowComponent> rowComponents = row.getComponents();
                    if (rowComponents != null) {
                        for (RowComponent component : rowComponents) {
                            // Columns are unwrapped one level, and each of their items is cast to
                            // FormComponent like plain row items.
                            if (component instanceof ColumnDefinition) {
                                List<RowComponent> columnComponents = ((ColumnDefinition) component)
                                        .getComponents();
                                for (RowComponent columnComponent : columnComponents) {
                                    buildComponent((FormComponent) columnComponent);
                                }
                            } else {
                                buildComponent((FormComponent) component);
                            }
                        }
                    }
                }
            }
        }
    }

    protected abstract void buildComponent(FormComponent component);

}
