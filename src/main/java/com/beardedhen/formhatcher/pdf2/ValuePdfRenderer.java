/*
 * Renders a label and its stored value as three cells: the inherited label cell, a bordered value
 * cell and an empty borderless spacing cell. The raw value is looked up under the tab-and-prefix
 * key and converted to display text by the label component. Column widths follow the base rules,
 * except that a vertically oriented TextField always gets a single column.
 */
package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.TextField;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import java.util.Map;

/**
 * Generates cell for label and value
 */
public class ValuePdfRenderer extends LabelPdfRenderer {

    /**
     * Typed reference to the same component the base class holds, kept for Label-only calls.
     */
    private Label label;

    public ValuePdfRenderer(Context context, Label label, Map<String, String> values) {
        super(context, label, values);
        this.label = label;
    }

    @Override
    public PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException {

        // The base class builds the table through createTable, which calls the getColumnWidths
        // override below, and adds the label cell first.
        PdfPTable table = super.buildElement(document, prefix, fullWidth);

        // The value cell takes its left padding from getPaddingLeft(false), while the label uses
        // the true variant.
        Integer paddingLeft = component.getPaddingLeft(false);
        int padding = paddingLeft == null ? DEFAULT_PADDING : paddingLeft;

        // add value
        String value = lookupValue(label, prefix);
        // The looked-up value is null when no key matches; turning it into display text is left to
        // getDisplayableFieldValue.
        String displayValue = label.getDisplayableFieldValue(context, value);
        PdfPCell valueCell = new PdfPCell(new Phrase(displayValue));
        valueCell.setPaddingLeft(padding);
        styleText(valueCell, true);
        // A minimum height lets long values grow the cell, while ImagePdfRenderer fixes its
        // height.
        valueCell.setMinimumHeight(getLabelHeight());
        table.addCell(valueCell);

        // Borderless and padded by DEFAULT_SPACING of 0, this cell takes the next free column slot
        // after the value.
        PdfPCell spacingCell = new PdfPCell();
        spacingCell.setBorder(Rectangle.NO_BORDER);
        spacingCell.setPadding(DEFAULT_SPACING);
        table.addCell(spacingCell);

        return table;
    }

    /**
     * Return a single column for vertically oriented text fields (overrides default behaviour)
     */
    @Override
    protected float[] getColumnWidths() {

        float[] columnWidths = null;

        // Only a vertically oriented TextField gets one column here; every other component uses
        // the base rules.
        if (component instanceof TextField) {
            TextField textField = (TextField) component;
            if (textField.isVerticalOrientation()) {
                columnWidths = new float[] { 100 };
            }
        }

        return columnWidths == null ? super.getColumnWidths() : columnWidths;
    }
}
