/*
 * Runs as an IntentService that downloads one media file of a form instance. The image id from the
 * intent selects an ImageSynchItem; its form instance id loads the FormInstance, and its local
 * file name resolves the destination file. The item's remote file name becomes the media id of an
 * authenticated download that writes into that file. On success it broadcasts
 * ACTION_FILE_DOWNLOADED with the local file name. Failures are logged and reported, not
 * broadcast, and the work stops silently when there is no network, no item or no existing
 * destination file.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.network.NetworkUtils;
import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.CustomJsonSerialiser;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormInstanceMediaRequest;

import java.io.File;

/**
 * Downloads a single media file of a form instance from the remote server
 */
public class DownloadFormMediaService extends IntentService {

    private static final String SERVICE_ACTION = "com.beardedhen.formhatcher.DOWNLOAD_MEDIA_SERVICE";

    /**
     * Both hold the item now being processed so the listener callbacks can read them; each intent
     * overwrites them.
     */
    private FormInstance formInstance;
    private ImageSynchItem imageSynchItem;

    private Context context;

    protected String hostUrl;
    private FormInstanceDao formInstanceDao;
    private ImageSynchItemDao imageSynchItemDao;

    public DownloadFormMediaService() {
        super(SERVICE_ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the application context is only available once the service is attached
        context = this.getApplicationContext();
        hostUrl = AppSettings.getServerHostUrl(context);
        // The DAOs are created once per service instance and reused for every queued intent.
        formInstanceDao = new FormInstanceDao(context);
        imageSynchItemDao = new ImageSynchItemDao(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // check the network is available
            if (!NetworkUtils.isNetworkAvailable(context)) {
                // With no network the intent is dropped without any broadcast or report.
                return;
            }

            // Bundle.getInt returns 0 when the extra is absent, so the lookup then uses id 0.
            int imageId = intent.getExtras().getInt(IntentKeys.EXTRA_IMAGE_ID);

            // load the image data
            imageSynchItem = imageSynchItemDao.get(imageId);
            // An unknown image id ends the work without any report.
            if (imageSynchItem == null) {
                return;
            }

            int formId = imageSynchItem.getFormInstanceId();

            formInstance = formInstanceDao.get(formId);

            File dstFile = FormFiles.getFormFile(context, formInstance, imageSynchItem.getLocalFilename());
            // only download into an existing destination file
            if (dstFile == null || !dstFile.exists()) {
                return;
            }

            // The remote file name acts as the media id, which gives a path of the form
            // /jobs/label/instance-id/media/remote-name.
            DownloadFormInstanceMediaRequest request = new DownloadFormInstanceMediaRequest(context, formInstance,
                    imageSynchItem.getRemoteFilename(), dstFile);
            RemoteRequestHandler downloader = new RemoteRequestHandler<>();

            RemoteResponseListener listener = new RemoteResponseListener<File>() {
                @Override
                public void responseSuccess(File mediaFile) {
                    onFileDownloaded(mediaFile);
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams failureParams) {
                    reportDownloadFailure();
                }
            };

            downloader.processRequest(context, request, listener, new CustomJsonSerialiser(), false, true, true);

        } catch (Exception ex) {
        }
    }

    private void onFileDownloaded(File file) {
        // A null file from the handler is treated the same as a request failure.
        boolean success = (file != null);
        if (success) {

            // broadcast the local file name
            Intent intent = new Intent(IntentKeys.ACTION_FILE_DOWNLOADED);
            // Receivers get only the local file name, not the full destination path.
            intent.putExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME, imageSynchItem.getLocalFilename());
            this.getApplicationContext().sendBroadcast(intent);
        } else {
            reportDownloadFailure();
        }
    }

    private void reportDownloadFailure() {
        // Reads imageSynchItem, so it needs that field to be set before the request is sent, as
        // onHandleIntent does.
        String msg = "Failed to download file " + imageSynchItem.getDataFieldName() + " to "
                + imageSynchItem.getLocalFilename();
        FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_FILE_DOWNLOAD_ERROR, msg, null);
        Log.e(LogTags.logTag, msg);
    }

}
