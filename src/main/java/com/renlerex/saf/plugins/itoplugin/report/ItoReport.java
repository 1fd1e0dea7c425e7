/*
 * Builds an Excel workbook of ITO columns and rows, either by filling a template's keyed fields,
 * by writing a plain sheet, or by writing a default template with one placeholder per column. Rule
 * set warnings come from the settings' ruleset plugin tasks whose status asks to warn the user;
 * they are computed once, then feed both the header key group and the plain sheet.
 * initTemplateKeys registers a key group sized to the warning count and one sized to the ITO row
 * count, with one key per column. writeTemplateFields then checks whether the expected-rule-sets
 * key was rendered to decide whether warnings must still be appended below the sheet.
 */
package com.renlerex.saf.plugins.itoplugin.report;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.plugins.checkingplugin.RulesetPluginTask;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.BorderStyle;

/**
 * Excel report of ITO data, written from a template or as a plain sheet.
 */
@ExtensionInterface
public class ItoReport
    extends AbstractExcelReport
{
    /**
     * Source of the title, sheet name, columns, rows and plugin tasks for every write path.
     */
    private final ItoSettings settings;
    /**
     * Lazily built cache where null means not yet computed; once built, later changes to the
     * plugin tasks are not reflected.
     */
    private ArrayList<String> ruleSetWarnings = null;

    /**
     * Assigned only in initTemplateKeys, and writeTemplateFields dereferences it, so key
     * initialisation must happen before fields are written.
     */
    private ExpectedRuleSetKey expectedRuleSetKey;

    /**
     * Each of the three failures is turned into a message shown over parent and the method returns
     * null, so callers must check the result.
     */
    public static ItoReport readTemplate(
        Component parent,
        File templateFile,
        ItoSettings ito)
    {
        try {
            return new ItoReport(templateFile, ito);
        } catch (FileNotFoundException fileNotFound) {
            showFileNotFoundMessage(parent, templateFile, fileNotFound);
        } catch (IOException iox) {
            showIOExceptionMessage(parent, templateFile, iox);
        } catch (InvalidFormatException ifx) {
            showInvalidFormatMessage(parent, templateFile, ifx);
        }
        return null;
    }

    /**
     * Same handling as the file variant, but messages get no file because only the stream is
     * known.
     */
    public static ItoReport readTemplate(
        Component parent,
        String filename,
        InputStream stream,
        ItoSettings settings)
    {
        try {
            return new ItoReport(stream, settings);
        } catch (FileNotFoundException fnx) {
            showFileNotFoundMessage(parent, null, fnx);
        } catch (IOException iox) {
            showIOExceptionMessage(parent, null, iox);
        } catch (InvalidFormatException ifx) {
            showInvalidFormatMessage(parent, null, ifx);
        }
        return null;
    }

    /**
     * @param stream Template to read.
     * @param settings ITO settings to use with the report.
     */
    public ItoReport(InputStream stream, ItoSettings settings)
        throws FileNotFoundException, IOException, InvalidFormatException
    {
        super(stream);
        this.settings = settings;
    }

    /**
     * @param templateFile Template file to open.
     * @param settings ITO settings to use with the report.
     */
    public ItoReport(File templateFile, ItoSettings settings)
            throws FileNotFoundException, IOException, InvalidFormatException
    {
        super(templateFile);
        this.settings = settings;
    }

    /**
     * A new report starting from an empty workbook.
     * @param ito ITO settings.
     * @param type Type of file to create.
     */
    public ItoReport(ItoSettings ito, Format type)
    {
        // Format.xlsx gives an OOXML workbook; any other value gives the binary .xls workbook.
        super(type == Format.xlsx ? new XSSFWorkbook() : new HSSFWorkbook());
        this.settings = ito;
    }

    @Override
    public String getReportTitle()
    {
        return settings.getReportTitle();
    }

    /**
     * Scans the plugin tasks once and keeps the description of each ruleset task whose status is
     * non-null and asks to warn; two tasks naming the same rule set give two entries. Unlike the
     * panel, it does not require the task to be complete.
     */
    private ArrayList<String> getRuleSetWarnings()
    {
        if (ruleSetWarnings == null) {
            ruleSetWarnings = new ArrayList<>();
            for (PluginTask task : settings.getPluginTasks()) {
                if (task instanceof RulesetPluginTask) {
                    String rulesetFileName = ((RulesetPluginTask) task).getRulesetFileName();
                    ExpectedRuleSets.ExpectedRuleSetStatus status = ExpectedRuleSets.getStatus(rulesetFileName);
                    if (status != null && status.shouldWarnUser()) {
                        ruleSetWarnings.add(status.getDescription());
                    }
                }
            }
        }
        return ruleSetWarnings;
    }

    @Override
    protected void initTemplateKeys()
    {
        super.initTemplateKeys();
        // The header group gets one row per warning, so the EXPECTED_RULE_SETS field repeats once
        // per warning; with no warnings the group has zero rows.
        final int warningRows = getRuleSetWarnings().size();
        TemplateKeyGroup headerGroup = new TemplateKeyGroup(warningRows);
        addTemplateKeyGroup(headerGroup);
        expectedRuleSetKey = new ExpectedRuleSetKey(headerGroup);
        addTemplateKey(expectedRuleSetKey);

        // The ITO group repeats once per settings row, and every column key shares it so all
        // columns advance together row by row.
        final int rows = settings.getRows().length;
        TemplateKeyGroup itoGroup = new TemplateKeyGroup(rows);
        addTemplateKeyGroup(itoGroup);
        for (ItoColumn column : settings.getColumns()) {
            addTemplateKey(new ColumnKey(column, itoGroup));
        }
    }

    /**
     * Layout example: with 2 warnings, 3 columns and 4 rows, warnings fill rows 0 to 1 merged
     * across A to C, column names go in row 2 and data in rows 3 to 6.
     */
    public void writePlainReport()
    {
        String sheetname = toValidSheetName(settings.getName());
        Sheet sheet = workbook.createSheet(sheetname);

        List<ItoColumn> columns = settings.getColumns();
        int rowIndex = 0;
        int columnCount = columns.size();
        rowIndex = writeRuleSetWarnings(sheet, rowIndex, columnCount);

        final Row headerRow = sheet.createRow(rowIndex++);
        for (int i = 0; i < columnCount; ++i) {
            // The short cast limits column indexes to 32767.
            Cell cell = headerRow.createCell((short) i);
            setCellValue(columns.get(i).getName(), cell);
        }

        ItoRow[] rows = settings.getRows();
        for (int r = 0; r < rows.length; ++r) {
            Row row = sheet.createRow(rowIndex++);
            for (int c = 0; c < columnCount; ++c) {
                Cell cell = row.createCell((short) c);
                Class<?> columnClass = columns.get(c).getColumnClass();
                // The cell value is looked up by column index and converted with that column's
                // class, so doubles are shown in external units.
                setCellValue(toDisplayValue(rows[r].getValue(c), columnClass), cell);
            }
        }
    }

    /**
     * Writes each rule set warning in red into its own merged row, starting at the given row.
     *
     * @return Index of the first row after the warnings.
     */
    private int writeRuleSetWarnings(Sheet sheet, int rowIndex, int columnCount)
    {
        // One red font and style are created per call and shared by every warning cell rather than
        // one per row.
        Font headerFont = this.workbook.createFont();
        headerFont.setColor(IndexedColors.RED.getIndex());
        CellStyle warningStyle = this.workbook.createCellStyle();
        warningStyle.setFont(headerFont);
        for (String warning : getRuleSetWarnings()) {
            Row warningRow = sheet.createRow(rowIndex);
            Cell warningCell = warningRow.createCell(0);
            setCellValue(warning, warningCell);
            // The merge spans columns 0 to columnCount - 1, for example A to C when there are 3
            // columns.
            addMergedRegion(sheet, rowIndex, rowIndex, 0, columnCount - 1);
            warningCell.setCellStyle(warningStyle);
            rowIndex++;
        }
        return rowIndex;
    }

    /**
     * Writes a default template from the ITO's column data. The field cells contain the column name
     * surrounded by angle brackets.
     */
    public void writeDefaultTemplate()
    {
        String sheetname = toValidSheetName(settings.getName());
        // A workbook read from a template keeps its first sheet, which is renamed; an empty
        // workbook gets a new sheet.
        Sheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
        if (sheet == null) {
            sheet = workbook.createSheet(sheetname);
        } else {
            workbook.setSheetName(0, sheetname);
        }

        List<ItoColumn> columns = settings.getColumns();
        int headerLength = columns.size();

        int rowIndex = 0;

        /* Merges the cells after the first one in each pre-existing row that has a first cell.*/
        int rowCount = sheet.getLastRowNum() + 1;
        // For each existing row with a first cell, columns 1 to headerLength - 1 are merged, for
        // example B to D for 4 columns. The loop leaves rowIndex equal to rowCount, so the
        // separator row lands directly after the existing content.
        for (rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                Cell cell = row.getCell(0);
                if (cell != null) {
                    addMergedRegion(sheet, rowIndex, rowIndex, 1, headerLength - 1);
                }
            }
        }

        /* Create a line between existing rows and template rows.*/
        sheet.createRow(rowIndex++);

        // Header cells are bold, centred both ways, filled in 25 percent grey and given thin
        // borders.
        Font headerFont = this.workbook.createFont();
        headerFont.setBold(true);
        CellStyle headerStyle = this.workbook.createCellStyle();
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFont(headerFont);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        setBorder(headerStyle, BorderStyle.THIN.getCode());

        final Row headerRow = sheet.createRow(rowIndex++);
        for (int i = 0; i < headerLength; ++i) {
            Cell cell = headerRow.createCell((short) i);
            cell.setCellStyle(headerStyle);
            setCellValue(columns.get(i).getName(), cell);
        }

        // The field row holds one "<name>" placeholder per column; each column whose class is
        // DateFormat gets its own style with a yyyy-mm-dd format.
        final Row fieldRow = sheet.createRow(rowIndex++);
        for (int i = 0; i < headerLength; ++i) {
            Cell cell = fieldRow.createCell((short) i);
            final ItoColumn col = columns.get(i);
            Class<?> cls = col.getColumnClass();
            if (cls == DateFormat.class) {
                CellStyle dateCellStyle = workbook.createCellStyle();
                CreationHelper createHelper = workbook.getCreationHelper();
                dateCellStyle.setDataFormat(
                    createHelper.createDataFormat().getFormat("yyyy-mm-dd"));
                cell.setCellStyle(dateCellStyle);
            }
            setCellValue("<" + col.getName() + ">", cell);
        }
    }

    /**
     * Fills the template fields. If the template has no expected rule sets field, the rule set
     * warnings are written after the last row.
     *
     * @return Sheet where the template fields were written.
     */
    @Override
    public Sheet writeTemplateFields()
    {
        // The superclass fills the keyed fields, which evaluates the expected-rule-sets key only
        // if the template contains it.
        Sheet sheet = super.writeTemplateFields();

        final ArrayList<String> warnings = getRuleSetWarnings();
        boolean ruleSetRowWritten = expectedRuleSetKey.rendered;
        // Warnings are appended only when the template has no expected-rule-sets field, so they
        // are never written twice.
        if (!ruleSetRowWritten && !warnings.isEmpty()) {
            // Template without the new rows, so try to infer a writing position from it.
            final int row = sheet.getLastRowNum();
            int cellCount = 0;
            Iterator<Row> rowIt = sheet.rowIterator();
            while (rowIt.hasNext()) {
                cellCount = Math.max(cellCount, rowIt.next().getLastCellNum());
            }
            writeRuleSetWarnings(sheet, row + 1, cellCount);
        }

        return sheet;
    }

    @Override
    public boolean save(Component parent, File outFile)
    {
        // Returns true after a successful write, or false after the matching error message has
        // been shown over parent.
        try {
            if (false) {
                throw (FileNotFoundException) null;
            }
            save(outFile);
            return true;
        } catch (FileNotFoundException fnx) {
            showFileNotFoundMessage(parent, outFile, fnx);
        } catch (IOException iox) {
            showIOExceptionMessage(parent, outFile, iox);
        }
        return false;
    }

    /**
     * Doubles are converted to external units using the column class, classes become localized
     * names and items become display names; any other value, null included, passes through
     * unchanged.
     */
    private Object toDisplayValue(Object value, Class<?> cls)
    {
        if (value instanceof Double) {
            value = UnitSettingUtils.getExternalValue((Double) value, cls);
        } else if (value instanceof Class) {
            value = SEntity.getLocalizedClassName((Class<?>) value);
        } else if (value instanceof Item) {
            value = ((Item) value).getDisplayName();
        }
        return value;
    }

    private final class ColumnKey
        extends TemplateKey
    {
        private int columnIndex;

        private ColumnKey(ItoColumn column, TemplateKeyGroup group)
        {
            super(column.getName(), group);
            // indexOf gives the first equal column, or -1 when the column is absent; getValue
            // later uses this index for both the class and the value.
            columnIndex = settings.getColumns().indexOf(column);
        }

        @Override
        protected Object getValue()
        {
            // The group's current row number selects the ITO row, so every column key in the group
            // reads the same row.
            int rowIndex = getKeyGroup().getRowNumber();
            Class<?> cls = settings.getColumn(columnIndex).getColumnClass();
            Object value = settings.getValue(rowIndex, columnIndex);
            return toDisplayValue(value, cls);
        }
    }

    private final class ExpectedRuleSetKey
        extends TemplateKey
    {
        private boolean rendered = false;

        protected ExpectedRuleSetKey(TemplateKeyGroup headerGroup)
        {
            //@formatter:off
            super(
                "EXPECTED_RULE_SETS",
                headerGroup);
            //@formatter:on
        }

        @Override
        protected Object getValue()
        {
            // Set before the value is produced so that writeTemplateFields knows the template
            // holds this field and skips appending warnings.
            rendered = true;
            int i = getKeyGroup().getRowNumber();
            ArrayList<String> warnings = getRuleSetWarnings();
            // Rows past the warning count get an empty string; for example, with 2 warnings, row 2
            // yields "".
            return warnings.size() > i ? warnings.get(i) : "";
        }
    }
}
