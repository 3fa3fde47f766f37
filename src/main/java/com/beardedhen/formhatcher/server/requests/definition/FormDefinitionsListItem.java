/*
 * Read-only holder for one element of the definitions list. It has no setters or constructor, so
 * its fields come from the response deserialisation.
 */
package com.beardedhen.formhatcher.server.requests.definition;

/**
 * One entry of the definitions list, e.g. {"formLabel":"site","versionCode":3}.
 */
public class FormDefinitionsListItem {

    private String formLabel;
    private int versionCode;

    public String getFormLabel() {
        return formLabel;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
