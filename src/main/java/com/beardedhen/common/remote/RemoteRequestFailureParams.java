/*
 * Holds why a request failed. The handler fills it either with status 0 and the connection flag
 * set, or with the HTTP status and the response headers. Callers use isConnectionError and
 * isAuthenticationError to choose how to react.
 */
package com.beardedhen.common.remote;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Details of a failed remote request: either a connection error (no HTTP status, status code 0)
 * or an HTTP error status with the response headers. Header names are matched ignoring case.
 */
public class RemoteRequestFailureParams
{
    private final int statusCode;
    private final boolean connectionError;
    /**
     * Case-insensitive ordering lets a lookup such as content-type find Content-Type, whatever
     * case the server used.
     */
    private final Map<String, List<String>> responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public RemoteRequestFailureParams(int statusCode, boolean connectionError, Map<String, List<String>> headers)
    {
        this.statusCode = statusCode;
        this.connectionError = connectionError;

        if (headers != null)
        {
            // The header lists are stored by reference, not copied.
            for (Map.Entry<String, List<String>> header : headers.entrySet())
            {
                // the status line comes under a null key
                if (header.getKey() != null)
                {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
        }
    }

    public boolean isConnectionError()
    {
        return connectionError;
    }

    /**
     * HTTP 401: the credentials or the token were refused.
     */
    public boolean isAuthenticationError()
    {
        // Only 401 counts here; 403 and connection errors (status 0) both return false.
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Map<String, List<String>> getResponseHeaders()
    {
        return responseHeaders;
    }
}
