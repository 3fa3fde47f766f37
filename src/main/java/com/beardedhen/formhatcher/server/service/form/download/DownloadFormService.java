/*
 * Runs as an IntentService that downloads one form instance, named by the form id and definition
 * label in the intent extras, and parses the response with FormInstanceJsonSerialiser for that
 * label. FormInstanceResponseListener passes the outcome to this service's FormDownloadCallback
 * methods. A downloaded instance is marked downloaded, given its loaded definition and the remote
 * id, saved through FormManager, and then its images are downloaded. Each outcome broadcasts
 * ACTION_FORM_DOWNLOADED with the form id, a success flag and the connection-error flag, and
 * failures are also reported.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormInstanceRequest;
import com.beardedhen.formhatcher.server.requests.form.FormInstanceJsonSerialiser;

/**
 * Downloads a single form from the remote server
 */
public class DownloadFormService extends IntentService implements FormDownloadCallback {

    private static final String SERVICE_ACTION = "com.beardedhen.formhatcher.DOWNLOAD_SERVICE";

    /**
     * Kept in fields because the callbacks and broadcastResult read them after onHandleIntent sets
     * them; each new intent overwrites them.
     */
    private String formId;
    private String formDefinitionLabel;

    public DownloadFormService() {
        super(SERVICE_ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // If the intent has no extras bundle this throws, and the catch below handles it as a
            // failed download.
            formId = intent.getExtras().getString(IntentKeys.EXTRA_FORM_ID);
            formDefinitionLabel = intent.getExtras().getString(IntentKeys.EXTRA_FORM_DEFINITION_LABEL);

            RemoteRequestHandler handler = new RemoteRequestHandler<>();
            DownloadFormInstanceRequest request = new DownloadFormInstanceRequest(getApplicationContext(), formDefinitionLabel, formId);
            RemoteResponseListener fir = new FormInstanceResponseListener(this);
            // The same label goes into both the request path and the serializer that parses the
            // response.
            handler.processRequest(getApplicationContext(), request, fir, new FormInstanceJsonSerialiser(formDefinitionLabel), false, true, true);

        } catch (Exception ex) {
            reportError("Failed to download form", ex);
            Log.e(LogTags.logTag, "Unable to download form instance", ex);
            broadcastResult(false, false);
        }
    }

    @Override
    public void onFormInstanceDownloaded(FormInstance formInstance) {
        try {
            if (formInstance != null) {
                // set inspection status to downloaded
                formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DOWNLOADED);
                FormDefinitionManager definitionManager = InputHoundApplication.getInstance();
                // set the definition for this instance
                AppFormDefinition afd = definitionManager.loadAppFormDefinition(formDefinitionLabel);
                // A label with no loadable definition stops the save, and the thrown exception
                // reaches the outer catch, which sends a failure broadcast.
                if (afd == null) {
                    throw new RuntimeException("Failed to find form definition for " + formDefinitionLabel);
                } else {
                    formInstance.setDefinition(afd);
                }

                // use the remote form instance id
                formInstance.setFormInstanceId(formId);

                FormManager manager = new FormManager(getApplicationContext());
                manager.createFormFromServer(formInstance);

                // Image download errors are only logged, so the form still counts as downloaded
                // even if some images are missing.
                try {
                    // download all associated images
                    manager.downloadImages(formInstance);
                } catch (Exception ex) {
                    Log.e(LogTags.logTag, "Failed to form instance download images", ex);
                }
                broadcastResult(true, false);
            } else {
                // A null parsed instance broadcasts failure with no timeout flag.
                broadcastResult(false, false);
                reportError("Failed to download form: no form instance in response", null);
                Log.e(LogTags.logTag, "Failed to download form: no form instance in response");
            }
        } catch (Exception ex) {
            reportError("Failed to download form", ex);
            Log.e(LogTags.logTag, "Unable to download form instance", ex);
            broadcastResult(false, false);
        }
    }

    @Override
    public void onDownloadError(boolean connectionError, boolean authenticationError, String error) {
        // The status code text is included only for errors that are not authentication errors, for
        // example "Error downloading form. HTTP status code 500".
        if (authenticationError) {
            reportError("Authentication error downloading form", null);
        } else {
            reportError("Error downloading form. HTTP status code " + error, null);
        }
        broadcastResult(false, connectionError);
    }

    /**
     * Broadcast the result of this operation to any registered locals
     */
    protected void broadcastResult(boolean success, boolean serverTimeout) {
        Intent intent = new Intent(IntentKeys.ACTION_FORM_DOWNLOADED);
        // Carries the id from the current intent, or whatever the field last held if reading the
        // extras failed.
        intent.putExtra(IntentKeys.EXTRA_FORM_ID, formId);
        intent.putExtra(IntentKeys.EXTRA_FORM_DOWNLOAD_SUCCESS, success);
        intent.putExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, serverTimeout);
        getApplicationContext().sendBroadcast(intent);
    }

    private void reportError(String message, Throwable throwable) {
        FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_INSTANCE_DOWNLOAD_ERROR, message, throwable);
    }

}
