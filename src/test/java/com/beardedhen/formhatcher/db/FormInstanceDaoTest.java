/*
 * Robolectric tests of the record store. They cover saving a FormInstance with its fields, reading
 * it back, counting records by status and listing them by box, deleting through FormManager,
 * storing upload failure counts, and summing report levels per box. Each test loads the bundled
 * quick_check definition through the application. closeDatabase tears down the database helper
 * afterwards, so the next test does not reuse it.
 */
package com.beardedhen.formhatcher.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionBox;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionStatus;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormInstanceDaoTest {

    /**
     * Robolectric sets up the application for each test, and this field reads it when the test
     * instance is created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    @Test
    public void recordIsSavedReadBackCountedPerBoxAndDeletedWithItsFields() throws Exception {
        AppFormDefinition definition = InputHoundApplication.getInstance().loadAppFormDefinition("quick_check");
        FormInstance record = new FormInstance(context, definition);
        record.addField(new FormField("asset", "A-100"));
        record.addField(new FormField("notes", "Loose panel"));

        FormInstanceDao dao = new FormInstanceDao(context);
        // add returns the saved record, whose id was set when it was stored.
        int id = dao.add(record).getId();

        FormInstance read = dao.get(id);
        assertEquals("A-100", read.getFieldValue("asset"));
        assertEquals("Loose panel", read.getFieldValue("notes"));
        // A new record counts as DRAFT. getCount takes one or more statuses and counts across all
        // of them.
        assertEquals(1, dao.getCount(InspectionStatus.DRAFT));
        // Zero here shows that the record counts under neither of these statuses.
        assertEquals(0, dao.getCount(InspectionStatus.COMPLETED, InspectionStatus.UPLOADING));

        FormListInstanceDao listDao = new FormListInstanceDao(context);
        // List entries are a separate view of the same record, and they carry its field values
        // too.
        List<FormListInstance> drafts = listDao.getAll(InspectionBox.DRAFT);
        assertEquals(1, drafts.size());
        assertEquals("A-100", drafts.get(0).getFieldValue("asset"));
        assertTrue(listDao.getAll(InspectionBox.OUTBOX).isEmpty());

        // Deleting through the list entries must remove the record and, as the last assert shows,
        // its fields as well.
        new FormManager(context).deleteForms(drafts);

        // For a deleted id, get returns null instead of throwing.
        assertNull(dao.get(id));
        assertTrue(new FormFieldDao(context).getFieldsForForm(id).isEmpty());
    }

    @Test
    public void uploadFailureCountIsSavedAndStatusChangesMoveTheRecordBetweenBoxes() throws Exception {
        AppFormDefinition definition = InputHoundApplication.getInstance().loadAppFormDefinition("quick_check");
        FormInstanceDao dao = new FormInstanceDao(context);
        int id = dao.add(new FormInstance(context, definition)).getId();

        // COMPLETED alone moves the record into OUTBOX and out of DRAFT, as the last two asserts
        // check.
        dao.setStatus(id, InspectionStatus.COMPLETED);
        // Stored apart from the status change, and read back through a fresh get.
        dao.updateUploadFailureCount(id, 2);

        assertEquals(2, dao.get(id).getUploadFailureCount());
        assertEquals(1, new FormListInstanceDao(context).getAll(InspectionBox.OUTBOX).size());
        assertTrue(new FormListInstanceDao(context).getAll(InspectionBox.DRAFT).isEmpty());
    }

    @Test
    public void reportSummaryCountsTheBoxsRecordsAndTheirFieldsPerLevel() throws Exception {
        AppFormDefinition definition = InputHoundApplication.getInstance().loadAppFormDefinition("quick_check");
        FormInstance first = new FormInstance(context, definition);
        // The third argument is the level's ordinal, so this field carries the CRITICAL report
        // level.
        first.addField(new FormField("status", "fail", ReportLevel.CRITICAL.ordinal()));
        // An empty value still counts toward its level; the summary below expects this warning to
        // be counted.
        first.addField(new FormField("notes", "", ReportLevel.WARNING.ordinal()));
        FormInstance second = new FormInstance(context, definition);
        second.addField(new FormField("status", "fail", ReportLevel.CRITICAL.ordinal()));
        FormManager manager = new FormManager(context);
        int firstId = manager.createForm(first).getId();
        // Both records are created through FormManager.createForm, so both land in the DRAFT box.
        manager.createForm(second);

        List<FormInstanceDao.FormReportSummary> summaries = manager.getFormReportSummaries(InspectionBox.DRAFT);
        // The two records give a single summary entry, which counts them as 2 records.
        assertEquals(1, summaries.size());
        assertEquals(2, summaries.get(0).getRecordCount());
        // Levels are counted per field across records. One critical field in each record gives 2,
        // the single warning gives 1, and with no error fields the error count is 0.
        assertEquals(2, summaries.get(0).getCriticalCount());
        assertEquals(0, summaries.get(0).getErrorCount());
        assertEquals(1, summaries.get(0).getWarningCount());

        // two reads of one record are one entry in a hash set
        FormInstanceDao dao = new FormInstanceDao(context);
        assertEquals(1, new HashSet<Object>(Arrays.asList(dao.get(firstId), dao.get(firstId))).size());
    }
}
