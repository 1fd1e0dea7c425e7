package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.plugins.classificationplugin.DateConstraints;
import com.renlerex.saf.plugins.classificationplugin.PropertyClassificationColumn;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Text editor of a rule value of a date property column, e.g. "&gt;=10" or "1..5". Editing
 * ends only on a valid constraint, "*" or an empty text; the value is kept as text.
 */
@ExtensionInterface
public class DateConstraintCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;

    private final PropertyClassificationColumn column;

    public DateConstraintCellEditor(PropertyClassificationColumn column)
    {
        super(new JTextField());
        this.column = column;
    }

    @Override
    public boolean stopCellEditing()
    {
        String text = ((String) super.getCellEditorValue()).trim();
        JTextField field = (JTextField) getComponent();
        if (!text.isEmpty() && !"*".equals(text) && DateConstraints.parse(text) == null) {
            field.setBorder(BorderFactory.createLineBorder(Color.RED));
            return false;
        }
        field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue()
    {
        String text = ((String) super.getCellEditorValue()).trim();
        return text.isEmpty() ? "*" : text;
    }
}
