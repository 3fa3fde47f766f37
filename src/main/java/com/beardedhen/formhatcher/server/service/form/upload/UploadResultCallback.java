/*
 * One callback serves both upload steps: the record answer arrives in onUploadResponse, and the
 * confirmation in onUploadConfirmed.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

/**
 * Receives the server's answer to a record upload and the confirmation of its follow-up request.
 */
public interface UploadResultCallback extends UploadErrorCallback {

    void onUploadResponse(UploadResponse response);

    void onUploadConfirmed();
}
