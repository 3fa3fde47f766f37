/*
 * Works out the columns of a CSV export of form instances and writes its header row, leaving the
 * data rows to a CsvExportBuilder. prepare reads every stored field of the exported instances and
 * resolves each name to a form component and an optional list index. It keys the entries by field
 * name, so a field found in several instances gives one column, then sorts them and hands the same
 * list to the builder. prepare has to run before writeHeader, because entries stays null until
 * then and no header is written.
 */
package com.beardedhen.formhatcher.export.csv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ExportRenderer;
import com.beardedhen.formhatcher.export.ReportExporter;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvExportTask extends ReportExporter
{

    private List<ComponentEntry> entries;

    public CsvExportTask(Context context, boolean singleFile, ExportDefinition definition, String formId, List<FormInstance> instances, ExportRenderer renderer)
    {
        super(context, singleFile, definition, formId, instances, renderer);
    }

    @Override
    protected void prepare() throws Exception
    {
        // Sorting uses ComponentEntry.compareWith, and the builder receives this very list, so its
        // rows follow the header's column order.
        entries = new ArrayList<ComponentEntry>(collectEntries().values());
        Collections.sort(entries);

        if (this.renderer instanceof CsvExportBuilder)
        {
            final CsvExportBuilder exportBuilder = (CsvExportBuilder) renderer;
            exportBuilder.setEntries(entries);
        }
        else
        {
            // Any other renderer type makes prepare fail with IllegalArgumentException, since only
            // a CsvExportBuilder can take the column list.
            Log.e(LogTags.logTag, "Invalid instanceBuilder: " + renderer.getClass().getSimpleName());
            throw new IllegalArgumentException("Invalid instanceBuilder: " + renderer.getClass().getSimpleName());
        }
    }

    @Override
    protected void writeHeader(OutputStream outputStream) throws IOException
    {
        if (entries != null)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                final ComponentEntry entry = entries.get(i);
                // Each header cell is the entry's full data field name, written as is. The
                // separator goes only between cells, so n entries give n-1 commas.
                outputStream.write(entry.getFullDataFieldName().getBytes());

                if (i + 1 < entries.size())
                {
                    outputStream.write(CsvExportBuilder.SEPARATOR);
                }
            }

            outputStream.write(CsvExportBuilder.LINE_END.getBytes());
        }
    }

    /*
     * The method is used to collate a list pairing static form components with dynamic field names,
     * reading the exported records' own fields (as the rows do; a new record has none stored yet)
     * in order to add list indices.
     */
    private Map<String, ComponentEntry> collectEntries() throws SQLException
    {
        Map<String, ComponentEntry> entryMap = new HashMap<String, ComponentEntry>();

        // Fields are pooled from all instances, and an instance whose field map is null adds
        // nothing.
        final List<FormField> fieldList = new ArrayList<FormField>();
        for (FormInstance instance : instances)
        {
            if (instance.getFields() != null)
            {
                fieldList.addAll(instance.getFields().values());
            }
        }

        if (fieldList != null)
        {
            entryMap = new HashMap<String, ComponentEntry>(fieldList.size());

            for (FormField formField : fieldList)
            {
                final String[] parts = FormComponent.getFormFieldParts(formField.getFieldName());

                // A name that does not split into exactly four parts gives no column.
                if (parts == null || parts.length != 4)
                {
                    continue;
                }

                // Parts 0, 1 and 3 locate the component in the export definition. Part 2 is the
                // list index, which is null for a field outside a list. A non-numeric index makes
                // Long.parseLong throw NumberFormatException out of prepare.
                final FormComponent component = definition.getFormComponentForField(parts[0], parts[1], parts[3]);
                final String indexString = parts[2];
                Long index = null;

                if (indexString != null)
                {
                    index = Long.parseLong(indexString);
                }

                if (component == null)
                {
                    Log.e(LogTags.logTag, "Null component for: " + formField.getFieldName());
                }
                else
                {
                    final ComponentEntry entry = new ComponentEntry(component, index);
                    // Entries are keyed by the full stored name, so the same field in two
                    // instances collapses to one entry, while different list indices give separate
                    // columns.
                    entryMap.put(formField.getFieldName(), entry);
                }
            }
        }

        return entryMap;
    }

    /**
     * A sorting record comprising a form component and an optional list index.
     */
    public class ComponentEntry implements Comparable
    {
        private FormComponent component;
        private Long index; // may be null

        public ComponentEntry(FormComponent component, Long index)
        {
            this.component = component;
            this.index = index;
        }

        public String getFullDataFieldName()
        {
            // This name is both the header text and, in CsvExportBuilder, the field read for each
            // row's cell.
            return component.getFullDataFieldName(index);
        }

        public int compareWith(ComponentEntry other)
        {
            // An entry whose component has a non-empty full field component id sorts before one
            // without. Two entries without an id compare by component id. Two entries with ids
            // compare by index when both indices are set, and fall back to component id on a tie
            // or a null index. For example, indices 1 and 0 give 1.compareTo(0) = 1, so index 0
            // comes first.
            String id = component.getFullFieldComponentId();

            // An empty id is treated the same as a missing one.
            if (TextUtils.isEmpty(id))
            {
                id = null;
            }

            String otherId = other.component.getFullFieldComponentId();

            if (TextUtils.isEmpty(otherId))
            {
                otherId = null;
            }

            int result;

            if (id != null && otherId == null)
            {
                result = -1;
            }
            else if (id == null && otherId != null)
            {
                result = 1;
            }
            else if (id == null && otherId == null)
            {
                result = Integer.valueOf(component.getComponentId()).compareTo(Integer.valueOf(other.component.getComponentId()));
            }
            else
            {
                result = 0;

                if (index != null && other.index != null)
                {
                    result = index.compareTo(other.index);
                }

                if (result == 0)
                {
                    result = Integer.valueOf(component.getComponentId()).compareTo(Integer.valueOf(other.component.getComponentId()));
                }
            }

            return result;
        }

        @Override
        public int compareTo(Object o)
        {
            // Because the Comparable is raw, comparing with anything other than a ComponentEntry
            // throws ClassCastException.
            return compareWith((ComponentEntry) o);
        }

        public FormComponent getComponent()
        {
            return component;
        }
    }
}
