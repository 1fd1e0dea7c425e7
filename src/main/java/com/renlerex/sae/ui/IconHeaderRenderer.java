/*
 * Renders a table header cell either as a centred icon, with the column name moved into the tool
 * tip, or as the plain name when no icon was given. One label instance is returned for every
 * header cell, so each call sets icon, text and tool tip anew before returning itself.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of a column header that shows an icon in place of the column name, which becomes the
 * tool tip; without an icon the name is shown.
 */
@ExtensionInterface
public class IconHeaderRenderer extends JLabel implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private final JTableHeader header;

    private final Icon icon;

    public IconHeaderRenderer(JTableHeader header, Icon icon)
    {
        this.header = header;
        this.icon = icon;
        setHorizontalAlignment(SwingConstants.CENTER);
        // The border comes from the look and feel, and the label stays transparent so the header's
        // own background shows behind it.
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setOpaque(false);
    }

    public JTableHeader getHeader()
    {
        return header;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        String name = (value != null) ? value.toString() : "";
        if (icon != null)
        {
            setIcon(icon);
            setText(null);
            // An empty name gives a null tool tip, so no empty tip pops up.
            setToolTipText(name.isEmpty() ? null : name);
        }
        else
        {
            setIcon(null);
            setText(name);
            setToolTipText(null);
        }
        if (header != null)
        {
            setFont(header.getFont());
            setForeground(header.getForeground());
        }
        return this;
    }
}
