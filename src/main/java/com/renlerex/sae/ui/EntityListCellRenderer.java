/*
 * Shows entities, models and entity classes in list cells with the same text EntityCellRenderer
 * gives table cells, by passing each value through its displayValue before the default list
 * rendering.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer that shows entities as {@link EntityCellRenderer} does.
 */
@ExtensionInterface
public class EntityListCellRenderer extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
        return super.getListCellRendererComponent(list, EntityCellRenderer.displayValue(value), index,
            isSelected, cellHasFocus);
    }
}
