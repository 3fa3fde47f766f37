/*
 * Walks one form instance through the base instance builder and forwards each visible step to a
 * ReportBuilder, which produces the output. build resets the writer for the instance, clears the
 * cached field values, runs the base walk, and finally calls start, which for PdfDocumentWriter
 * writes the JSON gathered during the walk. During the walk, preBuildTab opens a tab section,
 * addFormRow sets the list name for repeated rows, preBuildComponents decides whether a row is
 * shown, and buildComponent forwards each component. The remaining hooks do nothing.
 */
package com.beardedhen.formhatcher.export.pdf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ReportBuilder;
import com.beardedhen.formhatcher.export.ExportRenderer;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.builder.BaseInstanceBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfInstanceBuilder extends BaseInstanceBuilder implements ExportRenderer
{

    private Map<String, String> fieldValues;

    private ReportBuilder documentWriter;

    public PdfInstanceBuilder(ReportBuilder documentWriter)
    {
        this.documentWriter = documentWriter;
    }

    @Override
    public void build(Context context, FormInstance formInstance, OutputStream outputStream) throws Exception
    {
        // writeInstance must come first, because it gives the writer the output stream and
        // instance that writeComponent and start rely on.
        documentWriter.writeInstance(outputStream, formInstance);
        // Without this reset, the map filled for an earlier instance would be reused and its
        // values passed in for this one.
        fieldValues = null;
        build(formInstance, false);
        documentWriter.start();
    }

    @Override
    protected void preBuildForm()
    {
        // no-op
    }

    @Override
    protected void postBuildForm()
    {
        // no-op
    }

    @Override
    protected void preBuildTab(final FormTab tab, final boolean firstTab) throws Exception
    {
        try
        {
            // A DocumentException thrown while writing the tab is ignored, and building goes on with the next
            // steps.
            documentWriter.writeTab(tab, firstTab);
        }
        catch (DocumentException e) {}
    }

    @Override
    protected void postBuildRowContainer()
    {
        // no-op
    }

    @Override
    protected void addFormRow(FormTab formTab, RowDefinition definition, long index, boolean lastRow)
    {
        // For a data array named items at index 2 this gives "items[2]:". PdfDocumentWriter takes
        // the part before "[" as the list name, and uses the whole string as the row key and as
        // the field prefix.
        currentListName = definition.getDataArrayName() + "[" + index + "]:";
        buildRows(formTab, definition.getRows(), index);
    }

    @Override
    protected void preBuildRowContainer()
    {
        // no-op
    }

    @Override
    protected void buildRowContainer(FormTab formTab, RowDefinition definition)
    {
        // no-op
    }

    @Override
    protected boolean preBuildComponents(final RowDefinition definition)
    {
        boolean visible = true;

        // A row whose getHideAfterCreation is true is never shown. Otherwise it is hidden only
        // when the hide rule's field has a non-empty value and isRuleMatched returns true, so a
        // null result or an empty value leaves the row visible.
        if (definition.getHideAfterCreation())
        {
            visible = false;
        }
        else
        {
            final VisibilityRule hideRule = definition.getHideRule();

            if (hideRule != null)
            {
                final String field = hideRule.getFieldName();
                final String fieldValue = formInstance.getFieldValue(field);

                if (!TextUtils.isEmpty(fieldValue))
                {
                    final Boolean isHidden = hideRule.isRuleMatched(field, fieldValue);

                    if (isHidden != null && isHidden)
                    {
                        visible = false;
                    }
                }
            }
        }

        return visible;
    }

    @Override
    protected void postBuildComponents(final RowDefinition definition)
    {
        // no-op
    }

    @Override
    protected void preBuildColumnContainer()
    {
        // no-op
    }

    @Override
    protected void postBuildColumnContainer()
    {
        // no-op
    }

    @Override
    protected void buildComponent(RowComponent component, Long parentIndex, int columnIndex, boolean lastColumn)
    {
        // Filled on the first component of each instance; build(Context, ...) clears it.
        if (fieldValues == null)
        {
            fieldValues = new HashMap<String, String>();

            for (FormField formField : formInstance.getFields().values())
            {
                fieldValues.put(formField.getFieldName(), formField.getFieldValue());
            }
        }

        try
        {
            // Row components that are not FormComponent instances are skipped, and no attachment
            // list is passed.
            if (component instanceof FormComponent)
            {
                documentWriter.writeComponent((FormComponent) component, parentIndex, columnIndex, fieldValues, null, currentListName);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so one failing component does not stop the rest of
            // the instance.
            Log.e(LogTags.logTag, "PDF onRenderComponent error", e);
        }
    }

    @Override
    public List<Uri> getFileAttachments()
    {
        // No attachments are collected, and callers get null rather than an empty list.
        return null;
    }

    public interface BuildCallback
    {
        void onComplete();

        void onError(Exception e);
    }
}
