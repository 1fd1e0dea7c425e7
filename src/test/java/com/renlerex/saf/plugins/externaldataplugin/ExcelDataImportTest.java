/*
 * Checks the Excel import of external data, with sheets built in memory by POI. A
 * DataSourceRequirement names the columns that are wanted, and an ExcelDataSource maps sheet
 * columns and rows onto them. SheetTableModel.convert then turns the sheet into a typed table. The
 * last test covers DataSourceRequirementSolutionMap: which solution it selects and which listeners
 * it notifies.
 */
package com.renlerex.saf.plugins.externaldataplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.SheetTableModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelDataImportTest {

    /**
     * The requirement has a string column "SpaceType" and an integer column "Count", and the tests
     * look both up by these reference names.
     */
    private static DataSourceRequirement requirement() {
        return new DataSourceRequirement(new ColumnReference[] {
            new DefaultColumnReference(ColumnDataTypes.STRING, "Space type", "SpaceType", 0, null),
            new DefaultColumnReference(ColumnDataTypes.INTEGER, "Count", "Count", 1, null) }, "Spaces", "Spaces");
    }

    /**
     * The chosen rows of the sheet are read into the requirement's columns through the column
     * mapping, converted to the column types, and rules find them by reference name.
     */
    @Test
    public void sheetRowsAreConvertedThroughTheMapping() throws Exception {
        // try-with-resources closes the workbook even when an assertion fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Data");
            String[][] cells = { { "Count", "Type" }, { "3", "Office" }, { "12", "Corridor" } };
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                // Row 0 is a text header, and the data rows get numeric Count cells, so the
                // conversion from 3.0 and 12.0 to integers is tested.
                if (r == 0) {
                    row.createCell(0).setCellValue(cells[r][0]);
                } else {
                    row.createCell(0).setCellValue(Double.parseDouble(cells[r][0]));
                }
                row.createCell(1).setCellValue(cells[r][1]);
            }
            ExcelDataSource source = new ExcelDataSource(requirement(), null);
            // The mapping crosses the order: sheet column 1 feeds SpaceType and sheet column 0
            // feeds Count.
            source.getColumnReference("SpaceType").setExternalColumn(1);
            source.getColumnReference("Count").setExternalColumn(0);
            // Rows 1 and 2 are chosen, which skips the header row.
            source.setRows(new int[] { 1, 2 });

            DefaultTableParameterModel table = new SheetTableModel(sheet).convert(source);

            assertEquals(2, table.getRowCount());
            // The table's column for each reference is asked for, not assumed, and the numeric
            // cell 12.0 in row 2 must come back as Integer 12.
            int type = source.getColumnReference("SpaceType").getSourceColumn();
            int count = source.getColumnReference("Count").getSourceColumn();
            assertEquals("Office", table.getValueAt(0, type));
            assertEquals(Integer.valueOf(12), table.getValueAt(1, count));
            assertNull(source.getColumnReference("Missing"));
        }
    }

    /** A text column takes what a formula cell shows, not the formula. */
    @Test
    public void formulaCellIsReadAsItsResult() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Data");
            sheet.createRow(0).createCell(0).setCellValue("Type");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("Office");
            // Cell B2 holds the formula A2, so its result is "Office", the text in the cell beside
            // it.
            row.createCell(1).setCellFormula("A2");
            ExcelDataSource source = new ExcelDataSource(requirement(), null);
            source.getColumnReference("SpaceType").setExternalColumn(1);
            source.setRows(new int[] { 1 });

            DefaultTableParameterModel table = new SheetTableModel(sheet).convert(source);

            assertEquals("Office", table.getValueAt(0, source.getColumnReference("SpaceType").getSourceColumn()));
        }
    }

    /** The requirement put last is the selected one, and only listeners of the map are told. */
    @Test
    public void mapTellsItsListenersOfTheSelectedSolution() {
        DataSourceRequirementSolutionMap map = new DataSourceRequirementSolutionMap();
        DataSourceRequirement requirement = requirement();
        // A requirement put without a solution leaves no selected solution.
        map.put(requirement, null);
        assertNull(map.getSelectedDataSourceSolution());

        ExcelDataSource solution = new ExcelDataSource(requirement, null);
        map.put(requirement, solution);
        List<PluginStateChangedEvent> events = new ArrayList<>();
        // A method reference to events::add records every event that reaches the listener.
        PlugInStateChangedListener listener = events::add;
        map.addPluginListener(listener);
        map.fireExternalDataPluginStateChangedEvent(new ExternalDataPluginStateChangedEvent(this, map,
            ExternalDataPluginStateEventTypes.DATA_SOURCE_SOLUTION_CREATED));

        assertSame(solution, map.getSelectedDataSourceSolution());
        // Exactly one event is expected for the one event fired.
        assertEquals(1, events.size());
        map.removePluginListener(listener);
        map.clear();
        // After clear, no requirement is selected.
        assertNull(map.getSelectedDataSourceRequirement());
    }
}
