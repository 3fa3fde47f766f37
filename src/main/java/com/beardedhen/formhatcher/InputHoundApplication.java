package com.beardedhen.formhatcher;

import android.app.Application;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;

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

    public static FormDefinitionManager getInstance() {
        return instance;
    }
}
