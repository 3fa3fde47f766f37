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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormInstanceDaoTest {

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
        int id = dao.add(record).getId();

        FormInstance read = dao.get(id);
        assertEquals("A-100", read.getFieldValue("asset"));
        assertEquals("Loose panel", read.getFieldValue("notes"));
        assertEquals(1, dao.getCount(InspectionStatus.DRAFT));
        assertEquals(0, dao.getCount(InspectionStatus.COMPLETED, InspectionStatus.UPLOADING));

        FormListInstanceDao listDao = new FormListInstanceDao(context);
        List<FormListInstance> drafts = listDao.getAll(InspectionBox.DRAFT);
        assertEquals(1, drafts.size());
        assertEquals("A-100", drafts.get(0).getFieldValue("asset"));
        assertTrue(listDao.getAll(InspectionBox.OUTBOX).isEmpty());

        new FormManager(context).deleteForms(drafts);

        assertNull(dao.get(id));
        assertTrue(new FormFieldDao(context).getFieldsForForm(id).isEmpty());
    }

    @Test
    public void uploadFailureCountIsSavedAndStatusChangesMoveTheRecordBetweenBoxes() throws Exception {
        AppFormDefinition definition = InputHoundApplication.getInstance().loadAppFormDefinition("quick_check");
        FormInstanceDao dao = new FormInstanceDao(context);
        int id = dao.add(new FormInstance(context, definition)).getId();

        dao.setStatus(id, InspectionStatus.COMPLETED);
        dao.updateUploadFailureCount(id, 2);

        assertEquals(2, dao.get(id).getUploadFailureCount());
        assertEquals(1, new FormListInstanceDao(context).getAll(InspectionBox.OUTBOX).size());
        assertTrue(new FormListInstanceDao(context).getAll(InspectionBox.DRAFT).isEmpty());
    }
}
