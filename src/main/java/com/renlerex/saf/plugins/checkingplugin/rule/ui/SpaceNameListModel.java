package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SpaceNameListModel extends AbstractComboBoxPanelModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns the class of components to get names from.
     *
     * @return   Class of components to get names from.
     */
    @Override
    protected Class getInfoClass()
    {
        // The combo box lists values taken from SSpace components only, so the cast in
        // getInfoValue relies on this class.
        return SSpace.class;
    }

    /**
     * Returns the name of given space.
     *
     * @param spaceObj Space object to get value from.
     *
     * @return   String Space name.
     */
    @Override
    protected Object getInfoValue(Object spaceObj)
    {
        SSpace space = (SSpace) spaceObj;
        // This returns the string value of the space's name attribute.
        return space.name.getStringValue();
    }
}
