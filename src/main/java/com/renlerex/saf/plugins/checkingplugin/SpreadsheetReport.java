/*
 * Turns the XML report file into an Excel workbook with Apache POI. writeReport parses the XML,
 * picks the file format, builds two shared cell styles, fills a summary sheet through writeSummary
 * and then a results sheet through the recursive writeElement, and writes the file. The fields
 * sheet and rowIndex act as a shared cursor: writeRow always appends to the current sheet at
 * rowIndex, and each switch of sheet resets rowIndex to 0. Nesting depth becomes the starting
 * column, so deeper content is shifted right rather than styled differently.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.MissingResourceException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Writes the XML report that {@link Reporting} creates to an Excel workbook (.xlsx, or .xls by
 * the file's extension): a summary sheet with the model information, the header lines and the
 * tables of contents, and a results sheet where rulesets, rules, categories and issues are rows
 * indented by their level, followed by their values and tables.
 */
@ExtensionInterface
public class SpreadsheetReport extends XmlReportBase
{
    /**
     * The workbook of the run in progress; the two styles below belong to it and are rebuilt on
     * each run.
     */
    private Workbook workbook;

    private CellStyle boldStyle;

    private CellStyle headerStyle;

    private Sheet sheet;

    /**
     * Index of the next row to write on sheet. writeRow advances it, and incrementing it directly
     * leaves a blank row.
     */
    private int rowIndex;

    public SpreadsheetReport(File xmlFile)
    {
        super(xmlFile);
    }

