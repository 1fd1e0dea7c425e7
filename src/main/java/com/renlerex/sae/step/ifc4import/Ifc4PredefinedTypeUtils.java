package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the PredefinedType of IFC4 type objects to the imported types.
 */
final class Ifc4PredefinedTypeUtils
{
    private static final Logger logger = LoggerFactory.getLogger(Ifc4PredefinedTypeUtils.class);

    private Ifc4PredefinedTypeUtils()
    {
    }

    /**
     * Each element and distribution type declares its own PredefinedType enumeration, so the
     * attribute is read by name. Type objects without one, or with none set, give null.
     */
    static void importPredefinedType(IFCTYPEOBJECT type, SType typeObject)
    {
        Object value = null;
        try {
            Method getter = type.getClass().getMethod("getPredefinedType");
            value = getter.invoke(type);
        }
        catch (NoSuchMethodException e) {
            // This kind of type object has no predefined type.
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            logger.warn("Cannot read the predefined type of {}", type.getClass().getSimpleName(), e);
        }
        typeObject.predefinedType.setValue(
            value instanceof ENUMERATION ? ((ENUMERATION) value).getStringValue() : null, true);
    }
}
