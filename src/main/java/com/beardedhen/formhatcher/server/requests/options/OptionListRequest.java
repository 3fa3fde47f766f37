/*
 * Fetches all option lists with no query and no body. The reply is read into an
 * OptionListResponse, whose optionLists field holds one OptionList per named list.
 */
package com.beardedhen.formhatcher.server.requests.options;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.BaseFormRequest;

/**
 * GET request for the option lists, "/option_lists".
 */
public class OptionListRequest extends BaseFormRequest {

    public OptionListRequest(Context context) {
        super(context);
    }

    @Override
    public String getPath() {
        return "/option_lists";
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
        return OptionListResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }
}
