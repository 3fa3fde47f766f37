package com.beardedhen.formhatcher.pdf;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ComponentValue;
import com.beardedhen.formhatcher.export.ReportBuilder;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.pdf2.ImageUtils;
import com.beardedhen.formhatcher.pdf2.PdfComponentRenderer;
import com.beardedhen.formhatcher.pdf2.PdfFieldGenerator;
import com.beardedhen.formhatcher.pdf2.PdfUnits;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.formhatcher.style.StyleParser;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.ReportParameters;
import com.beardedhen.formhatcher.form.ReportTextBlockParameters;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import java.awt.Color;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per row, calls are expected in the order writeDrawing, writeComponent for each column, then
 * writeRow. The last two use the headerTable and columnWidths that writeDrawing creates. Headers
 * and footers are rebuilt per page from that page's report text blocks.
 */
public class PdfReportWriter extends PdfPageEventHelper implements ReportBuilder
{
    private static final float WATERMARK_SIZE = 60f;
    private static final int TEXT_INDENT = 20;
    private static final int CELL_GAP = 5;
    private static final int TAB_PADDING = 7;
    private static final int TAB_SPACING = 25;
    private static final int HEADER_GAP = 25;
    private static final int FOOTER_GAP = 20;
    private static final int LINE_HEIGHT = 12;

    private Document document;
    private Context context;

    private static final float LINE_WIDTH = 1f;
    private static final int ZERO_WIDTH = 0;
    private static final int SHADE_COLOUR = 0xeeeeee;
    private static final int SHADED_CELL_BORDER = Rectangle.TOP | Rectangle.LEFT;
    private static final int CELL_PADDING_SMALL = 2;
    private static final int BORDER_THIN = 2;

    private float headerMargin;
    private float footerMargin;
    private float sideMargin;
    private float topMargin;

    // Pattern to match new line and tab characters
    private static Pattern TAB_NEWLINE_PATTERN = null;
    private static Pattern PAGE_PATTERN = null;
    private static Pattern DATE_PATTERN = null;

    /**
     * If compiling fails, the error is only logged and the patterns stay null, so replaceTokens
     * and addTextBlock would throw on first use.
     */
    static
    {
        try
        {

            PAGE_PATTERN = Pattern.compile("[\\[]page[\\]]");
            DATE_PATTERN = Pattern.compile("[\\[]date:([dyM\\-/]+)[\\]]");
            TAB_NEWLINE_PATTERN = Pattern.compile("(\\t)|(\\n)");
        }
        catch (Exception ex)
        {
            Log.e(LogTags.logTag, "Error initialising report patterns", ex);
        }
    }

    private ReportParameters reportParameters;
    private PdfFormDefinition pdfFormDefinition;

    /**
     * Constructor for the Report Writer object
     *
     * @param context Context
     */
    public PdfReportWriter(Context context)
    {
        this.context = context;
    }


    private PdfPTable headerTable;
    private PdfPTable currentTable;
    private float[] columnWidths;

    private PdfPTable headerBlock;
    private PdfPTable footerBlock;

    private int currentPage;

    private float[] placementHeights;
    private int[] placementWidths;
    private PdfPTable[] placementTables;

    private PdfWriter pdfWriter;
    private FormInstance formInstance;

    // Number of columns in the header/footer, one per FieldPlacement.
    private static final int PLACEMENT_COUNT = 6;

    // Expected width of the header/footer areas in percent.
    private static final int FULL_PERCENT = 100;

    // Zero offset of columns
    private static final int NO_OFFSET = 0;

    /**
     * Writes a report for the given form instance
     *
     * @param outputStream the stream to which the report should be written
     * @param formInstance the FormInstance
     * @throws Exception
     */
    @Override
    public void writeInstance(OutputStream outputStream, FormInstance formInstance) throws Exception
    {
        this.formInstance = formInstance;
        this.document = new Document();
        headerMargin = document.topMargin();
        footerMargin = document.bottomMargin();
        topMargin = document.rightMargin();
        sideMargin = document.leftMargin();

        String formLabel = formInstance.getDefinition().getFormLabel();
        pdfFormDefinition = InputHoundApplication.getInstance().loadPdfFormDefinition(formLabel);

        ReportParameters defaultReportParameters = pdfFormDefinition.getDefaultReportParameters();
        if (defaultReportParameters != null)
        {
            if (defaultReportParameters.getMargin() != null)
            {
                topMargin = defaultReportParameters.getMargin();
                sideMargin = defaultReportParameters.getMargin();
            }
            if (defaultReportParameters.getHeaderMargin() != null)
            {
                headerMargin = defaultReportParameters.getHeaderMargin();
            }
            if (defaultReportParameters.getFooterMargin() != null)
            {
                footerMargin = defaultReportParameters.getFooterMargin();
            }
            // Defaults apply only when default parameters exist, and a null value keeps the
            // document's own margin. getMargin sets top and side together. These fields are the
            // fallbacks applyMargins uses for every page.
            document.setMargins(sideMargin, topMargin, headerMargin, footerMargin);
        }

        // applyMargins reads the reportParameters field, not its pageNumber argument, so the field
        // must be set first.
        reportParameters = pdfFormDefinition.getReportParameters(1);
        applyMargins(document, 1);
        pdfWriter = PdfWriter.getInstance(document, outputStream);
        pdfWriter.setStrictImageSequence(true);
        pdfWriter.setPageEvent(this);

        document.open();
        // Page 1 is prepared here because the preparation in onEndPage only covers the pages that
        // follow.
        startPage(1);

        // create the table on the first page.
        currentTable = new PdfPTable(1);
        currentTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
        currentTable.setWidths(new int[]{FULL_PERCENT});

        styleSimpleCell(currentTable.getDefaultCell());
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document)
    {
        // nothing to do
    }


