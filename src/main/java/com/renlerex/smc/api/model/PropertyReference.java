package com.renlerex.smc.api.model;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Contains the name of the property set and the property within that set.
 */
@ExtensionInterface
public interface PropertyReference {

    /**
     * Gets the name of the property set that contains the property.
     *
     * @return the name of the property set
     */
    public String getPropertySetName();

    /**
     * Gets the name of the property.
     *
     * @return the name of the property
     */
    public String getPropertyName();
}
