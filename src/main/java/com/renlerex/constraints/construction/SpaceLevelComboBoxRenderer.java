/*
 * Renders list entries by replacing the exact keys "top" and "bottom" with localized labels,
 * English by default with Finnish added; every other value, including other strings, renders
 * unchanged.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class SpaceLevelComboBoxRenderer
    extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; the static block adds the Finnish text once, when the class loads.
     */
    private static LocalizedString bottomLevel = new LocalizedString("en", "Bottom");
    private static LocalizedString topLevel = new LocalizedString("en", "Top");
    static
    {
        bottomLevel.addValue("fi", "Lattiataso");
        topLevel.addValue("fi", "Katon taso");
    }

    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
        // Only exact lowercase matches are replaced; the null check is covered by instanceof.
        if (value != null && value instanceof String)
        {
            if (value.equals("top"))
                value = topLevel.getValue();
            else if (value.equals("bottom")) 
                value = bottomLevel.getValue();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
