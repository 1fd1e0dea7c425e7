package com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits the type filter of a rule table row as text: the type name, and for spaces the number,
 * type and name separated by ';'. The class of the row is read from the given column.
 */
@ExtensionInterface
public class TypeCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;

    private final int classColumn;

    private Object rowClass;

    /**
     * @param classColumn the column holding the component class of a row
     */
    public TypeCellEditor(int classColumn)
    {
        super(new JTextField());
        this.classColumn = classColumn;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
        int column)
    {
        rowClass = table.getModel().getValueAt(table.convertRowIndexToModel(row), classColumn);
        String text = "";
        if (value instanceof SpaceTypeFilter) {
            SpaceTypeFilter filter = (SpaceTypeFilter) value;
            text = nonNull(filter.getNumber()) + ";" + nonNull(filter.getTargetType()) + ";" + nonNull(filter.getName());
        }
        else if (value != null) {
            text = value.toString();
        }
        return super.getTableCellEditorComponent(table, text, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue()
    {
        String text = ((String) super.getCellEditorValue()).trim();
        if (text.isEmpty()) {
            return null;
        }
        if (rowClass == SSpace.class) {
            String[] parts = text.split(";", -1);
            if (parts.length == 3) {
                return new SpaceTypeFilter(emptyToNull(parts[0]), emptyToNull(parts[1]), emptyToNull(parts[2]));
            }
            return new SpaceTypeFilter(null, text, null);
        }
        return new DefaultTypeFilter(text);
    }

    private static String nonNull(String text)
    {
        return text == null ? "" : text;
    }

    private static String emptyToNull(String text)
    {
        text = text.trim();
        return text.isEmpty() ? null : text;
    }
}