    /**
     * Initialises any data required per-page
     */
    private void startPage(int pageNumber)
    {
        this.currentPage = pageNumber;
        reportParameters = pdfFormDefinition.getReportParameters(pageNumber);
        applyMargins(document, pageNumber);
        if (reportParameters != null)
        {
            try
            {
                this.addTextBlocks(reportParameters.getTextBlocks());
            }
            catch (DocumentException e)
            {
                Log.e(LogTags.logTag, "Unable to draw text block", e);
            }
        }
    }

    /**
     * Draws the header, footer and any watermark on the finished page, then prepares the next page
     *
     * @param writer   the PdfWriter
     * @param document the Document being written
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document)
    {
        // TEXT_INDENT is removed on each side, so a getWidth() of 595 leaves 555.
        float pageWidth = document.getPageSize().getWidth() - (TEXT_INDENT * 2);

        if (headerBlock != null)
        {
            headerBlock.setTotalWidth(pageWidth);
            headerBlock.writeSelectedRows(NO_OFFSET, NO_OFFSET - 1, TEXT_INDENT, document.getPageSize().getHeight() - TEXT_INDENT, writer.getDirectContent());
        }

        if (footerBlock != null)
        {
            float placementHeight = FOOTER_GAP;
            if (placementHeights != null)
            {
                float maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_LEFT.ordinal()];
                if (maxHeight < placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_CENTER.ordinal()])
                {
                    maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_CENTER.ordinal()];
                }
                if (maxHeight < placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_RIGHT.ordinal()])
                {
                    maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_RIGHT.ordinal()];
                }
                // The footer sits at FOOTER_GAP plus the tallest of the three bottom stacks:
                // heights 24, 36 and 0 give 20 + 36 = 56. The cast drops any fraction.
                placementHeight = (int) (FOOTER_GAP + maxHeight);
            }

            footerBlock.setTotalWidth(pageWidth);
            footerBlock.writeSelectedRows(NO_OFFSET, NO_OFFSET - 1, TEXT_INDENT, placementHeight, writer.getDirectContent());
        }

        // Lite builds draw the watermark on every page until LITE_REMOVE_WATERMARK is purchased;
        // other builds skip it here.
        if (AppSettings.isLiteBuild(context))
        {
            if (AppSettings.getPurchaseStatus(context, Product.LITE_REMOVE_WATERMARK) != PurchaseState.PURCHASED)
            {
                String watermarkText = context.getResources().getString(R.string.pdf_watermark);
                PdfContentByte cb = writer.getDirectContent();
                PdfGState gstate = new PdfGState();
                gstate.setFillOpacity(0.5f);
                cb.setGState(gstate);

                ColumnText.showTextAligned(cb, 1,
                        new Phrase(watermarkText, new Font(Font.HELVETICA,
                                WATERMARK_SIZE, 0, new Color(222, 222, 222))),
                        330f, 390f, 60f);
            }
        }

        // The next page's text blocks and margins are prepared when the current page is finished.
        // By the time that page's header and footer are drawn, currentPage and the [page] token
        // already hold its number.
        startPage(writer.getPageNumber() + 1);
    }

    /**
     * Searches a string for predefined tokens and substitutes these.
     *
     * @param document The PDF document being written
     * @param input    The text to be processed
     * @return The input text with tokens replaced by their values
     */
    @android.annotation.SuppressLint(value = "SimpleDateFormat")
    private String replaceTokens(Document document, String input)
    {
        // A null input gives an empty string, never null.
        String result = new String();
        if (input != null)
        {
            // Every "[page]" becomes currentPage; "Page [page]" on page 3 reads "Page 3".
            result = input.replaceAll(PAGE_PATTERN.pattern(), Integer.toString(currentPage));

            Matcher matcher = DATE_PATTERN.matcher(result);
            // Only the first [date:...] token's format is read. replaceAll then puts that single
            // result in place of every date token.
            if (matcher.find())
            {
                if (matcher.groupCount() == 1)
                {
                    String dateString = matcher.group(1);
                    if (dateString != null)
                    {
                        SimpleDateFormat format = new SimpleDateFormat(dateString);
                        String dateReplacement = format.format(new Date());
                        if (dateReplacement != null)
                        {
                            // DATE_PATTERN only admits d, y, M, '-' and '/', so the formatted date
                            // holds no '$' or '\' that replaceAll would read as a group reference.
                            result = result.replaceAll(DATE_PATTERN.pattern(), dateReplacement);
                        }
                    }
                }
                else
                {
                    Log.e(LogTags.logTag, "Unable to parse date pattern");
                }
            }
        }
        return result;
    }

