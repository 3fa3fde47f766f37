/*
 * Queries and changes queued media transfers by form instance and direction, or by instance and
 * data field, using the column constants from ImageSynchItem. Each method builds a fresh ORMLite
 * query, delete or update, and the DAO comes from the base class for the form database.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class ImageSynchItemDao extends AbstractDao<ImageSynchItem, Integer> {

    public ImageSynchItemDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<ImageSynchItem, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(ImageSynchItem.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    public List<ImageSynchItem> getAll(ImageSynchItem.SynchDirection direction, int formInstanceId) throws SQLException {
        QueryBuilder<ImageSynchItem, Integer> query = getDAO().queryBuilder();
        // Both conditions are required, so items of the other direction for the same instance are
        // never returned.
        query.where().eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId)
                .and().eq(ImageSynchItem.DIRECTION_COLUMN, direction);
        return query.query();
    }

    public long getCount(ImageSynchItem.SynchDirection direction, int formInstanceId) throws SQLException {
        QueryBuilder<ImageSynchItem, Integer> query = getDAO().queryBuilder();
        // setCountOf turns the query into SELECT COUNT, and countOf runs the prepared form, so no
        // rows are loaded into memory.
        query.setCountOf(true).where().eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId)
                .and().eq(ImageSynchItem.DIRECTION_COLUMN, direction);
        return getDAO().countOf(query.prepare());
    }

    public void deleteAll(ImageSynchItem.SynchDirection direction, int formInstanceId) throws SQLException {
        DeleteBuilder<ImageSynchItem, Integer> deleteBuilder = getDAO().deleteBuilder();
        deleteBuilder.where().eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId)
                .and().eq(ImageSynchItem.DIRECTION_COLUMN, direction);
        // Removes every item for the instance in that direction. When none match, nothing happens.
        deleteBuilder.delete();
    }

    /**
     * The first item stored for the field of the instance, or null.
     */
    public ImageSynchItem get(int formInstanceId, String dataFieldName) throws SQLException {
        QueryBuilder<ImageSynchItem, Integer> query = getDAO().queryBuilder();
        query.where().eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId)
                .and().eq(ImageSynchItem.DATA_FIELD_NAME_COLUMN, dataFieldName);
        // queryForFirst returns null when nothing matches. If several items share the field, which
        // one comes first is not ordered here.
        return query.queryForFirst();
    }

    public void updateUploadFailureCount(Integer formInstanceId, int itemId, int count) throws SQLException {
        UpdateBuilder<ImageSynchItem, Integer> updateBuilder = getDAO().updateBuilder();
        // Writes the given count straight to the column of the single row with this item id,
        // without loading the item.
        updateBuilder.updateColumnValue(ImageSynchItem.UPLOAD_FAILURE_COUNT_COLUMN, count)
                .where().eq(ImageSynchItem.ID_COLUMN, itemId);
        updateBuilder.update();
    }
}
