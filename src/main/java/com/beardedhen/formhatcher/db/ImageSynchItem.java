/*
 * Holds one queued media transfer as a database row: which form and instance it belongs to,
 * whether it goes up or down, its local and remote file names, the data field it fills and how
 * many uploads have failed. The column-name constants are shared with ImageSynchItemDao so its
 * queries and updates name the same columns.
 */
package com.beardedhen.formhatcher.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A media file of a form instance waiting to be uploaded to, or downloaded from, the server.
 */
@DatabaseTable(tableName = "ImageSynchItem")
public class ImageSynchItem {

    public static final String ID_COLUMN = "id";
    public static final String FORM_INSTANCE_ID_COLUMN = "formInstanceId";
    public static final String DIRECTION_COLUMN = "direction";
    public static final String DATA_FIELD_NAME_COLUMN = "dataFieldName";
    public static final String UPLOAD_FAILURE_COUNT_COLUMN = "uploadFailureCount";

    public enum SynchDirection {
        UPLOAD,
        DOWNLOAD
    }

    /**
     * Generated on insert, so it is 0 until the item is saved. ID_COLUMN lets the DAO update a
     * single item by id.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int id;

    @DatabaseField
    private String formLabel;

    @DatabaseField(columnName = FORM_INSTANCE_ID_COLUMN)
    private int formInstanceId;

    /**
     * The DAO filters by this column, so upload and download queues for one instance are kept
     * apart.
     */
    @DatabaseField(columnName = DIRECTION_COLUMN)
    private SynchDirection direction;

    @DatabaseField
    private String localFilename;

    /**
     * The remote file name (media id) on the server.
     */
    @DatabaseField(columnName = "url")
    private String remoteFilename;

    /**
     * May be null when the short constructor is used. ImageSynchItemDao.get looks items up by this
     * column.
     */
    @DatabaseField(columnName = DATA_FIELD_NAME_COLUMN)
    private String dataFieldName;

    /**
     * Starts at 0 for new items.
     */
    @DatabaseField(columnName = UPLOAD_FAILURE_COUNT_COLUMN)
    private int uploadFailureCount;

    public ImageSynchItem() {
        // needed by ormlite
    }

    public ImageSynchItem(String formLabel, int formInstanceId, SynchDirection direction, String localFilename) {
        // Leaves the remote file name and data field name null.
        this(formLabel, formInstanceId, direction, localFilename, null, null);
    }

    public ImageSynchItem(String formLabel, int formInstanceId, SynchDirection direction, String localFilename,
                          String remoteFilename, String dataFieldName) {
        this.formLabel = formLabel;
        this.formInstanceId = formInstanceId;
        this.direction = direction;
        this.localFilename = localFilename;
        this.remoteFilename = remoteFilename;
        this.dataFieldName = dataFieldName;
    }

    public int getId() {
        return id;
    }

    public int getFormInstanceId() {
        return formInstanceId;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public String getRemoteFilename() {
        return remoteFilename;
    }

    public String getDataFieldName() {
        return dataFieldName;
    }

    public int getUploadFailureCount() {
        return uploadFailureCount;
    }

    /**
     * Changes only the in-memory value. It is stored through
     * ImageSynchItemDao.updateUploadFailureCount or a full update.
     */
    public void incrementUploadFailureCount() {
        uploadFailureCount++;
    }
}
