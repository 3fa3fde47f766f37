/*
 * Adapts the generic remote response listener to FormDownloadCallback: a parsed instance goes
 * straight to onFormInstanceDownloaded, and a failure is reduced to connection and authentication
 * flags plus the status code as text.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.db.FormInstance;

/**
 * Implements the listener interface used for retrieving the response of a form instance download request
 */
public class FormInstanceResponseListener implements RemoteResponseListener<FormInstance> {

    private FormDownloadCallback listener;

    public FormInstanceResponseListener(FormDownloadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void responseSuccess(FormInstance instance) {
        listener.onFormInstanceDownloaded(instance);
    }

    @Override
    public void responseFailure(RemoteRequestFailureParams failureParams) {
        // String.valueOf turns a status code such as 404 into "404", which DownloadFormService
        // appends to its error message.
        listener.onDownloadError(
                failureParams.isConnectionError(),
                failureParams.isAuthenticationError(),
                String.valueOf(failureParams.getStatusCode())
        );
    }

}
