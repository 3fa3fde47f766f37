/*
 * Uploads one stored form instance, named by id in the start intent, to the server, and then
 * deletes it locally. It serialises the instance to JSON, gathers its queued image files that
 * exist on disk and, when the customer has a PDF export definition, the exported PDF files. It
 * sends all of these in one multipart request. After a successful reply it either sends a
 * follow-up request while image items are still queued, or reports the upload and deletes the
 * instance. Each outcome is broadcast through the base class helpers. The form being handled is
 * kept in a field that the later callbacks read.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.DefinitionException;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter.ErrorEvent;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ReportExporter.ExportCallback;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.FormInstanceSerializer;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceMultipartRequest;
import com.beardedhen.formhatcher.server.requests.form.UploadFormInstanceRequest;
import com.beardedhen.formhatcher.server.requests.form.UploadResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This service runs in background to upload a complete, completed inspection instance.
 * 
 */
public class UploadFormService extends UploadServiceBase implements UploadResultCallback, UploadErrorCallback {
	
	/**
	 * Passed as the cache and retry flags to both server requests this service makes.
	 */
	private static final boolean CACHE_ENABLED = true;
	private static final boolean RETRY_ENABLED = true;
	private static final String UPLOAD_SERVICE_ACTION = "com.beardedhen.formhatcher.UPLOAD_SERVICE";
	
	/**
	 * Set at the start of each onHandleIntent; onUploadResponse, onFailure, onUploadConfirmed and
	 * sendUploadPhotoCount all read it.
	 */
	private FormInstance formInstance;

	public UploadFormService() {
		super(UPLOAD_SERVICE_ACTION);			 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try
		{		
			Bundle extras = intent.getExtras();
			// Bundle.getInt returns 0 when the extra is absent; a start intent without extras
			// throws here and ends in the catch below.
			int formId = extras.getInt(IntentKeys.EXTRA_FORM_ID);

			formInstance = formInstanceDao.get(formId);
			
			// Both lists are final because the anonymous export callback below adds to or reads
			// them. The export call takes a list, so it gets a one-element list.
			final List<File> pdfAttachments = new ArrayList<File>();
            final List<FormInstance> formInstances = new ArrayList<FormInstance>();
            formInstances.add(formInstance);

            CustomerDefinition customerDefinition = InputHoundApplication.getInstance().getCustomerDefinition();
            // With no customer definition or no PDF definition, the upload goes ahead with an
            // empty PDF list.
            ExportDefinition pdfDefinition = customerDefinition != null ? customerDefinition.getPdfExportDefinition() : null;

            if(pdfDefinition != null) {
                Log.e(LogTags.logTag, "Export filename: " + pdfDefinition.getExportFilename(context, formInstance));

                // An export failure is only logged, so the form is still uploaded, just without a
                // PDF.
                ExportFactory.create(
                                            getApplicationContext(),
                                            false,
                                            pdfDefinition,
                                            formInstance.getFormLabel(),
                                            formInstances)
                        .exportReport(new ExportCallback() {
                    @Override
                    public void onFailure(Exception e)
                    {
                        Log.w(LogTags.logTag, "Failed to create PDF for upload to server", e);
                    }
                    @Override
                    public void onSuccess(List<Uri> uris)
                    {
                        // A null URI list adds nothing; each URI is turned into a File by its
                        // path.
                        if(uris != null) {
                            for(Uri uri : uris)
                            {
                                pdfAttachments.add(new File(uri.getPath()));
                            }
                        }
                    }

                    @Override
                    public FormDefinition getDefinition() throws FileNotFoundException, DefinitionException
                    {
                        // The export loads the form definition by the instance's form label.
                        return InputHoundApplication.getInstance().loadAppFormDefinition(formInstance.getFormLabel());
                    }
                }, false);
            }
		
            // Now marshal up all the photo file paths to a list to upload
            RemoteRequestHandler requestHandler = new RemoteRequestHandler();
		
            // The JSON form body and the image files below are sent together with the PDFs in one
            // multipart request.
            String selectedFormJson = new FormInstanceSerializer().toJson(context, formInstance);
		
            List<File> filesToUpload = collectImageFiles(formInstance);
            UploadFormInstanceMultipartRequest uploadRequest = new UploadFormInstanceMultipartRequest(context, formInstance, selectedFormJson, filesToUpload, pdfAttachments);
		
            // Replies are handed to an UploadResultListener built with this service, which
            // implements UploadResultCallback.
            requestHandler.processRequest(context, uploadRequest, new UploadResultListener(this), new JSONSerialiser(), false, CACHE_ENABLED, RETRY_ENABLED);
		}
		catch(Exception ex)
		{
			// Any failure while preparing or sending is reported. A failure result is broadcast
			// only if the instance was loaded, so a failed database read sends no per-form
			// broadcast.
			Log.e(LogTags.logTag, "Unable to read inspection", ex);
			showPhotoUploadError("Failed to upload form", ex);
			
			if(formInstance != null)
			{
				broadcastUploadResult(formInstance.getId(), false, false);
			}
			
		}
	}

