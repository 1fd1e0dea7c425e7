package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/**
 * Edits the mark column of the issue list: a click on the cell marks an unmarked issue and
 * unmarks a marked one.
 */
@ExtensionInterface
public class MarkColumnEditor extends AbstractCellEditor implements TableCellEditor
{
    private static final long serialVersionUID = 1L;

    private final JLabel label = new JLabel("", SwingConstants.CENTER);

    private boolean marked;

    @Override
    public boolean isCellEditable(EventObject event)
    {
        return !(event instanceof MouseEvent) || ((MouseEvent) event).getClickCount() == 1;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column)
    {
        marked = !Boolean.TRUE.equals(value);
        label.setIcon(marked ? MarkColumnRenderer.FLAG_ICON : null);
        return label;
    }

    @Override
    public boolean shouldSelectCell(EventObject event)
    {
        // The toggle is done as soon as the cell is clicked.
        fireEditingStopped();
        return true;
    }

    @Override
    public Object getCellEditorValue()
    {
        return Boolean.valueOf(marked);
    }
}
