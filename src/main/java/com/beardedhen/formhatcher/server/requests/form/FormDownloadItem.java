/*
 * Read-only holder for one job of the jobs list. Its two values are what
 * DownloadFormInstanceRequest needs to build its path.
 */
package com.beardedhen.formhatcher.server.requests.form;

/**
 * One job of the jobs list, e.g. {"formLabel":"site","formInstanceID":"7"}.
 */
public class FormDownloadItem {

    private String formInstanceID;
    private String formLabel;

    public String getFormInstanceID() {
        return formInstanceID;
    }

    public String getFormLabel() {
        return formLabel;
    }
}
