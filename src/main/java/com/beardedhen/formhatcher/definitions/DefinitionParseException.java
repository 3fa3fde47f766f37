/*
 * Carries only a cause. The Throwable(cause) constructor derives its message from that cause.
 */
package com.beardedhen.formhatcher.definitions;

/**
 * DefinitionParseException is used when a customer definition can not be parsed
 */
public class DefinitionParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DefinitionParseException(Throwable e) {
		super(e);
	}
}
