/*
 * Converts between JSON and objects with Gson. Responses are read from a stream as UTF-8, and
 * payloads are written as JSON strings.
 */
package com.beardedhen.common.remote.serialiser;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads responses from and writes request payloads to JSON (Gson, field names as declared).
 */
public class JSONSerialiser
{
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Decodes as UTF-8 regardless of the charset the response declares. The stream is not closed
     * here, so the caller must close it.
     */
    public <T> T read(InputStream src, Class<T> resClass)
    {
        return new Gson().fromJson(new InputStreamReader(src, UTF_8), resClass);
    }

    /**
     * A String payload is taken to be JSON already and is passed through unchanged.
     */
    public String write(Object payload)
    {
        if (payload instanceof String)
        {
            return (String) payload;
        }
        // A new Gson is built on each call, so no state is shared between calls.
        return new Gson().toJson(payload);
    }
}
