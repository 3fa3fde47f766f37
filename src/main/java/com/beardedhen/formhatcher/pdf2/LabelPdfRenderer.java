package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.style.StyleParser;
import com.lowagie.text.Phrase;
import java.awt.Color;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;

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
     * Renders a PdfPTable with a single label cell
     */
    @Override
    public PdfPTable buildElement(Document document, String prefix, boolean fullWidth) throws DocumentException {

        PdfPTable table = createTable();

        // add label
        table.addCell(createLabel());

        return table;
    }

    /**
     * Retrieves the value of the given component in the provide data set
     */
    protected String lookupValue(FormComponent component, String prefix) {
        // The key is the tab id, the prefix and the data field name, as the values are stored, and a
        // null prefix adds nothing. For example, tab "t1", "items[2]:" and "qty" give "t1-items[2]:qty".
        FormTab tab = component.getContainingTab();
        String tabPrefix = tab != null && !TextUtils.isEmpty(tab.getTabId()) ? tab.getTabId() + FormComponent.TAB_SECTION_SEPARATOR : "";
        String dataName = tabPrefix + (prefix == null ? "" : prefix) + component.getDataFieldName();
        return values.get(dataName);
    }

    /**
     * Creates a cell for the label
     */
    protected PdfPCell createLabel() {

        // Label padding reads the true side of getPaddingLeft. Value cells read the false side.
        Integer paddingLeft = component.getPaddingLeft(true);
        int padding = (paddingLeft == null ? DEFAULT_PADDING : paddingLeft);

        // Build the label phrase with formatting specs
        Phrase labelParagraph = new Phrase();
        PdfPCell labelCell = new PdfPCell(labelParagraph);
        String labelText = label.getLabel();

        appendFormattedText(labelParagraph, labelText);

        labelCell.setPaddingLeft(padding);
        labelCell.setPaddingRight(SPACING_AFTER);

        // if justified, adjust
        if (label.isJustified()) {
            labelCell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
        } else {
            labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        // no border around label
        labelCell.setBorder(Rectangle.NO_BORDER);
        labelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        styleText(labelCell, false);

        return labelCell;
    }

    /**
     * Appends formatted content to paragraph, setting styles if necessary
     */
    private void appendFormattedText(Phrase paragraph, String labelText) {

        // Each styled segment becomes its own chunk, so inline bold, italic and underline apply
        // per span. A null list, null segments and empty text add nothing.
        List<StyleParser.StyledSegment> segments = new StyleParser(labelText).parseSegments();

        if (segments != null) {

            for (StyleParser.StyledSegment segment : segments) {

                if (segment != null) {

                    labelText = segment.getText();

                    if (!TextUtils.isEmpty(labelText)) {

                        Phrase chunk = new Phrase(labelText);

                        // The label's size and weight are applied first. Segment flags are then
                        // ORed on top, so markup can add style but never remove it.
                        applyTextStyle(chunk.getFont());

                        // add style modifiers (-1 means undefined)
                        int style = chunk.getFont().getStyle();
                        // -1 must become 0 before ORing, because -1 | 1 stays -1 and the flags
                        // would be lost.
                        if (style == Font.UNDEFINED) {
                            style = Font.NORMAL;
                        }

                        // The flags combine. For example, bold plus underline gives 5.
                        if (segment.isBold()) {
                            style |= Font.BOLD;
                        }
                        if (segment.isItalic()) {
                            style |= Font.ITALIC;
                        }
                        if (segment.isUnderline()) {
                            style |= Font.UNDERLINE;
                        }

                        Font f = chunk.getFont();
                        f.setStyle(style);

                        // set text color for chunk
                        Integer textColorConfig = component.getTextColor(true);
                        if (textColorConfig != null) {
                            f.setColor(new Color(textColorConfig));
                        }

                        paragraph.add(chunk);
                    }
                }
            }
        }
    }

    /**
     * Apply text size and weight style to the font
     */
    private void applyTextStyle(Font f) {

        Integer textSizePixels = label.getTextSize(true);
        if (textSizePixels != null) {
            f.setSize(PdfUnits.toPoints(textSizePixels));
        }

        Boolean bold = label.getBold(true);
        Boolean italic = label.getItalic(true);

        // Null bold or italic counts as false, and the style is only touched when one of them is
        // true.
        if ((bold != null && bold) || (italic != null && italic)) {
            int style = (f.getStyle() != Font.UNDEFINED ? f.getStyle() : Font.NORMAL);
            if (bold != null && bold) {
                style |= Font.BOLD;
            }
            if (italic != null && italic) {
                style |= Font.ITALIC;
            }
            if (style != Font.UNDEFINED) {
                f.setStyle(style);
            }
        }

        // headings are always bold
        if (label instanceof Heading) {
            int style = f.getStyle() != Font.UNDEFINED ? f.getStyle() : Font.NORMAL;
            style |= Font.BOLD;
            f.setStyle(style);
        }
    }

    /**
     * Gets the height the label should occupy within the PdfPTable (defaults to a LINE_HEIGHT constant)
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