    /**
     * Writes the workbook.
     *
     * @param file the Excel file
     * @param settings the report settings; the title names the summary sheet
     */
    public void writeReport(File file, ReportingSettings settings)
    {
        try {
            Element root = new SAXBuilder().build(xmlFile).getRootElement();
            // Only a file name ending in .xls, in any letter case, gives the old binary format;
            // .xlsx and every other name give the XML format.
            workbook = file.getName().toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
            // The styles are built once and shared by all cells, since a workbook holds a limited
            // number of cell styles.
            boldStyle = workbook.createCellStyle();
            org.apache.poi.ss.usermodel.Font bold = workbook.createFont();
            bold.setBold(true);
            boldStyle.setFont(bold);
            headerStyle = workbook.createCellStyle();
            headerStyle.setFont(bold);
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            writeSummary(root, settings.getTitle());
            // The results sheet is named by a localized text, passed through createSafeSheetName,
            // which replaces characters Excel forbids in sheet names and shortens names that are
            // too long.
            sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(res.getString("Reporting.RESULTS")));
            rowIndex = 0;
            for (Object child : root.getChildren()) {
                Element element = (Element) child;
                String name = element.getName();
                // Model information, header and contents appear only on the summary sheet.
                if (!"ProductModelInfo".equals(name) && !"Header".equals(name) && !"TOC".equals(name)) {
                    writeElement(element, 0);
                }
            }
            // Widths are in 1/256 of a character, so this gives the first column room for 60
            // characters; the other columns keep the default width.
            sheet.setColumnWidth(0, 60 * 256);

            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                workbook.write(out);
            }
            finally {
                out.close();
                // The workbook is closed after writing even if the write fails.
                workbook.close();
            }
        }
        catch (IOException | JDOMException e) {
            // IOException and JDOMException reach the caller unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    /**
     * Fills the first sheet, named after the title, or after a localized default when the title is
     * null or empty. It writes the title row in bold (an empty cell if the title is null), then
     * the model information rows. A blank row and the header lines follow, then each contents
     * table after a blank row and its optional bold name.
     */
    private void writeSummary(Element root, String title)
    {
        sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
            title == null || title.isEmpty() ? res.getString("Reporting.SUMMARY") : title));
        rowIndex = 0;
        writeRow(0, boldStyle, title);
        Element info = root.getChild("ProductModelInfo");
        if (info != null) {
            for (String[] row : getHeaderTableData(info)) {
                writeRow(0, null, row);
            }
        }
        Element header = root.getChild("Header");
        if (header != null) {
            rowIndex++;
            for (Object line : header.getChildren("Line")) {
                writeRow(0, null, ((Element) line).getText());
            }
        }
        Element toc = root.getChild("TOC");
        if (toc != null) {
            for (Object table : toc.getChildren("DisplayTable")) {
                rowIndex++;
                Element tableElement = (Element) table;
                if (tableElement.getAttributeValue("name") != null) {
                    writeRow(0, boldStyle, tableElement.getAttributeValue("name"));
                }
                writeTable(tableElement, 0);
            }
        }
        sheet.setColumnWidth(0, 40 * 256);
        sheet.setColumnWidth(1, 40 * 256);
    }

    /**
     * Unlike the PDF renderer, every container moves its children one column to the right, so a
     * value nested three containers deep starts in column 3.
     */
    private void writeElement(Element element, int level)
    {
        String name = element.getName();
        if ("DisplayInfo".equals(name) || "CategoryInfo".equals(name)) {
            String title = element.getChildText("DisplayName");
            writeRow(level, boldStyle, title != null ? title : element.getChildText("CategoryName"));
            String comment = element.getChildText("DisplayComment");
            if (comment != null && !comment.isEmpty() && !comment.equals(title)) {
                writeRow(level, null, comment);
            }
            if (element.getChildText("Severity") != null) {
                writeRow(level, null, label("Severity"), valueText("Severity", element.getChildText("Severity")));
            }
        }
        else if ("DisplayTable".equals(name)) {
            writeTable(element, level);
        }
        else if ("Image".equals(name)) {
            // Snapshots are left out of the workbook.
            return;
        }
        else if ("Parameter".equals(name)) {
            Element info = element.getChild("DisplayInfo");
            String title = info != null ? info.getChildText("DisplayName") : "";
            // A parameter with a value becomes one row of name and value. Without a value, it
            // becomes a bold name row followed by its tables, starting in the same column.
            if (element.getChildText("DisplayValue") != null) {
                writeRow(level, null, title, element.getChildText("DisplayValue"));
            }
            else {
                writeRow(level, boldStyle, title);
                for (Object table : element.getChildren("DisplayTable")) {
                    writeTable((Element) table, level);
                }
            }
        }
        else if ("IssueName".equals(name)) {
            writeRow(level, boldStyle, element.getTextTrim());
        }
        else if (element.getChildren().isEmpty()) {
            // A leaf element becomes a row of its localized label and its value; a leaf whose text
            // is only whitespace is dropped.
            String text = element.getTextTrim();
            if (!text.isEmpty()) {
                writeRow(level, null, label(name), valueText(name, text));
            }
        }
        else {
            for (Object child : element.getChildren()) {
                writeElement((Element) child, level + 1);
            }
        }
    }

    /**
     * Looks up the element name prefixed with "Reporting." and returns the raw name when the key
     * is missing.
     */
    private String label(String elementName)
    {
        try {
            return res.getString("Reporting." + elementName);
        }
        catch (MissingResourceException e) {
            return elementName;
        }
    }

    /**
     * Each table row becomes one sheet row. Image cells are written empty, header rows use the
     * grey bold style, and a row without cells still takes up an empty sheet row.
     */
    private void writeTable(Element tableElement, int level)
    {
        for (Object rowObject : tableElement.getChildren("TableRow")) {
            Element rowElement = (Element) rowObject;
            boolean header = "HEADER".equals(rowElement.getAttributeValue("rowtype"));
            List<?> cells = rowElement.getChildren("TableCell");
            String[] values = new String[cells.size()];
            for (int i = 0; i < values.length; i++) {
                Element cell = (Element) cells.get(i);
                values[i] = "IMAGE".equals(cell.getAttributeValue("celltype")) ? "" : cell.getText();
            }
            int indent = 0;
            if (rowElement.getAttributeValue("level") != null && values.length > 0) {
                // A level attribute that is not an integer makes parseInt throw; the indentation
                // prefixed to the first value uses the last entry of INDENTATIONS for levels past
                // its end.
                indent = Integer.parseInt(rowElement.getAttributeValue("level"));
                values[0] = INDENTATIONS[Math.min(indent, INDENTATIONS.length - 1)] + values[0];
            }
            writeRow(level, header ? headerStyle : null, values);
        }
    }

    /**
     * Writes the values into the next row, starting at the column of the level. Numbers are
     * written as numbers.
     */
    private void writeRow(int level, CellStyle style, String... values)
    {
        // Values fill the columns level, level+1 and so on, and null values are written as empty
        // text.
        Row row = sheet.createRow(rowIndex++);
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.createCell(level + i);
            String value = values[i] == null ? "" : values[i];
            // Only plain decimals count as numbers: "42" and "-3.5" become numeric cells and "007"
            // becomes the number 7, while "1e5", "+1" and "3." stay text.
            if (value.matches("-?\\d+(\\.\\d+)?")) {
                cell.setCellValue(Double.parseDouble(value));
            }
            else {
                cell.setCellValue(value);
            }
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call, so the checked exception is thrown
        // without wrapping and without a throws clause.
        throw (T) thrown;
    }
}
