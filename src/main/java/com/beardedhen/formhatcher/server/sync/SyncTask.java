package com.beardedhen.formhatcher.server.sync;

import android.content.Context;

import com.beardedhen.formhatcher.R;

/**
 * Base class for a synch task - a set of requests that can be controlled by single commands
 */
public abstract class SyncTask
{
    /**
     * Kinds of sync job. Each one carries the string resource used as its label.
     */
    public static enum SyncJobType
    {
        UPLOAD_FORMS(R.string.sync_job_upload_records),                  // upload form records to server
        DOWNLOAD_TEMPLATES(R.string.sync_job_download_templates),        // download form templates to device
        DOWNLOAD_FORMS(R.string.sync_job_download_records),              // download form records to device
        DOWNLOAD_OPTION_LISTS(R.string.sync_job_download_option_lists);  // download option lists to device

        int labelResId;

        private SyncJobType(int labelResId) { this.labelResId = labelResId; }

        public int getLabelResId()
        {
            return labelResId;
        }
    }

    /**
     * Progress and outcome callbacks. In the tasks here, itemIndex counts from 1 up to totalItems.
     * A task reports one of completed, failed or error to end a job.
     */
    public static interface SyncListener
    {
        void onItemSucceeded(SyncJobType type, long itemIndex, long totalItems);
        void onItemFailed(SyncJobType type, long itemIndex, long totalItems);
        void onSyncFailed(SyncJobType type, String message);
        void onSyncError(SyncJobType type, String message);
        void onSyncCompleted(SyncJobType type, String message);
    }

    protected SyncListener listener;
    protected Context context;

    protected SyncJobType jobType;

    /**
     * The listener is called from broadcast receivers and request callbacks, not only from start.
     */
    public SyncTask(SyncJobType jobType, Context context, SyncListener listener)
    {
        this.jobType = jobType;
        this.listener = listener;
        this.context = context;
    }

    public SyncJobType getJobType()
    {
        return jobType;
    }

    /**
     * start may finish at once by calling onSyncCompleted. stop tolerates being called before
     * start and being called twice.
     */
    public abstract void start();
    public abstract void stop();
}
