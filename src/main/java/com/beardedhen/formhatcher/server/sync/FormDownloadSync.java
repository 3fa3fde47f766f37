/*
 * Starts the form-list download service and follows its broadcasts. One list broadcast gives the
 * number of forms expected, then one broadcast per form drives progress and the final outcome.
 * Failures and timeouts are tallied across the form broadcasts. The last form broadcast reports
 * completion, or failure with timeout wording if any form timed out. stop only unregisters the
 * receiver.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.service.form.download.DownloadFormListService;

/**
 * Downloads assigned forms to the device
 */
public class FormDownloadSync extends SyncTask
{
    /**
     * The 1-based index of the item being reported, so a successful list broadcast can report item
     * 1 before any form arrives.
     */
    private int receivedCount = 1;
    /**
     * Stays 0 until the list broadcast arrives; a list broadcast without the count extra also sets
     * it to 0.
     */
    private long expectedCount = 0;
    private int failureCount = 0;
    private int timeoutCount = 0;
    private FormReceiver receiver;

    public FormDownloadSync(SyncJobType jobType, Context context, SyncListener listener)
    {
        super(jobType, context, listener);
    }

    @Override
    public void start()
    {
        // register the form receiver
        receiver = new FormReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentKeys.ACTION_FORM_LIST_DOWNLOADED);
        intentFilter.addAction(IntentKeys.ACTION_FORM_DOWNLOADED);
        // Both actions share one receiver, which is registered before the service is started.
        context.registerReceiver(receiver, intentFilter);

        // start the download service
        Intent service = new Intent(context, DownloadFormListService.class);
        context.startService(service);
    }

    @Override
    public void stop()
    {
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class FormReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            if (IntentKeys.ACTION_FORM_DOWNLOADED.equals(intent.getAction()))
            {
                // update remaining forms to download
                boolean status = intent.getBooleanExtra(IntentKeys.EXTRA_FORM_DOWNLOAD_SUCCESS, false);
                boolean timeout = intent.getBooleanExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, false);

                if (!status)
                {
                    ++failureCount;
                }

                if (timeout)
                {
                    ++timeoutCount;
                }

                // The old value is compared, then incremented. With 2 expected forms, the first
                // form broadcast reports item 2 of 2 and the second ends the job.
                if (receivedCount++ >= expectedCount)
                {
                    // download finished, alert the parent
                    if (failureCount == 0)
                    {
                        listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_download_success));
                    }
                    else
                    {
                        if (timeoutCount > 0)
                        {
                            // Unlike the plural failure message below, the timeout message here
                            // carries no count.
                            listener.onSyncFailed(jobType, context.getString(R.string.sync_status_download_failure_with_timeout));
                        }
                        else
                        {
                            listener.onSyncFailed(jobType, context.getResources().getQuantityString(R.plurals.sync_status_form_download_failure, failureCount, failureCount));
                        }
                    }
                }
                else if (status)
                {
                    listener.onItemSucceeded(jobType, receivedCount, expectedCount);
                }
                else
                {
                    listener.onItemFailed(jobType, receivedCount, expectedCount);
                }
            }
            else if (IntentKeys.ACTION_FORM_LIST_DOWNLOADED.equals(intent.getAction()))
            {
                // update the number of forms downloaded
                boolean result = intent.getBooleanExtra(IntentKeys.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS, false);
                boolean timeout = intent.getBooleanExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, false);
                expectedCount = intent.getIntExtra(IntentKeys.EXTRA_FORM_LIST_DOWNLOAD_COUNT, 0);

                // A failed list fetch ends the job at once, using timeout wording when the timeout
                // extra is set. A successful list with no forms completes the job.
                if (result)
                {
                    // update download count
                    if (expectedCount > 0)
                    {
                        listener.onItemSucceeded(jobType, receivedCount, expectedCount);
                    }
                    else
                    {
                        listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_no_records_to_download));
                    }
                }
                else if (timeout)
                {
                    listener.onSyncFailed(jobType, context.getString(R.string.sync_status_download_failure_with_timeout));
                }
                else
                {
                    listener.onSyncFailed(jobType, context.getString(R.string.sync_status_download_failure));
                }
            }
        }
    }
}
