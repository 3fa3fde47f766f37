/*
 * Holds the customer-level app settings read from XML by the Simple framework: support contacts,
 * help items, option lists, tab and button labels, colour, image size and export naming. The root
 * is non-strict, so unknown XML content is ignored, and versionCode is the only required
 * attribute. Most getters return the raw value. A few fill in defaults or cache derived values on
 * their first call, which writes to the object's fields.
 */
package com.beardedhen.formhatcher.form;

import android.text.TextUtils;

import com.beardedhen.formhatcher.db.OptionList;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CustomerDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_IMAGE_SIZE = 600;

	public static final int API_VERSION_LATEST = 2;

	@ElementList(name = "Help", entry = "Item", required = false)
	private List<String> helpItems;

	@Attribute(required = false)
	private String supportEmailMessage;

	@Attribute(required = false)
	private String supportEmailAddresses;

	/**
	 * Defaults to an empty string, so getSupportPhoneMessage and hasSupportPhoneMessage work when
	 * the attribute is absent.
	 */
	@Attribute(required = false)
	private String supportPhoneMessage = "";

	@Attribute(required = false)
	private String supportPhoneNumber;

	@ElementList(inline = true, required = false)
	private List<OptionList> optionLists;

	@Attribute
	private int versionCode;

	@Attribute(required = false)
	private String customerColour;

	@Attribute(required = false)
	private Boolean testApp;

	@Attribute(required = false)
	private String defaultAccessPIN;

	@Attribute(required = false)
	private String pdfExportFilenamePattern;

	@Attribute(required = false)
	private Boolean showPdfPreview;

	@Attribute(required = false)
	private String flurryKey;
	
	@Attribute(required = false)
	private Integer imageSize;

	@Attribute(required = false)
	private String hostUrl;

	@Attribute(required = false)
	private String inboxTabName;

	@Attribute(required = false)
	private String draftTabName;

    @Attribute(required = false)
    private String outboxTabName;

    @Attribute(required = false)
    private String draftButtonName;

    @Attribute(required = false)
    private String outboxButtonName;

	/**
	 * This field is not mapped to XML; getSupportEmailAddresses fills it on first use.
	 */
	private String[] supportEmailAddressArray;

	public CustomerDefinition()
	{
	}

	public String getHostUrl()
	{
		return hostUrl;
	}

	public String getFlurryKey()
	{
		return flurryKey;
	}

	public List<OptionList> getOptionLists()
	{
		return optionLists;
	}

	public int getVersionCode()
	{
		return versionCode;
	}

	public String getInboxTabName()
	{
		return inboxTabName;
	}

	public String getDraftTabName()
	{
		return draftTabName;
	}

    public String getOutboxTabName() {
        return outboxTabName;
    }

    public String getDraftButtonName() {
        return draftButtonName;
    }

    public String getOutboxButtonName() {
        return outboxButtonName;
    }

	/**
	 * Named colours resolve through DefinitionUtils, and null gives null. Any other value goes to
	 * Color.parseColor, which throws IllegalArgumentException for text it cannot parse.
	 */
	public Integer getCustomerColour()
	{
		return DefinitionUtils.getFormColour(customerColour);
	}

	/**
	 * The regex \\\\n matches a literal backslash followed by n, so those two characters in the
	 * XML become a real line break.
	 */
	public String getSupportEmailMessage()
	{
		// convert escaped line breaks into newlines
		return supportEmailMessage.replaceAll("\\\\n", "\n");
	}

	/**
	 * The attribute is split on ";" once and the result is cached, so "a;b" gives two entries. An
	 * empty or missing attribute gives an empty array, which makes hasSupportEmail false. Spaces
	 * around entries are kept.
	 */
	public String[] getSupportEmailAddresses()
	{
		if (supportEmailAddressArray == null)
		{
			if (TextUtils.isEmpty(supportEmailAddresses))
			{
				supportEmailAddressArray = new String[0];
			}
			else
			{
				supportEmailAddressArray = supportEmailAddresses.split(";");
			}
		}
		return supportEmailAddressArray;
	}

	public String getSupportPhoneMessage()
	{
		// convert escaped line breaks into newlines
		return supportPhoneMessage.replaceAll("\\\\n", "\n");
	}

	public String getSupportPhoneNumber()
	{
		return supportPhoneNumber;
	}

	public boolean hasSupportOptions()
	{
		return hasSupportEmail() || hasSupportPhoneNumber();
	}

	public boolean hasSupportEmailMessage()
	{
		return !TextUtils.isEmpty(supportEmailMessage);
	}

	public boolean hasSupportEmail()
	{
		return getSupportEmailAddresses().length > 0;
	}

	public boolean hasSupportPhoneMessage()
	{
		return !TextUtils.isEmpty(supportPhoneMessage);
	}

	public boolean hasSupportPhoneNumber()
	{
		return !TextUtils.isEmpty(supportPhoneNumber);
	}

	public boolean hasServerConnection()
	{
		return !TextUtils.isEmpty(hostUrl);
	}

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public boolean isTestApp()
	{
		return (testApp != null && testApp == true);
	}

	/**
	 * A missing size is replaced by DEFAULT_IMAGE_SIZE and stored, so later calls return 600
	 * directly.
	 */
	public Integer getImageSize()
	{
		if (imageSize == null)
		{
			imageSize = CustomerDefinition.DEFAULT_IMAGE_SIZE;
		}
		return imageSize;
	}

	public String getDefaultAccessPIN()
	{
		return defaultAccessPIN;
	}

	/**
	 * Without a configured pattern, the default pattern is stored in the field. The returned
	 * ExportDefinition uses the PDF format and allows single selection only.
	 */
	public ExportDefinition getPdfExportDefinition()
	{
		if (pdfExportFilenamePattern == null)
		{
			pdfExportFilenamePattern = "(#formTitle) (#listingField1) (#now)";
		}
		return new ExportDefinition(pdfExportFilenamePattern);
	}

	public void setPdfExportFilenamePattern(String pdfExportFilenamePattern)
	{
		this.pdfExportFilenamePattern = pdfExportFilenamePattern;
	}

	/**
	 * The preview is shown only when the attribute is true and the app is also a test app.
	 */
	public boolean getShowPdfPreview()
	{
		return showPdfPreview != null && showPdfPreview == true && this.isTestApp();
	}

	public boolean showMenu()
	{
		return showSetupPage() || showSupportPage();
	}

	/**
	 * The setup page is offered only when no host URL is configured, the reverse of
	 * hasServerConnection.
	 */
	public boolean showSetupPage()
	{
		return TextUtils.isEmpty(hostUrl);
	}

	public boolean showSupportPage()
	{
		return !TextUtils.isEmpty(supportEmailMessage) || !TextUtils.isEmpty(supportPhoneMessage);
	}

	/**
	 * Returns null rather than an empty array when no Help element was read.
	 */
	public String[] getHelpItems()
	{
		return (helpItems != null) ? helpItems.toArray(new String[]{}) : null;
	}
}
