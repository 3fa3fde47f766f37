/*
 * Holds a named set of options in two forms: a database row keyed by name, and an XML element
 * parsed by Simple where each inline child becomes an OptionListItem. Items are only read and
 * changed through getOptions, which creates the list when a parse or constructor left it null, so
 * the add and remove helpers never see null.
 */
package com.beardedhen.formhatcher.db;

import com.beardedhen.common.util.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named list of options: a database row (the items are stored in OptionListItem) and an
 * <OptionList name=".."> element holding inline <Option> elements in a definition.
 */
@DatabaseTable(tableName = "OptionList")
@Root(name = "OptionList")
public class OptionList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constant keeps its spelling as is and names the primary key column.
     */
    public static final String NAME_COLOUMN = "name";

    @DatabaseField(columnName = NAME_COLOUMN, id = true)
    @Attribute
    private String name;

    /**
     * inline means the items are direct children with no wrapper element. required = false allows
     * a list with none, which leaves the field null until getOptions runs.
     */
    @ElementList(inline = true, required = false)
    private List<OptionListItem> options;

    public OptionList() {
        // needed by ormlite and simple
    }

    /**
     * The list given is kept as is, not copied, so the caller's changes show here.
     */
    public OptionList(String name, List<OptionListItem> options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null: a list parsed without options gets an empty one.
     */
    public List<OptionListItem> getOptions() {
        if (options == null) {
            options = new ArrayList<OptionListItem>();
        }
        return options;
    }

    public void addOptions(List<OptionListItem> items) {
        getOptions().addAll(items);
    }

    public void addOptionIfNotExists(OptionListItem item) {
        // Duplicates are judged by OptionListItem.equals. getOptions has already created the list,
        // so options is not null on the next line.
        if (!getOptions().contains(item)) {
            options.add(item);
        }
    }

    /**
     * Removes every item whose value equals the one given, not just the first. A null value
     * removes items whose value is null.
     */
    public void clearOptionWithValue(String value) {
        Iterator<OptionListItem> iterator = getOptions().iterator();
        while (iterator.hasNext()) {
            OptionListItem item = iterator.next();
            if (StringUtils.equal(value, item.getValue())) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping.
                iterator.remove();
            }
        }
    }
}
