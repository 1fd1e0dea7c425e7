package com.renlerex.geometry.profile;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * This class represents a profile type.
 */
@ExtensionInterface
public final class ProfileType
    implements
    Serializable
{
    private static final long serialVersionUID = -2332415725987932052L;
    private static int nextOrdinal = 0;
    /**
     * Ordinals are handed out from the counter in declaration order, so CIRCULAR is 0 and
     * COMPOSITE is 4. ALL must list the constants in that same order, or deserialization maps each
     * to the wrong constant.
     */
    private int ordinal = nextOrdinal++;
    private transient String name;

    /**
     * represents a circular profile
     */
    public static final ProfileType CIRCULAR = new ProfileType("ProfileTypeCircular");
    /**
     * represents a rectangular profile
     */
    public static final ProfileType RECTANGULAR = new ProfileType("ProfileTypeRectangular");
    /**
     * represents an arbitrary profile
     * @see ArbitraryProfile
     */
    public static final ProfileType ARBITRARY = new ProfileType("ProfileTypeArbitrary");
    /**
     * represents a parametric profile
     * @see ParametricProfile
     */
    public static final ProfileType PARAMETRIC = new ProfileType("ProfileTypeParametric");

    /**
     * represents a composite profile
     * @see CompositeProfile
     */
    public static final ProfileType COMPOSITE = new ProfileType("ProfileTypeComposite");

    // Instances by ordinal, used to resolve deserialized types to the shared constants.
    private static ProfileType[] ALL =
    {
        CIRCULAR,
        RECTANGULAR,
        ARBITRARY,
        PARAMETRIC,
        COMPOSITE
    };

    private ProfileType(String name)
    {
        this.name = name;
    }

    private Object readResolve()
    {
        // Because name is transient, a deserialized instance is replaced with the shared constant
        // of the same ordinal. Any ordinal past the end of ALL becomes ARBITRARY.
        return ordinal < ALL.length ? ALL[ordinal] : ARBITRARY;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
