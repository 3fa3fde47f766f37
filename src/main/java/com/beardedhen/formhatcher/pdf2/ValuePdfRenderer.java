package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.TextField;
import com.c.b.an;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;

import java.util.Map;

/**
 * Generates cell for label and value
 */
public class ValuePdfRenderer extends LabelPdfRenderer {

    private Label label;

    public ValuePdfRenderer(Context context, Label label, Map<String, String> values) {
        super(context, label, values);
        this.label = label;
    }

    @Override
    public dr buildElement(k document, String prefix, boolean fullWidth) throws l {

        // The label row comes first. The value cell and then a spacing cell are appended after it.
        dr table = super.buildElement(document, prefix, fullWidth);

        // Value padding reads the false side of getPaddingLeft, independent of the label's
        // padding.
        Integer paddingLeft = component.getPaddingLeft(false);
        int padding = paddingLeft == null ? DEFAULT_PADDING : paddingLeft;

        // add value
        String value = lookupValue(label, prefix);
        String displayValue = label.getDisplayableFieldValue(context, value);
        // The raw stored value is shown only after the field converts it for display.
        dm valueCell = new dm(new an(displayValue));
        valueCell.a((float) padding);
        styleText(valueCell, true);
        valueCell.i((float) getLabelHeight());
        table.a(valueCell);

        dm spacingCell = new dm();
        spacingCell.g(0);
        spacingCell.e((float) DEFAULT_SPACING);
        table.a(spacingCell);

        return table;
    }

    /**
     * Return a single column for vertically oriented text fields (overrides default behaviour)
     */
    @Override
    protected float[] getColumnWidths() {

        float[] columnWidths = null;

        // Only vertical TextFields are forced to one column here. Every other component uses the
        // base widths.
        if (component instanceof TextField) {
            TextField textField = (TextField) component;
            if (textField.isVerticalOrientation()) {
                columnWidths = new float[] { 100 };
            }
        }

        return columnWidths == null ? super.getColumnWidths() : columnWidths;
    }
}
