/*
 * Exports a filled form instance through a report renderer by filling in the traversal hooks of
 * the base instance builder. build hands the renderer the output stream and instance, then runs
 * the inherited traversal, then calls start, writes the collected attachments and calls finish.
 * During the traversal, each tab is written as a heading. Each visible row gets a column-width
 * layout passed to writeDrawing, then its form components are written with the instance's field
 * values, then writeRow is called. The field values are read into a map once and kept in a field.
 */
package com.beardedhen.formhatcher.pdf;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ComponentValue;
import com.beardedhen.formhatcher.export.ExportRenderer;
import com.beardedhen.formhatcher.export.ReportBuilder;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.builder.BaseInstanceBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfFormBuilder extends BaseInstanceBuilder implements ExportRenderer {

    /**
     * Relative width of the spacer column placed between two adjacent components.
     */
    static private int SPACER_WEIGHT = 1;
    /**
     * Width used for a component whose layout weight is null.
     */
    static private int DEFAULT_WEIGHT = 8;

    public interface Callback {
        void onComplete();
        void onError(Exception error);
    }


    /**
     * Filled from the instance's fields on the first buildComponent call and then kept for later
     * calls.
     */
    private Map<String, String> fieldValues;
    /**
     * Handed to writeComponent for each component and written by writeAttachments after the
     * traversal; build replaces it with a new list on each call.
     */
    private List<ComponentValue> attachments;
    private ReportBuilder renderer;

    public PdfFormBuilder(ReportBuilder renderer){
        this.renderer = renderer;
    }

    protected void preBuildForm() {
    }

    protected void postBuildForm() {
    }

    /**
     * A DocumentException is only logged, so the tab's rows are still written.
     */
    protected void preBuildTab(FormTab tab, boolean firstTab) throws Exception {
        try {
            renderer.writeTab(tab, firstTab);
        } catch (DocumentException error) {
            Log.e(LogTags.logTag, "Unable to add head heading for " + tab.getTabLabel());
        }
    }

    protected void preBuildRowContainer() {
    }

    protected void buildRowContainer(FormTab tabReference, RowDefinition rowDefinition) {
    }

    protected void postBuildRowContainer() {
    }

    protected void preBuildColumnContainer() {
    }

    protected void postBuildColumnContainer() {
    }

    protected void addFormRow(FormTab tabReference, RowDefinition rowDefinition,
                              long rowIndex, boolean lastRow) {

        // List name for this repeat, e.g. array name items and rowIndex 2 give items[2]:, which
        // buildComponent passes to the renderer.
        currentListName = rowDefinition.getDataArrayName() + "[" + rowIndex + "]:";

        buildRows(tabReference, rowDefinition.getRows(), rowIndex);
    }

    /**
     * Returns false to skip a row that is hidden after creation or whose hide rule matches the
     * instance; otherwise it sends the row layout and returns true.
     */
    protected boolean preBuildComponents(RowDefinition rowDefinition)
    {
        if (rowDefinition.getHideAfterCreation()) {
            return false;
        }
        VisibilityRule hideRule = rowDefinition.getHideRule();
        if (hideRule != null && hideRule.isRuleMatched(formInstance)) {
            return false;
        }

        //find out how many columns and calculate the column widths
        List<RowComponent> components = rowDefinition.getComponents();
        int numColumns = components.size();
        int numBorders = numColumns - 1;
        // Component and spacer columns alternate, e.g. three components with weights 4, null and 2
        // give {4, 1, 8, 1, 2}.
        float[] columnWidths = new float[numColumns + numBorders];
        int idx = 0;
        for (RowComponent component : components) {
            Integer weight = component.getLayoutWeight();
            if (weight == null) {
                weight = DEFAULT_WEIGHT;
            }
            columnWidths[idx] = weight;
            idx++;
            // The bounds check leaves out a spacer after the last component.
            if (idx < columnWidths.length) {
                columnWidths[idx] = SPACER_WEIGHT;
                idx++;
            }
        }

        //pass the column widths to the renderer
        try {
            // numColumns counts only components, not spacers; a failure is logged and the row is
            // still built.
            renderer.writeDrawing(columnWidths, numColumns, rowDefinition);
        } catch (Exception error){
            Log.e(LogTags.logTag, "PDF OnRenderNewRow: " + error.toString());
        }

        return true;
    }


    protected void buildComponent(RowComponent component, Long listIndex,
                                  int componentIndex, boolean lastComponent) {
        // The map is built only when it is null, so later rows and later builds reuse the same
        // values.
        if (fieldValues == null){
            fieldValues = new HashMap<>();
            for (FormField field : formInstance.getFields().values()) {
                fieldValues.put(field.getFieldName(), field.getFieldValue());
            }
        }
        try {
            // Components that are not FormComponent are skipped; errors are logged so the rest of
            // the components still render.
            if (component instanceof FormComponent) {
                renderer.writeComponent((FormComponent) component, listIndex, componentIndex, fieldValues, attachments, currentListName);
            }
        } catch (Exception error) {
            Log.e(LogTags.logTag, "PDF onRenderComponent error", error);
        }
    }

    protected void postBuildComponents(RowDefinition rowDefinition) {
        try {
            // Runs after the row's components are written; a DocumentException is logged rather
            // than stopping the export.
            renderer.writeRow(rowDefinition);
        } catch (DocumentException error)  {
            Log.e(LogTags.logTag, "PDF postBuildComponents error", error);
        }
    }

    public void build(Context context, FormInstance form, OutputStream outputStream) throws Exception
    {
        // The hooks write through the renderer, so it gets the stream and instance before the
        // traversal starts.
        renderer.writeInstance(outputStream, form);
        // One list for all tabs: preBuildForm runs once per tab.
        attachments = new ArrayList<>();
        build(form, false);
        renderer.start();
        renderer.writeAttachments(attachments);
        renderer.finish();
    }

    /**
     * Always returns null; this exporter gives no file attachment URIs.
     */
    public List<Uri> getFileAttachments(){
        return null;
    }

}
