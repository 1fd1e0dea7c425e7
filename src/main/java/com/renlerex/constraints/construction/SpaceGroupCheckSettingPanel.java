package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.BooleanParameterSettingPanel;
import com.renlerex.sae.renlerex.construction.SSpace;

import javax.swing.table.TableModel;

/**
 * The check box of the "check space groups" parameter. It is enabled only while a row of the
 * component table names spaces in the given column, and follows the table's changes.
 */
class SpaceGroupCheckSettingPanel
    extends BooleanParameterSettingPanel
{
    private static final long serialVersionUID = 1L;

    private final TableModel table;
    private final int componentColumn;

    SpaceGroupCheckSettingPanel(BooleanParameter parameter, TableModel table, int componentColumn)
    {
        super(parameter);
        this.table = table;
        this.componentColumn = componentColumn;
        table.addTableModelListener(e -> setEnabled(hasSpaceRow()));
        setEnabled(hasSpaceRow());
    }

    private boolean hasSpaceRow()
    {
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (SSpace.class.equals(table.getValueAt(row, componentColumn)))
            {
                return true;
            }
        }
        return false;
    }
}
