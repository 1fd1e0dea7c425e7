package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the selected cells of a table to the clipboard as tab separated text (Ctrl+C), which
 * spreadsheets read, and optionally pastes such text into the table (Ctrl+V) from the selected
 * cell on.
 */
@ExtensionInterface
public class ExcelAdapter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelAdapter.class);

    private final JTable table;

    private final boolean copyHeaders;

    /**
     * @param table the table
     * @param pasteEnabled whether text can be pasted into the table
     * @param copyHeaders whether the column names are copied as the first row
     */
    public ExcelAdapter(JTable table, boolean pasteEnabled, boolean copyHeaders)
    {
        this.table = table;
        this.copyHeaders = copyHeaders;
        table.registerKeyboardAction(new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                copy();
            }
        }, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
            JComponent.WHEN_FOCUSED);
        if (pasteEnabled)
        {
            table.registerKeyboardAction(new AbstractAction()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    paste();
                }
            }, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                JComponent.WHEN_FOCUSED);
        }
    }

    public JTable getTable()
    {
        return table;
    }

    /**
     * The text copied for a cell, in model coordinates of the view's row and column.
     */
    protected String getValue(int row, int column)
    {
        Object value = table.getValueAt(row, column);
        return (value != null) ? value.toString() : "";
    }

    /**
     * Copies the selected rows and columns to the system clipboard.
     */
    public void copy()
    {
        int[] rows = table.getSelectedRows();
        int[] columns = table.getSelectedColumns();
        if (rows.length == 0 || columns.length == 0)
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (copyHeaders)
        {
            for (int c = 0; c < columns.length; c++)
            {
                sb.append(c > 0 ? "\t" : "").append(table.getColumnName(columns[c]));
            }
            sb.append('\n');
        }
        for (int row : rows)
        {
            for (int c = 0; c < columns.length; c++)
            {
                String value = getValue(row, columns[c]).replace('\t', ' ').replace('\n', ' ');
                sb.append(c > 0 ? "\t" : "").append(value);
            }
            sb.append('\n');
        }
        StringSelection selection = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Pastes tab separated text from the system clipboard into the editable cells, starting at
     * the selected cell.
     */
    public void paste()
    {
        int startRow = Math.max(0, table.getSelectedRow());
        int startColumn = Math.max(0, table.getSelectedColumn());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String text;
        try
        {
            text = (String) clipboard.getData(DataFlavor.stringFlavor);
        }
        catch (UnsupportedFlavorException | IOException e)
        {
            LOGGER.warn("Nothing to paste", e);
            return;
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length && startRow + i < table.getRowCount(); i++)
        {
            String[] cells = lines[i].split("\t", -1);
            for (int j = 0; j < cells.length && startColumn + j < table.getColumnCount(); j++)
            {
                if (table.isCellEditable(startRow + i, startColumn + j))
                {
                    table.setValueAt(cells[j], startRow + i, startColumn + j);
                }
            }
        }
    }
}
