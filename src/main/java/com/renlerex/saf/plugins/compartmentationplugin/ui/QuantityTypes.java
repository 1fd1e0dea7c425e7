package com.renlerex.saf.plugins.compartmentationplugin.ui;

import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;

/**
 * The quantity fields of the components that a quantity column can show, by the names of the
 * component properties, and their localized names.
 */
@ExtensionInterface
public final class QuantityTypes
{
    private static final String[] VALUES = { "area", "grossArea", "bottomArea", "areaOfDoors",
        "areaOfWindows", "areaOfOpenings", "volume", "length", "height", "thickness", "perimeter" };

    private QuantityTypes()
    {
    }

    /** @return the names of the quantity fields */
    public static String[] getValues()
    {
        return VALUES.clone();
    }

    /** @return the localized name of the quantity field, or the name itself when it has none */
    public static String getLocalizedName(String name)
    {
        try {
            return CompartmentationPlugin.getInstance().getResources().getString("QuantityTypes." + name);
        }
        catch (MissingResourceException e) {
            return name;
        }
    }
}
