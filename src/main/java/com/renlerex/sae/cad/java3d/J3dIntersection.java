/*
 * Holds the result of testing two geometric entities for overlap, and works out its status, volume
 * and box dimensions only when first asked. The status starts as UNDEFINED and reaches a decided
 * value through determineStatus, validate or the geometry paths. setStatus zeroes the volume for
 * NO_INTERSECTION and clears stored data for every decided state. Volume queries use either a
 * convex-hull-tube volume or the smaller of that and the exact polyhedral intersection volume.
 * Breps of the entities' parents sit in a static cache held by a weak reference, and metric
 * computation shares static scratch collections guarded by a lock on the point set.
 */
package com.renlerex.sae.cad.java3d;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.Cuts;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.IntersectionUtils;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PointSet;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Representation of an intersection information between two GEntities. It is not guaranteed
 * that the solids really intersect each other. That's why the included volume has to be
 * computed.
 */

@ExtensionInterface
public class J3dIntersection
    extends IntersectionInformation
{
    /**
     * Possible intersection states
     */
    public enum INTERSECTION_STATUS
    {
        UNDEFINED,
        MAPPED,
        DUPLICATE,
        NO_INTERSECTION,
        NO_VOLUME_INTERSECTION,
        INTERSECTION,
        VALIDATED_INTERSECTION
    }

    /**
     * current state of intersection.
     */
    private INTERSECTION_STATUS status = INTERSECTION_STATUS.UNDEFINED;

    static final ArrayList<Point3d> pointBuffer = new ArrayList<>(200);
    /**
     * Scratch list shared by all instances; it only receives the projected points inside the
     * pointSet lock in computeIntersectionMetrics.
     */
    private static final ArrayList pointList = new ArrayList<>(5000);
    /**
     * Shared collector for the intersection's vertices flattened to z = 0; it is cleared at the
     * start of each metric computation, so it must only be used while holding its own monitor.
     */
    private static final PointSet pointSet = new PointSet<>(5001);

    /**
     * The map is held only weakly, so the garbage collector may drop every cached brep at once;
     * getBrepCache then starts an empty map, and clearCache drops it on purpose.
     */
    private static volatile Reference<HashMap<GEntity, PolygonBrep>> brepCache;


    public INTERSECTION_STATUS getIntersectionStatus()
    {
        return status;
    }

    /**
     * Every state change goes through here so that decided states always lose their working
     * geometry data; UNDEFINED and INTERSECTION keep it for later volume computation.
     */
    void setStatus(final INTERSECTION_STATUS s)
    {
        status = s;
        // A non-intersection is given zero volume, and any negative dimensions are raised to zero,
        // so later getters return 0 rather than the -1 "not computed" marker.
        if (s == INTERSECTION_STATUS.NO_INTERSECTION) {
            set(0.0, Math.max(0.0, height), Math.max(0.0, width), Math.max(0.0, depth));
            setConcaveVolume(0.0);
        }
        switch (s) {
            case DUPLICATE:
            case VALIDATED_INTERSECTION:
            case NO_INTERSECTION:
            case MAPPED:
            case NO_VOLUME_INTERSECTION:
                // decided states need no further geometry info
                clear();
                break;
            default:
                break;
        }
    }

    /**
     * A duplicate flag is final in effect: setting it true moves straight to DUPLICATE, while
     * false leaves the current status untouched.
     */
    @Override
    public void setIsDuplicate(final boolean b)
    {
        super.setIsDuplicate(b);
        if (b) {
            setStatus(INTERSECTION_STATUS.DUPLICATE);
        }
    }

    /**
     * The cheaper tube volume is enough only when both solids are axis-aligned; any other pair
     * goes through the polyhedral path, which returns the smaller of the two volumes.
     */
    public double getVolume()
    {
        switch (getVolumeMode()) {
            case VOLUME_CONVEX_HULL_TUBE:
                return getVolume(VOLUME_CONVEX_HULL_TUBE);
            default:
                return getVolume(VOLUME_POLYHEDRON);
        }
    }

    /**
     * Chooses the volume computation mode.
     * 
     * @return VOLUME_CONVEX_HULL_TUBE if both entities are axis-aligned simple solids, otherwise
     *         VOLUME_POLYHEDRON
     */
    private int getVolumeMode()
    {
        // Both entities must pass; a null intersecting or intersected entity counts as not
        // axis-aligned and forces the polyhedral mode.
        if (isAxisAlignedSolid(getIntersecting())) {
            if (isAxisAlignedSolid(getIntersected())) {
                return VOLUME_CONVEX_HULL_TUBE;
            }
        }
        return VOLUME_POLYHEDRON;
    }

    private boolean hasCuts(final GEntity e)
    {
        return (e.getRelated(Cuts.class, false).size() > 0);
    }

    private boolean hasInnerCurves(final GEntity e)
    {
        if (e instanceof Extrusion) {
            final Extrusion pm = (Extrusion) e;
            final Point[][] c = pm.profile.getInnerCurves();
            return (c != null && c.length > 0);
        }
        return false;
    }

    /**
     * Only profiles of 4 to 7 points are candidates. The axis-aligned bounding rectangle is built
     * from their extremes, and the profile passes when subtracting its points from those four
     * corners leaves nothing. Example: (0,0),(2,0),(2,1),(0,1) gives corners identical to the
     * points.
     */
    private boolean isRectangle(final Point[] pts)
    {
        if (pts.length >= 4 && pts.length < 8) {
            double mimx = Double.MAX_VALUE;
            double mimy = Double.MAX_VALUE;

            double maxx = -Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;

            for (int i = 0; i < pts.length; i++) {
                mimx = Math.min(pts[i].x, mimx);
                mimy = Math.min(pts[i].y, mimy);

                maxx = Math.max(pts[i].x, maxx);
                maxy = Math.max(pts[i].y, maxy);
            }

            final Point bounds[] =
            {
                new Point(mimx, mimy, 0.0),
                new Point(maxx, mimy, 0.0),
                new Point(maxx, maxy, 0.0),
                new Point(mimx, maxy, 0.0)
            };

            return Polyline.subtract(bounds, pts).length == 0;
        }
        return false;
    }

    /**
     * The type test uses the mapped source geometry, but the orientation test uses the global
     * transformation of the entity passed in, so a mapped instance is judged in its placed
     * position.
     */
    private boolean isAxisAlignedSolid(final GEntity entity)
    {
        if (entity == null) {
            return false;
        }
        // check if box
        GEntity e = entity;
        if (entity instanceof MappedGeometry) {
            e = ((MappedGeometry) e).getSource();
        }
        if (e instanceof BoundingBox && !hasCuts(e)) {
            final TransformationMatrix m = entity.getGlobalTransformation();
            final Matrix3d rot = new Matrix3d();
            m.get(rot);
            // Only the rotation is applied to the local z axis; the box counts as aligned when the
            // result lies on one world axis. Example: a 90° turn about x gives |(0,1,0)|, which
            // passes, while 45° gives (0,0.707,0.707), which fails.
            final Vector3d tmp = new Vector3d(0, 0, 1.0);
            rot.transform(tmp);
            tmp.normalize();
            tmp.absolute();
            final double epsilon = 1e-4;
            final boolean axisAligned =
                    tmp.x > 0.5 && tmp.y < epsilon && tmp.z < epsilon ||
                            tmp.x < epsilon && tmp.y > 0.5 && tmp.z < epsilon ||
                            tmp.x < epsilon && tmp.y < epsilon && tmp.z > 0.5;
            if (axisAligned) {
                return true;
            }
        }
        // check if extrusion
        else if (e instanceof Extrusion && !hasCuts(e)) {
            final TransformationMatrix m = entity.getGlobalTransformation();
            final Extrusion pm = (Extrusion) e;

            // Any profile point off the z = 0 plane by more than 1e-4 means a tilted profile,
            // which is never treated as axis-aligned.
            Point pts[] = pm.profile.getOuterCurve();
            for (int i = 0; i < pts.length; i++) {
                if (java.lang.Math.abs(pts[i].z) > 1e-4) {
                    return false;
                }
            }
            // Route points are fetched already transformed by the global matrix, so the direction
            // checks below are in world coordinates.
            final Point[] pp = pm.route.getPointListValue(m);
            final Vector3d d = new Vector3d();
            if (pp.length == 2) {
                d.sub(pp[1], pp[0]);
                d.normalize();
                d.absolute();
                // A vertical two-point route qualifies whatever the profile shape, because the
                // extrusion then has straight vertical walls.
                if (d.x < 1e-4 && d.y < 1e-4 && d.z > 0.90) {
                    return true;
                } else if (d.x > 0.90 && d.y < 1e-4 && d.z < 1e-4 ||
                        d.x < 1e-4 && d.y > 0.90 && d.z < 1e-4) {
                    // For a horizontal route, the transformed x axis must be flat or vertical (|z|
                    // below 0.001 or above 0.999). The profile must also have no holes and be a
                    // rectangle.
                    final Vector3d x_axis = new Vector3d(1.0, 0.0, 0.0);
                    m.transform(x_axis);
                    final double x = Math.abs(x_axis.z);

                    return (x < 0.001 || x > 0.999) &&
                            !hasInnerCurves(e) &&
                            isRectangle(pts);
                }
            } else if (pp.length > 2) {
                for (int i = 0; i < pp.length - 1; i++) {
                    d.sub(pp[i + 1], pp[i]);
                    d.normalize();
                    d.absolute();
                    if (d.x < 1e-4 && d.y < 1e-4 && d.z > 0.90) {
                        return false;
                    }
                }
                return isRectangle(pts);
            }
        }
        return false;
    }

    /**
     * -1 marks a volume that has not been computed yet. The polyhedral branch computes only for
     * duplicates or crossing states, then caps the result by the tube volume, which may trigger
     * ensureVolumeComputed.
     */
    @Override
    public double getVolume(final int algorithm)
    {
        if (algorithm == VOLUME_POLYHEDRON) {
            if (getConcaveVolume() == -1.0) {
                if (isDuplicate()) {
                    /*
                     * For duplicates the dimensions are taken from the component footprint.
                     */
                    computeFootprintVolume();
                } else if (getIntersectionStatus() == INTERSECTION_STATUS.INTERSECTION ||
                        getIntersectionStatus() == INTERSECTION_STATUS.VALIDATED_INTERSECTION) {
                    computeConcaveVolume();
                }
            }
            return Math.min(this.getConcaveVolume(), getVolume(VOLUME_CONVEX_HULL_TUBE));
        } else if (volume == -1.0) {
            // don't bother to get concave volume if 1 (convex hull) is requested
            if (isDuplicate()) {
                // A duplicate counts as fully overlapping, so the whole volume of the intersecting
                // entity serves as both the concave and the convex volume.
                setConcaveVolume(getIntersecting().getVolume());
                volume = getConcaveVolume();
            } else if (volume == -1.0) {
                ensureVolumeComputed();
            }
        }
        return volume;
    }

    /**
     * The intersected entity's parent must be an IComponent. Height is the z extent of its scene
     * bounds, and width and depth come from the minimum-area box of its layout footprint.
     */
    private void computeFootprintVolume()
    {
        IComponent component = (IComponent) getIntersected().getParent();
        Point min = new Point();
        Point max = new Point();
        Java3dPlugin.getInstance().getSceneModel()
                .getBounds(component, min, max);

        Point componentHull[] = LayoutPlugin.getFootprint(component);
        setConvexHullPoints(componentHull);

        final double wd[] = computeBoxDimensions(Arrays.asList(componentHull));

        final double h = max.z - min.z;
        final double conv = getIntersecting().getVolume();
        this.set(conv, h, wd[0], wd[1]);
        setConcaveVolume(conv);
    }

    @Override
    public PolygonBrep getIntersectionGeometry()
    {
        // The geometry is computed once and stored in the superclass; later calls return the
        // stored brep unless it was reset to null.
        PolygonBrep i = super.getIntersectionGeometry();
        if (i == null) {
            final PolygonBrep aBrep = getBrep(getIntersected());
            if (isDuplicate()) {
                // duplicates use the intersected brep as intersection
                i = aBrep;
                setIntersectionGeometry(aBrep);
            } else {
                final PolygonBrep bBrep = getBrep(getIntersecting());
                i = SolidOperation.intersection(aBrep, bBrep);
                setIntersectionGeometry(i);
                // degenerate result: no real intersection
                if (i.getNumberOfPoints() <= 3) {
                    setStatus(INTERSECTION_STATUS.NO_INTERSECTION);
                    setIntersectionGeometry(null);
                }
            }
        }
        return i;
    }

    @Override
    public double getWidth()
    {
        // The width, height and depth getters all share the -1 volume marker, so the first of them
        // to be called computes all three at once.
        if (volume == -1.0) {
            ensureVolumeComputed();
        }
        return width;
    }

    @Override
    public double getHeight()
    {
        if (volume == -1.0) {
            ensureVolumeComputed();
        }
        return height;
    }

    @Override
    public double getDepth()
    {
        if (volume == -1.0) {
            ensureVolumeComputed();
        }
        return depth;
    }

    /**
     * If no geometry is available, the fallback re-reads it and records a zero-volume
     * NO_INTERSECTION when it is still missing or degenerate.
     */
    private void computeConcaveVolume()
    {
        final PolygonBrep ig = getIntersectionGeometry();
        if (ig == null) {
            computeVolumeFromGeometry();
        } else {
            setConcaveVolume(ig.getVolume());
            // A non-positive polyhedral volume means the solids only touch, which is recorded as
            // NO_VOLUME_INTERSECTION.
            if (getConcaveVolume() <= 0) {
                setStatus(INTERSECTION_STATUS.NO_VOLUME_INTERSECTION);
            }
        }
    }

    private void ensureVolumeComputed()
    {
        if (volume != -1.0) {
            return;
        }
        // The status must be settled first, because getIntersectionGeometry and hasPositiveVolume
        // depend on it.
        if (getIntersectionStatus() == INTERSECTION_STATUS.UNDEFINED) {
            determineStatus();
        }
        // ensure that intersection geometry is created
        final PolygonBrep inters = getIntersectionGeometry();
        if (inters == null) {
            setIntersectionGeometry(buildIntersectionGeometry());
        } else {
            // Metrics use fresh breps of both parents here rather than the cached ones used for
            // the solid intersection.
            computeIntersectionMetrics(inters, new PolygonBrep((SEntity) getIntersected().getParent()),
                    new PolygonBrep((SEntity) getIntersecting().getParent()));
        }
    }

    private INTERSECTION_STATUS determineStatus()
    {
        final INTERSECTION_STATUS result;
        // The crossing test runs before the duplicate check, so duplicates also pay for it; a
        // duplicate is never reported as INTERSECTION.
        if (shapesCross(getIntersecting(), getIntersected()) && !isDuplicate()) {
            result = INTERSECTION_STATUS.INTERSECTION;
        } else if (isDuplicate()) {
            result = INTERSECTION_STATUS.DUPLICATE;
        } else {
            /*
             * Parts do not intersect in any meaningful way.
             */
            result = INTERSECTION_STATUS.NO_INTERSECTION;
        }
        setStatus(result);
        return result;
    }

    private void computeVolumeFromGeometry()
    {
        final PolygonBrep intersectionGeom = getIntersectionGeometry();
        if (intersectionGeom == null || intersectionGeom.getNumberOfPoints() <= 3) {
            setConcaveVolume(0.0);
            setStatus(INTERSECTION_STATUS.NO_INTERSECTION);
        } else {
            setConcaveVolume(intersectionGeom.getVolume());
            if (getConcaveVolume() <= 0) {
                setStatus(INTERSECTION_STATUS.NO_VOLUME_INTERSECTION);
            }
        }
    }

    /**
     * Computes the intersection metrics from the breps of the components if the intersection
     * has a positive volume.
     * 
     * @return the current intersection geometry
     */
    private synchronized PolygonBrep buildIntersectionGeometry()
    {
        // Metrics are computed only when the polyhedral volume is positive. Otherwise the width,
        // height and depth fields keep their current values, and the geometry is returned
        // unchanged.
        final PolygonBrep ii = getIntersectionGeometry();
        final PolygonBrep aBrep = new PolygonBrep((SEntity) getIntersected().getParent());
        final PolygonBrep bBrep = new PolygonBrep((SEntity) getIntersecting().getParent());
        if (hasPositiveVolume()) {
            computeIntersectionMetrics(ii, aBrep, bBrep);
        }
        return ii;
    }

    /**
     * Computes necessary metrics for the intersection information and sets them to this
     * instance.
     */
    private synchronized void computeIntersectionMetrics(
        PolygonBrep ig,
        PolygonBrep aBrep, PolygonBrep bBrep)
    {
        final int n;
        double h, origin, ww, depth, thickness, convex;
        h = origin = ww = depth = thickness = convex = 0.0;
        // The instance lock on this method does not protect the static collections shared with
        // other instances; this inner lock on the shared point set does.
        synchronized (pointSet) {
        if (ig != null) {
            n = ig.getNumberOfPolygons();
            pointSet.clear();
            pointList.clear();
            final javax.media.j3d.BoundingBox boundingBox = ig.getBoundingBox();
            for (int i = 0; i < n; i++) {
                final Point3d corners[] = ig.getPolygon(i);
                for (int j = 0; j < corners.length; j++) {
                    Point pp = new Point(corners[j]);
                    pp.z = 0.00; // neutralize 3rd dimension
                    pointSet.add(pp);
                }
            }
            pointList.addAll(pointSet);
            // Two or fewer distinct projected points give no area. Only the hull points are stored
            // then, and all metrics stay zero.
            if (pointSet.size() > 2) // need this test as not all are intersections
            {
                Point3d b = new Point3d();
                boundingBox.getLower(b);
                origin = b.z;
                boundingBox.getUpper(b);
                h = b.z - origin;

                List convexHull = GeomUtils.convexHull2d(pointList);

                double wd[] = computeBoxDimensions(convexHull);
                ww = wd[0];
                depth = wd[1];

                final Tuple3d arrConvexHull[] = (Tuple3d[]) convexHull
                    .toArray(new Tuple3d[convexHull.size()]);
                setConvexHullPoints(arrConvexHull);

                final double b_area = GeomUtils2D.polygonArea(arrConvexHull);

                thickness = GeomUtils.calculateIntersectionThickness(ig, aBrep, bBrep);
                // A measured thickness below a quarter of the footprint depth replaces it.
                // Example: depth 400 and thickness 50 gives 50 < 100, so the depth becomes 50. A
                // negative thickness is ignored.
                if (thickness >= 0 && thickness < 0.25 * depth) {
                    depth = thickness;
                }
                // The hull area times the height is taken as cubic millimetres and converted to
                // the internal volume unit.
                convex = VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(b_area * h);
            } else {
                setConvexHullPoints((Tuple3d[]) pointSet.toArray(new Tuple3d[pointSet.size()]));
            }
        }
        }

        // offset between world origin and the lower bounding box z
        calculateOriginOffsetFromLower(origin);
        set(convex, h, Math.max(ww, depth), Math.min(ww, depth));
    }

    /**
     * The first three corners of the minimum-area rectangle give its two edge lengths, longest
     * first. Example: corners (0,0),(3,0),(3,2) give [3, 2].
     */
    private double[] computeBoxDimensions(final List <Point> arrConvexHull)
    {
        Point pts[] = GeomUtils.minimumAreaBoundingBox2d(arrConvexHull);

        Vector3d v0 = new Vector3d(pts[1]);
        v0.sub(pts[0]);

        Vector3d v02 = new Vector3d(pts[2]);
        v02.sub(pts[1]);

        double s0 = v0.length();
        double s1 = v02.length();

        double wd[] = new double[2];

        wd[0] = Math.max(s0, s1);
        wd[1] = Math.min(s0, s1);

        return wd;
    }

    private boolean hasPositiveVolume()
    {
        final INTERSECTION_STATUS status = getIntersectionStatus();
        if (status == INTERSECTION_STATUS.NO_INTERSECTION) {
            return false;
        }
        // This asks for the polyhedral volume, which computes the concave volume when it is still
        // unknown, and downgrades the status when the solids only touch.
        if (getVolume(VOLUME_POLYHEDRON) <= 0) {
            setStatus(INTERSECTION_STATUS.NO_VOLUME_INTERSECTION);
            return false;
        }
        return true;
    }

    private static HashMap<GEntity, PolygonBrep> getBrepCache()
    {
        // The reference may be cleared by the collector at any time, so the map is fetched once
        // into a local and replaced when it is gone.
        HashMap<GEntity, PolygonBrep> c = brepCache != null ? brepCache.get() : null;
        if (c == null) {
            c = new HashMap<GEntity, PolygonBrep>(101);
            brepCache = new WeakReference<>(c);
        }
        return c;
    }

    /**
     * Drops the cached BReps.
     */
    public static void clearCache()
    {
        brepCache = null;
    }

    private PolygonBrep getBrep(final GEntity g)
    {
        // The class lock serializes all cache access; getBrepCache is called twice, so if the map
        // was collected in between, the new brep goes into a fresh map.
        synchronized (J3dIntersection.class) {
            PolygonBrep b = getBrepCache().get(g);
            if (b == null) {
                b = new PolygonBrep((SEntity) g.getParent());
                getBrepCache().put(g, b);
            }
            return b;
        }
    }

    /**
     * Validates the intersection unless its state is already decided. Setting the final state
     * clears the references that are no longer needed.
     * 
     * @return if a solid intersection has been detected
     */
    boolean validate()
    {
        final INTERSECTION_STATUS status = getIntersectionStatus();
        // DUPLICATE, VALIDATED_INTERSECTION and NO_VOLUME_INTERSECTION count as solid hits, while
        // NO_INTERSECTION and MAPPED do not. Only UNDEFINED and INTERSECTION run the crossing
        // test.
        switch (status) {
            case DUPLICATE:
            case VALIDATED_INTERSECTION:
            // Zero volume is only ever found for shapes that already crossed (touching ones).
            case NO_VOLUME_INTERSECTION:
                return true;
            case NO_INTERSECTION:
            case MAPPED:
                return false;
            default: {
                final boolean shapesCross = shapesCross(getIntersecting(), getIntersected());
                // If the thread was interrupted, the status is not changed so that a later call
                // can validate again, but the test result is still returned.
                if (!Thread.currentThread().isInterrupted()) {
                    if (shapesCross) {
                        setStatus(INTERSECTION_STATUS.VALIDATED_INTERSECTION);
                    } else {
                        setStatus(INTERSECTION_STATUS.NO_INTERSECTION);
                    }
                }
                return shapesCross;
            }
        }
    }

    /**
     * Determine if <CODE>a</CODE> and <CODE>b</CODE> actually intersect.
     */
    private boolean shapesCross(final GEntity a, final GEntity b)
    {
        // Uses the cached breps of the entities' parents with a tolerance of 1e-3.
        return IntersectionUtils.shapesCross3d(getBrep(a), getBrep(b), 1e-3);
    }
}
