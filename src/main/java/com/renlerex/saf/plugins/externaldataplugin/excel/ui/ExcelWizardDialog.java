package com.renlerex.saf.plugins.externaldataplugin.excel.ui;

import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Wizard that reads an Excel data source: the user picks the sheet, maps each required column to
 * a column of the sheet and selects the rows to read (none selected reads all rows below the header). On OK the
 * data source gets the sheet, rows, mapping and the converted table.
 */
@ExtensionInterface
public class ExcelWizardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ExcelDataSource dataSource;

	private final ExcelDataPanel dataPanel;

	private final JComboBox<String>[] columnBoxes;

	private int state = 0;

	/**
	 * Constructor
	 *
	 * @param parent		the parent window
	 * @param dataSource	the data source to fill
	 * @param workbook		the workbook read from the data source's file
	 */
	@SuppressWarnings("unchecked")
	public ExcelWizardDialog(Window parent, ExcelDataSource dataSource, Workbook workbook) {
		super(parent, ExternalDataPlugin.getInstance().getString("ExcelDataPanel.EXTERNAL_DATA"),
				ModalityType.APPLICATION_MODAL);
		this.dataSource = dataSource;
		this.dataPanel = new ExcelDataPanel(dataSource, workbook);
		dataPanel.setSelectedRows(dataSource.getRows());

		ColumnReference[] references = dataSource.getColumnReferences();
		columnBoxes = new JComboBox[references.length];
		JPanel mapping = new JPanel(new GridLayout(0, 2, 5, 2));
		mapping.setBorder(BorderFactory.createTitledBorder(
				ExternalDataPlugin.getInstance().getString("ExcelDataPanel.COLUMNS")));
		for (int i = 0; i < references.length; i++) {
			columnBoxes[i] = new JComboBox<>();
			mapping.add(new JLabel(references[i].getDisplayName()));
			mapping.add(columnBoxes[i]);
		}
		fillColumnBoxes();
		dataPanel.getSheetBox().addActionListener(e -> fillColumnBoxes());

		JButton ok = new JButton(ExternalDataPlugin.getInstance().getString("ExcelDataPanel.OK"));
		ok.addActionListener(e -> finish());
		JButton cancel = new JButton(ExternalDataPlugin.getInstance().getString("ExcelDataPanel.CANCEL"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel south = new JPanel(new BorderLayout());
		south.add(new JScrollPane(mapping), BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(dataPanel, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setSize(700, 550);
		setLocationRelativeTo(parent);
	}

	/**
	 * Lists the columns of the chosen sheet in each mapping box and selects the mapped one.
	 */
	private void fillColumnBoxes() {
		SheetTableModel model = dataPanel.getSelectedTableModel(dataPanel.getSelectedSheet());
		int columns = model == null ? 0 : model.getColumnCount();
		ColumnReference[] references = dataSource.getColumnReferences();
		for (int i = 0; i < columnBoxes.length; i++) {
			columnBoxes[i].removeAllItems();
			columnBoxes[i].addItem("");
			for (int c = 0; c < columns; c++) {
				columnBoxes[i].addItem(model.getColumnName(c));
			}
			int mapped = references[i].getExternalColumn();
			columnBoxes[i].setSelectedIndex(mapped >= 0 && mapped < columns ? mapped + 1 : 0);
		}
	}

	private void finish() {
		SheetTableModel model = dataPanel.getSelectedTableModel(dataPanel.getSelectedSheet());
		if (model == null) {
			JOptionPane.showMessageDialog(this,
					ExternalDataPlugin.getInstance().getString("ExcelDataPanel.NO_SHEET"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		ColumnReference[] references = dataSource.getColumnReferences();
		for (int i = 0; i < references.length; i++) {
			references[i].setExternalColumn(columnBoxes[i].getSelectedIndex() - 1);
		}
		dataSource.setSheet(dataPanel.getSelectedSheet());
		dataSource.setRows(dataPanel.getSelectedRows());
		dataSource.setTableModel(model.convert(dataSource));
		state = 1;
		dispose();
	}

	/**
	 * Shows the wizard and waits until it is closed.
	 *
	 * @return 1 if the data source was filled, 0 if the wizard was cancelled
	 */
	public int runWizard() {
		state = 0;
		setVisible(true);
		return state;
	}
}
