/*
 * Fetches the list of jobs with no query and no body. The JSON array comes back as a
 * FormDownloadListResponse, whose items carry the label and instance id that
 * DownloadFormInstanceRequest takes as arguments.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.BaseFormRequest;

/**
 * GET request for the jobs waiting for this user, "/jobs".
 */
public class DownloadFormListRequest extends BaseFormRequest {

    public DownloadFormListRequest(Context context) {
        super(context);
    }

    @Override
    public String getPath() {
        return "/jobs";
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
        return FormDownloadListResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }
}
