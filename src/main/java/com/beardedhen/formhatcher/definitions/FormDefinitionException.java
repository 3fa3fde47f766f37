/*
 * A checked wrapper holding only a cause, whose message comes from the cause's toString.
 */
package com.beardedhen.formhatcher.definitions;

/**
 * FormDefinitionException is used when a form definition (summary, app or pdf part) can not be
 * parsed
 */
public class FormDefinitionException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormDefinitionException(Throwable e) {
		super(e);
	}
}
