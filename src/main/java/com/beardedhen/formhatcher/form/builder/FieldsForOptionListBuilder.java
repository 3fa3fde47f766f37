/*
 * Collects the full data field names of text fields bound to one option list, by running the
 * instance walk with every other hook left empty. Names are gathered in walk order with duplicates
 * skipped, and are read afterwards through getOptionListFieldNames.
 */
package com.beardedhen.formhatcher.form.builder;

import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;

import java.util.ArrayList;
import java.util.List;

public class FieldsForOptionListBuilder extends BaseInstanceBuilder {

    private String optionListName;

    private List<String> optionListFieldNames;

    public FieldsForOptionListBuilder(String optionListName) {
        this.optionListName = optionListName;
        optionListFieldNames = new ArrayList<>();
    }

    /**
     * With this constructor optionListName stays null, so the equals test in buildComponent fails
     * and no names are collected.
     */
    public FieldsForOptionListBuilder() {
        optionListFieldNames = new ArrayList<>();
    }

    @Override
    protected void preBuildForm() {
    }

    @Override
    protected void postBuildForm() {
    }

    @Override
    protected void preBuildTab(FormTab formTab, boolean firstTab) {
    }

    @Override
    protected void preBuildRowContainer() {
    }

    @Override
    protected void postBuildRowContainer() {
    }

    @Override
    protected void buildRowContainer(FormTab formTab, RowDefinition row) {
    }

    /**
     * Left empty, so fields inside list rows are never reached, because the walk hands list rows
     * only to this method.
     */
    @Override
    protected void addFormRow(FormTab formTab, RowDefinition row, long index, boolean lastRow) {
    }

    @Override
    protected boolean preBuildComponents(RowDefinition row) {
        // Returning true lets the walk visit the components of every row.
        return true;
    }

    @Override
    protected void buildComponent(RowComponent rowComponent, Long listIndex, int indexComponent,
                                  boolean lastComponent) {
        if(rowComponent instanceof TextField) {
            TextField field = (TextField)rowComponent;
            String optionName = field.getOptionListName();
            if(!TextUtils.isEmpty(optionName) && optionName.equals(optionListName)) {
                // listIndex is the null the walk started with, since list rows are never expanded
                // here.
                String fieldName = field.getFullDataFieldName(listIndex);
                if(!optionListFieldNames.contains(fieldName)) {
                    optionListFieldNames.add(fieldName);
                }
            }
        }
    }

    @Override
    protected void postBuildComponents(RowDefinition row) {
    }

    @Override
    protected void preBuildColumnContainer() {
    }

    @Override
    protected void postBuildColumnContainer() {
    }

    public String[] getOptionListFieldNames() {
        // Returns null rather than an empty array when no field matched.
        return optionListFieldNames.size() > 0 ? optionListFieldNames.toArray(new String[]{}) : null;
    }
}
