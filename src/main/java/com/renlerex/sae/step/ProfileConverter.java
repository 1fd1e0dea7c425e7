/*
 * Turns IFC 2x profile definitions into model Profile objects and sets them on extrusions.
 * applyExtrusionProfile unwraps one derived layer and calls createProfile. createProfile
 * dispatches by runtime type to builders for parameterized shapes, open and closed arbitrary
 * curves, composites and further derived profiles, recursing where one profile contains others. A
 * transformation matrix travels down this path and is composed with each derived operator and each
 * parametric position met on the way. The shared Ifc2xInterface supplies unit conversion, curve
 * sampling and matrices, while the ProfileFactory calls build the final objects.
 */
package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.step.ifc2x.IFCARBITRARYCLOSEDPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCARBITRARYOPENPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCARBITRARYPROFILEDEFWITHVOIDS;
import com.renlerex.sae.step.ifc2x.IFCASYMMETRICISHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANTRANSFORMATIONOPERATOR2D;
import com.renlerex.sae.step.ifc2x.IFCCIRCLEHOLLOWPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCIRCLEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCRANERAILASHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCRANERAILFSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCCURVE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCDERIVEDPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCELLIPSEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCISHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCLSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCPARAMETERIZEDPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCPROFILEDEF_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRECTANGLEHOLLOWPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCRECTANGLEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCROUNDEDRECTANGLEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCTRAPEZIUMPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCTSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCUSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCZSHAPEPROFILEDEF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Holds no state besides the interface, so one instance can convert any number of profiles; being
 * package-private, it is reachable only from this package.
 */
class ProfileConverter
{
    /**
     * The interface to IFC model data.
     */
    private final Ifc2xInterface ifcInterface;

    /**
     * The interface given here is the only source of unit conversion, curve points and coordinate
     * systems for every method below.
     */
    ProfileConverter( Ifc2xInterface ifcInterface )
    {
        this.ifcInterface = ifcInterface;
    }

    /**
     * Returns the label's text, or null when the optional name is absent, so every factory call
     * below can receive a null profile name.
     */
    private String labelToString( IFCLABEL ifclabel )
    {
        return ifclabel != null ? ifclabel.getStringValue() : null;
    }

    /**
     * Converts a positive length through the model's length unit; an absent dimension such as a
     * fillet radius becomes null, not zero, and reaches the factory as null.
     */
    private Double lengthToDouble( IFCPOSITIVELENGTHMEASURE ifcpositivelengthmeasure )
    {
        return ifcpositivelengthmeasure != null ? new Double( ifcInterface.toLengthValue( ifcpositivelengthmeasure ) ) : null;
    }

    /**
     * Converts REAL to Double.
     */
    private Double realToDouble( REAL real )
    {
        // Passes through toLengthValue. It is used for the trapezium top offset as well as for
        // lengths.
        return real != null ? new Double( ifcInterface.toLengthValue( real ) ) : null;
    }

    /**
     * Converts a plane angle, such as a slope, to Double; an absent angle stays null.
     */
    private Double angleToDouble( REAL real )
    {
        // Kept apart from realToDouble because the same REAL type is converted differently: here
        // through toPlaneAngleValue, there through toLengthValue.
        return real != null ? new Double( ifcInterface.toPlaneAngleValue( real ) ) : null;
    }

