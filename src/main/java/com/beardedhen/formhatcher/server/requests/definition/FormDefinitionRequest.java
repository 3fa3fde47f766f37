/*
 * Describes a GET request for one form definition chosen by its label, with no query string and no
 * body, whose response is parsed into FormDefinitionResponse; BaseFormRequest, built with the
 * context, supplies everything else about the request.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.BaseFormRequest;

public class FormDefinitionRequest extends BaseFormRequest {

    private String formDefintionLabel;

    public FormDefinitionRequest(Context context, String formDefintionLabel) {
        super(context);
        this.formDefintionLabel = formDefintionLabel;
    }

    @Override
    public String getPath() {
        // The label is appended exactly as given, without encoding, so the label "inspection"
        // gives the path "/form_definitions/inspection".
        return "/form_definitions/" + formDefintionLabel;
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
        return FormDefinitionResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }


}
