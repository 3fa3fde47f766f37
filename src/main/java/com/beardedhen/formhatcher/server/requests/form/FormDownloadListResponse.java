/*
 * A concrete ArrayList subclass, so the element type FormDownloadItem survives erasure for
 * deserialisation.
 */
package com.beardedhen.formhatcher.server.requests.form;

import java.util.ArrayList;

/**
 * The jobs list: a JSON array of form label and form instance id pairs.
 */
public class FormDownloadListResponse extends ArrayList<FormDownloadItem> {

    private static final long serialVersionUID = 1L;
}
