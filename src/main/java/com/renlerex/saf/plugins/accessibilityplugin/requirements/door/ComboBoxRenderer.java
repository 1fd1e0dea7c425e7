package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the items of the narrow combo boxes of the door editors, with the whole text as the
 * tool tip, since a fixed width may cut it.
 */
class ComboBoxRenderer
    extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setToolTipText(value != null ? value.toString() : null);
        return this;
    }
}
