/*
 * A single callback that receives an updated definition count.
 */
package com.beardedhen.formhatcher.ui;

/**
 * Told how many definitions a new form can be created from.
 */
public interface CountListener {

    void onRecordCountChanged(int recordCount);
}
