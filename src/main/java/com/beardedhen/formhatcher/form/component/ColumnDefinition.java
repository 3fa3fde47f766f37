/*
 * Defines a column inside a form row: a collection of child components that holds no further
 * columns, since getColumns returns null and so ends the recursion in the inherited getComponents.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;

import java.util.List;

import org.simpleframework.xml.Root;

@Root(name="Column")
public class ColumnDefinition extends FieldCollectionDefinition {

	private static final long serialVersionUID = 1L;

	public ColumnDefinition() {
		super();
	}
		
	/**
	 * Special constructor to maintain row prefixes and updated hide rule.
	 */
	public ColumnDefinition(int componentId, FormTab tab, ColumnDefinition other, FormRowFieldRow fieldRow) {
		super(componentId, tab, other, fieldRow);
	}

	@Override
	public List<ColumnDefinition> getColumns() {
		return null;
	}

	@Override
	public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String containingListName) {
		if (this.getComponents() != null) {
			// Each child is finalised with the enclosing tab and list context and then flagged as
			// a column component; every child must be a FormComponent for the cast to succeed.
			for (RowComponent rowComponent : this.getComponents()) {
				FormComponent component = (FormComponent)rowComponent;
				component.finaliseDefinition(formDefinition, containingTab, containingListName);
				component.setColumnComponent(true);
			}
		}		
	}

}
