/*
 * Either the downloaded instance arrives, or an error arrives with flags that tell connection and
 * authentication failures apart from other ones.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import com.beardedhen.formhatcher.db.FormInstance;

/**
 * Receives the outcome of one form instance download.
 */
public interface FormDownloadCallback {

    void onFormInstanceDownloaded(FormInstance formInstance);

    void onDownloadError(boolean connectionError, boolean authenticationError, String error);
}
