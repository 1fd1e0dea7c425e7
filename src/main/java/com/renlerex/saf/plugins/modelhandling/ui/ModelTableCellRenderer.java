/*
 * Draws a model cell as its display name, and shows the plugin's icon for the model's file plus
 * the file's absolute path as the tooltip.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a model in a table cell by its display name, with the plugin's icon and the model's file
 * as tooltip.
 *
 * @param <T> model type
 */
@ExtensionInterface
public class ModelTableCellRenderer<T extends IModel> extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private final ModelHandlingPlugin<T> plugin;

    public ModelTableCellRenderer(ModelHandlingPlugin<T> plugin)
    {
        this.plugin = plugin;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        String text = value instanceof IModel ? ((IModel) value).getDisplayName() : String.valueOf(value);
        // The icon and tooltip are set after super on every call, and null clears them. This
        // matters because the one renderer component is reused for every cell, and a cell with no
        // file must not keep the last cell's icon.
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // The unchecked cast assumes that every IModel in this table is of the plugin's model type
        // T.
        File file = value instanceof IModel ? plugin.getFile((T) value) : null;
        setIcon(file != null ? plugin.getRecentFileIcon(file) : null);
        setToolTipText(file != null ? file.getAbsolutePath() : null);
        return this;
    }
}
