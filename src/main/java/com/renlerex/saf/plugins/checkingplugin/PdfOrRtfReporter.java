/*
 * Turns the XML report file into a PDF or RTF document through iText. report parses the XML, reads
 * the font and encoding from the report settings plugin and the image scale from the quality
 * setting, and binds a writer to the settings' document. writeDocument and the recursive
 * writeElement then add paragraphs, tables and images in document order. The fields document,
 * pdfWriter, outlines, fontName, encoding and imageScale hold the state of the run in progress, so
 * an instance renders one report at a time. Heading levels set both the font size and, for a PDF
 * with outlines on, the place of each bookmark in the tree kept in outlines.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.reportsettingplugin.ReportSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.MissingResourceException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Renders the XML report that {@link Reporting} writes as a PDF or RTF document: the model
 * information, the header lines, the table of contents and then the report body, where rulesets,
 * rules, categories and issues become headings, their tables become tables and their snapshots
 * images. The PDF gets bookmarks for the headings unless outlines are switched off.
 */
@ExtensionInterface
public class PdfOrRtfReporter extends XmlReportBase
{
    /** Elements whose content is shown under a heading of their own. */
    private static final List<String> SECTIONS = java.util.Arrays.asList(
        "ConstraintSet", "Constraint", "Rule", "Category", "Issue", "ComponentReference");

    /**
     * Set at construction; when false, headings get no PDF bookmarks, though the outlines array is
     * still allocated for a PDF.
     */
    private final boolean outlineEnabled;

    /**
     * The iText document of the run in progress, taken from the settings; every paragraph, table
     * and image is added through it.
     */
    private Document document;

    /**
     * Non-null only while a PDF is being written; heading tests it to tell a PDF run from an RTF
     * run before building bookmarks.
     */
    private PdfWriter pdfWriter;

    /**
     * The latest bookmark at each heading level, indexed by level. Its 20 slots bound the bookmark
     * depth, and deeper slots are cleared whenever a shallower heading is added.
     */
    private PdfOutline[] outlines;

    private String fontName;

    private String encoding;

    /**
     * Multiplier from the image quality setting, applied to snapshot widths and to the size of
     * images in table cells.
     */
    private float imageScale = 1f;

    public PdfOrRtfReporter(File xmlFile, boolean outlineEnabled)
    {
        super(xmlFile);
        this.outlineEnabled = outlineEnabled;
    }

    /**
     * Writes the report as a PDF file.
     */
    public void reportPDF(File file, ReportingSettings settings)
    {
        report(file, settings, true);
    }

    /**
     * Writes the report as an RTF file.
     */
    public void reportRTF(File file, ReportingSettings settings)
    {
        report(file, settings, false);
    }

