/*
 * Robolectric tests that drive whole screens: cloning a draft, importing a definition from a VIEW
 * intent, the setup and help screens, the header menu, printing, the tabbed wizard and a full
 * server sync. Screens are started and worked through EditFormTest's helpers (startHome,
 * tapNewForm, open, click, idle). Results are read back from the database boxes, saved
 * AppSettings, started intents or the latest dialog's text. AsyncTasks run inline and the test
 * database is closed after each test. Tests needing a feature the lite build lacks are skipped
 * there through assumeFalse rather than failed.
 */
package com.beardedhen.formhatcher.ui;

import static com.beardedhen.formhatcher.ui.EditFormTest.box;
import static com.beardedhen.formhatcher.ui.EditFormTest.click;
import static com.beardedhen.formhatcher.ui.EditFormTest.field;
import static com.beardedhen.formhatcher.ui.EditFormTest.idle;
import static com.beardedhen.formhatcher.ui.EditFormTest.latestDialogText;
import static com.beardedhen.formhatcher.ui.EditFormTest.open;
import static com.beardedhen.formhatcher.ui.EditFormTest.startHome;
import static com.beardedhen.formhatcher.ui.EditFormTest.tapNewForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionBox;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.ServerTestSupport;
import com.beardedhen.formhatcher.ui.widgets.ButtonWithIcons;
import com.beardedhen.formhatcher.ui.widgets.HomeTabButton;
import com.beardedhen.stubs.server.FormsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void runTasksInline() {
        // Inline execution makes background loads and saves complete before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    @Test
    public void recordIsClonedIntoDrafts() throws Exception {
        HomeActivity home = startHome();
        // the lite build has no cloning
        assumeFalse(AppSettings.isLiteBuild(home));
        // tapNewForm yields the intent for a new Quick Check, and open turns it into a running
        // edit screen.
        EditActivity edit = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        field(edit.findViewById(R.id.row_container), "asset").setText("PUMP-1");
        // Saving puts exactly one record in the draft box; it is the record the clone copies.
        click(edit, R.id.save_draft_button);

        // A new home screen is started so the draft list is loaded with the saved record.
        home = startHome();
        click(home, R.id.home_tab_draft);
        // The draft list fragment is found by the pager's fragment tag with the draft tab's
        // position appended. Row 0 of its list is the only draft.
        ListView list = (ListView) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:2131034149:" + home.draftPosition).getView().findViewById(R.id.record_list);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.selector_checkbox)).setChecked(true);
        // The clone icon acts on the ticked records and opens the clone dialog tagged
        // DIALOG_CLONE_FORM.
        click(home, R.id.header_icon_clone_form);

        Dialog dialog = ((android.support.v4.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_CLONE_FORM")).getDialog();
        ((EditText) dialog.findViewById(R.id.clone_count)).setText("3");
        dialog.findViewById(R.id.ok_button).performClick();
        // Runs the clone work queued on the main looper before the boxes are counted.
        idle();
        // The count is 4: the original draft plus the three clones asked for.
        assertEquals(4, box(home, InspectionBox.DRAFT).size());
    }

    @Test
    public void definitionIsImportedFromAViewIntent() throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string. Relabelling it lets the imported definition be told apart from the
        // bundled quick_check.
        String xml = new java.util.Scanner(RuntimeEnvironment.getApplication().getAssets().open("defs/quick_check.xml"), "UTF-8")
                .useDelimiter("\\A").next().replace("formLabel=\"quick_check\"", "formLabel=\"imported_check\"");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "import.fhd");
        FileOutputStream out = new FileOutputStream(file);
        // The file holds the XML Base64-encoded with NO_WRAP, so the encoding has no line breaks.
        out.write(Base64.encode(xml.getBytes("UTF-8"), Base64.NO_WRAP));
        out.close();

        // Starting home with an ACTION_VIEW intent on the file URI is what triggers the import, as
        // opening the file from another app would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        assertEquals(home.getString(R.string.definition_import_success), latestDialogText());
        // After importing, the screen clears the intent's data.
        assertNull(home.getIntent().getData());
        boolean found = false;
        // The relabelled definition must appear among the listed form summaries.
        for (FormSummaryDefinition definition : InputHoundApplication.getInstance().listFormSummaries(true)) {
            found |= "imported_check".equals(definition.getFormLabel());
        }
        assertTrue(found);
    }

    @Test
    public void setupSavesDefaultAddressesAndRefusesABadOne() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_default_email_to)).setText("office@example.com");
        EditText cc = (EditText) setup.findViewById(R.id.setup_default_email_cc);
        // The To address is valid and the CC is not, so one save exercises both the accept and
        // refuse paths.
        cc.setText("not an address");
        click(setup, R.id.setup_btn_save);
        // The bad CC gets an error and keeps the screen open, yet the valid To address is already
        // stored.
        assertNotNull(cc.getError());
        assertFalse(setup.isFinishing());
        assertEquals("office@example.com", AppSettings.getDefaultEmailTo(setup));
        // the unsaved bad address keeps the screen open on back, asking first
        setup.onBackPressed();
        assertFalse(setup.isFinishing());

        // Once the CC is corrected, the same save stores it and finishes the screen.
        cc.setText("boss@example.com");
        click(setup, R.id.setup_btn_save);
        assertTrue(setup.isFinishing());
        assertEquals("boss@example.com", AppSettings.getDefaultEmailCc(setup));
    }

    @Test
    public void helpShowsTheTipsAndKeepsDontShowAgain() {
        // The quick-start extra selects the tips page and its don't-show-again box.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START", true);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The shadow WebView keeps the last HTML passed to loadDataWithBaseURL, so the page text
        // is checked without rendering.
        String page = shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Tap New to start a form."));
        assertEquals(View.VISIBLE, help.findViewById(R.id.help_dont_show_quickstart_container).getVisibility());

        ((CheckBox) help.findViewById(R.id.help_dont_show_quickstart)).setChecked(true);
        // Ticking the box writes the setting at once, before the screen is closed.
        assertFalse(AppSettings.shouldShowHelpOnStartup(help));
        click(help, R.id.close_button);
        assertTrue(help.isFinishing());
    }

    @Test
    public void headerMenuOpensHelpAndOffersSettingsOnlyWithoutAServer() {
        HomeActivity home = startHome();
        // getNextStartedActivity removes each intent as it returns it, so the empty loop drains
        // everything started so far. pickMenuItem then sees only what its own click starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop the quick-start help started on the first run
        }
        assertEquals(HelpActivity.class.getName(), pickMenuItem(home, R.string.support_menu_item_help).getComponent().getClassName());
        // the settings page is offered only to customers without a server, as the lite build's is
        Intent settings = pickMenuItem(home, R.string.support_menu_item_options);
        // In the full build no item has the options label, so pickMenuItem returns null and the
        // test ends there.
        if (!AppSettings.isLiteBuild(home)) {
            assertNull(settings);
            return;
        }
        SetupActivity setup = open(SetupActivity.class, settings);
        ((EditText) setup.findViewById(R.id.setup_default_email_to)).setText("office@example.com");
        click(setup, R.id.setup_btn_save);

        // the saved address is where an export is mailed
        EditActivity edit = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        // Choosing PDF export starts an activity whose EXTRA_INTENT extra wraps the mail intent.
        // Its first EXTRA_EMAIL recipient must be the address saved in setup.
        edit.onExportTypeSelected(ExportType.PDF_EXPORT);
        idle();
        Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("office@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Opens the header setup menu, finds a direct child of sliding_menu whose label text equals
     * the given string resource, and clicks it. It returns the next activity the host started, or
     * null when no item has that label.
     */
    private static Intent pickMenuItem(HomeActivity home, int label) {
        click(home, R.id.header_icon_setup);
        android.view.ViewGroup items = (android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sliding_menu);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (home.getString(label).equals(((android.widget.TextView) item.findViewById(R.id.menu_option_label)).getText().toString())) {
                item.performClick();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        return null;
    }

    @Test
    public void printOpensThePrintPageWithThePdf() throws Exception {
        HomeActivity home = startHome();
        EditActivity edit = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        field(edit.findViewById(R.id.row_container), "asset").setText("PUMP-1");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.header_icon_print).getVisibility());
        click(edit, R.id.header_icon_print);
        // The PDF is built in the background, so the main looper is idled up to 100 times until an
        // activity appears. peekNextStartedActivity looks without removing, leaving the intent for
        // the line below.
        for (int i = 0; i < 100 && shadowOf(edit).peekNextStartedActivity() == null; i++) {
            idle();
        }
        Intent print = shadowOf(edit).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        // The print page receives the generated PDF as the intent's data with the PDF MIME type.
        assertEquals("application/pdf", print.getType());
        assertNotNull(print.getData());

        // started with a customer definition that doesn't load, print says the PDF failed
        File definitions = FileDirectories.getDirectory(home, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
        // Writes an unfinished XML fragment as the customer definition file, so it cannot be
        // parsed.
        Files.write(new File(definitions, FormDefinitionManager.CUSTOMER_DEFINITION_FILE).toPath(), "<Customer".getBytes());
        // Clearing the application's customerDefinition field makes the next load read the broken
        // file instead of a value already held.
        ReflectionHelpers.setField(InputHoundApplication.getInstance(), "customerDefinition", null);
        EditActivity again = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        click(again, R.id.header_icon_print);
        // With the definition failing to load, print shows the PDF generation error in a dialog
        // instead of starting the print page.
        assertEquals(home.getString(R.string.export_generation_error_message), latestDialogText());
    }

    @Test
    public void tabbedFormIsWalkedWithNextAndPrevious() {
        HomeActivity home = startHome();
        // the tabbed form is locked in the lite build until bought
        assumeFalse(AppSettings.isLiteBuild(home));
        Intent intent = tapNewForm(home, "Site Inspection");
        // Tapping a tabbed definition starts EditTabbedActivity, not EditActivity.
        assertEquals(EditTabbedActivity.class.getName(), intent.getComponent().getClassName());
        EditTabbedActivity edit = open(EditTabbedActivity.class, intent);
        TabHost tabs = (TabHost) edit.findViewById(android.R.id.tabhost);
        ButtonWithIcons next = (ButtonWithIcons) edit.findViewById(R.id.save_draft_button);
        // On the first tab the save button is labelled Next and moves the wizard on.
        assertEquals(edit.getString(R.string.wizard_next), next.getText().toString());

        // the required site name stops the wizard
        click(edit, R.id.save_draft_button);
        // The wizard stays on tab 0 and shows the required-fields message.
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(edit.getString(R.string.record_save_required_fields), latestDialogText());

        field(edit.findViewById(R.id.realtabcontent), "siteName").setText("Depot");
        click(edit, R.id.save_draft_button);
        // With the site name filled, the same click moves to tab 1, and the button now reads as
        // saving a draft.
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(edit.getString(R.string.form_save_draft), next.getText().toString());

        // The back button steps to the previous tab instead of leaving the screen.
        click(edit, R.id.back_button);
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void syncHeaderRunsEveryJobWithItsResultInTheSyncDialog() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // the lite build has no server sync
        assumeFalse(AppSettings.isLiteBuild(app));
        // The stub server serves definition files from this folder.
        File folder = new File(app.getCacheDir(), "server");
        folder.mkdirs();
        String quickCheck = new java.util.Scanner(app.getAssets().open("defs/quick_check.xml"), "UTF-8").useDelimiter("\\A").next();
        // van_check is the Quick Check XML relabelled, so the definitions job has a new form to
        // download.
        Files.write(new File(folder, "van_check.xml").toPath(), quickCheck
                .replace("formLabel=\"quick_check\"", "formLabel=\"van_check\"").getBytes("UTF-8"));
        // the server lists quick_check too, so the definitions job keeps it for the jobs
        Files.write(new File(folder, "quick_check.xml").toPath(), quickCheck.getBytes("UTF-8"));
        // The server is stopped in the finally block, so it stops even when an assertion fails.
        FormsServer server = ServerTestSupport.startServer(app, folder);
        try {
            // two completed records go up; two jobs of this user (and none of another's) come down
            for (String asset : new String[] {"UP-1", "UP-2"}) {
                // Each record is built from the loaded quick_check definition and stored through
                // FormManager with COMPLETED status.
                FormInstance record = new FormInstance(app, InputHoundApplication.getInstance().loadAppFormDefinition("quick_check"));
                record.addField(new FormField("asset", asset));
                record.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
                new FormManager(app).createForm(record);
            }
            for (String user : new String[] {ServerTestSupport.USER, "someone-else", ServerTestSupport.USER}) {
                // Each job's data sets asset to "JOB-" plus its user, so inbox rows show whose job
                // arrived.
                server.addRecord(user, "quick_check", "{\"status\":\"uploaded\",\"creationTimestamp\":\"2024-01-02 13:04:05+0000\","
                        + "\"updateTimestamp\":\"2024-01-03 08:00:00+0000\",\"data\":{\"asset\":\"JOB-" + user + "\"}}", null);
            }
            ServerTestSupport.signIn(app);
            HomeActivity home = startHome();
            click(home, R.id.header_icon_sync);
            final Dialog dialog = ((android.support.v4.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_SYNC")).getDialog();
            // waitFor polls the callable. Each pass runs any services the sync has started, and
            // polling stops once the cancel button reads Close, which the test takes as the end of
            // the sync.
            ServerTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    ServerTestSupport.runStartedServices(app);
                    return app.getString(R.string.general_close).equals(((TextView) dialog.findViewById(R.id.sync_cancel_button)).getText().toString());
                }
            });
            ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.sync_progress_container);
            // There is one progress row per job, in this order: upload, definitions download,
            // records download, option lists. Each row must show its success text.
            int[] results = {R.string.sync_status_upload_success, R.string.sync_status_defs_download_success,
                    R.string.sync_status_download_success, R.string.sync_status_option_list_success};
            for (int i = 0; i < results.length; i++) {
                assertEquals(app.getString(results[i]), ((TextView) rows.getChildAt(i).findViewById(R.id.sync_progress_row_status_success)).getText().toString());
            }
            // the lists and their counts are reloaded at once: the uploads are gone, the jobs in
            idle();
            // The sent box is empty again and the inbox counts the two jobs of this user.
            assertEquals("Sent (0)", ((HomeTabButton) home.findViewById(R.id.home_tab_outbox)).getText().toString());
            assertEquals("Jobs (2)", ((HomeTabButton) home.findViewById(R.id.home_tab_inbox)).getText().toString());
            // The inbox fragment is found by the same pager tag, this time with inboxPosition
            // appended.
            View inbox = home.getSupportFragmentManager().findFragmentByTag("android:switcher:2131034149:" + home.inboxPosition).getView();
            ListView jobs = (ListView) inbox.findViewById(R.id.record_list);
            assertEquals(2, jobs.getAdapter().getCount());
            // Both rows carry this user's asset, so the job added for someone-else never arrived.
            for (int i = 0; i < 2; i++) {
                assertEquals("JOB-" + ServerTestSupport.USER, ((TextView) jobs.getAdapter().getView(i, null, jobs).findViewById(R.id.listing_field_1)).getText().toString());
            }
            // The summaries are listed again before van_check is looked up.
            InputHoundApplication.getInstance().listFormSummaries(true);
            assertNotNull(InputHoundApplication.getInstance().getFormSummary("van_check"));
        } finally {
            server.stop();
        }
    }
}
