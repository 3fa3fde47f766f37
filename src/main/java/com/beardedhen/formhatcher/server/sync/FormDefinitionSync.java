/*
 * Asks the application to download form definitions, then follows one broadcast per definition
 * until all have arrived. The download callback stores the expected count and whether anything
 * changed. Each ACTION_FORM_DEFINITION_DOWNLOADED broadcast updates the received, failure and
 * timeout tallies and reports progress, and the last one reports completion or failure. stop
 * unregisters the receiver and, if definitions changed, broadcasts
 * ACTION_FORM_DEFINITIONS_UPDATED.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.intent.IntentKeys;

/**
 * Downloads form definitions to the device
 */
public class FormDefinitionSync extends SyncTask
{
    private int definitionCount = 0;
    private int failureCount = 0;
    /**
     * This is the 1-based index of the item being reported. It starts at 1 because the download
     * callback reports item 1 of N before any broadcast is counted.
     */
    private int receivedCount = 1;
    /**
     * Set by the download callback and read in stop to decide whether to send the update
     * broadcast.
     */
    private boolean definitionsUpdated;
    private int timeoutCount = 0;

    private DefinitionReceiver receiver;

    public FormDefinitionSync(SyncJobType jobType, Context context, SyncListener listener)
    {
        super(jobType, context, listener);
    }

    @Override
    public void start()
    {
        // register the receiver
        receiver = new DefinitionReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentKeys.ACTION_FORM_DEFINITION_DOWNLOADED);
        // The receiver is registered before the download request is submitted, so broadcasts sent
        // during the download reach it.
        context.registerReceiver(receiver, intentFilter);

        // submit new request
        InputHoundApplication.getInstance().downloadFormDefinitions(new FormDefinitionManager.DownloadCallback()
        {
            @Override
            public void onDownloadComplete(int downloads, boolean updated)
            {
                definitionCount = downloads;
                definitionsUpdated = updated;

                // Zero or negative downloads finish the job at once with the up-to-date message.
                if (downloads <= 0)
                {
                    // no defs to download, just exit now
                    listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_download_defs_up_to_date));
                }
                else
                {
                    listener.onItemSucceeded(jobType, receivedCount, definitionCount);
                }
            }

            @Override
            public void onFailure()
            {
                listener.onSyncError(getJobType(), context.getString(R.string.sync_status_download_def_error));
            }
        });
    }

    @Override
    public void stop()
    {
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (definitionsUpdated)
        {
            // send a broadcast so the app forms can be reset with new definitions
            Intent intent = new Intent(IntentKeys.ACTION_FORM_DEFINITIONS_UPDATED);
            context.sendBroadcast(intent);
        }
    }

    private class DefinitionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null || !IntentKeys.ACTION_FORM_DEFINITION_DOWNLOADED.equals(intent.getAction()))
            {
                return;
            }

            // update the number of downloaded definitions
            boolean status = intent.getBooleanExtra(IntentKeys.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS, false);
            boolean timeout = intent.getBooleanExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, false);

            if (!status)
            {
                ++failureCount;
            }

            if (timeout)
            {
                ++timeoutCount;
            }

            // The old value is compared, then incremented. With 3 definitions, the first broadcast
            // reports item 2 of 3, the second reports 3 of 3, and the third ends the job.
            if (receivedCount++ >= definitionCount)
            {
                // download finished, alert the parent
                if (failureCount == 0)
                {
                    listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_defs_download_success));
                }
                else
                {
                    // Any timeout selects the timeout wording; the plural form is chosen by the
                    // total failure count.
                    if (timeoutCount > 0)
                    {
                        listener.onSyncFailed(jobType, context.getResources().getQuantityString(R.plurals.sync_status_defs_download_failure_with_timeout, failureCount, failureCount));
                    }
                    else
                    {
                        listener.onSyncFailed(jobType, context.getResources().getQuantityString(R.plurals.sync_status_defs_download_failure, failureCount, failureCount));
                    }
                }
            }
            else if (status)
            {
                listener.onItemSucceeded(jobType, receivedCount, definitionCount);
            }
            else
            {
                listener.onItemFailed(jobType, receivedCount, definitionCount);
            }
        }
    }
}
