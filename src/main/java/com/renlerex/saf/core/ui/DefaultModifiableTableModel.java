package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A {@link DefaultTableModel} whose rows a {@link SafTable} can add, remove and move.
 */
@ExtensionInterface
public class DefaultModifiableTableModel extends DefaultTableModel implements ModifiableTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * A model with the given number of columns and no rows.
     */
    public DefaultModifiableTableModel(int columnCount)
    {
        super(0, columnCount);
    }

    @Override
    public void addRow(int row, Vector<Object> rowData)
    {
        insertRow(row, rowData);
    }

    @Override
    public void moveRows(int[] rows, int offset)
    {
        for (int k = 0; k < rows.length; k++)
        {
            int row = (offset < 0) ? rows[k] : rows[rows.length - 1 - k];
            if (row + offset >= 0 && row + offset < getRowCount())
            {
                moveRow(row, row, row + offset);
            }
        }
    }
}