    /**
     * Applies the given profile to the given extrusion. If the profile is an IFCDerivedProfileDef,
     * composes the transformation of the profile and the given transformation and applies the
     * actual profile using the resulting transformation matrix.
     * 
     * @param extrusion
     *            the generated extrusion
     * @param matrix
     *            the base transformation matrix
     */
    void applyExtrusionProfile( Extrusion extrusion, TransformationMatrix matrix,
        Ifc2xInterface ifc2x, IFCPROFILEDEF ifcprofiledef )
    {
        // Stays null when there is neither an operator nor a base matrix, and the profile is then
        // built in its own coordinates.
        TransformationMatrix derivedMatrix = null;

        // Only one level of derivation is unwrapped here. A parent that is itself derived reaches
        // createProfile, which composes its operator with the already composed matrix.
        if( ifcprofiledef instanceof IFCDERIVEDPROFILEDEF )
        {
            IFCDERIVEDPROFILEDEF ifcderivedprofiledef = (IFCDERIVEDPROFILEDEF)ifcprofiledef;
            // From here on the parent is what gets built; the derived wrapper contributes only its
            // operator.
            ifcprofiledef = ifcderivedprofiledef.getParentProfile();

            IFCCARTESIANTRANSFORMATIONOPERATOR2D ifccartesiantransformationoperator2d =
                ifcderivedprofiledef.getOperator();
            // May be null, in which case the branch below falls back to the base matrix alone.
            derivedMatrix = ifcInterface.createTransformationMatrix( ifccartesiantransformationoperator2d );
        }

        // Three cases: no base matrix keeps the operator matrix (or null), no operator matrix
        // adopts the base matrix, and both present are composed.
        if( matrix != null )
        {
            if( derivedMatrix == null )
            {
                derivedMatrix = matrix;
            }
            else
            {
                // The base matrix is the left operand and the product is written into
                // derivedMatrix; matrix products do not commute, so swapping the operands would
                // change the placement whenever both rotate or translate.
                derivedMatrix.mul( matrix, derivedMatrix );
            }
        }

        Profile profile = createProfile( ifcprofiledef, derivedMatrix );

        // Unrecognised profile types yield null, and the extrusion then keeps whatever profile it
        // already had.
        if( profile != null )
        {
            extrusion.profile.setValue( profile );
        }
    }

    /**
     * Creates model profile from the given IFC profile object.
     * 
     * @param ifcprofiledef
     *            the IFCPROFILEDEF object
     * @param matrix
     *            the optional matrix, or null
     */
    Profile createProfile( IFCPROFILEDEF ifcprofiledef, TransformationMatrix matrix )
    {
        // Returned as null for any profile type no branch recognises, and for a derived profile
        // that names itself as its parent.
        Profile profile = null;

        // Parameterized profiles are tested first; the with-voids kind arrives through the
        // arbitrary closed branch and is told apart inside createArbitraryClosedProfile.
        if( ifcprofiledef instanceof IFCPARAMETERIZEDPROFILEDEF )
        {
            IFCPARAMETERIZEDPROFILEDEF ifcparameterizedprofiledef =
                (IFCPARAMETERIZEDPROFILEDEF)ifcprofiledef;
            profile = createParameterizedProfile( ifcparameterizedprofiledef, matrix );
        }
        else if( ifcprofiledef instanceof IFCARBITRARYOPENPROFILEDEF )
        {
            IFCARBITRARYOPENPROFILEDEF ifcarbitraryopenprofiledef =
                (IFCARBITRARYOPENPROFILEDEF)ifcprofiledef;
            profile = createArbitraryOpenProfile( ifcarbitraryopenprofiledef, matrix );
        }
        else if( ifcprofiledef instanceof IFCARBITRARYCLOSEDPROFILEDEF )
        {
            IFCARBITRARYCLOSEDPROFILEDEF ifcarbitraryclosedprofiledef =
                (IFCARBITRARYCLOSEDPROFILEDEF)ifcprofiledef;
            profile = createArbitraryClosedProfile( ifcarbitraryclosedprofiledef, matrix );
        }
        else if( ifcprofiledef instanceof IFCCOMPOSITEPROFILEDEF )
        {
            IFCCOMPOSITEPROFILEDEF ifccompositeprofiledef =
                (IFCCOMPOSITEPROFILEDEF)ifcprofiledef;
            profile = createCompositeProfile( ifccompositeprofiledef, matrix );
        }
        else if( ifcprofiledef instanceof IFCDERIVEDPROFILEDEF )
        {
            IFCDERIVEDPROFILEDEF ifcderivedprofiledef =
                (IFCDERIVEDPROFILEDEF)ifcprofiledef;

            IFCPROFILEDEF parentProfile = ifcderivedprofiledef.getParentProfile();

            // The identity check stops a profile that is its own parent from recursing forever;
            // such a profile yields null.
            if( parentProfile != ifcderivedprofiledef )
            {
                // The derived operator is composed with the given matrix before the parent's
                // geometry is built.
                TransformationMatrix derivedMatrix =
                    ifcInterface.createTransformationMatrix( ifcderivedprofiledef.getOperator() );
                // Without an operator the given matrix is used unchanged; with both, the given
                // matrix is the left operand and the product is written into the operator's
                // matrix, as in applyExtrusionProfile.
                if( derivedMatrix == null )
                {
                    derivedMatrix = matrix;
                }
                else if( matrix != null )
                {
                    derivedMatrix.mul( matrix, derivedMatrix );
                }
                // Recursion handles chains: derived A over derived B over a rectangle composes A's
                // operator in this call and B's in the next, before the rectangle is built with
                // the combined matrix.
                profile = createProfile( parentProfile, derivedMatrix );
            }
        }

        return profile;
    }

