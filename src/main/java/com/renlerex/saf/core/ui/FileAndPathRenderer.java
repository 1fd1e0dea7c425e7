/*
 * Renders a table cell by first unwrapping a StatefulResource. It then takes the name and location
 * from a Resource, takes the name and parent folder from a File, or uses toString for any other
 * value. The icon comes from the first registered filter that accepts the name. The same panel is
 * reconfigured and returned for every cell, so each call must reset every label property it uses.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer of files and resources: the name in bold above the folder, with the icon
 * registered for the filter that accepts the name.
 */
@ExtensionInterface
public class FileAndPathRenderer extends JPanel implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private final JLabel nameLabel = new JLabel();

    private final JLabel pathLabel = new JLabel();

    /**
     * The linked map keeps insertion order, so when several filters accept a name the earliest one
     * added wins. Adding an existing filter again replaces its icon but keeps its place.
     */
    private final Map<FileTypeFilter, Icon> icons = new LinkedHashMap<FileTypeFilter, Icon>();

    public FileAndPathRenderer()
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        add(nameLabel, BorderLayout.CENTER);
        add(pathLabel, BorderLayout.SOUTH);
    }

    /**
     * Shows the icon for the files that the filter accepts.
     */
    public void addIcon(FileTypeFilter filter, Icon icon)
    {
        icons.put(filter, icon);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
        Object item = (value instanceof StatefulResource) ? ((StatefulResource) value).getResource() : value;
        String name;
        String path;
        if (item instanceof Resource)
        {
            name = ((Resource) item).getName();
            path = ResourceUtils.getPrettyLocation((Resource) item);
        }
        else if (item instanceof File)
        {
            name = ((File) item).getName();
            // getParent returns null for a file with no parent folder, and the path label then
            // shows nothing.
            path = ((File) item).getParent();
        }
        else
        {
            // A null value gives empty text, so the cell stays blank.
            name = (item != null) ? item.toString() : "";
            path = "";
        }
        nameLabel.setText(name);
        pathLabel.setText(path);
        Icon icon = null;
        for (Map.Entry<FileTypeFilter, Icon> e : icons.entrySet())
        {
            // A null name never gets an icon.
            if (name != null && e.getKey().acceptName(name))
            {
                icon = e.getValue();
                break;
            }
        }
        // The icon is set even when it is null, so that an icon from a previously rendered cell
        // does not carry over.
        nameLabel.setIcon(icon);
        Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        Color foreground = isSelected ? table.getSelectionForeground() : table.getForeground();
        setBackground(background);
        nameLabel.setForeground(foreground);
        // Paths in unselected rows are grey to set them apart from the name, while selected rows
        // use the selection colour for both labels.
        pathLabel.setForeground(isSelected ? foreground : Color.GRAY);
        return this;
    }
}