    /**
     * Applies the specified style to the cell
     *
     * @param cell   the cell to be be styled
     * @param shaded whether the cell should have a shaded background
     */
    private void styleCell(PdfPCell cell, boolean shaded)
    {
        cell.setBorder(ZERO_WIDTH);
        cell.setPaddingTop(CELL_PADDING_SMALL);
        cell.setPaddingBottom(CELL_GAP);
        if (shaded)
        {
            cell.setBackgroundColor(new Color(SHADE_COLOUR));
            cell.setBorder(SHADED_CELL_BORDER);
            cell.setBorderColor(Color.BLACK);
        }
    }

    /**
     * Sets default cell styles
     *
     * @param cell the Cell to be styled
     */
    private void styleSimpleCell(PdfPCell cell)
    {
        cell.setBorder(ZERO_WIDTH);
        cell.setPaddingTop(CELL_PADDING_SMALL);
        cell.setPaddingBottom(CELL_PADDING_SMALL);
    }

    private void removeBorder(PdfPCell cell)
    {
        cell.setBorder(ZERO_WIDTH);
    }

    @Override
    public void start() throws Exception
    {
        // start() and finish() do nothing until writeInstance has created document.
        if (document != null)
        {
            document.add(currentTable);
        }
    }

    @Override
    public void finish() throws Exception
    {
        if (document != null)
        {
            document.close();
        }
    }

    @Override
    public void writeDrawing(float[] columnWidths, int columnCount, RowDefinition row) throws Exception
    {
        this.columnWidths = columnWidths;
        this.headerTable = new PdfPTable(columnWidths.length);
        headerTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
        headerTable.setWidths(columnWidths);

        removeBorder(headerTable.getDefaultCell());

        if (row != null)
        {
            Integer paddingTop = row.getPaddingTop();
            if (paddingTop != null)
            {
                addSpacerRow(paddingTop);
            }
        }
    }


    /**
     * Appends a full-width, one-column row with one empty cell, passing gap to blankCell.setFixedHeight. It
     * spaces tabs apart and applies row top and bottom padding.
     */
    private void addSpacerRow(int gap) throws DocumentException
    {
        PdfPTable blank = new PdfPTable(1);
        blank.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
        blank.setWidths(new int[]{FULL_PERCENT});
        removeBorder(blank.getDefaultCell());
        PdfPCell blankCell = new PdfPCell();
        blankCell.setBorder(ZERO_WIDTH);
        blankCell.setFixedHeight(gap);
        blank.addCell(blankCell);
        currentTable.addCell(blank);
    }

    @Override
    public void writeTab(FormTab tab, boolean firstTab) throws DocumentException
    {
        // add some extra space at the top for non-first tabs
        if (!firstTab)
        {
            addSpacerRow(TAB_SPACING);
        }

        PdfPTable tabTable = new PdfPTable(1);
        tabTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
        tabTable.setWidths(new int[]{FULL_PERCENT});
        removeBorder(tabTable.getDefaultCell());

        Phrase text = new Phrase(tab.getTabLabel());
        PdfPCell tabCell = new PdfPCell(text);
        tabCell.setFixedHeight(TAB_SPACING);
        tabCell.setPaddingLeft(TAB_PADDING);
        tabCell.setPaddingRight(CELL_GAP);
        tabCell.setBorder(ZERO_WIDTH);
        styleCell(tabCell, false);

        Font font = text.getFont();
        font.setSize(PdfUnits.toPoints(TEXT_INDENT));
        font.setStyle(Font.BOLD);
        tabTable.addCell(tabCell);
        currentTable.addCell(tabTable);
    }

