package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Data read from a DWG file for one object, converted into the model by a
 * {@link DwgIntegration}.
 */
@ExtensionInterface
public abstract class DwgEntity
{
    private final String id;

    protected DwgEntity(String id)
    {
        this.id = id;
    }

    /**
     * @return the id under which the converted model entity is registered
     */
    public String getId()
    {
        return id;
    }

    /**
     * Creates or updates the model entity of this data.
     *
     * @param converter the integration that imports the file
     * @return false if the data could not be converted
     */
    public abstract boolean convert(DwgIntegration converter);
}