    /**
     * Builds every member profile with the same incoming matrix and drops members that produce
     * null.
     */
    private Profile createCompositeProfile(
        IFCCOMPOSITEPROFILEDEF ifccompositeprofiledef, TransformationMatrix matrix )
    {
        Profile profile = null;

        IFCPROFILEDEF_VECTOR profiles = ifccompositeprofiledef.getProfiles();

        List< Profile > profileObjects = new ArrayList< Profile >();

        // Relies on getProfiles returning a vector; an empty one leaves the list empty and the
        // result null.
        for( int i = 0; i < profiles.size(); i++ )
        {
            IFCPROFILEDEF ifcprofiledef = profiles.get( i );
            // Goes back through createProfile, so a member may itself be composite, derived or
            // arbitrary.
            Profile profileObject = createProfile( ifcprofiledef, matrix );

            if( profileObject != null )
            {
                profileObjects.add( profileObject );
            }
        }

        String name = labelToString( ifccompositeprofiledef.getProfileName() );
        Profile[] array = profileObjects.toArray( new Profile[profileObjects.size()] );

        // Example: three members where one is an unrecognised type give two profiles and thus a
        // composite; a single surviving member is returned as itself, without the composite's
        // name; no survivors give null.
        if( array.length == 1 )
        {
            profile = array[0];
        }
        else if( array.length > 0 )
        {
            profile = ProfileFactory.createCompositeProfile( name, matrix, array );
        }

        return profile;
    }

    private Profile createArbitraryClosedProfile( IFCARBITRARYCLOSEDPROFILEDEF ifcarbitraryclosedprofiledef, TransformationMatrix matrix )
    {
        String name = labelToString( ifcarbitraryclosedprofiledef.getProfileName() );

        IFCCURVE ifccurve = ifcarbitraryclosedprofiledef.getOuterCurve();
        Point[] polyline = ifcInterface.getCurvePoints( ifccurve, true );

        // Remains null for profiles without voids, and the factory receives null in that case.
        Point[][] holes = null;

        if( ifcarbitraryclosedprofiledef instanceof IFCARBITRARYPROFILEDEFWITHVOIDS )
        {
            IFCARBITRARYPROFILEDEFWITHVOIDS ifcarbitraryprofiledefwithvoids =
                (IFCARBITRARYPROFILEDEFWITHVOIDS)ifcarbitraryclosedprofiledef;
            IFCCURVE_VECTOR innerCurves = ifcarbitraryprofiledefwithvoids.getInnerCurves();

            List< Point[] > list = new ArrayList< Point[] >();

            Iterator< IFCCURVE > iter = innerCurves.iterator();

            while( iter.hasNext() )
            {
                IFCCURVE ifccurve1 = iter.next();
                // Each inner curve is sampled with the same flag as the outer boundary.
                Point[] points = ifcInterface.getCurvePoints( ifccurve1, true );

                // Densely sampled voids that form a circle are replaced by exact circle points
                if( points.length > GeomUtils.CIRCLE_POINTS )
                {
                    Point3d centre = new Point3d();

                    // isCircular writes the centre into the passed Point3d, which is read only
                    // when it reports a circle.
                    if( GeomUtils.isCircular( points, centre ) )
                    {
                        // The radius is the distance from that centre to the first sample; for
                        // example, centre (0,0) and first point (5,0) give radius 5 and a fresh
                        // circle of points around (0,0).
                        double radius = centre.distance( points[0] );
                        // Only the centre's x and y are passed, so the replacement circle is built
                        // from planar coordinates alone.
                        points = GeomUtils.getCirclePoints( centre.x, centre.y, radius );
                    }
                }

                list.add( points );
            }

            // Holes keep the order of the inner curves they came from.
            holes = list.toArray( new Point[list.size()][] );
        }

        // The outer curve is passed as sampled; unlike the open case, no closing point is appended
        // here.
        return ProfileFactory.createArbitraryProfile( name, matrix, polyline, holes );
    }

