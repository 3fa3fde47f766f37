package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.lowagie.text.Phrase;
import java.awt.Color;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import java.util.Map;

/**
 * Base for PDF renderers. It holds the component, the value map and the context, builds the row
 * from getColumnWidths, and styles label and value cells.
 */
public abstract class PdfComponentRenderer {

    private static final int TEXT_PADDING_TOP = 2;
    private static final float VALUE_BORDER_WIDTH = 0.5F;
    private static final int TEXT_PADDING_BOTTOM = 5;
    protected static final int DEFAULT_SPACING = 0;

    protected final int backgroundColor = 0xFFFFFF;
    protected final int borderColor = 0x808080;

    protected FormComponent component;
    protected Map<String, String> values;
    protected Context context;

    public PdfComponentRenderer(Context context, FormComponent component, Map<String, String> values) {
        this.context = context;
        this.component = component;
        this.values = values;
    }

    /**
     * Renders the component to a PdfPTable
     */
    public abstract PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException;

    /**
     * Constructs a PdfPTable with defaults applied
     */
    protected PdfPTable createTable() throws DocumentException {

        // default columns; overridden by subclasses if required
        float[] columnWidths = getColumnWidths();

        // The widths come from getColumnWidths, so overriding that method changes the column count
        // used here.
        PdfPTable table = new PdfPTable(columnWidths.length);
        table.setWidthPercentage(100.0F);
        table.setWidths(columnWidths);

        applyDefaults(table.getDefaultCell());
        return table;
    }

    /**
     * Applies the required defaults to a cell
     */
    protected void applyDefaults(PdfPCell cell) {
        cell.setBorder(Rectangle.NO_BORDER);
    }

    /**
     * Applies the style to be used for text
     */
    protected void styleText(PdfPCell cell, boolean isValue) {

        // Shared by labels and values. Only the fill and the border differ between them.
        cell.setPaddingTop(TEXT_PADDING_TOP);
        cell.setPaddingBottom(TEXT_PADDING_BOTTOM);
        cell.setBorderWidth(VALUE_BORDER_WIDTH);

        // if value, display fill using background colour and a coloured border on all sides
        if (isValue) {
            cell.setBackgroundColor(new Color(backgroundColor));
            cell.setBorder(Rectangle.BOX);
            cell.setBorderColor(new Color(borderColor));

        } else {
            // hide labels border
            cell.setBorder(Rectangle.NO_BORDER);
        }

        // set text colour (can be overridden)
        Phrase paragraph = cell.getPhrase();
        // Cells built without a paragraph get no text colour override.
        if (paragraph != null) {
            // Labels pass true and values pass false, so each can have its own configured colour.
            Integer textColorConfig = component.getTextColor(!isValue);
            if (textColorConfig != null) {
                paragraph.getFont().setColor(new Color(textColorConfig));
            }
        }
    }

    /**
     * Return float array representing the widths of label and value as percentages
     */
    protected float[] getColumnWidths() {

        // if no data represented by component, we return single column
        if (TextUtils.isEmpty(component.getDataFieldName())
                || (component.isVerticalOrientation() && !(component instanceof RadioGroup))) {
            // Components with no data field, or vertical components other than RadioGroup, take
            // one full-width column.
            return new float[] { 100 };
        }

        // otherwise we determine column ratio
        float[] columnWidths = new float[2];
        // A null weight falls back to the resource default for that side.
        Integer labelWidthRatio = component.getLayoutWeight(true);
        if (labelWidthRatio == null) {
            labelWidthRatio = context.getResources().getInteger(R.integer.field_weighting_label);
        }
        Integer valueWidthRatio = component.getLayoutWeight(false);
        if (valueWidthRatio == null) {
            valueWidthRatio = context.getResources().getInteger(R.integer.field_weighting_value);
        }

        // determine percentage based on ratio
        float valueRatio = (valueWidthRatio * 100.0f) / (labelWidthRatio + valueWidthRatio);
        float labelRatio = (labelWidthRatio * 100.0f) / (labelWidthRatio + valueWidthRatio);

        // LEFT alignment puts the value column first.
        if (component.getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
            columnWidths[0] = valueRatio;
            columnWidths[1] = labelRatio;

        } else {
            columnWidths[0] = labelRatio;
            columnWidths[1] = valueRatio;
        }

        return columnWidths;
    }
}
