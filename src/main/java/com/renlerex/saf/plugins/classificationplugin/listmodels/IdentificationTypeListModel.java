/*
 * Supplies the values of one identification type to a combo box model. The class of components to
 * list comes from the InfoClassGetter, and each component's value is read as a string through the
 * identification type.
 */
package com.renlerex.saf.plugins.classificationplugin.listmodels;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Lists the values one identification (name, type, number …) has on the components of the
 * class that an {@link InfoClassGetter} tells.
 */
@ExtensionInterface
public class IdentificationTypeListModel extends AbstractComboBoxPanelModel
{
    private static final long serialVersionUID = 1L;

    private final InfoClassGetter infoClassGetter;

    private final IdentificationType type;

    public IdentificationTypeListModel(InfoClassGetter infoClassGetter, IdentificationType type)
    {
        this.infoClassGetter = infoClassGetter;
        this.type = type;
    }

    @Override
    protected Class getInfoClass()
    {
        // The getter is asked on each call, so the result follows whatever class it reports at
        // that moment.
        return infoClassGetter.getInfoClass();
    }

    @Override
    protected Object getInfoValue(Object entity)
    {
        String value = type.getStringValue((Entity) entity);
        // Empty strings become null, so an empty identification and a missing one give the same
        // value.
        return value == null || value.isEmpty() ? null : value;
    }
}
