/*
 * Requests option lists from the server in one call. On a response, it clears saved form view
 * state, stores the returned lists and clears the application's option list cache before
 * reporting. A failure gets timeout wording when its parameters flag a connection error. stop has
 * nothing to release.
 */
package com.beardedhen.formhatcher.server.sync;

import android.content.Context;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.server.requests.options.OptionListRequest;
import com.beardedhen.formhatcher.server.requests.options.OptionListResponse;
import com.beardedhen.formhatcher.state.FormViewState;

/**
 * Downloads option lists to the device
 */
public class OptionListSync extends SyncTask
{
    public OptionListSync(SyncJobType jobType, Context context, SyncListener listener)
    {
        super(jobType, context, listener);
    }

    @Override
    public void start()
    {
        // download option lists from the server
        RemoteRequestHandler<OptionListResponse> requestHandler = new RemoteRequestHandler<OptionListResponse>();
        OptionListRequest request = new OptionListRequest(context);
        // responseSuccess casts the result to OptionListResponse, so the handler has to deliver
        // that type.
        RemoteResponseListener responseListener = new RemoteResponseListener()
        {
            @Override
            public void responseSuccess(Object responseObj)
            {
                handleResponse((OptionListResponse) responseObj);
            }

            @Override
            public void responseFailure(RemoteRequestFailureParams params)
            {
                // Null failure parameters are treated as a plain failure, not a connection error.
                if (params == null || !params.isConnectionError())
                {
                    listener.onSyncFailed(jobType, context.getString(R.string.sync_status_option_list_failure));
                }
                else
                {
                    listener.onSyncFailed(jobType, context.getString(R.string.sync_status_option_list_failure_with_timeout));
                }
            }
        };

        requestHandler.processRequest(context, request, responseListener, new JSONSerialiser(), true, true, true);
    }

    /**
     * Form views are cleared before anything else, even for a null response. A failure to save is
     * logged and reported as a failed sync.
     */
    public void handleResponse(OptionListResponse optionListResponse)
    {
        // clear intermediate form views
        FormViewState formViewState = new FormViewState(context);
        formViewState.clear();

        if (optionListResponse != null)
        {
            // save option lists to device
            OptionListDao optionListDao = new OptionListDao(context);

            try
            {
                optionListDao.addAll(optionListResponse.getOptionLists());
                // The cache is cleared only after addAll succeeds; if the save throws, the cache
                // is left as it was.
                InputHoundApplication.getInstance().clearOptionListCache();
            }
            catch (Exception e)
            {
                Log.e(LogTags.logTag, "Failed to save option list", e);
                listener.onSyncFailed(jobType, context.getString(R.string.sync_status_option_list_failure));
                return;
            }
        }

        // A null response also ends here as a success, with nothing saved.
        listener.onSyncCompleted(jobType, context.getString(R.string.sync_status_option_list_success));
    }

    @Override
    public void stop()
    {
        // do nothing
    }
}
