package com.beardedhen.formhatcher.form;

import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReportParameter")
public class ReportParameters 
	implements 
		Serializable,
		Comparable<ReportParameters>
{
	private static final long serialVersionUID = 1L;

	private enum PageRange
	{
		FIRST("first"),			// First Page Only
		ODD("odd"),				// All Odd Pages (1,3,5,7,9...)
		EVEN("even"),			// All Even Pages (2,4,6,8,10...)
		ALL("all");				// All Pages
		
		private String token;
		
		private PageRange(final String strToken)
		{
			token = strToken;
		}
		
		String getToken()
		{
			return token;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Attribute handling.
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@Attribute(required = false)
	private Integer margin;
	
	@Attribute(required = false)
	private Integer footerMargin;
	
	@Attribute(required = false)
	private Integer headerMargin;

		
	@Override
	public int compareTo(final ReportParameters reportParameters)
	{

		int cto = 0;
		// Sorts by PageRange declaration order: FIRST, ODD, EVEN, ALL. The narrowest rules come
		// first and ALL comes last.
		if (reportParameters.parsedPageRange.ordinal() < parsedPageRange.ordinal())
			cto = 1;
		else if (reportParameters.parsedPageRange.ordinal() > parsedPageRange.ordinal())
			cto = -1;
		return cto;
	}
	
	
	/**
	 * Does the specified page match the Rule's page selection.
	 * @param pageNo							Page Number.
	 * @return Does this Rule apply for the given page?
	 */
	public boolean matchesPage(final int pageNo)
	{
		// Pages are numbered from 1. Page 3 matches ODD and ALL, but not FIRST or EVEN. The result
		// is false when no known page range was set.
		boolean matches = false;
		if (parsedPageRange != null)
		{
			switch (parsedPageRange)
			{
				case ALL:
					matches = true;
					break;
				case EVEN:
					matches = (pageNo % 2 == 0);
					break;
					
				case FIRST:
					matches = (pageNo == 1);
					break;
					
				case ODD:
					matches = (pageNo % 2 == 1);
					break;
			}
		}
		return matches;
	}
	
	
	/**
	 * Whether All Pages match this rule.
	 * @return Matches all pages Flag.
	 */
	public boolean isAll()
	{
		return (parsedPageRange == PageRange.ALL);
	}
	
	
	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}
	
	
	private String pageRange;
	private PageRange parsedPageRange;
	
	@Attribute
	public void setPageRange(final String newPageRange)
	{
		// Tokens match case-sensitively. An unknown token is logged and kept as raw text, but
		// parsedPageRange is not set from it.
		pageRange = newPageRange;
		
		// Parse Enum.
		boolean found = false;
		for (PageRange pr : PageRange.values())
		{
			if (pr.getToken().equals(newPageRange))
			{
				found = true;
				parsedPageRange = pr;
				break;
			}
		}
		if (! found)
		{
			Log.e(LogTags.logTag, "Invalid page range enum:" + newPageRange);
		}
	}
	
	
	/**
	 * This getter is paired with the annotated setter so Simple XML can read and write the
	 * attribute.
	 */
	@Attribute
	public String getPageRange()
	{
		return pageRange;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Child Element handling.
	/////////////////////////////////////////////////////////////////////////////////////////////
	@ElementList(inline = true, required = false)	
	private List<ReportTextBlockParameters> textBlocks;
	

	// Getters
	public Integer getHeaderMargin()
	{
		return headerMargin;
	}


	public Integer getFooterMargin()
	{
		return footerMargin;
	}


	public Integer getMargin()
	{
		return margin;
	}
	
	public List<ReportTextBlockParameters> getTextBlocks()
	{
		return textBlocks;
	}
}
