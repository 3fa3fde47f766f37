/*
 * Runs OptionListSync against a stub FormsServer and checks that a downloaded option list reaches
 * a form's dropdown, and that the sync fails when no user is signed in. Before the sync runs, the
 * option list JSON is written into the folder the server was started on.
 */
package com.beardedhen.formhatcher.server.sync;

import android.app.Application;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.form.component.Dropdown;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptionListSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private FormsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerTestSupport.startServer(app, folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        TestDatabase.close();
    }

    @Test
    public void downloadedOptionListIsOfferedByTheDropdown() throws Exception {
        // A single list named regions holds one option, label East and value E; the file sits in
        // the server's folder so the sync can fetch it.
        Files.write(new File(folder.getRoot(), "option_lists.json").toPath(),
                "{\"optionLists\":[{\"name\":\"regions\",\"options\":[{\"label\":\"East\",\"value\":\"E\"}]}]}"
                        .getBytes(StandardCharsets.UTF_8));
        ServerTestSupport.signIn(app);
        final ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();

        ServerTestSupport.runSync(app, new OptionListSync(SyncTask.SyncJobType.DOWNLOAD_OPTION_LISTS, app, listener), listener);

        assertEquals(app.getString(R.string.sync_status_option_list_success), listener.completed);
        // The dropdown is taken from the app's quick_check definition, so the check covers what a
        // form would offer, not just what was stored.
        Dropdown region = (Dropdown) InputHoundApplication.getInstance().loadAppFormDefinition("quick_check")
                .getFormComponentForField(null, null, "region");
        List<String> labels = new ArrayList<String>();
        // Labels are compared rather than values, so "East" is expected, not "E".
        for (OptionListItem item : region.getOptions(app, null)) {
            labels.add(item.getLabel());
        }
        assertTrue(labels.toString(), labels.contains("East"));
    }

    @Test
    public void refusedWithoutSignIn() throws Exception {
        // There is no signIn call, so the server refuses and the listener should hold the option
        // list failure message.
        final ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();

        ServerTestSupport.runSync(app, new OptionListSync(SyncTask.SyncJobType.DOWNLOAD_OPTION_LISTS, app, listener), listener);

        assertEquals(app.getString(R.string.sync_status_option_list_failure), listener.failed);
    }
}
