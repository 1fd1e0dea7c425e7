package com.renlerex.smc.api.checking;

import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.PropertyReference;

/**
 * Gives the values of the parameters of the rule being checked, by parameter id.
 */
public interface ParameterService
{
    String getString(String key);

    boolean getBoolean(String key);

    IntColor getColor(String key);

    int getInt(String key);

    double getDouble(String key);

    ParameterTable getTable(String key);

    EntityFilter getFilter(String key);

    PropertyReference getPropertyReference(String key);
}
