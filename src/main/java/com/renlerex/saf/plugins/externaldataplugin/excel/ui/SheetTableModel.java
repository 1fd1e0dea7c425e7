package com.renlerex.saf.plugins.externaldataplugin.excel.ui;

import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table model of one sheet of a workbook. Columns are named as in Excel (A, B, ...), values are
 * the cell values: text, numbers, booleans or dates.
 */
@ExtensionInterface
public class SheetTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SheetTableModel.class);

	private final transient Sheet sheet;

	private final transient DataFormatter formatter = new DataFormatter();

	private final transient FormulaEvaluator evaluator;

	private final int rowCount;

	private final int columnCount;

	/**
	 * Constructor
	 *
	 * @param sheet the sheet to show
	 */
	public SheetTableModel(Sheet sheet) {
		this.sheet = sheet;
		this.evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		this.rowCount = sheet.getLastRowNum() + 1;
		int columns = 0;
		for (Row row : sheet) {
			columns = Math.max(columns, row.getLastCellNum());
		}
		this.columnCount = columns;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public String getColumnName(int column) {
		return CellReference.convertNumToColString(column);
	}

	private Cell getCell(int row, int column) {
		Row sheetRow = sheet.getRow(row);
		return sheetRow == null ? null : sheetRow.getCell(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Cell cell = getCell(row, column);
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return cell.getDateCellValue();
				}
				return cell.getNumericCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue();
			case STRING:
				String text = cell.getStringCellValue();
				return text.isEmpty() ? null : text;
			default:
				return null;
		}
	}

	/**
	 * Returns the cell as the text Excel shows.
	 */
	private String getText(int row, int column) {
		Cell cell = getCell(row, column);
		if (cell == null) {
			return null;
		}
		String text;
		try {
			text = formatter.formatCellValue(cell, evaluator);
		} catch (RuntimeException e) {
			// A formula that cannot be evaluated here, such as a link to another workbook, shows
			// the result saved with it.
			if (cell.getCachedFormulaResultType() == CellType.NUMERIC) {
				text = formatter.formatRawCellContents(cell.getNumericCellValue(),
						cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
			} else {
				Object value = getValueAt(row, column);
				text = value == null ? "" : value.toString();
			}
		}
		return text.isEmpty() ? null : text;
	}

	/**
	 * Converts the selected rows of this sheet (with none selected, every row below the header
	 * row) to the table of a data source: one column per
	 * column reference of the source, read from its mapped column and converted to its data type.
	 * Values that do not convert are left empty.
	 *
	 * @param dataSource the data source with its rows and column mapping
	 * @return the converted table
	 */
	public DefaultTableParameterModel convert(ExcelDataSource dataSource) {
		ColumnReference[] references = dataSource.getColumnReferences();
		int[] rows = dataSource.getRows();
		if (rows == null || rows.length == 0) {
			rows = new int[Math.max(0, rowCount - 1)];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i + 1;
			}
		}
		Vector<Vector<Object>> data = new Vector<>(rows.length);
		for (int row : rows) {
			Vector<Object> values = new Vector<>(references.length);
			for (ColumnReference reference : references) {
				int column = reference.getExternalColumn();
				Object value = null;
				if (column >= 0 && column < columnCount && row < rowCount) {
					ColumnDataTypes type = reference.getColumnDataType();
					Object raw = type == ColumnDataTypes.STRING ? getText(row, column) : getValueAt(row, column);
					try {
						value = type.convert(raw, reference.getUnitType());
					} catch (Exception e) {
						logger.debug("Value {} of row {} not converted: {}", raw, row, e.getMessage());
					}
				}
				values.add(value);
			}
			data.add(values);
		}
		Vector<Object> names = new Vector<>(references.length);
		for (ColumnReference reference : references) {
			names.add(reference.getLocalizedStringDisplayName());
		}
		return new DefaultTableParameterModel(data, names);
	}
}
