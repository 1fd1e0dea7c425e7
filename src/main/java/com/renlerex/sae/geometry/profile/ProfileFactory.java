package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Static factory for profiles. Every method hands the new profile to getMappedProfile of the
 * geometry cache and returns what that call gives back. The result may therefore be a different
 * instance from the one built here, so do not rely on identity with a freshly constructed object.
 */
@ExtensionInterface
public class ProfileFactory
{
    /**
     * Creates a parametric profile with the given name and transform from given parameters.
     *
     * @param name of the profile instance.
     * @param transform Placement of the profile instance inside a main geometry.
     * @param profileType type of the parametric profile.
     * @param parameters a number of parameters associated with the profile type.
     * @return a parametric profile.
     */
    public static ParametricProfile createProfile(
        String name,
        TransformationMatrix transform,
        ParametricProfileTypes profileType,
        Number[] parameters)
    {
        ParametricProfile pProfile = new ParametricProfile(name, transform, profileType, parameters);
        // The cast assumes the cache returns a ParametricProfile for a ParametricProfile key. Any
        // other type would throw ClassCastException here.
        return (ParametricProfile)Java3dPlugin.getInstance().getGeometryCache().getMappedProfile(
            pProfile);
    }

    /**
     * Creates a composite profile from given sub-profiles.
     *
     * @param name Name of the composite profile.
     * @param transform Placement of the main profile inside a main geometry.
     * @param subProfiles The sub-profiles forming this composite profile.
     * @return a composite profile.
     */
    public static Profile createCompositeProfile(String name,
        TransformationMatrix transform,
        Profile[] subProfiles)
    {
        // The sub-profiles are passed through unchanged, with no null or empty check made on them
        // here.
        Profile newProfile = new CompositeProfile(name, transform, subProfiles);
        return Java3dPlugin.getInstance().getGeometryCache().getMappedProfile(newProfile);
    }

    /**
     * Creates an arbitrary profile form a given set of curves.
     *
     * @param name Name of the profile.
     * @param transform The matrix describing the profile position in model world.
     * @param outerCurve The outer curve of the profile.
     * @param innerCurves The inner curves of the profile, representing holes.
     * @return An arbitrary profile.
     */
    public static Profile createArbitraryProfile(
        String name,
        TransformationMatrix transform,
        Point[] outerCurve,
        Point[][] innerCurves)
    {
        // Stays null when the outer curve is empty, so callers must be ready for a null result.
        Profile aProfile = null;
        // A null outerCurve throws NullPointerException here. An empty one skips both the
        // conversion and the cache.
        if (outerCurve.length > 0)
        {
            // Conversion to a parametric profile is tried first. A null from the converter falls
            // back to an ArbitraryProfile built from the same curves.
            ParametricProfile pProfile =
                ArbitraryToParametricConverter.convert(name, transform, outerCurve, innerCurves);

            if (pProfile != null)
            {
                aProfile = pProfile;
            }
            else
            {
                aProfile = new ArbitraryProfile(name, transform, outerCurve, innerCurves);
            }
            // Both the converted and the arbitrary result go through the cache, so the returned
            // instance may differ from aProfile.
            aProfile = Java3dPlugin.getInstance().getGeometryCache().getMappedProfile(
                aProfile);
        }
        return aProfile;

    }

    /**
     * Creates a C-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the C-profile.
     * @param h Height of the C-profile.
     * @param w Width of the C-profile.
     * @param tf Thickness of flanges.
     * @param tw Thickness of webs.
     * @param startRadius radius of the fillet.
     * @param endRadius radius of the end of the flange.
     * @return a C-profile.
     */
    public static ParametricProfile createCProfile(
        String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf,
        Double tw,
        Double startRadius,
        Double endRadius)
    {
        // Parameters are positional: the order of these assignments decides which value sits in
        // which slot, and reordering them silently swaps dimensions. The array length must equal
        // the number of assignments. Adding an assignment without growing the array throws
        // ArrayIndexOutOfBoundsException, and growing it without an assignment leaves a trailing
        // null. Null Double arguments are stored as null without any check.
        Number[] parameters = new Number[6];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf;
        parameters[i++] = tw;
        parameters[i++] = startRadius;
        parameters[i++] = endRadius;

        // Goes through createProfile, so the result is cached like any other parametric profile.
        return createProfile(name, transform, ParametricProfileTypes.C_PROFILE, parameters);
    }

