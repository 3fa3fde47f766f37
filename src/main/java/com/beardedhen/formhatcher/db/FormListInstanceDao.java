/*
 * Loads the form records shown in list screens and deletes them along with their related rows.
 * getAll picks the statuses that belong to a box, queries matching rows, attaches each row's
 * definition summary from the application, and fills in only its listing field values through
 * FormFieldDao. delete removes field rows and media sync items for each record before the record
 * itself, all inside one batch transaction from the base class.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The light form records used by the form lists: the record row plus only its listing fields.
 */
public class FormListInstanceDao extends AbstractDao<FormListInstance, Integer> {

    public FormListInstanceDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<FormListInstance, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(FormListInstance.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    /**
     * The records whose status belongs to the box, each with its definition summary and its
     * listing field values. Records whose definition is not known are left out.
     */
    public List<FormListInstance> getAll(FormListInstance.InspectionBox box) throws SQLException {
        // Builds the set of status values whose box matches, for example every status grouped
        // under the requested box, for use in the IN clause below.
        List<FormListInstance.InspectionStatus> statuses = new ArrayList<FormListInstance.InspectionStatus>();
        for (FormListInstance.InspectionStatus status : FormListInstance.InspectionStatus.values()) {
            if (status.getBox() == box) {
                statuses.add(status);
            }
        }

        QueryBuilder<FormListInstance, Integer> query = getDAO().queryBuilder();
        query.where().in(FormListInstance.INSPECTION_STATUS_COLUMN, statuses);
        List<FormListInstance> rows = query.query();

        List<FormListInstance> instances = new ArrayList<FormListInstance>(rows.size());
        FormFieldDao formFieldDao = new FormFieldDao(context);
        for (FormListInstance row : rows) {
            // Summaries come from the application by form label. A row whose label has no summary
            // is dropped from the result.
            FormSummaryDefinition summary = InputHoundApplication.getInstance().getFormSummary(row.getFormLabel());
            if (summary != null) {
                row.setDefinition(summary);
                List<ListingField> listingFields = summary.getListingDefinition().getListingComponents();
                // Field rows are read only when the listing defines fields, which avoids a query
                // that would return nothing.
                if (!listingFields.isEmpty()) {
                    row.addFields(formFieldDao.getFieldsForForm(row, listingFields));
                }
                instances.add(row);
            }
        }
        return instances;
    }

    /**
     * Deletes each record together with its field rows and its media sync items.
     */
    public void delete(final List<FormListInstance> instances) throws SQLException {
        // The helper DAOs are created outside the callable so it can capture them as final.
        final FormFieldDao formFieldDao = new FormFieldDao(context);
        final ImageSynchItemDao imageSynchItemDao = new ImageSynchItemDao(context);
        runBatchTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (FormListInstance instance : instances) {
                    // Field rows and sync items are keyed by the instance id, so they are removed
                    // while that id is still known, and the record row is deleted last.
                    formFieldDao.deleteFields(instance.getId());
                    imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.UPLOAD, instance.getId());
                    imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.DOWNLOAD, instance.getId());
                    // The outer class is named here because inside the anonymous Callable, a plain
                    // delete would resolve to this same list method, not the single-row delete.
                    FormListInstanceDao.this.delete(instance);
                }
                return null;
            }
        });
    }
}
