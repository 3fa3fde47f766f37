/*
 * Creates, saves, updates and deletes form instances in the database and keeps their files on disk
 * in step. Creation also adds a new entry to a parent option list when the form defines one, and
 * clears cached copies of that list. Image download queues a synchronisation item and starts a
 * download service for each image field. The stored form then points at the local file names.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.builder.FormImageBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.service.form.download.DownloadFormMediaService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 Facilitates CRUD operations for forms, including clean up
 */
public class FormManager {

    /**
     * Both DAOs are built from the same context given to the constructor.
     */
    private FormInstanceDao formInstanceDao;
    private FormListInstanceDao formListInstanceDao;
    private Context context;

    public FormManager(Context context) {
        this.context = context;
        formInstanceDao = new FormInstanceDao(context);
        formListInstanceDao = new FormListInstanceDao(context);
    }

    /**
     * The database insert happens first; a failed directory rename is only logged, and the
     * inserted form is still returned.
     */
    public FormInstance createForm(FormInstance formInstance) throws SQLException {
        FormInstance newForm = createNewForm(formInstance, false);

        // can now rename folder:
        try {
            FormFiles.renameNewFormDirectory(context, newForm);
        } catch (IOException e) {
            Log.w(LogTags.logTag, "Failed to rename directory");
        }
        return newForm;
    }

    /**
     * Marks the form as a reinspection and, unlike createForm, leaves the form's directory alone.
     */
    public FormInstance createFormFromServer(FormInstance formInstance) throws SQLException {
        return createNewForm(formInstance, true);
    }

    /**
     * Field names are standardised before anything reads or stores the fields. This calls
     * getParentLabelField on the definition, so its field map must already be built.
     */
    private FormInstance createNewForm(FormInstance formInstance, boolean reInspection) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields().values());
        formInstance.setReinspection(reInspection);

        FormDefinition formDefinition = formInstance.getDefinition();

        // Parent list may have created new item, so we need to add to list and save list (once)
        TextField parentLabelField = formDefinition.getParentLabelField();
        // Only acts when the definition has a parent label field and this form filled it in.
        if(parentLabelField != null) {
            String newItemLabel = formInstance.getFieldValue(parentLabelField.getDataFieldName());
            if (!TextUtils.isEmpty(newItemLabel)) {
                String optionListName = parentLabelField.getParentOptionList();
                // The new list item uses the form's label value as its text and the form's
                // generated id as its data.
                String itemData = formInstance.getGeneratedId();
                OptionListDao optionListDao = new OptionListDao(context);
                // add new item to list:
                OptionListItem optionListItem = new OptionListItem(newItemLabel, itemData);
                optionListDao.addItem(optionListName, optionListItem);

                // remove cached copies of the list:
                FormDefinitionManager definitionManager = InputHoundApplication.getInstance();
                // The item is saved, then passed to the definition manager, then the definition's
                // option groups for that list are cleared, so later reads pick up the new item.
                definitionManager.addOptionListItem(formDefinition.getFormLabel(), optionListName, optionListItem);
                formDefinition.clearOptionsList(optionListName);
            }
        }

        return formInstanceDao.add(formInstance);
    }

    /**
     * Unlike updateForm, this inserts through add and leaves the update timestamp untouched.
     */
    public void saveForm(FormInstance formInstance) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields().values());
        formInstanceDao.add(formInstance);
    }

    /**
     * Stamps the current time before writing the changes.
     */
    public void updateForm(FormInstance formInstance) throws SQLException {
        FormComponent.standardiseListFieldNames(formInstance.getFields().values());
        formInstance.setUpdateTimestamp(new Date());
        formInstanceDao.update(formInstance);
    }

    /**
     * Rows are deleted in one call, then each form's files are removed. A failure for one form is
     * logged and does not stop the rest.
     */
    public void deleteForms(List<FormListInstance> formListInstances) throws SQLException {
        if (formListInstances != null) {
            formListInstanceDao.delete(formListInstances);

            // also clear related directory
            for (FormListInstance form : formListInstances) {
                try {
                    FormFiles.deleteFormFiles(context, form.getId());
                } catch (IOException e) {
                    Log.w("Failed to delete form directory", e);
                }
            }
        }
    }

    /**
     * A null instance is ignored. A file deletion failure is reported to the error reporter and
     * logged but not rethrown, so the database row stays deleted.
     */
    public void deleteForm(FormInstance formInstance) throws SQLException {
        if (formInstance != null) {
            formInstanceDao.delete(formInstance);

            try {
                FormFiles.deleteFormFiles(context, formInstance.getId());
            } catch (IOException e) {
                FlurryReporter.reportError(context, FlurryReporter.ErrorEvent.FORM_INSTANCE_FILE_DELETION_ERROR, "Form Instance file deletion error", e);
                Log.w("Failed to delete form", e);
            }
        }
    }

    public List<FormInstanceDao.FormReportSummary> getFormReportSummaries(FormListInstance.InspectionBox box) throws SQLException {
        return formInstanceDao.getFormReportSummaries(box);
    }

    public List<FormInstanceDao.FormInstanceReportSummary> getFormInstanceSummaries(FormListInstance.InspectionBox box) throws SQLException {
        return formInstanceDao.getFormInstanceReportSummaries(box);
    }

    /**
     * Does nothing when the builder finds no image fields; otherwise the form is written back once
     * after all images are queued.
     */
    public void downloadImages(FormInstance formInstance) throws Exception {

        FormImageBuilder formBuilder = new FormImageBuilder(formInstance);
        List<FormField> formImages = formBuilder.getFormImages();
        if(formImages != null) {

            ImageSynchItemDao synchItemDao = new ImageSynchItemDao(context);

            for(FormField image : formImages) {

                // Each image gets its own new PNG file in the form's directory.
                File file = FormFiles.createNewFormFile(context, FormFiles.PNG_EXTENSION, formInstance);

                // The sync item records the field's current value before it is overwritten below,
                // together with the local file name. It is added before the service starts because
                // the intent carries the id assigned by add.
                ImageSynchItem synchItem = new ImageSynchItem(formInstance.getFormLabel(), formInstance.getId().intValue(), ImageSynchItem.SynchDirection.DOWNLOAD, file.getName(), image.getFieldValue(), image.getFieldName());
                synchItemDao.add(synchItem);
                Intent intent = new Intent(context, DownloadFormMediaService.class);
                intent.putExtra(IntentKeys.EXTRA_IMAGE_ID, synchItem.getId());
                context.startService(intent);

                // From here the field holds the local file name rather than its earlier value.
                image.setFieldValue(file.getName());
                formInstance.updateField(image);

            }
            formInstanceDao.update(formInstance);
        }
    }
}
