package com.renlerex.smc.api.checking;

/**
 * Used for adding tabular parameters to {@linkplain Result results}. Tabular column definitions
 * must be provided with {@link com.renlerex.smc.api.checking.CheckingExtension#getParameterDefs()}.
 */
public interface ParameterTable
{
	/**
	 * Gets the number of rows.
	 * 
	 * @return the number of rows
	 */
	int getRowCount();

	/**
	 * Gets the number of columns.
	 * <p>
	 * The number of columns is the same for all rows. The columns are pre-defined in
	 * {@link com.renlerex.smc.api.checking.CheckingExtension#getParameterDefs()} using
	 * {@link com.renlerex.smc.api.checking.ParameterDef}.
	 * </p>
	 * 
	 * @return the number of columns
	 */
	int getColumnCount();

	/**
	 * Gets the value for a specified row and column.
	 * <p>
	 * The Values are saved using valid data types such as boolean, string, double, float, long,
	 * int, short and byte. Real values are usually represented as double.
	 * </p>
	 * 
	 * @param row the row index
	 * @param column the column index
	 * @return the value for the specified row and column
	 */
	Object getValueAt(int row, int column);

}
