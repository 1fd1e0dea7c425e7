/*
 * Defines a fixed set of parametric cross-section types. Each type pairs a key, an ordered list of
 * parameter names and a private geometry object that turns a profile's parameter values into a
 * width, a height and 2D outline polygons. The constants are built in declaration order during
 * class initialization: each constructor takes the next ordinal, resolves localized names through
 * a resource bundle and records them in a shared static name map, so the static fields above the
 * constants must be initialized first. Geometry code finds a parameter by matching its name,
 * ignoring case, in the profile's own type and reading the value at the same index. Equality,
 * hashing, ordering and deserialization all depend on the ordinal, which must equal the constant's
 * position in ALL_TYPES.
 */
package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@ExtensionInterface
public final class ParametricProfileTypes implements Serializable, Comparable
{
    /**
     * Fixed so that serialized instances stay readable across builds; ordinal is the only
     * non-transient field, so it is the whole serialized state.
     */
    private static final long serialVersionUID = 6162346400287975628L;

    /**
     * Filled by every constructor call while the constants are built, keyed as type key and
     * parameter name joined by a dot (for example "C_PROFILE.Depth"). It must be declared before
     * the first constant because static initializers run in textual order, and a later declaration
     * would still be null when the constructors run.
     */
    private static final Map<String, String> localizedParameterNameMap = new HashMap<String, String>();

    /**
     * Counter consumed by each instance's ordinal initializer; it must be set to 0 before the
     * first constant is created so that ordinals follow declaration order 0, 1, 2 and so on.
     */
    private static int nextOrdinal = 0;

    /**
     * Transient like the other descriptive fields, so a freshly deserialized object has them null
     * until readResolve swaps it for the matching constant.
     */
    private final transient String key;

    /**
     * Result of looking up key + ".NAME" in the resource bundle, or that raw string when the
     * bundle has no entry.
     */
    private final transient String localizedType;

    /**
     * Strategy object that does all the shape work; the package-private width, height and outline
     * methods forward to it unchanged.
     */
    private final transient ProfileGeometry geometry;

    // Parameter names, matched case-insensitively when looking up a profile's parameter values.
    private final transient String[] parameterNameKeys;

    /**
     * Parallel to parameterNameKeys: entry i is the localized form of key i, so both arrays have
     * the same length.
     */
    private final transient String[] localizedParameterNames;

    /**
     * Set by a field initializer, so the first constant constructed gets 0 and each later one the
     * next value. Every constant created adds one, so a new constant must also be placed in
     * ALL_TYPES at the matching index.
     */
    private int ordinal = nextOrdinal++;

    /**
     * The order of names here fixes the index at which each value sits in a profile's parameter
     * values, because getParameterValue maps a name to its position in this array.
     */
    public static final ParametricProfileTypes C_PROFILE =
        new ParametricProfileTypes(
            "C_PROFILE",
            new String[]{
                "Depth",
                "Width",
                "WallThickness",
                "Girth",
                "InternalFilletRadius",
                "CentreOfGravityInX" },
            new CProfileGeometry());

    public static final ParametricProfileTypes I_PROFILE =
        new ParametricProfileTypes(
            "I_PROFILE",
            new String[]{
                "OverallWidth",
                "OverallDepth",
                "WebThickness",
                "FlangeThickness",
                "FilletRadius" },
            new IProfileGeometry());

    public static final ParametricProfileTypes ASYMMETRIC_I_PROFILE =
        new ParametricProfileTypes(
            "ASYMMETRIC_I_PROFILE",
            new String[]{
                "OverallWidth",
                "OverallDepth",
                "WebThickness",
                "FlangeThickness",
                "FilletRadius",
                "TopFlangeWidth",
                "TopFlangeThickness",
                "TopFlangeFilletRadius",
                "CentreOfGravityInY" },
            new AsymmetricIProfileGeometry());

    /**
     * The Z geometry derives the overall width from two flange widths less one web thickness
     * rather than storing it.
     */
    public static final ParametricProfileTypes Z_PROFILE =
        new ParametricProfileTypes(
            "Z_PROFILE",
            new String[]{
                "Depth",
                "FlangeWidth",
                "WebThickness",
                "FlangeThickness",
                "FilletRadius",
                "EdgeRadius" },
            new ZProfileGeometry());

    public static final ParametricProfileTypes T_PROFILE =
        new ParametricProfileTypes(
            "T_PROFILE",
            new String[]{
                "Depth",
                "FlangeWidth",
                "WebThickness",
                "FlangeThickness",
                "FilletRadius",
                "FlangeEdgeRadius",
                "WebEdgeRadius",
                "WebSlope",
                "CentreOfGravityInY" },
            new TProfileGeometry());

    /**
     * Width may hold a null value, in which case the L geometry uses Depth for both legs.
     */
    public static final ParametricProfileTypes L_PROFILE =
        new ParametricProfileTypes(
            "L_PROFILE",
            new String[]{
                "Depth",
                "Width",
                "Thickness",
                "FilletRadius",
                "EdgeRadius",
                "LegSlope",
                "CentreOfGravityInX",
                "CentreOfGravityInY" },
            new LProfileGeometry());

    public static final ParametricProfileTypes U_PROFILE =
        new ParametricProfileTypes(
            "U_PROFILE",
            new String[]{
                "Depth",
                "FlangeWidth",
                "WebThickness",
                "FlangeThickness",
                "FilletRadius",
                "EdgeRadius",
                "FlangeSlope",
                "CentreOfGravityInX" },
            new UProfileGeometry());

    /**
     * Drawn by the plain rectangle geometry, whereas RECTANGLE_HOLLOW_PROFILE below is drawn by
     * the rounded-rectangle geometry for both of its outlines.
     */
    public static final ParametricProfileTypes RECTANGLE_PROFILE =
        new ParametricProfileTypes(
            "RECTANGLE_PROFILE",
            new String[]{
                "XDim",
                "YDim" },
            new RectangleGeometry());

