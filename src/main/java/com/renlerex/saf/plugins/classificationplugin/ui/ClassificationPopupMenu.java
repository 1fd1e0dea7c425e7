/*
 * Popup menu for the rule column headers of the classification settings table. show stores the
 * column under the mouse in columnIndex, and the rename, replace and move actions all work on that
 * stored index, so they act on the column the menu was last opened on. Items are enabled only
 * while the dialog is unlocked, and moves are limited to the range of rule columns. Renaming is
 * done by the table. Replacing opens a property chooser and reports any error text the table
 * returns.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Popup menu of a rule column header in the classification settings: rename, replace or move
 * the column under the mouse.
 */
@ExtensionInterface
class ClassificationPopupMenu extends JPopupMenu
{
    private static final long serialVersionUID = 1L;

    private final ClassificationSettingsDialog dialog;

    private final ClassificationSettingsDialog.ClassificationTable table;

    private final Classification classification;

    /**
     * -1 means no column yet. It is set by show and by renameColumn with a mouse event, and read
     * by every menu action.
     */
    private int columnIndex = -1;

    private final JMenuItem renameItem;

    private final JMenuItem replaceItem;

    private final JMenuItem leftItem;

    private final JMenuItem rightItem;

    ClassificationPopupMenu(ClassificationSettingsDialog dialog, ClassificationSettingsDialog.ClassificationTable table,
        Classification classification)
    {
        this.dialog = dialog;
        this.table = table;
        this.classification = classification;
        ClassificationPlugin plugin = ClassificationPlugin.getInstance();
        renameItem = add(plugin.getString("ClassificationPopupMenu.Rename"));
        // A null event makes renameColumn use the column stored by the last show.
        renameItem.addActionListener(e -> renameColumn(null));
        replaceItem = add(plugin.getString("ClassificationPopupMenu.Replace"));
        replaceItem.addActionListener(e -> replaceColumn());
        leftItem = add(plugin.getString("ClassificationPopupMenu.MoveLeft"));
        // A move swaps with the neighbouring column; show disables left on the first rule column
        // and right on the last, so both indices stay in range.
        leftItem.addActionListener(e -> table.swapColumns(columnIndex, columnIndex - 1));
        rightItem = add(plugin.getString("ClassificationPopupMenu.MoveRight"));
        rightItem.addActionListener(e -> table.swapColumns(columnIndex, columnIndex + 1));
    }

    /**
     * @return the column the menu was last opened on
     */
    int getColumnIndex()
    {
        return columnIndex;
    }

    /**
     * Shows the menu for the rule column under the mouse; other columns get no menu.
     */
    void show(MouseEvent event)
    {
        // The index is stored before the range check, so a click outside the rule columns still
        // overwrites the remembered column even though no menu appears.
        columnIndex = table.columnAtPoint(event.getPoint());
        int ruleColumns = classification.getClassificationColumns().size();
        // A click outside any column (-1) or on a column at or after the number of rule columns
        // gets no menu; with 3 rule columns only indices 0 to 2 show it.
        if (columnIndex < 0 || columnIndex >= ruleColumns) {
            return;
        }
        boolean editable = dialog.isUnLocked();
        renameItem.setEnabled(editable);
        replaceItem.setEnabled(editable);
        leftItem.setEnabled(editable && columnIndex > 0);
        // With 3 rule columns, index 0 can only move right and index 2 can only move left.
        rightItem.setEnabled(editable && columnIndex < ruleColumns - 1);
        show(event.getComponent(), event.getX(), event.getY());
    }

    /**
     * Asks for a new name of the column the event points at, or of the column the menu was
     * opened on.
     */
    void renameColumn(EventObject event)
    {
        // A mouse event picks its own column; any other event keeps the index stored by show.
        if (event instanceof MouseEvent) {
            columnIndex = table.columnAtPoint(((MouseEvent) event).getPoint());
        }
        List<ClassificationColumn> columns = classification.getClassificationColumns();
        if (columnIndex < 0 || columnIndex >= columns.size()) {
            return;
        }
        String name = (String) JOptionPane.showInputDialog(table,
            ClassificationPlugin.getInstance().getString("ClassificationPopupMenu.RenameMessage"),
            ClassificationPlugin.getInstance().getString("ClassificationPopupMenu.Rename"), JOptionPane.QUESTION_MESSAGE,
            null, null, columns.get(columnIndex).getName());
        // Cancel (null) and blank input change nothing; the name is trimmed before the rename.
        if (name != null && !name.trim().isEmpty()) {
            table.renameColumn(name.trim(), columnIndex);
        }
    }

    private void replaceColumn()
    {
        // This uses the columnIndex set by show, which opens the menu only on a valid rule column.
        ClassificationColumn old = classification.getClassificationColumns().get(columnIndex);
        ClassificationPropertyChooserDialog chooser = new ClassificationPropertyChooserDialog(
            ClassificationPlugin.getInstance().getString("ClassificationPopupMenu.Replace"), classification, old);
        chooser.prepare();
        chooser.setLocationRelativeTo(table);
        chooser.setVisible(true);
        // The column is replaced only after OK with a chosen column. A non-null result from the
        // table is error text, shown in the already-exists message.
        if (chooser.getButton() == OkCancelDialog.OK && chooser.getChosenColumn() != null) {
            String error = table.replaceColumn(old, chooser.getChosenColumn());
            if (error != null) {
                JOptionPane.showMessageDialog(table,
                    ClassificationPlugin.getInstance().getString("ClassificationPopupMenu.Already_exist", error));
            }
        }
    }
}
