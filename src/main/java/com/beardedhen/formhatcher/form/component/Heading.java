/*
 * A FreeText read from a Heading XML element, with an optional reportPageBreak flag that reads as
 * false when absent. Unlike FreeText it is not justified unless set. Copying runs the inherited
 * FreeText copy and then takes the flag, only when the source is a Heading.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Heading")
public class Heading extends FreeText implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	protected Boolean reportPageBreak;

	public boolean getReportPageBreak() {
		return reportPageBreak == null ? false : reportPageBreak.booleanValue();
	}

	@Override
	public boolean isJustified() {
		return justified != null ? justified : false;
	}

	@Override
	protected void copyComponent(RowComponent instance, FormRowFieldRow formRowFieldItem) {
		Heading heading = null;
		if (instance instanceof Heading) {
			heading = (Heading) instance;
		}

		if (heading != null) {
			super.copyComponent(instance, formRowFieldItem);
			reportPageBreak = heading.reportPageBreak;
		}
	}
}
