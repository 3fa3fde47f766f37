/*
 * Maps a FormTab element: a required tabId, an optional label and data section name, and inline
 * Row children.
 */
package com.beardedhen.formhatcher.form;

import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One tab of a tabbed form. Its field names are prefixed with "tabId-"; dataSectionName names the
 * section the tab's fields are uploaded under.
 */
@Root(name = "FormTab")
public class FormTab implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only required attribute. A FormTab without it fails to parse.
     */
    @Attribute
    private String tabId;

    @Attribute(required = false)
    private String tabLabel;

    @Attribute(required = false)
    private String dataSectionName;

    /**
     * Optional, so a tab with no rows leaves this null and getRows returns null, not an empty
     * list. Code that expands templates must check for null.
     */
    @ElementList(inline = true, required = false)
    private List<RowDefinition> rows;

    public String getTabId() {
        return tabId;
    }

    public String getTabLabel() {
        return tabLabel;
    }

    public String getDataSectionName() {
        return dataSectionName;
    }

    /**
     * The live list: templates are expanded in it in place.
     */
    public List<RowDefinition> getRows() {
        return rows;
    }
}
