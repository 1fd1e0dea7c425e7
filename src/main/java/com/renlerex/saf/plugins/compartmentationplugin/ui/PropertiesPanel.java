package com.renlerex.saf.plugins.compartmentationplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JPanel;

/**
 * A panel that edits the properties of the compartments selected in the compartmentation view:
 * {@link #setProperties} hands it the compartments, {@link #init} shows their values and
 * {@link #commit} writes the edited values back.
 */
@ExtensionInterface
public abstract class PropertiesPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    protected PropertiesPanel()
    {
        super(new GridBagLayout());
    }

    /** @param compartments the compartments whose properties are edited */
    public abstract void setProperties(Collection compartments);

    /** Shows the values of the properties. */
    public abstract void init();

    /** Writes the edited values to the properties. */
    public abstract void commit();
}
