package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Type entity; readObject fills in fields that older saved streams lack.
 */
@ExtensionInterface
public class SType extends Entity
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = -2696913144749718174L;
    //CHECKSTYLE:ON

    /**
     * Class of the relation that links entities to this type.
     */
    public static final Class<? extends Relation> DEFINES_BY_TYPE_RELATION =
        SDefinesByType.class;

    public StringProperty code = new StringProperty(this);

    /**
     * Declared as Object so that deserialization accepts both the older StringProperty form and a
     * plain String.
     */
    private Object uniqueId = null;

    // Name for predefined type from predefined type enum if any.
    public StringProperty predefinedType = new StringProperty(this);

    // Description text.
    public StringProperty description = new StringProperty(this);

    // Materials of this type.
    public ObjectProperty<List<SMaterial>> material = new ObjectProperty<List<SMaterial>>(this);


    /**
     * Sets the unique identifier.
     * 
     * @param uniqueId
     *            New unique identifier
     */
    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * @return The unique identifier.
     */
    public String getUniqueId()
    {
        // readObject converts the old form, and the setter takes only a String, so this holds a
        // String or null.
        return (String)this.uniqueId;
    }

    @Override
    public String getDisplayName()
    {
        String name = this.code.getStringValue();
        if (name == null || name.length() == 0) {
            // A null or empty code shows the localized "UNDEFINED" text instead.
            name = Res.getString("UNDEFINED");
        }
        return name;
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        // Fields absent from older streams come back null; they are recreated here so callers
        // never see a null property.
        stream.defaultReadObject();
        if (predefinedType == null) {
            predefinedType = new StringProperty(this);
        }
        if (material == null) {
            material = new ObjectProperty<List<SMaterial>>(this);
        }
        if (description == null) {
            description = new StringProperty(this);
        }

        // uniqueId can be either StringProperty (old format) or String (new format)
        if (uniqueId instanceof StringProperty) {
            // Converts the older StringProperty form to its string value.
            uniqueId = ((StringProperty)uniqueId).getStringValue();
        }
    }
}
