package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;
import com.c.b.m;
import com.c.b.v;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Draws a checkbox image beside the field's label. The field alignment decides which side the
 * image goes on.
 */
public class CheckBoxPdfRenderer extends LabelPdfRenderer {

    private static final int CHECKBOX_SIZE = 20;

    public CheckBoxPdfRenderer(Context context, CheckBoxField field, Map<String, String> values) {
        super(context, field, values);
    }

    @Override
    public dr buildElement(k document, String prefix, boolean fullWidth) throws l {

        Integer paddingLeft = component.getPaddingLeft(true);
        int padding = (paddingLeft == null ? DEFAULT_PADDING : paddingLeft);

        dr table = createTable();

        String value = lookupValue(component, prefix);

        // checkbox cell
        dm checkBoxImageCell = new dm();

        // Only the exact string "1" counts as ticked. Null, empty or any other stored value draws
        // the empty box.
        int drawableResId = "1".equals(value) ? R.drawable.checkbox_ticked : R.drawable.checkbox_empty;
        v drawableImage;

        // MalformedURLException is an IOException, so its catch must come before the IOException
        // catch or the code will not compile.
        try {
            drawableImage = ImageUtils.loadDrawableScaled(context, drawableResId, CHECKBOX_SIZE, CHECKBOX_SIZE);

        } catch (MalformedURLException e) {
            throw new l("Failed to display checkbox image");
        } catch (IOException e) {
            throw new l("Failed to display checkbox image");
        }

        checkBoxImageCell.a((m) drawableImage);
        checkBoxImageCell.b(5);
        checkBoxImageCell.a(0);
        checkBoxImageCell.a((float) padding);
        checkBoxImageCell.b(10.0F);

        // checkbox should use same style as label
        styleText(checkBoxImageCell, false);

        dm labelCell = createLabel();
        labelCell.a(0);

        // LEFT puts the checkbox first, matching the value-first column order from
        // getColumnWidths. Every other alignment, including null, puts the label first.
        if (((CheckBoxField) component).getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
            table.a(checkBoxImageCell);
            table.a(labelCell);
        } else {
            table.a(labelCell);
            table.a(checkBoxImageCell);
        }

        return table;
    }
}
