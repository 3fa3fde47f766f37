package com.beardedhen.formhatcher.definitions;

/**
 * FormException is used for indicating that something is wrong on the form
 */
public class FormException extends Exception {

	/**
	 * Exception is Serializable, so it carries a fixed version id.
	 */
	private static final long serialVersionUID = 1L;

	public FormException(String message, Throwable e) {
		super(message, e);
	}

	public FormException(String message) {
		super(message);
	}

	public FormException(Throwable e) {
		super(e);
	}
}
