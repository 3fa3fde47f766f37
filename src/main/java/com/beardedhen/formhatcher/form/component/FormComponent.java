/*
 * Abstract base for form field components, whose optional settings are read from XML attributes.
 * Style getters resolve each value through a fallback chain: the label- or value-specific
 * attribute, then the general attribute, then the StyleItem from getStyle(), and for colour, size
 * and weight the form definition. finaliseDefinition must run before names are built or before
 * style lookups reach formDefinition, since it sets the definition, tab and list context. Static
 * helpers split full field names of the shape tab-list[index]:field into parts and renumber list
 * indexes.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.DefinitionUtils;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;

/**
 * Base class for the field components of a form.
 */
public abstract class FormComponent extends RowComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DATA_LIST_SEPARATOR = ":";
	/**
	 * For list "items" and index 2 this formats to "items[2]:", and the field name is appended
	 * after it.
	 */
	public static final String DATA_LIST_FORMAT = "%s[%d]" + DATA_LIST_SEPARATOR;
	protected static final String FORM_DEF_FIELD_PREFIX_TOKEN = "#";
	/**
	 * "##" inside a template's dataFieldName is replaced by the row prefix in copyComponent.
	 */
	public static final String FORM_DEF_PREFIX_TOKEN = FORM_DEF_FIELD_PREFIX_TOKEN + FORM_DEF_FIELD_PREFIX_TOKEN;
	public static final String TAB_SECTION_SEPARATOR = "-";
	/**
	 * Matches name[digits]; group 1 is the list name and group 2 the index. It is assigned in the
	 * static block, and a compile failure there is only logged.
	 */
	public static Pattern PATTERN_LIST_FIELD;
	/**
	 * Positions in the array returned by getFormFieldParts.
	 */
	public static final int FIELD_PART_TAB_PREFIX = 0;
	public static final int FIELD_PART_LIST_PREFIX = 1;
	public static final int FIELD_PART_LIST_INDEX = 2;
	public static final int FIELD_PART_DATA_FIELD_NAME = 3;

	static {
		try {
			PATTERN_LIST_FIELD = Pattern.compile("([a-zA-Z0-9_]+)\\[([0-9]+)\\]");
		} catch (Exception e) {
			Log.e(LogTags.logTag, "Error initialising style patterns", e);
		}
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow formRowFieldItem) {
		super.copyComponent(component, null);
		FormComponent instance = (FormComponent) component;

		if (instance.dataFieldName != null) {
			dataFieldName = instance.dataFieldName.replace(FormComponent.FORM_DEF_PREFIX_TOKEN, formRowFieldItem.getPrefix());
		} else {
			dataFieldName = null;
		}
		defaultValue = instance.defaultValue;

		required = instance.required;
		requiredForDraft = instance.requiredForDraft;

		bold = instance.bold;
		italic = instance.italic;

		textColor = instance.textColor;
		textSize = instance.textSize;

		labelBold = instance.labelBold;
		labelItalic = instance.labelItalic;

		labelTextColor = instance.labelTextColor;
		labelTextSize = instance.labelTextSize;

		labelPaddingLeft = instance.labelPaddingLeft;
		labelPaddingRight = instance.labelPaddingRight;

		labelLayoutWeight = instance.labelLayoutWeight;

		valueBold = instance.valueBold;
		valueItalic = instance.valueItalic;

		valueTextColor = instance.valueTextColor;
		valueTextSize = instance.valueTextSize;

		valuePaddingLeft = instance.valuePaddingLeft;
		valuePaddingRight = instance.valuePaddingRight;

		valueLayoutWeight = instance.valueLayoutWeight;

		// The definition reference is shared with the source, not copied.
		formDefinition = instance.formDefinition;
	}

	@Attribute(required = false)
	private String dataFieldName;
	@Attribute(required = false)
	private String defaultValue = "";

	@Attribute(required = false)
	private Boolean doNotClone;

	@Attribute(required = false)
	private Boolean required;
	@Attribute(required = false)
	private Boolean requiredForDraft;

	@Attribute(required = false)
	private Boolean excludeFromUpload = false;

	@Attribute(required = false)
	private Boolean bold;
	@Attribute(required = false)
	private Boolean italic;
	@Attribute(required = false)
	private String textColor;
	@Attribute(required = false)
	private Integer textSize;

	@Attribute(required = false)
	private Boolean labelBold;
	@Attribute(required = false)
	private Boolean labelItalic;
	@Attribute(required = false)
	private String labelTextColor;
	@Attribute(required = false)
	private Integer labelTextSize;

	@Attribute(required = false)
	private Integer labelPaddingLeft;
	@Attribute(required = false)
	private Integer labelPaddingRight;

	@Attribute(required = false)
	private Integer labelLayoutWeight;

	@Attribute(required = false)
	private Boolean valueBold;
	@Attribute(required = false)
	private Boolean valueItalic;
	@Attribute(required = false)
	private String valueTextColor;
	@Attribute(required = false)
	private Integer valueTextSize;

	@Attribute(required = false)
	private Integer valuePaddingLeft;
	@Attribute(required = false)
	private Integer valuePaddingRight;

	@Attribute(required = false)
	private Integer valueLayoutWeight;

	/**
	 * Set by finaliseDefinition and used to build full data field names and component ids.
	 */
	private String containingListName;

	private FormTab containingTab;

	/**
	 * Per-side cache filled by getTextColor; null means not yet computed.
	 */
	private Integer parsedTextColour = null;
	private Integer parsedLabelTextColour = null;

	private boolean columnComponent = false;

	public boolean isVerticalOrientation() {
		return false;
	}

	public boolean isHorizontalLayout() {
		return true;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public String getFullDataFieldName(Long listIndex) {
		return getFullDataFieldName(dataFieldName, listIndex);
	}

	/**
	 * Example: "t1-items[2]:qty" splits on "-" to tab "t1", then on ":" to "items[2]" and "qty",
	 * and the pattern yields "items" and "2". Absent parts stay null, and a null input gives an
	 * all-null array. Null is returned when the part before ":" does not match the pattern or a
	 * split yields nothing, e.g. an input of only "-". Only the first two "-" pieces are used.
	 */
	public static String[] getFormFieldParts(String fullDataFieldName) {
		String[] parts = new String[4];

		if (fullDataFieldName != null) {
			String tpl;
			String[] formParts = fullDataFieldName.split(TAB_SECTION_SEPARATOR);

			if (formParts.length > 1) {
				parts[FIELD_PART_TAB_PREFIX] = formParts[0];
				tpl = formParts[1];
			} else if (formParts.length == 1) {
				tpl = formParts[0];
			} else {
				return null;
			}

			String[] templateParts = tpl.split(DATA_LIST_SEPARATOR);

			if (templateParts.length > 1) {
				Matcher m = PATTERN_LIST_FIELD.matcher(templateParts[0]);

				if (m.find() && (m.groupCount() == 2)) {
					parts[FIELD_PART_LIST_PREFIX] = m.group(1);
					parts[FIELD_PART_LIST_INDEX] = m.group(2);
					parts[FIELD_PART_DATA_FIELD_NAME] = templateParts[1];
				} else {
					return null;
				}
			} else if (templateParts.length == 1) {
				parts[FIELD_PART_DATA_FIELD_NAME] = templateParts[0];
			} else {
				return null;
			}
		}

		return parts;
	}

	/**
	 * Renumbers list indexes in iteration order so each run of consecutive fields of one list
	 * counts from 0. Example: "L[3]:a", "L[3]:b", "L[7]:a" become "L[0]:a", "L[0]:b", "L[1]:a". A
	 * field without a list index ends the run, so the same list met later starts again at 0. Names
	 * that contain list[n] are expected in the list[n]:field shape.
	 */
	public static void standardiseListFieldNames(Collection<FormField> fields) {
		if (fields != null) {
			int listIndex = 0;
			String prefix = null;
			String index = null;

			for (FormField field : fields) {
				String fieldTemplate = field.getFieldName();
				Matcher m = PATTERN_LIST_FIELD.matcher(fieldTemplate);

				if (m.find()) {
					String[] parts = getFormFieldParts(fieldTemplate);
					String tabSection = parts[FIELD_PART_TAB_PREFIX];
					String listPrefix = parts[FIELD_PART_LIST_PREFIX];
					String fieldListIndex = parts[FIELD_PART_LIST_INDEX];
					String dataFieldName = parts[FIELD_PART_DATA_FIELD_NAME];

					// A new list prefix restarts numbering; a new original index within the same
					// list moves to the next number.
					if (!listPrefix.equals(prefix)) {
						prefix = listPrefix;
						listIndex = 0;
						index = null;
					} else if (!fieldListIndex.equals(index)) {
						++listIndex;
					} else {
						fieldListIndex = index;
					}

					index = fieldListIndex;

					String fullTemplate = "";

					if (tabSection != null) {
						fullTemplate = tabSection + TAB_SECTION_SEPARATOR;
					}

					// The tab prefix is kept, and only the list index is replaced.
					field.setFieldName(fullTemplate + String.format(DATA_LIST_FORMAT, listPrefix, Integer.valueOf(listIndex)) + dataFieldName);
				} else {
					index = null;
					prefix = null;
				}
			}
		}
	}

	/**
	 * Builds tabId-list[index]:name from the context set by finaliseDefinition. For tab "t1", list
	 * "items", index 2 and name "qty" the result is "t1-items[2]:qty", which getFormFieldParts
	 * splits back. An empty name gives null. A list component with a null index is logged and gets
	 * "items[null]", with no ":" before the name.
	 */
	public String getFullDataFieldName(final String dataFieldName,
			final Long listIndex) {
		String fullDataFieldName = null;

		if (!TextUtils.isEmpty(dataFieldName)) {
			String template = "";

			if (containingTab != null) {
				if (!TextUtils.isEmpty(containingTab.getTabId())) {
					template += containingTab.getTabId()
							+ TAB_SECTION_SEPARATOR;
				}
			}

			if (!TextUtils.isEmpty(containingListName)) {
				if (listIndex == null) {
					Log.e(LogTags.logTag,
							"DataFieldName with null listIndex: "
									+ dataFieldName);
					template += containingListName + "[null]";
				} else {
					template += String.format(DATA_LIST_FORMAT, containingListName, listIndex);
				}
			}

			fullDataFieldName = template + dataFieldName;
		}

		return fullDataFieldName;
	}

	/**
	 * This creates the an ID that is strictly speaking for this FormField
	 */
	public String getFullFieldComponentId() {
		// Same as getFullDataFieldName but without the index, e.g. "t1-items:qty", so one id
		// covers the component across every list entry.
		String fullDataFieldName = null;

		if (!TextUtils.isEmpty(dataFieldName)) {
			String template = "";

			if (containingTab != null) {
				if (!TextUtils.isEmpty(containingTab.getTabId())) {
					template += containingTab.getTabId()
							+ TAB_SECTION_SEPARATOR;
				}
			}

			if (!TextUtils.isEmpty(containingListName)) {
				template += containingListName + DATA_LIST_SEPARATOR;
			}

			fullDataFieldName = template + dataFieldName;
		}

		return fullDataFieldName;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	// this displays the actual value
	public String getDisplayableFieldValue(final Context context,
			final FormInstance formInstance,
			final String formFieldName) {
		// The stored value is returned as is; subclasses can override this to format it.
		return formInstance.getFieldValue(formFieldName);
	}

	/**
	 * Returns the first non-null of: side-specific flag, general bold, the style's value; null
	 * means nothing set anywhere.
	 */
	public Boolean getBold(boolean forLabel) {
		if (forLabel) {
			if (labelBold != null) {
				return labelBold;
			}
		} else {
			if (valueBold != null) {
				return valueBold;
			}
		}

		if (bold != null) {
			return bold;
		}

		StyleItem style = getStyle();

		if (style != null) {
			Boolean value = style.getBold(forLabel);

			if (value != null) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Same precedence as getBold.
	 */
	public Boolean getItalic(boolean forLabel) {
		if (forLabel) {
			if (labelItalic != null) {
				return labelItalic;
			}
		} else {
			if (valueItalic != null) {
				return valueItalic;
			}
		}

		if (italic != null) {
			return italic;
		}

		StyleItem style = getStyle();

		if (style != null) {
			Boolean value = style.getItalic(forLabel);

			if (value != null) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Precedence is the side-specific colour, then the general colour, then the form definition's
	 * colour; the style is not consulted. The string is parsed by DefinitionUtils. formDefinition
	 * must be set when the component has no colour of its own.
	 */
	public Integer getTextColor(boolean forLabel) {
		// The result is cached per side (label or value).
		Integer parsedColour = forLabel ? parsedLabelTextColour : parsedTextColour;
		if (parsedColour == null) {
			String colour = null;
			if (forLabel) {
				if (labelTextColor != null) {
					colour = labelTextColor;
				}
			} else {
				if (valueTextColor != null) {
					colour = valueTextColor;
				}
			}

			if (colour == null) {
				if (textColor != null) {
					colour = textColor;
				}
			}

			if (colour == null) {
				// then get it from the form parent
				if (formDefinition.getTextColor() != null) {
					colour = formDefinition.getTextColor();
				}
			}

			parsedColour = DefinitionUtils.getTextColour(colour);
			if (forLabel) {
				parsedLabelTextColour = parsedColour;
			} else {
				parsedTextColour = parsedColour;
			}
		}

		return parsedColour;
	}

	/**
	 * Like getBold, but after the style it falls back to the form definition, which must then be
	 * set.
	 */
	public Integer getTextSize(boolean forLabel) {
		if (forLabel) {
			if (labelTextSize != null) {
				return labelTextSize;
			}
		} else {
			if (valueTextSize != null) {
				return valueTextSize;
			}
		}

		if (textSize != null) {
			return textSize;
		}

		StyleItem style = getStyle();

		if (style != null) {
			Integer value = style.getTextSize(forLabel);

			if (value != null) {
				return value;
			}
		}

		if (formDefinition.getTextSize() != null) {
			// so one we have not found anything else ...
			return formDefinition.getTextSize();
		}

		return null;
	}

	/**
	 * There is no general padding attribute, so after the side-specific value only the style is
	 * checked.
	 */
	public Integer getPaddingLeft(boolean forLabel) {
		if (forLabel) {
			if (labelPaddingLeft != null) {
				return labelPaddingLeft;
			}
		} else {
			if (valuePaddingLeft != null) {
				return valuePaddingLeft;
			}
		}

		StyleItem style = getStyle();

		if (style != null) {
			Integer paddingLeft = style.getPaddingLeft(forLabel);

			if (paddingLeft != null) {
				return paddingLeft;
			}
		}

		return null;
	}

	public Integer getPaddingRight(boolean forLabel) {
		if (forLabel) {
			if (labelPaddingRight != null) {
				return labelPaddingRight;
			}
		} else {
			if (valuePaddingRight != null) {
				return valuePaddingRight;
			}
		}

		StyleItem style = getStyle();

		if (style != null) {
			Integer paddingRight = style.getPaddingRight(forLabel);

			if (paddingRight != null) {
				return paddingRight;
			}
		}

		return null;
	}

	/**
	 * The last fallback is the form body definition, so formDefinition and its body must be set
	 * when neither the component nor the style gives a weight.
	 */
	public Integer getLayoutWeight(boolean forLabel) {
		if (forLabel) {
			if (labelLayoutWeight != null) {
				return labelLayoutWeight;
			}
		} else {
			if (valueLayoutWeight != null) {
				return valueLayoutWeight;
			}
		}

		StyleItem style = getStyle();

		Integer layoutWeight;

		if (style != null) {
			layoutWeight = style.getLayoutWeight(forLabel);

			if (layoutWeight != null) {
				return layoutWeight;
			}
		}

		layoutWeight = formDefinition.getFormBodyDefinition().getLayoutWeight(forLabel);

		return layoutWeight;
	}

	public boolean isRequiredForDraft() {
		// Read-only components always count as required for a draft.
		return ((requiredForDraft != null) && requiredForDraft) || this.isReadOnly();
	}

	/**
	 * For a new form with requiredForDraft true the answer is true. Otherwise an explicit required
	 * attribute wins; failing that, the style's value is stored into required, so later calls skip
	 * the style and a false or null style gives false.
	 */
	public boolean isRequired(boolean newForm) {
		if (!newForm || (requiredForDraft == null) || !requiredForDraft) {
			if (required != null) {
				return required;
			}

			StyleItem style = getStyle();

			if (style != null) {
				required = style.getRequired();

				if ((required != null) && required) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	public boolean isExcludedFromUpload() {
		return (excludeFromUpload != null) && excludeFromUpload;
	}

	public FormDefinition getFormDefinition() {
		return formDefinition;
	}

	@Override
	public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab,
			String containingListName) {
		// Resets the component id and records the context used for names and form-level fallbacks.
		super.resetComponentId();
		this.formDefinition = formDefinition;
		this.containingTab = containingTab;
		this.containingListName = containingListName;
	}

	public String getGuidanceNotes(final String dataFieldName,
			final String value) {
		return this.formDefinition.getGuidanceNotes(dataFieldName, value);
	}

	public String getGuidanceNotes(final String dataFieldName) {
		return getGuidanceNotes(dataFieldName, null);
	}

	/**
	 * By default every value reports NO_PROBLEM; subclasses can override this.
	 */
	public ReportLevel getReportingLevel(String value) {
		return ReportLevel.NO_PROBLEM;
	}

	public FieldFormula getDefaultFieldFormula() {
		return null;
	}

	public FormTab getContainingTab() {
		return containingTab;
	}

	public String getContainingListName() {
		return containingListName;
	}

	public boolean isColumnComponent() {
		return columnComponent;
	}

	public void setColumnComponent(boolean columnComponent) {
		this.columnComponent = columnComponent;
	}

	public boolean isSingleHeight() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public AlignmentType getFieldAlignment() {
		return AlignmentType.RIGHT; // by default!!!
	}

	public boolean isCloned() {
		// the component's own attribute wins, then the style, else cloned
		if (doNotClone != null) {
			return !doNotClone;
		}

		StyleItem style = getStyle();

		return style != null ? style.isCloned().booleanValue() : true;
	}

	public enum AlignmentType {
		LEFT, RIGHT, FIELD
	}
}
