/*
 * A mutable holder pairing a field name and its value with a report level. All three can be
 * changed after construction.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.attributes.ReportLevel;

import java.io.Serializable;

/**
 * A field's name and stored value as a view edits it, with the report level its value gives.
 */
public class ComponentValueField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String fieldValue;
	/**
	 * The constructor never sets this, so a field stays at NO_PROBLEM until setReportLevel is
	 * called.
	 */
	private ReportLevel reportLevel = ReportLevel.NO_PROBLEM;

	public ComponentValueField(String fieldName, String fieldValue) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public ReportLevel getReportLevel() {
		return reportLevel;
	}

	public void setReportLevel(ReportLevel reportLevel) {
		this.reportLevel = reportLevel;
	}
}
