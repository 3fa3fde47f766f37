/*
 * Runs each download request on the IntentService worker thread. It reads the URI and destination
 * extras, streams the URL's content into the destination file, then broadcasts
 * ACTION_FILE_DOWNLOADED with the file name. Any exception, including missing extras, is caught,
 * reported through FlurryReporter and logged, and in that case no broadcast is sent.
 */
package com.beardedhen.formhatcher.file.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.intent.IntentKeys;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@Deprecated
public class FileDownloadService extends IntentService
{
	private static final String SERVICE_NAME = "com.beardedhen.formhatcher.FILE_DOWNLOAD_SERVICE";

	/**
	 * These hold the current request's values so the catch block can put them in its error
	 * message; each new intent overwrites them.
	 */
	private String downloadUri;
	private String dstFilePath;
	private String dstFileName;

	public FileDownloadService()
	{
		super(SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		try
		{
			this.downloadUri = workIntent.getExtras().getString(IntentKeys.EXTRA_FILE_DOWNLOAD_URI);
			this.dstFilePath = workIntent.getExtras().getString(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH);
			this.dstFileName = workIntent.getExtras().getString(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME);
			downloadFile(downloadUri, dstFilePath);
			// Reached only when downloadFile returned without throwing.
			Intent sendFileBroadcastIntent = new Intent(IntentKeys.ACTION_FILE_DOWNLOADED);
			sendFileBroadcastIntent.putExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME, dstFileName);
			this.getApplicationContext().sendBroadcast(sendFileBroadcastIntent);
		}
		catch (Exception e)
		{
			FlurryReporter.reportError(getApplicationContext(), FlurryReporter.ErrorEvent.FORM_FILE_DOWNLOAD_ERROR, "Failed to load file from " + downloadUri + " to " + dstFilePath, e);
			Log.e(LogTags.logTag, "Failed to load file from " + downloadUri + " to " + dstFilePath);
		}
	}

	private void downloadFile(String downloadUri, String dstFilePath) throws IOException
	{
		InputStream is = null;
		FileOutputStream os = null;
		try
		{
			URL downloadUrl = new URL(downloadUri);
			// The output is opened first, so the destination file is created or truncated even if
			// the URL then fails to open.
			os = new FileOutputStream(dstFilePath);
			is = downloadUrl.openStream();
			byte[] buff = new byte[10000];
			int bytesRead;
			// read returns -1 at the end of the stream, which ends the loop; bytes are written in
			// chunks of up to 10000.
			while ((bytesRead = is.read(buff)) > 0)
			{
				os.write(buff, 0, bytesRead);
			}
		}
		finally
		{
			// Close failures are swallowed so they cannot hide an exception thrown by the copy
			// itself.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
	}
}
