/*
 * Checks that handling an upload intent writes a PDF of the stored record to the temporary reports
 * directory. The test saves a completed site inspection record through FormManager and runs
 * UploadFormService's handler directly. It then reads the first page back with PdfTextExtractor.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.form.FormManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The upload service builds the record's PDF (with the app definition) before it sends the record.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPdfTest
{
	@After
	public void tearDown()
	{
		TestDatabase.close();
	}

	@Test
	public void uploadBuildsThePdfOfTheRecord() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		OpenHelperManager.setHelper(null); // a fresh database, not an earlier test's one
		FormInstance record = new FormInstance(context, InputHoundApplication.getInstance().loadAppFormDefinition("site_inspection"));
		record.addField(new FormField("site-siteName", "North Depot"));
		record.addField(new FormField("detail-condition", "fair"));
		record.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
		// createForm returns the saved record, and the service intent needs that record's id.
		record = new FormManager(context).createForm(record);

		UploadFormService service = Robolectric.buildService(UploadFormService.class).create().get();
		// The handler is called on this thread instead of the service being started, so the PDF
		// exists once this returns.
		service.onHandleIntent(new Intent().putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", record.getId().intValue()));

		// Only names ending in .pdf count, so other temporary files in the directory are ignored.
		File[] pdfs = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.TEMP_REPORTS, null).listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".pdf");
			}
		});
		assertEquals(1, pdfs.length);
		PdfReader reader = new PdfReader(pdfs[0].getAbsolutePath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		// The label comes from the app definition and the stored value fair appears as Fair. That
		// shows the PDF was rendered with the definition, not from the raw fields alone.
		assertTrue(text, text.contains("Site name") && text.contains("North Depot") && text.contains("Fair"));
	}
}
