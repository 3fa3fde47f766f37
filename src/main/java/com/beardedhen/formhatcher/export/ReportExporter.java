/*
 * Turns a list of form instances into files in the temporary reports directory and reports their
 * Uris through an ExportCallback. exportReport runs an ExportAsyncTask either in the background or
 * inline; its generateReport loads the form definition into the shared definition field, calls the
 * prepare hook, then calls generateFiles. generateFiles opens either one file for every instance
 * or one file per instance, calls the header hook, and passes each instance to the renderer, whose
 * attachment Uris follow the report files.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.DefinitionException;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts FormInstances into device files using the supplied renderer
 * 
 */
public class ReportExporter {
	/**
	 * Interface for callback on export completion
	 * 
	 */
	public interface ExportCallback {
		void onSuccess(List<Uri> files);

		void onFailure(Exception e);

		FormDefinition getDefinition() throws FileNotFoundException,
				DefinitionException;
	}

	/**
	 * AsyncTask for report generation
	 */
	private class ExportAsyncTask extends AsyncTask<Void, Void, Void> {
		private ExportCallback callback;
		/**
		 * Set by generateReport and read by notifyCallback; a non-null failure chooses onFailure
		 * over onSuccess.
		 */
		private Exception failure;
		private List<Uri> attachments;

		public ExportAsyncTask(ExportCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			generateReport();
			return null;
		}

		/**
		 * Catches every exception, so a failure is kept in the failure field for notifyCallback
		 * rather than thrown.
		 */
		public void generateReport() {
			try {
				// Fills the outer definition field, which names the single summary file and is put
				// back on each instance after rendering.
				definition = InputHoundApplication.getInstance().loadAppFormDefinition(formId);

				prepare();
				attachments = generateFiles(callback);
			} catch (Exception e) {
				failure = e;
				Log.e(LogTags.logTag, "Failed to create report", e);
			}
		}

		public void notifyCallback() {
			// With a null callback the result is dropped without notice.
			if (callback != null) {
				if (failure == null) {
					callback.onSuccess(attachments);
				} else {
					callback.onFailure(failure);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyCallback();
		}
	}

	protected Context context;
	private boolean singleFile = false;
	private ExportDefinition exportDefinition;
	private String formId;
	protected FormDefinition definition;
	protected List<FormInstance> instances;
	private File outputDirectory;
	protected ExportRenderer renderer;

	public ReportExporter(Context context, boolean singleFile,
			ExportDefinition exportDefinition, String formId,
			List<FormInstance> instances, ExportRenderer renderer) {
		this.context = context;
		this.singleFile = singleFile;
		this.exportDefinition = exportDefinition;
		this.formId = formId;
		this.instances = instances;
		outputDirectory = FileDirectories.getDirectory(context,
				FileDirectories.DirectoryType.TEMP_REPORTS, null);
		this.renderer = renderer;
	}

	/**
	 * Generate report (in async task)
	 * 
	 * @param callback
	 */
	public void exportReport(ExportCallback callback) {
		exportReport(callback, true);
	}

	/**
	 * Generate report, optionally in the background
	 * 
	 * @param callback
	 * @param runInBackground
	 *            - whether or not to execute the async task
	 */
	public void exportReport(ExportCallback callback, boolean runInBackground) {
		ExportAsyncTask task = new ExportAsyncTask(callback);
		if (runInBackground) {
			// AsyncTask runs doInBackground on a worker thread, then runs onPostExecute, and so
			// the callback, on the main thread.
			task.execute();
		} else {
			// Runs on the calling thread, with the same callback order as the background path.
			task.generateReport();
			task.notifyCallback();
		}
	}
	
	/**
	 * Hook run after the definition loads and before any file opens; it does nothing here.
	 */
	protected void prepare() throws Exception { }

	/**
	 * Hook run once on each newly opened file before anything is rendered into it; it writes
	 * nothing here.
	 */
	protected void writeHeader(OutputStream out) throws IOException { }
	
	/**
	 * Generates the required output files
	 * 
	 * @param callback
	 * @throws Exception
	 */
	protected List<Uri> generateFiles(ExportCallback callback) throws Exception {
		// A null list yields null, not an empty list, and onSuccess then receives that null.
		if (instances == null) {
			return null;
		}

		List<Uri> outputFiles = new ArrayList<Uri>();
		OutputStream out = null;
		File outputFile;
		// write header
		try {
			// The callback's definition is set on each instance only while that instance renders.
			// A null callback throws here, and generateReport stores that as the failure.
			FormDefinition definition = callback.getDefinition();
			// In single-file mode there is one file named from the summary definition, one header,
			// and one stream shared by all instances.
			if (singleFile) {
				outputFile = summaryOutputFile(this.definition
						.getFormSummaryDefinition());
				out = new FileOutputStream(outputFile, false);
				outputFiles.add(Uri.fromFile(outputFile));
				writeHeader(out);
			}

			// write output for each instance
			for (FormInstance instance : instances) {
				// A failure on one instance is logged and skipped so later instances still export;
				// the failed instance's file stays in the list.
				try {
					if (!singleFile) {
						outputFile = outputFileFor(instance);
						out = new FileOutputStream(outputFile, false);
						outputFiles.add(Uri.fromFile(outputFile));
						writeHeader(out);
					}
					if (definition != null) {
						instance.setDefinition(definition);
					}
					renderer.build(context, instance, out);
				} catch (Exception e) {
					Log.e(LogTags.logTag, "PDF generation for export error: ", e);
				} finally {
					// Per-instance streams close here; the shared single-file stream stays open
					// until the outer finally.
					if (!singleFile) {
						out.close();
					}
					// restore the original definition
					instance.setDefinition(this.definition);
				}
			}
		} catch (Exception e) {
			// the caller hears of it through onFailure
			Log.e(LogTags.logTag, "PDF generation for export error: ", e);
			throw e;
		} finally {
			if (singleFile && out != null) {
				out.close();
			}
		}

		// Renderer attachments go after all report files, so report Uris come first in the list.
		List<Uri> attachments = renderer.getFileAttachments();
		if (attachments != null && outputFiles != null) {
			outputFiles.addAll(attachments);
		}
		return outputFiles;
	}

	private File outputFileFor(FormInstance instance) throws IOException {
		String reportName = exportDefinition.getExportFilename(context, instance);
		return createOutputFile(reportName);
	}

	private File summaryOutputFile(FormSummaryDefinition summaryDefinition)
			throws IOException {
		String reportName = exportDefinition.getExportFilename(context,
				summaryDefinition);
		return createOutputFile(reportName);
	}

	/**
	 * Create the specified report file
	 * 
	 * @param filename
	 * @throws IOException
	 */
	private File createOutputFile(String filename) throws IOException {
		File reportFile = new File(outputDirectory, filename);
		// An existing file of the same name is replaced, so each export starts from an empty file.
		if (reportFile.exists()) {
			reportFile.delete();
		}
		reportFile.createNewFile();
		return reportFile;
	}
}
