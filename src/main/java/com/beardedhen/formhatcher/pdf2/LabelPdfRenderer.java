package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.style.StyleParser;
import com.c.b.an;
import com.c.b.e_2;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;
import com.c.b.p;

import java.util.List;
import java.util.Map;

/**
 * Renders the component's label as one styled cell. Subclasses append their value cells to the
 * same table.
 */
public class LabelPdfRenderer extends PdfComponentRenderer {

    protected static final int LINE_HEIGHT = 20;
    protected static final int SPACING_AFTER = 10;
    protected static final int DEFAULT_PADDING = 5;

    private Label label;

    public LabelPdfRenderer(Context context, Label label, Map<String, String> values) {
        super(context, label, values);
        this.label = label;
    }

    /**
     * Renders a dr with a single label cell
     */
    @Override
    public dr buildElement(k document, String prefix, boolean fullWidth) throws l {

        dr table = createTable();

        // add label
        table.a(createLabel());

        return table;
    }

    /**
     * Retrieves the value of the given component in the provide data set
     */
    protected String lookupValue(FormComponent component, String prefix) {
        // The key is the prefix plus the data field name, and a null prefix adds nothing. For
        // example, "row2_" and "name" give "row2_name".
        String dataName = (prefix == null ? "" : prefix) + component.getDataFieldName();
        return values.get(dataName);
    }

    /**
     * Creates a cell for the label
     */
    protected dm createLabel() {

        // Label padding reads the true side of getPaddingLeft. Value cells read the false side.
        Integer paddingLeft = component.getPaddingLeft(true);
        int padding = (paddingLeft == null ? DEFAULT_PADDING : paddingLeft);

        // Build the label phrase with formatting specs
        an labelParagraph = new an();
        dm labelCell = new dm(labelParagraph);
        String labelText = label.getLabel();

        appendFormattedText(labelParagraph, labelText);

        labelCell.a((float) padding);
        labelCell.b((float) SPACING_AFTER);

        // if justified, adjust
        if (label.isJustified()) {
            labelCell.a(3);
        } else {
            labelCell.a(0);
        }

        // no border around label
        labelCell.g(0);
        labelCell.b(5);

        styleText(labelCell, false);

        return labelCell;
    }

    /**
     * Appends formatted content to paragraph, setting styles if necessary
     */
    private void appendFormattedText(an paragraph, String labelText) {

        // Each styled segment becomes its own chunk, so inline bold, italic and underline apply
        // per span. A null list, null segments and empty text add nothing.
        List<StyleParser.StyledSegment> segments = new StyleParser(labelText).parseSegments();

        if (segments != null) {

            for (StyleParser.StyledSegment segment : segments) {

                if (segment != null) {

                    labelText = segment.getText();

                    if (!TextUtils.isEmpty(labelText)) {

                        an chunk = new an(labelText);

                        // The label's size and weight are applied first. Segment flags are then
                        // ORed on top, so markup can add style but never remove it.
                        applyTextStyle(chunk.t());

                        // add style modifiers (-1 means undefined)
                        int style = chunk.t().e();
                        // -1 must become 0 before ORing, because -1 | 1 stays -1 and the flags
                        // would be lost.
                        if (style == -1) {
                            style = 0;
                        }

                        // The flags combine. For example, bold plus underline gives 5.
                        if (segment.isBold()) {
                            style |= 1;
                        }
                        if (segment.isItalic()) {
                            style |= 2;
                        }
                        if (segment.isUnderline()) {
                            style |= 4;
                        }

                        p f = chunk.t();
                        f.a(style);

                        // set text color for chunk
                        Integer textColorConfig = component.getTextColor(true);
                        if (textColorConfig != null) {
                            f.a(new e_2(textColorConfig));
                        }

                        paragraph.a(chunk);
                    }
                }
            }
        }
    }

    /**
     * Apply text size and weight style to the font
     */
    private void applyTextStyle(p f) {

        Integer textSizePixels = label.getTextSize(true);
        if (textSizePixels != null) {
            f.b(TextSizes.toPoints(textSizePixels));
        }

        Boolean bold = label.getBold(true);
        Boolean italic = label.getItalic(true);

        // Null bold or italic counts as false, and the style is only touched when one of them is
        // true.
        if ((bold != null && bold) || (italic != null && italic)) {
            int style = (f.e() != -1 ? f.e() : 0);
            if (bold != null && bold) {
                style |= 1;
            }
            if (italic != null && italic) {
                style |= 2;
            }
            if (style != -1) {
                f.a(style);
            }
        }

        // headings are always bold
        if (label instanceof Heading) {
            int style = f.e() != -1 ? f.e() : 0;
            style |= 1;
            f.a(style);
        }
    }

    /**
     * Gets the height the label should occupy within the dr (defaults to a LINE_HEIGHT constant)
     */
    protected int getLabelHeight() {
        // Single-height components and non-Label components use one line of 20. Otherwise the
        // height is 20 per line: 4 lines give 80, null gives 20 and 0 gives 0.
        if (component.isSingleHeight() || !(component instanceof Label)) {
            return LINE_HEIGHT;
        }

        Integer lineNumber = ((Label) component).getNumberOfLines();

        return lineNumber == null ? LINE_HEIGHT : LINE_HEIGHT * lineNumber;
    }
}
