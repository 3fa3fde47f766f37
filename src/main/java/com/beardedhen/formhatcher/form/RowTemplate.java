/*
 * Maps a RowTemplate element: a required name attribute and exactly one required Row child, parsed
 * as a RowDefinition.
 */
package com.beardedhen.formhatcher.form;

import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A named row that a FieldList stamps once per FieldRow.
 */
@Root(name = "RowTemplate")
public class RowTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A FieldList's templateName refers to this value.
     */
    @Attribute
    private String name;

    @Element(name = "Row")
    private RowDefinition row;

    public String getName() {
        return name;
    }

    public RowDefinition getRow() {
        return row;
    }
}
