/*
 * String constants that are used as intent action names and as keys for intent extras. Each value
 * is the package name followed by a name, which keeps the values apart from those of other apps.
 * ACTION_ names mark actions and EXTRA_ names mark extra keys, and the constants are grouped by
 * the feature their names refer to.
 */
package com.beardedhen.formhatcher.intent;

/**
 * Fields in an interface are implicitly public, static and final, so callers can read these
 * constants directly.
 */
public interface IntentKeys {

    /**
     * Names for taking a photo, the extra that carries the photo's URI, and the action that
     * follows once a photo has been taken.
     */
    String ACTION_TAKE_PHOTO = "com.beardedhen.formhatcher.ACTION_TAKE_PHOTO";
    String EXTRA_TAKE_PHOTO_URI = "com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI";
    String ACTION_PHOTO_TAKEN = "com.beardedhen.formhatcher.ACTION_PHOTO_TAKEN";
    /**
     * Names for a dropdown selection change, with extras for the source list name and the chosen
     * field value.
     */
    String ACTION_DROPDOWN_ITEM_CHANGED = "com.beardedhen.formhatcher.ACTION_DROPDOWN_ITEM_CHANGED";
    String EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME = "com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME";
    String EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE = "com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE";
    /**
     * A date change is sent as separate id, year, month and day extras rather than as a single
     * date value.
     */
    String ACTION_DATE_CHANGED = "com.beardedhen.formhatcher.ACTION_DATE_CHANGED";
    String EXTRA_DATE_CHANGED_ID = "com.beardedhen.formhatcher.EXTRA_DATE_CHANGED_ID";
    String EXTRA_DATE_CHANGED_YEAR = "com.beardedhen.formhatcher.EXTRA_DATE_CHANGED_YEAR";
    String EXTRA_DATE_CHANGED_MONTH = "com.beardedhen.formhatcher.EXTRA_DATE_CHANGED_MONTH";
    String EXTRA_DATE_CHANGED_DAY = "com.beardedhen.formhatcher.EXTRA_DATE_CHANGED_DAY";
    String ACTION_IMAGE_UPDATED = "com.beardedhen.formhatcher.ACTION_IMAGE_UPDATED";
    String EXTRA_IMAGE_REQUEST_ID = "com.beardedhen.formhatcher.EXTRA_IMAGE_REQUEST_ID";
    /**
     * The action value is spelled "DIMISSED", unlike the constant's name; intents are matched on
     * the value, so code should refer to the constant rather than retype the string.
     */
    String ACTION_MESSAGE_DIALOG_DISMISSED = "com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED";
    String EXTRA_MESSAGE_DIALOG_ID = "com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID";
    String EXTRA_MESSAGE_SUCCESS = "com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS";
    /**
     * Like the message dialog action, this value and the input value one below use the "DIMISSED"
     * spelling.
     */
    String ACTION_TABLE_ROW_OPTION_DIALOG_DISMISSED = "com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED";
    String EXTRA_TABLE_ROW_OPTION_DIALOG_ID = "com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID";
    String EXTRA_TABLE_ROW_OPTION_SELECTED = "com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED";
    String ACTION_INPUT_VALUE_DIALOG_DISMISSED = "com.beardedhen.formhatcher.ACTION_INPUT_VALUE_DIALOG_DIMISSED";
    String EXTRA_INPUT_VALUE_DIALOG_ID = "com.beardedhen.formhatcher.EXTRA_INPUT_VALUE_DIALOG_ID";
    String EXTRA_INPUT_VALUE_PROMPT = "com.beardedhen.formhatcher.EXTRA_INPUT_VALUE_PROMPT";
    /**
     * Names for a field change, with extras for the field name and the chosen option code.
     */
    String ACTION_FIELD_CHANGED = "com.beardedhen.formhatcher.ACTION_FIELD_CHANGED";
    String EXTRA_FIELD_NAME = "com.beardedhen.formhatcher.EXTRA_FIELD_NAME";
    String EXTRA_FIELD_OPTION_CODE = "com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE";
    /**
     * Names for form uploads and the remaining photo count, with extras for the form id, upload
     * outcome, photo count, image id and uploaded inspection.
     */
    String ACTION_FORM_UPLOADED = "com.beardedhen.formhatcher.ACTION_FORM_UPLOADED";
    String ACTION_PHOTOS_REMAINING_UPDATE = "com.beardedhen.formhatcher.ACTION_PHOTOS_REMAINING_UPDATE";
    String EXTRA_FORM_ID = "com.beardedhen.formhatcher.EXTRA_FORM_ID";
    String EXTRA_FORM_UPLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_UPLOAD_SUCCESS";
    String EXTRA_PHOTO_COUNT = "com.beardedhen.formhatcher.EXTRA_PHOTO_COUNT";
    String EXTRA_IMAGE_ID = "com.beardedhen.formhatcher.EXTRA_IMAGE_ID";
    String EXTRA_UPLOAD_SUCCEEDED = "com.beardedhen.formhatcher.EXTRA_UPLOAD_SUCCEEDED";
    String EXTRA_UPLOADED_INSPECTION = "com.beardedhen.formhatcher.EXTRA_UPLOADED_INSPECTION";
    String ACTION_ALL_FORM_UPLOAD_ERROR = "com.beardedhen.formhatcher.ACTION_ALL_FORM_UPLOAD_ERROR";
    /**
     * Names for form definitions, with extras for the definition label and the download status,
     * plus actions for updated definition and instance lists.
     */
    String EXTRA_FORM_DEFINITION_LABEL = "com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL";
    String ACTION_FORM_DEFINITION_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_DEFINITION_DOWNLOADED";
    String EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS = "com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS";
    String ACTION_FORM_DEFINITIONS_UPDATED = "com.beardedhen.formhatcher.ACTION_FORM_DEFINITIONS_UPDATED";
    String ACTION_FORM_INSTANCES_UPDATED = "com.beardedhen.formhatcher.ACTION_FORM_INSTANCES_UPDATED";
    /**
     * Names for downloading a single form and for the end of a form edit, with extras for the
     * draft and newly created flags.
     */
    String ACTION_FORM_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_DOWNLOADED";
    String EXTRA_FORM_DOWNLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_DOWNLOAD_SUCCESS";
    String ACTION_EDIT_FORM_FINISHED = "com.beardedhen.formhatcher.ACTION_EDIT_FORM_FINISHED";
    String EXTRA_EDIT_FORM_SAVED_AS_DRAFT = "com.beardedhen.formhatcher.EXTRA_EDIT_FORM_SAVED_AS_DRAFT";
    String EXTRA_EDIT_FORM_JUST_CREATED = "com.beardedhen.formhatcher.EXTRA_EDIT_FORM_JUST_CREATED";
    String ACTION_FORM_INSTANCE_EDITED = "com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED";
    String EXTRA_IS_NEW_FORM = "com.beardedhen.formhatcher.EXTRA_IS_NEW_FORM";
    /**
     * Names for the form list download, with extras for its success flag, item count and a server
     * timeout value.
     */
    String ACTION_FORM_LIST_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_LIST_DOWNLOADED";
    String EXTRA_FORM_LIST_DOWNLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS";
    String EXTRA_FORM_LIST_DOWNLOAD_COUNT = "com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_COUNT";
    String EXTRA_SERVER_TIMEOUT = "com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT";
    /**
     * Extras for a file download (its source URI and destination path and name) and the action
     * marking that the file has arrived.
     */
    String EXTRA_FILE_DOWNLOAD_URI = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_URI";
    String EXTRA_FILE_DOWNLOAD_DST_FILE_PATH = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH";
    String EXTRA_FILE_DOWNLOAD_DST_FILE_NAME = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME";
    String ACTION_FILE_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED";
    /**
     * Names for signature updates, with extras for the signature file name and overlay label.
     */
    String ACTION_SIGNATURE_UPDATED = "com.beardedhen.formhatcher.ACTION_SIGNATURE_UPDATED";
    String EXTRA_SIGNATURE_FILENAME = "com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME";
    String EXTRA_SIGNATURE_OVERLAY_LABEL = "com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL";
    /**
     * Names for a barcode scan, with extras for the barcode and its request code.
     */
    String ACTION_BARCODE_SCANNED = "com.beardedhen.formhatcher.ACTION_BARCODE_SCANNED";
    String EXTRA_BARCODE = "com.beardedhen.formhatcher.EXTRA_BARCODE";
    String EXTRA_BARCODE_REQUEST_CODE = "com.beardedhen.formhatcher.EXTRA_BARCODE_REQUEST_CODE";
    /**
     * Action for a deleted image in the editor, and an extra for the quick start help.
     */
    String ACTION_EDIT_IMAGE_DELETED = "com.beardedhen.formhatcher.ACTION_EDIT_IMAGE_DELETED";
    String EXTRA_HELP_QUICK_START = "com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START";
}
