/*
 * Renders a checkbox field as a table holding the field's label and a ticked or empty box image
 * chosen from the stored value. The cells are ordered by the field's alignment. It reuses
 * LabelPdfRenderer for value lookup, the label cell and text styling, and ImageUtils to load the
 * drawable at a fixed size. The table's columns come from the inherited getColumnWidths, so the
 * checkbox and label share a row only when that method returns two widths.
 */
package com.beardedhen.formhatcher.pdf2;

import android.content.Context;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

public class CheckBoxPdfRenderer extends LabelPdfRenderer {

    /**
     * Width and height of the box the drawable is fitted into by scaleToFit, in PDF units.
     */
    private static final int CHECKBOX_SIZE = 20;

    public CheckBoxPdfRenderer(Context context, CheckBoxField field, Map<String, String> values) {
        super(context, field, values);
    }

    @Override
    public PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException {

        // The label's left padding setting also indents the image, so both cells start at the same
        // inset; a null setting falls back to DEFAULT_PADDING of 5.
        Integer paddingLeft = component.getPaddingLeft(true);
        int padding = (paddingLeft == null ? DEFAULT_PADDING : paddingLeft);

        PdfPTable table = createTable();

        String value = lookupValue(component, prefix);

        // checkbox cell
        PdfPCell checkBoxImageCell = new PdfPCell();

        // Only an exact match with VALUE_CHECKED gives the ticked image, so a null, absent or
        // other value shows an empty box.
        int drawableResId = CheckBoxField.VALUE_CHECKED.equals(value) ? R.drawable.checkbox_ticked : R.drawable.checkbox_empty;
        Image drawableImage;

        // Both load failures become a DocumentException, the only checked exception buildElement
        // declares; a BadElementException from the loader is itself a DocumentException and
        // propagates unchanged.
        try {
            drawableImage = ImageUtils.loadDrawableScaled(context, drawableResId, CHECKBOX_SIZE, CHECKBOX_SIZE);

        } catch (MalformedURLException e) {
            throw new DocumentException("Failed to display checkbox image");
        } catch (IOException e) {
            throw new DocumentException("Failed to display checkbox image");
        }

        checkBoxImageCell.addElement(drawableImage);
        checkBoxImageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        checkBoxImageCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        checkBoxImageCell.setPaddingLeft(padding);
        checkBoxImageCell.setPaddingRight(10.0F);

        // checkbox should use same style as label
        styleText(checkBoxImageCell, false);

        PdfPCell labelCell = createLabel();
        labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);

        // LEFT puts the checkbox first, matching getColumnWidths, which places the value share in
        // column 0 for LEFT; any other alignment puts the label first.
        if (component.getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
            table.addCell(checkBoxImageCell);
            table.addCell(labelCell);
        } else {
            table.addCell(labelCell);
            table.addCell(checkBoxImageCell);
        }

        return table;
    }
}
