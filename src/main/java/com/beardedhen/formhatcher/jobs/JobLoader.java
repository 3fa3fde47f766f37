/*
 * Seeds the local form store with sample jobs bundled under the assets "jobs" folder. Each file
 * name is split at its last underscore to get the form definition name, and a file is read only
 * when that definition loads. It is then deserialised with a serialiser for that definition,
 * marked as downloaded and added through FormInstanceDao. Failures are logged per file, so one bad
 * job does not stop the rest.
 */
package com.beardedhen.formhatcher.jobs;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.server.requests.form.FormInstanceJsonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility to load test jobs from the jobs directory in assets.
 */
public class JobLoader {

	public static void loadJobsFromAssets(Context context) throws Exception {
		String[] jobFiles = context.getResources().getAssets().list("jobs");
		FormInstanceDao dao = new FormInstanceDao(context);
		AssetManager am = context.getAssets();
		List<JobEntry> jobEntries = new ArrayList<JobEntry>();
		if (jobFiles != null) {
			for (String jobFile : jobFiles) {
				try {
					// The definition name is everything before the last underscore, so
					// "site_survey_2.json" gives "site_survey". Names with no underscore (-1) or
					// with one only at the start (0) are skipped.
					int index = jobFile.lastIndexOf("_");
					if (index > 0) {
						String definitionName = jobFile.substring(0, index);
						jobEntries.add(new JobEntry(definitionName, jobFile));
					}
				} catch (Exception ignored) {
				}
			}
		}

		if (jobEntries != null) {
			for (JobEntry jobEntry : jobEntries) {
				InputStream jobStream = null;
				try {
					// Jobs whose definition is not present are logged and skipped rather than
					// stored, since the serialiser is built for that definition.
					if (InputHoundApplication.getInstance().loadAppFormDefinition(jobEntry.definitionName) != null) {
						FormInstanceJsonSerialiser serialiser = new FormInstanceJsonSerialiser(jobEntry.definitionName);
						jobStream = am.open("jobs/" + jobEntry.fileName);
						FormInstance instance = serialiser.read(jobStream, FormInstance.class);
						// This overwrites whatever status was read from the file, so every stored
						// job starts as downloaded.
						instance.setInspectionStatus(FormListInstance.InspectionStatus.DOWNLOADED);
						dao.add(instance);
					} else {
						Log.i(LogTags.logTag, "Ignoring job '" + jobEntry.fileName  + "' since its definition is not present.");
					}
				} catch (Exception ex) {
					Log.w(LogTags.logTag, "Failed to app test job", ex);
				} finally {
					// Closed here so the asset stream is released whether the read succeeded or
					// failed.
					if (jobStream != null) {
						try {
							jobStream.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}
	}

	private static class JobEntry {
		private String definitionName;
		private String fileName;

		public JobEntry(String definitionName, String fileName) {
			this.definitionName = definitionName;
			this.fileName = fileName;
		}
	}
}
