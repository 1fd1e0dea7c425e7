package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.AccountExtensionTableModel;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A Renderer for rendering the flag with resources having missing resource files/paths.
 *
 * The method getTableCellRendererComponent decides whether the flag is shown on the base table cell (whose value is null).
 */
@ExtensionInterface
final class MissingLinkRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * Red triangle to be shown.
     */
    private final ImageIcon redTriangleIcon = loadIcon(ExtensionManagerPlugin.getInstance().getString("ExtensionManager.MissingLink.RedTriangle"));


    public MissingLinkRenderer()
    {

    }

    /**
     * Loads an icon from the resource folder.
     *
     * @param path the image path, relative to this class.
     *
     * @return the corresponding icon if found, <code>null</code> otherwise.
     */
    private ImageIcon loadIcon(String path)
    {
        URL url = getClass().getResource(path);

        // check that the resource exists
        if (url != null)
        {
            return new ImageIcon(url);
        }
        return null;
    }

    /**
     * Call super( Label) and place the icons accordingly.
     *
     * @return The Renderer component containing the labels and its texts.
     */
    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // The table's model must be an AccountExtensionTableModel, or this cast throws.
        AccountExtensionTableModel model = ((AccountExtensionTableModel)table.getModel());

        // The model's object for the row must be an SRE or null. A null row never gets the flag.
        SRE sre = (SRE) model.getSelectedObject(row);
        if (sre != null && (sre.hasMissingFiles() || sre.hasBrokenLinks()))
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            setIcon(redTriangleIcon);
        }
        else
        {
            setIcon(null);
        }
        // Passing null as the value makes the base renderer show no text, so the cell shows only
        // the icon set above.
        return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
    }
}
