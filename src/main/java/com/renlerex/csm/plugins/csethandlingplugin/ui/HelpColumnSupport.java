/*
 * A Swing cell renderer that doubles as a table mouse listener. When rendering, it shows a
 * centered help icon for any non-null cell value instead of the value's text. On a left click on a
 * table, it opens the URL held in column 2 of the selected row in the browser. The same instance
 * has to be set as the column's renderer and also added to the table as a mouse listener for both
 * parts to take effect.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a help icon in non-empty cells and opens the help URL of column 2 on a left click.
 */
@ExtensionInterface
public final class HelpColumnSupport extends DefaultTableCellRenderer implements MouseListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once for the class and shared by every instance and every rendered cell.
     */
    private static final ImageIcon helpIcon = Icons.getIcon("/icons/file/help_16x16.png");

    public HelpColumnSupport()
    {
        setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
        // prepare cell for actual render
        setIcon(value != null ? helpIcon : null);
        // Passing null as the value means the superclass writes no text, so only the icon set
        // above appears.
        return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        if (SwingUtilities.isLeftMouseButton(e)) {
            Object source = e.getSource();
            if (source instanceof JTable) {
                JTable table = (JTable) source;
                // The cell is found from the selection, not the click point; with nothing selected
                // both indices are -1 and the column check fails.
                int selectedColumn = table.getSelectedColumn();
                int selectedRow = table.getSelectedRow();
                if (selectedColumn == 2) {
                    // The cast requires column 2 of the table to hold URL values.
                    URL value = (URL) table.getValueAt(selectedRow, 2);
                    if (value != null) {
                        try {
                            BrowserLauncher.openURL(value.toExternalForm());
                        } catch (IOException ie) {
                            // A failed browser launch is only printed, so the click has no other
                            // visible effect.
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The remaining MouseListener callbacks do nothing; only clicks are handled.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }
}
