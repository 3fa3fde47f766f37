/*
 * Drives FormDownloadSync against a stub FormsServer started in a temporary folder, then checks
 * what lands in the local database and files. Each test seeds server records, signs in through
 * ServerTestSupport, runs the sync through sync(), and reads the inbox back with the DAOs. One
 * test also sends the downloaded job back up with FormUploadSync, to show that it updates its own
 * server record. tearDown stops the server only when a test has not already stopped it, and it
 * always closes the test database.
 */
package com.beardedhen.formhatcher.server.sync;

import android.app.Application;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.FormManager;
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
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormDownloadSyncTest {

    /**
     * Bytes stored as the job's remote photo; the downloaded local file is compared against them
     * byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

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
        if (server != null) {
            server.stop();
        }
        TestDatabase.close();
    }

    /**
     * A fresh listener is built for each run, so completed and failed hold only this sync's
     * outcome; the returned listener carries the status message the sync reported.
     */
    private ServerTestSupport.RecordingListener sync() throws Exception {
        final ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();
        ServerTestSupport.runSync(app, new FormDownloadSync(SyncTask.SyncJobType.DOWNLOAD_FORMS, app, listener), listener);
        return listener;
    }

    @Test
    public void inboxJobIsDownloadedWithItsMediaAndShownInTheInbox() throws Exception {
        // another user's job stays on the server
        server.addRecord("someone-else", "quick_check", "{\"status\":\"uploaded\",\"data\":{\"asset\":\"NOT-MINE\"}}", null);
        // Only this record belongs to the signed-in user. It names remote-1.png as its photo and
        // supplies those bytes as media, so the download must fetch the file and point the field
        // at a local copy.
        server.addRecord(ServerTestSupport.USER, "quick_check", "{\"status\":\"uploaded\",\"creationTimestamp\":\"2024-01-02 13:04:05+0000\","
                + "\"updateTimestamp\":\"2024-01-03 08:00:00+0000\",\"sequenceNumber\":5,"
                + "\"data\":{\"asset\":\"PUMP-7\",\"photo\":\"remote-1.png\"}}",
                Collections.singletonMap("remote-1.png", PNG));
        ServerTestSupport.signIn(app);

        ServerTestSupport.RecordingListener listener = sync();

        assertEquals(app.getString(R.string.sync_status_download_success), listener.completed);
        List<FormListInstance> inbox = new FormListInstanceDao(app).getAll(FormListInstance.InspectionBox.INBOX);
        assertEquals(1, inbox.size());
        // The inbox row id is used to load the full instance with its fields.
        FormInstance job = new FormInstanceDao(app).get(inbox.get(0).getId());
        assertEquals("PUMP-7", job.getFieldValue("asset"));
        // The user's record is the second one added to the server, and the job carries "2" as its
        // form instance id.
        assertEquals("2", job.getFormInstanceId());
        String localPhoto = job.getFieldValue("photo");
        // The photo field must be rewritten to a local file name instead of keeping the server's
        // name.
        assertNotEquals("remote-1.png", localPhoto);
        File photo = FormFiles.getFormFile(app, job, localPhoto);
        assertArrayEquals(PNG, Files.readAllBytes(photo.toPath()));

        // completed, the job goes back up to its own path and updates it, no new record
        job.addField(new FormField("asset", "PUMP-7B"));
        job.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
        new FormManager(app).updateForm(job);
        ServerTestSupport.RecordingListener upload = new ServerTestSupport.RecordingListener();
        ServerTestSupport.runSync(app, new FormUploadSync(SyncTask.SyncJobType.UPLOAD_FORMS, app, upload), upload);
        assertEquals(app.getString(R.string.sync_status_upload_success), upload.completed);
        // There are two records, the other user's and this job's, so the completed job replaced
        // its own record rather than adding a third; index 1 is the job's record, now holding the
        // edited asset.
        List<FormsServer.StoredRecord> records = server.getRecords();
        assertEquals(2, records.size());
        assertTrue(records.get(1).json, records.get(1).json.contains("PUMP-7B"));
    }

    @Test
    public void serverThatIsDownIsReportedAsAConnectionError() throws Exception {
        ServerTestSupport.signIn(app);
        // Stopping the server and clearing the field leaves the sync with no server to reach, and
        // keeps tearDown from stopping it a second time.
        server.stop();
        server = null;

        ServerTestSupport.RecordingListener listener = sync();

        // An unreachable server is reported with the timeout failure message rather than a generic
        // one.
        assertEquals(app.getString(R.string.sync_status_download_failure_with_timeout), listener.failed);
    }
}
