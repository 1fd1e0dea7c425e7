package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.AbstractPropertyChooserPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JLabel;

/**
 * Chooser panel for the component class column of a classification: it refers to no property,
 * the column holds the class of the components.
 */
@ExtensionInterface
public class ComponentPanel extends AbstractPropertyChooserPanel
{
    private static final long serialVersionUID = 1L;

    private final boolean current;

    /**
     * @param current whether the component column is the one being edited
     */
    public ComponentPanel(boolean current)
    {
        this.current = current;
        ClassificationPlugin plugin = ClassificationPlugin.getInstance();
        addField(plugin.getString("ComponentPanel.Component"),
            new JLabel(plugin.getString("ComponentPanel.Description")), true);
        setName(plugin.getString("ComponentPanel.Component"));
    }

    /**
     * @return null, since the column reads the component class
     */
    @Override
    public PropertyReference getPropertyReference()
    {
        return null;
    }

    @Override
    public boolean isCurrent()
    {
        return current;
    }
}
