/*
 * Fans out uploads for every form instance the database lists as ready for upload. On each run of
 * this intent service it reads that list and starts one UploadFormService per instance whose
 * status is COMPLETED or UPLOADING, passing only the form id. Instances in any other status are
 * logged and skipped. If reading the list or starting a service throws, it broadcasts a single
 * all-forms upload error instead of per-form results.
 */
package com.beardedhen.formhatcher.server.service.form.upload;

import android.content.Intent;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.intent.IntentKeys;

import java.util.List;

/**
 * This service starts an upload for every form instance that is ready for upload.
 * 
 */
public class UploadAllFormsService extends UploadServiceBase {
	
	private static final String UPLOAD_ALL_ACTION = "com.beardedhen.formhatcher.UPLOAD_ALL_FORMS_SERVICE";
	
	public UploadAllFormsService()
	{
		super(UPLOAD_ALL_ACTION);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try
		{
			List<FormInstance> uploadables = formInstanceDao.getAllForUpload();
			
			for(FormInstance instance : uploadables)
			{
				// UPLOADING is accepted along with COMPLETED, so a form whose upload was started
				// on an earlier run is started again.
				if(instance.getInspectionStatus() == FormListInstance.InspectionStatus.COMPLETED || instance.getInspectionStatus() == FormListInstance.InspectionStatus.UPLOADING)
				{
					// Each form gets its own UploadFormService start, and that service reloads the
					// instance from this id.
					Intent uploadService = new Intent(this, UploadFormService.class);
					uploadService.putExtra(IntentKeys.EXTRA_FORM_ID, instance.getId());
					startService(uploadService);
				}
				else
				{
					Log.e(LogTags.logTag, "Unhandled upload state for form instances: " + instance.getInspectionStatus().toString());
				}
			}
		}
		catch(Exception ex)
		{
			// An exception part way through the loop still broadcasts the error, even though forms
			// earlier in the list have already had their uploads started.
			Log.e(LogTags.logTag, "Unable to read inspections for upload", ex);
			
			Intent uploadResultIntent = new Intent(IntentKeys.ACTION_ALL_FORM_UPLOAD_ERROR);
			getApplicationContext().sendBroadcast(uploadResultIntent);
		}
		
	}
}
