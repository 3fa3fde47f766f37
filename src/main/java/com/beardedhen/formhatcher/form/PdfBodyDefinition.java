/*
 * Holds the optional inline list of ReportParameters and picks the set that applies.
 * getDefaultReportParameters returns the first entry flagged for all pages. getReportParameters
 * sorts first, so its choice rests on ReportParameters' ordering, and the first match wins.
 */
package com.beardedhen.formhatcher.form;

import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The PdfDefinition body: page parameters (headers, footers, margins), and optionally its own
 * rows or tabs; without them the app body's rows are reused.
 */
@Root(strict = false)
public class PdfBodyDefinition extends FormBodyDefinition
{
	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, required = false)
	private List<ReportParameters> reportParameters;

	/**
	 * @return the parameters that apply to all pages, or null.
	 */
	public ReportParameters getDefaultReportParameters()
	{
		if (reportParameters != null)
		{
			for (ReportParameters parameters : reportParameters)
			{
				if (parameters.isAll())
				{
					return parameters;
				}
			}
		}
		return null;
	}

	/**
	 * @return the most specific parameters (first, odd, even, then all) that match the page, or null.
	 */
	public ReportParameters getReportParameters(final int pageNo)
	{
		if (reportParameters != null)
		{
			// The stored list is sorted in place. After any page lookup, the default lookup scans
			// in the sorted order too.
			Collections.sort(reportParameters);
			for (ReportParameters parameters : reportParameters)
			{
				if (parameters.matchesPage(pageNo))
				{
					return parameters;
				}
			}
		}
		return null;
	}
}
