/*
 * Holder for the deserialised upload answer, delivered through
 * UploadResultCallback.onUploadResponse. Callers branch on getUploadStatus and read getErrorCode
 * for the failure detail.
 */
package com.beardedhen.formhatcher.server.requests.form;

/**
 * The server's answer to an upload: {"uploadStatus":"SUCCESS"} or
 * {"uploadStatus":"FAILURE","errorCode":"..."}.
 */
public class UploadResponse {

    public enum UploadStatus {
        SUCCESS, FAILURE
    }

    private UploadStatus uploadStatus;
    private String errorCode;

    public UploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
