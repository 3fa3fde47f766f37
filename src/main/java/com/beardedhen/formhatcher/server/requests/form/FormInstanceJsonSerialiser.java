/*
 * Plugs form-instance parsing into the remote request pipeline: read ignores the requested class
 * and hands the stream and the stored form label to FormInstanceSerializer, then casts the result
 * to T.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.server.FormInstanceSerializer;
import com.beardedhen.formhatcher.server.requests.CustomJsonSerialiser;

import java.io.InputStream;

/**
 * Reads a form instance of the given form label from a JSON stream.
 */
public class FormInstanceJsonSerialiser extends CustomJsonSerialiser {

    private String formLabel;

    public FormInstanceJsonSerialiser(String formLabel) {
        this.formLabel = formLabel;
    }

    @Override
    public <T> T read(InputStream src, Class<T> resClass) {
        FormInstanceSerializer fis = new FormInstanceSerializer();
        T serialised = null;
        try {
            // The cast is unchecked, so a mismatched type only fails where the caller uses the
            // value; a parse exception is logged and rethrown wrapped in a RuntimeException, so
            // null comes back only if the serializer returns null.
            serialised = (T) fis.fromJson(src, formLabel);

        } catch (Exception ex) {
            Log.e(LogTags.logTag, "Failed to parse form instance from JSON", ex);
            throw new RuntimeException(ex);
        }
        return serialised;
    }

}
