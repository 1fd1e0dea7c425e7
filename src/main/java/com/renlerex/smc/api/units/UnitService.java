package com.renlerex.smc.api.units;

import com.renlerex.smc.api.model.PropertyType;

import java.text.Format;
import java.text.ParseException;
import java.util.Set;

/**
 * Formats and parses values with the units the user has chosen. Values are in metres.
 */
public interface UnitService
{
    String format(PropertyType type, Object value);

    Format getFormat(PropertyType type);

    Set<String> getUnitsOfType(PropertyType type);

    Object parse(PropertyType type, String source) throws ParseException;
}
