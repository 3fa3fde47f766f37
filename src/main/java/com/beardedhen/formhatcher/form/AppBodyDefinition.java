package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.FormGuidanceItem;

import java.util.HashSet;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AppBodyDefinition extends FormBodyDefinition
{
	private static final long serialVersionUID = 1L;
	@Attribute(required = false)
	private Boolean tabWizard;
	@Attribute(required = false)
	private String qrCodeFormat;
	/**
	 * Keys come from the dataFieldName attribute. A key may be "field:value" so that it applies to
	 * a single value of that field.
	 */
	@ElementMap(attribute = true, entry = "Guidance", key = "dataFieldName", name = "GuidanceList", required = false)
	private Map<String, String> guidanceMap;

	public AppBodyDefinition()
	{
	}
	
	/**
	 * Returns set of errors pertaining to guidance definitions.
	 * @param context app context
	 * @return set of errors pertaining to guidance definitions
	 */
	public HashSet<String> getGuidanceValidityErrors(Context context)
	{
		HashSet<String> errorSet = new HashSet<String>();
		if (guidanceMap != null)
		{
			for (String templateDataFieldName:guidanceMap.keySet())
			{
				// split guidance
				String guidancePrefix = (templateDataFieldName.contains(FormGuidanceItem.FORM_GUIDANCE_FIELD_NAME_VALUE_SEPARATOR)) ? templateDataFieldName.split(FormGuidanceItem.FORM_GUIDANCE_FIELD_NAME_VALUE_SEPARATOR)[0] : templateDataFieldName;
				// Only the part before the first colon is checked, so "colour:red" is valid when
				// the field "colour" exists.
				if (!formFieldToComponentMap.containsKey(guidancePrefix))
				{
					// The error message shows the full key, including any value part.
					errorSet.add(context.getResources().getString(R.string.guidance_error_unknown_field_data_name, getFormLabel(), templateDataFieldName));
				}
			}
		}
		return errorSet;
	}
	
	/**
	 * Retrieves guidance based on given value if it exists. If it does it returns, otherwise null.
	 * @param dataFieldName data field name
	 * @param value optional value
	 * @return guidance based on datafield name and value
	 */
	public String getGuidanceNotes(String dataFieldName, String value)
	{
		String guidance = null;
		// The lookup tries "field:value" first, then plain "field". With an empty value only
		// "field" is tried.
		String lookup = (!TextUtils.isEmpty(value)) ? dataFieldName + FormGuidanceItem.FORM_GUIDANCE_FIELD_NAME_VALUE_SEPARATOR + value : dataFieldName;
		// try different lookups
		if (guidance == null && guidanceMap != null && !TextUtils.isEmpty(dataFieldName))
		{
			// An empty dataFieldName always returns null.
			guidance = guidanceMap.get(lookup);
			// try second lookup
			if (guidance == null && !TextUtils.isEmpty(value))
			{
				// attempt lookup with just data field name
				guidance = guidanceMap.get(dataFieldName);				
			}
		}
		return guidance;
	}
	
	/**
	 * Returns guidance notes given data field name. If exists returns guidance notes, otherwise null.
	 * @param dataFieldName data field name
	 */
	public String getGuidanceNotes(String dataFieldName)
	{
		return getGuidanceNotes(dataFieldName, null);
	}
	
	/**
	 * Returns true if form definition has any guidance notes and false otherwise
	 * @return true if form definition has any guidance notes otherwise false
	 */
	public boolean hasGuidanceNotes()
	{
		// True whenever a GuidanceList element was present, even if it is empty.
		return (guidanceMap != null);
	}

	public boolean hasTabWizard()
	{
		return tabWizard != null && this.tabWizard == true;
	}

	public String getQrCodeFormat()
	{
		return qrCodeFormat;
	}

}
