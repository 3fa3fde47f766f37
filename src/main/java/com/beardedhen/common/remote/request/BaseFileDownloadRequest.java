/*
 * A fixed GET request with no query or body. The handler writes its response into saveFile and
 * then reports that File to the listener.
 */
package com.beardedhen.common.remote.request;

import java.io.File;

/**
 * A GET request whose response body is saved into a file; the listener receives that file.
 */
public abstract class BaseFileDownloadRequest extends BaseRequest
{
    private final File saveFile;

    public BaseFileDownloadRequest(String host, File saveFile)
    {
        super(host);
        this.saveFile = saveFile;
    }

    public File getSaveFile()
    {
        return saveFile;
    }

    @Override
    public String getQuery()
    {
        return null;
    }

    @Override
    public Object getPayload()
    {
        return null;
    }

    @Override
    public Class<? extends Object> getResponseClass()
    {
        // File.class only marks the response type. The handler's download branch returns before
        // any parsing, so no serialiser ever reads the response.
        return File.class;
    }

    @Override
    public HttpMethod getMethod()
    {
        return HttpMethod.GET;
    }
}
