/*
 * An option entry with a label and a value, stored in the OptionListItem table by ORMLite and read
 * from Option XML elements by Simple XML. Items read from XML get their list name afterwards
 * through setOptionListName. The generated flag separates items built in code by the two-argument
 * constructor from items that carry a parent value. Equality and hashing use only the value, so
 * items with the same value count as one whatever their label or list.
 */
package com.beardedhen.formhatcher.db;

import com.beardedhen.common.util.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "OptionListItem")
@Root(name = "Option")
public class OptionListItem implements Serializable {

    /**
     * These names must match the columnName of the annotated fields below, because the Dao builds
     * its queries and raw SQL from them.
     */
    public static final String ID_COLOUMN = "id";
    public static final String VALUE_COLOUMN = "value";
    public static final String OPTION_LIST_NAME_COLOUMN = "optionListName";
    public static final String PARENT_LIST_ITEM_VALUE_COLOUMN = "parentListItemValue";
    public static final String GENERATED_ITEM_COLOUMN = "generatedItem";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = ID_COLOUMN, generatedId = true)
    private int id;

    @DatabaseField
    @Attribute
    private String label;

    @DatabaseField(columnName = VALUE_COLOUMN)
    @Attribute
    private String value;

    @DatabaseField(columnName = PARENT_LIST_ITEM_VALUE_COLOUMN, canBeNull = true)
    @Attribute(required=false)
    private String parentListItemValue;

    /**
     * Not mapped from XML, so it stays null until setOptionListName is called.
     */
    @DatabaseField(columnName = OPTION_LIST_NAME_COLOUMN)
    private String optionListName;

    /**
     * No XML attribute maps this flag, so items built by the no-argument constructor keep the
     * boolean default false.
     */
    @DatabaseField(columnName = GENERATED_ITEM_COLOUMN)
    private boolean generatedItem;

    public OptionListItem() {
        // needed by ormlite
    }

    public OptionListItem(String parentListItemValue, String label, String value) {
        this.label = label;
        this.value = value;
        this.parentListItemValue = parentListItemValue;
        this.generatedItem = false;
    }

    /**
     * Creates a generated item with no parent value and generatedItem true, which makes it a
     * candidate for the Dao's cleanup of unused generated options.
     */
    public OptionListItem(String label, String value) {
        this.label = label;
        this.value = value;
        this.parentListItemValue = null;
        this.generatedItem = true;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getParentListItemValue() {
        return parentListItemValue;
    }

    public String getOptionListName() {
        return optionListName;
    }

    public void setOptionListName(String optionListName) {
        this.optionListName = optionListName;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Only value is compared; label, parent, list name and id are ignored, so items from different
     * lists that share a value are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof OptionListItem)) {
            return false;
        } else {
            OptionListItem compareTo = (OptionListItem)obj;
            return StringUtils.equal(value, compareTo.value);
        }
    }

    @Override
    public int hashCode() {
        // by value, as equals
        return value == null ? 0 : value.hashCode();
    }
}
