/*
 * Builds a PUT multipart upload of a form instance. The constructor adds parts in order: one JSON
 * part with the supplied payload string and the form label, then one part for each image and one
 * for each PDF. getPath chooses the jobs or records collection by the reinspection flag and
 * appends the instance id when there is one. getPayload serialises the instance separately with
 * FormInstanceSerializer, and the response is read as UploadResponse.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.BaseFormMultipartRequest;
import com.beardedhen.formhatcher.server.FormInstanceSerializer;

import java.io.File;
import java.util.List;

/**
 * The request for uploading a created or edited form, and any related files
 * via multipart request
 */
public class UploadFormInstanceMultipartRequest extends BaseFormMultipartRequest {

    private FormInstance formInstance;

    public UploadFormInstanceMultipartRequest(Context context, FormInstance formInstance, String payload, List<File> images, List<File> pdfs) {
        super(context);
        this.formInstance = formInstance;

        String definitionTag = formInstance.getFormLabel();
        // The JSON part uses the caller's payload string, not the serialisation from getPayload.
        addPart(new BaseMultipartRequest.JsonPart(payload, definitionTag));

        // add all image parts
        if (images != null) {
            for (File file : images) {
                // Every image part is marked as PNG and gets the same fixed last argument
                // "photoImage", while each PDF part below gets its own file name there.
                addPart(new BaseMultipartRequest.FilePart(file, "image/png", "photoImage"));
            }
        }

        // add all pdf parts
        if (pdfs != null) {
            for (File file : pdfs) {
                addPart(new BaseMultipartRequest.FilePart(file, "application/pdf", file.getName()));
            }
        }
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return UploadResponse.class;
    }

    @Override
    public Object getPayload() {
        FormInstanceSerializer serialiser = new FormInstanceSerializer();
        try {
            return serialiser.toJson(context, formInstance);
        } catch (Exception ex) {
            // Any serialisation failure is wrapped in a RuntimeException with the original
            // exception kept as its cause.
            throw new RuntimeException("Error building form instance payload.", ex);
        }
    }

    @Override
    public String getPath() {
        String definitionTag = formInstance.getFormLabel();

        StringBuilder builder = new StringBuilder();
        // A reinspection with label "survey" and id "42" goes to "/jobs/survey/42"; a new record
        // that has no id yet goes to "/records/survey".
        if (formInstance.isReinspection()) {
            builder.append("/jobs/");
        } else {
            builder.append("/records/");
        }

        builder.append(definitionTag);


        if (formInstance.getFormInstanceId() != null) {
            builder.append("/" + formInstance.getFormInstanceId());
        }

        return builder.toString();
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.PUT;
    }

}
