/*
 * Runs as an IntentService that downloads one form definition, named by the label in the intent
 * extras, and stores it through the application's FormDefinitionManager. The response listener
 * decodes the file contents. For the customer definition it parses, saves and reloads them; any
 * other definition is saved directly. The success, failure and outer error paths each broadcast
 * ACTION_FORM_DEFINITION_DOWNLOADED with a success flag and a connection-error flag. Parse and
 * save failures are also reported, parse failures with the label, stack trace and definition text.
 */
package com.beardedhen.formhatcher.server.service.definition.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.DefinitionParseException;
import com.beardedhen.formhatcher.definitions.FormDefinitionException;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionRequest;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionResponse;

import java.util.HashMap;

/**
 * Download a form definition from the remote server
 */
public class DownloadFormDefinitionService extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_ACTION = "com.beardedhen.formhatcher.DOWNLOAD_FORM_DEFINITION_SERVICE";

    public DownloadFormDefinitionService() {
        super(SERVICE_ACTION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // If the intent has no extras bundle this line throws, and the outer catch turns that
            // into a failure broadcast.
            final String label = extras.getString(IntentKeys.EXTRA_FORM_DEFINITION_LABEL);

            RemoteRequestHandler handler = new RemoteRequestHandler<>();
            FormDefinitionRequest req = new FormDefinitionRequest(getApplicationContext(), label);
            RemoteResponseListener listener = new RemoteResponseListener<FormDefinitionResponse>() {

                @Override
                public void responseSuccess(FormDefinitionResponse response) {
                    // Stays false unless the decoded definition was stored without an exception,
                    // so a null response or null decoded contents still broadcasts failure, with
                    // the timeout flag false.
                    boolean success = false;
                    if (response != null) {
                        // write the file, then notify any listeners
                        String decodedDefinition = response.getFileContentsDecoded();
                        if (decodedDefinition != null) {
                            try {
                                FormDefinitionManager manager = InputHoundApplication.getInstance();
                                // The customer definition is parsed before it is saved, so text
                                // that fails to parse never reaches the save call; after saving,
                                // it is loaded back from storage.
                                if (FormDefinitionManager.CUSTOMER_DEFINITION_LABEL.equals(label)) {
                                    manager.parseCustomerDefinition(decodedDefinition);
                                    manager.saveCustomerDefinition(decodedDefinition);
                                    // reload the file we have just written
                                    manager.loadCustomerDefinition();
                                } else {
                                    // Other definitions skip the separate parse and reload steps.
                                    manager.saveFormDefinition(decodedDefinition);
                                }
                                success = true;
                            } catch (DefinitionParseException ex) {
                                // Parse failures are reported under
                                // CUSTOMER_DEFINITION_PARSE_FAILURE with the label, stack trace
                                // and full definition text, and success stays false.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put(FlurryReporter.ErrorDetailKind.ID.toString(), label);
                                params.put(FlurryReporter.ErrorDetailKind.CALL_TRACE.toString(), Log.getStackTraceString(ex));
                                params.put(FlurryReporter.ErrorDetailKind.DEFINITION.toString(), decodedDefinition);
                                FlurryReporter.dispatchEvent(getApplicationContext(), FlurryReporter.ErrorEvent.CUSTOMER_DEFINITION_PARSE_FAILURE, params);
                            } catch (FormDefinitionException ex) {
                                // FormDefinitionException is reported the same way but under
                                // FORM_DEFINITION_PARSE_FAILURE.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put(FlurryReporter.ErrorDetailKind.ID.toString(), label);
                                params.put(FlurryReporter.ErrorDetailKind.CALL_TRACE.toString(), Log.getStackTraceString(ex));
                                params.put(FlurryReporter.ErrorDetailKind.DEFINITION.toString(), decodedDefinition);
                                FlurryReporter.dispatchEvent(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_DEFINITION_PARSE_FAILURE, params);
                            } catch (Exception ex) {
                                // Any other exception is logged and reported with the exception
                                // itself, without the definition text.
                                Log.e(LogTags.logTag, "Unable to save downloaded form definition: " + label, ex);
                                String msg = "Unable to save downloaded customer definition " + label;
                                FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_DEFINITION_DOWNLOAD_SAVING_FAILURE, msg, ex);
                            }
                        }
                    }

                    // This is reached for null responses and failed saves too, and on this path
                    // the timeout flag is always false.
                    broadcastResult(success, false);
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams failureParams) {
                    // The failure's connection-error flag becomes the server-timeout extra of the
                    // broadcast.
                    broadcastResult(false, failureParams.isConnectionError());
                    Log.e(LogTags.logTag, "Form definition download failed.");
                    FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_DEFINITION_DOWNLOAD_FAILURE,
                            "Failed to download form definition: " + label, null);
                }
            };

            handler.processRequest(getApplicationContext(), req, listener, new JSONSerialiser(), false, true, true);

        } catch (Exception ex) {
            // Errors while setting up or sending the request broadcast failure with no timeout
            // flag.
            broadcastResult(false, false);
            Log.e(LogTags.logTag, "Unable to read inspection", ex);
            FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_DEFINITION_DOWNLOAD_FAILURE,
                    "Failed to download form definition", ex);
        }

    }

    /**
     * Notify interested components that the form definition has been retrieved from the server
     *
     * @param success Was the download successful
     */
    private void broadcastResult(boolean success, boolean serverTimeout) {
        // serverTimeout carries the request's connection-error flag; Context.sendBroadcast is
        // system-wide, so any receiver registered for this action gets the intent.
        Intent intent = new Intent(IntentKeys.ACTION_FORM_DEFINITION_DOWNLOADED);
        intent.putExtra(IntentKeys.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS, success);
        intent.putExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, serverTimeout);
        getApplicationContext().sendBroadcast(intent);
    }


}
