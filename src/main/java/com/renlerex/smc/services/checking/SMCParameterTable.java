package com.renlerex.smc.services.checking;

import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * {@link ParameterTable} implementation for Renlerex Model Checker.
 *
 */
@ExtensionInterface
public class SMCParameterTable implements ParameterTable
{
    /**
     * Row and column counts come from the table model, but cell values are read through the
     * parameter itself.
     */
    private final TableParameter tableParameter;

    /**
     * Construct a table with the table parameter from SMC.
     *
     * @param tableParameter
     *            table parameter
     */
    public SMCParameterTable(TableParameter tableParameter)
    {
        this.tableParameter = tableParameter;
    }

    @Override
    public int getRowCount()
    {
        return tableParameter.getTableModel().getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return tableParameter.getTableModel().getColumnCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Indices are passed through unchecked, so range handling is left to the parameter.
        return tableParameter.getValueAt(rowIndex, columnIndex);
    }
}
