/*
 * Holds one form definition as the server returns it and turns its Base64 field back into text.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * One definition file, sent Base64 encoded: {"fileContents":"<Base64 of the XML>"}.
 */
public class FormDefinitionResponse {

    private String fileContents;

    /**
     * The decoded XML text, or null when the response carries no contents.
     */
    public String getFileContentsDecoded() {
        if (fileContents == null) {
            return null;
        }
        // Decodes with Base64.DEFAULT and reads the bytes as UTF-8. A malformed string makes
        // Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(fileContents, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
