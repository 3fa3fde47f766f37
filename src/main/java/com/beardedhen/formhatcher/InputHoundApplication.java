package com.beardedhen.formhatcher;

import android.app.Application;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;

public class InputHoundApplication extends Application {

    /**
     * 30 * 1000 ms is 30 seconds.
     */
    private static final int RESPONSE_TIMEOUT_MS = 30 * 1000;

    /**
     * Assigned in the constructor, so getInstance() returns null until the Application object
     * exists.
     */
    private static FormDefinitionManager instance;

    public InputHoundApplication() {
        super();
        instance = new FormDefinitionManager(this);
        RemoteRequestHandler.setResponseTimeout(RESPONSE_TIMEOUT_MS);
    }

    /**
     * Readies the definitions before any screen reads them: the bundled definitions are
     * installed, the customer definition is loaded and the form summaries are listed (records
     * can only be loaded once their summary is cached).
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            instance.installDefinitions();
        } catch (Exception ex) {
            Log.e(LogTags.logTag, "Unable to install the bundled form definitions", ex);
        }

        try {
            instance.getCustomerDefinition();
        } catch (Exception ex) {
            Log.e(LogTags.logTag, "Unable to load the customer definition", ex);
        }

        instance.listFormSummaries(true);
    }

    public static FormDefinitionManager getInstance() {
        return instance;
    }
}