    /**
     * Writes a representation of the subfield to the document being generated
     *
     * @param component    the component to be added
     * @param listIndex    the index of the list entry being processed
     * @param columnOffset the offset of the column into which the content should be placed
     * @param fieldValues  values passed on to the field generator
     * @param attachments  list to which photo and sketch values are added
     * @param listName     prefix passed on to the element builder
     * @throws Exception
     */
    @Override
    public void writeComponent(FormComponent component,
                               Long listIndex,
                               int columnOffset,
                               Map<String, String> fieldValues,
                               List<ComponentValue> attachments,
                               String listName) throws Exception
    {
        // Must follow writeDrawing for the current row, because columnWidths and headerTable come
        // from it. writeRow later places headerTable into currentTable.
        if (component != null)
        {
            // The column's width is at index 2 * columnOffset; a component past the row's last
            // column is logged and left out.
            if (2 * columnOffset >= columnWidths.length)
            {
                Log.e(LogTags.logTag, "ComponentIndex outside bounds of containing row : " + columnWidths.length + " - " + columnOffset);
                return;
            }

            // Add an additional page break before headings with Page break set
            if (component instanceof Heading && ((Heading) component).getReportPageBreak())
            {
                // The break flushes currentTable first. writeDrawing then replaces headerTable and
                // columnWidths with a single full-width column, so the heading is sized from
                // {100} as that row's first column. The row's earlier columns go ahead of the break.
                if (columnOffset > 0)
                {
                    headerTable.completeRow();
                    writeRow(null);
                }
                startNewPage();
                writeDrawing(new float[]{FULL_PERCENT}, 1, null);
                columnOffset = 0;
            }

            // Get the correct width for the column
            float totalWidth = 0;
            for (float width : columnWidths)
            {
                totalWidth += width;
            }

            // The share comes from columnWidths at index 2 * columnOffset. With columnWidths {40,
            // 5, 55} the total is 100, and offset 1 reads index 2, giving 55/100 of the measured
            // width.
            int width = (int) ((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) * columnWidths[2 * columnOffset] / totalWidth);

            // Add the data
            PdfComponentRenderer generator = PdfFieldGenerator.create(context, width, component, formInstance, fieldValues);
            if (generator != null)
            {
                PdfPTable table = generator.buildElement(document, listName, false);
                if (table != null)
                {
                    PdfPCell cell = new PdfPCell(table);
                    cell.setPadding(ZERO_WIDTH);
                    cell.setBorder(ZERO_WIDTH);
                    headerTable.addCell(cell);

                    // complete the drawing with a blank cell if needed
                    if ((columnOffset * 2) + 1 < headerTable.getNumberOfColumns())
                    {
                        // An empty cell fills the slot after the component's cell while that slot
                        // index, 2 * columnOffset + 1, is below headerTable.getNumberOfColumns().
                        cell = new PdfPCell();
                        cell.setPadding(ZERO_WIDTH);
                        cell.setBorder(ZERO_WIDTH);
                        headerTable.addCell(cell);
                    }
                }

                if (component instanceof PhotoCapture || component instanceof SketchPad)
                {
                    // Only photo and sketch values are collected. The stored raw field value is
                    // later handed to addImage as a file path by writeAttachments.
                    String id = component.getFullDataFieldName(listIndex);
                    String fileName = formInstance.getFieldValue(id);
                    attachments.add(new ComponentValue(component, fileName));
                }
            }
        }
    }

