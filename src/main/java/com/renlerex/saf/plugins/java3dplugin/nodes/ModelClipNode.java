/*
 * Holds six user clip planes for a 3D scene, turns each edit into a scene-space plane equation for
 * the subclass hooks, and notifies registered listeners. Planes are kept in global coordinates.
 * Every change goes through globalToScene, then updateClip, then updatePlaneShapesAndTransforms,
 * which first rebuilds six bounding planes around the scene sphere and then redraws each enabled
 * plane's quad after getPlaneShapeCoordinates has trimmed it. The shared selectedPlaneIndex drives
 * moving, rotating, flipping and disabling. Nested Swing actions build planes from a picked
 * storey, a picked space or the selection basket, and hand before and after plane lists to the
 * undo system.
 */
package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.EntityListCellRenderer;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.util.filters.ClassFilter;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane.Side;
import com.renlerex.saf.plugins.java3dplugin.ClipUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.actions.UndoableSectionEdit;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Abstract class defining the visuals for model clipping.
 */
@ExtensionInterface
public abstract class ModelClipNode
{
    /**
     * Outward normals of the scene box faces, in +x, -x, +y, -y, +z, -z order.
     * updatePlaneShapesAndTransforms pairs each entry with the axisPlanes entry at the same index.
     */
    private static final Vector3d AXIS_DIRECTIONS[] =
    {
        new Vector3d( 1.0, 0.0, 0.0 ),
        new Vector3d( -1.0, 0.0, 0.0 ),
        new Vector3d( 0.0, 1.0, 0.0 ),
        new Vector3d( 0.0, -1.0, 0.0 ),
        new Vector3d( 0.0, 0.0, 1.0 ),
        new Vector3d( 0.0, 0.0, -1.0 )
    };

    /**
     * Drawing constants for subclasses; no method of this class reads them.
     */
    protected static final float LINE_THICKNESS = 1.0f;
    protected static final float LINE_TRANSPARENCY = 0.3f;
    protected static final float POLYGON_TRANSPARENCY = 0.95f;
    protected static final float SELECTED_POLYGON_TRANSPARENCY = 0.8f;

    protected static final Color3f LINE_COLOR = new Color3f( 0.0f, 0.0f, 0.0f );
    protected static final Color3f POLYGON_COLOR = new Color3f( 0.0f, 0.8f, 0.0f );
    protected static final Color3f SELECTED_POLYGON_COLOR = new Color3f( 0.0f, 0.0f, 0.8f );

    /**
     * Increases by one on every updatePlaneShapesAndTransforms run and never goes down, so a
     * caller that kept an earlier value can tell whether plane shapes were rebuilt since then.
     */
    public long getPlaneMovedCount()
    {
        return planeMovedCount;
    }

    /**
     * Increases by one each time updateRendering reloads the clip line style.
     */
    public long getPlaneStyleCount()
    {
        return planeStyleCount;
    }

    /**
     * Each action object is created once and reused. The getters below reset its enabled state,
     * and for the picking actions its cursor position, before returning it.
     */
    private final ClipStoreyAction clipStoreyAction = new ClipStoreyAction();
    private final ClipSpaceAction clipSpaceAction = new ClipSpaceAction();
    private final ClipSelectionBasketAction clipSelectionBasketAction =
        new ClipSelectionBasketAction();
    private final DisableAllClipsAction disableAllClipsAction = new DisableAllClipsAction();
    private final DisableSelectedClipAction disableSelectedClipAction =
        new DisableSelectedClipAction();
    private final ResetPreviousClipAction resetPreviousClipAction = new ResetPreviousClipAction();

    /**
     * Slot indices 0 to 5 are used throughout, in events and in the abstract hooks.
     */
    protected static final int PLANE_COUNT = 6;
    /**
     * The array entries are never replaced, only enabled, disabled or moved, so the identity
     * comparisons in select and applyPlaneChange keep finding them.
     */
    protected final ClipPlane[] planes = new ClipPlane[PLANE_COUNT];
    protected boolean isPlanesVisible = true;
    /**
     * -1 means no plane is selected; any other value is a valid index into planes.
     */
    protected int selectedPlaneIndex = -1;

    private long planeMovedCount = 0;

    private long planeStyleCount = 0;

    // buffer object for clip line coordinates
    private FloatBuffer clipLineBuffer = BufferUtils.createVector3Buffer( 1024 );

    // clip line color, get from settings
    private Color clipLineColor =
        Java3dPlugin.getInstance().sectioningLineColor.getValue();

    // clip line thickness, get from settings
    private float clipLineThickness =
        Java3dPlugin.getInstance().sectioningLineThickness.getValue();

    // clip line visibility, get from settings
    private boolean clipLinesVisible =
        Java3dPlugin.getInstance().showSectioningLines.getValue();

    /**
     * Six planes that bound the scene sphere, rebuilt on every shape update. They are only used to
     * trim plane quads in getPlaneShapeCoordinates, so a drawn plane does not reach past the
     * scene.
     */
    private final ClipPlane[] axisPlanes =
    {
        new ClipPlane( "+x", new Point() ),
        new ClipPlane( "-x", new Point() ),
        new ClipPlane( "+y", new Point() ),
        new ClipPlane( "-y", new Point() ),
        new ClipPlane( "+z", new Point() ),
        new ClipPlane( "-z", new Point() )
    };

    /**
     * Static scratch corners, shared by all instances and by the static isClippedComponent. Each
     * call has getBounds overwrite them before reading.
     */
    private static final Point3d boundsMin = new Point3d();
    private static final Point3d boundsMax = new Point3d();
    /**
     * Scratch list reused by disableAllClips to take its snapshot.
     */
    private Collection<ClipPlane> tempPlanes = new ArrayList<>();

    /**
     * Listener list; addModelClipNodeListener keeps it free of duplicates.
     */
    private final Vector<ModelClipNodeListener> listeners = new Vector<>();

