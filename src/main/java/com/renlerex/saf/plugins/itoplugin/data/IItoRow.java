package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A row of an information takeoff table, whose values are read by column name.
 */
@ExtensionInterface
public interface IItoRow
{
    /**
     * @param name the name of the column
     * @return the value of the column, or null if the table has no such column
     */
    Object getValue(String name);
}
