/*
 * Base for components that offer a fixed set of choices. getOptions builds the choice list lazily
 * and caches it in options until clearOptions. It either parses optionsRange, a comma-separated
 * list of single values and numeric or single-character ranges, or loads a named option list
 * through the application instance. Display lookups map a stored value to its option label.
 * reportedValues is split on ";" into ReportingLevel entries, and getReportingLevel turns a value
 * into its index in options and then into the first matching level. copyComponent shares the
 * options list and levels with the source component.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.attributes.ReportingLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Superclass which other components must extend in order to be considered able to hold option items (e.g. radio buttons)
 */

public abstract class OptionGroup extends Label implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled inline from XML or built by getOptions. Once non-null it is returned as is until
	 * clearOptions.
	 */
	@ElementList(inline=true,required=false)
	protected List<OptionListItem> options;

	// Name of the option list loaded when no options range is defined
	@Attribute(required=false)
	private String optionListName;

	// Optional attribute listing the reported values, separated by semicolons
	private String reportedValues;
	/**
	 * Filled only by parseReportingLevels; null when no token produced a level.
	 */
	private List<ReportingLevel> reportingLevels;

	// Comma separated values or ranges (e.g. 1-4 or a-d) which are parsed into the options
	@Attribute(required=false)
	private String optionsRange;

	@Attribute(required=false)
	private boolean parentSpecifier;

	public OptionGroup(){
		super();
	}

	public List<OptionListItem> getOptions(Context c) {

		// optionsRange takes precedence over optionListName. With neither set, options stays null.
		if (options == null) {

			if (!TextUtils.isEmpty(this.optionsRange)) {

				options = new ArrayList<OptionListItem>();

				// A required Dropdown gets a leading item with an empty value and label. It takes
				// index 0 and shifts every later index used for reporting levels.
				if (isRequired(true) && this instanceof Dropdown) {
					this.options.add(new OptionListItem("", ""));
				}

				// For example, "1-3,x,c-a" gives 1, 2, 3, x, c, b, a. Tokens are not trimmed, and
				// equal ends such as "3-3" give one item. A range whose ends are neither both
				// digits nor both single characters adds nothing.
				String[] temp = optionsRange.split(",");
				for (String t : temp) {
					if (t.contains("-")) {
						String[] range = t.split("-");
						// A token with more than one dash splits into more than two parts and is
						// skipped.
						if (range.length == 2) {

							boolean firstIsDigit = TextUtils.isDigitsOnly(range[0]);
							boolean lastIsDigit = TextUtils.isDigitsOnly(range[1]);
							if (firstIsDigit && lastIsDigit) {
								int start = Integer.valueOf(range[0]);
								int end = Integer.valueOf(range[1]);
								if (start < end) {
									for (int i = start; i <= end; i ++) {
										String val = String.valueOf(i);
										OptionListItem item = new OptionListItem(val, val);
										options.add(item);
									}
								} else {
									for (int i = start; i >= end; i--) {
										String val = String.valueOf(i);
										OptionListItem item = new OptionListItem(val, val);
										options.add(item);
									}
								}
							} else if (!firstIsDigit && !lastIsDigit && range[0].length() == 1 && range[1].length() == 1) {

								char start = range[0].charAt(0);
								char end = range[1].charAt(0);
								if (start < end) {
									for (char i = start; i <= end; i++) {
										String val = String.valueOf(i);
										OptionListItem item = new OptionListItem(val, val);
										options.add(item);
									}
								} else {
									for (char i = start; i >= end; i--) {
										String val = String.valueOf(i);
										OptionListItem item = new OptionListItem(val, val);
										options.add(item);
									}
								}
							}

						}
					} else {
						OptionListItem item = new OptionListItem(t, t);
						options.add(item);
					}
				}

			} else if (this.optionListName != null) {

				// Needs formDefinition to be set. If no list is found, options stays null and the
				// lookup is retried on the next call.
				OptionList optionList = InputHoundApplication.getInstance().getOptionList(c, this.formDefinition.getFormLabel(), optionListName);

				if (optionList != null) {
					options = optionList.getOptions();

					// If the list's first value is not already empty, a required Dropdown gets a
					// new list with a " "-labelled, empty-valued item in front. The loaded list
					// itself is not modified.
					if (isRequired(true) && this instanceof Dropdown && options != null && options.size() > 0) {
						if (!TextUtils.isEmpty(options.get(0).getValue())) {
							List<OptionListItem> ignoreOptions = options;
							options = new ArrayList<OptionListItem>(ignoreOptions.size() + 1);
							options.add(new OptionListItem(" ", ""));
							options.addAll(optionList.getOptions());
						}
					}
				}
			}
		}

		return options;
	}

	public String getOptionListName() {
		return optionListName;
	}

	public void setOptionListName(String optionListName) {
		this.optionListName = optionListName;
	}

	public List<ReportingLevel> getReportingLevels() {
		return reportingLevels;
	}

	@Attribute(required=false)
	public String getReportedValues() {
		return reportedValues;
	}

	/**
	 * Assigning the XML attribute parses it into reportingLevels immediately. Each call appends to
	 * levels already parsed.
	 */
	@Attribute(required=false)
	public void setReportedValues(String reportedValues) {
		this.reportedValues = reportedValues;
		parseReportingLevels(this.reportedValues);
	}

	@Override
	public String getDisplayableFieldValue(Context context, FormInstance instance, String field) {

		// TextField subclasses show the formatted stored value. Others map the stored value to its
		// option label and return null when options are unavailable or none matches.
		if (this instanceof TextField) {
			return super.getDisplayableFieldValue(context, instance, field);
		} else {

			getOptions(context);

			if (options != null) {

				String value = instance.getFieldValue(field);
				for (OptionListItem item: options) {
					if (item.getValue().equals(value)) {
						return item.getLabel();
					}
				}
			}

			return null;
		}
	}

	@Override
	public String getDisplayableFieldValue(Context context, String fieldValue) {

		// Unlike the other overload, this falls back to Label formatting when no options can be
		// loaded. It still returns null when options exist and none matches.
		if (this instanceof TextField) {
			return super.getDisplayableFieldValue(context, fieldValue);
		} else {

			getOptions(context);

			if (options != null) {

				for (OptionListItem item: options) {
					if (item.getValue().equals(fieldValue)) {
						return item.getLabel();
					}
				}

				return null;
			}

			return super.getDisplayableFieldValue(context, fieldValue);
		}
	}

	private void parseReportingLevels(String reportingValuesCSV) {

		// Splits on ";". Tokens that createReportingLevel turns into null are dropped.
		StringTokenizer tokes = new StringTokenizer(reportingValuesCSV, ";");
		while(tokes.hasMoreElements()) {

			ReportingLevel lev = ReportingLevel.createReportingLevel((String) tokes.nextElement());

			if (lev != null) {
				if (reportingLevels == null) {
					reportingLevels = new ArrayList<ReportingLevel>();
				}

				reportingLevels.add(lev);
			}
		}
	}

	@Override
	public ReportLevel getReportingLevel(String value) {

		// Uses only the cached options and does not call getOptions. The value's position in the
		// list, counting any leading blank item, is the index passed on. A value not in the list
		// becomes -1.
		if (this.options != null) {

			int i = 0;
			for (OptionListItem o : options) {
				if (o.getValue().equals(value)) {
					return getReportingLevel(i);
				}
				i++;
			}

			return getReportingLevel(-1);
		} else {
			Log.e(LogTags.logTag, "Null options list for " + this.getDataFieldName());
			return ReportLevel.NO_PROBLEM;
		}
	}


	public ReportLevel getReportingLevel(int selectedOption) {

		if (reportingLevels != null) {

			// Levels are scanned in order and the first match wins. An index of -1 matches a level
			// whose empty-value flag is set. Any other index matches a level without that flag
			// whose min..max contains it, e.g. index 2 within 1..3. No match gives NO_PROBLEM.
			for (ReportingLevel reportingLevel : reportingLevels) {

				if (reportingLevel.isEmptyValueSet() && selectedOption == -1) {

					return reportingLevel.getLevel();

				} else if (!reportingLevel.isEmptyValueSet() && selectedOption != -1 && selectedOption >= reportingLevel.getMinValue() && selectedOption <= reportingLevel.getMaxValue()) {

					return reportingLevel.getLevel();
				}
			}
		}

		return ReportLevel.NO_PROBLEM;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {

		// Acts only for OptionGroup sources. The options list and levels are shared by reference
		// with the source, so later changes to either list affect both.
		OptionGroup optionComponent = null;
		if (component instanceof OptionGroup) {
			optionComponent = (OptionGroup) component;
		}

		if (optionComponent != null) {

			super.copyComponent(component, fieldRowDefinition);

			this.optionListName = optionComponent.optionListName;
			this.reportedValues = optionComponent.reportedValues;
			this.options = optionComponent.options;
			this.reportingLevels = optionComponent.reportingLevels;
		}
	}

	public boolean isParentSpecifier() {
		return parentSpecifier;
	}

	public void clearOptions() {
		// The next getOptions call rebuilds the list from the range or the named option list.
		this.options = null;
	}

	public boolean isRangeDefined() {
		return !TextUtils.isEmpty(this.optionsRange);
	}

	

}
