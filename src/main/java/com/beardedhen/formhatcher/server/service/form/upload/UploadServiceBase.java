/*
 * Base for intent services that upload form data: on creation it gives subclasses the application
 * context, the server host URL and DAOs for form instances and queued image items. Its helpers
 * delete a form and broadcast the upload result. uploadFormImages starts one request per queued
 * media file and routes each result through an UploadCompletionListener back to this object's
 * onSuccess and onFailure. Those callbacks work on the form and media item last stored in two
 * private fields. A form is deleted and reported as uploaded once no UPLOAD items remain queued
 * for it.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter.ErrorEvent;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceMediaRequest;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * This is the base class for all file upload services.
 * 
 */
public abstract class UploadServiceBase extends IntentService implements MediaUploadCallback {
	protected String hostUrl;
	protected Context context;
	protected FormInstanceDao formInstanceDao;
	protected ImageSynchItemDao imageSynchItemDao;

	/**
	 * Shared between uploadFormImages and the onSuccess and onFailure callbacks, which have no
	 * other way to know which form and item a result belongs to.
	 */
	private FormInstance currentFormInstance;
	private ImageSynchItem currentImageItem;
	
	public UploadServiceBase(String serviceName) {
		super(serviceName);
	}
	
	@Override
	public void onCreate()
	{
		// These fields are set before super.onCreate, so they are ready before any onHandleIntent
		// runs.
		context = getApplicationContext();
		hostUrl = AppSettings.getServerHostUrl(context);
		formInstanceDao = new FormInstanceDao(context);
		imageSynchItemDao = new ImageSynchItemDao(context);
		super.onCreate();
	}
	
	/**
	 * The success broadcast follows the delete, so a failed delete throws to the caller and
	 * broadcasts nothing.
	 */
	protected void deleteFormInstance(int formId) throws SQLException
	{
		formInstanceDao.delete(formId);
		broadcastUploadResult(formId, true, false);
	}
	
	/**
	 * Sends ACTION_FORM_UPLOADED with the form id, the success flag and the connection-error flag,
	 * which goes in the server timeout extra.
	 */
	protected void broadcastUploadResult(int formId, boolean isSuccess, boolean isConnectionError) {
		Intent uploadResultIntent = new Intent(IntentKeys.ACTION_FORM_UPLOADED);
		uploadResultIntent.putExtra(IntentKeys.EXTRA_FORM_ID, formId);
		uploadResultIntent.putExtra(IntentKeys.EXTRA_FORM_UPLOAD_SUCCESS, isSuccess);
		uploadResultIntent.putExtra(IntentKeys.EXTRA_SERVER_TIMEOUT, isConnectionError);
		context.sendBroadcast(uploadResultIntent);
	}	
	
	/**
	 * Starts one request per queued media file that exists on disk; a missing file has nothing to
	 * send and is taken off the queue as if sent, and a form with no queued media is deleted at
	 * once and reported as uploaded.
	 */
	protected void uploadFormImages(FormInstance inspectionInstance) {
		this.currentFormInstance = inspectionInstance;
		
		try
		{
			List<ImageSynchItem> mediaFiles = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, inspectionInstance.getId());
			
			if(mediaFiles != null && mediaFiles.size() > 0)
			{
				for(ImageSynchItem mediaFile : mediaFiles)
				{
					// Stored on each pass so that onSuccess and onFailure act on the item held
					// here.
					currentImageItem = mediaFile;
					File media = FormFiles.getFormFile(context, inspectionInstance, mediaFile.getLocalFilename());
					if(media != null && media.exists())
					{
						UploadFormInstanceMediaRequest uploadRequest = new UploadFormInstanceMediaRequest(
								context, 
								inspectionInstance, 
								mediaFile.getLocalFilename(), 
								media, 
								"image/png");
						
						RemoteRequestHandler requestHandler = new RemoteRequestHandler();
						// This request passes no serialiser and has caching and retry turned on;
						// results go to onSuccess or onFailure through the listener.
						requestHandler.processRequest(
								context, 
								uploadRequest, 
								new UploadCompletionListener(this), 
								null, 
								false,
								true, 
								true);	
					}
					else
					{
						onSuccess();
					}
				}				
			}
			else
			{
				// No media files for this form instance, so we can delete it
				deleteFormInstance(inspectionInstance.getId());
			}
		}
		catch(Exception ex)
		{
			// Any exception, including from the database read or a delete, is logged and broadcast
			// as a failure for this form.
			Log.e(LogTags.logTag, "Error uploading form", ex);
			broadcastUploadResult(inspectionInstance.getId(), false, false);
		}
	}
	
	
	@Override
	public void onSuccess()
	{
		try
		{
			imageSynchItemDao.delete(currentImageItem);
			
			List<ImageSynchItem> remainingMediaFiles = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, currentFormInstance.getId());
			
			if(remainingMediaFiles == null || remainingMediaFiles.size() == 0)
			{
				deleteFormInstance(currentFormInstance.getId());
			}
			else
			{
				Intent photoCountUpdateIntent = new Intent(IntentKeys.ACTION_PHOTOS_REMAINING_UPDATE);
				photoCountUpdateIntent.putExtra(IntentKeys.EXTRA_FORM_ID, currentFormInstance.getId());
				photoCountUpdateIntent.putExtra(IntentKeys.EXTRA_PHOTO_COUNT, remainingMediaFiles.size());
				context.sendBroadcast(photoCountUpdateIntent);
			}			
		}
		catch(SQLException sqlException)
		{
			// A database error is reported and broadcast as a plain failure.
			showPhotoUploadError("Error uploading photo", sqlException);
			broadcastUploadResult(currentFormInstance.getId(), false, false);
			Log.e(LogTags.logTag, "SQL error whilst processing photo upload success", sqlException);
		}
	}
	
	@Override
	public void onFailure(boolean isConnectionError, boolean isAuthenticationError, String statusCode)
	{
		if(!isConnectionError) // Don't update upload failure count for connection errors (e.g. Wifi failure, VPN disconnected)
		{
			currentImageItem.incrementUploadFailureCount();
			
			try
			{
				formInstanceDao.updateUploadFailureCount(currentFormInstance.getId(), 0);
			}
			catch(SQLException sqlException)
			{
				Log.e(LogTags.logTag, "Failed to update form instance status after failed media file upload.", sqlException);
			}
			
			try
			{
				imageSynchItemDao.updateUploadFailureCount(currentFormInstance.getId(), currentImageItem.getId(), currentImageItem.getUploadFailureCount());
			}
			catch(SQLException sqlException)
			{
				Log.e(LogTags.logTag, "Failed to update media file with uploaded failure count", sqlException);
			}			
		}
		
		if(!isAuthenticationError)
		{
			showPhotoUploadError("Error uploading media file. HTTP status code " + statusCode, null);
		}
		else
		{
			showPhotoUploadError("Authentication error uploading photo", null);
		}
		
		broadcastUploadResult(currentFormInstance.getId(), false, isConnectionError);
	}
	
	/**
	 * Reports under the PHOTO_UPLOAD_ERROR event.
	 */
	private void showPhotoUploadError(String message, Throwable error)
	{
		FlurryReporter.reportError(getApplicationContext(), ErrorEvent.PHOTO_UPLOAD_ERROR, message, error);
	}	
}
