package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * A table model whose rows a {@link SafTable} can add, remove and move.
 */
@ExtensionInterface
public interface ModifiableTableModel extends TableModel
{
    /**
     * Inserts a row.
     *
     * @param row the index of the new row
     * @param rowData the values of its columns
     */
    void addRow(int row, Vector<Object> rowData);

    void removeRow(int row);

    /**
     * Moves the rows by the offset, for example -1 moves each of them one row up. By default the
     * values are swapped cell by cell with the row they move over.
     *
     * @param rows the rows, in ascending order
     * @param offset -1 or +1
     */
    default void moveRows(int[] rows, int offset)
    {
        int count = rows.length;
        for (int k = 0; k < count; k++)
        {
            int row = (offset < 0) ? rows[k] : rows[count - 1 - k];
            int target = row + offset;
            if (target < 0 || target >= getRowCount())
            {
                continue;
            }
            for (int column = 0; column < getColumnCount(); column++)
            {
                Object value = getValueAt(row, column);
                setValueAt(getValueAt(target, column), row, column);
                setValueAt(value, target, column);
            }
        }
    }
}
