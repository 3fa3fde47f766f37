/*
 * Fetches a single job record by form label and instance id, and hands the body to deserialisation
 * as a FormInstance. The base class supplies the host and headers.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.BaseFormRequest;

/**
 * GET request for one job record, "/jobs/<form label>/<instance id>".
 */
public class DownloadFormInstanceRequest extends BaseFormRequest {

    private String formLabel;
    private String formInstanceId;

    public DownloadFormInstanceRequest(Context context, String formLabel, String formInstanceId) {
        super(context);
        this.formLabel = formLabel;
        this.formInstanceId = formInstanceId;
    }

    @Override
    public String getPath() {
        // Both values are joined as given, without escaping. For example, label site and id 7 give
        // /jobs/site/7.
        return "/jobs/" + formLabel + "/" + formInstanceId;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public Object getPayload() {
        return null;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return FormInstance.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }
}