    /**
     * OuterFilletRadius rounds the outer ring and InnerFilletRadius the inner ring, which sits
     * WallThickness inside the outer one on every side.
     */
    public static final ParametricProfileTypes RECTANGLE_HOLLOW_PROFILE =
        new ParametricProfileTypes(
            "RECTANGLE_HOLLOW_PROFILE",
            new String[]{
                "XDim",
                "YDim",
                "WallThickness",
                "InnerFilletRadius",
                "OuterFilletRadius" },
            new RectangleHollowGeometry());

    /**
     * TopXOffset is measured from the bottom-left corner to the top-left corner, so the top edge
     * can overhang the bottom on either side.
     */
    public static final ParametricProfileTypes TRAPEZIUM_PROFILE =
        new ParametricProfileTypes(
            "TRAPEZIUM_PROFILE",
            new String[]{
                "BottomXDim",
                "TopXDim",
                "YDim",
                "TopXOffset" },
            new TrapeziumGeometry());

    public static final ParametricProfileTypes CIRCLE_PROFILE =
        new ParametricProfileTypes(
            "CIRCLE_PROFILE",
            new String[]{
                "Radius" },
            new CircleGeometry());

    /**
     * WallThickness is subtracted from Radius to size the inner ring.
     */
    public static final ParametricProfileTypes CIRCLE_HOLLOW_PROFILE =
        new ParametricProfileTypes(
            "CIRCLE_HOLLOW_PROFILE",
            new String[]{
                "Radius",
                "WallThickness" },
            new CircleHollowGeometry());

    public static final ParametricProfileTypes ELLIPSE_PROFILE =
        new ParametricProfileTypes(
            "ELLIPSE_PROFILE",
            new String[]{
                "SemiAxis1",
                "SemiAxis2" },
            new EllipseGeometry());

    public static final ParametricProfileTypes ROUNDED_RECTANGLE_PROFILE =
        new ParametricProfileTypes(
            "ROUNDED_RECTANGLE_PROFILE",
            new String[]{
                "XDim",
                "YDim",
                "RoundingRadius" },
            new RoundedRectangleGeometry());

    public static final ParametricProfileTypes CRANE_RAIL_F_PROFILE =
        new ParametricProfileTypes(
            "CRANE_RAIL_F_PROFILE",
            new String[]{
                "OverallHeight",
                "HeadWidth",
                "Radius",
                "HeadDepth2",
                "HeadDepth3",
                "WebThickness",
                "BaseDepth1",
                "BaseDepth2",
                "CentreOfGravityInY" },
            new CraneRailFGeometry());

    public static final ParametricProfileTypes CRANE_RAIL_A_PROFILE =
        new ParametricProfileTypes(
            "CRANE_RAIL_A_PROFILE",
            new String[]{
                "OverallHeight",
                "BaseWidth2",
                "Radius",
                "HeadWidth",
                "HeadDepth2",
                "HeadDepth3",
                "WebThickness",
                "BaseWidth4",
                "BaseDepth1",
                "BaseDepth2",
                "BaseDepth3",
                "CentreOfGravityInY" },
            new CraneRailAGeometry());

    /**
     * WebOffset moves the web sideways relative to the flange, which stays centred on x = 0.
     */
    public static final ParametricProfileTypes NON_UNIFORM_T_PROFILE =
        new ParametricProfileTypes(
            "NON_UNIFORM_T_PROFILE",
            new String[]{
                "Depth",
                "FlangeWidth",
                "WebThickness",
                "LeftFlangeThickness",
                "RightFlangeThickness",
                "FilletRadius",
                "FlangeEdgeRadius",
                "WebEdgeRadius",
                "WebSlope",
                "WebOffset",
                "CentreOfGravityInY" },
            new NonUniformTGeometry());

    public static final ParametricProfileTypes NON_UNIFORM_L_PROFILE =
        new ParametricProfileTypes(
            "NON_UNIFORM_L_PROFILE",
            new String[]{
                "Depth",
                "Width",
                "Thickness",
                "FlangeThickness",
                "FilletRadius",
                "EdgeRadius",
                "LegSlope",
                "CentreOfGravityInX",
                "CentreOfGravityInY" },
            new NonUniformLGeometry());

    /**
     * Must list every constant in the same order as the declarations above, since each constant's
     * ordinal is meant to be its index here; readResolve looks instances up by that index and the
     * static block below reports any mismatch.
     */
    public static final ParametricProfileTypes[] ALL_TYPES =
        { C_PROFILE,
            I_PROFILE,
            ASYMMETRIC_I_PROFILE,
            Z_PROFILE,
            T_PROFILE,
            L_PROFILE,
            U_PROFILE,
            RECTANGLE_PROFILE,
            RECTANGLE_HOLLOW_PROFILE,
            TRAPEZIUM_PROFILE,
            CIRCLE_PROFILE,
            CIRCLE_HOLLOW_PROFILE,
            ELLIPSE_PROFILE,
            ROUNDED_RECTANGLE_PROFILE,
            CRANE_RAIL_F_PROFILE,
            CRANE_RAIL_A_PROFILE,
            NON_UNIFORM_T_PROFILE,
            NON_UNIFORM_L_PROFILE };

    /**
     * Runs after ALL_TYPES has been built, because static initializers execute in textual order.
     */
    static
    {
        for( int i = 0; i < ALL_TYPES.length; i++ )
        {
            if( ALL_TYPES[ i ].ordinal != i )
            {
                // A mismatch is only printed; class initialization still completes, but
                // readResolve would then map ordinals to the wrong array entries.
                System.err.println( "ParametricProfileTypes: Wrong ordinal in ALL_TYPES" );
            }
        }
    }

    /**
     * Return a localized map of parameter names in all the available ParametricProfileTypes.
     *
     * The key is "ParametricProfileType.ParameterName", used as the key parameter in
     * java.util.ResourceBundle to load localized strings.
     *
     * The value is the corresponding localized "ParametricProfileType.ParameterName".
     */
    public static Map<String, String> getLocalizedParameterNamesMap()
    {
        // Read-only view over the shared static map, so callers can read entries but cannot add or
        // remove them.
        return Collections.unmodifiableMap( localizedParameterNameMap );
    }

