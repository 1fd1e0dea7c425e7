/*
 * Holds a fixed set of five profile types as serializable constants, each labelled from the Res
 * resource bundle and printed by toString. Deserialization goes through readResolve, which returns
 * the shared constant at the stored ordinal, or ARBITRARY if the ordinal is out of range.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Enumeration for the different types of section profiles.
 */
@ExtensionInterface
public class ProfileType implements Serializable
{
    private static final long serialVersionUID = -2332415725987932052L;

    private static int instanceCount = 0;
    /**
     * Ordinals are assigned in declaration order, 0 for CIRCULAR up to 4 for COMPOSITE, matching
     * the positions in ALL_VALUES.
     */
    private int ordinal = instanceCount++;

    /**
     * The label is transient, so after deserialization only the constant returned by readResolve
     * carries a label.
     */
    private transient String label;

    public static final ProfileType CIRCULAR = new ProfileType( Res.getString( "ProfileTypeCircular" ) );

    public static final ProfileType RECTANGULAR = new ProfileType( Res.getString( "ProfileTypeRectangular" ) );

    public static final ProfileType ARBITRARY = new ProfileType( Res.getString( "ProfileTypeArbitrary" ) );

    public static final ProfileType PARAMETRIC = new ProfileType( Res.getString( "ProfileTypeParametric" ) );

    public static final ProfileType COMPOSITE = new ProfileType( Res.getString( "ProfileTypeComposite" ) );

    private static ProfileType[] ALL_VALUES = {
            ProfileType.CIRCULAR,
            ProfileType.RECTANGULAR,
            ProfileType.ARBITRARY,
            ProfileType.PARAMETRIC,
            ProfileType.COMPOSITE
    };

    private ProfileType( String label )
    {
        this.label = label;
    }

    private Object readResolve()
    {
        return ordinal < ALL_VALUES.length ? ALL_VALUES[ordinal] : ARBITRARY;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
