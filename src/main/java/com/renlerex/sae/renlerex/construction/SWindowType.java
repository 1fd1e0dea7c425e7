package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reflects a window type.
 *
 *
 */
@ExtensionInterface
public class SWindowType extends SType
{

    /**
     * The Serializable class version number.
     */
    static final long serialVersionUID = 3853238758835230939L;
    /**
     * Determines whether or not the window belonging to this type is external.
     */
    public BooleanProperty isExternal = new BooleanProperty(this, false);
    /**
     * The fire rating of this window type.
     */
    public StringProperty fireRating = new StringProperty(this);

    /**
     * Deserialization skips the field initializers, so any property missing from the stream stays
     * null until it is recreated below.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Must run before the null checks, which inspect the fields it restored.
        stream.defaultReadObject();

        // Create the properties if the serialized data did not contain them.
        if (isExternal == null) {
            isExternal = new BooleanProperty(this);
        }
        if (fireRating == null) {
            fireRating = new StringProperty(this);
        }
    }
}
