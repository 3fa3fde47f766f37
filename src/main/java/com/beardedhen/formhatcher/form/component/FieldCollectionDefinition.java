/*
 * Holds the components of a row-like container, such as a column, read from form XML into one list
 * per element type and merged on demand by getComponents into one sorted list. The copy
 * constructor builds a copy for a repeated row: it rewrites the hide expression with the row's
 * prefix, deep-copies each child through ComponentFactory, and leaves the hide rule for
 * getHideRule to parse later. Subclasses decide through getColumns whether nested columns exist.
 */
package com.beardedhen.formhatcher.form.component;

import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.listing.ListingField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Base for a collection of row components, such as a column.
 *
 */
public abstract class FieldCollectionDefinition extends RowComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Member fields
	 */
	@ElementList(inline=true, required=false)
	private List<CheckBoxField> checkBoxFields;

	@ElementList(inline=true, required=false)
	private List<Divider> dividers;

	@ElementList(inline=true, required=false)
	private List<Dropdown> dropdowns;

	@ElementList(inline=true, required=false)
	private List<Heading> headings;

	@ElementList(inline=true, required=false)
	private List<FreeText> texts;

	@ElementList(inline=true, required=false)
	private List<PhotoCapture> photoCaptures;

	@ElementList(inline=true, required=false)
	private List<RadioGroup> radioGroups;

	@ElementList(inline=true, required=false)
	private List<SketchPad> sketches;

	@ElementList(inline=true, required=false)
	private List<TextField> textFields;

	@ElementList(inline=true, required=false)
	private List<ListingField> textLabels;

	@ElementList(inline=true, required=false)
	private List<DateTimeField> dateTimeFields;

	@ElementList(inline=true, required=false)
	private List<SignaturePanel> signaturePanels;

	@ElementList(inline=true, required=false)
	private List<RatingBar> ratingBars;

	@ElementList(inline = true, required = false)
	private List<CheckBoxMultiField> checkBoxMultiFields;

	/**
	 * The paddings stay null when the attribute is absent rather than defaulting to zero.
	 */
	@Attribute(required = false)
	private Integer paddingTop = null;

	@Attribute(required = false)
	private Integer paddingBottom = null;

	@Attribute(required = false)
	private String hide = null;

	private VisibilityRule hideRule = null;

	@Attribute(required = false)
	private Boolean hideAfterCreation = null;

	/**
	 * Null until getComponents first builds it or the copy constructor fills it; once set, the
	 * typed lists are no longer consulted.
	 */
	private List<RowComponent> components;
	
	/*
	 * Constructor
	 */
	public FieldCollectionDefinition() {
	}

	public FieldCollectionDefinition(int componentId, FormTab tab, FieldCollectionDefinition other, FormRowFieldRow fieldRow) {
		super(componentId);
		this.paddingTop = other.paddingTop;
		this.paddingBottom = other.paddingBottom;
		this.hideAfterCreation = other.hideAfterCreation;
		if (!TextUtils.isEmpty(other.hide)) {
			// With tab id "t1" and row prefix "r2_", the token in hide becomes "t1" +
			// TAB_SECTION_SEPARATOR + "r2_"; with no tab or an empty tab id, only "r2_" is used.
			String prefix = (tab != null && !(TextUtils.isEmpty(tab.getTabId()))) ? tab.getTabId() + FormComponent.TAB_SECTION_SEPARATOR + fieldRow.getPrefix() : fieldRow.getPrefix();
			this.hide = other.hide.replace(FormComponent.FORM_DEF_PREFIX_TOKEN, prefix);
		}
		this.hideRule = null; // will get created from hide string as/when needed.
		List<RowComponent> otherComponents = other.getComponents();
		if (otherComponents != null) {
			this.components = new ArrayList<RowComponent>(otherComponents.size());
			for (RowComponent comp : otherComponents) {
				// Each slot receives a new instance from the factory rather than the source's
				// component, or null for a type the factory does not handle.
				RowComponent copy = ComponentFactory.copyComponent(comp, fieldRow);
				this.components.add(copy);
			}
		}
	}

	/**
	 * Returns the collective components of a row in one list
	 */
	public List<RowComponent> getComponents() {
		if (this.components == null) {
			this.components = new ArrayList<RowComponent>();
			if (checkBoxFields != null) { components.addAll(checkBoxFields); }
			if (dividers != null) { components.addAll(dividers); }
			if (dropdowns != null) { components.addAll(dropdowns); }
			if (headings != null) { components.addAll(headings); }
			if (texts != null) { components.addAll(texts); }
			if (photoCaptures != null) { components.addAll(photoCaptures); }
			if (radioGroups != null) { components.addAll(radioGroups); }
			if (sketches != null) { components.addAll(sketches); }
			if (textFields != null) { components.addAll(textFields); }
			if (dateTimeFields != null) { components.addAll(dateTimeFields); }
			if (signaturePanels != null) { components.addAll(signaturePanels); }
			if (ratingBars != null) { components.addAll(ratingBars); }
			if (checkBoxMultiFields != null) { components.addAll(checkBoxMultiFields); }
			List<ColumnDefinition> columns = getColumns();
			if (columns != null) { 
				components.addAll(columns);
				// Each column's own list is built here too, so nested components are ready when
				// this list is returned.
				for (ColumnDefinition column : columns) {
					column.getComponents();
				}
			}
			// The final order comes from RowComponent's compareTo and replaces the by-type order
			// of the additions above.
			Collections.sort(components);
		}
		return components;
	}

	public VisibilityRule getHideRule() {
		// Parsed at most once while hide is non-empty; null when hide is null or empty.
		if (!TextUtils.isEmpty(hide) && hideRule == null) {
			hideRule = new VisibilityRule();
			hideRule.parseRule(hide);
		}
		return hideRule;
	}

	public Integer getPaddingTop() {
		return paddingTop;
	}

	public Integer getPaddingBottom() {
		return paddingBottom;
	}

	public boolean getHideAfterCreation() {
		// An absent attribute counts as false.
		return ( hideAfterCreation != null && hideAfterCreation == true);
	}

	public abstract List<ColumnDefinition> getColumns();
	
}
