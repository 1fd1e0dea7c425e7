package com.renlerex.saf.plugins.externaldataplugin.excel.ui;

import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Shows the sheets of a workbook: a sheet chooser and the table of the chosen sheet, whose rows
 * can be selected.
 */
@ExtensionInterface
public class ExcelDataPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient Workbook workbook;

	private final SheetTableModel[] models;

	private final JComboBox<String> sheetBox = new JComboBox<>();

	private final JTable table = new JTable();

	/**
	 * Constructor
	 *
	 * @param dataSource	the data source whose sheet is shown first
	 * @param workbook		the workbook read from its file
	 */
	public ExcelDataPanel(ExcelDataSource dataSource, Workbook workbook) {
		super(new BorderLayout());
		this.workbook = workbook;
		models = new SheetTableModel[workbook.getNumberOfSheets()];
		for (int i = 0; i < models.length; i++) {
			sheetBox.addItem(workbook.getSheetName(i));
		}
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEADING));
		top.add(new JLabel(ExternalDataPlugin.getInstance().getString("ExcelDataPanel.SHEET")));
		top.add(sheetBox);
		add(top, BorderLayout.NORTH);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JScrollPane(table), BorderLayout.CENTER);
		sheetBox.addActionListener(e -> showSheet());
		if (dataSource.getSheet() >= 0 && dataSource.getSheet() < models.length) {
			sheetBox.setSelectedIndex(dataSource.getSheet());
		}
		showSheet();
	}

	private void showSheet() {
		SheetTableModel model = getSelectedTableModel(getSelectedSheet());
		if (model != null) {
			table.setModel(model);
		}
	}

	/**
	 * @return the index of the chosen sheet, or -1 if the workbook has none
	 */
	public int getSelectedSheet() {
		return sheetBox.getSelectedIndex();
	}

	/**
	 * Returns the table model of a sheet.
	 *
	 * @param sheet index of the sheet
	 * @return the model, or null if there is no such sheet
	 */
	public SheetTableModel getSelectedTableModel(int sheet) {
		if (sheet < 0 || sheet >= models.length) {
			return null;
		}
		if (models[sheet] == null) {
			models[sheet] = new SheetTableModel(workbook.getSheetAt(sheet));
		}
		return models[sheet];
	}

	/**
	 * @return the rows selected in the table
	 */
	public int[] getSelectedRows() {
		return table.getSelectedRows();
	}

	/**
	 * @param rows the rows to select in the table
	 */
	public void setSelectedRows(int[] rows) {
		table.clearSelection();
		if (rows != null) {
			for (int row : rows) {
				if (row < table.getRowCount()) {
					table.addRowSelectionInterval(row, row);
				}
			}
		}
	}

	/**
	 * @return the combo box of the sheets, so that a dialog can follow the choice
	 */
	JComboBox<String> getSheetBox() {
		return sheetBox;
	}
}
