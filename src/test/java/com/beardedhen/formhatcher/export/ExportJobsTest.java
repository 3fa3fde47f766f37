/*
 * Drives PDF, CSV and JSON exports the way the app does, then opens each produced file to check
 * its content. Exports start from the edit screens' export actions and dialog, from the home
 * screen's send action, or from ExportFactory directly. Each test saves records through
 * FormManager, opens a screen or calls export, and idles the main looper so task results arrive.
 * It then reads the handed-on file from the started VIEW or SEND intent. setUp installs an inline
 * AsyncTask executor and a fresh database helper; tearDown removes both. PDFs are inspected with
 * the com.lowagie reader: extracted text, page sizes and decoded image pixels.
 */
package com.beardedhen.formhatcher.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.EditActivity;
import com.beardedhen.formhatcher.ui.EditBaseActivity;
import com.beardedhen.formhatcher.ui.EditTabbedActivity;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.google.gson.JsonParser;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

/**
 * The export jobs from the app's own entry points; each reads back the file it hands on.
 * Records use the bundled definitions quick_check (flat) and site_inspection (tabbed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportJobsTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// the platform's file-URI check, which Android turns on for apps that target 24 or later:
		// the e-mail and preview hand-offs of file:// URIs must still start
		if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
		{
			ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
		}
		// a fresh database for each test (the shared helper would keep the last test's one)
		OpenHelperManager.setHelper(null);
		// AsyncTasks run in place; their results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				// Runs doInBackground on the calling thread, so the work is done when execute
				// returns and only the posted result waits for the looper.
				command.run();
			}
		});
	}

	@After
	public void tearDown()
	{
		// Removes the inline executor so it does not carry into other test classes.
		ShadowPausedAsyncTask.reset();
		TestDatabase.close();
	}

	@Test
	public void flatRecordPdfPreviewShowsLabelsValuesCheckboxAndPhotoButNotHiddenRows() throws Exception
	{
		// parts[0]:part fills the part column of the first row of the parts list. The .png value
		// also makes saveRecord write the photo file.
		FormInstance record = saveRecord("quick_check", FormListInstance.InspectionStatus.DRAFT,
				"asset", "A-100", "region", "N", "status", "pass", "notes", "hidden note", "accessOk", "1",
				"parts[0]:part", "Fan belt", "photo", "blue.png");
		EditBaseActivity activity = openRecord(EditActivity.class, record);

		// Starts the export task; the idle below delivers its result, which starts the PDF viewer
		// intent.
		activity.exportPdfRecords();
		idle();

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		String text = pdfText(pdf);
		assertTrue(text, text.contains("Asset") && text.contains("A-100"));
		// The stored option code N is printed as its label, North.
		assertTrue(text, text.contains("Region") && text.contains("North"));
		assertTrue(text, text.contains("Access available") && text.contains("Part") && text.contains("Fan belt"));
		// the notes row is hidden by the rule status:pass
		assertFalse(text, text.contains("hidden note"));
		// the ticked checkbox (green tick) and the photo on a page of its own
		assertTrue(imageWithColour(pdf, 0, 128, 0));
		assertTrue(lastPageIsLandscapeWithImage(pdf));
	}

	@Test
	public void tabbedRecordPdfChosenInExportDialogIsMailedWithTabsValuesAndPhotoPage() throws Exception
	{
		FormInstance record = saveRecord("site_inspection", FormListInstance.InspectionStatus.DRAFT,
				"site-siteName", "North Depot", "site-occupied", "no", "site-occupants", "7",
				"detail-condition", "fair", "detail-photo", "blue.png");
		EditBaseActivity activity = openRecord(EditTabbedActivity.class, record);

		// Opens the export type dialog instead of exporting at once; the export starts only when
		// an option is ticked.
		activity.sendRecords();
		idle();
		chooseExportType(ExportType.PDF_EXPORT);

		// This record yields a single attachment, the PDF.
		File pdf = mailedFiles(activity).get(0);
		assertTrue(pdf.getName().endsWith(".pdf"));
		String text = pdfText(pdf);
		assertTrue(text, text.contains("Site") && text.contains("Detail"));
		assertTrue(text, text.contains("Site name") && text.contains("North Depot"));
		assertTrue(text, text.contains("Overall condition") && text.contains("Fair"));
		// occupants holds 7, yet its label is absent from the text while occupied is no.
		assertFalse(text, text.contains("Occupants"));
		// the landscape photo gets a landscape page of its own at the end
		assertTrue(lastPageIsLandscapeWithImage(pdf));
	}

	@Test
	public void recordCsvHasHeaderAndValuesAndIsMailedToTheDefaultAddresses() throws Exception
	{
		assumeFalse(AppSettings.isLiteBuild(context)); // CSV is a paid extra in lite
		// Two addresses separated by a semicolon must arrive as two EXTRA_EMAIL entries, in the
		// same order.
		AppSettings.setDefaultEmailTo(context, "office@example.com;records@example.com");
		FormInstance record = saveRecord("quick_check", FormListInstance.InspectionStatus.DRAFT,
				"asset", "A-100, B", "region", "N", "accessOk", "1", "rating", "3");
		EditBaseActivity activity = openRecord(EditActivity.class, record);

		activity.sendRecords();
		idle();
		chooseExportType(ExportType.CSV_EXPORT);

		Intent mail = mailIntent(activity);
		assertEquals(Arrays.asList("office@example.com", "records@example.com"),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		List<String> lines = csvLines(mailedFiles(mail).get(0));
		// A header plus one row. csvLines drops the empty piece after the final CRLF, so a
		// trailing line end does not count.
		assertEquals(lines.toString(), 2, lines.size());
		// A plain comma split is enough for the header, whose names hold no commas.
		List<String> header = Arrays.asList(lines.get(0).split(","));
		String row = lines.get(1);
		assertTrue(header.toString(), header.contains("asset") && header.contains("region") && header.contains("accessOk"));
		// a value with a comma is quoted; option and checkbox values are shown as their labels
		assertTrue(row, row.contains("\"A-100, B\""));
		assertTrue(row, row.contains("North") && row.contains("Yes"));
		// the rating bar stores "3.0" and shows the label of its option "3"
		assertEquals(row, "3", row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")[header.indexOf("rating")]);
	}

	@Test
	public void sendOnTheHomeScreenMailsTheDraftsAsOneCsv() throws Exception
	{
		assumeFalse(AppSettings.isLiteBuild(context)); // CSV is a paid extra in lite
		saveRecord("quick_check", FormListInstance.InspectionStatus.DRAFT, "asset", "A-100");
		saveRecord("quick_check", FormListInstance.InspectionStatus.DRAFT, "asset", "B-200");
		// setup() takes the home screen through create, start and resume, and the idle lets its
		// lists load.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(home.draftPosition, false);
		// Idles again after switching to the drafts page, so sendRecords acts on that page's
		// records.
		idle();

		home.sendRecords();
		idle();

		List<File> files = mailedFiles(home);
		// Both drafts go into a single file.
		assertEquals(1, files.size());
		List<String> lines = csvLines(files.get(0));
		// A header and two rows. The rows are joined because their order is not asserted.
		assertEquals(lines.toString(), 3, lines.size());
		assertTrue(lines.get(0).contains("asset"));
		String rows = lines.get(1) + lines.get(2);
		assertTrue(rows.contains("A-100") && rows.contains("B-200"));
	}

	@Test
	public void recordJsonHoldsFieldsAndListRowsWithoutEmptyValues() throws Exception
	{
		// notes is saved as an empty string and parts gets two rows; the status is COMPLETED
		// rather than DRAFT.
		FormInstance record = saveRecord("quick_check", FormListInstance.InspectionStatus.COMPLETED,
				"asset", "A-100 (north)", "notes", "", "parts[0]:part", "Fan belt", "parts[1]:part", "Filter");
		FormInstance next = saveRecord("quick_check", FormListInstance.InspectionStatus.COMPLETED,
				"asset", "B-200", "parts[0]:part", "Belt");
		// The export is described inline: JSON output, with the file named after the asset value
		// through reportPattern.
		ExportDefinition json = new Persister().read(ExportDefinition.class,
				"<Export exportFormat=\"json\" selection=\"single\" reportPattern=\"(asset)\"/>");
		// Two records of the same form go in. The assertions expect one file per record, in input
		// order.
		List<Uri> files = export(json, record, next);

		// the name's value is put in as it is, its "(north)" not read as a field
		assertTrue(files.get(0).getPath(), files.get(0).getPath().endsWith("/A-100_north.json"));
		// notes, saved empty, must be absent from the object. parts becomes an array of row
		// objects keyed by column name.
		JsonObject object = json(files.get(0));
		assertEquals("A-100 (north)", object.get("asset").getAsString());
		assertFalse(object.has("notes"));
		assertEquals(2, object.getAsJsonArray("parts").size());
		assertEquals("Filter", object.getAsJsonArray("parts").get(1).getAsJsonObject().get("part").getAsString());
		// the next record's file holds its own values and list
		JsonObject second = json(files.get(1));
		assertEquals("B-200", second.get("asset").getAsString());
		assertEquals("Belt", second.getAsJsonArray("parts").get(0).getAsJsonObject().get("part").getAsString());
	}

	@Test
	public void recordPdfLeavesOutAPhotoFileThatCannotBeDecoded() throws Exception
	{
		// The photo field names broken.jpg, whose file is then filled with plain text so it cannot
		// be decoded as an image.
		FormInstance record = saveRecord("quick_check", FormListInstance.InspectionStatus.DRAFT,
				"asset", "A-100", "photo", "broken.jpg");
		// Written after the record is saved, at the path FormFiles gives for this record and file
		// name.
		Files.write(FormFiles.getFormFile(context, record, "broken.jpg").toPath(), "not an image".getBytes("UTF-8"));
		ExportDefinition pdf = new Persister().read(ExportDefinition.class,
				"<Export exportFormat=\"pdf\" selection=\"single\" reportPattern=\"(asset)\"/>");

		// The export must still succeed, with the asset value and the Photo label in the text.
		String text = pdfText(new File(export(pdf, record).get(0).getPath()));
		assertTrue(text, text.contains("A-100") && text.contains("Photo"));

		// a heading that breaks the page from a row's second column starts a new page, full width
		File definitions = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
		// A one-row definition with a text field first and then a heading carrying
		// reportPageBreak, written into the external definitions folder. Its formLabel, paged, is
		// what saveRecord loads.
		Files.write(new File(definitions, "paged.xml").toPath(), ("<FormDefinition formTitle='Paged' formLabel='paged' versionCode='1'"
				+ " versionName='1' formColour='fomRed'><ListingDefinition/><AppDefinition><Row><TextField dataFieldName='a' label='First'/>"
				+ "<Heading label='Second part' reportPageBreak='true'/></Row></AppDefinition></FormDefinition>").getBytes("UTF-8"));
		// Re-lists the definitions so paged can be loaded before saveRecord asks for it.
		InputHoundApplication.getInstance().listFormSummaries(true);
		File paged = new File(export(pdf, saveRecord("paged", FormListInstance.InspectionStatus.DRAFT, "a", "A-1")).get(0).getPath());
		// Two pages: the first holds field a, and the second starts at the heading.
		assertEquals(2, new PdfReader(paged.getAbsolutePath()).getNumberOfPages());
		text = pdfText(paged);
		assertTrue(text, text.contains("A-1") && text.contains("Second part"));
	}

	@Test
	public void failedExportShowsItsMessage() throws Exception
	{
		FormInstance record = saveRecord("site_inspection", FormListInstance.InspectionStatus.DRAFT, "site-siteName", "North Depot");
		EditBaseActivity activity = openRecord(EditTabbedActivity.class, record);
		// the definition goes away after the record was opened
		new File(record.getFormSummaryDefinition().getDefinitionFilePath()).delete();
		// Re-listing after the delete means the export below runs without the record's definition
		// file.
		InputHoundApplication.getInstance().listFormSummaries(true);

		// Called directly with the PDF type, skipping the dialog.
		activity.onExportTypeSelected(ExportType.PDF_EXPORT);
		idle();

		// On failure no viewer or mail intent starts; instead the error message must appear in the
		// latest dialog.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(dialogShows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				context.getString(R.string.export_generation_error_message)));
	}

	// --- helpers ---

	private static void idle()
	{
		// Runs everything posted to the main looper, including task results and broadcast
		// deliveries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Saves a record of the given form with name/value pairs; a value "blue.png" also gets a
	 * 40x30 (landscape) blue image file.
	 */
	private FormInstance saveRecord(String formLabel, FormListInstance.InspectionStatus status, String... namesAndValues) throws Exception
	{
		// Loads the form's definition by label. Names and values are read in pairs, so an odd
		// count throws ArrayIndexOutOfBoundsException.
		FormInstance record = new FormInstance(context, InputHoundApplication.getInstance().loadAppFormDefinition(formLabel));
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			String value = namesAndValues[i + 1];
			record.addField(new FormField(namesAndValues[i], value));
			// Any value ending in .png gets the 40x30 image, not only blue.png; the file goes to
			// the FormFiles path for this record.
			if (value.endsWith(".png"))
			{
				Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
				// Opaque blue in ARGB; later lookups match it as 0, 0, 255.
				bitmap.eraseColor(0xFF0000FF);
				FileOutputStream out = new FileOutputStream(FormFiles.getFormFile(context, record, value));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
		}
		record.setInspectionStatus(status);
		// createForm saves the record, and the instance it returns carries the id that openRecord
		// puts in the intent.
		return new FormManager(context).createForm(record);
	}

	private EditBaseActivity openRecord(Class<? extends EditBaseActivity> screen, FormInstance record)
	{
		// The screen finds the record by its form label and its integer id.
		Intent intent = new Intent(context, screen)
				.putExtra(EditBaseActivity.EXTRA_FORM_LABEL, record.getFormLabel())
				.putExtra(EditBaseActivity.EXTRA_FORM_INSTANCE_ID, record.getId().intValue());
		EditBaseActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Ticks the option of the export type dialog that stands for the given type. */
	private static void chooseExportType(ExportType type)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup group = (ViewGroup) dialog.findViewById(R.id.export_type_selector);
		// The options are tagged with their ExportType values, so the wanted one is found by tag;
		// assertNotNull fails if a type has no option.
		RadioButton option = (RadioButton) group.findViewWithTag(type);
		assertNotNull(option);
		// Ticking the option starts the export; the idle lets the task run and deliver.
		option.setChecked(true);
		idle();
	}

	private List<Uri> export(ExportDefinition exportDefinition, FormInstance... records)
	{
		final List<Uri> result = new ArrayList<Uri>();
		// The form label comes from the first record, so all records must share one form, and an
		// empty array throws.
		ExportFactory.create(context, false, exportDefinition, records[0].getFormLabel(), Arrays.asList(records))
				.exportReport(new ReportExporter.ExportCallback()
				{
					@Override
					public void onSuccess(List<Uri> files)
					{
						result.addAll(files);
					}

					@Override
					public void onFailure(Exception e)
					{
						// Turns a failed export into a test error.
						throw new AssertionError(e);
					}

					@Override
					public com.beardedhen.formhatcher.form.FormDefinition getDefinition()
					{
						return null;
					}
				}, false);
		// Returned without idling the looper, so the list holds files only if onSuccess already
		// ran inside exportReport.
		return result;
	}

	private static JsonObject json(Uri file) throws Exception
	{
		// The file is read as UTF-8 and must hold a single JSON object.
		return new JsonParser().parse(new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8")).getAsJsonObject();
	}

	/** The SEND intent inside the chooser that the e-mail hand-off starts. */
	private static Intent mailIntent(Activity activity)
	{
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		// A chooser wraps the real SEND intent in EXTRA_INTENT; a direct SEND intent is returned
		// as it is.
		if (Intent.ACTION_CHOOSER.equals(started.getAction()))
		{
			started = started.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		return started;
	}

	private static List<File> mailedFiles(Activity activity)
	{
		return mailedFiles(mailIntent(activity));
	}

	private static List<File> mailedFiles(Intent mail)
	{
		List<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Several attachments come as a list extra and a single one as a plain Uri extra. With
		// neither, the list holds one null and new File throws.
		if (uris == null)
		{
			uris = Arrays.asList((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		List<File> files = new ArrayList<File>();
		for (Uri uri : uris)
		{
			files.add(new File(uri.getPath()));
		}
		return files;
	}

	private static List<String> csvLines(File csv) throws Exception
	{
		// Decodes with the JVM's default charset. String.split drops trailing empty strings, so a
		// final CRLF adds no empty line.
		return Arrays.asList(new String(Files.readAllBytes(csv.toPath()), Charset.defaultCharset()).split("\r\n"));
	}

	private static String pdfText(File pdf) throws Exception
	{

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		StringBuilder text = new StringBuilder();
		// The reader numbers pages from 1 up to getNumberOfPages inclusive.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
		{
			text.append(extractor.getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	/** Whether the last page is a landscape page with the blue photo (the only image on it). */
	private static boolean lastPageIsLandscapeWithImage(File pdf) throws Exception
	{
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		int last = reader.getNumberOfPages();
		// last > 1 keeps the photo page apart from the first page, and width > height makes it
		// landscape. The blue check, though, scans every image in the file.
		return last > 1 && reader.getPageSizeWithRotation(last).getWidth() > reader.getPageSizeWithRotation(last).getHeight()
				&& imageWithColour(pdf, 0, 0, 255);
	}

	/** Whether any colour image in the PDF has a pixel of (about) the given colour. */
	private static boolean imageWithColour(File pdf, int r, int g, int b) throws Exception
	{
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		// Walks every entry of the cross-reference table and keeps only streams whose subtype is
		// Image.
		for (int i = 0; i < reader.getXrefSize(); i++)
		{
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE)))
			{
				PRStream image = (PRStream) object;
				// getStreamBytes applies the stream's decoding filters, so the loop reads sample
				// bytes.
				byte[] pixels = PdfReader.getStreamBytes(image);
				int count = ((PdfNumber) image.get(PdfName.WIDTH)).intValue() * ((PdfNumber) image.get(PdfName.HEIGHT)).intValue();
				// Bytes per pixel: a 40x30 RGB image gives 3600 / 1200 = 3. Fewer than 3 channels,
				// as in grey images, skips the loop.
				int channels = pixels.length / count;
				for (int p = 0; channels >= 3 && p + 2 < pixels.length; p += channels)
				{
					// Each channel must be within 40 of the wanted value; for green 0, 128, 0 a
					// pixel of 10, 150, 20 matches.
					if (Math.abs((pixels[p] & 0xFF) - r) < 40 && Math.abs((pixels[p + 1] & 0xFF) - g) < 40
							&& Math.abs((pixels[p + 2] & 0xFF) - b) < 40)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean dialogShows(View view, String text)
	{
		// Depth-first search for a TextView whose text equals the string exactly.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return true;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (dialogShows(((ViewGroup) view).getChildAt(i), text))
				{
					return true;
				}
			}
		}
		return false;
	}
}
