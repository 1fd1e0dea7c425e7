package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SpaceTypeListModel extends AbstractComboBoxPanelModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns the class of components to get types from.
     *
     * @return   Class of components to get types from.
     */
    @Override
    protected Class getInfoClass()
    {
        return SSpace.class;
    }

    /**
     * Returns the type of given space, taken from its type object when the space has none.
     *
     * @param spaceObj Space object to get value from.
     *
     * @return   String Space type.
     */
    @Override
    protected Object getInfoValue(Object spaceObj)
    {
        SSpace space = (SSpace) spaceObj;
        return space.getType(true);
    }
}
