/*
 * Base for the plain requests to the forms server. Each subclass names its path, query, payload,
 * response class and method, while this class takes the host from AppSettings and adds the device
 * headers.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import java.util.List;

import org.apache.http.Header;

/**
 * A request to the forms server: the host comes from the settings, and device and authentication
 * headers go after the base headers.
 */
public abstract class BaseFormRequest extends BaseRequest
{
    protected Context context;

    public BaseFormRequest(Context context)
    {
        super(AppSettings.getServerHostUrl(context));
        this.context = context;
    }

    @Override
    public List<Header> getHeaders()
    {
        List<Header> headers = super.getHeaders();
        // The device headers are appended to the list that BaseRequest built.
        headers.addAll(DeviceHeaders.buildHeaders(context));

        return headers;
    }
}
