package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.Divider;
import java.awt.Color;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

/**
 * Draws a horizontal line as the coloured bottom border of an otherwise empty row. The line width
 * is a percentage of the row.
 */
public class DividerPdfRenderer extends PdfComponentRenderer {

    private final int LINE_COLOR = 0x808080;
    protected static final int ROW_HEIGHT = 20;

    private Divider divider;

    public DividerPdfRenderer(Context context, Divider divider) {
        // A divider carries no data, so it is given no value map.
        super(context, divider, null);
        this.divider = divider;
    }

    /**
     * Creates a PdfPTable representing a horizontal line
     */
    @Override
    public PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException {

        PdfPTable table = createTable();

        PdfPCell blank = new PdfPCell();
        blank.setBorder(Rectangle.NO_BORDER);
        blank.setFixedHeight(ROW_HEIGHT);

        // if width less than 100%, add empty cells before/after
        if (table.getNumberOfColumns() == 3) {
            // The same blank cell fills both outer padding columns, so the line sits centred
            // between equal gaps.
            table.addCell(blank);
            table.addCell(createLine());
            table.addCell(blank);

        } else {
            table.addCell(createLine());
        }

        return table;
    }

    /**
     * Creates a cell that spans the width of the row which has a coloured bottom border
     */
    protected PdfPCell createLine() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        // bottom border only
        cell.setBorder(Rectangle.BOTTOM);
        cell.setBorderColor(new Color(LINE_COLOR));
        cell.setFixedHeight(ROW_HEIGHT);
        return cell;
    }

    /**
     * Gets column widths as an array of one or three values (end empty values used to control width of line)
     */
    @Override
    protected float[] getColumnWidths() {

        // line width as a percentage
        Integer lineWidthPercent = divider.getLineWidth();
        // A null line width defaults to 80%.
        lineWidthPercent = lineWidthPercent == null ? 80 : lineWidthPercent;

        // return single column if line width 100%
        if (lineWidthPercent >= 100) {
            return new float[] { 100 };
        }

        // else three columns as a relative weighting (for end padding)
        float[] columnWidths = new float[3];
        // This is integer division, so an odd remainder is truncated. For example, 75 gives end
        // weights of 12 each, and the line gets 75 of 99 parts.
        columnWidths[0] = (100 - lineWidthPercent) / 2;
        columnWidths[1] = lineWidthPercent;
        columnWidths[2] = columnWidths[0];

        return columnWidths;
    }
}
