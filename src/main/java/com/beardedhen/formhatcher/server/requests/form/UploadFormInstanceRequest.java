/*
 * Sends the follow-up PUT for a record upload. The path is built from the form instance, and the
 * body is the uploaded status only when the flag is set. The server's answer is read as an
 * UploadResponse.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.BaseFormRequest;
import com.beardedhen.formhatcher.server.FormInstanceSerializer;

/**
 * PUT to the record's upload path with a status only body: {"status":"uploaded"} confirms that
 * the record and its media are complete.
 */
public class UploadFormInstanceRequest extends BaseFormRequest {

    private FormInstance formInstance;
    private boolean uploaded;

    public UploadFormInstanceRequest(Context context, FormInstance formInstance, boolean uploaded) {
        super(context);
        this.formInstance = formInstance;
        this.uploaded = uploaded;
    }

    /**
     * The same path as the multipart upload of the record.
     */
    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();
        // With label site and id 7, a reinspection goes to /jobs/site/7 and a new record to
        // /records/site/7. With no id the path stops at /records/site.
        builder.append(formInstance.isReinspection() ? "/jobs/" : "/records/");
        builder.append(formInstance.getFormLabel());
        if (formInstance.getFormInstanceId() != null) {
            builder.append("/" + formInstance.getFormInstanceId());
        }
        return builder.toString();
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public Object getPayload() {
        // A fresh FormInstanceSerializer is made on each call. With uploaded false the PUT carries
        // no body.
        return uploaded ? new FormInstanceSerializer().uploadedStatusJson() : null;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return UploadResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.PUT;
    }
}
