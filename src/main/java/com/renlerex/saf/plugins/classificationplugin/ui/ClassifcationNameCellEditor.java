/*
 * Table cell editor that wraps a ClassificationTableCellEditorInterface and forwards the
 * component, editability, stop and cancel calls to it. It also fires its own editing events, so
 * listeners on this wrapper learn when editing ends. The value it returns is the inner editor's
 * value as trimmed text, with null turned into an empty string.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.plugins.classificationplugin.ClassificationColumn;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the name column of the rule table. It edits with the classification's name editor;
 * the rule columns are given so that the name can be checked against the row.
 */
@ExtensionInterface
class ClassifcationNameCellEditor extends AbstractCellEditor implements TableCellEditor
{
    private static final long serialVersionUID = 1L;

    private final List<ClassificationColumn> columns;

    private final ClassificationTableCellEditorInterface editor;

    ClassifcationNameCellEditor(List<ClassificationColumn> columns, ClassificationTableCellEditorInterface editor)
    {
        this.columns = columns;
        this.editor = editor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue()
    {
        Object value = editor.getCellEditorValue();
        // Trimming stores " A " as "A"; a null inner value becomes "" rather than null.
        return value == null ? "" : value.toString().trim();
    }

    @Override
    public boolean isCellEditable(EventObject event)
    {
        return editor.isCellEditable(event);
    }

    @Override
    public boolean stopCellEditing()
    {
        // The stop succeeds only when the inner editor accepts it, and only then are this
        // wrapper's listeners told, so a refused stop keeps the cell in editing.
        if (editor.stopCellEditing()) {
            fireEditingStopped();
            return true;
        }
        return false;
    }

    @Override
    public void cancelCellEditing()
    {
        // The inner editor is cancelled first, then this wrapper's listeners are notified.
        editor.cancelCellEditing();
        fireEditingCanceled();
    }
}
