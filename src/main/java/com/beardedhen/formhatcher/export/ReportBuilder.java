/*
 * Names the stages of writing a report: start and finish, tabs, rows, components, drawings,
 * attachments and whole instances, each of them allowed to throw.
 */
package com.beardedhen.formhatcher.export;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Strategy interface for report generation
 */
public interface ReportBuilder {
	public void start() throws Exception;

	/**
	 * firstTab tells an implementation whether this is the opening tab, so it can lay that one out
	 * differently.
	 */
	public void writeTab(FormTab tab, boolean firstTab) throws DocumentException, Exception;

	/**
	 * Declares only DocumentException, so an implementation may not throw any other checked
	 * exception from this step.
	 */
	public void writeRow(RowDefinition row) throws DocumentException;

	/**
	 * fieldValues and attachments are supplied by the caller, so an implementation fills or reads
	 * them in place rather than returning results.
	 */
	public void writeComponent(FormComponent component, Long listIndex,
			int columnIndex, Map<String, String> fieldValues,
			List<ComponentValue> attachments, String listName)
			throws Exception;

	public void writeInstance(OutputStream out, FormInstance instance)
			throws Exception;

	public void writeDrawing(float[] columnWidths, int columnCount, RowDefinition row)
			throws Exception;

	public void writeAttachments(List<ComponentValue> attachments)
			throws BadElementException, IOException, DocumentException;

	public void finish() throws Exception;
}