    /**
     * Adds an image to the given page
     *
     * @param imagePath the path to the image
     * @param context   the Context in which to operate
     */
    private void addImage(String imagePath, Context context) throws IOException, DocumentException
    {
        // Empty paths are skipped without a message, and missing files are only logged.
        if (!TextUtils.isEmpty(imagePath))
        {
            File imageFile = FormFiles.getFormFile(context, formInstance, imagePath);

            if (imageFile.exists())
            {
                // The page size is set before document.newPage(), so the next page matches the image's
                // orientation.
                if (com.beardedhen.common.graphics.ImageUtils.isPortrait(imageFile.getAbsolutePath()))
                {
                    document.setPageSize(PageSize.A4);
                }
                else
                {
                    document.setPageSize(PageSize.A4.rotate());
                }

                document.newPage();

                Rectangle rectangle = document.getPageSize();
                // The image must fit within the page rectangle less 200 each way; 595 by 842
                // allows up to 395 by 642.
                Image image = ImageUtils.loadBitmapSized(imageFile, ((int) rectangle.getWidth()) - 200, ((int) rectangle.getHeight()) - 200);
                if (image == null)
                {
                    // a file that can't be decoded is left out like a missing one
                    Log.e(LogTags.logTag, "Image file: " + imagePath + " can't be decoded");
                    return;
                }

                image.setBorder(ZERO_WIDTH);
                image.setBorderWidth(LINE_WIDTH);

                PdfPCell cell = new PdfPCell(image);
                cell.setBorder(ZERO_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
                styleCell(cell, false);

                PdfPTable imageTable = new PdfPTable(1);
                imageTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
                imageTable.setWidths(new int[]{FULL_PERCENT});
                removeBorder(imageTable.getDefaultCell());

                imageTable.addCell(cell);
                document.add(imageTable);
            }
            else
            {
                Log.e(LogTags.logTag, "Image file: " + imagePath + " does not exist");
            }
        }
    }

    @Override
    public void writeAttachments(List<ComponentValue> components) throws IOException, DocumentException
    {
        if (components.size() > 0)
        {
            List<ComponentValue> photos = new ArrayList<ComponentValue>();
            List<ComponentValue> sketches = new ArrayList<ComponentValue>();

            for (ComponentValue componentValue : components)
            {
                // Components with empty values are dropped. All photos come before all sketches,
                // whatever their order in the list.
                if (!TextUtils.isEmpty(componentValue.getValue()))
                {
                    FormComponent component = componentValue.getComponent();
                    if (component instanceof SketchPad)
                    {
                        sketches.add(componentValue);
                    }
                    else if (component instanceof PhotoCapture)
                    {
                        photos.add(componentValue);
                    }
                }
            }

            addImageGroup("Photo", photos);
            addImageGroup("Sketches", sketches);
        }
    }

    /**
     * Adds a group of images to the document
     *
     * @param title      the title of the image group
     * @param components the ComponentValues of the images
     * @throws IOException
     * @throws DocumentException
     */
    private void addImageGroup(String title, List<ComponentValue> components) throws IOException, DocumentException
    {
        if (components.size() > 0)
        {
            for (ComponentValue componentValue : components)
            {
                addImage(componentValue.getValue(), context);
            }
        }
    }

    /**
     * Starts a new report page.
     *
     * @throws DocumentException
     */
    private void startNewPage() throws DocumentException
    {
        // currentTable is handed to document before document.newPage(), so rows gathered so far stay
        // ahead of the break. A fresh currentTable then collects what follows.
        document.add(currentTable);
        document.newPage();

        currentTable = new PdfPTable(1);
        currentTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
        currentTable.setWidths(new int[]{FULL_PERCENT});

        styleSimpleCell(currentTable.getDefaultCell());
    }

    /**
     * Sets the margins for the specified page
     *
     * @param document   the document to be updated
     * @param pageNumber the page number
     */
    private void applyMargins(Document document, int pageNumber)
    {
        // Each margin missing from the page's parameters falls back, one at a time, to the
        // defaults stored in writeInstance.
        if (reportParameters != null)
        {
            float headerMargin = this.headerMargin;
            float footerMargin = this.footerMargin;
            float topMargin = this.topMargin;
            float sideMargin = this.sideMargin;
            if (reportParameters.getMargin() != null)
            {
                topMargin = reportParameters.getMargin();
                sideMargin = reportParameters.getMargin();
            }
            if (reportParameters.getHeaderMargin() != null)
            {
                headerMargin = reportParameters.getHeaderMargin();
            }
            if (reportParameters.getFooterMargin() != null)
            {
                footerMargin = reportParameters.getFooterMargin();
            }
            document.setMargins(sideMargin, topMargin, headerMargin, footerMargin);
        }
        else
        {
            document.setMargins(this.sideMargin, this.topMargin, this.headerMargin, this.footerMargin);
        }
    }


    /**
     * Builds the header and footer tables from the page's text blocks
     *
     * @param textBlocks the text blocks to be added
     * @throws DocumentException
     */
    private void addTextBlocks(List<ReportTextBlockParameters> textBlocks) throws DocumentException
    {
        if (textBlocks != null)
        {
            // When textBlocks is null nothing here runs, so headerBlock, footerBlock and
            // placementHeights keep whatever an earlier page built.
            headerBlock = new PdfPTable(PLACEMENT_COUNT / 2);
            footerBlock = new PdfPTable(PLACEMENT_COUNT / 2);

            placementHeights = new float[PLACEMENT_COUNT];
            placementWidths = new int[PLACEMENT_COUNT];
            placementTables = new PdfPTable[PLACEMENT_COUNT];
            for (int i = 0; i < placementHeights.length; i++)
            {
                placementHeights[i] = 0.0f;
                placementWidths[i] = 0;
                placementTables[i] = null;
            }

            // The caller's list is sorted in place, and the resulting order is the stacking order
            // of blocks that share a placement.
            Collections.sort(textBlocks);
            for (ReportTextBlockParameters parameters : textBlocks)
            {
                addTextBlock(parameters);
            }

            // Allocate widths of the header and footer cells
            int[] headerWidths = new int[PLACEMENT_COUNT / 2];
            int[] footerWidths = new int[PLACEMENT_COUNT / 2];

            int headerSet = 0;
            int footerSet = 0;
            int headerTotal = 0;
            int footerTotal = 0;

            // Ordinals below PLACEMENT_COUNT / 2 (0 to 2) build the header row and 3 to 5 the
            // footer row. FieldPlacement must have exactly PLACEMENT_COUNT values to match the
            // arrays. onEndPage reads BOTTOM_LEFT, BOTTOM_CENTER and BOTTOM_RIGHT heights for the
            // footer, which agrees only if those ordinals are 3 to 5.
            for (int cell = 0; cell < ReportTextBlockParameters.FieldPlacement.values().length; cell++)
            {
                if (placementTables[cell] != null)
                {
                    PdfPCell headerCell = new PdfPCell(placementTables[cell]);
                    headerCell.setBorder(ZERO_WIDTH);

                    if (cell < PLACEMENT_COUNT / 2)
                    {
                        headerBlock.addCell(headerCell);
                        headerSet++;
                        headerWidths[cell] = placementWidths[cell];
                        headerTotal += headerWidths[cell];
                    }
                    else
                    {
                        footerBlock.addCell(headerCell);
                        footerSet++;
                        footerWidths[cell - (PLACEMENT_COUNT / 2)] = placementWidths[cell];
                        footerTotal += footerWidths[cell - (PLACEMENT_COUNT / 2)];
                    }
                }
                else
                {
                    // Unused placements still get a blank cell, so each row keeps exactly three
                    // cells and every block stays in its own slot.
                    PdfPCell blankCell = new PdfPCell();
                    blankCell.setBorder(ZERO_WIDTH);

                    if (cell < PLACEMENT_COUNT / 2)
                    {
                        headerBlock.addCell(blankCell);
                    }
                    else
                    {
                        footerBlock.addCell(blankCell);
                    }
                }
            }


            int maxColumns = PLACEMENT_COUNT / 2;
            // With no header blocks, headerBlock becomes null and onEndPage draws no header.
            if (headerSet == 0)
            {
                headerBlock = null;
            }
            else
            {
                if (headerSet < maxColumns)
                {
                    for (int i = 0; i < maxColumns; i++)
                    {
                        if (headerWidths[i] == 0)
                        {
                            // Placements without a block share what the set ones leave. With only
                            // one cell set at 40, the other two each get (100 - 40) / 2 = 30.
                            // Integer division drops remainders, so a set width of 33 leaves two
                            // cells of 33. When all three are set, their widths are used as given,
                            // even if they do not sum to 100.
                            headerWidths[i] = (FULL_PERCENT - headerTotal) / (maxColumns - headerSet);
                        }
                    }
                }
                headerBlock.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
                headerBlock.setWidths(headerWidths);
                removeBorder(headerBlock.getDefaultCell());
            }
            if (footerSet == 0)
            {
                footerBlock = null;
            }
            else
            {
                if (footerSet < maxColumns)
                {
                    for (int i = 0; i < maxColumns; i++)
                    {
                        if (footerWidths[i] == 0)
                        {
                            footerWidths[i] = (FULL_PERCENT - footerTotal) / (maxColumns - footerSet);
                        }
                    }
                }
                footerBlock.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
                footerBlock.setWidths(footerWidths);
                removeBorder(footerBlock.getDefaultCell());
            }
        }
    }


    /**
     * Builds a text or image block and adds it to the cell of its field placement
     *
     * @param parameters the parameters for the text block
     * @throws DocumentException
     */
    private void addTextBlock(ReportTextBlockParameters parameters) throws DocumentException
    {
        PdfPTable table = null;

        int rowHeight = 0;
        if (!TextUtils.isEmpty(parameters.getText()))
        {
            // Set defaults for the text block
            Integer textSize = parameters.getFontSize();
            Integer textColour = parameters.getTextColor();

            String text = parameters.getText();
            // The configured text holds the two-character sequences backslash-n and backslash-t.
            // They become real newline and tab characters here, before token replacement and style
            // parsing, so TAB_NEWLINE_PATTERN can split on them.
            text = text.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");
            // Tokens are replaced when the block is built in startPage, so [page] takes the number
            // of the page being prepared.
            text = replaceTokens(document, text);

            // Breaks the text into tags and text
            StyleParser parser = new StyleParser(text);
            List<StyleParser.StyledSegment> segments = parser.parseSegments();

            int currentColumn = 0;
            int currentColsInRow = 0;

            // Breaks the text into styled cells
            PdfPCell currentCell = null;
            List<PdfPCell> cells = new ArrayList<PdfPCell>();
            currentCell = new PdfPCell();
            cells.add(currentCell);

            // Determines the numbers of rows and columns
            List<Integer> colsInRows = new ArrayList<Integer>();
            List<Integer> columns = new ArrayList<Integer>();

            for (StyleParser.StyledSegment segment : segments)
            {
                // Check for tab and new line
                String segmentText = segment.getText();

                Matcher matcher = TAB_NEWLINE_PATTERN.matcher(segmentText);

                int start = 0;
                while (matcher.find(start))
                {
                    int end = matcher.start();

                    String segText = segmentText.substring(start, end);
                    if (segText.length() > 0)
                    {
                        Phrase e = createStyledText(segment, segText, textSize, textColour);
                        currentCell.addElement(e);

                        // currentColsInRow is reset only on a tab or newline, so characters from
                        // several styled segments in one cell add up. columns keeps the longest
                        // character count seen in each column: "Name:\tJo\nRef:\tA-12345" gives
                        // {5, 7}.
                        currentColsInRow += segText.length();
                        if (columns.size() > currentColumn)
                        {
                            if (currentColsInRow > columns.get(currentColumn))
                            {
                                columns.set(currentColumn, currentColsInRow);
                            }
                        }
                        else
                        {
                            columns.add(currentColsInRow);
                        }
                    }

                    if (matcher.group().equals("\t"))
                    {
                        currentCell = new PdfPCell();
                        currentCell.setBorder(ZERO_WIDTH);
                        cells.add(currentCell);
                        currentColumn++;
                    }
                    else
                    {
                        colsInRows.add(currentColumn + 1);
                        currentColumn = 0;
                        currentCell = new PdfPCell();
                        currentCell.setBorder(ZERO_WIDTH);
                        cells.add(currentCell);
                    }

                    start = matcher.end();
                    currentColsInRow = 0;
                }

                // Get the rest of the text
                String segText = segmentText.substring(start);
                if (segText.length() > 0)
                {
                    Phrase e = createStyledText(segment, segText, textSize, textColour);
                    currentCell.addElement(e);

                    currentColsInRow += segText.length();
                    if (columns.size() > currentColumn)
                    {
                        if (currentColsInRow > columns.get(currentColumn))
                        {
                            columns.set(currentColumn, currentColsInRow);
                        }
                    }
                    else
                    {
                        columns.add(currentColsInRow);
                    }
                }
            }

            // Add the last column count.
            colsInRows.add(currentColumn + 1);


            int widths[] = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++)
            {
                widths[i] = columns.get(i);
            }

            // Create the table
            table = new PdfPTable(columns.size());
            // The widths are raw character counts, not percentages. With columns {5, 7}, the first
            // column gets 5 of every 12 width units.
            table.setWidths(widths);
            table.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
            removeBorder(table.getDefaultCell());

            int cellCount = 0;
            // Cells are used in creation order. One cell exists at the start and each tab or
            // newline adds one, so there are 1 + tabs + newlines cells. colsInRows sums to the
            // same number, because each row contributes its tabs plus one. For "A\tB\nC" there are
            // three cells and colsInRows is {2, 1}.
            for (Integer colInRow : colsInRows)
            {
                for (int i = 0; i < colInRow; i++)
                {
                    PdfPCell cell = cells.get(cellCount);
                    cellCount++;

                    styleCell(cell, false);

                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setVerticalAlignment(Element.ALIGN_TOP);
                    cell.setFixedHeight(cell.getFixedHeight() - 10.0f);
                    cell.setPadding(ZERO_WIDTH);
                    cell.setBorder(ZERO_WIDTH);

                    // The last cell of a short row spans the remaining columns
                    if (i == colInRow - 1 && colInRow < widths.length)
                    {
                        // With widths {5, 7, 3} and a row of one cell, that cell spans 3 - 1 + 1 =
                        // 3 columns, so short rows still fill the table.
                        cell.setColspan(widths.length - colInRow + 1);
                    }

                    // Only set alignment where there is only one row
                    if (colsInRows.size() == 1 && colInRow == 1)
                    {
                        if (parameters.isAlignedCenter())
                        {
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        }
                        else if (parameters.isAlignedRight())
                        {
                            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        }
                    }

                    table.addCell(cell);
                }
            }

            // Get the height of the text
            if (table != null)
            {
                // An explicit height wins. Otherwise the size of table.getRows() is multiplied by
                // LINE_HEIGHT, so 3 gives 36.
                rowHeight = parameters.getHeight() != null ? parameters.getHeight() : table.getRows().size() * LINE_HEIGHT;
            }
        }
        else if (!TextUtils.isEmpty(parameters.getUrl()))
        {
            String url = parameters.getUrl();
            try
            {
                Image image = ImageUtils.loadFormImage(context, url);
                if (image != null)
                {
                    image.setBorder(ZERO_WIDTH);

                    table = new PdfPTable(1);
                    table.setWidths(new int[]{FULL_PERCENT});
                    table.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
                    removeBorder(table.getDefaultCell());
                    table.addCell(image);

                    // The image is scaled to its share of the indented width. With getWidth() at 595, 20
                    // percent gives 0.2 * 555 = 111. An image 222 wide and 100 high scales by 0.5
                    // to a rowHeight of 50.
                    float width = parameters.getPercentageWidth() / 100.0f * (document.getPageSize().getWidth() - (TEXT_INDENT * 2));
                    float ar = width / image.getWidth();
                    float imageHeight = image.getHeight();

                    rowHeight = (int) (imageHeight * ar);
                }
                else
                {
                    Log.e(LogTags.logTag, "Unable to find image: " + url);
                    table = null;
                }
            }
            catch (IOException ex)
            {
                Log.e(LogTags.logTag, "Unable to draw TextBlock with image.");
            }

        }
        else
        {
            Log.e(LogTags.logTag, "Report Text Block with no text or URL");
        }

        // Add the Report Table to the appropriate cell
        if (table != null)
        {
            int textBlockPlacement = parameters.getFieldPlacement().ordinal();
            // Blocks in the same placement stack, so their heights add up. addTextBlocks must
            // allocate placementHeights, placementWidths and placementTables before this runs.
            placementHeights[textBlockPlacement] += rowHeight;

            PdfPTable cellTable = placementTables[textBlockPlacement];
            if (cellTable == null)
            {
                cellTable = new PdfPTable(1);
                cellTable.setWidths(new int[]{FULL_PERCENT});
                cellTable.setWidthPercentage(FULL_PERCENT); // Width of 100 percent of cell
                removeBorder(cellTable.getDefaultCell());

                // The first block in a placement fixes its width. A later block with a different
                // percentage only logs, and its own width is ignored.
                placementWidths[textBlockPlacement] = parameters.getPercentageWidth();
            }
            else
            {
                if (placementWidths[textBlockPlacement] != parameters.getPercentageWidth())
                {
                    Log.e(LogTags.logTag, "Header/Footer cell with unequal text block widths");
                }
            }

            PdfPCell cell = new PdfPCell(table);
            applyTextBlockPadding(parameters, cell);
            cellTable.addCell(cell);
            placementTables[textBlockPlacement] = cellTable;
        }

    }


