/*
 * Models a form row read from a Simple XML "Row" element. It holds optional columns, nested rows
 * and a field list, plus nullable fixed-length, create-limit and layout attributes that read as
 * false, false and list when absent. The copy constructor builds a row for one instance from a
 * template row. It swaps the prefix token in the data array name, copies the flags and recursively
 * copies nested rows. As a Comparator, rows order by component id and then by row index.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldList;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Row")
public class RowDefinition extends FieldCollectionDefinition implements Comparator<RowDefinition> {
    private static final long serialVersionUID = 0x1;

    /**
     * How the row's entries are laid out; getLayoutFormat reports list when the attribute is
     * absent.
     */
    public enum ListLayoutFormat {
        list,
        table
    }

    /**
     * Kept as a nullable Boolean so an absent attribute stays null; isFixedLength treats null as
     * false.
     */
    @Attribute(required = false)
    private Boolean fixedLength = null;

    @Attribute(required = false)
    private Boolean createLimit = null;

    @Attribute(required = false)
    private ListLayoutFormat layoutFormat = null;

    @Attribute(required = false)
    private String dataArrayName;

    @ElementList(inline = true, required = false)
    private List<ColumnDefinition> columns;

    @ElementList(inline = true, required = false)
    private List<RowDefinition> rows;

    @Element(name = "FieldList", required = false)
    private FormRowFieldList rowFieldList;

    /**
     * Not an XML attribute. It is set only by the copy constructor or setRowIndex, and compare
     * uses it as the tie-breaker after the component id.
     */
    private int rowIndex;

    public RowDefinition() {
    }

    public RowDefinition(int componentId, FormTab parentTab, RowDefinition cloneRow, int rowIndex, FormRowFieldRow currentRow) {
        super(componentId, parentTab, cloneRow, currentRow);
        this.rowIndex = rowIndex;

        // A null name stays null. Otherwise every occurrence of FORM_DEF_PREFIX_TOKEN is replaced
        // with currentRow's prefix, so each copy names its own data array.
        if (cloneRow.dataArrayName != null) {
            this.dataArrayName = cloneRow.dataArrayName.replace(FormComponent.FORM_DEF_PREFIX_TOKEN, currentRow.getPrefix());
        } else {
            this.dataArrayName = null;
        }

        this.fixedLength = cloneRow.fixedLength;
        this.createLimit = cloneRow.createLimit;
        this.layoutFormat = cloneRow.layoutFormat;

        // Nested rows are copied through this same constructor. Each child gets this row's
        // componentId and tab, and its own component id as its row index. With no template rows,
        // rows stays null.
        if (cloneRow.rows != null) {
            this.rows = new ArrayList<>(cloneRow.rows.size());
            for (RowDefinition row : cloneRow.rows) {
                this.rows.add(new RowDefinition(componentId, parentTab, row, row.getComponentId(), currentRow));
            }
        }

    }

    public String getDataArrayName() {
        return dataArrayName;
    }

    public boolean isFixedLength() {
        return fixedLength != null && fixedLength;
    }

    public List<RowDefinition> getRows() {
        return rows;
    }

    public void setRows(List<RowDefinition> rows) {
        this.rows = rows;
    }

    public FormRowFieldList getRowFieldList() {
        return rowFieldList;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public List<ColumnDefinition> getColumns() {
        return columns;
    }

    @Override
    public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String containingListName) {
    }

    @Override
    public int compare(RowDefinition leftOperand, RowDefinition rightOperand) {
        // Starts at -1 and changes only when the left row is not smaller. Ids 3 vs 5 give -1 and 5
        // vs 3 give 1. Equal ids fall through to rowIndex, where 4 vs 4 gives 0 and 4 vs 2 gives
        // 1.
        int result = -1;
        if (leftOperand.getComponentId() >= rightOperand.getComponentId()) {
            if (leftOperand.getComponentId() > rightOperand.getComponentId()) {
                result = 1;
            } else if (leftOperand.rowIndex >= rightOperand.rowIndex) {
                result = leftOperand.rowIndex > rightOperand.rowIndex ? 1 : 0;
            }
        }
        return result;
    }

    public ListLayoutFormat getLayoutFormat() {
        // A null attribute means list.
        return layoutFormat == null ? ListLayoutFormat.list : layoutFormat;
    }

    public boolean isTableFormat() {
        return getLayoutFormat() == ListLayoutFormat.table;
    }

    public boolean isCreateLimit() {
        return createLimit != null && createLimit;
    }

}
