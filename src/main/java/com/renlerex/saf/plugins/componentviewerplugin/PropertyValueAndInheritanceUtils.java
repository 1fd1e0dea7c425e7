package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SDefinesByType;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.saf.plugins.componentviewerplugin.PropertyValueAndInheritance.InheritanceState;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;


/**
 * Combines a property set of an object with the property set of the same name of the object's
 * type, telling for each property whether its value is the object's own, the type's, or the
 * object's overriding the type's.
 */
@ExtensionInterface
public final class PropertyValueAndInheritanceUtils
{
    private final Entity item;
    private final PropertySet set;

    public PropertyValueAndInheritanceUtils(Entity item, PropertySet set)
    {
        this.item = item;
        this.set = set;
    }

    /**
     * @return the properties of the set and of the type's set of the same name
     */
    public List<PropertyValueAndInheritance> getPropertiesAndInheritances()
    {
        List<PropertyValueAndInheritance> result = new ArrayList<PropertyValueAndInheritance>();
        PropertySet typeSet = findTypeSet();
        ArrayList<String> names = new ArrayList<String>();
        for (Iterator<Property<?>> it = set.getProperties(); it.hasNext();)
        {
            Property<?> property = it.next();
            names.add(property.getName());
            Property<?> typeProperty = typeSet != null ? typeSet.getProperty(property.getName()) : null;
            if (typeProperty == null)
            {
                result.add(new PropertyValueAndInheritance(property, null, InheritanceState.Instance));
            }
            else if (Objects.equals(property.getValue(), typeProperty.getValue()))
            {
                result.add(new PropertyValueAndInheritance(property, typeProperty, InheritanceState.Type));
            }
            else
            {
                result.add(new PropertyValueAndInheritance(property, typeProperty, InheritanceState.Overridden));
            }
        }
        if (typeSet != null && typeSet != set)
        {
            for (Iterator<Property<?>> it = typeSet.getProperties(); it.hasNext();)
            {
                Property<?> typeProperty = it.next();
                if (!names.contains(typeProperty.getName()))
                {
                    result.add(new PropertyValueAndInheritance(typeProperty, typeProperty, InheritanceState.Type));
                }
            }
        }
        return result;
    }

    /**
     * @return the property set of the same name of the object's type, or null
     */
    private PropertySet findTypeSet()
    {
        if (item instanceof SType)
        {
            return null;
        }
        for (SType type : item.getRelated(SDefinesByType.class, false, SType.class))
        {
            IProperty typeSet = type.getExtensionProperty(set.getName());
            if (typeSet instanceof PropertySet)
            {
                return (PropertySet) typeSet;
            }
        }
        return null;
    }
}
