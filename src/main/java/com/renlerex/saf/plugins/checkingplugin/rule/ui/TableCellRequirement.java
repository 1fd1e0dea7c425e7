/*
 * An immutable, serializable record of one requirement for a table cell: a type tag taken from the
 * string constants below, a resource key that names it, and a value. The two copy constructors
 * keep the type and key of an existing requirement while reusing or replacing its value. Every
 * constructor goes through the three-argument one, so every value is normalized the same way.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

@ExtensionInterface
public class TableCellRequirement implements Serializable
{
    /**
     * The dialog compares these tags with equals to choose an editor, so they must match the type
     * strings stored in requirements exactly.
     */
    public static final String STRING = "STRING";
    public static final String BOOLEAN = "BOOLEAN";
    public static final String LENGTH = "LENGTH";
    public static final String AREA = "AREA";
    public static final String VOLUME = "VOLUME";
    public static final String SPACE_TYPE = "SPACE_TYPE";
    public static final String SPACE_NAME = "SPACE_NAME";
    public static final String SPACE_NUMBER = "SPACE_NUMBER";
    public static final String SPACE_USAGE = "SPACE_USAGE";

    private static final long serialVersionUID = 8485655027769958446L;
    final String nameKey;
    final Serializable value;
    final String type;

    public TableCellRequirement(TableCellRequirement orig)
    {
        this(orig.type, orig.nameKey, orig.value);
    }

    public TableCellRequirement(TableCellRequirement orig, Serializable value)
    {
        // The replacement value is normalized like any other, so passing a blank string here
        // stores null.
        this(orig.type, orig.nameKey, value);
    }

    public TableCellRequirement(String t, String name, Serializable val)
    {
        type = t;
        nameKey = name;

        // Save strings trimmed, and store null when the trimmed string is empty
        if (val instanceof String)
        {
            // Example: "  A1 " is stored as "A1", and "   " trims to length 0 and is stored as
            // null, so a blank entry reads as no value.
            val = ((String) val).trim();
            if (((String) val).length() == 0)
                val = null;
        }

        value = val;
    }

    public Serializable getValue()
    {
        return value;
    }

    public String getNameKey()
    {
        return nameKey;
    }

    public String getType()
    {
        return type;
    }
}
