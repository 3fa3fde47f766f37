/*
 * Picks the ReportExporter for an export definition by its export type. CSV gets a CsvExportTask
 * with a CsvExportBuilder, while the PDF and JSON cases wrap a builder around a writer and hand it
 * to a plain ReportExporter as its renderer. The context, single-file flag, definition, form id
 * and instances pass through unchanged, so the exporter alone decides how files are laid out.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.csv.CsvExportBuilder;
import com.beardedhen.formhatcher.export.csv.CsvExportTask;
import com.beardedhen.formhatcher.export.pdf.PdfDocumentWriter;
import com.beardedhen.formhatcher.export.pdf.PdfInstanceBuilder;
import com.beardedhen.formhatcher.pdf.PdfReportWriter;
import com.beardedhen.formhatcher.pdf.PdfFormBuilder;
import com.beardedhen.formhatcher.form.ExportDefinition;

import java.util.List;

/**
 * Creates instances of ReportExporter which generate file(s) from FormInstances
 * 
 */
public class ExportFactory {
	public static ReportExporter create(Context context,
			boolean combineIntoSingleFile, ExportDefinition exportDefinition,
			String formId, List<FormInstance> instances) {
		// Left null when no case matches, so callers must check the result before calling
		// exportReport on it.
		ReportExporter reportExporter = null;
		switch (exportDefinition.getExportType()) {
		case CSV_EXPORT:
			reportExporter = new CsvExportTask(context, combineIntoSingleFile,
					exportDefinition, formId, instances, new CsvExportBuilder());
			break;
		case PDF_EXPORT:
			reportExporter = new ReportExporter(context,
					combineIntoSingleFile, exportDefinition, formId, instances,
					new PdfFormBuilder(new PdfReportWriter(context)));
			break;
		case JSON_EXPORT:
			reportExporter = new ReportExporter(context,
					combineIntoSingleFile, exportDefinition, formId, instances,
					new PdfInstanceBuilder(new PdfDocumentWriter(context, false)));
			break;
		default:
			Log.e(LogTags.logTag, "Unknown export type: "
					+ exportDefinition.getExportType().toString());
		}
		return reportExporter;
	}
}
