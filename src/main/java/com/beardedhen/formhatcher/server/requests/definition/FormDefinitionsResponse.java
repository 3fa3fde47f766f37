/*
 * A concrete ArrayList subclass, so the response class keeps its element type despite type
 * erasure.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import java.util.ArrayList;

/**
 * The definitions list: a JSON array of label and version code pairs.
 */
public class FormDefinitionsResponse extends ArrayList<FormDefinitionsListItem> {

    private static final long serialVersionUID = 1L;
}
