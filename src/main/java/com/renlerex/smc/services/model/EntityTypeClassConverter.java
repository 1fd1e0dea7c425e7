package com.renlerex.smc.services.model;

import com.renlerex.sae.redox.Entity;
import com.renlerex.smc.api.model.EntityType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Converts between the model's entity classes and their type names. A model class is named as
 * its type with an "S" prefix, for example SWall for Wall, in one of the model packages.
 */
@ExtensionInterface
public final class EntityTypeClassConverter
{
    private static final String[] MODEL_PACKAGES = {
        "com.renlerex.sae.renlerex.construction.",
        "com.renlerex.sae.renlerex.construction.buildingservices.",
        "com.renlerex.sae.renlerex."
    };

    private EntityTypeClassConverter()
    {
    }

    /**
     * @param entity an entity of the model
     * @return the type of the entity's class, or of its nearest superclass that has one; null when
     *         none has
     */
    public static EntityType getType(Entity entity)
    {
        for (Class<?> cls = entity.getClass(); cls != null; cls = cls.getSuperclass())
        {
            String name = cls.getSimpleName();
            if (name.startsWith("S"))
            {
                try
                {
                    return EntityType.valueOf(name.substring(1));
                }
                catch (IllegalArgumentException e)
                {
                    // Not a type name; the superclass is tried next.
                }
            }
        }
        return null;
    }

    /**
     * @param userTypeName a type name, such as "Wall"
     * @return the model class of the type, or null when there is none
     */
    public static Class<? extends Entity> getClass(String userTypeName)
    {
        if (userTypeName == null || userTypeName.isEmpty())
        {
            return null;
        }
        for (String modelPackage : MODEL_PACKAGES)
        {
            try
            {
                Class<?> cls = Class.forName(modelPackage + "S" + userTypeName);
                if (Entity.class.isAssignableFrom(cls))
                {
                    return cls.asSubclass(Entity.class);
                }
            }
            catch (ClassNotFoundException e)
            {
                // Not in this package; the next one is tried.
            }
        }
        return null;
    }
}
