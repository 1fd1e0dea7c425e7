package com.renlerex.ifc.ifc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the generated enumeration types. Each literal is a public static final field of the
 * enumeration class, named as the literal and holding it as its key.
 */
public class ENUMERATION extends SuperRoot implements EXPRESS_SIMPLE
{
    private final String key;

    protected ENUMERATION(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String getStringValue()
    {
        return key;
    }

    @Override
    public List getAllAttributes()
    {
        List values = new ArrayList(1);
        values.add(key);
        return values;
    }

    /**
     * Returns the literal of the enumeration class with the given name (the STEP text between the
     * dots, any case), or null when the class has no such literal.
     */
    public static ENUMERATION getEnum(Class<?> enumeration, String value)
    {
        if (enumeration == null || value == null) {
            return null;
        }
        try {
            Field field = enumeration.getField(value.trim().toUpperCase());
            if (Modifier.isStatic(field.getModifiers()) && enumeration.isAssignableFrom(field.getType())) {
                return (ENUMERATION) field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not a literal of this enumeration
        }
        return null;
    }
}