    private void report(File file, ReportingSettings settings, boolean pdf)
    {
        try {
            // The whole XML file is parsed before the output stream is created, so a parse failure
            // leaves the target file untouched.
            org.jdom.Document xml = new SAXBuilder().build(xmlFile);
            ReportSettingPlugin fonts = ReportSettingPlugin.getInstance();
            fonts.getRegisteredFontNames();
            // Font and character set are read once per run, and font uses them for every piece of
            // text.
            fontName = fonts.getFontName();
            encoding = fonts.getCharacterSet();
            imageScale = getImageScale(settings.getImageQuality());

            document = settings.getDocument();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                // The writer must be bound to the document before it is opened. For a PDF, a fresh
                // outline array is made so that bookmarks from an earlier run never serve as
                // parents.
                if (pdf) {
                    pdfWriter = PdfWriter.getInstance(document, out);
                    outlines = new PdfOutline[20];
                }
                else {
                    RtfWriter2.getInstance(document, out);
                }
                // The title is set before open, while the document still accepts metadata.
                document.addTitle(settings.getTitle());
                document.open();
                writeDocument(xml.getRootElement(), settings.getTitle());
                document.close();
            }
            finally {
                // The stream is closed even when rendering fails, and pdfWriter is cleared so that
                // a later RTF run on this instance builds no bookmarks.
                out.close();
                pdfWriter = null;
            }
        }
        catch (IOException | JDOMException | DocumentException e) {
            // IOException, JDOMException and DocumentException reach the caller unwrapped through
            // rethrow, although this method declares none of them.
            throw rethrow(e);
        }
    }

    /**
     * Maps the quality to a scale: LOW gives 0.5, MEDIUM gives 0.75, and anything else, null
     * included, gives 1.
     */
    private static float getImageScale(AbstractReport.ImageQuality quality)
    {
        if (quality == AbstractReport.ImageQuality.LOW) {
            return 0.5f;
        }
        if (quality == AbstractReport.ImageQuality.MEDIUM) {
            return 0.75f;
        }
        return 1f;
    }

    /**
     * Looks up the configured font, embedded, with the configured encoding. When iText finds
     * neither a base font nor a family for that name, Helvetica of the same size and style is used
     * instead, so the text still renders.
     */
    private Font font(float size, int style)
    {
        Font font = FontFactory.getFont(fontName, encoding, BaseFont.EMBEDDED, size, style);
        if (font.getBaseFont() == null && font.getFamily() == Font.UNDEFINED) {
            font = FontFactory.getFont(FontFactory.HELVETICA, size, style);
        }
        return font;
    }

    /**
     * Writes the title as the level 0 heading, then the model information as a full-width
     * two-column table whose label column takes a quarter of the width (widths 1:3). The remaining
     * root children follow in document order.
     */
    private void writeDocument(Element root, String title) throws DocumentException
    {
        heading(title, 0);
        Element info = root.getChild("ProductModelInfo");
        if (info != null) {
            Table table = new Table(2);
            table.setWidth(100);
            table.setWidths(new float[] { 1f, 3f });
            for (String[] row : getHeaderTableData(info)) {
                table.addCell(cell(row[0], true, false));
                table.addCell(cell(row[1], false, false));
            }
            document.add(table);
        }
        for (Object child : root.getChildren()) {
            Element element = (Element) child;
            String name = element.getName();
            // The model information was already written as the table above.
            if ("ProductModelInfo".equals(name)) {
                continue;
            }
            if ("Header".equals(name)) {
                for (Object line : element.getChildren("Line")) {
                    Element lineElement = (Element) line;
                    // A line is bold only when its style attribute says bold, in any letter case;
                    // all other lines, including those with no style, are normal 10-point text.
                    boolean bold = "bold".equalsIgnoreCase(lineElement.getAttributeValue("style"));
                    document.add(new Paragraph(lineElement.getText(), font(10, bold ? Font.BOLD : Font.NORMAL)));
                }
            }
            else if ("TOC".equals(name)) {
                for (Object table : element.getChildren("DisplayTable")) {
                    Element tableElement = (Element) table;
                    if (tableElement.getAttributeValue("name") != null) {
                        heading(tableElement.getAttributeValue("name"), 1);
                    }
                    writeTable(tableElement);
                }
                // The contents tables end with a page break, so the body starts on a new page.
                document.newPage();
            }
            else {
                // Every other root child is body content, starting at heading level 1 below the
                // title.
                writeElement(element, 1);
            }
        }
    }

    /**
     * Writes one element of the report body and its children.
     */
    private void writeElement(Element element, int level) throws DocumentException
    {
        // The branches are tested in order, so the named elements are handled before the generic
        // leaf and container cases.
        String name = element.getName();
        if ("DisplayInfo".equals(name) || "CategoryInfo".equals(name)) {
            String title = element.getChildText("DisplayName");
            if (title == null) {
                title = element.getChildText("CategoryName");
            }
            heading(title, level);
            String comment = element.getChildText("DisplayComment");
            // The comment is skipped when it only repeats the heading text.
            if (comment != null && !comment.isEmpty() && !comment.equals(title)) {
                document.add(new Paragraph(comment, font(10, Font.ITALIC)));
            }
            String severity = element.getChildText("Severity");
            if (severity != null) {
                labelled("Severity", valueText("Severity", severity));
            }
        }
        else if ("DisplayTable".equals(name)) {
            writeTable(element);
        }
        else if ("Image".equals(name)) {
            writeImage(element.getTextTrim());
        }
        else if ("ResultStatistics".equals(name)) {
            // Each statistic child becomes a row of its localized label and its trimmed value.
            Table table = new Table(2);
            for (Object stat : element.getChildren()) {
                Element statElement = (Element) stat;
                table.addCell(cell(label(statElement.getName()), true, false));
                table.addCell(cell(statElement.getTextTrim(), false, false));
            }
            document.add(table);
        }
        else if ("Parameter".equals(name)) {
            // A parameter with a single value prints as one labelled line. One without a value
            // prints its name in bold, followed by its tables.
            String value = element.getChildText("DisplayValue");
            String title = element.getChild("DisplayInfo") != null
                ? element.getChild("DisplayInfo").getChildText("DisplayName") : "";
            if (value != null) {
                labelled(title, value);
            }
            else {
                document.add(new Paragraph(title, font(10, Font.BOLD)));
                for (Object table : element.getChildren("DisplayTable")) {
                    writeTable((Element) table);
                }
            }
        }
        else if ("IssueName".equals(name)) {
            heading(element.getTextTrim(), level);
        }
        else if (element.getChildren().isEmpty()) {
            // A leaf element prints as label and value, using its localized name; a leaf whose
            // text is only whitespace is dropped.
            String text = element.getTextTrim();
            if (!text.isEmpty()) {
                labelled(label(name), valueText(name, text));
            }
        }
        else {
            // Only section elements move their children one heading level deeper; other containers
            // pass their level through. For example, a Constraint at level 1 gives its DisplayInfo
            // a 14-point level 2 heading.
            int childLevel = SECTIONS.contains(name) ? level + 1 : level;
            // A component reference shows its display name as a heading, and the loop below skips
            // that child so the name is not printed a second time as a labelled line.
            if ("ComponentReference".equals(name) && element.getChildText("DisplayName") != null) {
                heading(element.getChildText("DisplayName"), childLevel);
            }
            for (Object child : element.getChildren()) {
                Element childElement = (Element) child;
                if ("ComponentReference".equals(name) && "DisplayName".equals(childElement.getName())) {
                    continue;
                }
                writeElement(childElement, childLevel);
            }
        }
    }

    /**
     * Returns the localized label of an element name, or the name itself.
     */
    private String label(String elementName)
    {
        try {
            // The key is the element name prefixed with "Reporting."; a missing key falls back to
            // the raw element name.
            return res.getString("Reporting." + elementName);
        }
        catch (MissingResourceException e) {
            return elementName;
        }
    }

    private void labelled(String label, String text) throws DocumentException
    {
        Paragraph paragraph = new Paragraph();
        paragraph.add(new Phrase(label + ": ", font(10, Font.BOLD)));
        paragraph.add(new Phrase(text, font(10, Font.NORMAL)));
        document.add(paragraph);
    }

    /**
     * Headings shrink by two points per level, down to 10: level 0 is 18 points, level 1 is 16,
     * level 2 is 14, and level 4 and deeper are 10. Levels 0 and 1 get 12 points of space before
     * them, deeper levels 6, and the left indent grows by 10 per level past 1 (level 3 is indented
     * 20). Null or empty text adds neither a paragraph nor a bookmark.
     */
    private void heading(String text, int level) throws DocumentException
    {
        if (text == null || text.isEmpty()) {
            return;
        }
        float size = Math.max(10, 18 - 2 * level);
        Paragraph paragraph = new Paragraph(text, font(size, Font.BOLD));
        paragraph.setSpacingBefore(level <= 1 ? 12 : 6);
        paragraph.setIndentationLeft(Math.max(0, level - 1) * 10);
        document.add(paragraph);
        // Bookmarks are made only for a PDF with outlines on, and only for levels below 20. The
        // parent is the nearest shallower level that holds a bookmark, or else the root: after a
        // level 1 heading A and then a level 3 heading C with no level 2 between them, C hangs
        // under A.
        if (pdfWriter != null && outlineEnabled && level < outlines.length) {
            PdfOutline parent = pdfWriter.getDirectContent().getRootOutline();
            for (int i = level - 1; i >= 0; i--) {
                if (outlines[i] != null) {
                    parent = outlines[i];
                    break;
                }
            }
            // The destination fits the page width at the current vertical position, so the
            // bookmark jumps to the heading just added.
            outlines[level] = new PdfOutline(parent,
                new PdfDestination(PdfDestination.FITH, pdfWriter.getVerticalPosition(true)), text, false);
            // Deeper slots are cleared so that a later, deeper heading attaches to this one and
            // not to a child of an earlier section.
            for (int i = level + 1; i < outlines.length; i++) {
                outlines[i] = null;
            }
        }
    }

    /**
     * A first pass finds the widest row, because the iText table needs its column count up front;
     * a table without any cells is left out.
     */
    private void writeTable(Element tableElement) throws DocumentException
    {
        List<Element> rows = new ArrayList<>();
        int columns = 0;
        for (Object row : tableElement.getChildren("TableRow")) {
            rows.add((Element) row);
            columns = Math.max(columns, ((Element) row).getChildren("TableCell").size());
        }
        if (columns == 0) {
            return;
        }
        Table table = new Table(columns);
        table.setWidth(100);
        table.setPadding(2);
        for (Element row : rows) {
            boolean header = "HEADER".equals(row.getAttributeValue("rowtype"));
            int indent = 0;
            if (row.getAttributeValue("level") != null) {
                // A level attribute that is not an integer makes parseInt throw
                // NumberFormatException, which ends the report.
                indent = Integer.parseInt(row.getAttributeValue("level"));
            }
            List<?> cells = row.getChildren("TableCell");
            // Rows shorter than the widest one are padded with empty cells, so every row fills the
            // column count and no cell wraps into the next row.
            for (int i = 0; i < columns; i++) {
                Element cellElement = i < cells.size() ? (Element) cells.get(i) : null;
                String text = cellElement == null ? "" : cellElement.getText();
                if (cellElement != null && "IMAGE".equals(cellElement.getAttributeValue("celltype"))) {
                    Image image = decodeImage(text);
                    if (image != null) {
                        // A cell image is sized to 30 percent times the quality scale, for example
                        // 15 percent at LOW. An image that fails to decode becomes an empty text
                        // cell.
                        image.scalePercent(30 * imageScale);
                        table.addCell(new Cell(image));
                        continue;
                    }
                    text = "";
                }
                if (i == 0 && indent > 0) {
                    // The first cell is prefixed by the indentation for its level; levels past the
                    // end of the array use its last entry.
                    text = INDENTATIONS[Math.min(indent, INDENTATIONS.length - 1)] + text;
                }
                table.addCell(cell(text, header, header));
            }
        }
        document.add(table);
    }

    private Cell cell(String text, boolean bold, boolean shaded) throws BadElementException
    {
        // Null text becomes an empty string, and cells use 9-point text. Shaded cells get a light
        // grey background and are flagged as header cells.
        Cell cell = new Cell(new Phrase(text == null ? "" : text, font(9, bold ? Font.BOLD : Font.NORMAL)));
        if (shaded) {
            cell.setBackgroundColor(new Color(220, 220, 220));
            cell.setHeader(true);
        }
        return cell;
    }

    /**
     * Decodes with the MIME decoder, which accepts line breaks in the text. Blank input, or any
     * decoding or image error, yields null, and the caller then skips the image.
     */
    private static Image decodeImage(String base64)
    {
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        try {
            return Image.getInstance(Base64.getMimeDecoder().decode(base64.trim()));
        }
        catch (IOException | BadElementException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only images wider than the text width times the scale are shrunk, fitting them within that
     * width and half the page height. A page 595 points wide with 36-point margins gives a text
     * width of 523, or 392.25 at MEDIUM.
     */
    private void writeImage(String base64) throws DocumentException
    {
        Image image = decodeImage(base64);
        if (image != null) {
            float width = (document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin())
                * imageScale;
            if (image.getWidth() > width) {
                image.scaleToFit(width, document.getPageSize().getHeight() / 2);
            }
            document.add(image);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call, so the unchecked cast lets the original
        // throwable propagate as it is. The RuntimeException return type lets callers write throw
        // rethrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
