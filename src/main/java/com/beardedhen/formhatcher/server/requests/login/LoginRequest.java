/*
 * Signs in against the forms server. The stored username and password become the body posted to
 * the login path, and the reply is read as a BaseLoginResponse carrying the token.
 */
package com.beardedhen.formhatcher.server.requests.login;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.BaseFormRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST "/login" with {"username":"...","password":"..."}; the answer carries the token.
 */
public class LoginRequest extends BaseFormRequest {

    private String username;
    private String password;

    public LoginRequest(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    @Override
    public String getPath() {
        return "/login";
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public Object getPayload() {
        // A LinkedHashMap keeps username before password in iteration order. The map is rebuilt on
        // every call, so each send uses the current field values.
        Map<String, String> credentials = new LinkedHashMap<String, String>();
        credentials.put("username", username);
        credentials.put("password", password);
        return credentials;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return BaseLoginResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.POST;
    }
}
