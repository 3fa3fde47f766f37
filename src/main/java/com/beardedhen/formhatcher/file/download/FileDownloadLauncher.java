/*
 * Packs a download URI and a destination file into an Intent and starts FileDownloadService with
 * it. The destination's absolute path and its name travel as separate extras, and the service
 * sends the name back in its completion broadcast.
 */
package com.beardedhen.formhatcher.file.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beardedhen.formhatcher.intent.IntentKeys;

import java.io.File;

@Deprecated
public class FileDownloadLauncher
{
	
	private Context context;
	
	public FileDownloadLauncher(Context context)
	{
		this.context = context;
	}
	
	public void startDownload(Uri downloadUri, File dstFile)
	{
		Intent intent = new Intent(context, FileDownloadService.class);
		intent.putExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_URI, downloadUri.toString());
		intent.putExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH, dstFile.getAbsolutePath());
		intent.putExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME, dstFile.getName());
		context.startService(intent);
	}
	
}
