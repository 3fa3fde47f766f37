/*
 * Walks a form definition as a BaseFormDefinitionBuilder and indexes components by their full
 * field id. The first component for each id is kept, and later repeats are recorded as duplicates.
 */
package com.beardedhen.formhatcher.form;

import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.builder.BaseFormDefinitionBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldNameBuilder extends BaseFormDefinitionBuilder
{
	private Map<String, FormComponent> formFieldToComponentMap;
	private List<String> duplicatedFieldNames;

	public Map<String, FormComponent> getFormFieldToComponentMap()
	{
		return formFieldToComponentMap;
	}

	public List<String> getDuplicatedFieldNames()
	{
		return duplicatedFieldNames;
	}

	@Override
	protected void preBuildForm()
	{
		// An existing map is kept rather than replaced; buildComponent needs the map to exist
		// before its first call.
		if(formFieldToComponentMap == null)
		{
			formFieldToComponentMap = new HashMap<String, FormComponent>();
		}
	}

	@Override
	protected void postBuildForm()
	{
	}

	@Override
	protected void buildComponent(FormComponent component)
	{
		String id = component.getFullFieldComponentId();
		// Components without a full field id are not indexed.
		if(!TextUtils.isEmpty(id))
		{
			if(formFieldToComponentMap.containsKey(id))
			{
				if(duplicatedFieldNames == null)
				{
					duplicatedFieldNames = new ArrayList<String>();
				}
				// An id seen three times is listed twice; the list stays null until the first
				// duplicate appears.
				duplicatedFieldNames.add(id);
				Log.d(LogTags.logTag, "*******  Duplicate: " + id);
			}
			else
			{
				formFieldToComponentMap.put(id, component);
			}
		}
	}
}
