package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Volume units as fixed shared constants. Conversion factors are cubic meters per unit, e.g. LITER
 * is 0.001, since 1 l = 0.001 m3.
 */
@ExtensionInterface
public class VolumeUnitType extends UnitType
{
    static final long serialVersionUID = 9029322325358007147L;

    public static String PREFERENCE_KEY = "volume_unit";

    public static final VolumeUnitType CUBIC_METER =
        new VolumeUnitType( "UnitType.CUBIC_METER", " m3", 1.0, true );
    public static final VolumeUnitType CUBIC_FEET =
        new VolumeUnitType( "UnitType.CUBIC_FEET", " cu ft", 0.028316846592000004, false );
    public static final VolumeUnitType CUBIC_INCHES =
        new VolumeUnitType( "UnitType.CUBIC_INCHES", " cu in", 1.6387064e-05, false );
    public static final VolumeUnitType LITER = new VolumeUnitType( "UnitType.LITER", " l", 0.001, true );
    public static final VolumeUnitType GALLON =
        new VolumeUnitType( "UnitType.GALLON", " gal", 0.0037854, false );
    public static final VolumeUnitType CUBIC_MILLIMETER =
        new VolumeUnitType( "UnitType.CUBIC_MILLIMETER", " mm3", 1e-9, true );
    public static final VolumeUnitType CUBIC_CENTIMETER =
        new VolumeUnitType( "UnitType.CUBIC_CENTIMETER", " cm3", 1e-6, true );
    /**
     * Same symbol and factor as CUBIC_METER, but a distinct instance with its own reference name
     * and index.
     */
    public static final VolumeUnitType CUBIC_METER_OR_LITER =
        new VolumeUnitType( "UnitType.CUBIC_METER_OR_LITER", " m3", 1.0, true );

    // Volume units in British system:
    public static final VolumeUnitType CUBIC_YARD =
        new VolumeUnitType( "UnitType.CUBIC_YARD", " cu yd", 0.764554857984, false );

    /**
     * Subset offered for selection, in display order. It has no CUBIC_MILLIMETER or
     * CUBIC_CENTIMETER.
     */
    public static final VolumeUnitType[] VOLUME_UNITS =
        {
            CUBIC_METER, CUBIC_FEET, CUBIC_INCHES, CUBIC_METER_OR_LITER, LITER, CUBIC_YARD, GALLON,
        };

    /**
     * Must list the constants in declaration order, because readResolve looks an instance up here
     * by its construction index.
     */
    public static final VolumeUnitType[] ALL_VOLUME_UNITS =
        {
            CUBIC_METER, CUBIC_FEET, CUBIC_INCHES, LITER, GALLON, CUBIC_MILLIMETER, CUBIC_CENTIMETER, CUBIC_METER_OR_LITER,
            CUBIC_YARD,
        };

    // This field may not be final to be derived in deserialization.
    private int index = 0;

    // This field is used only privately and is thus not a part of the object's public API.
    // The reason for having this anyway is due to the ALL_VOLUME_UNITS being non-null only after the
    // constants are setup here.
    private static int nextIndex = 0;

    public static VolumeUnitType[] getVolumeUnits()
    {
        return VOLUME_UNITS;
    }

    public static VolumeUnitType[] getAllVolumeUnits()
    {
        return ALL_VOLUME_UNITS;
    }

    /**
     * Instances are prepared in a pseudo-enum fashion, in order to handle serialization.
     * Otherwise, direct comparison using == will fail when entities or sessions have been used read from files.
     */
    protected VolumeUnitType( String referenceName, String symbol, double conversionFactor, boolean isSystemUnit )
    {
        super( referenceName, symbol, conversionFactor, isSystemUnit );

        // The constants get indices 0 to 8 in declaration order. A new constant must be appended
        // both here and to ALL_VOLUME_UNITS.
        this.index = nextIndex++;
    }

    public static VolumeUnitType getUnitByReferenceName( String referenceName )
    {
        for( int i = 0; i < VOLUME_UNITS.length; ++i )
        {
            // A null referenceName throws NullPointerException. Only VOLUME_UNITS is searched, so
            // mm3 and cm3 return null.
            if( referenceName.equals( VOLUME_UNITS[i].getReferenceName() ) )
            {
                return VOLUME_UNITS[i];
            }
        }
        return null;
    }

    private Object readResolve()
    {
        // Swaps a deserialized copy for the shared constant so == comparisons still hold. An
        // out-of-range index falls back to CUBIC_METER.
        return index < ALL_VOLUME_UNITS.length ? ALL_VOLUME_UNITS[index] : CUBIC_METER;
    }

    @Override
    public UnitFormat getFormat()
    {
        return UnitSettingPlugin.getInstance().getVolumeFormat();
    }
}
