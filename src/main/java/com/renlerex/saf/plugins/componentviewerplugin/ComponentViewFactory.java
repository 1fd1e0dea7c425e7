package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.Property;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JPanel;

/**
 * Builds the component viewer's view of an object: its tabs of properties, quantities,
 * relations and so on.
 */
@ExtensionInterface
public interface ComponentViewFactory
{
    /**
     * @return the panel the views are built in
     */
    JPanel getPanel();

    /**
     * @return the quantity properties of the component
     */
    Property<?>[] getQuantityProperties(IComponent component);

    /**
     * Shows the object.
     */
    void createView(IObject object);

    /**
     * Shows the object, adding it to the object history.
     *
     * @param expandInTree whether the object is to be shown expanded in the tree
     */
    void createView(IObject object, boolean expandInTree);

    /**
     * Shows the object and selects the tab whose title the resource key names.
     */
    void createView(IObject object, boolean expandInTree, String tabName);

    /**
     * Shows nothing.
     */
    void clearView();
}
