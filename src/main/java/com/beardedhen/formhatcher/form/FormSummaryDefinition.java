package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.form.listing.ListingDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A FormSummaryDefinition provides the high level information about the form, such as the Title
 * and Label, and an optional FormAbbreviation (short code).<br/><br/>
 * It also holds the ListingDefinition for each Form.
 */
@Root(strict = false)
public class FormSummaryDefinition
	implements Serializable,
			Comparable<FormSummaryDefinition>
{
	private static final long serialVersionUID = 1L;
	// Used as valid id tags.
	public static final String GENERATED_FORM_ID_TOKEN = "##GeneratedFormId";
	private static final String TOKEN_ANDROID_DEVICE_ID = "##AndroidDeviceId";
	private static final String TOKEN_USERNAME = "##EmailAddress";
	private static final String TOKEN_DEVICE_INCREMENT = "##DeviceIncrement";
	private static final String TOKEN_FORM_INCREMENT = "##FormIncrement";
	private static final String TOKEN_TIMESTAMP_YYMMDD_HHMMSS = "##Timestamp_yymmdd_hhmmss";
	private static final String TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM = "##Timestamp_yymmdd_hhmmss_mmm";
	
	private static String DEPRECATED_EXTENSION = ".deprecated";
	
	@Attribute(required = true)
	private String formTitle;
	
	@Attribute(required = true)
	private String formLabel;
	
	@Attribute(required = false)
	private String formAbbreviation;
	
	@Attribute(required = true)
	private int versionCode;
	
	@Attribute(required = true)
	private String versionName;
	
	@Attribute
	private String formColour;
	
	@Attribute(required = false)
	private String idPattern;
	
	/**
	 * Defaults to true when the attribute is absent.
	 */
	@Attribute(required = false)
	private boolean requiresSubscription = true;
	
	@Element(name = "ListingDefinition", required = true)
	private ListingDefinition listingDefinition;
	
	@Attribute(required = false)
	private Boolean hasTabs;
	
	/** Optional 'Allow Job Creation' flag - if not present, assumed True */
	@Attribute(required = false)
	private Boolean allowJobCreation;
	
	@Attribute(required = false)
	private Boolean cloneable;

	/** Optional 'Read Only' flag - if not present, assumed False */
	@Attribute(required = false)
	private Boolean readOnly;
	
	@ElementList(inline = true, required = false)
	private List<OptionList> optionLists;
	
	@ElementList(name="Exports", required = false)
	private List<ExportDefinition> exportList;
	
	/**
	 * The path of the Definition file.
	 */
	private String definitionFilePath;
	
	/** Date format used to fill in the the Datetime Replacement Tokens. */
	private static final SimpleDateFormat FORMAT_TIMESTAMP_YYMMDD_HHMMSS = new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH);
	private static final SimpleDateFormat FORMAT_TIMESTAMP_YYMMDD_HHMMSS_MMM = new SimpleDateFormat("yyMMdd_HHmmss_SSS", Locale.ENGLISH);
	
		
	public String getFormTitle()
	{
		return formTitle;
	}
	
	
	public String getFormLabel()
	{
		return formLabel;
	}
	
	
	public Integer getFormColourRGB()
	{
		return DefinitionUtils.getFormColour(formColour);
	}
	
	
	/**
	 * Return the path of the Definition file.
	 * @return Get the path to the definition file.
	 */
	public String getDefinitionFilePath()
	{
		return definitionFilePath;
	}
	
	
	public void setDefinitionFilePath(String definitionFilePath)
	{
		this.definitionFilePath = definitionFilePath;
	}
	
	@Override
	public int compareTo(final FormSummaryDefinition formSummaryDefinition)
	{
		// Orders by title with case-sensitive String comparison.
		return formTitle.compareTo(formSummaryDefinition.formTitle);
	}
	
	
	public ListingDefinition getListingDefinition()
	{
		return listingDefinition;
	}
	
	
	public List<OptionList> getOptionLists()
	{
		return optionLists;
	}
	
	
	/**
	 * Return True if the form has tabs. 
	 * @return Has Tabs flag.
	 */
	public Boolean hasTabs()
	{
		return (hasTabs != null && hasTabs);
	}
	
	
	public Boolean isJobCreationAllowed()
	{
		// An absent attribute means allowed. The other optional flags count as false when absent.
		return (allowJobCreation == null || allowJobCreation);
	}
	
	public Boolean isReadOnly()
	{
		return (readOnly != null && readOnly);
	}
			
	/**
	 * Check whether this Form supports a Group-level Export.
	 * @param context							The application context within which to run.
	 * @return Do we support Group Export?
	 */
	public boolean supportsGroupExport(final Context context)
	{
		return (getExportList(true, context) != null);
	}
	
	
	/**
	 * Returns a list of the available Export definitions - Single or Group.
	 * @param isGroup							Whether this is a Group Selection Export.
	 * @param context							The application context within which to run.
	 * @return Get all the Export Items
	 */
	public List<ExportDefinition> getExportList(final boolean isGroup, final Context context)
	{
		List<ExportDefinition> exports =  null;
		
		// If Exports Item is present and exports are enabled, populate list.
		if (exportList != null
			&& context.getResources().getBoolean(R.bool.allow_exports))
		{
			ArrayList<ExportDefinition> eList = new ArrayList<ExportDefinition>();
			
			for (  ExportDefinition exportItem : exportList )
			{
				if ( isGroup )
				{
					if ( exportItem.isGroupSelectionAvailable() )
					{
						eList.add(exportItem);
					}
				}
				else
				{
					if ( exportItem.isSingleSelectionAvailable() )
					{
						eList.add(exportItem);
					}
				}
			}
			// An empty result is returned as null, never as an empty list. supportsGroupExport
			// relies on this null test.
			if ( eList.size() == 0 )
			{
				exports = null;
			}
			else
			{
				exports = eList;
			}
		}
			
		return exports;
	}

	
	/**
	 * Returns information about an Export definition - Single or Group.
	 * @param isGroup 							Is a Group Selection Export?
	 * @param exportChannel						The Export channel.
	 * @return Get a ExportDefinition for the requested Group Event.
	 */
	public ExportDefinition getExportItem(final boolean isGroup, final ExportType exportChannel)
	{
		// Returns the first definition in document order that matches both channel and selection
		// mode, or null.
		ExportDefinition exportDef = null;
		if ( exportList != null )
		{
			for ( ExportDefinition ed : exportList )
			{
				if ( exportChannel != ed.getExportType())
				{
					// Not the right channel.
					continue;
				}
				if ( (isGroup && ! ed.isGroupSelectionAvailable() )
				  || (! isGroup && ! ed.isSingleSelectionAvailable() ) )
				{
					// Not the right Group Event.
					continue;
				}
								
				exportDef = ed;
				break;
			}
		}
		return exportDef;
	}
	
	
	public boolean hasGroupExport()
	{
		// Unlike supportsGroupExport, this ignores the allow_exports resource flag.
		boolean hasGroup = false;
		if ( exportList != null )
		{
			for ( ExportDefinition ed : exportList )
			{
				if ( ed.isGroupSelectionAvailable() )
				{
					hasGroup = true;
					break;
				}
			}
		}
		return hasGroup;
	}
	
	
	public String getFormAbbreviation()
	{
		// Never returns null; an absent abbreviation becomes "".
		return ( formAbbreviation == null ? "" : formAbbreviation.trim() );
	}
	
	
	public int getVersionCode()
	{
		return versionCode;
	}


	public String getVersionName()
	{
		return versionName;
	}
	
	/**
	 * Whether this form is considered Deprecated.<br/>
	 * Forms are Deprecated by having the definition file path end with the '.deprecated' extension.
	 * @return Whether this form is considered Deprecated.
	 */
	public boolean isDeprecated()
	{
		// Requires setDefinitionFilePath to have been called first.
		return definitionFilePath.endsWith(DEPRECATED_EXTENSION);
	}
	
	
	/**
	 * Whether the form supports cloning. 
	 * @return Is this form cloneable?
	 */
	public Boolean isCloneable()
	{
		return (cloneable != null && cloneable);
	}
	
	
	/**
	 * Return the Form Id, formatted by filling in the Pattern Tokens.
	 * @param context							The application context within which to run.
	 * @return Get the formatted form Id.
	 */
	public String getParsedFormId(final Context context)
	{
		String strFormId = null;
		
		// Returns null when idPattern is absent or empty. Otherwise the tokens are replaced in a
		// fixed order, and any token not present is left untouched.
		if ( ! TextUtils.isEmpty(idPattern) )
		{
			strFormId = idPattern;
			
			// Replace Android Device Id in IdPattern with Actual Device Id
			strFormId = strFormId.replace(TOKEN_ANDROID_DEVICE_ID, DeviceInfo.getDeviceId(context));
			
			// Replace Email Address in IdPattern with user name
			if ( strFormId.contains(TOKEN_USERNAME) )
				// Use only the part of the address before the '@'.
				strFormId = strFormId.replace(TOKEN_USERNAME, AppSettings.getCurrentUsername(context).split("@")[0]); 
			
			// Add in next Physical Device Increment
			if ( idPattern.contains(TOKEN_DEVICE_INCREMENT) )
			{
				strFormId = strFormId.replace(TOKEN_DEVICE_INCREMENT, String.valueOf(AppSettings.nextDeviceIncrement(context)));
			}
			
			// Replace Form Increment with next number.
			if ( idPattern.contains(TOKEN_FORM_INCREMENT) )
			{
				FormInstanceDao coreData = new FormInstanceDao(context);
				try 
				{
					strFormId = strFormId.replace(TOKEN_FORM_INCREMENT, String.valueOf(coreData.getNextId(getFormLabel())));
				}
				catch (SQLException e)
				{
					// On failure the FormIncrement token stays in the id literally, and creation
					// carries on.
					Log.e("Tinkerwood", "Error getting next Id.", e);
				}
			}
			
			// Replace Timestamp yymmdd_hhmmss

			if (idPattern.contains(TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM))
			{
				// TOKEN_TIMESTAMP_YYMMDD_HHMMSS is a prefix of the millisecond token, so the
				// longer token must be tested first; otherwise "_mmm" would be left behind. Only
				// one timestamp form is filled per pattern. The millisecond form uses the current
				// time and gives 17 characters.
				strFormId = strFormId.replace(TOKEN_TIMESTAMP_YYMMDD_HHMMSS_MMM, 
						FORMAT_TIMESTAMP_YYMMDD_HHMMSS_MMM.format(new Date()));
			}
			else if (idPattern.contains(TOKEN_TIMESTAMP_YYMMDD_HHMMSS))
			{
				Date start = AppSettings.nextGeneratedIdTime(context);
				
				// Each id gets its own time, at least a second after the previous one, so ids
				// built from the 13-character stamp stay unique.
				strFormId = strFormId.replace(TOKEN_TIMESTAMP_YYMMDD_HHMMSS, 
						FORMAT_TIMESTAMP_YYMMDD_HHMMSS.format(start));
			}
								
		}
		
		return strFormId;
	}
	
	
	public boolean isCreationAllowedWithoutBeingSignedIn()
	{
		// Sign-in is needed only when the pattern uses the EmailAddress token, because that token
		// is filled from the stored address.
		return ( idPattern == null 
			  || ! ( idPattern.contains(TOKEN_USERNAME) ) );
	}
	
	
	public boolean getRequiresSubscription()
	{
		return requiresSubscription;
	}
}