    protected ModelClipNode()
    {
        // Gives every slot its own plane, named by its index, so the array never holds null.
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            planes[i] = new ClipPlane( "Plane " + i, new Point() );
        }
    }

    /**
     * Renders the canvas once, if there is a canvas.
     */
    protected final void renderOnce()
    {
        // A canvas may not exist yet, so rendering is skipped when there is none.
        CanvasPanel canvas = Java3dPlugin.getInstance().getCanvasPanel();

        if ( canvas != null )
        {
            canvas.renderOnce();
        }
    }

    /**
     * Gets the current node object.
     *
     * @return Node.
     */
    public abstract Object getNode();

    /**
     * Converts a plane in global coordinates to a plane in scene coordinates.
     */
    public void globalToScene( Vector4d global, Vector4d scene )
    {
        // Finds the point on the global plane closest to the origin (-w times the normal), moves
        // it into scene space and rebuilds the offset from it. The normal is copied unchanged.
        // Example: global (0,0,1,-5) gives point (0,0,5); if the transform shifts it to (0,0,3), d
        // is 3 and the scene plane is (0,0,1,-3).
        Point unitScale =
            new Point( -global.x * global.w, -global.y * global.w, -global.z * global.w );
        Java3dPlugin.getInstance().getSceneModel().getGlobalToScene().transform( unitScale );
        double d = unitScale.x * global.x + unitScale.y * global.y + unitScale.z * global.z;
        scene.set( global.x, global.y, global.z, -d );
    }

    /**
     * Translation to the scene centre, shifted along the plane normal by -10 minus the centre's
     * signed distance. Example: normal (0,0,1) and centre at the origin with signed distance -5
     * gives a scale of -5, so t = (0,0,-5).
     */
    protected static Transform3D createGlobalTransform( ClipPlane plane )
    {
        BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();

        Point3d center = new Point3d();
        bounds.getCenter( center );
        Vector3d t = new Vector3d();
        plane.get( null, t );
        t.scale( -10 - plane.getSignedDistance( center ) );
        t.add( center );

        Transform3D transform = new Transform3D();
        transform.set( t );

        return transform;
    }

    /**
     * Builds a square centred on the origin that lies in the plane's orientation, then moves it
     * with transform. The helper axis is z unless the normal is almost vertical (|n.z| >= 0.9),
     * where x is used so the cross product does not degenerate. u = n x v and v = n x u are both
     * perpendicular to n. Each half-side is 2r, so the square covers the whole bounding sphere.
     */
    private static ArrayList<Point3d> createPlaneQuad( ClipPlane plane, Transform3D transform )
    {
        Vector3d n = new Vector3d();
        plane.get( null, n );
        Vector3d u = new Vector3d();
        Vector3d v = new Vector3d();
        if ( Math.abs( n.z ) < 0.9 )
        {
            v.set( 0.0, 0.0, 1.0 );
        }
        else
        {
            v.set( 1.0, 0.0, 0.0 );
        }
        u.cross( n, v );
        v.cross( n, u );
        u.normalize();
        v.normalize();
        BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();
        u.scale( 2.0 * bounds.getRadius() );
        v.scale( 2.0 * bounds.getRadius() );
        ArrayList<Point3d> result = new ArrayList<>();
        result.add( new Point3d() );
        result.add( new Point3d() );
        result.add( new Point3d() );
        result.add( new Point3d() );
        // Corners go +u-v, +u+v, -u+v, -u-v, which is a closed loop around the square.
        result.get( 0 ).add( u );
        result.get( 1 ).add( u );
        result.get( 2 ).sub( u );
        result.get( 3 ).sub( u );
        result.get( 0 ).sub( v );
        result.get( 1 ).add( v );
        result.get( 2 ).add( v );
        result.get( 3 ).sub( v );
        transform.transform( result.get( 0 ) );
        transform.transform( result.get( 1 ) );
        transform.transform( result.get( 2 ) );
        transform.transform( result.get( 3 ) );

        return result;
    }

    /**
     * Cuts the polygon in place so that only points with non-positive signed distance remain.
     * First pass: a crossing point is inserted for each edge whose endpoints lie strictly on
     * opposite sides. Second pass: positive-side vertices are removed, but only if a crossing was
     * found. A vertex exactly on the plane gives a product of zero and counts as no crossing.
     */
    private static void clipPolygon( ArrayList<Point3d> polygon, ClipPlane plane )
    {
        boolean addedCoordinate = false;

        for ( int i = 0; i < polygon.size(); ++i )
        {
            // Uses the current size, so the closing edge from the last vertex back to vertex 0 is
            // also tested, including after insertions.
            int j = ( i + 1 ) % polygon.size();
            Point3d a = polygon.get( i );
            Point3d b = polygon.get( j );
            double da = plane.getSignedDistance( a );
            double db = plane.getSignedDistance( b );

            if ( da * db < 0.0 )
            {
                // The edge crossed the plane.
                Point3d intersection = new Point3d();
                da = Math.abs( da );
                db = Math.abs( db );
                // The weight is the fraction of the edge before the crossing. Example: da = 1 and
                // db = -3 give 1/4, so the point sits a quarter of the way from a to b.
                intersection.interpolate( a, b, da / ( da + db ) );
                // The pre-increment lands i on the new point, and the loop's own increment then
                // moves to b. The edge from the inserted point to b is skipped because that point
                // lies on the plane.
                polygon.add( ++i, intersection );
                addedCoordinate = true;
            }
        }

        if ( addedCoordinate )
        {
            int i = 0;
            while ( i < polygon.size() )
            {
                if ( plane.getSignedDistance( polygon.get( i ) ) > 0 )
                {
                    polygon.remove( i );
                }
                else
                {
                    ++i;
                }
            }
        }
    }

    /**
     * Subclass hook that redraws one slot's shape, for example its selected colouring. select and
     * disableAllClips call it for every slot.
     */
    protected abstract void updateClipShapes( int planeIndex );

    /**
     * Subclass hook that receives the scene-space equation. Disabling calls pass a null plane with
     * both flags false.
     */
    protected abstract void updateClip(
        int planeIndex, Vector4d plane, boolean planeEnabled, boolean shapeVisible );

    /**
     * Subclass hook that rebuilds one enabled slot's shape and transform, normally from
     * getPlaneShapeCoordinates.
     */
    protected abstract void updatePlaneShapeAndTransform( int planeIndex );

    /**
     * Set a collection of planes as the clip planes of node.
     *
     * @param source Source of change.
     * @param newPlanes Planes to set to model.
     */
    public abstract void setPlanes( Object source, Collection<ClipPlane> newPlanes );

    /**
     * Set the visibility of the planes.
     *
     * @param isVisible The visibility to set to planes.
     */
    public abstract void setPlanesVisible( boolean isVisible );

    /**
     * The axis planes are rebuilt before any plane shape because getPlaneShapeCoordinates trims
     * against them.
     */
    protected void updatePlaneShapesAndTransforms()
    {
        Point3d origin = new Point3d();
        Point3d scaled = new Point3d();

        // Create the axis planes.
        BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();
        double radius = bounds.getRadius();
        bounds.getCenter( origin );

        for ( int i = 0; i < AXIS_DIRECTIONS.length; ++i )
        {
            // Point is centre plus radius times direction. Example: centre (0,0,0), radius 10 and
            // direction +x give (10,0,0) with normal (1,0,0).
            scaled.scaleAdd( radius, AXIS_DIRECTIONS[i], origin );
            axisPlanes[i].set( scaled, AXIS_DIRECTIONS[i] );
        }

        // Update all visible planes.
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                updatePlaneShapeAndTransform( i );
            }
        }

        ++planeMovedCount;
    }

    /**
     * Returns current set of clip line vertex coordinates for the given component.
     * <p>
     * When the component is not partially clipped, a buffer with zero vertices is returned.
     */
    public FloatBuffer calculateClipLines( IComponent component )
    {
        // Line coordinates are only computed when the component's box straddles the planes.
        // Components fully inside, fully outside or without bounds get an empty buffer. The
        // returned buffer is this node's field, and whatever ClipUtils returns replaces it, so
        // callers must read it before the next call.
        if ( Java3dPlugin.getInstance().getSceneModel().getBounds( component, boundsMin, boundsMax )
            && ( ClipUtils.getBoundingBoxClippedState( boundsMin, boundsMax, planes )
                == Side.PartiallyInside ) )
        {
            clipLineBuffer = ClipUtils.calculateClipLines( component, planes, clipLineBuffer );
        }
        else
        {
            // clear resets the limit to capacity, limit(0) then leaves zero readable floats, and
            // rewind sets the position to 0.
            clipLineBuffer.clear();
            clipLineBuffer.limit( 0 );
            clipLineBuffer.rewind();
        }
        return clipLineBuffer;
    }

    /**
     * @return the clip line color
     */
    public Color getClipLineColor()
    {
        return clipLineColor;
    }

    /**
     * @return the clip line thickness
     */
    public float getClipLineThickness()
    {
        return clipLineThickness;
    }

    /**
     * @return whether the clip lines are visible
     */
    public boolean isClipLinesVisible()
    {
        return clipLinesVisible;
    }

    /**
     * Reacts only to the colour and thickness settings. Line visibility is reread alongside them,
     * and nothing happens until both a scene and a current model exist.
     */
    public final void updateRendering( Setting setting, boolean forceCurrentVersions )
    {
        if ( ( setting == Java3dPlugin.getInstance().sectioningLineColor )
            || ( setting == Java3dPlugin.getInstance().sectioningLineThickness ) )
        {
            SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if ( ( Java3dPlugin.getInstance().getSceneModel() != null ) && ( model != null ) )
            {
                // forceCurrentVersions is passed to the colour and thickness reads only.
                clipLineColor =
                    Java3dPlugin.getInstance().sectioningLineColor.getValue( forceCurrentVersions );
                clipLineThickness =
                    Java3dPlugin.getInstance().sectioningLineThickness.getValue(
                        forceCurrentVersions );
                clipLinesVisible = Java3dPlugin.getInstance().showSectioningLines.getValue();
                ++planeStyleCount;
                Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
            }
        }
    }

    /**
     * Clip a polygon with all enabled clip planes.
     *
     * @param coordinates The polygon to clip.
     */
    public void cutWithPlanes( ArrayList<Point3d> coordinates )
    {
        // Applies the enabled planes in slot order to the same list, so each cut works on the
        // result of the previous one.
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                clipPolygon( coordinates, planes[i] );
            }
        }
    }

    /**
     * Builds the full quad in global coordinates, trims it to the scene box and to every other
     * enabled plane, then maps the points back into the plane's own frame with the inverse
     * transform. The plane itself is skipped because the quad lies on it.
     */
    protected Point3d[] getPlaneShapeCoordinates( int index, Transform3D transform )
    {
        Transform3D r = new Transform3D( transform );
        r.invert();
        ArrayList<Point3d> result = createPlaneQuad( planes[index], transform );

        for ( int i = 0; i < axisPlanes.length; ++i )
        {
            clipPolygon( result, axisPlanes[i] );
        }

        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( i != index )
            {
                if ( planes[i].isEnabled() )
                {
                    clipPolygon( result, planes[i] );
                }
            }
        }

        // Trimming can leave fewer than three points, which is no polygon, so the untrimmed quad
        // is drawn instead.
        if ( result.size() < 3 )
        {
            result = createPlaneQuad( planes[index], transform );
        }

        Point3d[] coordinates = result.toArray( new Point3d[result.size()] );
        for ( int i = 0; i < coordinates.length; ++i )
        {
            r.transform( coordinates[i] );
        }

        return coordinates;
    }

    /**
     * Select the next or the previous clip plane depending on the value of forward parameter.
     *
     * @param forward <code>true</code> to select next plane, <code>false</code> to select the
     *     previous plane.
     */
    public void select( boolean forward )
    {
        int index = selectedPlaneIndex;

        // Visits at most all six slots, wrapping around. If none of them is enabled, the
        // loop ends on a disabled slot and the selection stays as it is. From -1, forward starts
        // at slot 0.
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( forward )
            {
                ++index;
            }
            else
            {
                --index;
            }

            index = ( index + PLANE_COUNT ) % PLANE_COUNT;

            if ( planes[index].isEnabled() )
            {
                break;
            }
        }

        // The loop can end on a disabled slot, so the slot is checked again. Example: plane 4 is
        // selected, planes 1 and 4 are enabled, forward: slot 5 and slot 0 are disabled, slot 1 is
        // selected. With only plane 4 enabled, the loop wraps back to 4.
        if ( planes[index].isEnabled() )
        {
            select( planes[index] );
        }
    }

    /**
     * Get the current selected plane. The return value is an index from zero to five, or -1 if no
     * plane is selected.
     */
    public int getSelectedPlane()
    {
        return selectedPlaneIndex;
    }

    /**
     * A negative index is ignored rather than clearing the selection. The index must be below
     * PLANE_COUNT.
     */
    public void setSelectedPlane( int index )
    {
        if ( index >= 0 )
        {
            select( planes[index] );
        }
    }

    /**
     * Matches by identity, so a plane outside the array, such as a copy from getPlanes, leaves
     * nothing selected. Every slot is redrawn so that both the old and the new selection change
     * colour. Whether the plane is enabled is not checked.
     */
    public void select( ClipPlane plane )
    {
        selectedPlaneIndex = -1;
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( plane == planes[i] )
            {
                selectedPlaneIndex = i;
            }
            updateClipShapes( i );
        }
    }

    /**
     * Returns all enabled clip planes within given distance from the provided point.
     * <p>
     * The first plane in the list is the closest to the point.
     */
    public void getPlanes( Tuple3d point, double distance, ArrayList<ClipPlane> planes )
    {
        // Appends to the caller's list without clearing it, and the sort then orders the whole
        // list, including any entries that were already there. The distance limit is strict, so a
        // plane at exactly that distance is left out.
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( this.planes[i].isEnabled()
                && ( Math.abs( this.planes[i].getSignedDistance( point ) ) < distance ) )
            {
                planes.add( this.planes[i] );
            }
        }
        Collections.sort( planes, new PlaneDistanceComparator( point ) );
    }

    public boolean isPlanesVisible()
    {
        return isPlanesVisible;
    }

    /**
     * Checks whether a component is clipped away by the enabled planes of this node.
     *
     * @param component The component to be checked.
     * @return <code>true</code> if the component is outside the clip volume, <code>false</code>
     *     otherwise.
     */
    public boolean isClippedComponent( IComponent component )
    {
        return isClippedComponent( component, planes );
    }

    /**
     * Checks whether the component geometry is clipped away by the enabled planes.
     *
     * @param component the component
     * @param planes the planes
     * @return <code>true</code> if the geometry is outside the clip volume of the enabled planes,
     *     <code>false</code> otherwise
     */
    public static boolean isClippedComponent( IComponent component, ClipPlane[] planes )
    {
        // Returns false when no slot is enabled or the component has no bounds. The cheap box test
        // runs first, and the per-point test only runs when the box straddles the planes.
        boolean hasEnabledPlanes = false;

        for ( int i = 0; ( i < planes.length ) && !hasEnabledPlanes; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                hasEnabledPlanes = true;
            }
        }

        if ( hasEnabledPlanes
            && Java3dPlugin.getInstance().getSceneModel().getBounds( component, boundsMin,
                boundsMax ) )
        {
            Side planeSide = ClipUtils.getBoundingBoxClippedState( boundsMin, boundsMax, planes );

            if ( planeSide == Side.PartiallyInside )
            {
                planeSide = ClipUtils.getPointClippedState( component, planes );
            }

            return planeSide == Side.Outside;
        }

        return false;
    }

    /**
     * Gets the clipped state of a bounding box.
     *
     * @param min Minimum corner of the box.
     * @param max Maximum corner of the box.
     * @return The clipped state of the box against the clip planes.
     */
    public Side getBoundingBoxClippedState( final Point3d min, final Point3d max )
    {
        return ClipUtils.getBoundingBoxClippedState( min, max, planes );
    }

    /**
     * Returns whether the given point is clipped by any of the clip planes.
     *
     * @param point Point to check.
     * @return <code>true</code> if clipped, <code>false</code> otherwise.
     */
    public boolean isClipped( Tuple3d point )
    {
        // Asks every slot, enabled or not; what a disabled plane answers is up to ClipPlane. A
        // null point is never clipped.
        if ( point != null )
        {
            for ( int i = 0; i < PLANE_COUNT; ++i )
            {
                if ( planes[i].isClipped( point ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disables and hides all clip planes.
     */
    public void disableAllClips()
    {
        // The reset snapshot is only replaced when something was enabled, so a second call in a
        // row keeps the earlier snapshot for ResetPreviousClipAction.
        selectedPlaneIndex = -1;

        getPlanes( tempPlanes );
        if ( !tempPlanes.isEmpty() )
        {
            resetPreviousClipAction.previouslyEnabledPlanes.clear();
            resetPreviousClipAction.previouslyEnabledPlanes.addAll( tempPlanes );
        }

        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                planes[i].setEnabled( false );
                // Event type 2 is sent once per plane that was enabled.
                ModelClipNode.this.fireClipEvent(
                    this, planes[i], i, 2 );
            }
            // Every slot is redrawn and sent a disabled update, including slots that were already
            // off.
            updateClipShapes( i ); // Updates the selected plane coloring
            updateClip( i, null, false, false );
        }
    }

    /**
     * Disable the clipping plane.
     *
     * @param planeIndex The index of the plane to disable.
     */
    public void disableClip( int planeIndex )
    {
        // The snapshot is taken before any check, so it is overwritten even when the plane is
        // already disabled.
        getPlanes( resetPreviousClipAction.previouslyEnabledPlanes );
        if ( planes[planeIndex].isEnabled() )
        {
            planes[planeIndex].setEnabled( false );
            ModelClipNode.this.fireClipEvent(
                this, planes[planeIndex], planeIndex, 2 );
            updateClip( planeIndex, null, false, false );

            if ( selectedPlaneIndex == planeIndex )
            {
                selectedPlaneIndex = -1;
                updateClipShapes( planeIndex );
            }

            // The remaining plane shapes were trimmed by this plane, so they are rebuilt without
            // it.
            updatePlaneShapesAndTransforms();
        }
    }

    /**
     * Fires a new clip plane event.
     */
    private void fireClipEvent( Object source, ClipPlane plane, int index, int type )
    {
        // A null source is replaced by this node. In this class, type 0 is sent by addClip, 2 on
        // disabling and 3 by applyPlaneChange.
        if ( source == null )
        {
            source = this;
        }
        fireModelClipNodeModifiedEvent( new ModelClipModifiedEvent( source, type, plane, index ) );
    }

    /**
     * Notifies all ModelClipNodeListeners that the state of clip has been modified by this node.
     */
    protected void fireModelClipNodeModifiedEvent( ModelClipModifiedEvent event )
    {
        // Iterates the Vector directly, so a listener that adds or removes listeners during the
        // call makes the iterator throw ConcurrentModificationException. The canvas is rendered
        // once per event.
        for ( ModelClipNodeListener listener : listeners )
        {
            listener.modelClipModified( event );
        }
        renderOnce();
    }

    public void addModelClipNodeListener( ModelClipNodeListener listener )
    {
        if ( !listeners.contains( listener ) )
        {
            listeners.add( listener );
        }
    }

    public void removeModelClipNodeListener( ModelClipNodeListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * Moves the given planes. After moving, fires a plane moved event
     */
    public void movePlanes( Object source, ArrayList<ClipPlane> planes, double amount )
    {
        // Each plane is moved on its own. The move is kept only while the plane stays closer to
        // the scene centre than the sphere radius, and otherwise it is undone. Example: radius 10
        // and a plane at distance 9 moved by 2 reaches 11, so it goes back. Each plane that is
        // kept fires its own event.
        BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();
        Point3d center = new Point3d();
        bounds.getCenter( center );

        for ( ClipPlane plane : planes )
        {
            plane.move( amount );
            if ( Math.abs( plane.getSignedDistance( center ) ) < bounds.getRadius() )
            {
                applyPlaneChange( source, plane );
            }
            else
            {
                plane.move( -amount );
            }
        }
    }

    /**
     * Moves the selected plane a certain distance.
     */
    public void moveSelected( Object source, double amount )
    {
        // Same bounds rule as movePlanes, applied to the selected plane only.
        if ( selectedPlaneIndex >= 0 )
        {
            BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();
            Point3d center = new Point3d();
            bounds.getCenter( center );
            ClipPlane plane = planes[selectedPlaneIndex];
            plane.move( amount );

            if ( Math.abs( plane.getSignedDistance( center ) ) < bounds.getRadius() )
            {
                notifySelectedChanged( source );
            }
            else
            {
                plane.move( -amount );
            }
        }
    }

    /**
     * Rotates the selected plane around the horizontal and/or vertical axis of the plane.
     */
    public void rotateSelected( Object source, double horizontal, double vertical )
    {
        if ( selectedPlaneIndex >= 0 )
        {
            // The result goes through applyPlaneChange, so the scene is marked modified and a type
            // 3 event is sent.
            planes[selectedPlaneIndex].rotate( 0.0, vertical, horizontal );
            notifySelectedChanged( source );
        }
    }

    /**
     * Flips the selected plane.
     */
    public void flipSelected( Object source )
    {
        if ( selectedPlaneIndex >= 0 )
        {
            // Flipped in place; the new equation then goes through applyPlaneChange.
            planes[selectedPlaneIndex].flip();
            notifySelectedChanged( source );
        }
    }

    /**
     * Disables the selected plane.
     */
    public void disableSelected( Object source )
    {
        if ( selectedPlaneIndex >= 0 )
        {
            // disableClip clears the selection because this index is the selected one.
            ModelClipNode.this.disableClip( selectedPlaneIndex );
        }
    }

    /**
     * Notify changes to current selected plane.
     */
    private void notifySelectedChanged( Object source )
    {
        if ( selectedPlaneIndex >= 0 )
        {
            applyPlaneChange( source, planes[selectedPlaneIndex] );
        }
    }

    /**
     * Pushes one plane's current state to the scene. A plane outside the array is found by no
     * slot, so nothing happens. Its shape shows only when planes are visible and this plane is
     * enabled.
     */
    private void applyPlaneChange( Object source, ClipPlane plane )
    {
        int index = -1;
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( plane == planes[i] )
            {
                index = i;
                break;
            }
        }

        if ( index >= 0 )
        {
            Vector4d globalPlane = new Vector4d();
            // plane2 is the same object as globalPlane, so the converted result ends up in the
            // vector passed to updateClip.
            Vector4d plane2 = globalPlane;
            Vector4d plane1 = plane.getPlane();
            globalToScene( plane1, plane2 );
            updateClip( index, globalPlane, plane.isEnabled(), isPlanesVisible
                && plane.isEnabled() );
            updatePlaneShapesAndTransforms();
            Java3dPlugin.getInstance().getSceneModel().setModified();

            if ( source == null )
            {
                source = this;
            }
            fireModelClipNodeModifiedEvent(
                new ModelClipModifiedEvent( source, 3, plane,
                    index ) );
        }
    }

    /**
     * Sets and displays a new clipping plane.
     */
    private void setClipPlane( Object source, int index, Tuple3d position, Tuple3d normal,
        double distance )
    {
        // The plane goes through position plus distance times normal, with the normal used as
        // given. Example: clipWithBoundary passes 10, so a top plane at maximumZ with normal
        // (0,0,1) ends at maximumZ + 10.
        ClipPlane activePlane = planes[index];

        Point3d point = new Point3d();
        point.scaleAdd( distance, normal, position );
        activePlane.set( point, normal );
        activePlane.setEnabled( true );

        Vector4d clipPlane = new Vector4d();
        globalToScene( activePlane.getPlane(), clipPlane );

        updateClip( index, clipPlane, activePlane.isEnabled(), isPlanesVisible
            && activePlane.isEnabled() );

        updatePlaneShapesAndTransforms();
        // Selecting the new plane also redraws every slot's shape.
        select( activePlane );
    }

    public void addClip(
        Object source, Point3d position, Vector3d normal, double distance )
    {
        // Takes the first disabled slot. If all six are enabled the index stays 0, so slot 0 is
        // overwritten.
        int index = 0;
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            if ( !planes[i].isEnabled() )
            {
                index = i;
                break;
            }
        }
        Point3d newPosition = new Point3d();
        // The offset is applied here, and setClipPlane then gets 0, which puts the plane at the
        // same place as passing distance on.
        newPosition.scaleAdd( distance, normal, position );
        setClipPlane( source, index, newPosition, normal, 0.0 );
        ModelClipNode.this.fireClipEvent(
            source, planes[index], index, 0 );
    }

    /**
     * Returns <code>true</code> if any one of the planes is enabled.
     */
    public boolean isAnyPlaneEnabled()
    {
        for ( int i = 0; i < planes.length; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a snapshot by asking for new plane objects.
     */
    public void getPlanes( Collection<ClipPlane> dest )
    {
        getPlanes( dest, true );
    }

    /**
     * Returns all enabled clip planes inside the collection.
     */
    public void getPlanes( Collection<ClipPlane> dest, boolean copy )
    {
        // dest is cleared first. With copy true, new ClipPlane objects built from each plane are
        // added; with false, the live array entries are added, which the identity checks in select
        // and applyPlaneChange still recognise.
        dest.clear();
        for ( int i = 0; i < planes.length; ++i )
        {
            if ( planes[i].isEnabled() )
            {
                dest.add( copy ? new ClipPlane( planes[i] ) : planes[i] );
            }
        }
    }

    public DisableAllClipsAction getDisableAllClipsAction()
    {
        // Enabled when at least one slot is enabled.
        boolean enabled = false;
        for ( int i = 0; i < planes.length; ++i )
        {
            enabled |= planes[i].isEnabled();
        }
        disableAllClipsAction.setEnabled( enabled );
        return disableAllClipsAction;
    }

    public DisableSelectedClipAction getDisableSelectedClipAction()
    {
        disableSelectedClipAction.setEnabled( selectedPlaneIndex >= 0 );
        return disableSelectedClipAction;
    }

    public ClipStoreyAction getClipStoreyAction( MouseEvent event )
    {
        // Stores the cursor position and enables the action only when a storey is found under it.
        clipStoreyAction.pickStorey( event.getX(), event.getY() );
        return clipStoreyAction;
    }

    public void clipWithBoundary( MinimumBox bounds )
    {
        // An empty box leaves all planes unchanged.
        if ( bounds.isEmpty() )
        {
            return;
        }

        Point[] bound = LayoutPlugin.getMinumumAreaBoundingRectangle( bounds.getArea() );

        Vector3d d0 = new Vector3d();
        Vector3d d1 = new Vector3d();
        // d0 points from corner 0 to corner 1 and d1 from corner 2 to corner 1, taken before the
        // rectangle is widened.
        d0.sub( bound[1], bound[0] );
        d0.normalize();
        d1.sub( bound[1], bound[2] );
        d1.normalize();
        double extend = bounds.getHorizontalOffset();
        RotatingCalipers.extendBoundingBox( bound, extend, extend );
        // Example: bottom 0, bottom offset 0.5, top 3 and top offset 0.2 give a z range from -0.5
        // to 3.2 and a centre z of 1.35.
        final double minimumZ = bounds.getBottom() - bounds.getBottomOffset();
        final double maximumZ = bounds.getTop() + bounds.getTopOffset();
        Point center = new Point();
        GeomUtils2D.polygonCentroid( bound, center );
        center.z = 0.5 * ( minimumZ + maximumZ );

        Point[] positions = new Point[PLANE_COUNT];
        Vector3d[] normals = new Vector3d[PLANE_COUNT];
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            positions[i] = new Point();
            normals[i] = new Vector3d();
        }

        // Slot 0 is the top face and slot 1 the bottom face. Slots 2 and 3 face +d1 and -d1
        // through the midpoints of edges 0-1 and 2-3. Slots 4 and 5 face +d0 and -d0 through edges
        // 1-2 and 3-0.
        normals[0].set( 0.0, 0.0, 1.0 );
        positions[0].set( center.x, center.y, maximumZ );
        normals[1].set( 0.0, 0.0, -1.0 );
        positions[1].set( center.x, center.y, minimumZ );

        normals[2].set( d1 );
        positions[2].interpolate( bound[0], bound[1], 0.5 );
        positions[2].z = center.z;
        d1.negate();
        normals[3].set( d1 );
        positions[3].interpolate( bound[2], bound[3], 0.5 );
        positions[3].z = center.z;
        normals[4].set( d0 );
        positions[4].interpolate( bound[1], bound[2], 0.5 );
        positions[4].z = center.z;
        d0.negate();
        normals[5].set( d0 );
        positions[5].interpolate( bound[3], bound[0], 0.5 );
        positions[5].z = center.z;

        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            // Each plane is pushed 10 further out along its normal. Each call selects its plane,
            // so slot 5 ends up selected.
            setClipPlane( null, i, positions[i], normals[i], 10.0 );
        }
    }

    /**
     * Clips the model using the bounds of the given components.
     */
    public void clipWithComponents( Collection<IComponent> components )
    {
        Point max = new Point();
        Point min = new Point();

        // Components without bounds leave the planes unchanged.
        if ( !Java3dPlugin.getInstance().getSceneModel().getBounds( components, min, max ) )
        {
            return;
        }

        Point[] positions = new Point[PLANE_COUNT];
        Vector3d[] normals = new Vector3d[PLANE_COUNT];
        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            positions[i] = new Point();
            normals[i] = new Vector3d();
        }

        Point center = new Point();
        center.interpolate( min, max, 0.5 );

        // Axis-aligned box faces. Example: min (0,0,0) and max (4,2,3) put slot 2 at x = 4 with
        // normal +x, and setClipPlane then moves it out to x = 14.
        normals[0].set( 0.0, 0.0, 1.0 );
        positions[0].set( center.x, center.y, max.z );
        normals[1].set( 0.0, 0.0, -1.0 );
        positions[1].set( center.x, center.y, min.z );

        normals[2].set( 1.0, 0.0, 0.0 );
        positions[2].set( max.x, center.y, center.z );
        normals[3].set( -1.0, 0.0, 0.0 );
        positions[3].set( min.x, center.y, center.z );

        normals[4].set( 0.0, 1.0, 0.0 );
        positions[4].set( center.x, max.y, center.z );
        normals[5].set( 0.0, -1.0, 0.0 );
        positions[5].set( center.x, min.y, center.z );

        for ( int i = 0; i < PLANE_COUNT; ++i )
        {
            setClipPlane( null, i, positions[i], normals[i], 10.0 );
        }
    }

    public Action getClipSelectionBasket()
    {
        // Despite the variable name, the action is enabled only when the selection is not empty.
        boolean emptySelection = SelectionPlugin.getInstance().getSelection().size() > 0;
        clipSelectionBasketAction.setEnabled( emptySelection );
        return clipSelectionBasketAction;
    }

    public Action getClipSpaceAction( MouseEvent event )
    {
        clipSpaceAction.pickSpace( event.getX(), event.getY() );
        return clipSpaceAction;
    }

    public ResetPreviousClipAction getResetPreviousClipAction()
    {
        // Enabled only while a snapshot from an earlier disable is stored.
        resetPreviousClipAction.setEnabled(
            !resetPreviousClipAction.previouslyEnabledPlanes.isEmpty() );
        return resetPreviousClipAction;
    }

    /**
     * Restores the enabled set saved by disableAllClips or disableClip, then empties it, so the
     * action turns off the next time it is fetched.
     */
    private final class ResetPreviousClipAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final Collection<ClipPlane> previouslyEnabledPlanes = new ArrayList<>();

        private ResetPreviousClipAction()
        {
            super( "ResetPreviousClipAction", Java3dPlugin.getInstance().getResources(), 0 );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            ModelClipNode.this.setPlanes( ModelClipNode.this, previouslyEnabledPlanes );
            previouslyEnabledPlanes.clear();
        }
    }

    /**
     * Remembers the last right-click position and labels itself for one or several spaces under
     * it. performAction picks again at that position.
     */
    private final class ClipSpaceAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private int x;
        private int y;

        private final ClassFilter spaceFilter = new ClassFilter( SSpace.class );

        private ClipSpaceAction()
        {
            super( "ClipComponentAction",
                   Java3dPlugin.getInstance().getResources(), 0 );
            putValue( Action.SMALL_ICON, new ItemTreeCellRenderer().getLeafIcon( SSpace.class ) );
        }

        private void pickSpace( final int x, final int y )
        {
            this.x = x;
            this.y = y;

            IComponent[] pickedComponents =
                Java3dPlugin.getInstance().getSceneModel().getPickedComponents( x, y,
                    spaceFilter );
            ResourceBundle resourceBundle = Java3dPlugin.getInstance().getResources();
            putValue( NAME, resourceBundle.getString( "ClipComponentAction.NAME" ) );
            // Enabled only when at least one space lies under the cursor.
            boolean enableClip = pickedComponents != null && pickedComponents.length > 0;
            setEnabled( enableClip );
            boolean pickedMultiple = pickedComponents != null && pickedComponents.length > 1;
            String entryName = pickedMultiple ? "ClipComponentAction.NAME_MULTI"
                                              : "ClipComponentAction.NAME";
            putValue( NAME, resourceBundle.getString( entryName ) );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            IComponent[] pickedComponents =
                Java3dPlugin.getInstance().getSceneModel().getPickedComponents( x, y,
                    spaceFilter );
            // Nothing is under the stored position any more, so nothing is done.
            if ( ( pickedComponents == null ) || ( pickedComponents.length == 0 ) )
            {
                return;
            }

            IComponent component = null;

            // Ask user to select one of the components
            if ( pickedComponents.length == 1 )
            {
                component = pickedComponents[0];
            }
            else
            {
                // Sorted by display name, ignoring case, so the combo box lists the spaces
                // alphabetically.
                Arrays.sort( pickedComponents, new ComponentNameComparator() );

                JComboBox comboBox = new JComboBox<>( pickedComponents );
                comboBox.setRenderer( new EntityListCellRenderer() );
                String message =
                    Java3dPlugin.getInstance().getString( "ClipComponentAction.SELECT_SPACE" );
                int choice =
                    JOptionPane.showConfirmDialog( Java3dPlugin.getInstance().getCanvasPanel(),
                        comboBox, message, JOptionPane.DEFAULT_OPTION );
                // With DEFAULT_OPTION, 0 is the OK answer. Closing the dialog returns
                // CLOSED_OPTION and cancels, like any other answer.
                if ( choice != 0 )
                {
                    return;
                }

                component = (IComponent)comboBox.getSelectedItem();
            }

            // The vertical range comes from the component bounds and the centre from the footprint
            // centroid. The plane layout matches clipWithBoundary, with no widening of the
            // rectangle.
            Point[] area = LayoutPlugin.getFootprint( component );
            Point[] bound = GeomUtils.minimumAreaBoundingBox2d( area );
            Point max = new Point();
            Point min = new Point();
            ModelSearchTreePlugin.getInstance().getBounds( component, min, max );
            Point center = new Point();
            GeomUtils2D.polygonCentroid( area, center );
            center.z = 0.5 * ( min.z + max.z );

            Vector3d d0 = new Vector3d();
            Vector3d d1 = new Vector3d();
            d0.sub( bound[1], bound[0] );
            d0.normalize();
            d1.sub( bound[1], bound[2] );
            d1.normalize();

            Point[] positions = new Point[PLANE_COUNT];
            Vector3d[] normals = new Vector3d[PLANE_COUNT];
            for ( int i = 0; i < PLANE_COUNT; ++i )
            {
                positions[i] = new Point();
                normals[i] = new Vector3d();
            }

            normals[0].set( 0.0, 0.0, 1.0 );
            positions[0].set( center.x, center.y, max.z );
            normals[1].set( 0.0, 0.0, -1.0 );
            positions[1].set( center.x, center.y, min.z );

            normals[2].set( d1 );
            positions[2].interpolate( bound[0], bound[1], 0.5 );
            positions[2].z = center.z;
            d1.negate();
            normals[3].set( d1 );
            positions[3].interpolate( bound[2], bound[3], 0.5 );
            positions[3].z = center.z;
            normals[4].set( d0 );
            positions[4].interpolate( bound[1], bound[2], 0.5 );
            positions[4].z = center.z;
            d0.negate();
            normals[5].set( d0 );
            positions[5].interpolate( bound[3], bound[0], 0.5 );
            positions[5].z = center.z;

            // Snapshots taken before and after all six planes are set are handed to the undo
            // system as one edit.
            ArrayList<ClipPlane> planesBefore = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesBefore );

            for ( int i = 0; i < PLANE_COUNT; ++i )
            {
                setClipPlane( null, i, positions[i], normals[i], 10.0 );
            }

            ArrayList<ClipPlane> planesAfter = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesAfter );

            UndoableSectionEdit action =
                new UndoableSectionEdit( this, UndoableSectionEdit.EditType.Special, planesBefore,
                    selectedPlaneIndex, planesAfter, selectedPlaneIndex );
            Java3dPlugin.getInstance().getThreeDView().undoableEditHappened( action );
        }
    }

    /**
     * The same object compares equal, nulls sort after every component, and other components are
     * ordered by display name ignoring case.
     */
    private static final class ComponentNameComparator implements Comparator
    {
        public int compareComponents( final IComponent comp1, final IComponent comp2 )
        {
            if ( comp1 == comp2 )
            {
                return 0;
            }
            else if ( comp1 == null )
            {
                return 1;
            }
            else if ( comp2 == null )
            {
                return -1;
            }
            return comp1.getDisplayName().compareToIgnoreCase( comp2.getDisplayName() );
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareComponents( (IComponent)o1, (IComponent)o2 );
        }
    }

    /**
     * Clips to a box around the current selection and records the change as one undoable edit.
     */
    private final class ClipSelectionBasketAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private ClipSelectionBasketAction()
        {
            super( "ClipSelectionBasketAction", Java3dPlugin.getInstance().getResources(), 0 );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            MinimumBox bounds = new MinimumBox();
            // The selection goes into a MinimumBox; clipWithBoundary returns at once when that box
            // is empty.
            bounds.add( SelectionPlugin.getInstance().getSelection() );

            ArrayList<ClipPlane> planesBefore = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesBefore );

            ModelClipNode.this.clipWithBoundary( bounds );

            ArrayList<ClipPlane> planesAfter = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesAfter );

            UndoableSectionEdit action =
                new UndoableSectionEdit( this, UndoableSectionEdit.EditType.Special, planesBefore,
                    selectedPlaneIndex, planesAfter, selectedPlaneIndex );
            Java3dPlugin.getInstance().getThreeDView().undoableEditHappened( action );
        }
    }

    private final class ClipStoreyAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private int x;
        private int y;

        private ClipStoreyAction()
        {
            super("ClipStoreyAction",
                  Java3dPlugin.getInstance().getResources(), 0);
            putValue(Action.SMALL_ICON,
                     new ItemTreeCellRenderer().getLeafIcon(SBuildingStorey.class));
        }

        /**
         * Picks the component under the cursor and looks up its storey. The action is enabled only
         * when that storey object is an SBuildingStorey.
         */
        private void pickStorey( final int x, final int y )
        {
            this.x = x;
            this.y = y;
            IComponent pickedComponent =
                Java3dPlugin.getInstance().getSceneModel().getPickedComponent( x, y );
            if ( !( pickedComponent instanceof SEntity ) )
            {
                setEnabled( false );
                return;
            }
            final SEntity pickedEntity = ConstructionUtils.getStoreyObject( (SEntity)pickedComponent );
            setEnabled( pickedEntity instanceof SBuildingStorey );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            IComponent pickedComponent =
                Java3dPlugin.getInstance().getSceneModel().getPickedComponent( x, y );
            if ( !( pickedComponent instanceof SEntity ) )
            {
                return;
            }
            // Works on the storey object found at the stored position; its type is not checked
            // again here.
            final SEntity pickedEntity = ConstructionUtils.getStoreyObject( (SEntity)pickedComponent );
            double bottomLevel = QtoUtils.getBottomElevation( pickedEntity, false );
            double topLevel = QtoUtils.getTopElevation( pickedEntity, false );

            ArrayList<ClipPlane> planesBefore = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesBefore );

            // Disabling first leaves exactly slots 0 and 1 enabled afterwards, and also replaces
            // the reset snapshot.
            ModelClipNode.this.disableAllClips();
            // The downward plane goes 10 below the bottom and the upward plane 10 above the top.
            // Example: levels 3.0 and 6.0 give planes at z = -7.0 and z = 16.0.
            ModelClipNode.this.setClipPlane( null, 0, new Point( 0, 0, bottomLevel ),
                new Vector3d( 0, 0, -1 ), 10 );
            ModelClipNode.this.setClipPlane( null, 1, new Point( 0, 0, topLevel ),
                new Vector3d( 0, 0, 1 ), 10 );

            ArrayList<ClipPlane> planesAfter = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesAfter );

            UndoableSectionEdit action =
                new UndoableSectionEdit( this, UndoableSectionEdit.EditType.Special, planesBefore,
                    selectedPlaneIndex, planesAfter, selectedPlaneIndex );
            Java3dPlugin.getInstance().getThreeDView().undoableEditHappened( action );
        }
    }

    private final class DisableSelectedClipAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected DisableSelectedClipAction()
        {
            super( "DisableSelectedClipAction", Java3dPlugin.getInstance().getResources(), 0 );
            // The third argument true binds Delete on key release.
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0, true ) );
            setEnabled( true );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            // Without a selection the action does nothing and records no undo edit.
            if ( selectedPlaneIndex >= 0 )
            {
                ArrayList<ClipPlane> planesBefore = new ArrayList<>();
                ModelClipNode.this.getPlanes( planesBefore );

                ModelClipNode.this.disableClip( selectedPlaneIndex );

                ArrayList<ClipPlane> planesAfter = new ArrayList<>();
                ModelClipNode.this.getPlanes( planesAfter );

                UndoableSectionEdit action =
                    new UndoableSectionEdit( this, UndoableSectionEdit.EditType.Special,
                        planesBefore, selectedPlaneIndex, planesAfter, selectedPlaneIndex );
                Java3dPlugin.getInstance().getThreeDView().undoableEditHappened( action );
            }
        }
    }

    private final class DisableAllClipsAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected DisableAllClipsAction()
        {
            super( "DisableAllClipsAction.NAME",
                   "DisableAllClipsAction.SHORT_DESCRIPTION", null,
                   Java3dPlugin.getInstance().getResources(), 0 );
            setEnabled( true );
        }

        @Override
        public void performAction( ActionEvent event )
        {
            // The before snapshot is taken first, because disableAllClips clears the enabled set.
            ArrayList<ClipPlane> planesBefore = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesBefore );

            ModelClipNode.this.disableAllClips();

            ArrayList<ClipPlane> planesAfter = new ArrayList<>();
            ModelClipNode.this.getPlanes( planesAfter );

            UndoableSectionEdit action =
                new UndoableSectionEdit( this, UndoableSectionEdit.EditType.Special, planesBefore,
                    selectedPlaneIndex, planesAfter, selectedPlaneIndex );
            Java3dPlugin.getInstance().getThreeDView().undoableEditHappened( action );
        }
    }

    /**
     * Orders planes by absolute signed distance to origin, nearest first.
     */
    private static final class PlaneDistanceComparator implements Comparator
    {
        private final Tuple3d origin;

        PlaneDistanceComparator( Tuple3d origin )
        {
            this.origin = origin;
        }

        public int compareDistance( final ClipPlane plane1, final ClipPlane plane2 )
        {
            double dist1 = Math.abs( plane1.getSignedDistance( origin ) );
            double dist2 = Math.abs( plane2.getSignedDistance( origin ) );
            return Double.compare( dist1, dist2 );
        }

        @Override
        public int compare( Object arg0, Object arg1 )
        {
            return compareDistance( (ClipPlane)arg0, (ClipPlane)arg1 );
        }
    }
}
