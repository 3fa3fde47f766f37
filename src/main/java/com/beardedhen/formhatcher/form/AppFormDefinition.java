/*
 * Binds the AppDefinition element as the form body. Guidance notes, the QR code format and tab
 * wizard queries are passed straight to it. initialise runs FormDefinition's shared component
 * setup with the flag set to true.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The app's reading of a form definition document: its AppDefinition body, with the styles and
 * rules parsed by FormDefinition. Other parts of the document are ignored.
 */
@Root(strict = false)
public class AppFormDefinition extends FormDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * Required by default, so a document without AppDefinition fails to parse, and the delegating
	 * methods never meet a null body after a successful parse.
	 */
	@Element(name = "AppDefinition")
	private AppBodyDefinition appBodyDefinition;

	@Override
	public FormBodyDefinition getFormBodyDefinition()
	{
		return appBodyDefinition;
	}

	public void initialise(final Context context, final FormSummaryDefinition formSummaryDefinition)
	{
		super.initialiseComponents(context, formSummaryDefinition, true);
	}

	@Override
	public String getGuidanceNotes(String dataFieldName, String value)
	{
		return appBodyDefinition.getGuidanceNotes(dataFieldName, value);
	}

	public boolean hasGuidanceNotes()
	{
		return appBodyDefinition.hasGuidanceNotes();
	}

	public String getQrCodeFormat()
	{
		return appBodyDefinition.getQrCodeFormat();
	}

	public boolean hasTabWizard()
	{
		return appBodyDefinition.hasTabWizard();
	}
}
