/*
 * Describes one export option read from an Export XML element: file format, whether it applies to
 * single forms, groups or both, a title pattern and default email addresses. A title is built by
 * replacing (#...) placeholders with the current time, form summary names and, for a form
 * instance, its listing field values. The title then becomes a file name by stripping characters
 * and appending the format as the extension. Payment checks combine the export type with the build
 * and purchase settings.
 */
package com.beardedhen.formhatcher.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.formhatcher.form.listing.ListingField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="Export")
public class ExportDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;
	@Attribute
	private String exportFormat;

	@Attribute
	private String selection;

	@Attribute
	private String reportPattern;

	@Attribute(required = false)
	private String defaultEmailAddresses;

	/**
	 * Not read from XML; it is resolved from exportFormat on the first getExportType call and then
	 * cached.
	 */
	private ExportType exportType = null;

	public ExportDefinition()
	{
		// default constructor
	}

	private static final String SELECTION_SINGLE = "single";
	private static final String SELECTION_GROUP = "group";
	private static final String SELECTION_BOTH = "singleOrGroup";

	/**
	 * Matches every character that is not a letter, digit, underscore or hyphen; convertToFilename
	 * removes those matches.
	 */
	private static String VALID_FILENAME_CHARACTER = "[^a-zA-Z0-9_\\-]";

	/**
	 * Builds a PDF export that allows single selection only and has no default email addresses.
	 */
	public ExportDefinition(String defaultPattern)
	{
		this.exportFormat = ExportType.PDF_EXPORT.getExtension();
		this.selection = SELECTION_SINGLE;
		this.reportPattern = defaultPattern;
	}

	@SuppressLint("SimpleDateFormat")
	public String getExportTitle(Context context, FormInstance formInstance)
	{
		// first replace the constants
		String now = new SimpleDateFormat("dd MMM yyyy HH mm ss").format(new Date());
		// String.replace swaps every literal occurrence, so a placeholder used twice is filled
		// twice.
		String exportTitle = reportPattern.replace("(#now)", now);

		FormSummaryDefinition formSummaryDefinition = formInstance.getDefinition().getFormSummaryDefinition();
		exportTitle = exportTitle.replace("(#formAbbrev)", formSummaryDefinition.getFormAbbreviation());
		exportTitle = exportTitle.replace("(#formLabel)", formSummaryDefinition.getFormLabel());
		exportTitle = exportTitle.replace("(#formTitle)", formSummaryDefinition.getFormTitle());

		// replace the listing fields
		int i = 1;
		// Listing fields are numbered from 1 in listing order, so the second listing component
		// fills (#listingField2). A field with no value leaves its placeholder in the title.
		for(ListingField listingComponent : formSummaryDefinition.getListingDefinition().getListingComponents())
		{
			String dataFieldName = listingComponent.getDataFieldName();
			String dataFieldValue = formInstance.getFieldValue(dataFieldName);
			String fieldPlaceholder = "(#listingField"+String.valueOf(i)+")";
			if(dataFieldValue != null)
			{
				exportTitle = exportTitle.replace(fieldPlaceholder,dataFieldValue);
			}
			else
			{
				Log.e(LogTags.logTag, "Field " + fieldPlaceholder + "-" + dataFieldName + "not found for export title");
			}
			i++;
		}
		if(formInstance!=null)
		{
			// A final pass lets the form instance substitute any further placeholders it handles.
			exportTitle=formInstance.parseExportPattern(context, exportTitle);
		}
		return exportTitle;
	}

	/**
	 * Fills only the constant placeholders and leaves listing field placeholders untouched.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getExportTitle(Context context, FormSummaryDefinition formSummaryDefinition)
	{
		// first replace constants
		String now = new SimpleDateFormat("dd MMM yyyy HH mm ss").format(new Date());
		String exportTitle = reportPattern.replace("(#now)", now);
		exportTitle = exportTitle.replace("(#formAbbrev)", formSummaryDefinition.getFormAbbreviation());
		exportTitle = exportTitle.replace("(#formLabel)", formSummaryDefinition.getFormLabel());
		exportTitle = exportTitle.replace("(#formTitle)", formSummaryDefinition.getFormTitle());
		return exportTitle;
	}

	public String getExportFilename(Context context, FormSummaryDefinition formSummaryDefinition)
	{
		return convertToFilename(getExportTitle(context, formSummaryDefinition));
	}

	public String getExportFilename(Context context, FormInstance formInstance)
	{
		return convertToFilename(getExportTitle(context, formInstance));
	}

	private String convertToFilename(String filenamePattern)
	{
		// "Site Check A/1" becomes "Site_Check_A/1", then "Site_Check_A1", and then gets "." plus
		// exportFormat appended. Dots in the title are stripped too, so the added one is the only
		// dot left.
		return filenamePattern.replaceAll(" ", "_").replaceAll(VALID_FILENAME_CHARACTER, "") + "." + exportFormat;
	}

	public ExportType getExportType()
	{
		if (exportType == null)
		{
			exportType = ExportType.fromExtension(this.exportFormat);
		}
		return exportType;
	}

	public boolean isSingleSelectionAvailable()
	{
		// "singleOrGroup" enables both single and group selection; any other unknown value enables
		// neither.
		return selection.equals(SELECTION_SINGLE) || selection.equals(SELECTION_BOTH);
	}

	public boolean isGroupSelectionAvailable()
	{
		return selection.equals(SELECTION_GROUP) || selection.equals(SELECTION_BOTH);
	}

	public boolean isExportPaidFor(Context context)
	{
		// Only CSV exports can be unpaid. They count as paid outside lite builds, or once the
		// LITE_CSV product is purchased.
		return this.getExportType()!= ExportType.CSV_EXPORT || !AppSettings.isLiteBuild(context) || AppSettings.getPurchaseStatus(context, Product.LITE_CSV) == PurchaseState.PURCHASED;
	}

	public String[] getDefaultEmailAddresses()
	{
		// Null when the attribute is absent; otherwise the value is split on ";" without trimming.
		return defaultEmailAddresses != null ? defaultEmailAddresses.split(";") : null;
	}
}
