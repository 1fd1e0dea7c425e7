/*
 * Presents a table parameter as a ParameterTable: row and column counts come from its table model,
 * while cell values are read through the parameter's own getValueAt.
 */
package com.renlerex.smc.api.impl.checking;

import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Implementation of ParameterTable.
 */
@ExtensionInterface
public class SMCParameterTable implements ParameterTable
{
    private final TableParameter tableParameter;

    public SMCParameterTable(TableParameter tableParameter)
    {
        this.tableParameter = tableParameter;
    }

    public int getRowCount()
    {
        return tableParameter.getTableModel().getRowCount();
    }

    public int getColumnCount()
    {
        return tableParameter.getTableModel().getColumnCount();
    }

    /**
     * Indexes are passed through unchecked; their valid range follows from getRowCount and
     * getColumnCount.
     */
    public Object getValueAt(int row, int column)
    {
        return tableParameter.getValueAt(row, column);
    }
}
