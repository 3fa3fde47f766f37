/*
 * Maps a FieldRow element: a required prefix attribute and any number of inline Field children.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One stamped copy of a template: "##" in the copy's names becomes the prefix, and "#name" in its
 * labels becomes the value of the field of that name.
 */
@Root(name = "FieldRow")
public class FormRowFieldRow implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String prefix;

    @ElementList(inline = true, required = false)
    private List<FormRowField> fields;

    public String getPrefix() {
        return prefix;
    }

    public List<FormRowField> getFields() {
        // A FieldRow with no Field children leaves this null after parsing. An empty list is put
        // in once and kept, so callers can iterate without a null check.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }
}
