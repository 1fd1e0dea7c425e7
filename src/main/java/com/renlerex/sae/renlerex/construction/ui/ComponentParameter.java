package com.renlerex.sae.renlerex.construction.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A parameter that chooses one component class from a list, shown with the localized class
 * names and class icons.
 */
@ExtensionInterface
public class ComponentParameter extends EnumerationParameter
{
    static final long serialVersionUID = -6410316021744359208L;

    /**
     * @param classes the component classes to choose from; the list is used as it is, so classes
     *        added to it later can be chosen too
     */
    public ComponentParameter(String name, LocalizedString displayName, LocalizedString description,
        Vector classes, Constraint rule)
    {
        super(name, displayName, description, classes);
        setRule(rule);
        setRenderer(new ClassRenderer());
    }

    /**
     * Shows a class by its localized name and icon.
     */
    private static final class ClassRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private final ItemTreeCellRenderer iconRenderer = new ItemTreeCellRenderer();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof Class) {
                super.getListCellRendererComponent(list, SEntity.getLocalizedClassName((Class<?>) value), index,
                    isSelected, cellHasFocus);
                setIcon(iconRenderer.getLeafIcon((Class<?>) value));
                return this;
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
