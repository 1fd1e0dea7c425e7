/*
 * Type object for doors that carries an external flag, defaulting to false, and a fire rating
 * string. Both properties are restored if they are null after deserialization.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SDoorType extends SType
{
    final static long serialVersionUID = 6506709243024989655L;

    /**
     * Whether this element belongs to the outside of the building.
     */
    public BooleanProperty isExternal = new BooleanProperty( this, false );

    /**
     * Door type fire rating
     */
    public StringProperty fireRating = new StringProperty( this );

    private void readObject( ObjectInputStream _stream ) throws IOException, ClassNotFoundException
    {
        // Properties absent from the stream stay null because field initializers do not run. They
        // are recreated here so callers can use them without null checks.
        _stream.defaultReadObject();
        if( isExternal == null )
        {
            isExternal = new BooleanProperty( this );
        }
        if( fireRating == null )
        {
            fireRating = new StringProperty( this );
        }
    }
}
