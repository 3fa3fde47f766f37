/*
 * Turns a stored form instance into the JSON body used for upload, and turns downloaded JSON back
 * into a FormInstance. Both directions first load the app form definition for the form label into
 * a shared field. The helpers used by fromJson read that field, so one serializer must not run two
 * conversions at once. On upload, the field data is whatever the PDF instance builder writes,
 * inserted as the data value. On download, the data object is walked recursively, and nested grids
 * and repeatable rows are matched to definition components.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.pdf.PdfDocumentWriter;
import com.beardedhen.formhatcher.export.pdf.PdfFieldWriter;
import com.beardedhen.formhatcher.export.pdf.PdfInstanceBuilder;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility class to turn a form instance into a JSON serialisable JSON string, as well as parse from JSON into a model instance
 */
public class FormInstanceSerializer implements Serializable
{
    private static final String statusKey = "status";
    private static final String dataKey = "data";
    private static final String creationTimestampKey = "creationTimestamp";
    private static final String updateTimestampKey = "updateTimestamp";
    private static final String definitionVersionCodeKey = "definitionVersionCode";
    private static final String mediaCountKey = "mediaCount";
    private static final String sequenceNumberKey = "sequenceNumber";
    private static final String uploadingValue = "uploading";
    private static final String uploadedValue = "uploaded";

    private static final long serialVersionUID = 1L;

    /**
     * Set at the start of toJson and fromJson and read by addField; it keeps the definition from
     * the last call.
     */
    private AppFormDefinition definition;

    public String toJson(Context context, FormInstance formInstance) throws Exception
    {
        // load the form definition
        definition = InputHoundApplication.getInstance().loadAppFormDefinition(formInstance.getFormLabel());
        // The instance gets the definition before the PDF builder runs over it.
        formInstance.setDefinition(definition);

        String creationTimestamp = TimestampFormat.format(formInstance.getCreationTimestamp());
        String updateTimestamp = TimestampFormat.format(formInstance.getUpdateTimestamp());

        // The PDF builder writes into this in-memory stream; its text later becomes the raw data
        // value.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PdfDocumentWriter pdfWriter = new PdfDocumentWriter(context, true);
        PdfInstanceBuilder pdfInstanceBuilder = new PdfInstanceBuilder(pdfWriter);

        pdfInstanceBuilder.build(context, formInstance, byteArrayOutputStream);

        ImageSynchItemDao imageSynchItemDao = new ImageSynchItemDao(context);
        // Counts the image sync items still waiting to upload for this instance; intValue narrows
        // the instance id to an int.
        long mediaCount = imageSynchItemDao.getCount(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId().intValue());

        // With no pending images the form is marked uploaded, otherwise uploading. For example, 3
        // pending images give status uploading and mediaCount "3".
        String status = mediaCount == 0L ? uploadedValue : uploadingValue;

        // The JSON is built by hand. Timestamps, version code and media count are quoted strings,
        // but the stream text is inserted without quoting or escaping, so it must already be valid
        // JSON. No sequence number is written.
        return "{\"status\":\"" + status
                + "\",\"creationTimestamp\":\"" + creationTimestamp
                + "\",\"definitionVersionCode\":\"" + String.valueOf(definition.getFormSummaryDefinition().getVersionCode())
                + "\",\"mediaCount\":\"" + String.valueOf(mediaCount)
                + "\",\"data\":" + byteArrayOutputStream.toString()
                + ",\"updateTimestamp\":\"" + updateTimestamp
                + "\"}";
    }

    /**
     * Minimal body carrying only the uploaded status, with no data or timestamps.
     */
    public String uploadedStatusJson()
    {
        return "{\"status\":\"" + uploadedValue + "\"}";
    }

