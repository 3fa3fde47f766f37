/*
 * Adapts the remote layer's listener to UploadResultCallback for the confirmation PUT. A success
 * becomes onUploadConfirmed and a failure becomes onUploadFailureCallback.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;

/**
 * Forwards the result of the upload confirmation to an {@link UploadResultCallback}; the
 * response body is not used.
 */
public class UploadConfirmListener implements RemoteResponseListener {

    private UploadResultCallback callback;

    public UploadConfirmListener(UploadResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void responseSuccess(Object response) {
        callback.onUploadConfirmed();
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams failureParams) {
        // The status code is passed as text, so a 401 arrives as "401". The two flags are copied
        // unchanged.
        callback.onUploadFailureCallback(failureParams.isConnectionError(), failureParams.isAuthenticationError(),
                String.valueOf(failureParams.getStatusCode()));
    }
}
