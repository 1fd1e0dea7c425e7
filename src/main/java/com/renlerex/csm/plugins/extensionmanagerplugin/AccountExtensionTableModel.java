package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The open SREs: their names (editable) and a column for the missing-file flag.
 */
@ExtensionInterface
public class AccountExtensionTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    public static final int NAME_COLUMN = 0;
    public static final int FLAG_COLUMN = 1;

    private final List<SRE> sres = new ArrayList<>();

    @Override
    public int getRowCount()
    {
        return sres.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int column)
    {
        return column == NAME_COLUMN ? ExtensionManagerPlugin.getInstance().getString("AccountExtensionView.NameColumn")
            : "";
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return column == NAME_COLUMN ? sres.get(row).getSreName() : null;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column == NAME_COLUMN;
    }

    /**
     * Renames the SRE; a blank name is ignored.
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        String name = value == null ? "" : value.toString().trim();
        SRE sre = sres.get(row);
        if (column == NAME_COLUMN && !name.isEmpty() && !name.equals(sre.getSreName()))
        {
            sre.setSreName(name);
            sre.setModified(true);
            fireTableCellUpdated(row, column);
            ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
            plugin.firePlugInStateChangedEvent(new SREPluginStateChangedEvent(this, plugin,
                SREPluginStateChangedEvent.Type.SRENameChanged, sre));
        }
    }

    /**
     * @return the SRE of the row, or null for a row that does not exist
     */
    public Object getSelectedObject(int row)
    {
        return row >= 0 && row < sres.size() ? sres.get(row) : null;
    }

    /**
     * @return the row of the added SRE (an SRE already listed is not added again)
     */
    public int addSRE(SRE sre)
    {
        int row = sres.indexOf(sre);
        if (row < 0)
        {
            sres.add(sre);
            row = sres.size() - 1;
            fireTableRowsInserted(row, row);
        }
        return row;
    }

    /**
     * @return the row the SRE had, or -1 when it was not listed
     */
    public int removeSRE(SRE sre)
    {
        int row = sres.indexOf(sre);
        if (row >= 0)
        {
            sres.remove(row);
            fireTableRowsDeleted(row, row);
        }
        return row;
    }

    public List<SRE> getSres()
    {
        return new ArrayList<>(sres);
    }
}
