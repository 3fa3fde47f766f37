/*
 * Shared failure hook for the upload listeners. Both UploadResultListener and
 * UploadConfirmListener report their failures through it.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

/**
 * Receives a failed upload request; errorCode is the HTTP status code as text.
 */
public interface UploadErrorCallback {

    void onUploadFailureCallback(boolean isConnectionError, boolean isAuthError, String errorCode);
}
