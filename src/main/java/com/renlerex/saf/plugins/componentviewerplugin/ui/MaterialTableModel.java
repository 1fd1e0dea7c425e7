/*
 * Adapts a list of SMaterial objects to a Swing table, one row per material. Column 0 shows the
 * material's name, and an optional column 1 shows its thickness, formatted by the unit-setting
 * plugin's length format. Column headers come from the component viewer plugin's resource bundle.
 * They are loaded on the first construction and cached in a static array shared by every instance.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing materials by name, with an optional thickness column.
 */
@ExtensionInterface
public class MaterialTableModel extends AbstractTableModel
{
    /**
     * Shared by all instances and filled only once, so later instances reuse the first headers
     * loaded.
     */
    private static String[] columnNames = null;

    private final List materials;
    private final boolean showThickness;

    public MaterialTableModel(List materialList, boolean showThickness)
    {
        if (columnNames == null)
        {
            ComponentViewerPlugin plugin = ComponentViewerPlugin.getInstance();
            ResourceBundle res = plugin.getResources();
            columnNames = new String[] {
                res.getString("MaterialTableModel.NAME_COLUMN"),
                res.getString("MaterialTableModel.THICKNESS_COLUMN") };
        }

        this.showThickness = showThickness;
        // A null list becomes the immutable empty list, giving zero rows; a non-null list is
        // wrapped in a synchronized view over the caller's list, so changes to it show up as rows.
        this.materials = materialList != null ? Collections.synchronizedList(materialList)
                : Collections.EMPTY_LIST;
    }

    @Override
    public int getRowCount()
    {
        return materials.size();
    }

    @Override
    public int getColumnCount()
    {
        // Hiding thickness only shrinks the column count; both header names stay loaded.
        return showThickness ? 2 : 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Each element must be an SMaterial, or the cast throws ClassCastException.
        SMaterial material = (SMaterial) materials.get(rowIndex);
        String res = null;
        switch (columnIndex)
        {
        case 0:
            res = material.name.getStringValue();
            break;
        case 1:
            // Thickness is formatted on every call with the current length format, so a unit
            // change shows up on the next repaint.
            res = UnitSettingPlugin.getInstance().getLengthFormat().format(
                    material.thickness.getValue());
            break;
        }
        return res;
    }

    @Override
    public String getColumnName(int column)
    {
        return columnNames[column];
    }

}
