/*
 * Non-strict, so any attributes or children of a Rule element are skipped during parsing instead
 * of failing it.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * An entry of the Rules list. Its content is not read by the app.
 */
@Root(name = "Rule", strict = false)
public class RuleDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
}
