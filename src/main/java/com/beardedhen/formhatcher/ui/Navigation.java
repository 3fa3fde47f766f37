/*
 * Holds a screen's fixed options plus two per-step maps, one of selected flags and one of enabled
 * flags, which the setters overwrite step by step.
 */
package com.beardedhen.formhatcher.ui;

import java.util.EnumMap;
import java.util.Map;

/**
 * The navigation state of a {@link BaseActivity}: what the screen offers (its options) and which
 * setup steps are selected and enabled.
 */
public class Navigation {

    public enum SetupStep {
        SETUP
    }

    /**
     * The options a screen hands to {@link BaseActivity}.
     */
    public static class ActivityOptions {
        /**
         * Every flag starts false, so a screen turns on only what it sets.
         */
        public boolean newRecordEnabled;
        public boolean searchEnabled;
        public boolean syncEnabled;
        public boolean printEnabled;
        public boolean emailEnabled;
        public boolean backEnabled;

        public boolean showMenu;
        public boolean showBackButton;
        public boolean showSearch;
        public boolean showSettings;
        public boolean showLogout;
        public boolean hideNavigation;
    }

    private final ActivityOptions options;
    /**
     * EnumMaps keyed by SetupStep: a step never set has no entry at all rather than a false value,
     * and setting a step again replaces its flag.
     */
    private final Map<SetupStep, Boolean> selectedSteps = new EnumMap<SetupStep, Boolean>(SetupStep.class);
    private final Map<SetupStep, Boolean> enabledSteps = new EnumMap<SetupStep, Boolean>(SetupStep.class);

    public Navigation(ActivityOptions options) {
        this.options = options;
    }

    public void setItemSelected(SetupStep step, boolean selected) {
        selectedSteps.put(step, selected);
    }

    public void setItemEnabled(SetupStep step, boolean enabled) {
        enabledSteps.put(step, enabled);
    }
}
