/*
 * Renders a multi-select checkbox field whose stored value holds the chosen option values joined
 * by "|". The value is split, and each part is mapped to its option label with one label per line,
 * unless the "sentence" format is configured.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.common.util.StringUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.simpleframework.xml.Root;

/**
 * Representation of element <CheckBoxMultiField></CheckBoxMultiField> of form configuration
 *
 */
@Root(name = "CheckBoxMultiField")
public class CheckBoxMultiField extends OptionGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String VALUE_DELIMETER = "|";
	public static final String FORMAT_OPTION_SENTENCE = "sentence";

	@Override
	public String getDisplayableFieldValue(Context context, FormInstance instance, String formFieldName) {
		return getDisplayableFieldValue(context, instance.getFieldValue(formFieldName));
	}

	@Override
	public String getDisplayableFieldValue(Context context, String fieldValue) {
		StringBuilder sb = new StringBuilder();

		List<OptionListItem> options = getOptions(context);
	    String[] valueArray = new String[] {};

		if (!TextUtils.isEmpty(fieldValue) && options != null) {
			 // The delimiter is quoted because a bare "|" is regex alternation, and split would
			 // then break the string between every character; "a|c" gives ["a", "c"].
			 valueArray = fieldValue.split(Pattern.quote(VALUE_DELIMETER));
		} else {
			return sb.toString();
		}
		
		// The sentence format passes the raw stored values, not their labels, to
		// StringUtils.toSentence.
		if (this.formatSpecifier != null && this.formatSpecifier.equals(FORMAT_OPTION_SENTENCE)) {
			return StringUtils.toSentence(valueArray);
		}

		for (String value : valueArray) {
			
			if (value == null) continue;
			
			// Labels follow the stored order, and values with no matching option are dropped; with
			// options a→Apple and c→Cherry, "c|x|a" renders as "Cherry\nApple".
			for (OptionListItem candidate : options) {
				if (value.equals(candidate.getValue())) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(candidate.getLabel());
					break;
				}
			}
		}

		return sb.toString();
	}
}
