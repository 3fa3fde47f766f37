/*
 * Renders one instance into a stream that ReportExporter opens and closes; getFileAttachments is
 * read once after all instances, and its Uris are appended to the output.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.formhatcher.db.FormInstance;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Common interface for export builders
 * 
 */
public interface ExportRenderer {
	public void build(Context context, FormInstance instance, OutputStream out) throws IOException, Exception;
	public List<Uri> getFileAttachments();
}
