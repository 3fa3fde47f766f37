package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.Divider;
import com.c.b.e_2;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;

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
     * Creates a dr representing a horizontal line
     */
    @Override
    public dr buildElement(k document, String prefix, boolean fullWidth) throws l {

        dr table = createTable();

        dm blank = new dm();
        blank.g(0);
        blank.h((float) ROW_HEIGHT);

        // if width less than 100%, add empty cells before/after
        if (table.r() == 3) {
            // The same blank cell fills both outer padding columns, so the line sits centred
            // between equal gaps.
            table.a(blank);
            table.a(createLine());
            table.a(blank);

        } else {
            table.a(createLine());
        }

        return table;
    }

    /**
     * Creates a cell that spans the width of the row which has a coloured bottom border
     */
    protected dm createLine() {
        dm cell = new dm();
        cell.g(0);
        // bottom border only
        cell.g(2);
        cell.b(new e_2(LINE_COLOR));
        cell.h((float) ROW_HEIGHT);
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
