/*
 * Drives FormUploadSync against a stub FormsServer and checks both a successful upload and one the
 * server refuses. completedFormWithPhoto builds a completed quick_check record with a photo file
 * on disk and stores it through FormManager. sync() then runs the upload with a fresh listener. A
 * successful upload needs sign-in first; without it the record stays local and its failure count
 * rises.
 */
package com.beardedhen.formhatcher.server.sync;

import android.app.Application;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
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
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormUploadSyncTest {

    /**
     * Image bytes written as the photo file and expected back unchanged in the server record's
     * media.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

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
        // Every test here leaves the server running, so it is stopped unconditionally.
        server.stop();
        TestDatabase.close();
    }

    /**
     * The photo file is created before the fields are added because its generated name becomes the
     * photo field's value; createForm returns the stored instance, whose id the tests later look
     * up.
     */
    private FormInstance completedFormWithPhoto() throws Exception {
        FormInstance form = new FormInstance(app, InputHoundApplication.getInstance().loadAppFormDefinition("quick_check"));
        File photo = FormFiles.createNewFormFile(app, ".png", form);
        Files.write(photo.toPath(), PNG);
        form.addField(new FormField("asset", "PUMP-7"));
        form.addField(new FormField("photo", photo.getName()));
        form.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
        return new FormManager(app).createForm(form);
    }

    private ServerTestSupport.RecordingListener sync() throws Exception {
        final ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();
        ServerTestSupport.runSync(app, new FormUploadSync(SyncTask.SyncJobType.UPLOAD_FORMS, app, listener), listener);
        return listener;
    }

    @Test
    public void completedRecordIsUploadedWithPhotoAndPdfConfirmedAndSent() throws Exception {
        FormInstance form = completedFormWithPhoto();
        String photoName = form.getFieldValue("photo");
        ServerTestSupport.signIn(app);

        ServerTestSupport.RecordingListener listener = sync();

        assertEquals(app.getString(R.string.sync_status_upload_success), listener.completed);
        List<FormsServer.StoredRecord> records = server.getRecords();
        assertEquals(1, records.size());
        FormsServer.StoredRecord record = records.get(0);
        assertEquals("quick_check", record.formLabel);
        assertEquals("uploaded", record.status);
        assertTrue(record.json, record.json.contains("PUMP-7"));
        // Media is keyed by the local photo file name, so the name read from the field finds the
        // uploaded bytes.
        assertArrayEquals(PNG, record.media.get(photoName));
        // The PDF's name is not known in advance, so any media key ending in .pdf counts.
        boolean hasPdf = false;
        for (String name : record.media.keySet()) {
            hasPdf |= name.endsWith(".pdf");
        }
        assertTrue(record.media.keySet().toString(), hasPdf);
        // A successful upload removes the local record, so the DAO finds nothing under its id.
        assertNull(new FormInstanceDao(app).get(form.getId()));
    }

    @Test
    public void refusedUploadKeepsTheRecordAndCountsTheFailure() throws Exception {
        FormInstance form = completedFormWithPhoto();

        // There is no sign-in here, so the server refuses the upload.
        ServerTestSupport.RecordingListener listener = sync();

        // The plural failure message is chosen and formatted with a count of one, matching the
        // single refused record.
        assertEquals(app.getResources().getQuantityString(R.plurals.sync_status_upload_failure, 1, 1), listener.failed);
        assertTrue(server.getRecords().isEmpty());
        // The record stays stored, and its upload failure count goes from zero to one.
        assertEquals(1, new FormInstanceDao(app).get(form.getId()).getUploadFailureCount());
    }
}