    public FormInstance fromJson(InputStream source, String formLabel) throws Exception
    {
        // load stream into JSON object
        JsonElement formInstanceElement = new JsonParser().parse(new InputStreamReader(source));

        definition = InputHoundApplication.getInstance().loadAppFormDefinition(formLabel);

        // create the instance
        FormInstance instance = new FormInstance(null, definition);
        List<FormField> fields = new ArrayList<FormField>();

        // A body that is not a JSON object yields an instance with no fields and no timestamps,
        // with no error.
        if (formInstanceElement.isJsonObject())
        {
            JsonObject formObject = formInstanceElement.getAsJsonObject();
            // A missing data key gives null and the explicit error below. A data value that is not
            // an object makes Gson's cast throw instead.
            JsonObject data = formObject.getAsJsonObject(dataKey);

            if (data == null)
            {
                throw new RuntimeException("No data field found in form instance JSON");
            }
            else
            {
                // Top-level objects are treated as grids, arrays as repeatable lists with no
                // parent grid, and primitives as plain fields. JSON null entries match no branch
                // and are skipped.
                for (Map.Entry<String, JsonElement> dataEntry : data.entrySet())
                {
                    JsonElement element = dataEntry.getValue();

                    if (element.isJsonObject())
                    {
                        JsonObject object = element.getAsJsonObject();
                        addFieldsFromObject(fields, dataEntry.getKey(), null, null, object);
                    }
                    else if (element.isJsonArray())
                    {
                        JsonArray array = element.getAsJsonArray();
                        // The key is passed as the repeatable field, not as a grid, which is why
                        // the parent grid argument is null.
                        addFieldsFromArray(fields, null, dataEntry.getKey(), array);
                    }
                    else if (element.isJsonPrimitive())
                    {
                        JsonPrimitive p = element.getAsJsonPrimitive();

                        // add this field
                        addField(fields, null, null, null, dataEntry.getKey(), p.getAsString());
                    }
                }
            }

            // set down the creation timestamp
            JsonPrimitive creationTimestampValue = formObject.getAsJsonPrimitive(creationTimestampKey);

            // An absent timestamp leaves the instance as constructed; a malformed one makes
            // TimestampFormat.parse throw ParseException out of fromJson.
            if (creationTimestampValue != null)
            {
                instance.setCreationTimestamp(TimestampFormat.parse(creationTimestampValue.getAsString()));
            }

            // set down the update timestamp
            JsonPrimitive updateTimestampValue = formObject.getAsJsonPrimitive(updateTimestampKey);

            if (updateTimestampValue != null)
            {
                instance.setUpdateTimestamp(TimestampFormat.parse(updateTimestampValue.getAsString()));
            }

            // set the sequence number
            JsonPrimitive sequenceNumberElement = formObject.getAsJsonPrimitive(sequenceNumberKey);

            if (sequenceNumberElement != null)
            {
                instance.setSequenceNumber(sequenceNumberElement.getAsInt());
            }
        }

        // Fields are attached only after every entry has parsed, so a thrown exception means no
        // instance is returned at all.
        instance.addFields(fields);

        return instance;
    }

    /**
     * Array entries recurse as repeatable rows under the same grid. Every other entry goes to
     * addField as one string value; a nested object or a JSON null there throws.
     */
    private void addFieldsFromObject(List<FormField> fields, String parentGridField, String parentRepeatableDataField, Long rowIndex, JsonObject source) throws ParseException
    {
        for (Map.Entry<String, JsonElement> entry : source.entrySet())
        {
            if (entry.getValue().isJsonArray())
            {
                JsonArray array = entry.getValue().getAsJsonArray();
                // The nested array's key becomes the repeatable field. The current grid is kept,
                // but the current row index and repeatable parent are not passed on.
                addFieldsFromArray(fields, parentGridField, entry.getKey(), array);
            }
            else
            {
                String fieldValue = entry.getValue().getAsString();
                addField(fields, parentGridField, parentRepeatableDataField, rowIndex, entry.getKey(), fieldValue);
            }
        }
    }

    /**
     * Only object elements become rows, but index counts every element. An array of object,
     * number, object yields rows 0 and 2.
     */
    private void addFieldsFromArray(List<FormField> fields, String parentGridField, String repeatableDataField, JsonArray source) throws ParseException
    {
        for (int index = 0; index < source.size(); index++)
        {
            JsonElement element = source.get(index);

            if (element.isJsonObject())
            {
                JsonObject object = element.getAsJsonObject();

                // The array position, boxed to Long, becomes the row index used for the full field
                // name.
                addFieldsFromObject(fields, parentGridField, repeatableDataField, Long.valueOf(index), object);
            }
        }
    }

    /**
     * Looks up the component by grid, repeatable list and name. A match is stored under the
     * component's full data field name for the row, with the value run through the PDF writer's
     * validation. An unmatched name is only logged and produces no field.
     */
    private void addField(List<FormField> fields, String parentGridField, String parentRepeatableDataField, Long rowIndex, String fieldName, String fieldValue) throws ParseException
    {
        // get the field from the definition
        FormComponent field = definition.getFormComponentForField(parentGridField, parentRepeatableDataField, fieldName);

        if (field != null)
        {
            String formFieldName = field.getFullDataFieldName(rowIndex);

            // ensure field value is valid for given field type
            fieldValue = PdfFieldWriter.validateFieldValue(field, fieldValue);

            FormField formField = new FormField(formFieldName, fieldValue);
            fields.add(formField);
        }
        else
        {
            // Builds a readable path just for the log message: the grid name plus a dash, then
            // DATA_LIST_FORMAT applied to the list name and row, then the field name.
            String parentFieldName = "";

            if (parentGridField != null)
            {
                parentFieldName += parentGridField + "-";
            }

            String gridRowName = "";

            if (parentRepeatableDataField != null)
            {
                gridRowName += String.format(FormComponent.DATA_LIST_FORMAT, parentRepeatableDataField, rowIndex);
            }

            parentFieldName += gridRowName;

            String fullName = parentFieldName + fieldName;
            Log.i(LogTags.logTag, "Unknown field in form instance download: " + fullName);
        }
    }
}
