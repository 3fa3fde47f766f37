/*
 * Identifies one media file of a form instance for an authenticated download, which
 * AuthenticatedDownloadRequest writes into the supplied save file; only the path is built here,
 * from the instance's form label and instance id plus the media id.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.AuthenticatedDownloadRequest;

import java.io.File;

public class DownloadFormInstanceMediaRequest extends AuthenticatedDownloadRequest {

    private FormInstance formInstance;
    private String mediaId;

    public DownloadFormInstanceMediaRequest(Context context, FormInstance formInstance, String mediaId, File saveFile) {
        super(context, saveFile);
        this.formInstance = formInstance;
        this.mediaId = mediaId;
    }

    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();

        String definitionTag = "/" + formInstance.getFormLabel();

        // append the instance id
        String instanceId = "/" + formInstance.getFormInstanceId();

        String mediaPath = "/media/" + mediaId;

        // With label "survey", instance id "42" and media id "m1", the path is
        // "/jobs/survey/42/media/m1"; Java string concatenation turns a null id into the text
        // "null".
        builder.append("/jobs");
        builder.append(definitionTag);
        builder.append(instanceId);
        builder.append(mediaPath);
        return builder.toString();
    }
}
