package com.renlerex.constraints.construction;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the window sides "top" and "bottom" as localized labels. Other values are shown unchanged.
 */
class SideComboBoxRenderer
    extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
        if (value instanceof String)
        {
            value = ConstraintUtils.getLocalizedString("Side." + ((String) value).replace(' ', '_'));
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
