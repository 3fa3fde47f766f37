/*
 * Runs a template download against a local FormsServer that serves edited copies of the bundled
 * definitions, then checks what FormDefinitionManager holds afterwards. The served files raise the
 * version of the customer definition and of quick_check, and add a van_check copy. site_inspection
 * is left out, so its file must then be deleted.
 */
package com.beardedhen.formhatcher.server.sync;

import android.app.Application;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.ServerTestSupport;
import com.beardedhen.stubs.server.FormsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FormDefinitionSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private FormsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // serve() writes into the same temporary folder the server is given, and startServer also
        // stores the server's URL in the settings.
        server = ServerTestSupport.startServer(app, folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        TestDatabase.close();
    }

    private String bundled(String name) throws Exception {
        InputStream in = app.getAssets().open("defs/" + name);
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private void serve(String name, String xml) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newAndUpdatedDefinitionsAreSavedTheCustomerDefinitionAppliedAndUnlistedOnesRetired() throws Exception {
        // the lite build's customer definition names no server: it never syncs
        assumeFalse(AppSettings.isLiteBuild(app));
        FormDefinitionManager manager = InputHoundApplication.getInstance();
        // Captured before the sync, because site_inspection is not served and its summary may be
        // gone afterwards.
        File retired = new File(manager.getFormSummary("site_inspection").getDefinitionFilePath());
        String quickCheck = bundled("quick_check.xml");
        // The customer definition's host points at the running server, so applying it must leave
        // the stored URL equal to the server's, as the last assertion checks.
        serve("customer_definition.xml", bundled("customer_definition.xml")
                .replace("versionCode=\"1\"", "versionCode=\"2\"")
                .replace("hostUrl=\"http://127.0.0.1:8765\"", "hostUrl=\"" + server.getUrl() + "\"")
                .replace("+44 20 0000 0000", "+44 20 7946 0000"));
        serve("quick_check.xml", quickCheck.replace("versionCode=\"1\"", "versionCode=\"2\""));
        // Same content under a new label and title, so it arrives as a new definition.
        serve("van_check.xml", quickCheck.replace("formLabel=\"quick_check\"", "formLabel=\"van_check\"")
                .replace("formTitle=\"Quick Check\"", "formTitle=\"Van Check\""));
        ServerTestSupport.signIn(app);
        final ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();

        ServerTestSupport.runSync(app, new FormDefinitionSync(SyncTask.SyncJobType.DOWNLOAD_TEMPLATES, app, listener), listener);

        assertEquals(app.getString(R.string.sync_status_defs_download_success), listener.completed);
        // A single completion message is expected even though several files were downloaded.
        assertEquals(1, listener.completions);
        // Lists the summaries again before they are read back.
        manager.listFormSummaries(true);
        assertEquals(2, manager.getFormSummary("quick_check").getVersionCode());
        assertNotNull(manager.getFormSummary("van_check"));
        // An installed definition absent from the server's files is removed from disk.
        assertFalse(retired.exists());
        assertEquals("+44 20 7946 0000", manager.getCustomerDefinition().getSupportPhoneNumber());
        assertEquals(server.getUrl(), AppSettings.getServerHostUrl(app));
    }
}
