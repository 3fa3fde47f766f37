/*
 * Base for file downloads from the server host in AppSettings, saved to the given file. Each
 * getHeaders call adds the device and optional bearer headers from DeviceHeaders to the base
 * request's headers.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseFileDownloadRequest;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

/**
 * Download request that attaches device and authentication headers
 */
public abstract class AuthenticatedDownloadRequest extends BaseFileDownloadRequest
{
    protected Context context;

    public AuthenticatedDownloadRequest(Context context, File saveFile)
    {
        super(AppSettings.getServerHostUrl(context), saveFile);
        // The context is kept because getHeaders rebuilds the device headers on every call and
        // reads the stored token at that moment.
        this.context = context;
    }

    @Override
    public List<Header> getHeaders()
    {
        List<Header> headers = super.getHeaders();
        headers.addAll(DeviceHeaders.buildHeaders(context));

        return headers;
    }
}
