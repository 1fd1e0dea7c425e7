package com.renlerex.constraints.construction;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the space group options ("ignore groups", "check groups", "only groups") as localized labels. Other values are shown unchanged.
 */
class SpaceGroupCheckComboBoxRenderer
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
            value = ConstraintUtils.getLocalizedString("SpaceGroupCheck." + ((String) value).replace(' ', '_'));
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
