/*
 * Checks columns, beams and members whose extrusion uses the parametric profile type chosen in
 * cpProfile, and reports openings that reach outside a permitted zone on the element's face.
 * accept picks the elements, then check keeps only openings whose route runs along the first
 * profile edge and hands them to checkOpeningsOnFace. getCheckZones builds the zones from the
 * profile outline and the route, inset by cpDistanceEnd and cpDistanceTop. Openings that are not
 * fully inside the first zone become one Problem per element, filed under a category named after
 * the profile. visualize rebuilds the same zones to draw them together with the flagged and the
 * accepted openings.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.SolidOps;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.ParametricProfileTypes;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Checks that the openings in columns, beams and members of the selected parametric
 * profile type lie within the allowed zones of the element.
 */
@ExtensionInterface
public class ElementHoleValidationRule
    extends DefaultRule
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 1482111780599339983L;

    /**
     * Profile types offered by cpProfile; each one has a branch in getCheckZones, where L_PROFILE
     * and NON_UNIFORM_L_PROFILE share a branch.
     */
    private static final ParametricProfileTypes[] supportedProfileTypes = new ParametricProfileTypes[] {
        ParametricProfileTypes.RECTANGLE_PROFILE,
        ParametricProfileTypes.L_PROFILE,
        ParametricProfileTypes.NON_UNIFORM_L_PROFILE,
        ParametricProfileTypes.T_PROFILE,
        ParametricProfileTypes.NON_UNIFORM_T_PROFILE
    };
    
    /**
     * Selected profile type; accept, getCheckZones and the irrelevance comment all compare against
     * its current selection, so changing it changes which elements are checked.
     */
    private final EnumerationParameter cpProfile =
        new EnumerationParameter( this, "cpProfile", supportedProfileTypes );
    /**
     * Inset taken off both ends of each zone along the element's route.
     */
    private final LengthMeasureParameter cpDistanceEnd =
        new LengthMeasureParameter( this, "cpDistanceEnd" );
    /**
     * Inset taken across the zone, along the profile edge the zone starts from.
     */
    private final LengthMeasureParameter cpDistanceTop =
        new LengthMeasureParameter( this, "cpDistanceTop" );

    /**
     * Candidate entities are SElements; accept then narrows them to columns, beams and members
     * with a matching profile.
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        return SElement.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /**
     * Chooses between two messages depending on whether a checking selection set is present; both
     * get the selected profile type's name as their single argument.
     */
    public String getIrrelevantComment()
    {
        if( SelectionPlugin.getInstance().getCheckingSelectionSet().isPresent() ) {
            return getString("IrrelevantSelectedComment", new Object[] {
                cpProfile.getEnumValue().getSelectedItem().toString() } );
        } else {
            return getString( "IrrelevantComment", new Object[] {
                cpProfile.getEnumValue().getSelectedItem().toString() } );
        }
    }

    /**
     * An element is accepted only if it is a column, beam or member, has a parametric profile, and
     * that profile's type is the one selected in cpProfile; every other entity returns false.
     */
    @Override
    public boolean accept( Entity ent )
    {
        if( ent instanceof SColumn || ent instanceof SBeam || ent instanceof SMember ) {
            ParametricProfile profile = getParametricProfile( (SEntity) (SElement) ent );
            if( profile != null ) {
                return profile.getParametricProfileType() == cpProfile.getEnumValue()
                    .getSelectedItem();
            }
        }
        return false;
    }

    /**
     * Gets the parametric profile for an entity.
     * @param ent An entity, which should possess parametric profile information in its geometry.
     * @return The parametric profile, or <code>null</code> if an entity does not possess one. 
     */
    private static ParametricProfile getParametricProfile( SEntity ent )
    {
        // Returns null when the element has no Extrusion geometry or its profile is not
        // parametric, and callers then skip the element.
        Extrusion ext = (Extrusion) GeomUtils.getGeometry( ent, Extrusion.class );
        if( ext != null ) {
            Profile profile = ext.profile.getProfile();
            if( profile instanceof ParametricProfile ) {
                return (ParametricProfile) profile;
            }
        }
        return null;
    }

    /**
     * Filters out the openings whose extrusion route is not parallel to the first edge
     * of the element's profile.
     *
     * @param element The parametric profile element in process
     * @param profile The parametric profile of the element
     * @return The openings that run parallel to the first edge of the profile
     */
    private static Set filterCoplanarOpenings( SElement element, ParametricProfile profile )
    {
        // Collect both the voiding and the partially voiding openings
        SortedSet openings = element.getRelated( SVoids.class, false, SOpening.class );
        // The voiding and the partially voiding openings are merged into one sorted set, which is
        // then filtered in place through its iterator.
        openings.addAll( element.getRelated( SPartiallyVoids.class, false, SOpening.class ) );
        // Returns before any geometry is computed when the element has no openings.
        if( openings.isEmpty() ) {
            return openings;
        }
        // Only the direction of the first outline edge, outline[0] to outline[1], is used as the
        // reference direction.
        Point[] outline = getTransformedOuterCurve( element, profile );
        Vector3d dir1 = new Vector3d(), dir2 = new Vector3d(), crossProduct = new Vector3d();
        // Both directions are normalized, so the squared length of their cross product is the
        // squared sine of the angle between them.
        dir1.sub( outline[1], outline[0] );
        dir1.normalize();

        for( Iterator iter = openings.iterator(); iter.hasNext(); ) {
            SOpening opening = (SOpening) iter.next();
            // An opening's direction is taken from the first two points of its own route, in
            // global coordinates like the outline.
            Point[] points = getRoutePoints( opening );
            if( points != null ) {
                dir2.sub( points[1], points[0] );
                dir2.normalize();
                crossProduct.cross( dir1, dir2 );
                // The 0.1 limit on the squared sine removes openings tilted by more than about 18
                // degrees, e.g. 90 degrees gives 1.0 and is removed while 10 degrees gives about
                // 0.03 and is kept; parallel and antiparallel routes are both kept.
                if( crossProduct.lengthSquared() > 0.1 ) {
                    // The opening does not run in the direction of the profile edge,
                    // so ignore it.
                    iter.remove();
                }
            } else {
                // the opening has no extrusion route - skip it
                iter.remove();
            }
        }

        return openings;
    }

    /**
     * Fetches the profile again and runs the zone check only when openings remain after the
     * direction filter.
     */
    public void check( Entity ent )
    {
        SElement element = (SElement) ent;
        ParametricProfile profile = getParametricProfile( (SEntity) element );
        if( profile != null ) {
            Set openings = filterCoplanarOpenings( element, profile );            
            if( !openings.isEmpty() ) {
                checkOpeningsOnFace( element, openings, profile );
            }
        }
    }

    /**
     * Computes normal of a planar polygon.
     *
     * @param polygonBaseFace an array of polygon vertices.
     * @return The normal of the polygon
     */
    private Vector3d computeNormal( Point[] polygonBaseFace )
    {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d normal = new Vector3d();
        // Uses the first three vertices only, so they must not be collinear or coincident, or the
        // cross product is zero and cannot be normalized.
        v1.sub( polygonBaseFace[1], polygonBaseFace[0] );
        v2.sub( polygonBaseFace[2], polygonBaseFace[0] );
        // The cross product is taken as v2 x v1, so the normal points the opposite way to (p1 -
        // p0) x (p2 - p0).
        normal.cross( v2, v1 );
        normal.normalize();
        return normal;
    }

    /**
     * Checks that the openings are located on checked face.
     * 
     * @param element The parametric profile element in process
     * @param openings A set of openings of opening analysis
     * @param profile The parametric profile of the element
     */
    private void checkOpeningsOnFace(
        SElement element,
        Set openings,
        ParametricProfile profile )
    {
        // The zones are rebuilt fresh for each check, so transforming their points in place below
        // does not affect later calls or visualize.
        Point[][] checkZones = getCheckZones( element );
        HashSet badOpenings = new HashSet();

        // Null means the element's profile is missing or does not match cpProfile; nothing is
        // reported then. Only checkZones[0] is tested here, while visualize draws every zone.
        if( ( checkZones != null ) && ( checkZones.length > 0 ) ) {
            // Transform the first zone into the coordinate system of its plane
            // and compare the openings projected on that plane against it.
            Point[] zone = checkZones[0];
            Vector3d normal = computeNormal( zone );
            Point pointOnPlane = new Point( zone[0] );

            // The transform is built from the zone's first corner and its normal; inverting it
            // maps global points into that plane frame.
            Transform3D transform = SolidOps.createTransform( pointOnPlane, normal );
            // Every zone corner is moved into the plane frame so that the zone and the opening
            // areas below are expressed in the same frame.
            transform.invert();
            for( int i = 0; i < zone.length; i++ ) {
                transform.transform( zone[i] );
            }

            // The opening area is requested for the same point and normal that were used to build
            // the transform.
            Area zoneArea = LayoutPlugin.polygonToArea( zone );
            Iterator it = openings.iterator();
            while( it.hasNext() ) {
                SOpening opening = (SOpening) it.next();
                // Subtracting the zone leaves only the part of the opening outside it, e.g. a 100
                // by 100 opening overhanging the zone by 20 leaves a 20 by 100 remainder and is
                // flagged.
                Area openingArea = LayoutPlugin.getAreaOnPlane( opening, pointOnPlane, normal );
                openingArea.subtract( zoneArea );
                if( !openingArea.isEmpty() ) { // part of the opening lies outside the zone
                    badOpenings.add( opening ); // flag it
                }
            }
            if( !badOpenings.isEmpty() ) {
                // The passed-in set is modified, so afterwards it holds only the openings that
                // passed, and these go into the report as information.
                openings.removeAll( badOpenings ); // We accept other openings as good ones
                reportOpeningsInWrongLocation( element, badOpenings, openings, profile );
            }
        }
    }

    /**
     * Reports a problem that a set of openings are in wrong location.
     * 
     * @param element The parametric profile element in process
     * @param problemSet The set of openings that are in wrong location
     * @param goodSet The other openings of the element
     * @param profile The parametric profile of the element
     */
    private void reportOpeningsInWrongLocation(
        SElement element,
        Set problemSet,
        Set goodSet,
        ParametricProfile profile )
    {
        String name = profile.getName();
        // An empty or missing profile name falls back to the undefined-type text, which also
        // becomes the category name.
        if( name == null || name.length() == 0 ) {
            name = ConstraintUtils.getUndefinedType();
        }

        Object[] args = new Object[] {
            element.getDisplayName(),
            new Integer( problemSet.size()),
            name };

        // The problem key includes the element's display name, giving one problem per element that
        // groups all of its bad openings.
        final Problem problem =
            createProblem( "OpeningInWrongLocation" + element.getDisplayName(),
                           IssueSeverity.NORMAL );
        problem.setName( element.getDisplayName() );
        problem.addEntity( element );
        problem.addInvolvedEntities( problemSet );
        // Accepted openings are added as information entities; visualize reads them back through
        // getForInformationEntities and draws them in blue.
        problem.addInvolvedEntities( goodSet, DecisionState.INFORMATION );
        problem.setGeneratedComment( getString( "OpeningInWrongLocation.COMMENT", args ) );
        // Problems are grouped into a category named after the profile, so elements that share a
        // profile share a category.
        final ProblemCategory cat = getCategory( name );
        cat.setName( name );
        cat.addIssue( problem );
    }

    /**
     * Gets the route points of an element.
     *
     * @param ent An entity to get the geometry from
     * @return The points of the route
     */
    private static Point[] getRoutePoints( SElement ent )
    {
        Point[] routeBaseFace = null;
        Extrusion geom = (Extrusion) GeomUtils.getGeometry( ent, Extrusion.class );
        if( geom != null ) {
            // we need to have the route points in the element's global coordinates
            TransformationMatrix globalTransf = ent.getGlobalTransformation();
            // The route is read through the element's global transformation, which puts the
            // direction comparisons and the zone corners in one coordinate system; null is
            // returned when there is no Extrusion.
            routeBaseFace = geom.route.getPointListValue( globalTransf );
        }

        return routeBaseFace;
    }

    /**
     * Gets the outer curve in global coordinates.
     *
     * @param element The parametric profile element in process
     * @param profile The parametric profile of the element
     * @return The outer curve in global coordinates.
     */
    private static Point[] getTransformedOuterCurve(
        SElement element,
        ParametricProfile profile )
    {
        TransformationMatrix globalTransf = element.getGlobalTransformation();
        Point[] localBaseFace = profile.getOuterCurve();
        Point[] outline = new Point[localBaseFace.length];
        for( int i = 0; i < outline.length; i++ ) {
            // Each vertex is transformed as a new Point built from the profile's vertex, not the
            // profile's own point.
            outline[i] = new Point( localBaseFace[i] );
            globalTransf.transform( outline[i] );
        }

        return outline;
    }

    /**
     * Gets edge points from the vertices of the polygons.
     *
     * @param polygons An array of polygons
     * @return An array of edge points
     */
    private static Point[] getEdgePoints( Point[][] polygons )
    {
        ArrayList edgePoints = new ArrayList();
        for( int i = 0; i < polygons.length; i++ ) {
            for( int j = 0; j < polygons[i].length; j++ ) {
                // The modulo wraps the last vertex back to the first, so a 4-corner zone gives the
                // 8 points (0,1), (1,2), (2,3), (3,0), one pair per edge for the line array.
                int k = ( j + 1 ) % polygons[i].length;
                edgePoints.add( polygons[i][j] );
                edgePoints.add( polygons[i][k] );
            }
        }

        return (Point[]) edgePoints.toArray( new Point[edgePoints.size()] );
    }

    @Override
    public void visualize( Problem problem, VisualizerInterface vi )
    {
        // The involved entities hold the element, the bad openings and the accepted openings; the
        // accepted ones are removed so that only the element and the bad openings remain.
        final Set issueObjects = problem.getInvolvedEntities();
        final Set infoObjects = problem.getForInformationEntities();
        // Remove the information entities from the issue objects
        // when visualizing.
        issueObjects.removeAll( infoObjects );

        if( !issueObjects.isEmpty() ) {
            // Take the element out of the issue objects, leaving the openings.
            SElement element = null;
            // Every non-opening entity is removed and the last one found is taken as the element,
            // leaving only the bad openings in the set.
            for( Iterator it = issueObjects.iterator(); it.hasNext(); ) {
                Object ent = it.next();
                if( !( ent instanceof SOpening ) ) {
                    element = (SElement) ent;
                    it.remove();
                }
            }
            // The element is drawn transparent so that the zones and openings inside it stay
            // visible.
            TransparentVisualizationTask vTask_elements = new TransparentVisualizationTask( element );
            vi.visualize( vTask_elements );

            // Polygon visualization
            Point[][] checkZones = getCheckZones( element );
            // Zones are drawn as green polygons with black edges built from getEdgePoints, and
            // they use the same getCheckZones as the check itself.
            if( ( checkZones != null ) && ( checkZones.length > 0 ) ) {
                Color3f color = new Color3f( 0.0f, 1.0f, 0.0f );
                Color3f outlineColor = new Color3f( 0.0f, 0.0f, 0.0f );

                Point[] outlinePoly = getEdgePoints( checkZones );
                VisualizationEntityTask polygonVisualization = new VisualizationEntityTask();
                polygonVisualization.add(
                    new PolygonEntity( checkZones, null, color, 0.5f, 1.0f ) );
                polygonVisualization.add(
                    new LineArrayEntity( outlinePoly, outlineColor, 0.0f, 1.0f ) );
                vi.visualize( polygonVisualization );
            }
        }

        // The bad openings are drawn in red with transparency 0.55.
        if( !issueObjects.isEmpty() ) {
            Color3f color = new Color3f( 1.0f, 0.0f, 0.0f );
            ComponentVisualizationTask componentVisualization =
                new ComponentVisualizationTask( issueObjects, color );
            componentVisualization.setTransparency( 0.55f );
            vi.visualize( componentVisualization );
        }
        // The accepted openings are drawn in blue with the higher transparency 0.85.
        if( !infoObjects.isEmpty() ) {
            Color3f color = new Color3f( 0.0f, 0.0f, 1.0f );
            ComponentVisualizationTask componentVisualization =
                new ComponentVisualizationTask( infoObjects, color );
            componentVisualization.setTransparency( 0.85f );
            vi.visualize( componentVisualization );
        }
    }

    /**
     * Gets the check zones of an element in global coordinates, built from the
     * profile outline along the element's route and shrunk by the end and top distances.
     *
     * @param element The parametric profile element in process
     * @return The check zones, or <code>null</code> if the element's profile does not match
     */
    private Point[][] getCheckZones( SElement element )
    {
        // Stays null if the element has no parametric profile or its type differs from the
        // selected one.
        Point[][] checkZones = (Point[][]) null;
        ParametricProfile profile = getParametricProfile( (SEntity) element );
        if( profile != null ) {
            ParametricProfileTypes type = profile.getParametricProfileType();
            if( type == cpProfile.getEnumValue().getSelectedItem() ) {
                Point[] outline = getTransformedOuterCurve( element, profile );
                Point[] routePoints = getRoutePoints( element );
                // At this point the vector is the full route from the first to the second route
                // point, not a unit vector; it is used at full length to stretch each zone along
                // the element before it is normalized.
                Vector3d unitRouteVector = new Vector3d();
                unitRouteVector.sub( routePoints[1], routePoints[0] );
                Vector3d dir1 = new Vector3d();
                Vector3d dir2 = new Vector3d();
                // Each branch builds two four-corner zones: corners 0 and 1 lie on a profile edge
                // at the route start, and corners 2 and 3 are the same points moved by the full
                // route vector.
                if( ( type == ParametricProfileTypes.NON_UNIFORM_L_PROFILE )
                    || ( type == ParametricProfileTypes.L_PROFILE ) ) {
                    dir1.sub( outline[4], outline[3] );
                    dir2.sub( outline[5], outline[4] );
                    Point[] firstZone = new Point[] {
                        new Point( outline[3] ),
                        new Point( outline[4] ),
                        new Point( outline[4] ),
                        new Point( outline[3] )
                    };
                    Point[] secondZone = new Point[] {
                        new Point( outline[3] ),
                        new Point( outline[4] ),
                        new Point( outline[4] ),
                        new Point( outline[3] )
                    };
                    // Corners 2 and 3 of both zones are moved to the far end of the route before
                    // the vector is rescaled.
                    firstZone[2].add( unitRouteVector );
                    firstZone[3].add( unitRouteVector );
                    secondZone[2].add( unitRouteVector );
                    secondZone[3].add( unitRouteVector );

                    // The order matters: after this line the vector has length cpDistanceEnd, e.g.
                    // a 4000 long route with an end distance of 200 leaves a zone covering 200 to
                    // 3800 along the route.
                    unitRouteVector.normalize();
                    unitRouteVector.scale( cpDistanceEnd.getDoubleValue() );
                    dir1.normalize();
                    dir1.scale( cpDistanceTop.getDoubleValue() );
                    // Corners at the start move forward by the end distance and corners at the far
                    // end move back by the same amount.
                    firstZone[0].add( unitRouteVector );
                    firstZone[1].add( unitRouteVector );
                    firstZone[2].sub( unitRouteVector );
                    firstZone[3].sub( unitRouteVector );
                    secondZone[0].add( unitRouteVector );
                    secondZone[1].add( unitRouteVector );
                    secondZone[2].sub( unitRouteVector );
                    secondZone[3].sub( unitRouteVector );
                    // Only the corners built from outline[4] are pulled back toward outline[3], so
                    // the top inset is applied on that side alone, e.g. an edge 150 long with a
                    // top distance of 30 leaves 120.
                    firstZone[1].sub( dir1 );
                    firstZone[2].sub( dir1 );
                    secondZone[1].sub( dir1 );
                    secondZone[2].sub( dir1 );
                    // the second zone lies on the other leg of the profile
                    secondZone[0].add( dir2 );
                    secondZone[1].add( dir2 );
                    secondZone[2].add( dir2 );
                    secondZone[3].add( dir2 );
                    // The second zone is the first one moved by the full outline[4] to outline[5]
                    // edge vector.
                    checkZones = new Point[][] { firstZone, secondZone };
                } else if( type == ParametricProfileTypes.T_PROFILE ) {
                    // dir1 runs from outline[2] to outline[1]; the same dir1 is used to inset both
                    // zones, even though the second zone is built from outline[7] and outline[0].
                    dir1.sub( outline[1], outline[2] );
                    Point[] firstZone = new Point[] {
                        new Point( outline[2] ),
                        new Point( outline[1] ),
                        new Point( outline[1] ),
                        new Point( outline[2] )
                    };
                    firstZone[2].add( unitRouteVector );
                    firstZone[3].add( unitRouteVector );
                    // The second zone starts from the edge from outline[7] to outline[0] and is
                    // stretched along the route in the same way as the first.
                    Point[] secondZone = new Point[] {
                        new Point( outline[7] ),
                        new Point( outline[0] ),
                        new Point( outline[0] ),
                        new Point( outline[7] )
                    };
                    secondZone[2].add( unitRouteVector );
                    secondZone[3].add( unitRouteVector );
                    unitRouteVector.normalize();
                    unitRouteVector.scale( cpDistanceEnd.getDoubleValue() );
                    dir1.normalize();
                    dir1.scale( cpDistanceTop.getDoubleValue() );
                    firstZone[0].add( unitRouteVector );
                    firstZone[1].add( unitRouteVector );
                    firstZone[2].sub( unitRouteVector );
                    firstZone[3].sub( unitRouteVector );
                    firstZone[1].sub( dir1 );
                    firstZone[2].sub( dir1 );
                    secondZone[0].add( unitRouteVector );
                    secondZone[1].add( unitRouteVector );
                    secondZone[2].sub( unitRouteVector );
                    secondZone[3].sub( unitRouteVector );
                    secondZone[1].sub( dir1 );
                    secondZone[2].sub( dir1 );
                    checkZones = new Point[][] { firstZone, secondZone };
                } else if( type == ParametricProfileTypes.NON_UNIFORM_T_PROFILE ) {
                    // Same construction as the T_PROFILE branch, using the same outline indices.
                    dir1.sub( outline[1], outline[2] );
                    Point[] firstZone = new Point[] {
                        new Point( outline[2] ),
                        new Point( outline[1] ),
                        new Point( outline[1] ),
                        new Point( outline[2] )
                    };
                    firstZone[2].add( unitRouteVector );
                    firstZone[3].add( unitRouteVector );
                    Point[] secondZone = new Point[] {
                        new Point( outline[7] ),
                        new Point( outline[0] ),
                        new Point( outline[0] ),
                        new Point( outline[7] )
                    };
                    secondZone[2].add( unitRouteVector );
                    secondZone[3].add( unitRouteVector );
                    unitRouteVector.normalize();
                    unitRouteVector.scale( cpDistanceEnd.getDoubleValue() );
                    dir1.normalize();
                    dir1.scale( cpDistanceTop.getDoubleValue() );
                    firstZone[0].add( unitRouteVector );
                    firstZone[1].add( unitRouteVector );
                    firstZone[2].sub( unitRouteVector );
                    firstZone[3].sub( unitRouteVector );
                    firstZone[1].sub( dir1 );
                    firstZone[2].sub( dir1 );
                    secondZone[0].add( unitRouteVector );
                    secondZone[1].add( unitRouteVector );
                    secondZone[2].sub( unitRouteVector );
                    secondZone[3].sub( unitRouteVector );
                    secondZone[1].sub( dir1 );
                    secondZone[2].sub( dir1 );
                    checkZones = new Point[][] { firstZone, secondZone };
                } else if( type == ParametricProfileTypes.RECTANGLE_PROFILE ) {
                    // dir1 runs from outline[1] to outline[2], while the first zone is built on
                    // the outline[0] to outline[3] edge and the second on the outline[1] to
                    // outline[2] edge.
                    dir1.sub( outline[2], outline[1] );
                    // create first zone
                    Point[] firstZone = new Point[] {
                        new Point( outline[0] ),
                        new Point( outline[3] ),
                        new Point( outline[3] ),
                        new Point( outline[0] )
                    };
                    firstZone[2].add( unitRouteVector );
                    firstZone[3].add( unitRouteVector );
                    // create second zone
                    Point[] secondZone = new Point[] {
                        new Point( outline[1] ),
                        new Point( outline[2] ),
                        new Point( outline[2] ),
                        new Point( outline[1] )
                    };
                    secondZone[2].add( unitRouteVector );
                    secondZone[3].add( unitRouteVector );
                    unitRouteVector.normalize();
                    unitRouteVector.scale( cpDistanceEnd.getDoubleValue() );
                    dir1.normalize();
                    dir1.scale( cpDistanceTop.getDoubleValue() );
                    firstZone[0].add( unitRouteVector );
                    firstZone[1].add( unitRouteVector );
                    firstZone[2].sub( unitRouteVector );
                    firstZone[3].sub( unitRouteVector );
                    // In the rectangle case both sides are inset: corners 0 and 3 move by plus
                    // dir1 and corners 1 and 2 by minus dir1, so the top distance is taken off
                    // each side of the edge.
                    firstZone[0].add( dir1 );
                    firstZone[1].sub( dir1 );
                    firstZone[2].sub( dir1 );
                    firstZone[3].add( dir1 );
                    secondZone[0].add( unitRouteVector );
                    secondZone[1].add( unitRouteVector );
                    secondZone[2].sub( unitRouteVector );
                    secondZone[3].sub( unitRouteVector );
                    secondZone[0].add( dir1 );
                    secondZone[1].sub( dir1 );
                    secondZone[2].sub( dir1 );
                    secondZone[3].add( dir1 );
                    checkZones = new Point[][] { firstZone, secondZone };
                }
            }
        }

        // Returns global-coordinate zones; checkOpeningsOnFace transforms the first zone in place,
        // which is possible only because each call builds new arrays.
        return checkZones;
    }
}
