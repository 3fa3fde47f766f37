/*
 * Walks a form instance's definition through BaseInstanceBuilder and collects every photo, sketch
 * and signature field as a FormField name and value pair, building no views. getFormImages starts
 * the walk, addFormRow recurses into each list entry, and buildComponent picks out the image
 * components.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportRenderer;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FormImageBuilder extends BaseInstanceBuilder implements ExportRenderer {
	
	private FormInstance formInstance;
	/**
	 * Filled by buildComponent during a walk; getFormImages returns this same list object.
	 */
	private List<FormField> imageFields;
	
	public FormImageBuilder(FormInstance formInstance) {
		this.formInstance = formInstance;
		imageFields = new ArrayList<FormField>();
	}
	
	public List<FormField> getFormImages() throws Exception {
		// each call lists the image fields afresh
		imageFields.clear();
		build(formInstance, true);
		return imageFields;
	}

	@Override
	protected void preBuildForm() {}					// nothing to do at this stage

	@Override
	protected void postBuildForm() {}

	@Override
	protected void preBuildTab(FormTab formTab, boolean firstTab) throws Exception {}

	@Override
	protected void preBuildRowContainer() {}

	@Override
	protected void buildRowContainer(FormTab formTab, RowDefinition listContainer) {}

	@Override
	protected void postBuildRowContainer() {}

	@Override
	protected void addFormRow(FormTab formTab, RowDefinition rowContainer, long listIndex, boolean lastRow) {
		// List entries are walked here, so image fields in every entry are collected under their
		// indexed names.
		buildRows(formTab, rowContainer.getRows(), listIndex);
	}

	@Override
	protected boolean preBuildComponents(RowDefinition row) {
		// Every row is visited, including rows a view builder would hide.
		return true;
	}

	@Override
	protected void buildComponent(RowComponent component, Long listIndex, int componentIndex, boolean isLastComponent) {
		// Only these three component types hold images; the value stored in the instance is taken
		// as is, keyed by the full field name that includes any list index.
		if (component instanceof PhotoCapture ||
				component instanceof SketchPad || component instanceof SignaturePanel) {
			String fieldName = ((FormComponent)component).getFullDataFieldName(listIndex);
			String fieldValue = formInstance.getFieldValue(fieldName); 
			imageFields.add(new FormField(fieldName, fieldValue));
		}
	}

	@Override
	protected void postBuildComponents(RowDefinition row) { }

	@Override
	public void build(Context ctx, FormInstance formInstance, OutputStream outputStream) throws Exception {
	}

	@Override
	protected void preBuildColumnContainer() {
		
	}

	@Override
	protected void postBuildColumnContainer() {
		
	}

	@Override
	public List<Uri> getFileAttachments() {
		return null;
	}
}