    /**
     * Create a styled text segment
     *
     * @param segment     the segment to be processed
     * @param text        the text
     * @param fontSize    the default font size
     * @param textColour  the default text colour
     * @return the styled text
     */
    private Phrase createStyledText(StyleParser.StyledSegment segment, String text, Integer fontSize, Integer textColour)
    {
        Phrase styledText = new Phrase(text);

        // Style flags combine bitwise: bold 1, italic 2, underline 4. Bold italic is 3 and bold
        // underline is 5.
        int style = Font.NORMAL;
        if (segment.isBold())
        {
            style = Font.BOLD;
        }
        if (segment.isItalic())
        {
            style = style | Font.ITALIC;
        }
        if (segment.isUnderline())
        {
            style = style | Font.UNDERLINE;
        }

        Font font = styledText.getFont();
        font.setFamily("Helvetica");
        font.setStyle(style);

        // A size or colour on the segment overrides the block default. When both are null the call
        // is skipped.
        if (segment.getSize() != null)
        {
            font.setSize(PdfUnits.toPoints(segment.getSize().intValue()));
        }
        else if (fontSize != null)
        {
            font.setSize(PdfUnits.toPoints(fontSize.intValue()));
        }

        if (segment.getColour() != null)
        {
            int colour = segment.getColour();
            font.setColor(new Color(colour));
        }
        else if (textColour != null)
        {
            font.setColor(new Color(textColour.intValue()));
        }

        return styledText;
    }