    /**
     * Private, so the constants below are the only instances; constructing one also registers its
     * parameter names in the static map as a side effect.
     */
    private ParametricProfileTypes( String key, String[] parameterNameKeys,
        ProfileGeometry geometry )
    {
        this.key = key;
        // Must be assigned before the loop, because each map value built below starts with
        // getLocalizedType().
        this.localizedType = getLocalizedString( key + ".NAME" );
        // The caller's array is stored as given; its order becomes the order in which a profile's
        // values are looked up.
        this.parameterNameKeys = parameterNameKeys;
        this.localizedParameterNames = new String[parameterNameKeys.length];
        for( int i = 0; i < parameterNameKeys.length; i++ )
        {
            // Resource key per parameter, for example "C_PROFILE" and "Depth" give
            // "C_PROFILE.Depth".
            String name = key + "." + parameterNameKeys[i];
            String localizedName = getLocalizedString( name );
            localizedParameterNames[i] = localizedName;
            // With a complete bundle the value is the localized type and localized name joined by
            // a dot; when nothing is found both parts fall back to their keys, giving
            // "C_PROFILE.NAME.C_PROFILE.Depth".
            localizedParameterNameMap.put(
                name,
                this.getLocalizedType() + "." + localizedName );
        }
        this.geometry = geometry;
    }

    /**
     * Looks the key up in the bundle returned by Profile.getResources(); a missing entry is
     * reported on standard error and the key itself is returned, so building a constant does not
     * fail for lack of a translation.
     */
    private static String getLocalizedString( String key )
    {
        ResourceBundle resources = Profile.getResources();

        try
        {
            return resources.getString( key );
        } catch( MissingResourceException ex )
        {
            System.err.println(
                "ParametricProfileTypes can't find resource string for key: " + key );
            return key;
        }
    }

    // Deserialized instances resolve to the shared constant with the same ordinal.
    private Object readResolve()
    {
        // The ordinal indexes ALL_TYPES directly; an ordinal at or beyond the array length
        // resolves to C_PROFILE instead.
        return ordinal < ALL_TYPES.length ? ALL_TYPES[ordinal] : C_PROFILE;
    }

    /**
     * Each geometry decides which parameter supplies the width, and some derive it, for example Z
     * and trapezium.
     */
    double getWidth( ParametricProfile parametricProfile )
    {
        return geometry.getWidth( parametricProfile );
    }

    double getHeight( ParametricProfile parametricProfile )
    {
        return geometry.getHeight( parametricProfile );
    }

    /**
     * Inner outlines beyond the main one: the base geometry returns an empty array, and of the
     * geometries here only the hollow rectangle and hollow circle override it to return one inner
     * ring.
     */
    Point[][] getOutlines( ParametricProfile parametricProfile )
    {
        return geometry.getOutlines( parametricProfile );
    }

    /**
     * Main outer polygon of the section in the XY plane; every point built in this class has z =
     * 0.
     */
    Point[] getOutline( ParametricProfile parametricProfile )
    {
        return geometry.getOutline( parametricProfile );
    }

    /**
     * Equals the length of both name arrays.
     */
    public int getParameterCount()
    {
        return parameterNameKeys.length;
    }

    public String[] getParameterNameKeys()
    {
        // Returns the same array instance on each call, the one the geometry lookup also searches.
        return parameterNameKeys;
    }

    public String[] getLocalizedParameterNames()
    {
        return localizedParameterNames;
    }

    public String getKey()
    {
        return key;
    }

    public String getLocalizedType()
    {
        return localizedType;
    }

    @Override
    public String toString()
    {
        // Shows the localized type name, which is the raw key plus ".NAME" when the bundle lacks
        // an entry.
        return getLocalizedType();
    }