    /**
     * Creates an I-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the I-profile.
     * @param h Height of the I-profile.
     * @param w Width of the I-profile.
     * @param tf Thickness of flanges.
     * @param tw Thickness of webs.
     * @param radius radius of the fillet.
     * @return an I-profile.
     */
    public static ParametricProfile createIProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf,
        Double tw,
        Double radius)
    {
        // Five slots in the order h, w, tf, tw, radius, the same as the first five of the
        // C-profile.
        Number[] parameters = new Number[5];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf;
        parameters[i++] = tw;
        parameters[i++] = radius;

        return createProfile(name, transform, ParametricProfileTypes.I_PROFILE, parameters);
    }

    /**
     * Creates an Asymmetric-Iprofile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the profile.
     * @param h Height of the profile.
     * @param w Width of the profile.
     * @param tf1 Thickness of top flange.
     * @param tw Thickness of webs.
     * @param tf2 Thickness of bottom flange.
     * @param radius1 radius of the top fillet.
     * @param radius2 radius of the bottom fillet.
     * @param transformMinus eighth parameter of the profile.
     * @param transformPlus ninth parameter of the profile.
     * @return an Asymmetric I-profile.
     */

    public static ParametricProfile createAsymmetricIProfile(
        String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf1,
        Double tw,
        Double tf2,
        Double radius1,
        Double radius2,
        Double transformMinus,
        Double transformPlus)
    {
        // Nine slots in argument order. The web thickness tw sits between the two flange
        // thicknesses, so the flanges are not adjacent in the array.
        Number[] parameters = new Number[9];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf1;
        parameters[i++] = tw;
        parameters[i++] = tf2;
        parameters[i++] = radius1;
        parameters[i++] = radius2;
        parameters[i++] = transformMinus;
        parameters[i++] = transformPlus;

        return createProfile(name, transform, ParametricProfileTypes.ASYMMETRIC_I_PROFILE, parameters);
    }

    /**
     * Creates a Z-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Z-profile.
     * @param h Height of the Z-profile.
     * @param w Width of the Z-profile.
     * @param tf1 Thickness of top flange.
     * @param tw Thickness of webs.
     * @param tf2 Thickness of bottom flange.
     * @param radius radius of the fillet.
     * @return a Z-profile.
     */
    public static ParametricProfile createZProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf1,
        Double tw,
        Double tf2,
        Double radius)
    {
        // Six slots, laid out like the first five of the asymmetric I-profile followed by a single
        // radius.
        Number[] parameters = new Number[6];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf1;
        parameters[i++] = tw;
        parameters[i++] = tf2;
        parameters[i++] = radius;

        return createProfile(name, transform, ParametricProfileTypes.Z_PROFILE, parameters);
    }

    /**
     * Creates a T-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the T-profile.
     * @param h Height of the T-profile.
     * @param w Width of the T-profile.
     * @param tf1 Thickness of top flange.
     * @param tw Thickness of webs.
     * @param tf2 Thickness of bottom flange.
     * @param radius1 radius of the top fillet.
     * @param radius2 radius of the bottom fillet.
     * @param distanceThird the vertical distance of a third symmetric line.
     * @return a T-profile.
     */
    public static ParametricProfile createTProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf1,
        Double tw,
        Double tf2,
        Double radius1,
        Double radius2, Double distanceThird, Double dummyParameter)
    {
        // Nine slots. dummyParameter fills the last slot so that the count stays at nine, and
        // whatever the caller passes, including null, is stored as is.
        Number[] parameters = new Number[9];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf1;
        parameters[i++] = tw;
        parameters[i++] = tf2;
        parameters[i++] = radius1;
        parameters[i++] = radius2;
        parameters[i++] = distanceThird;
        parameters[i++] = dummyParameter;

        return createProfile(name, transform, ParametricProfileTypes.T_PROFILE, parameters);
    }

    /**
     * Creates a non-uniform T-profile with the given name and transform from given parameters.
     * 
     * @param name Name of the non-uniform T-profile.
     * @param transform Placement of the profile instance inside a main geometry.
     * @param h Height of the upper part of the non-uniform T-profile.
     * @param w Width of the non-uniform T-profile.
     * @param tf Thickness of the flange.
     * @param tw Thickness of the upper part of the web.
     * @param tf2 Thickness of the flange.
     * @param tw2 Thickness of the lower part of the web.
     * @param r1 Left top corner radius of a non-uniform T-profile.
     * @param r2 Right top corner radius of a non-uniform T-profile.
     * @param r3 Right bottom corner radius of a non-uniform T-profile.
     * @param distanceThird Height of the third line.
     * @return A non-uniform T-profile.
     */
    public static ParametricProfile createNonUniformTProfile(
        String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf,
        Double tw,
        Double tf2,
        Double tw2,
        Double r1,
        Double r2,
        Double r3,
        Double distanceThird,
        Double dummyParameter)
    {
        // Eleven slots. tw2 follows tf2, so the two web thicknesses are not adjacent, and the
        // three corner radii come before distanceThird.
        Number[] parameters = new Number[11];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf;
        parameters[i++] = tw;
        parameters[i++] = tf2;
        parameters[i++] = tw2;
        parameters[i++] = r1;
        parameters[i++] = r2;
        parameters[i++] = r3;
        parameters[i++] = distanceThird;
        parameters[i++] = dummyParameter;

        return createProfile(name, transform, ParametricProfileTypes.NON_UNIFORM_T_PROFILE, parameters);
    }

    /**
     * Creates an L-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the L-profile.
     * @param h Height of the L-profile.
     * @param w Width of the L-profile.
     * @param tf1 Thickness of top flange.
     * @param tf2 Thickness of leg.
     * @param tw Thickness of webs.
     * @param radius radius of the fillet.
     * @param endRadius radius of the end of the flange.
     * @param dummyParameter an additional parameter of the profile.
     * @return an L-profile.
     */
    public static ParametricProfile createLProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf1,
        Double tf2,
        Double tw,
        Double radius,
        Double endRadius, Double dummyParameter)
    {
        Number[] parameters = new Number[8];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf1;
        parameters[i++] = tf2;
        parameters[i++] = tw;
        parameters[i++] = radius;
        parameters[i++] = endRadius;
        parameters[i++] = dummyParameter;

        return createProfile(name, transform, ParametricProfileTypes.L_PROFILE, parameters);
    }

    /**
     * Creates a non-uniform L-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the L-profile.
     * @param h Height of the L-profile.
     * @param w Width of the L-profile.
     * @param tf Thickness of top flange.
     * @param tf2 Thickness of leg of the upper part of the L-profile.
     * @param tw Thickness of web.
     * @param tf3 Thickness of the leg of the lower part of the L-profile.
     * @param radius radius of the fillet.
     * @param endRadius radius of the end of the flange.
     * @param dummyParameter an additional parameter of the profile.
     */
    public static ParametricProfile createNonUniformLProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf,
        Double tf2,
        Double tw,
        Double tf3,
        Double radius,
        Double endRadius, Double dummyParameter)
    {
        // Nine slots. tf3 comes after tw and before the radius, so it is not next to the other leg
        // thickness tf2.
        Number[] parameters = new Number[9];

        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf;
        parameters[i++] = tf2;
        parameters[i++] = tw;
        parameters[i++] = tf3;
        parameters[i++] = radius;
        parameters[i++] = endRadius;
        parameters[i++] = dummyParameter;

        return createProfile(name, transform, ParametricProfileTypes.NON_UNIFORM_L_PROFILE, parameters);
    }

    /**
     * Creates a U-profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the U-profile.
     * @param h Height of the U-profile.
     * @param w Width of the U-profile.
     * @param tf1 Thickness of top flange.
     * @param tw1 Thickness of leg.
     * @param tf2 Thickness of bottom flange.
     * @param tw2 Thickness of leg.
     * @param radius radius of the fillet.
     * @param dummyParameter an additional parameter of the profile.
     * @return a U-profile.
     */
    public static ParametricProfile createUProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double tf1,
        Double tw1,
        Double tf2,
        Double tw2,
        Double radius,
        Double dummyParameter)
    {
        // Eight slots. Flange and leg thicknesses alternate as tf1, tw1, tf2, tw2, and the radius
        // comes before dummyParameter.
        Number[] parameters = new Number[8];
        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = tf1;
        parameters[i++] = tw1;
        parameters[i++] = tf2;
        parameters[i++] = tw2;
        parameters[i++] = radius;
        parameters[i++] = dummyParameter;

        return createProfile(name, transform, ParametricProfileTypes.U_PROFILE, parameters);
    }

    /**
     * Creates a Rectangle profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Rectangle profile.
     * @param h Height of the Rectangle profile.
     * @param w Width of the Rectangle profile.
     * @return a Rectangle profile.
     */
    public static ParametricProfile createRectangleProfile(String name,
        TransformationMatrix transform,
        Double h,
        Double w)
    {

        // Two slots, with the height before the width as in every other helper here.
        Number[] parameters = new Number[2];
        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        return createProfile(
            name,
            transform,
            ParametricProfileTypes.RECTANGLE_PROFILE,
            parameters);
    }

    /**
     * Creates a Rectangle hollow profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Rectangle profile.
     * @param h Height of the Rectangle hollow profile.
     * @param w Width of the Rectangle hollow profile.
     * @param wallThickness Thickness of the wall of the Rectangle hollow profile.
     * @param radius Radius of the fillet of Rectangle hollow profile.
     * @param dummyParameter an additional parameter of the profile.
     * @return a Rectangle hollow profile.
     */
    public static ParametricProfile createRectangleHollowProfile(
        String name,
        TransformationMatrix transform,
        Double h,
        Double w,
        Double wallThickness,
        Double radius, Double dummyParameter)
    {
        // Five slots ending with dummyParameter, which keeps the count at five.
        Number[] parameters = new Number[5];
        int i = 0;
        parameters[i++] = h;
        parameters[i++] = w;
        parameters[i++] = wallThickness;
        parameters[i++] = radius;
        parameters[i++] = dummyParameter;
        return createProfile(
            name,
            transform,
            ParametricProfileTypes.RECTANGLE_HOLLOW_PROFILE,
            parameters);
    }

    /**
     * Creates a Trapezium profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Trapezium profile.
     * @param h Height of the Trapezium profile.
     * @param size1 First size of the Trapezium profile.
     * @param size2 Second size of the Trapezium profile.
     * @param mirrorInXDirection Mirror parameter in the x-direction.
     * @return a Trapezium profile.
     */
    public static ParametricProfile createTrapeziumProfile(
        String name,
        TransformationMatrix transform,
        Double h,
        Double size1,
        Double size2, Double mirrorInXDirection)
    {
        // Four slots. mirrorInXDirection is passed as a Double in the last slot, the same way as
        // the dimensions.
        Number[] parameters = new Number[4];
        int i = 0;
        parameters[i++] = h;
        parameters[i++] = size1;
        parameters[i++] = size2;
        parameters[i++] = mirrorInXDirection;

        return createProfile(name, transform, ParametricProfileTypes.TRAPEZIUM_PROFILE, parameters);
    }

    /**
     * Creates a Circle profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Circle profile.
     * @param diameter Diameter of the Circle profile.
     * @return a Circle profile.
     */
    public static ParametricProfile createCircleProfile(String name,
        TransformationMatrix transform,
        Double diameter)
    {
        // A single slot holding the diameter.
        Number[] parameters = new Number[1];
        int i = 0;
        parameters[i++] = diameter;

        return createProfile(name, transform, ParametricProfileTypes.CIRCLE_PROFILE, parameters);
    }

    /**
     * Creates a Circle hollow profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Circle profile.
     * @param outerDiameter Diameter of the outer circle of the Circle hollow profile.
     * @param wallThickness Thickness of the wall of the Circle hollow profile.
     * @return a Circle profile.
     */
    public static ParametricProfile createCircleHollowProfile(
        String name,
        TransformationMatrix transform,
        Double outerDiameter,
        Double wallThickness)
    {
        // Two slots: the outer diameter first, then the wall thickness.
        Number[] parameters = new Number[2];
        int i = 0;
        parameters[i++] = outerDiameter;
        parameters[i++] = wallThickness;

        return createProfile(
            name,
            transform,
            ParametricProfileTypes.CIRCLE_HOLLOW_PROFILE,
            parameters);
    }

    /**
     * Creates a Ellipse profile with the given name and transform from given parameters.
     * 
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Ellipse profile.
     * @param diameter1 First diameter of ellipse.
     * @param diameter2 Second diameter of ellipse.
     * @return an Ellipse profile.
     */
    public static ParametricProfile createEllipseProfile(String name,
        TransformationMatrix transform,
        Double diameter1,
        Double diameter2)
    {
        // Two slots: diameter1 first, then diameter2. Swapping the arguments swaps the slots.
        Number[] parameters = new Number[2];

        int i = 0;
        parameters[i++] = diameter1;
        parameters[i++] = diameter2;

        return createProfile(name, transform, ParametricProfileTypes.ELLIPSE_PROFILE, parameters);
    }

    /**
     * Creates a rounded rectangle profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Rectangle profile.
     * @param height Height of the Rounded rectangle profile.
     * @param width Width of the Rounded Rectangle profile.
     * @param radius The radius of the corners of the Rounded rectangle profile.
     * @return a Rounded rectangle profile.
     */
    public static ParametricProfile createRoundedRectangleProfile(
        String name,
        TransformationMatrix transform,
        Double height,
        Double width,
        Double radius)
    {
        // Three slots: height, width, then the corner radius.
        Number[] parameters = new Number[3];
        int i = 0;
        parameters[i++] = height;
        parameters[i++] = width;
        parameters[i++] = radius;

        return createProfile(
            name,
            transform,
            ParametricProfileTypes.ROUNDED_RECTANGLE_PROFILE,
            parameters);
    }

    /**
     * Creates a Crane Rail F profile with the given name and transform from given parameters.
     * 
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Crane Rail F profile.
     * @param railHeight Rail height of the Crane Rail F profile.
     * @param headWidth Head width of the Crane Rail F profile.
     * @param headBottomWidth Head bottom width of the Crane Rail F profile.
     * @param bodyHeight Body height of the Crane Rail F profile.
     * @param bodyWidth Body width of the Crane Rail F profile.
     * @param bodyInnerWidth Body inner width of the Crane Rail F profile.
     * @param innerFlangeDepth Inner flange depth of the Crane Rail F profile.
     * @param innerFlangeWidth Inner flange width of the Crane Rail F profile.
     * @param innerFlangeRadius Inner flange radius of the Crane Rail F profile.
     * @return a Crane Rail F profile.
     */
    public static ParametricProfile createCraneRailFProfile(String name,
        TransformationMatrix transform,
        Double railHeight,
        Double headWidth,
        Double headBottomWidth,
        Double bodyHeight,
        Double bodyWidth,
        Double bodyInnerWidth,
        Double innerFlangeDepth,
        Double innerFlangeWidth,
        Double innerFlangeRadius)
    {
        // Nine slots, identical in order to the first nine of the crane rail A profile, so both
        // types share one layout for the head, body and inner flange.
        Number[] parameters = new Number[9];
        int i = 0;
        parameters[i++] = railHeight;
        parameters[i++] = headWidth;
        parameters[i++] = headBottomWidth;
        parameters[i++] = bodyHeight;
        parameters[i++] = bodyWidth;
        parameters[i++] = bodyInnerWidth;
        parameters[i++] = innerFlangeDepth;
        parameters[i++] = innerFlangeWidth;
        parameters[i++] = innerFlangeRadius;

        return createProfile(
            name,
            transform,
            ParametricProfileTypes.CRANE_RAIL_F_PROFILE,
            parameters);
    }

    /**
     * Creates a Crane Rail A profile with the given name and transform from given parameters.
     *
     * @param name of the profile.
     * @param transform Matrix describing the placement/orientation of the Crane Rail A profile.
     * @param railHeight Rail height of the Crane Rail A profile.
     * @param headWidth Head width of the Crane Rail A profile.
     * @param headBottomWidth Head bottom width of the Crane Rail A profile.
     * @param bodyHeight Body height of the Crane Rail A profile.
     * @param bodyWidth Body width of the Crane Rail A profile.
     * @param bodyInnerWidth Body inner width of the Crane Rail A profile.
     * @param innerFlangeDepth Inner flange depth of the Crane Rail A profile.
     * @param innerFlangeWidth Inner flange width of the Crane Rail A profile.
     * @param innerFlangeRadius Inner flange radius of the Crane Rail A profile.
     * @param outerFlangeDepth Outer flange depth of the Crane Rail A profile.
     * @param outerFlangeWidth Outer flange width of the Crane Rail A profile.
     * @param outerFlangeRadius Outer flange radius of the Crane Rail A profile.
     * @return a Crane Rail A profile.
     */
    public static ParametricProfile createCraneRailAProfile(
        String name,
        TransformationMatrix transform,
        Double railHeight,
        Double headWidth,
        Double headBottomWidth,
        Double bodyHeight,
        Double bodyWidth,
        Double bodyInnerWidth,
        Double innerFlangeDepth,
        Double innerFlangeWidth,
        Double innerFlangeRadius,
        Double outerFlangeDepth,
        Double outerFlangeWidth,
        Double outerFlangeRadius)
    {
        // Twelve slots: the nine of the crane rail F profile followed by the outer flange depth,
        // width and radius.
        Number[] parameters = new Number[12];
        int i = 0;
        parameters[i++] = railHeight;
        parameters[i++] = headWidth;
        parameters[i++] = headBottomWidth;
        parameters[i++] = bodyHeight;
        parameters[i++] = bodyWidth;
        parameters[i++] = bodyInnerWidth;
        parameters[i++] = innerFlangeDepth;
        parameters[i++] = innerFlangeWidth;
        parameters[i++] = innerFlangeRadius;
        parameters[i++] = outerFlangeDepth;
        parameters[i++] = outerFlangeWidth;
        parameters[i++] = outerFlangeRadius;

        return createProfile(
            name,
            transform,
            ParametricProfileTypes.CRANE_RAIL_A_PROFILE,
            parameters);
    }
}