    private void applyTextBlockPadding(ReportTextBlockParameters parameters, PdfPCell cell)
    {
        // Left and right padding are applied only when configured.
        cell.setBorder(ZERO_WIDTH);
        if (parameters.getPaddingLeft() != null)
        {
            cell.setPaddingLeft(parameters.getPaddingLeft());
        }
        if (parameters.getPaddingRight() != null)
        {
            cell.setPaddingRight(parameters.getPaddingRight());
        }
    }

    /**
     * Writes the finished row data to the document
     *
     * @param rowDefinition the parameters of the row
     * @throws DocumentException
     */
    @Override
    public void writeRow(RowDefinition rowDefinition) throws DocumentException
    {
        // Each finished row is headerTable wrapped in one cell of the single-column currentTable.
        // The next writeDrawing replaces headerTable with a new one.
        PdfPCell cell = new PdfPCell(headerTable);
        cell.setBorder(ZERO_WIDTH);
        cell.setPaddingTop(CELL_PADDING_SMALL);
        cell.setPaddingBottom(CELL_GAP);

        currentTable.addCell(cell);

        if (rowDefinition != null)
        {
            Integer paddingBottom = rowDefinition.getPaddingBottom();
            if (paddingBottom != null)
            {
                addSpacerRow(paddingBottom);
            }
        }
    }
}
