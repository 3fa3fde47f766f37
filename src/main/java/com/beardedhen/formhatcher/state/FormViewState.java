/*
 * Stores a single boolean in private SharedPreferences. Every read goes to the preferences, so
 * separate instances made from any context see the same value.
 */
package com.beardedhen.formhatcher.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The edit screens' view state, kept in preferences so it lasts between forms: whether the
 * guidance notes are shown (the GUIDANCE header item toggles it). Guidance is on by default.
 */
public class FormViewState {

    private static final String PREFS_NAME = "com.beardedhen.formhatcher.FORM_VIEW_STATE";
    private static final String KEY_VIEW_MODE = "VIEW_MODE";

    private final SharedPreferences preferences;

    public FormViewState(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isViewMode() {
        // True is the default while nothing is stored, including after clear().
        return preferences.getBoolean(KEY_VIEW_MODE, true);
    }

    public void setViewMode(boolean viewMode) {
        // commit() writes synchronously, so the value is stored before this method returns.
        preferences.edit().putBoolean(KEY_VIEW_MODE, viewMode).commit();
    }

    /**
     * Guidance is shown while the view mode is on.
     */
    public boolean isGuidanceEnabled() {
        return isViewMode();
    }

    /**
     * Drops the stored state, so the defaults apply again.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }
}
