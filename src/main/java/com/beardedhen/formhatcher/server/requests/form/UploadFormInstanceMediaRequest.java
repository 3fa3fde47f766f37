/*
 * Uploads one media file of a record as a multipart PUT. The file part is added in the
 * constructor, and getPath builds the URL from the record each time it is called. No JSON body and
 * no response class are given.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.BaseFormMultipartRequest;

import java.io.File;

/**
 * PUT of one media file of a record, "<record upload path>/media/<media name>", as a single file
 * part.
 */
public class UploadFormInstanceMediaRequest extends BaseFormMultipartRequest {

    private FormInstance formInstance;
    private String mediaName;

    public UploadFormInstanceMediaRequest(Context context, FormInstance formInstance, String mediaName, File media, String mimeType) {
        super(context);
        this.formInstance = formInstance;
        this.mediaName = mediaName;
        // The part is registered once, at construction. mediaName is handed to the part and also
        // ends the path.
        addPart(new BaseMultipartRequest.FilePart(media, mimeType, mediaName));
    }

    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();
        // Reinspections go under /jobs/ and other records under /records/. With label site, id 7
        // and media photo.jpg this gives /jobs/site/7/media/photo.jpg or
        // /records/site/7/media/photo.jpg. Without an id it gives /records/site/media/photo.jpg.
        builder.append(formInstance.isReinspection() ? "/jobs/" : "/records/");
        builder.append(formInstance.getFormLabel());
        if (formInstance.getFormInstanceId() != null) {
            builder.append("/" + formInstance.getFormInstanceId());
        }
        builder.append("/media/" + mediaName);
        return builder.toString();
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public Object getPayload() {
        return null;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return null;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.PUT;
    }
}
