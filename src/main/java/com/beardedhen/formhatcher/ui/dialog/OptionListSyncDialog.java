/*
 * A non-cancelable dialog fragment that runs the requested sync jobs strictly in sequence, one
 * SyncTask at a time, with a row for each job. start packs the job types into the arguments as
 * enum ordinals; onCreateDialog turns them back into types, builds the rows and starts the first
 * job. Each task calls back into this fragment: item callbacks update a row's counts, and a
 * completion, failure or error marks the row and starts the next job. The cancel button stops the
 * running task and becomes Close once every job has ended.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.sync.FormDefinitionSync;
import com.beardedhen.formhatcher.server.sync.FormDownloadSync;
import com.beardedhen.formhatcher.server.sync.FormUploadSync;
import com.beardedhen.formhatcher.server.sync.OptionListSync;
import com.beardedhen.formhatcher.server.sync.SyncTask;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runs sync jobs with the server one after the other (layout sync_dialog), with a row per job
 * (layout sync_progress_row) showing its progress and outcome. After signing in only the option
 * lists are downloaded; the SYNC header item runs every job.
 */
public class OptionListSyncDialog extends DialogFragment implements SyncTask.SyncListener {

    private static final String TAG = "DIALOG_SYNC";
    private static final String ARG_JOB_TYPES = "com.beardedhen.formhatcher.dialog.ARG_SYNC_JOB_TYPES";

    private SyncTask.SyncJobType[] jobTypes;
    /**
     * Index into jobTypes of the running job. It is -1 before the first start, and equals
     * jobTypes.length once all jobs are done or the user cancelled.
     */
    private int currentJob = -1;
    private SyncTask currentTask;
    /**
     * Rows by job type. If a type is requested twice, both rows are shown but only the later one
     * is updated, since the map keeps one row per type.
     */
    private final Map<SyncTask.SyncJobType, View> rows = new EnumMap<SyncTask.SyncJobType, View>(SyncTask.SyncJobType.class);
    private Button cancelButton;
    private Context context;

    /**
     * Downloads the option lists.
     */
    public static void start(FragmentActivity activity) {
        start(activity, SyncTask.SyncJobType.DOWNLOAD_OPTION_LISTS);
    }

    public static void start(FragmentActivity activity, SyncTask.SyncJobType... jobTypes) {
        int[] ordinals = new int[jobTypes.length];
        for (int i = 0; i < jobTypes.length; i++) {
            ordinals[i] = jobTypes[i].ordinal();
        }
        Bundle args = new Bundle();
        // A Bundle holds int arrays directly. Decoding uses values() in onCreateDialog, so both
        // ends depend on the enum's order.
        args.putIntArray(ARG_JOB_TYPES, ordinals);
        OptionListSyncDialog dialog = new OptionListSyncDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.sync_dialog);
        setCancelable(false);

        int[] ordinals = getArguments().getIntArray(ARG_JOB_TYPES);
        jobTypes = new SyncTask.SyncJobType[ordinals.length];
        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.sync_progress_container);
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        for (int i = 0; i < ordinals.length; i++) {
            jobTypes[i] = SyncTask.SyncJobType.values()[ordinals[i]];
            View row = inflater.inflate(R.layout.sync_progress_row, container, false);
            ((TextView) row.findViewById(R.id.sync_progress_row_description)).setText(jobTypes[i].getLabelResId());
            // The status switcher stays hidden until the job finishes, so a pending job shows only
            // its label and counts.
            row.findViewById(R.id.sync_progress_row_status_switcher).setVisibility(View.INVISIBLE);
            container.addView(row);
            rows.put(jobTypes[i], row);
        }

        cancelButton = (Button) dialog.findViewById(R.id.sync_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentTask();
                // Moving the index past the end makes isCurrent false for every type, so a late
                // callback from the stopped task cannot start another job.
                currentJob = jobTypes.length;
                dismiss();
            }
        });

        // Only a fresh instance starts the chain; a repeat onCreateDialog call on this fragment
        // finds currentJob already advanced.
        if (currentJob < 0) {
            startNextJob();
        }
        return dialog;
    }

    private void startNextJob() {
        // The previous task is stopped before the next one starts, so at most one task runs.
        stopCurrentTask();
        currentJob++;
        if (currentJob < jobTypes.length) {
            currentTask = createTask(jobTypes[currentJob]);
            currentTask.start();
        } else {
            cancelButton.setText(R.string.general_close);
        }
    }

    private SyncTask createTask(SyncTask.SyncJobType type) {
        switch (type) {
            case UPLOAD_FORMS:
                return new FormUploadSync(type, context, this);
            case DOWNLOAD_TEMPLATES:
                return new FormDefinitionSync(type, context, this);
            case DOWNLOAD_FORMS:
                return new FormDownloadSync(type, context, this);
            default:
                // Every other type, including DOWNLOAD_OPTION_LISTS, gets an OptionListSync.
                return new OptionListSync(type, context, this);
        }
    }

    private void stopCurrentTask() {
        if (currentTask != null) {
            currentTask.stop();
            currentTask = null;
        }
    }

    private boolean isCurrent(SyncTask.SyncJobType type) {
        return currentJob >= 0 && currentJob < jobTypes.length && jobTypes[currentJob] == type;
    }

    private void showTotals(SyncTask.SyncJobType type, long itemIndex, long totalItems) {
        View row = rows.get(type);
        if (row != null) {
            ((TextView) row.findViewById(R.id.sync_progress_row_totals)).setText(context.getString(R.string.sync_total, itemIndex, totalItems));
        }
    }

    private void finishJob(SyncTask.SyncJobType type, String message, boolean success) {
        View row = rows.get(type);
        if (row != null) {
            ViewSwitcher switcher = (ViewSwitcher) row.findViewById(R.id.sync_progress_row_status_switcher);
            TextView status = (TextView) row.findViewById(success ? R.id.sync_progress_row_status_success : R.id.sync_progress_row_status_error);
            status.setText(message);
            // Child 0 of the switcher shows the success text and child 1 the error text; only the
            // matching one gets the message.
            switcher.setDisplayedChild(success ? 0 : 1);
            switcher.setVisibility(View.VISIBLE);
        }
        if (type == SyncTask.SyncJobType.UPLOAD_FORMS || type == SyncTask.SyncJobType.DOWNLOAD_FORMS) {
            // the record lists and their counts reload what the job uploaded or downloaded
            context.sendBroadcast(new Intent(IntentKeys.ACTION_FORM_INSTANCES_UPDATED));
        }
        // Only the finishing of the current job advances the chain, so callbacks from an already
        // stopped task update its row but start nothing.
        if (isCurrent(type)) {
            startNextJob();
        }
    }

    @Override
    public void onItemSucceeded(SyncTask.SyncJobType type, long itemIndex, long totalItems) {
        showTotals(type, itemIndex, totalItems);
    }

    @Override
    public void onItemFailed(SyncTask.SyncJobType type, long itemIndex, long totalItems) {
        // A failed item only updates the counts; the row's outcome is set only by the job-level
        // callbacks below.
        showTotals(type, itemIndex, totalItems);
    }

    @Override
    public void onSyncFailed(SyncTask.SyncJobType type, String message) {
        finishJob(type, message, false);
    }

    /**
     * Failure and error both show as an error row and move on to the next job.
     */
    @Override
    public void onSyncError(SyncTask.SyncJobType type, String message) {
        finishJob(type, message, false);
    }

    @Override
    public void onSyncCompleted(SyncTask.SyncJobType type, String message) {
        finishJob(type, message, true);
    }
}
