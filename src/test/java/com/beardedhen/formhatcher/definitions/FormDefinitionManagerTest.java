/*
 * Robolectric tests of the definition manager taken from InputHoundApplication.getInstance(). They
 * cover bundled definitions installed at start, loading and caching by label, importing a
 * Base64-encoded definition file, resolving option lists from several sources, and cloning child
 * records. The import test runs AsyncTask work on the calling thread and idles the main looper, so
 * the callbacks have arrived before the asserts. The labels and asset helpers pull form labels out
 * of summaries and read an asset as a string.
 */
package com.beardedhen.formhatcher.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionStatus;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class FormDefinitionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The application object is also the FormDefinitionManager, so this is the same instance the
     * app itself uses.
     */
    private final FormDefinitionManager manager = InputHoundApplication.getInstance();

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    @Test
    public void bundledDefinitionsAreInstalledAtStartAndListed() throws Exception {
        // Installation happens while the application starts, before any test code runs, so these
        // files already exist.
        File definitionsDir = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
        assertTrue(new File(definitionsDir, "quick_check.xml").isFile());
        assertTrue(new File(definitionsDir, FormDefinitionManager.CUSTOMER_DEFINITION_FILE).isFile());
        assertTrue(AppSettings.isTemplatesInitialised(context));

        List<String> labels = labels(manager.listFormSummaries(false));
        // Exactly two definitions are listed; the list is put in the failure message to show what
        // was found.
        assertEquals(labels.toString(), 2, labels.size());
        assertTrue(labels.contains("site_inspection"));
        // the customer definition was loaded and its host setting applied
        assertEquals(manager.getCustomerDefinition().getHostUrl(), AppSettings.getServerHostUrl(context));
    }

    @Test
    public void definitionIsLoadedByLabelAndCached() throws Exception {
        AppFormDefinition definition = manager.loadAppFormDefinition("quick_check");

        assertEquals("Quick Check", definition.getFormSummaryDefinition().getFormTitle());
        // assertSame: a second load returns the cached object rather than a fresh parse.
        assertSame(definition, manager.loadAppFormDefinition("quick_check"));
        // The PDF loader also takes a label, and gives a definition whose summary carries that
        // same label.
        assertEquals("site_inspection", manager.loadPdfFormDefinition("site_inspection").getFormSummaryDefinition().getFormLabel());
        try {
            // An unknown label throws DefinitionException instead of returning null.
            manager.loadAppFormDefinition("no_such_form");
            fail("an unknown label must not load");
        } catch (FormDefinitionManager.DefinitionException expected) {
        }
    }

    @Test
    public void definitionIsImportedFromABase64File() throws Exception {
        // The bundled quick_check XML gets a new label and title, so the imported form can be told
        // apart from the bundled one.
        String xml = asset("defs/quick_check.xml")
                .replace("formLabel=\"quick_check\"", "formLabel=\"imported_check\"")
                .replace("formTitle=\"Quick Check\"", "formTitle=\"Imported Check\"");
        File file = new File(context.getCacheDir(), "imported.fhd");
        FileOutputStream out = new FileOutputStream(file);
        // The file holds the UTF-8 XML encoded with Base64.DEFAULT, which wraps its output into
        // lines.
        out.write(Base64.encode(xml.getBytes("UTF-8"), Base64.DEFAULT));
        out.close();

        // Robolectric's paused AsyncTask would otherwise queue the import. This executor runs the
        // background work at once, on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // result[0] marks success and result[1] failure; arrays let the anonymous callback set
        // them.
        final boolean[] result = new boolean[2];
        manager.importFormDefinition(Uri.fromFile(file), new FormDefinitionManager.ImportCallback() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure() {
                result[1] = true;
            }
        });
        // Work the task posts to the main thread, such as the callback, runs only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(result[0]);
        // as the app goes on: the cached definition is used without a refresh
        AppFormDefinition imported = manager.loadAppFormDefinition("imported_check");
        assertEquals("Imported Check", imported.getFormSummaryDefinition().getFormTitle());
        // The imported definition keeps quick_check's fields, such as asset.
        assertNotNull(imported.getFormComponentForField(null, null, "asset"));
        // The new label is now listed alongside the bundled ones.
        assertTrue(labels(manager.listFormSummaries(false)).contains("imported_check"));
    }

    @Test
    public void optionListsAreResolvedFromFormDatabaseCustomerDefinitionAndBuiltInArrays() throws Exception {
        OptionListDao optionListDao = new OptionListDao(context);
        // suppliers is put only in the database, and teams comes only from the customer definition
        // saved next. regions and fomYesNoOptions are stored in neither, so their lookups show the
        // form and the built-in arrays being searched.
        optionListDao.addItem("suppliers", new OptionListItem("Acme", "acme"));
        manager.saveCustomerDefinition("<CustomerDefinition versionCode=\"2\">"
                + "<OptionList name=\"teams\"><Option label=\"Red team\" value=\"red\"/></OptionList></CustomerDefinition>");
        // Reloaded after saving, so the manager reads the new teams list.
        manager.loadCustomerDefinition();

        assertEquals("N", manager.getOptionList(context, "quick_check", "regions").getOptions().get(0).getValue());
        assertEquals("acme", manager.getOptionList(context, "quick_check", "suppliers").getOptions().get(0).getValue());
        assertEquals("red", manager.getOptionList(context, "quick_check", "teams").getOptions().get(0).getValue());
        String[] yesNo = context.getResources().getStringArray(R.array.options_yes_no);
        // One option per entry of the yes/no string array.
        assertEquals(yesNo.length, manager.getOptionList(context, "quick_check", "fomYesNoOptions").getOptions().size());
        // A name found in no source gives null, not an empty list.
        assertNull(manager.getOptionList(context, "quick_check", "nowhere"));

        // a stored list comes before a built-in array of the same name
        optionListDao.addItem("fomGenderOptions", new OptionListItem("Other", "other"));
        List<OptionListItem> gender = manager.getOptionList(context, "site_inspection", "fomGenderOptions").getOptions();
        // Only the stored item comes back, so the array's entries are not merged in with it.
        assertEquals(1, gender.size());
        assertEquals("other", gender.get(0).getValue());
    }

    @Test
    public void childRecordsAreClonedFromOne() throws Exception {
        AppFormDefinition definition = manager.loadAppFormDefinition("site_inspection");
        FormInstance source = new FormInstance(context, definition);
        // siteRef is set to the record's own generated id, so the loop below can check that each
        // child gets its own.
        source.addField(new FormField("site-siteRef", source.getGeneratedId()));
        source.addField(new FormField("site-siteName", "Depot 4"));
        FormInstanceDao dao = new FormInstanceDao(context);
        // The source is saved first so it has an id; the children are expected to take the next
        // three ids.
        dao.add(source);

        // The last argument is the number of children to create, so 3 here.
        manager.createChildFormInstances(context, source, definition, 3);

        // Four drafts: the source plus its three children.
        assertEquals(4, dao.getCount(InspectionStatus.DRAFT));
        // This relies on ids being handed out in sequence, with nothing else saved in between.
        for (int id = source.getId() + 1; id <= source.getId() + 3; id++) {
            FormInstance child = dao.get(id);
            assertEquals("Depot 4", child.getFieldValue("site-siteName"));
            // a generated id is made anew for each child
            assertEquals(child.getGeneratedId(), child.getFieldValue("site-siteRef"));
            assertNotEquals(source.getGeneratedId(), child.getGeneratedId());
        }
    }

    private static List<String> labels(List<FormSummaryDefinition> summaries) {
        List<String> labels = new ArrayList<String>();
        for (FormSummaryDefinition summary : summaries) {
            labels.add(summary.getFormLabel());
        }
        return labels;
    }

    private String asset(String path) throws Exception {
        InputStream in = context.getAssets().open(path);
        try {
            // \\A matches only at the start of input, so next() returns the whole stream as one
            // token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Closed in finally, even when reading throws.
            in.close();
        }
    }
}
