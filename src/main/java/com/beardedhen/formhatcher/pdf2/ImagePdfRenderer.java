/*
 * Renders a photo, sketch or signature field as the inherited label cell followed by a bordered
 * cell holding the stored image. The stored value is a filename resolved against the form
 * instance's files, and a sketch pad with no value falls back to its own image filename. The
 * target width is the page's printable width when fullWidth is set. Otherwise a signature panel
 * uses the supplied width and any other component uses 100 units. ImageUtils.loadBitmapWidth
 * scales to that width.
 */
package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Renders an image value alongside its label
 */
public class ImagePdfRenderer extends LabelPdfRenderer {

    /**
     * Default image width in PDF units, used when fullWidth is false and the component is not a
     * SignaturePanel.
     */
    private static final int FULL_WIDTH_PERCENT = 100;
    /**
     * Padding on every side of the image inside its cell.
     */
    private static final float IMAGE_MARGIN = 5;

    private Label label;
    private FormInstance instance;
    /**
     * Page width supplied by PdfFieldGenerator; it is read only for signature panels that are not
     * full width.
     */
    private int width;

    public ImagePdfRenderer(Context context, Label label, FormInstance instance, Map<String, String> values, int width) {
        super(context, label, values);
        this.label = label;
        this.instance = instance;
        this.width = width;
    }

    @Override
    public PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException {

        // The base class builds the table, whose columns come from getColumnWidths, and adds the
        // label cell, so the image cell below fills the next column slot.
        PdfPTable table = super.buildElement(document, prefix, fullWidth);

        String value = lookupValue(component, prefix);
        // Only a SketchPad falls back to its own image filename when no value is stored.
        if (TextUtils.isEmpty(value) && component instanceof SketchPad) {
            value = ((SketchPad) component).getImageFilename();
        }

        // find file location for stored file
        File file = null;
        if (!TextUtils.isEmpty(value)) {
            File testFile = FormFiles.getFormFile(context, instance, value);
            // A path that does not exist leaves file null, which leads to an empty cell below.
            file = testFile.exists() ? testFile : null;
        }

        // image width in PDF document units
        float pdfPageWidth = FULL_WIDTH_PERCENT;

        if (fullWidth) {
            // Printable width is the page width less both margins; for example, a 595-unit page
            // with 36-unit margins gives 523.
            pdfPageWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();

        } else {

            if (component instanceof SignaturePanel) {
                // scale supplied width by the value column's share of the row
                pdfPageWidth = width;
                // For example, column widths of 40 and 60 with a supplied width of 500 give 500 *
                // 60 / 100 = 300; a single-column layout keeps the full supplied width.
                final float[] widths = getColumnWidths();
                if (widths.length == 2) {
                    float labelWidth = widths[0];
                    float valueWidth = widths[1];
                    pdfPageWidth *= valueWidth / (labelWidth + valueWidth);
                }
            }
        }

        // apply image to cell
        PdfPCell imageCell;
        Image image = null;
        if (file != null) {
            try {
                // This can return null when the file's bounds read as zero, which also ends in the
                // empty cell.
                image = ImageUtils.loadBitmapWidth(file, pdfPageWidth);
            } catch (MalformedURLException e) {
                throw new DocumentException("Failed to display checkbox image");
            } catch (IOException e) {
                throw new DocumentException("Failed to display checkbox image");
            }
        }
        // a missing file, or one that can't be decoded, gives no image and an empty cell
        if (image != null) {
            image.setBorder(Rectangle.NO_BORDER);
            imageCell = new PdfPCell(image);
            imageCell.setPadding(IMAGE_MARGIN);
        } else {
            imageCell = new PdfPCell();
        }

        // The height is fixed at LINE_HEIGHT, or LINE_HEIGHT times the label's line count for
        // multi-line labels.
        imageCell.setFixedHeight(getLabelHeight());
        // Value styling gives the image cell a white fill and a grey box border, like the other
        // value cells.
        styleText(imageCell, true);
        table.addCell(imageCell);

        return table;
    }
}
