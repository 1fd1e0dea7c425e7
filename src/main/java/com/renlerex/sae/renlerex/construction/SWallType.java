package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reflects a wall type.
 *
 */
@ExtensionInterface
public class SWallType extends SType
{

    /**
     * The Serializable class version number.
     */
    static final long serialVersionUID = -8894316923926106407L;
    /**
     * Determines whether or not the wall belonging to this type is external.
     */
    public BooleanProperty isExternal = new BooleanProperty(this, false);
    /**
     * The fire rating of this wall type.
     */
    public StringProperty fireRating = new StringProperty(this);

    /**
     * Field initializers do not run when an object is deserialized, so properties absent from the
     * stream stay null and are recreated here.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Reads the stored fields first; the null checks below depend on what it restored.
        stream.defaultReadObject();

        // Create the properties if the serialized data did not contain them.
        if (isExternal == null) {
            isExternal = new BooleanProperty(this, false);
        }
        if (fireRating == null) {
            fireRating = new StringProperty(this);
        }
    }
}
