/*
 * Describes one call to a remote server: a fixed host and the parts each subclass supplies, namely
 * path, query, payload, HTTP method and the class the response is read into. Headers default to an
 * empty list that a subclass can extend.
 */
package com.beardedhen.common.remote.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * A request to a remote server: host, path, optional query, payload, method, headers, and the
 * class the response body is read into.
 */
public abstract class BaseRequest
{
    public enum HttpMethod
    {
        GET, POST, PUT
    }

    private final String host;

    public BaseRequest(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * A new list on each call, so subclasses may add to it.
     */
    public List<Header> getHeaders()
    {
        // Because each call returns a fresh list, a subclass can add to super.getHeaders() without
        // affecting other requests.
        return new ArrayList<Header>();
    }

    public abstract String getPath();

    public abstract String getQuery();

    public abstract Object getPayload();

    /**
     * The class the sender asks the serialiser to build from the response body.
     */
    public abstract Class<? extends Object> getResponseClass();

    public abstract HttpMethod getMethod();
}