    @Override
    public int hashCode()
    {
        // Depends only on the ordinal, matching equals; ordinal 3, for example, gives 31 * 1 + 3 =
        // 34.
        final int prime = 31;
        int result = 1;
        result = prime * result + ordinal;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class comparison; since the class is final this matches an instanceof test for any
        // non-null argument.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ParametricProfileTypes other = (ParametricProfileTypes)obj;
        // Only the ordinal is compared, because the other fields are transient and would be null
        // on a deserialized copy.
        if( ordinal != other.ordinal )
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo( Object obj )
    {
        if( obj instanceof ParametricProfileTypes )
        {
            ParametricProfileTypes other = (ParametricProfileTypes)obj;
            // Orders by declaration position; I_PROFILE (ordinal 1) against T_PROFILE (ordinal 4)
            // gives -1.
            return ordinal < other.ordinal ? -1 : ordinal == other.ordinal ? 0 : 1;
        }
        else
        {
            // Any argument that is not a profile type, null included, is treated as sorting after
            // this one.
            return -1;
        }
    }

    /**
     * Base for the per-type shape calculators: subclasses supply width, height and one outer
     * outline, and may add inner outlines by overriding getOutlines. Coordinates are produced
     * around the origin from the profile's parameter values.
     */
    private abstract static class ProfileGeometry
    {
        /**
         * Shared zero-length result for types without inner outlines.
         */
        protected static final Point[][] EMPTY_OUTLINES = new Point[0][];

        /**
         * Finds the index of the name in the key list of the profile's own type, ignoring case,
         * and returns the value stored at that index, so the profile's value array must follow the
         * key order. Returns null when the name is not in that list or when the stored value
         * itself is null.
         */
        protected Number getParameterValue( String parameterName, ParametricProfile parametricProfile )
        {
            String[] names = parametricProfile.getParametricProfileType().getParameterNameKeys();

            for( int i = 0; i < names.length; i++ )
            {
                if( parameterName.equalsIgnoreCase( names[ i ] ) )
                {
                    return parametricProfile.getParameterValues()[ i ];
                }
            }

            return null;
        }

        protected abstract double getHeight( ParametricProfile parametricProfile );

        protected abstract double getWidth( ParametricProfile parametricProfile );

        protected double getParameterDoubleValue( String parameterName,
            ParametricProfile parametricProfile )
        {
            Number parameterValue = getParameterValue( parameterName, parametricProfile );
            // Absent or null values become 0.0, so a missing parameter collapses that dimension
            // instead of raising an error.
            return parameterValue != null ? parameterValue.doubleValue() : 0.;
        }

        protected abstract Point[] getOutline( ParametricProfile parametricProfile );

        /**
         * Default for solid sections: no inner outlines.
         */
        public Point[][] getOutlines( ParametricProfile parametricProfile )
        {
            return EMPTY_OUTLINES;
        }
    }

    /**
     * Lipped channel with a single WallThickness for web, flanges and lips; Girth is the lip
     * length measured from each flange's outer face, and the open side faces positive x.
     */
    private static class CProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Width", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double width = getParameterDoubleValue( "Width", parametricProfile );
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            double wallThickness = getParameterDoubleValue( "WallThickness", parametricProfile );
            double girth = getParameterDoubleValue( "Girth", parametricProfile );
            double halfWidth = 0.5 * width;
            // CentreOfGravityInX is added to the left offset, shifting every x by its negative;
            // with Width 100 and a value of 10 the outline spans x from -60 to 40 instead of -50
            // to 50.
            Number centreOfGravityInX = getParameterValue( "CentreOfGravityInX", parametricProfile );
            if( centreOfGravityInX != null )
            {
                halfWidth += centreOfGravityInX.doubleValue();
            }
            double halfDepth = 0.5 * depth;

            // Traced with Width 100, Depth 200, WallThickness 5, Girth 20 and no centre of
            // gravity: (-50,-100), (50,-100), up the lip to (50,-80), in to (45,-80), down to
            // (45,-95), across to the web at (-45,-95), up to (-45,95), then out along the top
            // flange and lip to (50,100) and (-50,100), closing on the first point after 13
            // points.
            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, girth - halfDepth, 0.0 ),
                new Point( width - wallThickness - halfWidth, girth - halfDepth, 0.0 ),
                new Point( width - wallThickness - halfWidth, wallThickness - halfDepth, 0.0 ),
                new Point( wallThickness - halfWidth, wallThickness - halfDepth, 0.0 ),
                new Point( wallThickness - halfWidth, depth - wallThickness - halfDepth, 0.0 ),
                new Point( width - wallThickness - halfWidth, depth - wallThickness - halfDepth, 0.0 ),
                new Point( width - wallThickness - halfWidth, depth - girth - halfDepth, 0.0 ),
                new Point( width - halfWidth, depth - girth - halfDepth, 0.0 ),
                new Point( width - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
            };
        }
    }

    private static class IProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallWidth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallDepth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double overallWidth = getParameterDoubleValue( "OverallWidth", parametricProfile );
            double overallDepth = getParameterDoubleValue( "OverallDepth", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double halfWidth = 0.5 * overallWidth;
            double halfDepth = 0.5 * overallDepth;
            double halfWebThickness = 0.5 * webThickness;

            // With OverallWidth 200, OverallDepth 300, FlangeThickness 15 and WebThickness 10 the
            // path runs (-100,-150) to (100,-150), up to (100,-135), in to the web face (5,-135),
            // up to (5,135), out to (100,135), round the top flange and back down the left web
            // face at x = -5; 13 points with the first repeated last.
            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, overallDepth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, overallDepth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ), };
        }
    }

    private static class AsymmetricIProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallWidth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallDepth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double overallWidth = getParameterDoubleValue( "OverallWidth", parametricProfile );
            double overallDepth = getParameterDoubleValue( "OverallDepth", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double halfWidth = 0.5 * overallWidth;
            double halfDepth = 0.5 * overallDepth;
            double halfWebThickness = 0.5 * webThickness;

            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( overallWidth - halfWidth, overallDepth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, overallDepth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, overallDepth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ), };
        }
    }

    /**
     * Z outline with the web centred on x = 0, the bottom flange running right from the web's left
     * face and the top flange running left from its right face.
     */
    private static class ZProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            // The flanges reach from -(FlangeWidth - half web) to +(FlangeWidth - half web), so
            // FlangeWidth 60 and WebThickness 10 give 2 * 60 - 10 = 110.
            return 2.0 * getParameterDoubleValue( "FlangeWidth", parametricProfile )
                - getParameterDoubleValue( "WebThickness", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double flangeWidth = getParameterDoubleValue( "FlangeWidth", parametricProfile );
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double halfWebThickness = 0.5 * getParameterDoubleValue( "WebThickness",
                parametricProfile );
            double halfDepth = 0.5 * depth;

            // Nine points; here the first point is not repeated at the end, the last one sitting
            // at the bottom of the web's left face.
            return new Point[] {
                new Point( halfWebThickness, -halfDepth, 0.0 ),
                new Point( flangeWidth - halfWebThickness, -halfDepth, 0.0 ),
                new Point( flangeWidth - halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, flangeThickness - halfDepth, 0.0 ),
                new Point( halfWebThickness, halfDepth, 0.0 ),
                new Point( -flangeWidth + halfWebThickness, halfDepth, 0.0 ),
                new Point( -flangeWidth + halfWebThickness, halfDepth - flangeThickness, 0.0 ),
                new Point( -halfWebThickness, halfDepth - flangeThickness, 0.0 ),
                new Point( -halfWebThickness, -halfDepth, 0.0 ) };
        }
    }

    /**
     * Upright T: a web rising from the bottom to the underside of a full-width flange on top, both
     * centred on x = 0.
     */
    private static class TProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "FlangeWidth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double flangeWidth = getParameterDoubleValue( "FlangeWidth", parametricProfile );
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double halfDepth = 0.5 * depth;
            // A CentreOfGravityInY value is added to halfDepth, moving the whole outline down by
            // that amount; with Depth 100 and a value of 20 the y range becomes -70 to 30.
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfDepth += centreOfGravityInY.doubleValue();
            }
            double halfFlangeWidth = 0.5 * flangeWidth;
            double halfWebThickness = 0.5 * webThickness;

            // Nine points starting at the bottom-left of the web, going counter-clockwise round
            // the flange and closing on the first point.
            return new Point[] {
                new Point( -halfWebThickness, 0.0 - halfDepth, 0.0 ),
                new Point( halfWebThickness, 0.0 - halfDepth, 0.0 ),
                new Point( halfWebThickness, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfFlangeWidth, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfFlangeWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfFlangeWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfFlangeWidth, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness, 0.0 - halfDepth, 0.0 ),

            };
        }
    }

    /**
     * Angle outline with a vertical leg on the left and a horizontal leg along the bottom, both of
     * one Thickness.
     */
    private static class LProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            Number parameterValue = getParameterValue( "Width", parametricProfile );
            // A null Width gives an equal-leg angle by falling back to Depth, the same rule
            // getOutline applies.
            return parameterValue != null ? parameterValue.doubleValue()
                : getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            Number widthValue = getParameterValue( "Width", parametricProfile );
            double width = widthValue != null ? widthValue.doubleValue() : depth;
            double thickness = getParameterDoubleValue( "Thickness", parametricProfile );
            double halfWidth = 0.5 * width;
            // Both centre-of-gravity values shift the shape: Width 100, Depth 100 and
            // CentreOfGravityInX 30 give an x range of -80 to 20.
            Number centreOfGravityInX = getParameterValue( "CentreOfGravityInX", parametricProfile );
            if( centreOfGravityInX != null )
            {
                halfWidth += centreOfGravityInX.doubleValue();
            }
            double halfDepth = 0.5 * depth;
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfDepth += centreOfGravityInY.doubleValue();
            }

            // Seven points counter-clockwise from the outer corner: along the bottom leg, up its
            // thickness, in to the vertical leg's inner face, up to the top, across and back down
            // the outer face.
            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, thickness - halfDepth, 0.0 ),
                new Point( thickness - halfWidth, thickness - halfDepth, 0.0 ),
                new Point( thickness - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ), };
        }
    }

    /**
     * Channel with the web on the left and both flanges reaching right; web and flange thicknesses
     * are separate parameters.
     */
    private static class UProfileGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "FlangeWidth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double flangeWidth = getParameterDoubleValue( "FlangeWidth", parametricProfile );
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double halfWidth = 0.5 * flangeWidth;
            Number centreOfGravityInX = getParameterValue( "CentreOfGravityInX", parametricProfile );
            if( centreOfGravityInX != null )
            {
                halfWidth += centreOfGravityInX.doubleValue();
            }
            double halfDepth = 0.5 * depth;

            // FlangeWidth 80, Depth 200, FlangeThickness 10 and WebThickness 6 give x from -40 to
            // 40 with the web's inner face at -34, and the inner flange faces at y = -90 and 90.
            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( flangeWidth - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( flangeWidth - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( webThickness - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( webThickness - halfWidth, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfWidth, depth - flangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ) };
        }
    }

    /**
     * Bottom edge centred on x = 0, top edge placed TopXOffset to the right of the bottom-left
     * corner.
     */
    private static class TrapeziumGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            double bottomX = getParameterDoubleValue( "BottomXDim", parametricProfile );
            double topX = getParameterDoubleValue( "TopXDim", parametricProfile );
            double xOffset = getParameterDoubleValue( "TopXOffset", parametricProfile );
            double halfBottomVertexX = 0.5 * bottomX;
            // The width covers whichever edge reaches further on each side; BottomXDim 100,
            // TopXDim 40, TopXOffset 80 give left = min(-50, 30) = -50 and right = max(50, 70) =
            // 70, so 120. With TopXOffset -20 the left becomes -70 and the right 50, again 120.
            double leftVertexX = Math.min( -halfBottomVertexX, xOffset - halfBottomVertexX );
            double rightVertexX =
                Math.max( halfBottomVertexX, xOffset + topX - halfBottomVertexX );
            return rightVertexX - leftVertexX;
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "YDim", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double bottomX = getParameterDoubleValue( "BottomXDim", parametricProfile );
            double y = getParameterDoubleValue( "YDim", parametricProfile );
            double topX = getParameterDoubleValue( "TopXDim", parametricProfile );
            double xOffset = getParameterDoubleValue( "TopXOffset", parametricProfile );
            double halfBottomX = 0.5 * bottomX;
            double halfY = 0.5 * y;

            // Four corners plus the repeated start; the top edge is traversed right to left so the
            // polygon runs counter-clockwise for positive dimensions. The bottom edge, not the
            // bounding box, is what is centred.
            return new Point[] {
                new Point( 0.0 - halfBottomX, 0.0 - halfY, 0.0 ),
                new Point( bottomX - halfBottomX, 0.0 - halfY, 0.0 ),
                new Point( topX + xOffset - halfBottomX, y - halfY, 0.0 ),
                new Point( xOffset - halfBottomX, y - halfY, 0.0 ),
                new Point( 0.0 - halfBottomX, 0.0 - halfY, 0.0 ), };
        }
    }

    /**
     * Plain rectangle centred on the origin from XDim and YDim.
     */
    private static class RectangleGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "XDim", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "YDim", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double x = getParameterDoubleValue( "XDim", parametricProfile );
            double y = getParameterDoubleValue( "YDim", parametricProfile );
            return createRectanglePoints( x, y );
        }

        /**
         * Five points counter-clockwise from the bottom-left corner, first repeated last; 40 by 20
         * gives (-20,-10), (20,-10), (20,10), (-20,10), (-20,-10).
         */
        protected Point[] createRectanglePoints( double width, double depth )
        {
            double halfWidth = 0.5 * width;
            double halfDepth = 0.5 * depth;

            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ) };
        }
    }

    /**
     * T outline whose web is shifted sideways by WebOffset while the flange stays centred, and
     * whose flange underside steps from RightFlangeThickness right of the web to
     * LeftFlangeThickness left of it.
     */
    private static class NonUniformTGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "FlangeWidth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double flangeWidth = getParameterDoubleValue( "FlangeWidth", parametricProfile );
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            double leftFlangeThickness =
                getParameterDoubleValue( "LeftFlangeThickness", parametricProfile );
            double rightFlangeThickness =
                getParameterDoubleValue( "RightFlangeThickness", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double webOffset = getParameterDoubleValue( "WebOffset", parametricProfile );
            double halfDepth = 0.5 * depth;
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfDepth += centreOfGravityInY.doubleValue();
            }
            double halfFlangeWidth = 0.5 * flangeWidth;
            double halfWebThickness = 0.5 * webThickness;

            // With WebOffset 5 and WebThickness 10 the web faces sit at x = 0 and x = 10; the
            // flange still spans half FlangeWidth either side of x = 0.
            return new Point[] {
                new Point( -halfWebThickness + webOffset, 0.0 - halfDepth, 0.0 ),
                new Point( halfWebThickness + webOffset, 0.0 - halfDepth, 0.0 ),
                new Point( halfWebThickness + webOffset, depth - rightFlangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfFlangeWidth, depth - rightFlangeThickness - halfDepth, 0.0 ),
                new Point( flangeWidth - halfFlangeWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfFlangeWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfFlangeWidth, depth - leftFlangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness + webOffset, depth - leftFlangeThickness - halfDepth, 0.0 ),
                new Point( -halfWebThickness + webOffset, 0.0 - halfDepth, 0.0 ),

            };
        }
    }

    /**
     * Angle outline where the horizontal leg uses FlangeThickness and the vertical leg uses
     * Thickness; the Width fallback and the centre-of-gravity shifts follow the L geometry.
     */
    private static class NonUniformLGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            Number parameterValue = getParameterValue( "Width", parametricProfile );
            return parameterValue != null ? parameterValue.doubleValue()
                : getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "Depth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double depth = getParameterDoubleValue( "Depth", parametricProfile );
            Number widthValue = getParameterValue( "Width", parametricProfile );
            double width = widthValue != null ? widthValue.doubleValue() : depth;
            double thickness = getParameterDoubleValue( "Thickness", parametricProfile );
            double flangeThickness =
                getParameterDoubleValue( "FlangeThickness", parametricProfile );
            double halfWidth = 0.5 * width;
            Number centreOfGravityInX = getParameterValue( "CentreOfGravityInX", parametricProfile );
            if( centreOfGravityInX != null )
            {
                halfWidth += centreOfGravityInX.doubleValue();
            }
            double halfDepth = 0.5 * depth;
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfDepth += centreOfGravityInY.doubleValue();
            }

            return new Point[] {
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, 0.0 - halfDepth, 0.0 ),
                new Point( width - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( thickness - halfWidth, flangeThickness - halfDepth, 0.0 ),
                new Point( thickness - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, depth - halfDepth, 0.0 ),
                new Point( 0.0 - halfWidth, 0.0 - halfDepth, 0.0 ), };
        }
    }

    /**
     * Circle centred on the origin; width and height are both the diameter.
     */
    private static class CircleGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return 2.0 * getParameterDoubleValue( "Radius", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return 2.0 * getParameterDoubleValue( "Radius", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double radius = getParameterDoubleValue( "Radius", parametricProfile );
            return createCirclePoints( radius, getCircleSegmentCount( radius ) );
        }

        /**
         * Returns segmentCount + 1 points from angle 0 stepping counter-clockwise; the last point,
         * at 2π, closes the ring onto the first up to rounding. With 10 segments each step is 36
         * degrees.
         */
        protected Point[] createCirclePoints( double radius, int segmentCount )
        {
            Point[] points = new Point[segmentCount + 1];
            for( int i = 0; i <= segmentCount; i++ )
            {
                double angle = (double)i / (double)segmentCount * Math.PI * 2.0;
                double x = Math.cos( angle ) * radius;
                double y = Math.sin( angle ) * radius;
                points[i] = new Point( x, y, 0.0 );
            }
            return points;
        }
    }

    // Small radii use a fixed 10 segments, larger ones are tessellated by GeomUtils.
    private static int getCircleSegmentCount( double radius )
    {
        // For a radius of 20 or more, the full angle 2π, GeomUtils.MIN_ARC_DISTANCE and the values
        // 20 and 256 are passed to GeomUtils.getNumberOfCirclePoints, and its result is used
        // unchanged.
        return radius < 20. ? 10
            : GeomUtils.getNumberOfCirclePoints( radius, Math.PI * 2., GeomUtils.MIN_ARC_DISTANCE, 20, 256 );
    }

    /**
     * Axis-aligned ellipse centred on the origin, SemiAxis1 along x and SemiAxis2 along y.
     */
    private static class EllipseGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return 2.0 * getParameterDoubleValue( "SemiAxis1", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return 2.0 * getParameterDoubleValue( "SemiAxis2", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double semiAxis1 = getParameterDoubleValue( "SemiAxis1", parametricProfile );
            double semiAxis2 = getParameterDoubleValue( "SemiAxis2", parametricProfile );
            // The segment count comes from the larger semi-axis, so the longer side sets the point
            // density; SemiAxis1 15 and SemiAxis2 5 give 10 segments and 11 points.
            double circleRadius = Math.max( semiAxis1, semiAxis2 );
            int segmentCount = getCircleSegmentCount( circleRadius );

            Point[] points = new Point[segmentCount + 1];

            for( int i = 0; i <= segmentCount; i++ )
            {
                double angle = (double)i / (double)segmentCount * Math.PI * 2.0;
                // Points are evenly spaced in angle, not in length along the curve, because one
                // angle scales cosine by the x semi-axis and sine by the y semi-axis.
                double x = Math.cos( angle ) * semiAxis1;
                double y = Math.sin( angle ) * semiAxis2;
                points[i] = new Point( x, y, 0.0 );
            }
            return points;
        }
    }

    /**
     * Rectangle centred on the origin whose four corners are quarter circles of RoundingRadius.
     */
    private static class RoundedRectangleGeometry extends ProfileGeometry
    {
        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "XDim", parametricProfile );
        }

        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "YDim", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double width = getParameterDoubleValue( "XDim", parametricProfile );
            double height = getParameterDoubleValue( "YDim", parametricProfile );
            double roundingRadius = getParameterDoubleValue( "RoundingRadius", parametricProfile );
            return createRoundedRectanglePoints( width, height, roundingRadius );
        }

        /**
         * Traces the four corner arcs counter-clockwise, moving the arc centre at each quarter
         * turn so that each straight edge is the segment between the end of one arc and the start
         * of the next. With RoundingRadius 0 every arc collapses onto its corner and the result
         * holds repeated corner points.
         */
        protected Point[] createRoundedRectanglePoints( double width, double depth,
            double roundingRadius )
        {
            // Centre of the current corner arc, starting at the top-right corner; XDim 100, YDim
            // 60 and radius 10 give (40, 20).
            double xCentre = 0.5 * width - roundingRadius;
            double yCentre = 0.5 * depth - roundingRadius;

            // Must stay a multiple of 4: the corner switches happen at the quarter indices, and
            // the array size assumes exactly four extra edge points.
            int segmentCount = 20;
            // 21 arc points (i from 0 to 20) plus one extra point at each of the four corner
            // switches gives 25.
            Point[] points = new Point[segmentCount + 5];
            int p = 0;
            for( int i = 0; i <= segmentCount; i++ )
            {
                double angle = (double)i / (double)segmentCount * Math.PI * 2.0;
                double x = Math.cos( angle ) * roundingRadius;
                double y = Math.sin( angle ) * roundingRadius;
                // Point on the current corner's arc; in the example i = 0 gives (50, 20) and i = 5
                // gives (40, 30).
                points[p++] = new Point( x + xCentre, y + yCentre, 0.0 );
                // At each quarter turn, move to the next corner's arc centre and add the
                // connecting point of the straight edge.
                if( i == segmentCount / 4 )
                {
                    // After the top-right quarter the centre moves to the top-left corner, so the
                    // extra point (-40, 30) ends the top straight edge.
                    xCentre = -xCentre;
                }
                else if( i == segmentCount / 2 )
                {
                    // At i = 10 the arc has reached angle π on the top-left corner; moving the
                    // centre down to the bottom-left corner draws the left edge.
                    yCentre = -yCentre;
                }
                else if( i == segmentCount / 4 * 3 )
                {
                    // At i = 15 the bottom-left arc is done; moving the centre right to the
                    // bottom-right corner draws the bottom edge.
                    xCentre = -xCentre;
                }
                else if( i == segmentCount )
                {
                    // At i = 20 the angle is 2π on the bottom-right corner; moving back up gives a
                    // last point equal to the first up to rounding, (50, 20) in the example, which
                    // closes the ring along the right edge.
                    yCentre = -yCentre;
                }
                else
                {
                    // Arc points between corner switches get no extra point.
                    continue;
                }
                points[p++] = new Point( x + xCentre, y + yCentre, 0.0 );
            }
            return points;
        }
    }

    /**
     * Width and height come from the inherited XDim and YDim; the outer ring uses
     * OuterFilletRadius and the inner ring returned by getOutlines uses InnerFilletRadius.
     */
    private static class RectangleHollowGeometry extends RoundedRectangleGeometry
    {
        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double outerWidth = getParameterDoubleValue( "XDim", parametricProfile );
            double outerDepth = getParameterDoubleValue( "YDim", parametricProfile );
            double outerFilletRadius =
                getParameterDoubleValue( "OuterFilletRadius", parametricProfile );
            return createRoundedRectanglePoints( outerWidth, outerDepth, outerFilletRadius );
        }

        public Point[][] getOutlines( ParametricProfile parametricProfile )
        {
            double outerWidth = getParameterDoubleValue( "XDim", parametricProfile );
            double outerDepth = getParameterDoubleValue( "YDim", parametricProfile );
            double wallThickness = getParameterDoubleValue( "WallThickness", parametricProfile );
            double innerFilletRadius =
                getParameterDoubleValue( "InnerFilletRadius", parametricProfile );
            // The inner size is the outer size less one wall on each side; XDim 100, YDim 60 and
            // WallThickness 5 give a 90 by 50 inner ring.
            double innerWidth = outerWidth - 2 * wallThickness;
            double innerDepth = outerDepth - 2 * wallThickness;
            // A wall of half the smaller outer dimension or more leaves no opening, so no inner
            // outline is returned.
            if( innerWidth > 0. && innerDepth > 0. )
            {
                Point[] points =
                    createRoundedRectanglePoints( innerWidth, innerDepth, innerFilletRadius );
                return new Point[][] {
                    points };
            }
            else
            {
                return EMPTY_OUTLINES;
            }
        }
    }

    /**
     * The outer ring comes from the inherited circle outline; getOutlines adds the inner ring.
     */
    private static class CircleHollowGeometry extends CircleGeometry
    {
        public Point[][] getOutlines( ParametricProfile parametricProfile )
        {
            double outerRadius = getParameterDoubleValue( "Radius", parametricProfile );
            double wallThickness = getParameterDoubleValue( "WallThickness", parametricProfile );
            // Radius 25 and WallThickness 10 give an inner radius of 15, which gets 10 segments
            // because it is under 20, while the outer ring's count is computed from 25 by
            // GeomUtils.
            double innerRadius = outerRadius - wallThickness;
            // A wall at least as thick as the radius yields no inner ring.
            if( innerRadius > 0. )
            {
                Point[] points = createCirclePoints( innerRadius, getCircleSegmentCount( innerRadius ) );
                return new Point[][] {
                    points };
            }
            else
            {
                return EMPTY_OUTLINES;
            }
        }
    }

    /**
     * Symmetric rail outline centred on x = 0: a base as wide as HeadWidth at the bottom, tapering
     * in to the web, and a head of the same width on top.
     */
    private static class CraneRailFGeometry extends ProfileGeometry
    {
        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallHeight", parametricProfile );
        }

        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "HeadWidth", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double headWidth = getParameterDoubleValue( "HeadWidth", parametricProfile );
            double overallHeight = getParameterDoubleValue( "OverallHeight", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double baseDepth1 = getParameterDoubleValue( "BaseDepth1", parametricProfile );
            double baseDepth2 = getParameterDoubleValue( "BaseDepth2", parametricProfile );
            double headDepth3 = getParameterDoubleValue( "HeadDepth3", parametricProfile );
            double headDepth2 = getParameterDoubleValue( "HeadDepth2", parametricProfile );
            double halfHeight = 0.5 * overallHeight;
            // A CentreOfGravityInY value moves the whole outline down by that amount, as in the T
            // geometry.
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfHeight += centreOfGravityInY.doubleValue();
            }
            double halfHeadWidth = 0.5 * headWidth;
            double halfWebThickness = 0.5 * webThickness;

            // Up the right side: base face to BaseDepth1, diagonal in to the web at BaseDepth2,
            // web up to OverallHeight - HeadDepth2, diagonal out to the head at OverallHeight -
            // HeadDepth3, then across the top and down the mirrored left side; 13 points with the
            // first repeated last.
            return new Point[] {
                new Point( 0.0 - halfHeadWidth, 0.0 - halfHeight, 0.0 ),
                new Point( headWidth - halfHeadWidth, 0.0 - halfHeight, 0.0 ),
                new Point( headWidth - halfHeadWidth, baseDepth1 - halfHeight, 0.0 ),
                new Point( halfWebThickness, baseDepth2 - halfHeight, 0.0 ),
                new Point( halfWebThickness, overallHeight - headDepth2 - halfHeight, 0.0 ),
                new Point( headWidth - halfHeadWidth, overallHeight - headDepth3 - halfHeight, 0.0 ),
                new Point( headWidth - halfHeadWidth, overallHeight - halfHeight, 0.0 ),
                new Point( 0.0 - halfHeadWidth, overallHeight - halfHeight, 0.0 ),
                new Point( 0.0 - halfHeadWidth, overallHeight - headDepth3 - halfHeight, 0.0 ),
                new Point( 0.0 - halfWebThickness, overallHeight - headDepth2 - halfHeight, 0.0 ),
                new Point( 0.0 - halfWebThickness, baseDepth2 - halfHeight, 0.0 ),
                new Point( 0.0 - halfHeadWidth, baseDepth1 - halfHeight, 0.0 ),
                new Point( 0.0 - halfHeadWidth, 0.0 - halfHeight, 0.0 ) };
        }
    }

    /**
     * Symmetric rail outline centred on x = 0 with a stepped base, a web and a head whose
     * half-width comes from BaseWidth4.
     */
    private static class CraneRailAGeometry extends ProfileGeometry
    {
        protected double getHeight( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "OverallHeight", parametricProfile );
        }

        protected double getWidth( ParametricProfile parametricProfile )
        {
            return getParameterDoubleValue( "BaseWidth2", parametricProfile );
        }

        protected Point[] getOutline( ParametricProfile parametricProfile )
        {
            double headWidth = getParameterDoubleValue( "HeadWidth", parametricProfile );
            // baseWidth2 holds the OverallHeight value; every y is measured from the bottom and
            // shifted down by half of it plus any CentreOfGravityInY.
            double baseWidth2 = getParameterDoubleValue( "OverallHeight", parametricProfile );
            double baseWidth4 = getParameterDoubleValue( "BaseWidth4", parametricProfile );
            double webThickness = getParameterDoubleValue( "WebThickness", parametricProfile );
            double baseWidth3 = getParameterDoubleValue( "HeadWidth", parametricProfile );
            double baseDepth1 = getParameterDoubleValue( "BaseDepth1", parametricProfile );
            double baseDepth3 = getParameterDoubleValue( "BaseDepth3", parametricProfile );
            double baseDepth2 = getParameterDoubleValue( "BaseDepth2", parametricProfile );
            double headDepth2 = getParameterDoubleValue( "HeadDepth2", parametricProfile );
            double headDepth3 = getParameterDoubleValue( "HeadDepth3", parametricProfile );
            double halfBaseWidth2 = 0.5 * baseWidth2;
            Number centreOfGravityInY = getParameterValue( "CentreOfGravityInY", parametricProfile );
            if( centreOfGravityInY != null )
            {
                halfBaseWidth2 += centreOfGravityInY.doubleValue();
            }
            double halfHeadWidth = 0.5 * headWidth;
            double halfBaseWidth4 = 0.5 * baseWidth4;
            double halfWebThickness = 0.5 * webThickness;
            double halfBaseWidth3 = 0.5 * baseWidth3;

            // Fifteen points up the right side and back down the left: base face to BaseDepth1,
            // step at BaseDepth3, web from BaseDepth2 to height - HeadDepth3, head widening at
            // height - HeadDepth2 to half BaseWidth4, then the top edge and the mirrored side,
            // closing on the first point.
            return new Point[] {
                new Point( 0.0 - halfHeadWidth, 0.0 - halfBaseWidth2, 0.0 ),
                new Point( headWidth - halfHeadWidth, 0.0 - halfBaseWidth2, 0.0 ),
                new Point( headWidth - halfHeadWidth, baseDepth1 - halfBaseWidth2, 0.0 ),
                new Point( halfBaseWidth3, baseDepth3 - halfBaseWidth2, 0.0 ),
                new Point( halfWebThickness, baseDepth2 - halfBaseWidth2, 0.0 ),
                new Point( halfWebThickness, baseWidth2 - headDepth3 - halfBaseWidth2, 0.0 ),
                new Point( halfBaseWidth4, baseWidth2 - headDepth2 - halfBaseWidth2, 0.0 ),
                new Point( halfBaseWidth4, baseWidth2 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfBaseWidth4, baseWidth2 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfBaseWidth4, baseWidth2 - headDepth2 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfWebThickness, baseWidth2 - headDepth3 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfWebThickness, baseDepth2 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfBaseWidth3, baseDepth3 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfHeadWidth, baseDepth1 - halfBaseWidth2, 0.0 ),
                new Point( 0.0 - halfHeadWidth, 0.0 - halfBaseWidth2, 0.0 ), };
        }
    }
}
