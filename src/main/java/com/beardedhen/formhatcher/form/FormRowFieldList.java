/*
 * Maps a FieldList element: a required templateName attribute and its FieldRow children, read
 * inline with no wrapping element.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The FieldList element of a row: the row is replaced by one copy of the named template per
 * FieldRow.
 */
@Root(name = "FieldList")
public class FormRowFieldList implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String templateName;

    /**
     * Required, unlike the fields of FormRowFieldRow. The getter returns this live list, not a
     * copy.
     */
    @ElementList(inline = true)
    private List<FormRowFieldRow> formFieldRows;

    public String getTemplateName() {
        return templateName;
    }

    public List<FormRowFieldRow> getFormFieldRows() {
        return formFieldRows;
    }
}
