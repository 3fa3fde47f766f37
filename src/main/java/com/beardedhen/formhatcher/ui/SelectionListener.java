/*
 * One callback receives both the record instance, if any, and a summary definition, so grid picks
 * and list picks share a handler.
 */
package com.beardedhen.formhatcher.ui;

import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;

/**
 * Told when a form is picked: a definition from the new-form grid (no instance) or a record
 * from a list.
 */
public interface SelectionListener {

    void onFormSelected(FormListInstance formInstance, FormSummaryDefinition formSummaryDefinition);
}
