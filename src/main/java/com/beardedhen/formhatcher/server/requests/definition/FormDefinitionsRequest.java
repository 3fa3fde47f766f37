/*
 * Describes the fetch of the definitions list. The base class supplies the host and headers, and
 * this request sends no query or body and expects a FormDefinitionsResponse.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.BaseFormRequest;

/**
 * GET request for the list of form definitions on the server, "/form_definitions".
 */
public class FormDefinitionsRequest extends BaseFormRequest {

    public FormDefinitionsRequest(Context context) {
        super(context);
    }

    @Override
    public String getPath() {
        return "/form_definitions";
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
        // The list class lets the JSON array deserialise straight into FormDefinitionsListItem
        // elements.
        return FormDefinitionsResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }
}
