/*
 * Picks the PdfComponentRenderer subclass for a form component by testing its runtime type in a
 * fixed order, so the first matching branch wins. Every renderer receives the context. All but the
 * divider renderer receive the value map, and only the image renderer receives the form instance
 * and page width. A null component or an unmatched type is logged and yields null, so callers must
 * check the result before calling buildElement.
 */
package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Divider;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.util.Map;

/**
 * Field generator for PDF output
 */
public class PdfFieldGenerator {

    /**
     * The Label casts in some branches require those component types to extend Label, or a
     * ClassCastException is thrown here.
     */
    public static PdfComponentRenderer create(Context context, int pageWidth, FormComponent component, FormInstance formInstance, Map<String, String> values) {

        if (component == null) {
            Log.e(LogTags.logTag, "PdfFieldGenerator: component is null");

        } else {

            if (component instanceof FreeText) {
                // FreeText gets only a label cell with no value cell.
                return new LabelPdfRenderer(context, (Label) component, values);

            } else if (component instanceof CheckBoxField) {
                return new CheckBoxPdfRenderer(context, (CheckBoxField) component, values);

            } else if (component instanceof OptionGroup || component instanceof DateTimeField) {
                // Option groups and date-time fields share the label-plus-value renderer, which
                // formats the raw value for display.
                return new ValuePdfRenderer(context, (Label) component, values);

            } else if (component instanceof PhotoCapture || component instanceof SketchPad || component instanceof SignaturePanel) {
                // pageWidth becomes the image renderer's width and is read there only for
                // signature panels not drawn full width.
                return new ImagePdfRenderer(context, (Label) component, formInstance, values, pageWidth);

            } else if (component instanceof Divider) {
                // No value map is passed, since this renderer reads no stored values.
                return new DividerPdfRenderer(context, (Divider) component);

            } else {
                Log.e(LogTags.logTag, "Unrecognised component type for PDF generation: " + component.getClass().getSimpleName());
            }
        }

        // Reached for a null component and for any type none of the branches recognise.
        return null;
    }
}
