package com.beardedhen.formhatcher.server.service.form.upload;

/**
 * This callback is used by services which upload media files to services.
 *
 */
public interface MediaUploadCallback {
	/**
	 * Called once one media file upload succeeds; onFailure receives the status code as a string.
	 */
	public void onSuccess();
	public void onFailure(boolean isConnectionError, boolean isAuthenticationError, String statusCode);	
}
