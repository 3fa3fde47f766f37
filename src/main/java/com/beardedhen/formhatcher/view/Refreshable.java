/*
 * Declares a single onUpdate callback for objects that can be refreshed.
 */
package com.beardedhen.formhatcher.view;

public interface Refreshable {
    void onUpdate();
}