	/**
	 * Returns the files of this form's queued UPLOAD items. Items whose file is missing are left
	 * out of the request but stay in the queue. For example, with three queued items of which one
	 * file was deleted, two files are returned. An empty queue gives an empty list.
	 */
	private List<File> collectImageFiles(FormInstance inspectionInstance) throws SQLException {
		List<File> result = new ArrayList<File>();
		
		List<ImageSynchItem> inspectionImages = imageSynchItemDao.getAll(ImageSynchItem.SynchDirection.UPLOAD, inspectionInstance.getId());
		if(inspectionImages != null && inspectionImages.size() > 0)
		{
			for(ImageSynchItem uploadItem : inspectionImages)
			{
				File file = FormFiles.getFormFile(context, inspectionInstance, uploadItem.getLocalFilename());
				if(file != null && file.exists())
				{
					result.add(file);
				}
			}
		}
			
		return result;
	}
	
	

	@Override
	public void onUploadResponse(UploadResponse response) {
		try
		{
			if(response == null || response.getUploadStatus() != UploadResponse.UploadStatus.SUCCESS)
			{
				Log.e(LogTags.logTag, "Failed to upload form instance: fail response from server" + ((response != null) ? response.getErrorCode() : ""));
				
				broadcastUploadResult(formInstance.getId(), false, false);
			}
			else
			{
				ImageSynchItemDao itemDao = new ImageSynchItemDao(context);
				long pendingImageCount = itemDao.getCount(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId());

				if(pendingImageCount > 0)
				{
					// Images are still pending, so send the follow-up upload request
					uploadFormInstanceMedia();
				}
				else
				{
					// Report the upload event
					sendUploadPhotoCount();
				
					// Now remove the inspection
					deleteFormInstance(formInstance.getId());
				}
						
			}
		}
		catch(SQLException dbEx)
		{
			// A database error while checking or deleting is reported and broadcast as a plain
			// failure, not as a connection error.
			showPhotoUploadError("Failed to upload form", dbEx);
			Log.e(LogTags.logTag, "Failed to upload form instance", dbEx);
			broadcastUploadResult(formInstance.getId(), false, false);
		}
	}

	/**
	 * Sends an UploadFormInstanceRequest for the current form with its flag set to true. The reply
	 * goes to an UploadConfirmListener built with this service.
	 */
	private void uploadFormInstanceMedia() {
		RemoteRequestHandler requestHandler = new RemoteRequestHandler();
		
		UploadFormInstanceRequest remoteRequest = new UploadFormInstanceRequest(context, formInstance, true);
		
		requestHandler.processRequest(
				context, 
				remoteRequest, 
				new UploadConfirmListener(this), 				
				new JSONSerialiser(), 
				false, 
				CACHE_ENABLED, 
				RETRY_ENABLED);
	}

	@Override
	public void onFailure(boolean isConnectionError, boolean isAuthError, String statusCode) {
		if(!isConnectionError) { // Don't update upload failure count for connection errors (e.g. Wifi failure, VPN disconnected)
			formInstance.incrementUploadFailureCount();
			try
			{
				formInstanceDao.updateUploadFailureCount(formInstance.getId(), formInstance.getUploadFailureCount());
			}
			catch(SQLException sqlException)
			{
				Log.e(LogTags.logTag, "Failed to update inspection with uploaded failure count", sqlException);
			}
		}
		
		if(!isAuthError) {
			showPhotoUploadError("Error uploading form. HTTP status code " + statusCode, null);
		}
		else {
			showPhotoUploadError("Authentication error uploading form", null);
		}

		broadcastUploadResult(formInstance.getId(), false, isConnectionError);
	}
	
	/**
	 * Builds the analytics event for a finished upload. If counting fails, the event is still sent
	 * without photoCount. formLabel is added only when an instance is loaded.
	 */
	private void sendUploadPhotoCount() {
		Map<String, String> logEvents = new HashMap<String, String>();
		
		try {
			//get the number of photos that where uploaded for the given inspection and add it to the log event
			long photoCount = (new ImageSynchItemDao(context)).getCount(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId());
			logEvents.put("photoCount", String.valueOf(photoCount));
		}
		catch(Exception ex) {
			Log.e(LogTags.logTag, "Failed to get photo count for form instance id " + formInstance.getId());
		}
		
		
		//Add host URL to parameters
		String hostUrl = AppSettings.getServerHostUrl(context);
		if(formInstance != null) {
			logEvents.put("formLabel", formInstance.getFormLabel());
		}
		logEvents.put("hostUrl", hostUrl);
		
		
		//send the event
		FlurryReporter.dispatchEvent(context, ErrorEvent.FORM_INSTANCE_UPLOAD, logEvents);
	}
	
	/**
	 * Reports under FORM_INSTANCE_UPLOAD_ERROR. The base class's private method of the same name
	 * reports under PHOTO_UPLOAD_ERROR instead.
	 */
	private void showPhotoUploadError(String message, Throwable error) {
		FlurryReporter.reportError(getApplicationContext(), ErrorEvent.FORM_INSTANCE_UPLOAD_ERROR, message, error);
	}

	@Override
	public void onUploadConfirmed() {
		//Deleting an inspection upon confirmation of upload
		sendUploadPhotoCount();

		try {
			deleteFormInstance(formInstance.getId());
		} catch (SQLException e) {
			showPhotoUploadError("Failed to confirm upload of form", e);
			Log.e(LogTags.logTag, "Failed to confirm upload of form instance", e);
			broadcastUploadResult(formInstance.getId(), false, false);
		}

	}

	@Override
	public void onUploadFailureCallback(boolean isConnectionError, boolean isAuthError,	String errorCode) {
		onFailure(isConnectionError, isAuthError, errorCode);		
	}
	
}