    private Profile createArbitraryOpenProfile( IFCARBITRARYOPENPROFILEDEF ifcarbitraryopenprofiledef, TransformationMatrix matrix )
    {
        IFCCURVE ifccurve = ifcarbitraryopenprofiledef.getCurve();
        // At least one point is needed, since both the first and the last entry are read below.
        Point[] polyline = ifcInterface.getCurvePoints( ifccurve, true );

        // Convert open profile polyline to polygon
        if( !polyline[0].epsilonEquals( polyline[polyline.length - 1], 0.001 ) )
        {
            // Example: samples (0,0), (1,0), (1,1) end away from the start, so a fourth entry is
            // appended that refers to the first point; if the last point is already within 0.001
            // of the first, the array is used as is.
            Point[] polygon = new Point[polyline.length + 1];
            System.arraycopy( polyline, 0, polygon, 0, polyline.length );
            // The closing entry is the same Point object as the first, not a copy.
            polygon[polygon.length - 1] = polygon[0];
            polyline = polygon;
        }

        return ProfileFactory.createArbitraryProfile(
            labelToString( ifcarbitraryopenprofiledef.getProfileName() ), matrix, polyline, null );
    }

    /**
     * Creates a parametric profile, composing the profile position with the given matrix.
     */
    private Profile createParameterizedProfile(
        IFCPARAMETERIZEDPROFILEDEF ifcparameterizedprofiledef, TransformationMatrix matrix )
    {
        ParametricProfile profile = null;

        // A null position, or a null coordinate system for it, leaves the incoming matrix as it
        // is.
        IFCAXIS2PLACEMENT2D position = ifcparameterizedprofiledef.getPosition();

        if( position != null )
        {
            TransformationMatrix matrix1 = ifcInterface.getCoordinateSystem( position );

            if( matrix1 != null )
            {
                if( matrix != null )
                {
                    // When both exist, the result is the incoming matrix multiplied by the
                    // position, written into the position matrix object.
                    matrix1.mul( matrix, matrix1 );
                    // The profile's own position is the right operand, so the incoming matrix
                    // stays the outer transformation and the position the inner one.
                    matrix = matrix1;
                }
                else
                {
                    matrix = matrix1;
                }
            }
        }

        // This test stands apart from the if/else chain that follows, which is evaluated whatever
        // happens here.
        if( ifcparameterizedprofiledef instanceof IFCASYMMETRICISHAPEPROFILEDEF )
        {
            IFCASYMMETRICISHAPEPROFILEDEF ifcasymmetricishapeprofiledef = (IFCASYMMETRICISHAPEPROFILEDEF)ifcparameterizedprofiledef;

            // All values are positional Doubles, so each must match the factory's parameter order;
            // a swap would still compile.
            profile = ProfileFactory.createAsymmetricIProfile(
                labelToString( ifcasymmetricishapeprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcasymmetricishapeprofiledef.getOverallWidth() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getOverallDepth() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getWebThickness() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getFlangeThickness() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getFilletRadius() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getTopFlangeWidth() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getTopFlangeThickness() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getTopFlangeFilletRadius() ),
                lengthToDouble( ifcasymmetricishapeprofiledef.getCentreOfGravityInY() ) );
        }

        // The hollow and rounded variants are tested before the plain circle and rectangle further
        // down, so that if they subtype those, as in the IFC schema, they reach their own factory
        // instead of the plainer one.
        if( ifcparameterizedprofiledef instanceof IFCISHAPEPROFILEDEF )
        {
            IFCISHAPEPROFILEDEF ifcishapeprofiledef =
                (IFCISHAPEPROFILEDEF)ifcparameterizedprofiledef;

            profile = ProfileFactory.createIProfile(
                labelToString( ifcishapeprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcishapeprofiledef.getOverallWidth() ),
                lengthToDouble( ifcishapeprofiledef.getOverallDepth() ),
                lengthToDouble( ifcishapeprofiledef.getWebThickness() ),
                lengthToDouble( ifcishapeprofiledef.getFlangeThickness() ),
                lengthToDouble( ifcishapeprofiledef.getFilletRadius() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCLSHAPEPROFILEDEF )
        {
            IFCLSHAPEPROFILEDEF ifclshapeprofiledef = (IFCLSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            // Depth is passed before width; the leg slope goes through the angle conversion while
            // every other value is a length.
            profile = ProfileFactory.createLProfile(
                labelToString( ifclshapeprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifclshapeprofiledef.getDepth() ),
                lengthToDouble( ifclshapeprofiledef.getWidth() ),
                lengthToDouble( ifclshapeprofiledef.getThickness() ),
                lengthToDouble( ifclshapeprofiledef.getFilletRadius() ),
                lengthToDouble( ifclshapeprofiledef.getEdgeRadius() ),
                angleToDouble( ifclshapeprofiledef.getLegSlope() ),
                lengthToDouble( ifclshapeprofiledef.getCentreOfGravityInX() ),
                lengthToDouble( ifclshapeprofiledef.getCentreOfGravityInY() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCUSHAPEPROFILEDEF )
        {
            IFCUSHAPEPROFILEDEF ifcushapeprofiledef = (IFCUSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifcushapeprofiledef.getProfileName() );
            Double flangeWidth = lengthToDouble( ifcushapeprofiledef.getFlangeWidth() );
            Double depth = lengthToDouble( ifcushapeprofiledef.getDepth() );
            Double flangeThickness = lengthToDouble( ifcushapeprofiledef.getFlangeThickness() );

            // The factory takes depth before flange width, the reverse of the order in which the
            // locals are read; the flange slope is an angle, the rest are lengths.
            profile = ProfileFactory.createUProfile(
                name,
                matrix,
                depth,
                flangeWidth,
                lengthToDouble( ifcushapeprofiledef.getWebThickness() ),
                flangeThickness,
                lengthToDouble( ifcushapeprofiledef.getFilletRadius() ),
                lengthToDouble( ifcushapeprofiledef.getEdgeRadius() ),
                angleToDouble( ifcushapeprofiledef.getFlangeSlope() ),
                lengthToDouble( ifcushapeprofiledef.getCentreOfGravityInX() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCCSHAPEPROFILEDEF )
        {
            IFCCSHAPEPROFILEDEF ifccshapeprofiledef =
                (IFCCSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifccshapeprofiledef.getProfileName() );
            Double width = lengthToDouble( ifccshapeprofiledef.getWidth() );
            Double depth = lengthToDouble( ifccshapeprofiledef.getDepth() );
            Double wallThickness = lengthToDouble( ifccshapeprofiledef.getWallThickness() );
            Double girth = lengthToDouble( ifccshapeprofiledef.getGirth() );
            Double xCenterOfGravity = lengthToDouble( ifccshapeprofiledef.getCentreOfGravityInX() );

            // Depth precedes width here as well; girth and the internal fillet radius arrive as
            // null when absent.
            profile = ProfileFactory.createCProfile(
                name,
                matrix,
                depth,
                width,
                wallThickness,
                girth,
                lengthToDouble( ifccshapeprofiledef.getInternalFilletRadius() ),
                xCenterOfGravity );
        }
        else if( ifcparameterizedprofiledef instanceof IFCZSHAPEPROFILEDEF )
        {
            IFCZSHAPEPROFILEDEF ifczshapeprofiledef =
                (IFCZSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifczshapeprofiledef.getProfileName() );
            Double flangeWidth = lengthToDouble( ifczshapeprofiledef.getFlangeWidth() );
            Double depth = lengthToDouble( ifczshapeprofiledef.getDepth() );
            Double flangeThickness = lengthToDouble( ifczshapeprofiledef.getFlangeThickness() );

            // Takes no slope or centre-of-gravity value; every argument after the matrix is a
            // converted length.
            profile = ProfileFactory.createZProfile(
                name,
                matrix,
                depth,
                flangeWidth,
                lengthToDouble( ifczshapeprofiledef.getWebThickness() ),
                flangeThickness,
                lengthToDouble( ifczshapeprofiledef.getFilletRadius() ),
                lengthToDouble( ifczshapeprofiledef.getEdgeRadius() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCTSHAPEPROFILEDEF )
        {
            IFCTSHAPEPROFILEDEF ifctshapeprofiledef = (IFCTSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifctshapeprofiledef.getProfileName() );
            Double flangeWidth = lengthToDouble( ifctshapeprofiledef.getFlangeWidth() );
            Double depth = lengthToDouble( ifctshapeprofiledef.getDepth() );
            Double flangeThickness = lengthToDouble( ifctshapeprofiledef.getFlangeThickness() );

            // Of the eleven arguments only the web slope is an angle; the flange and web edge
            // radii are separate values.
            profile = ProfileFactory.createTProfile(
                name,
                matrix,
                depth,
                flangeWidth,
                lengthToDouble( ifctshapeprofiledef.getWebThickness() ),
                flangeThickness,
                lengthToDouble( ifctshapeprofiledef.getFilletRadius() ),
                lengthToDouble( ifctshapeprofiledef.getFlangeEdgeRadius() ),
                lengthToDouble( ifctshapeprofiledef.getWebEdgeRadius() ),
                angleToDouble( ifctshapeprofiledef.getWebSlope() ),
                lengthToDouble( ifctshapeprofiledef.getCentreOfGravityInY() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCCRANERAILFSHAPEPROFILEDEF )
        {
            IFCCRANERAILFSHAPEPROFILEDEF ifccranerailfshapeprofiledef =
                (IFCCRANERAILFSHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifccranerailfshapeprofiledef.getProfileName() );
            Double headWidth = lengthToDouble( ifccranerailfshapeprofiledef.getHeadWidth() );
            Double radius = lengthToDouble( ifccranerailfshapeprofiledef.getRadius() );
            Double overallHeight = lengthToDouble( ifccranerailfshapeprofiledef.getOverallHeight() );
            Double webThickness = lengthToDouble( ifccranerailfshapeprofiledef.getWebThickness() );
            Double baseDepth1 = lengthToDouble( ifccranerailfshapeprofiledef.getBaseDepth1() );
            Double baseDepth2 = lengthToDouble( ifccranerailfshapeprofiledef.getBaseDepth2() );
            Double headDepth3 = lengthToDouble( ifccranerailfshapeprofiledef.getHeadDepth3() );

            // Overall height comes first, then the head values, then web and base; headDepth2 is
            // converted inline but is handled like the locals.
            profile = ProfileFactory.createCraneRailFProfile(
                name,
                matrix,
                overallHeight,
                headWidth,
                radius,
                lengthToDouble( ifccranerailfshapeprofiledef.getHeadDepth2() ),
                headDepth3,
                webThickness,
                baseDepth1,
                baseDepth2,
                lengthToDouble( ifccranerailfshapeprofiledef.getCentreOfGravityInY() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCCRANERAILASHAPEPROFILEDEF )
        {
            IFCCRANERAILASHAPEPROFILEDEF ifccranerailashapeprofiledef =
                (IFCCRANERAILASHAPEPROFILEDEF)ifcparameterizedprofiledef;

            String name = labelToString( ifccranerailashapeprofiledef.getProfileName() );
            Double overallHeight = lengthToDouble( ifccranerailashapeprofiledef.getOverallHeight() );
            Double headWidth = lengthToDouble( ifccranerailashapeprofiledef.getHeadWidth() );
            Double baseWidth2 = lengthToDouble( ifccranerailashapeprofiledef.getBaseWidth2() );
            Double radius = lengthToDouble( ifccranerailashapeprofiledef.getRadius() );
            Double baseWidth4 = lengthToDouble( ifccranerailashapeprofiledef.getBaseWidth4() );
            Double webThickness = lengthToDouble( ifccranerailashapeprofiledef.getWebThickness() );
            Double baseDepth1 = lengthToDouble( ifccranerailashapeprofiledef.getBaseDepth1() );
            Double baseDepth3 = lengthToDouble( ifccranerailashapeprofiledef.getBaseDepth3() );
            Double baseDepth2 = lengthToDouble( ifccranerailashapeprofiledef.getBaseDepth2() );

            // Fourteen arguments: base widths 2 and 4 are split around the head and web values,
            // and the base depths are passed as 1, 2, 3 although they were read as 1, 3, 2.
            profile = ProfileFactory.createCraneRailAProfile(
                name,
                matrix,
                overallHeight,
                baseWidth2,
                radius,
                headWidth,
                lengthToDouble( ifccranerailashapeprofiledef.getHeadDepth2() ),
                lengthToDouble( ifccranerailashapeprofiledef.getHeadDepth3() ),
                webThickness,
                baseWidth4,
                baseDepth1,
                baseDepth2,
                baseDepth3,
                lengthToDouble( ifccranerailashapeprofiledef.getCentreOfGravityInY() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCCIRCLEHOLLOWPROFILEDEF )
        {
            IFCCIRCLEHOLLOWPROFILEDEF ifccirclehollowprofiledef =
                (IFCCIRCLEHOLLOWPROFILEDEF)ifcparameterizedprofiledef;

            // Radius and wall thickness together describe the ring; both go through the length
            // conversion.
            profile = ProfileFactory.createCircleHollowProfile(
                labelToString( ifccirclehollowprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifccirclehollowprofiledef.getRadius() ),
                lengthToDouble( ifccirclehollowprofiledef.getWallThickness() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCRECTANGLEHOLLOWPROFILEDEF )
        {
            IFCRECTANGLEHOLLOWPROFILEDEF ifcrectanglehollowprofiledef =
                (IFCRECTANGLEHOLLOWPROFILEDEF)ifcparameterizedprofiledef;

            profile = ProfileFactory.createRectangleHollowProfile(
                labelToString( ifcrectanglehollowprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcrectanglehollowprofiledef.getXDim() ),
                lengthToDouble( ifcrectanglehollowprofiledef.getYDim() ),
                lengthToDouble( ifcrectanglehollowprofiledef.getWallThickness() ),
                lengthToDouble( ifcrectanglehollowprofiledef.getInnerFilletRadius() ),
                lengthToDouble( ifcrectanglehollowprofiledef.getOuterFilletRadius() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCCIRCLEPROFILEDEF )
        {
            IFCCIRCLEPROFILEDEF ifccircleprofiledef =
                (IFCCIRCLEPROFILEDEF)ifcparameterizedprofiledef;

            profile = ProfileFactory.createCircleProfile(
                labelToString( ifccircleprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifccircleprofiledef.getRadius() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCELLIPSEPROFILEDEF )
        {
            IFCELLIPSEPROFILEDEF ifcellipseprofiledef =
                (IFCELLIPSEPROFILEDEF)ifcparameterizedprofiledef;

            profile = ProfileFactory.createEllipseProfile(
                labelToString( ifcellipseprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcellipseprofiledef.getSemiAxis1() ),
                lengthToDouble( ifcellipseprofiledef.getSemiAxis2() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCROUNDEDRECTANGLEPROFILEDEF )
        {
            IFCROUNDEDRECTANGLEPROFILEDEF ifcroundedrectangleprofiledef =
                (IFCROUNDEDRECTANGLEPROFILEDEF)ifcparameterizedprofiledef;

            profile = ProfileFactory.createRoundedRectangleProfile(
                labelToString( ifcroundedrectangleprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcroundedrectangleprofiledef.getXDim() ),
                lengthToDouble( ifcroundedrectangleprofiledef.getYDim() ),
                lengthToDouble( ifcroundedrectangleprofiledef.getRoundingRadius() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCRECTANGLEPROFILEDEF )
        {
            IFCRECTANGLEPROFILEDEF ifcrectangleprofiledef =
                (IFCRECTANGLEPROFILEDEF)ifcparameterizedprofiledef;

            // Reached only by profiles that the rectangle variants tested above did not match.
            profile = ProfileFactory.createRectangleProfile(
                labelToString( ifcrectangleprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifcrectangleprofiledef.getXDim() ),
                lengthToDouble( ifcrectangleprofiledef.getYDim() ) );
        }
        else if( ifcparameterizedprofiledef instanceof IFCTRAPEZIUMPROFILEDEF )
        {
            IFCTRAPEZIUMPROFILEDEF ifctrapeziumprofiledef =
                (IFCTRAPEZIUMPROFILEDEF)ifcparameterizedprofiledef;

            // The top offset goes through realToDouble, a length conversion, and unlike the widths
            // its type does not restrict it to positive values.
            profile = ProfileFactory.createTrapeziumProfile(
                labelToString( ifctrapeziumprofiledef.getProfileName() ),
                matrix,
                lengthToDouble( ifctrapeziumprofiledef.getBottomXDim() ),
                lengthToDouble( ifctrapeziumprofiledef.getTopXDim() ),
                lengthToDouble( ifctrapeziumprofiledef.getYDim() ),
                realToDouble( ifctrapeziumprofiledef.getTopXOffset() ) );
        }

        // Null when no branch matches, even if a matrix was composed above.
        return profile;
    }

}
