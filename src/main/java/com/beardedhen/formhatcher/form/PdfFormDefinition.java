package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.FileNotFoundException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PdfFormDefinition extends FormDefinition
{
	private static final long serialVersionUID = 1L;
	
	/** Optional PDF body definition. */
	@Element(name = "PdfDefinition", required = false)
	private PdfBodyDefinition pdfBodyDefinition;
	
	
	@Override
	public FormBodyDefinition getFormBodyDefinition()
	{
		// The body is loaded lazily and then cached. If loading fails it stays null, so the next
		// call tries again.
		if (formBodyDefinition == null)
		{
			// Load the body definition of the app form with the same label.
			try
			{
				formBodyDefinition = InputHoundApplication.getInstance().loadAppFormDefinition(getFormLabel()).getFormBodyDefinition();
			}
			catch (FileNotFoundException e)
			{
				Log.e(LogTags.logTag, "Failed to get App Form def for " + getFormLabel(), e);
			}
			catch (FormDefinitionManager.DefinitionException e1)
			{
				Log.e(LogTags.logTag, "Failed to get App Form def for " + getFormLabel(), e1);
			}
			
			// Use the PDF body, sharing the row definitions of the loaded body.
			if (pdfBodyDefinition != null)
			{
				// The PDF body takes the row definitions of the loaded app body, which may be null
				// after a failure. From then on it replaces that body in the cache.
				pdfBodyDefinition.reuseRowDefinitions(formBodyDefinition);
				formBodyDefinition = pdfBodyDefinition;
			}
		}
		return formBodyDefinition;
	}
	
	public void initialise(final Context context, final FormSummaryDefinition formSummaryDefinition)
	{
		super.initialiseComponents(context, formSummaryDefinition, false);
	}
	
	
	/**
	 * Get the default Report parameters for Footer info, General breaks etc.
	 * @return Default Report parameters.
	 */
	public ReportParameters getDefaultReportParameters()
	{
		// Null when the definition has no PdfDefinition element.
		return (pdfBodyDefinition == null ? null : pdfBodyDefinition.getDefaultReportParameters() );
	}
	
	
	/**
	 * Get the Report parameters for a Specific Page.
	 * @param pageNo							The Page to get parameters for.
	 * @return Get theReport parameters for a given page.
	 */
	public ReportParameters getReportParameters(final int pageNo)
	{
		return (pdfBodyDefinition == null ? null : pdfBodyDefinition.getReportParameters(pageNo) );
	}


	@Override
	public void validateDefinition()
	{
		super.validateDefinition();
	}

	@Override
	public String getGuidanceNotes(String dataFieldName, String optionValue)
	{
		// No guidance for PDF documents
		return null;
	}
}
