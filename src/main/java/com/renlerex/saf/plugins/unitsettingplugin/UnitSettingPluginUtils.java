/*
 * Rounds doubles to a given count of decimal places, with halves rounded away from zero.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class UnitSettingPluginUtils
{
    public static double round(double value, int places)
    {
        double base = 10.;

        if(places < 0) {
            base = 0.1;
            places = -places;
        }

        double finalNum = 1.;

        for(int i = 0; i < places; i++) {
            finalNum *= base;
        }

        // For example, round(3.14159, 2) gives round(314.159) / 100 = 3.14.
        return UnitSettingPluginUtils.round(value * finalNum) / finalNum;
    }


    public static double round(double unrounded)
    {
        return unrounded < 0 ? -Math.floor(-unrounded + 0.5) : Math.floor(unrounded + 0.5);
    }
}
