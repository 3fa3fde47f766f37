/*
 * Adapts the typed remote listener for the record upload to UploadResultCallback. The deserialised
 * UploadResponse is passed on unchanged, so a FAILURE status still arrives through
 * onUploadResponse rather than as a failure.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

/**
 * Forwards the result of a record upload to an {@link UploadResultCallback}.
 */
public class UploadResultListener implements RemoteResponseListener<UploadResponse> {

    private UploadResultCallback callback;

    public UploadResultListener(UploadResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void responseSuccess(UploadResponse response) {
        callback.onUploadResponse(response);
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams failureParams) {
        // String.valueOf turns the status code into text, so 500 becomes "500".
        callback.onUploadFailureCallback(failureParams.isConnectionError(), failureParams.isAuthenticationError(),
                String.valueOf(failureParams.getStatusCode()));
    }
}
