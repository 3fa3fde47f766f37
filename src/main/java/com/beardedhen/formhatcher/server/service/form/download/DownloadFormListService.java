/*
 * Runs as an IntentService that fetches the list of forms available on the server and starts
 * DownloadFormService for each listed item, passing that item's form id and definition label. It
 * then broadcasts ACTION_FORM_LIST_DOWNLOADED with a success flag, the item count and a
 * connection-error flag. startService only queues the work, so this broadcast goes out without
 * waiting for the single form downloads, which report through their own broadcasts.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormListRequest;
import com.beardedhen.formhatcher.server.requests.form.FormDownloadItem;
import com.beardedhen.formhatcher.server.requests.form.FormDownloadListResponse;

/**
 * Make a request to the remote server to download a list of forms
 */
public class DownloadFormListService extends IntentService {

    private static final String SERVICE_ACTION = "com.beardedhen.formhatcher.DOWNLOAD_FORM_LIST_SERVICE";
    /**
     * Holds the item count of the last successful list response for this service instance and is
     * never reset; it starts at 0, so a failure broadcast carries 0 or an earlier count.
     */
    private int downloadCount = 0;

    public DownloadFormListService() {
        super(SERVICE_ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            RemoteRequestHandler handler = new RemoteRequestHandler<>();
            DownloadFormListRequest request = new DownloadFormListRequest(getApplicationContext());
            RemoteResponseListener listener = new RemoteResponseListener<FormDownloadListResponse>() {
                @Override
                public void responseSuccess(FormDownloadListResponse response) {
                    if (response != null) {
                        // Recorded for the broadcast below, which then reports how many form
                        // downloads were started, for example 3 for a list of three items.
                        downloadCount = response.size();

                        // for each item, start an intent service to download the form
                        for (FormDownloadItem item : response) {
                            Intent intent = new Intent(DownloadFormListService.this, DownloadFormService.class);
                            intent.putExtra(IntentKeys.EXTRA_FORM_ID, item.getFormInstanceID());
                            intent.putExtra(IntentKeys.EXTRA_FORM_DEFINITION_LABEL, item.getFormLabel());
                            // Each startService queues an intent for DownloadFormService, and as
                            // an IntentService it handles queued intents one at a time on its
                            // worker thread.
                            startService(intent);
                        }
                    }
                    // A null response still counts as success, and the count is left as it was.
                    broadcastResult(true, false);
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams failureParams) {
                    Log.e(LogTags.logTag, "Server error downloading form list");
                    // The connection-error flag from the failure becomes the broadcast's
                    // server-timeout extra.
                    broadcastResult(false, failureParams.isConnectionError());
                }
            };

            handler.processRequest(getApplicationContext(), request, listener, new JSONSerialiser(), false, true, true);

        } catch (Exception ex) {
            Log.e(LogTags.logTag, "Error downloading form list", ex);
            // Exceptions while setting up or sending the request report failure with no timeout
            // flag.
            broadcastResult(false, false);
        }
    }

    /**
     * Broadcast the result of this operation to any registered locals
     */
    protected void broadcastResult(boolean success, boolean serverTimeout) {
        Intent intent = new Intent(IntentKeys.ACTION_FORM_LIST_DOWNLOADED);
        intent.putExtra(IntentKeys.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS, success);
        intent.putExtra(IntentKeys.EXTRA_FORM_LIST_DOWNLOAD_COUNT, downloadCount);
        intent.putExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, serverTimeout);
        getApplicationContext().sendBroadcast(intent);
    }

}
