/*
 * Counts completed and uploading forms in the database. If any exist, it starts the bulk upload
 * service and follows the per-form broadcasts to report progress and a final result. A separate
 * error broadcast fails the whole job. When nothing is pending, or the count query throws, the
 * listener is told at once and no receiver is registered.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.service.form.upload.UploadAllFormsService;

import java.sql.SQLException;

/**
 * Uploads completed forms to the server
 */
public class FormUploadSync extends SyncTask
{
    /**
     * Counts forms in COMPLETED or UPLOADING state, read once in start; forms added later are not
     * included.
     */
    private long totalCount = 0;
    /**
     * The 1-based index of the item being reported; item 1 is reported as soon as the service
     * starts.
     */
    private long receivedCount = 1;
    private long failureCount = 0;
    private long timeoutCount = 0;
    private UploadReceiver receiver;

    public FormUploadSync(SyncJobType jobType, Context context, SyncListener listener)
    {
        super(jobType, context, listener);
    }

    @Override
    public void start()
    {
        // count the number of forms to be submitted
        FormInstanceDao formInstanceDao = new FormInstanceDao(context);

        try
        {
            totalCount = formInstanceDao.getCount(FormListInstance.InspectionStatus.COMPLETED, FormListInstance.InspectionStatus.UPLOADING);

            if (totalCount > 0L)
            {
                // there are forms to upload, register our receiver for uploads
                receiver = new UploadReceiver();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(IntentKeys.ACTION_FORM_UPLOADED);
                intentFilter.addAction(IntentKeys.ACTION_ALL_FORM_UPLOAD_ERROR);
                // The receiver is registered before the service starts, so the earliest upload
                // broadcasts reach it.
                context.registerReceiver(receiver, intentFilter);

                // start the upload service
                Intent service = new Intent(context, UploadAllFormsService.class);
                context.startService(service);

                // Reports item 1 of the total right away, before any upload has finished.
                listener.onItemSucceeded(jobType, receivedCount, totalCount);
            }
            else
            {
                listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_no_records_to_upload));
            }
        }
        catch (SQLException sqlException)
        {
            Log.e(LogTags.logTag, "Failed to get completed form count", sqlException);

            listener.onSyncError(jobType, context.getString(R.string.sync_status_error_getting_form_count));
        }
    }

    @Override
    public void stop()
    {
        // unregister receiver
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class UploadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            if (IntentKeys.ACTION_FORM_UPLOADED.equals(intent.getAction()))
            {
                // update remaining forms to upload
                boolean status = intent.getBooleanExtra(IntentKeys.EXTRA_FORM_UPLOAD_SUCCESS, false);
                boolean timeout = intent.getBooleanExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, false);

                if (!status)
                {
                    ++failureCount;
                }

                if (timeout)
                {
                    ++timeoutCount;
                }

                // The old value is compared, then incremented. With 3 forms, the broadcasts report
                // 2 of 3, then 3 of 3, and the third ends the job.
                if (receivedCount++ >= totalCount)
                {
                    // upload has finished, report to the listener
                    if (failureCount == 0L)
                    {
                        listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_upload_success));
                    }
                    else
                    {
                        if (timeoutCount > 0)
                        {
                            listener.onSyncFailed(jobType, context.getString(R.string.sync_status_upload_failure_with_timeout));
                        }
                        else
                        {
                            // The tallies are longs but the plural lookup takes ints, hence the
                            // casts.
                            listener.onSyncFailed(jobType, context.getResources().getQuantityString(R.plurals.sync_status_upload_failure, (int) failureCount, (int) failureCount));
                        }
                    }
                }
                else if (status)
                {
                    listener.onItemSucceeded(jobType, receivedCount, totalCount);
                }
                else
                {
                    listener.onItemFailed(jobType, receivedCount, totalCount);
                }
            }
            else if (IntentKeys.ACTION_ALL_FORM_UPLOAD_ERROR.equals(intent.getAction()))
            {
                // This fails the job without changing any tally; the receiver stays registered
                // until stop.
                listener.onSyncFailed(jobType, context.getString(R.string.sync_status_upload_failure));
            }
        }
    }
}
