package com.beardedhen.formhatcher.export.pdf;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.export.ComponentValue;
import com.beardedhen.formhatcher.export.ReportBuilder;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * This class builds a document of a form instance's field values for upload.
 */
public class PdfDocumentWriter implements ReportBuilder
{
    private FormInstance formInstance;
    private OutputStream output;

    private JsonObject document;
    private JsonObject rowGroup = null;
    private JsonArray listArray = null;
    private JsonObject tabSection = null;

    /**
     * listName and rowName carry over between writeComponent calls, so consecutive components of
     * one row share a group.
     */
    private String listName, rowName;
    private String tabId = null;

    private ImageSynchItemDao synchItemDao;
    private boolean syncUpload;

    /**
     * Class constructor.
     *
     * @param context    the context used for the image sync database
     * @param syncUpload whether pending image uploads are reset for each instance
     */
    public PdfDocumentWriter(Context context, boolean syncUpload)
    {
        this.syncUpload = syncUpload;
        this.synchItemDao = new ImageSynchItemDao(context);
    }

    /**
     * Set up the document for the given instance.
     *
     * @param instance The instance to write
     */
    @Override
    public void writeInstance(OutputStream output, FormInstance instance) throws Exception
    {
        this.output = output;
        formInstance = instance;
        // Each instance gets a fresh JsonObject. start writes whatever it holds once the build is done.
        document = new JsonObject();
        // nothing of the previous instance's lists, rows or tab carries over
        listName = rowName = tabId = null;
        listArray = null;
        rowGroup = tabSection = null;

        if (syncUpload)
        {
            // With syncUpload set, this instance's upload records are cleared first, so
            // resolveImageValue registers every image again instead of reusing a stored remote
            // name.
            synchItemDao.deleteAll(ImageSynchItem.SynchDirection.UPLOAD, instance.getId().intValue());
        }
    }

    @Override
    public void start() throws Exception
    {
        // Nothing reaches the stream before this point. The text is encoded with the platform
        // default charset.
        output.write(document.toString().getBytes());
    }

    @Override
    public void finish() throws Exception
    {
        // no-op
    }

    @Override
    public void writeAttachments(List<ComponentValue> componentValues) throws BadElementException, IOException, DocumentException
    {
        // no-op
    }

    @Override
    public void writeDrawing(final float[] columnWidths, final int columnCount, final RowDefinition row) throws Exception
    {
        // no-op
    }

    @Override
    public void writeRow(RowDefinition rowDefinition) {}

    /**
     * Add a new tab section to the document.
     *
     * @param formTab the tab to add
     */
    @Override
    public void writeTab(final FormTab formTab, boolean firstTab) throws Exception
    {
        // A tab without a data section name places its fields at the document level, and their
        // lookup keys get no tab id prefix.
        if (TextUtils.isEmpty(formTab.getDataSectionName()))
        {
            tabSection = null;
            tabId = null;
        }
        else
        {
            tabSection = new JsonObject();
            tabId = formTab.getTabId();
            document.add(formTab.getDataSectionName(), tabSection);
        }
    }

    /**
     * Add a field definition and value to the document.
     *
     * @param component   the component to add
     * @param columnIndex the column index
     * @param fieldValues the map of data field -> value
     * @param listName    the name of the list
     */
    @Override
    public void writeComponent(FormComponent component, Long listIndex, int columnIndex, Map<String, String> fieldValues, final List<ComponentValue> attachments, String listName) throws Exception
    {
        if (component != null && !component.isExcludedFromUpload())
        {
            final String originalField = component.getDataFieldName();

            if (!TextUtils.isEmpty(originalField))
            {
                JsonObject property = null;
                JsonObject localSection = tabSection;

                if (localSection == null)
                {
                    localSection = document;
                }

                if (TextUtils.isEmpty(listName))
                {
                    // Leaving a list forgets its name and row, so a later list, even one with the
                    // same name, starts a new list.
                    if (this.listName != null)
                    {
                        rowGroup = null;
                        this.listName = null;
                        rowName = null;
                    }
                    property = localSection;
                }
                else
                {
                    // For example, "items[2]:" gives the backing list "items". A new list starts
                    // only when this name changes, and a new row only when the full string
                    // changes, so components must arrive grouped by list and row.
                    String backingList = listName.split("\\[")[0];

                    if (!backingList.equals(this.listName))
                    {
                        this.listName = backingList;
                        JsonArray dataList = new JsonArray();
                        listArray = dataList;
                        localSection.add(this.listName, dataList);
                    }

                    if (!listName.equals(rowName))
                    {
                        JsonObject listItem = new JsonObject();
                        rowGroup = listItem;
                        listArray.add(listItem);
                        rowName = listName;
                    }

                    property = rowGroup;
                }

                String dataField = originalField;

                // For example, tab "t1", list "items[2]:" and field "qty" give the lookup key
                // "t1-items[2]:qty".
                if (!TextUtils.isEmpty(listName))
                {
                    dataField = listName + dataField;
                }

                if (tabId != null)
                {
                    dataField = tabId + FormComponent.TAB_SECTION_SEPARATOR + dataField;
                }

                final String value = formInstance.getFieldValue(dataField);

                if (property != null)
                {
                    PdfFieldWriter.writeField(property, component, resolveImageValue(component, dataField, value));
                }
            }
        }
    }

    /**
     * Image components get the stored remote name back, and no new record, when this field's sync
     * record still points at the same local file. Otherwise the local value is kept and an upload
     * record is added unless the value is empty. All other components get the value unchanged.
     */
    private String resolveImageValue(FormComponent component, String dataField, String originalValue) throws SQLException
    {
        final boolean isPhotoOrSignature = (component instanceof PhotoCapture) || (component instanceof SketchPad) || (component instanceof SignaturePanel);
        String value = originalValue;

        if (isPhotoOrSignature)
        {
            boolean addItem = true;

            // Sync records are keyed by the instance id narrowed to int and the prefixed data
            // field name.
            final int formId = formInstance.getId().intValue();
            final ImageSynchItem existingSynchItem = synchItemDao.get(formId, dataField);

            if (existingSynchItem != null)
            {
                final String localFilename = existingSynchItem.getLocalFilename();

                if (localFilename.equals(originalValue))
                {
                    // the value is the same, if so upload stored old name and do not update db
                    value = existingSynchItem.getRemoteFilename();
                    addItem = false;
                }
            }

            if (addItem && !TextUtils.isEmpty(value))
            {
                final ImageSynchItem synchItem = new ImageSynchItem(formInstance.getFormLabel(), formInstance.getId().intValue(), ImageSynchItem.SynchDirection.UPLOAD, value);
                synchItemDao.add(synchItem);
            }
        }

        return value;
    }
}
