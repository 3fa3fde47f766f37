/*
 * Adapts a remote request listener to a MediaUploadCallback: failures pass on their connection and
 * authentication flags and the status code as text, and success calls onSuccess with no data.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteResponseListener;

/**
 * Forwards remote response results to a {@link MediaUploadCallback}.
 *
 */
public class UploadCompletionListener implements RemoteResponseListener {
	private MediaUploadCallback callback;
	
	public UploadCompletionListener(MediaUploadCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void responseFailure(RemoteRequestFailureParams failureParams) {
		callback.onFailure(failureParams.isConnectionError(), failureParams.isAuthenticationError(), String.valueOf(failureParams.getStatusCode()));		
	}

	@Override
	public void responseSuccess(Object responseData) {
		// The response data is ignored, and the cast only succeeds when it is null, because Void
		// has no instances.
		handleSuccess((Void)responseData);		
	}

	public void handleSuccess(Void responseData)
	{
		callback.onSuccess();
	}
}
