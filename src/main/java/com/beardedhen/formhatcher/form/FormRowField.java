/*
 * Holds one name and one value read from the attributes of a Field element. Both attributes are
 * required, so a Field missing either fails to parse.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A name/value pair of a FieldRow; "#name" in a copied label is replaced by the value.
 */
@Root(name = "Field")
public class FormRowField implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String name;

    @Attribute
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
