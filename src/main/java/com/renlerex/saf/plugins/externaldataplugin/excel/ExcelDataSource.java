package com.renlerex.saf.plugins.externaldataplugin.excel;

import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel Data source that stores the data :
 *  - The excel file that was imported or referenced to
 *  - The sheet number to be used (the first sheet by default)
 *  - The mapping of column (columnReferences)
 *  - The table model for the data
 *  - The rows to be selected for reading
 */
@ExtensionInterface
public class ExcelDataSource extends DataSourceSolution {

	/**
	 * A null file makes importWorkbook return null and toString return an empty string.
	 */
	private static final long serialVersionUID = 8179925494162936723L;

	/**
	 * The excel file used
	 */
	private File file = null;

	/**
	 * The sheet used, indexed by the actual Apache POI sheet id
	 */
	private int sheet = 0;


	/**
	 * The rows to be selected from the excel.
	 */
	private int[] rows = new int[0];


	/**
	 * Constructor
	 * 
	 * @param requirementToSolve
	 * @param file	external data file
	 */
	public ExcelDataSource(final DataSourceRequirement requirementToSolve, File file) {
		super(requirementToSolve);
		this.file = file;
	}

	/**
	 * Returns the file used to create this excel file
	 * 
	 * @return File
	 */
	public File getFile() {
		return file;
	}


	public void setFile(File file) {
		this.file = file;
	}


	/**
	 * Returns the sheet number used for initialization.
	 * 
	 * @return int
	 */
	public int getSheet() {
		return sheet;
	}


	/**
	 * Sets the sheet number used for initialization
	 * 
	 * @param sheet
	 */
	public void setSheet(int sheet) {
		this.sheet = sheet;
	}


	/**
	 * Returns true, if there is a table model.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isAvailable() {
		// Availability depends only on the table model, not on whether the file still exists.
		return (getTableModel() != null);
	}


	/**
	 * The array is stored as given, not copied; null is accepted.
	 */
	public void setRows(int[] rows) {
		this.rows = rows;
	}


	/**
	 * Returns the rows to be selected from the excel.
	 */
	public int[] getRows() {
		return rows;
	}


	/**
	 * Returns the file path, or an empty string if there is no file.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// An empty string stands for a source with no file.
		if (file == null) {
			return "";
		}
		return file.toString();
	}


	/**
	 * Creates a copy with copied column references and table data.
	 * 
	 * @return Clone
	 */
	@Override
	public Object clone() {
		// Requirement is the same, do not clone:
		final DataSourceRequirement req = getDataSourceRequirement();

		// Create
		ExcelDataSource clone = new ExcelDataSource(req, getFile());

		// Set
		clone.setFile(this.getFile());
		// The rows array is shared between the original and the clone, since setRows keeps the
		// reference.
		clone.setRows(this.getRows());
		clone.setSheet(this.getSheet());

		// Copy the column references:
		final ColumnReference[] this_ref = this.getColumnReferences();
		final ColumnReference[] that_ref = clone.getColumnReferences();
		for (int i = 0; i < this_ref.length; i++) {
			// Each column reference is copied so edits on the clone do not reach the original's
			// references.
			that_ref[i] = new DefaultColumnReference(this_ref[i]);
		}

		// Copy of table model, if there is one
		if (this.getTableModel() != null) {

			final Vector vec_old = this.getTableModel().getDataVector();
			final Vector vec_new_value = new Vector(vec_old.size());

			// The new vector's capacity equals the old row count, so this loop visits every row
			// once; for 3 rows it runs 3 times.
			for (int i = 0; i < vec_new_value.capacity(); i++) {
				final Vector row = (Vector)vec_old.get(i);
				// Each row becomes a new Vector, but the cell objects inside are shared with the
				// original.
				Vector row_clone = new Vector(row);
				vec_new_value.add(row_clone);
			}


			// Column names are taken from the requirement's column references, not from the
			// original table model.
			final ColumnReference[] refs = this.getDataSourceRequirement().getColumnReferences();
			final Vector vec_new_name = new Vector(refs.length);
			for (int i = 0; i < refs.length; i++) {
				vec_new_name.add(refs[i].getLocalizedStringDisplayName());
			}

			DefaultTableParameterModel model = new DefaultTableParameterModel(
												vec_new_value,vec_new_name );
			clone.setTableModel(model);
		}

		return clone;
	}

	/**
	 * Imports the file in the data source object to a workbook
	 * 
	 * @return workbook
	 */
	public Workbook importWorkbook() {
		// Null is returned when there is no file, when it is missing or unreadable, or when
		// reading fails.
		Workbook workbook = null;
		if (file != null) {
			try {
				// A missing file and an unreadable file get separate messages before any read is
				// tried.
				if (!file.exists()) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), 
							file.toString()+"\n"+
							ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.FILE_NOT_EXISTS"),
							ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.EXTERNAL_DATA"), JOptionPane.ERROR_MESSAGE);
				} else if (!file.canRead()) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), 
							file.toString()+"\n"+
							ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.CANNOT_READ_FILE")+"\n"+
							ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.IT_MAY_BE_LOCKED_BY_ANOTHER_APPLICATION"),
							ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.EXTERNAL_DATA"), JOptionPane.ERROR_MESSAGE);
				} else {
					FileInputStream in = null;
					try {
						//create a new WB from a stream
						in = new FileInputStream(file);
						workbook = WorkbookFactory.create(in);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}
			} catch (Exception e) {
				// A failure while opening or reading, such as a file that cannot be opened, is printed
				// and reported in a dialog; the caller receives null.
				e.printStackTrace();
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), 
						file.toString()+"\n"+
						ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.CANNOT_READ_FILE")+"\n"+
						ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.THE_FILE_MAY_BE_IN_WRONG_FORMAT")+" "+
						ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.ONLY_EXCEL_97_AND_LATER_FORMATS_ARE_SUPPORTED"),
						ExternalDataPlugin.getInstance().getResources().getString("ExcelDataPanel.EXTERNAL_DATA"), JOptionPane.ERROR_MESSAGE);
			}			
		}
		return workbook;
	}
}
