package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.PropertyValueAndInheritance;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a property set tab: each row is a property with its inheritance, shown by name and
 * by value. The caller's list is kept itself, so the rows follow its order.
 */
@ExtensionInterface
final class InfoViewTableModel
    extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private final List<PropertyValueAndInheritance> rows;

    @SuppressWarnings("unchecked")
    InfoViewTableModel(List<?> rows)
    {
        this.rows = (List<PropertyValueAndInheritance>) rows;
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    /**
     * Both columns hold the row's object; the renderers show its name and its value.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return rows.get(rowIndex);
    }

    @Override
    public String getColumnName(int column)
    {
        return ComponentViewerPlugin.getInstance().getResources().getString(
            column == ComponentViewTableModel.NAME_COLUMN ? "ComponentViewTableModel.PROPERTY_COLUMN"
                : "ComponentViewTableModel.VALUE_COLUMN");
    }
}
