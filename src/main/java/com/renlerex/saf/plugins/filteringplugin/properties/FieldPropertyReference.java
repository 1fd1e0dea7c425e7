/*
 * Reads a filterable value from an entity by looking up a public field, by name, on the entity's
 * runtime class and unwrapping the Property stored there. The field name is the reference's
 * identity: equals and hashCode use it alone, and toString turns it into a localized label that is
 * cached. Custom serialization writes the declaring class and then the name. Both getValue and
 * readObject may rewrite the stored name before it is used.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

@ExtensionInterface
public abstract class FieldPropertyReference extends AbstractPropertyReference {

    static final long serialVersionUID = 2587757661850053538L;

    /**
     * These three are transient because writeObject and readObject carry clazz and fieldName by
     * hand; localizedName stays null after deserialization and toString rebuilds it.
     */
    private transient String fieldName = null;
    private transient String localizedName = null;
    /**
     * Defaults to Entity.class and keeps that default when the Field constructor gets null, in
     * which case fieldName stays null too.
     */
    private transient Class<?> clazz = Entity.class;

    public FieldPropertyReference(Field field) {
        if (field != null) {
            this.fieldName = field.getName();
            this.clazz = field.getDeclaringClass();
        }
    }

    public FieldPropertyReference(String fieldName, Class<?> clazz) {
        this.fieldName = fieldName;
        this.clazz = clazz;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    @Override
    public Object getValue(Entity object) {
        if (object == null) {
            return null;
        }
        // The entity's toString prefix decides the kind, so an SSpace asked for areaOfDoors reads
        // doorArea and an SWall asked for doorArea reads areaOfDoors. The rename is written back
        // into fieldName, so it lasts for later calls and shows in getFieldName, equals and
        // hashCode.
        if (object.toString().startsWith(SSpace.class.getSimpleName())) {
            // spaces name the door and window area fields doorArea and windowArea...
            if ("areaOfDoors".equals(fieldName)) {
                fieldName = "doorArea";
            } else if ("areaOfWindows".equals(fieldName)) {
                fieldName = "windowArea";
            }
        }
        // ...walls name them areaOfDoors and areaOfWindows
        else if (object.toString().startsWith(SWall.class.getSimpleName())) {
            if ("doorArea".equals(fieldName)) {
                fieldName = "areaOfDoors";
            } else if ("windowArea".equals(fieldName)) {
                fieldName = "areaOfWindows";
            }
        }
        try {
            // getField finds public fields only, inherited ones included; a missing field ends in
            // the NoSuchFieldException branch and yields null.
            Field field = object.getClass().getField(fieldName);
            if (field == null) {
                return null;
            }
            Object element = field.get(object);
            // A field that exists but holds null or anything other than a Property gives null
            // rather than the raw object.
            if (!(element instanceof Property<?>)) {
                return null;
            }
            Property<?> property = (Property<?>) element;
            return property.getValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            return null;
        }
        // Reflection failures other than a missing field are printed and also end here with null.
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so two different subclasses naming the same field are
        // unequal; clazz takes no part in equality.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FieldPropertyReference other = (FieldPropertyReference) obj;
        if (fieldName == null) {
            if (other.fieldName != null) {
                return false;
            }
        } else if (!fieldName.equals(other.fieldName)) {
            return false;
        }
        return true;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        if (localizedName == null) {
            localizedName = ConstructionUtils.getPropertyLocalizedName(fieldName);
        }
        return localizedName;
    }

    /**
     * Writes only clazz and then fieldName; readObject must read them back in the same order.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(clazz);
        stream.writeObject(fieldName);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        clazz = (Class) stream.readObject();
        fieldName = (String) stream.readObject();
        // For a class whose name ends in SBeam, a stored height becomes profHeight and width
        // becomes profWidth as the object is read.
        if (clazz != null && clazz.getName().endsWith("SBeam")) {
            if ("height".equals(fieldName)) {
                fieldName = "profHeight";
            } else if ("width".equals(fieldName)) {
                fieldName = "profWidth";
            }
        }
    }

}
