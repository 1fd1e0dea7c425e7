package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer of files: the name of the file, or its whole path; the path is the tool tip.
 */
@ExtensionInterface
public class FileNameTableCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private final boolean showPath;

    /**
     * @param showPath true to show the whole path, false to show the file name only
     */
    public FileNameTableCellRenderer(boolean showPath)
    {
        this.showPath = showPath;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        Object text = value;
        String toolTip = null;
        if (value instanceof File)
        {
            File file = (File) value;
            text = showPath ? file.getPath() : file.getName();
            toolTip = file.getAbsolutePath();
        }
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        setToolTipText(toolTip);
        return this;
    }
}
