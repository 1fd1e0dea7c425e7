package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PointSet;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.SolidOps;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for building footprints for SEntities.
 */
@ExtensionInterface
final class FootprintBuilder
{
    private static final Logger LOG = LoggerFactory.getLogger(FootprintBuilder.class);

    /**
     * A cache of source entity. The value in the map is an SEntity whose CAD representation is
     * the key in the map. This map is cleared by {@link #clear()} and filled as footprints are
     * produced.
     */
    final HashMap<GEntity, SEntity> entityBySource = new HashMap<>();

    /** Empty hole array. */
    private final static Point[][] NO_HOLES = new Point[0][0];

    /** Triangle count above which a progress bar is shown while building a footprint area. */
    private final static int LONG_UNION = 1000;

    /** Translated label for the footprint progress bar. */
    private static String footprintProgressText = null;

    /**
     * Returns a footprint for an SOpening.
     *
     * @param opening The SOpening.
     * @return The footprint or an empty array.
     */
    Point[] getOpeningFootprint(SOpening opening)
    {
        SortedSet related = opening.getRelated(SVoids.class, true, SWall.class);
        Point[] footprint = computeFootprint(opening, false);

        // Still need to make sure that this opening actually voids some wall. (Some openings can
        // be outside the model or inside the model but not overlap with any wall.)
        if (!related.isEmpty()) {
            Area opening_ = LayoutPlugin.polygonToArea(footprint);

            // Only the first related wall is intersected.
            opening_.intersect(LayoutPlugin.getArea((IComponent) related.first()));
            if (!opening_.isEmpty()) {
                // The opening has a wall that it actually voids.
                // Now try to check whether this opening goes along the entire length of the wall or not.
                List<Point[]> list = new ArrayList<Point[]>();
                LayoutPlugin.areaToPolygons(opening_, list, null);
                if (!list.isEmpty()) { // Paranoid check.
                    // Only the first polygon of the clipped region is used.
                    Point[] openingFP = list.get(0);
                    Point[] box = GeomUtils.minimumAreaBoundingBox2d(openingFP);
                    Point[] boxShortSegment = RotatingCalipers.getShorterBoundingBoxSegment(box);
                    // Uses the shorter side of the minimum-area box of the voided region. Below
                    // 1.0 the clipped region is too thin to stand for the opening.
                    if (boxShortSegment[0].distance(boxShortSegment[1]) < 1.0) {
                        // The voided region is very narrow; keep the footprint of the opening itself.
                        return footprint;
                    }
                    // From here on the footprint is the part of the opening that lies inside the
                    // wall.
                    footprint = openingFP;

                    // Make sure that the footprint is closed.
                    if (!footprint[0].equals(footprint[footprint.length - 1])) {
                        Point[] footprint2 = new Point[footprint.length + 1];
                        System.arraycopy(footprint, 0, footprint2, 0, footprint.length);
                        // The closing point is the same object as the first point, which
                        // transformPointsToPlane relies on.
                        footprint2[footprint2.length - 1] = footprint[0];
                        footprint = footprint2;
                    }
                }
            }
        }

        return footprint;
    }

    /**
     * Returns the footprint of the given SEntity as an array of Points.
     * If argument <code>actual</code> is <code>false</code> and the given SEntity represents a
     * door or window, the footprint of the surrounding opening is returned, if there is one.
     *
     * @param entity The SEntity for which the footprint is requested.
     * @param actual Is the actual footprint (not of an opening) requested?
     * @return The footprint of the SEntity, may be an empty array, never <code>null</code>.
     */
    Point[] getFootprint(SEntity entity, boolean actual)
    {
        if (entity instanceof SCompartment) {
            // A compartment uses its profile outline, whatever the value of actual.
            return ((SCompartment) entity).profile.getOuterCurve();
        }
        else if ((entity instanceof SOpening) && !actual) {
            return getOpeningFootprint((SOpening) entity);
        }
        else if (isDoorOrWindow(entity) && !actual) {
            // If there is an opening that is (presumably) adapted to the position of this,
            // then use the footprint of the opening for this. Doors especially have their
            // geometry simplified so it only represents the actual door leaf, and doesn't
            // cover the entire door frame opening. This applies especially to rotating doors.
            SortedSet related = entity.getRelated(SFills.class);
            if (!related.isEmpty()) {
                // Only the first filling relation is used.
                SOpening opening = (SOpening) related.first();
                if (isOpeningCloseToEntity(opening, entity)) {
                    return getOpeningFootprint(opening);
                }
            }
        }
        return computeFootprint(entity, actual);
    }

    private static boolean isOpeningCloseToEntity(SOpening op, SEntity en)
    {
        // Entities sharing the same geometry source are not considered close.
        if (!sharesGeometrySource(op, en)) {

            // Compare the heights: the entity may be at most a little taller than the opening.
            Point p1 = new Point(), p2 = new Point();
            // p1 and p2 are reused, so h1 must be taken before the second bounds call.
            ModelSearchTreePlugin.getInstance().getBounds(op, p1, p2);
            double h1 = p2.z - p1.z;
            ModelSearchTreePlugin.getInstance().getBounds(en, p1, p2);
            double h2 = p2.z - p1.z;
            // The entity may be up to 500 taller than the opening. Any entity shorter than the
            // opening passes.
            return ((h2 - h1) < 500);
        }
        return false;
    }

    /** Checks whether the given two entities share (usually mapped) geometry, possibly rotated. */
    private static boolean sharesGeometrySource(SEntity e1, SEntity e2)
    {
        GEntity g1 = e1.getGeometry();
        if (g1 instanceof MappedGeometry) {
            GEntity g2 = e2.getGeometry();
            if (g2 instanceof MappedGeometry) {
                // The sources must be the same object, not just equal.
                return (((MappedGeometry) g1).getSource() == ((MappedGeometry) g2).getSource());
            }
        }
        return false;
    }

    /**
     * Returns all vertical openings intersecting with the given SEntity.
     * Vertical openings are openings whose height is large enough to extend over the vertical
     * sides of the given entity.
     * <p>
     * It does not test openings of the entity's children, only those directly related.
     * This is to be able to treat slabs where the slab geometry is null but the actual geometry is
     * located in the children.
     *
     * @param entity The entity whose void openings are sought.
     * @return An (ordered) set of vertical openings. May be empty, never <code>null</code>
     */
    private static SortedSet<SOpening> getVerticalOpenings(SEntity entity)
    {
        // A TreeSet keeps an opening once even when it both voids and partially voids the entity.
        SortedSet<SOpening> openings = new TreeSet<SOpening>();
        // Only slabs and beams can have vertical openings. Every other type gets an empty set.
        if (entity instanceof SSlab || entity instanceof SBeam) {
            openings.addAll(entity.getRelated(SVoids.class, false, SOpening.class));
            openings.addAll(entity.getRelated(SPartiallyVoids.class, false, SOpening.class));
            if (!openings.isEmpty()) {
                // Remove too shallow (non-existent vertical) openings. We allow 0.01 of play.
                Point p1 = new Point(), p2 = new Point();
                Point q1 = new Point(), q2 = new Point();
                ModelSearchTreePlugin.getInstance().getBounds(entity, p1, p2);
                // Shrinks the slab or beam bounds by 0.01 at each end. For example, with a slab
                // spanning z 0 to 200, an opening is kept only if it starts at or below 0.01 and
                // ends at or above 199.99.
                p1.z += 0.01;
                p2.z -= 0.01;
                for (Iterator<SOpening> it = openings.iterator(); it.hasNext(); ) {
                    SOpening opening = it.next();
                    ModelSearchTreePlugin.getInstance().getBounds(opening, q1, q2);
                    if (q1.z > p1.z || q2.z < p2.z) {
                        // Do not use this opening. Either its lower bound is higher than
                        // the bottom, or its upper bound is lower than the top.
                        it.remove();
                    }
                }
            }
        }
        return openings;
    }

    private Point[] computeFootprint(SEntity entity, boolean actual)
    {
        GEntity geo = entity.getGeometry();
        Point[] fp = null;
        TransformationMatrix entityTransf = entity.getGlobalTransformation();
        boolean mapped = false;

        if (geo instanceof Extrusion) {
            Extrusion extr = (Extrusion) geo;
            // If this is cables or tendons, use the footprint of the extrusion profile as the
            // route is zero-length.
            boolean zeroLength = isZeroLengthRoute(extr);
            // Planar extrusions have a footprint that can be computed directly from the
            // extrusion, without triangle iteration.
            boolean planar = isPlanarExtrusion(extr, entityTransf);
            // Other extrusions fall through to the triangle footprint below.
            if (zeroLength || planar) {
                fp = extrusionFootprint(extr, entityTransf);
            }
        }
        else if (geo instanceof MappedGeometry) {
            fp = getMappedFootprint(entity, (MappedGeometry) geo, entityTransf, actual);
            mapped = true;
        }
        else if (geo == null) {
            // Geometry may be null. Try to use the footprints of all decomposing entities,
            // as their collective outline may closely match the actual footprint of the entity.
            SortedSet<SEntity> dependents = entity.getRelated(SDecomposes.class, true);
            // With no decomposing entities, fp stays null. Since geo is null too, the result is
            // the empty array.
            if (dependents.size() == 1) {
                fp = computeFootprint(dependents.first(), actual);
            }
            else if (dependents.size() > 1) {
                fp = unionFootprint(dependents);
            }
        }

        if (fp != null) {
            if (mapped) {
                // Only a different, cached source entity is checked. If its area has more than one
                // outer polygon, a single mapped outline would misrepresent it, so the triangle
                // path below is used instead.
                SEntity sourceEntity = getSourceEntity(entity);
                if (sourceEntity != null && sourceEntity != entity) {
                    Area area = LayoutPlugin.getArea(sourceEntity);
                    if (LayoutPlugin.getOuterPolygonCount(area) > 1) {
                        // Bad case: using a mapped footprint for something that has several
                        // separate polygon parts. Do not use the mapped result.
                        fp = null;
                    }
                }
            }
        }

        // Entities with null geometry never reach the triangle path.
        if (fp == null && geo != null) {
            // No footprint could be found so far. Build one from the triangles.
            fp = triangleFootprint(entity, geo, entityTransf, null);
        }

        // Never returns null.
        if (fp == null) {
            // Could not make a good footprint. Let's stay with an empty polyline.
            fp = new Point[0];
        }

        return fp;
    }

    /**
     * Produces the union of the footprints pointed by the given entities.
     */
    private Point[] unionFootprint(SortedSet<SEntity> dependents)
    {
        Area area = new Area();
        ArrayList<Area> components = new ArrayList<Area>(dependents.size());
        for (SEntity dep : dependents) {
            components.add(LayoutPlugin.getArea(dep));
        }
        LayoutPlugin.areaUnion(area, components);
        // Every dependent contributes its whole area, and areaToFootprint reduces the union to one
        // outline.
        return areaToFootprint(area);
    }

    /**
     * @param t1 Source geometry transformation.
     * @param t2 Target geometry transformation.
     * @return true if the two transforms have the same up direction. If the geometries
     *         planes are both horizontal, then this gives a good reason to believe that they
     *         are co-planar, and so also the footprints.
     */
    private boolean hasSameUpDirection(Transform3D t1, Transform3D t2)
    {
        Vector3d v1 = new Vector3d(0, 0, 1);
        Vector3d v2 = new Vector3d(0, 0, 1);
        t1.transform(v1);
        t2.transform(v2);
        // Both vectors are the transformed Z axis. The dot test rejects opposite directions. For
        // transforms without scaling, a squared cross length below 1.0e-4 means the sine of the
        // angle is below 0.01, which is about 0.57 degrees.
        if (v1.dot(v2) > 0) {
            // The vectors have the same direction, but are they the same?
            v1.cross(v2, v1);
            if (v1.lengthSquared() < 1.0e-4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given transform is a flat-plane transformation.
     */
    private boolean isFlatTransform(Transform3D t)
    {
        double[] m = new double[16];
        t.get(m);
        // Transform3D.get fills the array row by row. Indices 2, 6, 8 and 9 are the terms that mix
        // z with x or y. Rotation about Z, translation and z scaling pass. Any tilt, even one from
        // rounding, fails because the test uses exact zero.
        return (m[2] == 0.0 && m[6] == 0.0 && m[8] == 0.0 && m[9] == 0.0);
    }

    /**
     * Returns the cached source entity of the given SEntity, if it is a mapped entity.
     * Otherwise returns <code>null</code>.
     * @param mapperEntity The mapper entity whose source entity is sought.
     * @return The source entity or <code>null</code>.
     */
    SEntity getSourceEntity(SEntity mapperEntity)
    {
        GEntity geo = mapperEntity.getGeometry();
        if (geo instanceof MappedGeometry) {
            GEntity source = ((MappedGeometry) geo).getSource();
            return entityBySource.get(source);
        }
        return null;
    }

    /**
     * Constructs a footprint for the given MappedGeometry. The parent component of the mapping
     * source is used as a basis when no source entity has been cached. If <code>actual</code>
     * is <code>true</code> and both the component and the entity are doors, windows or openings
     * of the same class, the actual door/window footprint of the component is used. Otherwise
     * the footprint of the component is used if it is an SEntity. In last resort a new footprint
     * is constructed for the mapping source.
     * <p>
     * Both the source and the entity transformations must be flat, otherwise no footprint is
     * produced.
     *
     * @param entity The SEntity.
     * @param mappedGeo The mapped geometry of the entity.
     * @param entityTransform The transform to the entity.
     * @param actual Whether the actual footprint is requested.
     * @return A footprint or <code>null</code>.
     */
    private Point[] getMappedFootprint(
        SEntity entity,
        MappedGeometry mappedGeo,
        TransformationMatrix entityTransform,
        boolean actual)
    {
        Point[] fp = null;
        GEntity source = mappedGeo.getSource();
        SEntity sourceEntity = entityBySource.get(source);
        // An entity found under its own source is ignored, so it never serves as its own source.
        if (sourceEntity == entity) {
            sourceEntity = null;
        }
        IComponent component = null;
        if (sourceEntity == null && source != null) {
            component = (IComponent) source.getParent();
        }
        TransformationMatrix sourceTransform;

        // Set the transformation matrix of the source geometry (taken from the related entity
        // if there is one).
        if (sourceEntity != null) {
            sourceTransform = sourceEntity.getGlobalTransformation();
        }
        else if (source == null) {
            // Really no source entity and no source geometry. Will not attempt
            // to create a footprint, but we return <code>null</code>.
            return null;
        }
        else {
            sourceTransform = source.getGlobalTransformation();
        }

        if (isFlatTransform(sourceTransform) && isFlatTransform(entityTransform)) {
            // In this case we are sure that the footprint should be in the XY plane.
            if (actual && (isDoorOrWindow(component) || component instanceof SOpening) &&
                (isDoorOrWindow(entity) || entity instanceof SOpening) &&
                (component.getClass() == entity.getClass()))
            {
                // Both the entity and its source component are of the same door, window or
                // opening class, so the footprint of the source applies to this entity too.
                fp = GeomUtils.deepCopy(LayoutPlugin.getActualDoorWindowFootprint(component));
            }
            else if (component instanceof SEntity && !(component instanceof SOpening)) {
                fp = LayoutPlugin.getFootprintCopy(component);
            }
            else if (source instanceof Extrusion && (isZeroLengthRoute((Extrusion) source) ||
                                                     isPlanarExtrusion((Extrusion) source, entityTransform)))
            {
                Extrusion extrusion = (Extrusion) source;
                fp = extrusionFootprint(extrusion, entityTransform);
                // Extrusion points are already built with the entity transform. Making the two
                // transforms the same object turns the plane transform below into a no-op.
                sourceTransform = entityTransform;
            }
            else {
                // Last hope is to make some footprint, any footprint.
                fp = triangleFootprint(entity, source, entityTransform, null);
                sourceTransform = entityTransform; // Points are in entity coordinates.

                // Records this entity as the owner of the source geometry. Later entities mapping
                // the same source look it up through getSourceEntity, and computeFootprint uses it
                // to reject mapped footprints of multi-part sources.
                entityBySource.put(source, entity);
            }
            if (fp != null) {
                transformPointsToPlane(sourceTransform, entityTransform, new Point[][] { fp });
            }
        }

        return fp;
    }

    /**
     * Transforms the given footprints from the plane of the source transform to the plane of
     * the entity transform. The given footprints are modified after the call.
     *
     * @param sourceTransform The source transform. Is inverted by the call if it differs from
     *                        the entity transform.
     * @param entityTransform The entity transform.
     * @param footprints The footprints (outline and holes) to be transformed. Are modified by
     *                   the call.
     */
    private static void transformPointsToPlane(Transform3D sourceTransform,
                                               Transform3D entityTransform,
                                               Point[]... footprints)
    {
        // Equal transforms mean the points already lie in the entity plane. Callers pass the
        // entity transform as the source transform for points built in entity coordinates, which
        // makes this call do nothing.
        if (!sourceTransform.equals(entityTransform)) {
            // Inverts the caller's matrix in place. The points are first taken back to
            // source-local coordinates and then placed with the entity transform, and z is
            // flattened to 0.
            sourceTransform.invert();
            for (Point[] fp : footprints) {
                for (int i = 0; i < fp.length; ++i) {
                    // A closing point that is the same object as the first point is skipped,
                    // because the transform works in place and would otherwise move that shared
                    // point twice. A closing point that is a separate copy, as closePolyline
                    // makes, is transformed on its own and ends up at the same place.
                    if (i == fp.length - 1 && fp[i] == fp[0]) {
                        continue;
                    }
                    sourceTransform.transform(fp[i]);
                    entityTransform.transform(fp[i]);
                    fp[i].z = 0.0;
                }
            }
        }
    }

    /**
     * Constructs holes for the given MappedGeometry. First tries to use the data from the
     * entity referenced by the source of the given geometry. If it is not found, tries to
     * construct a set of holes (polygons). If the transforms don't have the same up direction,
     * no holes are returned.
     * @param entity The entity with the MappedGeometry.
     * @param mappedGeo The mapped geometry of the entity.
     * @param entityTransform The transform for the entity.
     * @return An array of hole outlines (may be an empty array), or <code>null</code>.
     */
    private Point[][] getMappedHoles(
        SEntity entity,
        MappedGeometry mappedGeo,
        TransformationMatrix entityTransform)
    {
        GEntity source = mappedGeo.getSource();
        SEntity sourceEntity = entityBySource.get(source);
        if (sourceEntity == entity) {
            sourceEntity = null;
        }
        TransformationMatrix sourceTransform;
        if (sourceEntity != null) {
            sourceTransform = sourceEntity.getGlobalTransformation();
        }
        else if (source == null) {
            // Returns null, so getHoles can return null for mapped geometry without a source.
            return null;
        }
        else {
            sourceTransform = source.getGlobalTransformation();
        }
        IComponent component = (sourceEntity != null) ? sourceEntity : (IComponent) source.getParent();
        Point[][] holes = NO_HOLES;

        // Holes use the same-up test, while footprints require both transforms to be flat. If the
        // up directions differ, the result is an empty array, not null.
        if (hasSameUpDirection(sourceTransform, entityTransform)) {
            if (component instanceof SEntity) {
                holes = LayoutPlugin.getFootprintHoles(component);
                if (holes != null) {
                    // The holes are copied for the same reason, because transformPointsToPlane
                    // moves points in place.
                    holes = GeomUtils.deepCopy(holes);
                    transformPointsToPlane(sourceTransform, entityTransform, holes);
                }
            }
            else if (source instanceof Extrusion) {
                holes = getExtrusionHoles(entity, (Extrusion) source, entityTransform);
            }
            else {
                // Produce the holes from the triangles of the source representation.
                ArrayList<Point[]> holeList = new ArrayList<Point[]>();
                // With a null entity, nothing is stored on an entity and only holeList is filled.
                // It stays empty when the triangle count is 33,334 or more, or when the union
                // times out.
                triangleFootprint(null, source, entityTransform, holeList);
                if (!holeList.isEmpty()) {
                    holes = holeList.toArray(new Point[holeList.size()][]);
                }
            }
        }

        return holes;
    }

    /**
     * Tests whether the given extrusion is a planar extrusion, i.e. it's route is horizontal
     * after transformation.
     * @param extr The extrusion.
     * @param entityTransform The transform applied to the route points.
     */
    private boolean isPlanarExtrusion(Extrusion extr, Transform3D entityTransform)
    {
        Point p1 = new Point(), p2 = new Point();
        Point[] curve = extr.route.getOuterCurve();
        // Fewer than two route points never count as planar. Each segment may change z by at most
        // 1.0e-4 after the transform.
        boolean planar = (curve.length >= 2);
        double eps = 1.0e-4;
        for (int i = 0; i < curve.length - 1; ++i) {
            p1.set(curve[i]);
            entityTransform.transform(p1);
            p2.set(curve[i + 1]);
            entityTransform.transform(p2);
            p2.sub(p1);
            if (Math.abs(p2.z) > eps) {
                planar = false;
                break;
            }
        }
        return planar;
    }

    /**
     * Tests whether the given extrusion has a zero-length route.
     * @param extr The extrusion.
     * @return Whether the extrusion has a zero-length route.
     */
    private boolean isZeroLengthRoute(Extrusion extr)
    {
        Point[] curve = extr.route.getOuterCurve();
        // True only for a two-point route from the origin to a point on the Z axis. The z of the
        // second point is not checked.
        return (curve.length == 2 &&
                curve[0].x == 0.0 && curve[0].y == 0.0 && curve[0].z == 0.0 &&
                curve[1].x == 0.0 && curve[1].y == 0.0);
    }

    /**
     * Removes all polygons below a certain threshold of the maximum polygon area.
     * @param polygons Input/output list of polygons.
     */
    protected void removeSmallPolygons(List<Point[]> polygons)
    {
        // A single polygon is never removed.
        if (polygons.size() > 1) {
            double[] areas = new double[polygons.size()];
            double maxArea = -Double.MAX_VALUE;
            for (int i = 0; i < polygons.size(); ++i) {
                areas[i] = GeomUtils2D.polygonArea(polygons.get(i));
                maxArea = Math.max(maxArea, areas[i]);
            }
            for (int i = areas.length - 1; i >= 0; --i) {
                // Keeps every polygon whose area equals the maximum. Others are removed if their
                // area is below 1.0e-5 or below a thousandth of the maximum. For example, with a
                // maximum of 50000, any polygon under 50 goes.
                if (areas[i] != maxArea && (areas[i] < 1.0e-5 || areas[i] < maxArea / 1000.0)) {
                    polygons.remove(i);
                }
            }
        }
    }

    /**
     * Constructs a footprint from an area.
     * @param area The area from which a footprint is to be made.
     */
    private Point[] areaToFootprint(Area area)
    {
        Point[] fp = null;
        final ArrayList<Point[]> list = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(area, list, null);
        removeSmallPolygons(list);
        if (list.size() == 1) {
            fp = list.get(0);
        }
        else if (area.getBounds2D().getWidth() > 1000000 || area.getBounds2D().getHeight() > 1000000) {
            // Very large area: use the polygon with the largest area.
            double maxArea = -1.0;
            for (Point[] pts : list) {
                double pa = GeomUtils2D.polygonArea(pts);
                if (pa > maxArea) {
                    fp = pts;
                    maxArea = pa;
                }
            }
        }
        else {
            // Several polygons of normal size are covered by a single convex hull of the whole
            // area.
            fp = LayoutPlugin.areaToConvexHull(area);
        }
        if (fp != null) {
            fp = GeomUtils.filterPolyline(fp, 0.1, false);

            // Make sure that the footprint is closed.
            fp = closePolyline(fp);
        }
        return fp;
    }

    /**
     * Makes sure the given polyline is closed. The method creates a new array only if the
     * polyline actually needs to be closed.
     * @param polyline The polyline.
     * @return The given or modified polyline.
     */
    private static Point[] closePolyline(Point[] polyline)
    {
        // Arrays of zero or one point are returned unchanged.
        if (polyline.length > 1 && !polyline[0].equals(polyline[polyline.length - 1])) {
            Point[] polyline2 = new Point[polyline.length + 1];
            System.arraycopy(polyline, 0, polyline2, 0, polyline.length);
            // The closing point is a new copy, not shared with the first point.
            polyline2[polyline2.length - 1] = new Point(polyline[0]);
            polyline = polyline2;
        }
        return polyline;
    }

    /**
     * Constructs a footprint from a GEntity, using its triangle representation.
     * @param entity The (exact) entity whose footprint is to be built. If <code>null</code>, then
     *               <code>geometry</code> cannot be <code>null</code> and is used for determining
     *               the triangle iterator (see <code>getTriangleIterator</code>).
     * @param geometry The geometry of <code>entity</code>.
     * @param transform The transform to be used for the triangle iterator.
     * @param holes If <code>null</code> (typically), the holes are set to the optimized footprint's
     *              holes if there is one. Otherwise must be an ArrayList (e.g. empty) where final
     *              holes are appended.
     * @return The footprint of <code>entity</code>, or a convex hull from the projected points,
     *         if no footprint could be created in sufficient time.
     */
    private Point[] triangleFootprint(SEntity entity,
                                      GEntity geometry,
                                      TransformationMatrix transform,
                                      ArrayList<Point[]> holes)
    {
        TriangleIterator triangles = getTriangleIterator(entity, geometry);
        triangles.setTransform(transform);
        if (!triangles.hasNext()) {
            return new Point[0];
        }

        Point[] fp = null;
        // Builds the area from triangles only below 33,334 triangles. Larger models go straight to
        // the convex hull.
        if (3 * triangles.size() < 100000) {
            // Abort a footprint creation that takes over 15 seconds.
            long timeLimit = 15000;
            Area area = buildAreaFromTriangles(triangles, timeLimit);
            if (area == null) {
                LOG.info("Timeout occured in creating footprint for {} convex hull method is " +
                         "used instead", (entity != null) ? entity.getUniqueId() : geometry);
                fp = (entity != null) ? convexHullFromPoints(entity, transform) : null;
            }
            else {
                ArrayList<Point[]> polygons = new ArrayList<Point[]>();
                collectPolygons(entity, area, polygons, holes);
                if (polygons.isEmpty()) {
                    fp = convexHullFromPoints(entity, transform);
                }
                else if (polygons.size() == 1) {
                    fp = polygons.get(0);
                }
                else {
                    // If there are several polygons, then try to combine them. If not possible,
                    // form a convex hull.
                    fp = mergeNearbyPolygons(entity, polygons, 0.1);
                    if (fp == null) {
                        // These are separate regions, use the convex hull.
                        fp = closePolyline(LayoutPlugin.areaToConvexHull(area));
                    }
                }
            }
        }
        else {
            // Excessive model -> only convex hull.
            fp = convexHullFromPoints(entity, transform);
        }

        if (fp != null) {
            fp = GeomUtils.filterPolyline(fp, 0.1, false);

            // Make sure that the footprint is closed.
            if (!fp[0].equals(fp[fp.length - 1])) {
                // The closing point here is the same object as the first point.
                Point[] fp2 = new Point[fp.length + 1];
                System.arraycopy(fp, 0, fp2, 0, fp.length);
                fp2[fp2.length - 1] = fp[0];
                fp = fp2;
            }
        }
        return fp;
    }

    /**
     * Converts the given area to polygons and holes. All too small polygons and holes are
     * removed (see <code>removeSmallPolygons</code>). If <code>entity</code> is non-null, the
     * holes are stored as its footprint holes.
     * @param entity If non-null, hole list is stored as the footprint hole list.
     * @param area The input area that is to be made into polygons.
     * @param out An empty array list that will then be filled.
     * @param holes If <code>null</code> (typically), a new list is used for the holes.
     *              Otherwise must be an ArrayList (e.g. empty) where final holes are appended.
     */
    private void collectPolygons(SEntity entity, Area area, ArrayList<Point[]> out,
                                 ArrayList<Point[]> holes)
    {
        if (holes == null) {
            holes = new ArrayList<Point[]>();
        }
        LayoutPlugin.areaToPolygons(area, out, holes);
        removeSmallPolygons(out);
        removeSmallPolygons(holes);
        if (entity != null) {
            // Holes are stored on the entity even when the caller passed its own list.
            LayoutPlugin.setFootprintHoles(entity, holes.toArray(new Point[holes.size()][]));
        }
    }

    /**
     * Tries to merge together nearby polygons.
     * @param entity The source entity to which <code>polygons</code> belong.
     * @param polygons A list of polygons that should be merged. Is replaced by the polygons
     *                 of the merged area.
     * @param threshold The distance by which each polygon is enlarged before merging.
     * @return The resulting polygon, or <code>null</code> if <code>polygons</code> could not be
     *         combined.
     */
    private Point[] mergeNearbyPolygons(SEntity entity, ArrayList<Point[]> polygons,
                                        double threshold)
    {
        ArrayList<Area> areas = new ArrayList<Area>(polygons.size());
        for (Point[] area : polygons) {
            // Growing the polygons lets touching or almost touching parts merge into one polygon.
            area = LayoutPlugin.enlargePolygon(area, threshold);
            areas.add(LayoutPlugin.polygonToArea(area));
        }
        // The caller's list is replaced by the merged polygons.
        polygons.clear();
        Area area = new Area();
        LayoutPlugin.areaUnion(area, areas);
        LayoutPlugin.areaToPolygons(area, polygons, null);
        if (polygons.size() == 1) {
            return polygons.get(0);
        }
        else if (polygons.size() < 10 && !isDoorOrWindow(entity)) {
            // If there are few polygons here, put the merged area to the area map.
            // Doors and windows are excluded.
            areas.clear();
            for (Point[] polygon : polygons) {
                areas.add(LayoutPlugin.polygonToArea(polygon));
            }
            Area footArea = new Area();
            LayoutPlugin.areaUnion(footArea, areas);
            LayoutPlugin.getAreaMap().put(entity, new ImmutableArea(footArea));
            return null;
        }
        else {
            // It seems that we have some separate real polygons here.
            return null;
        }
    }

    /**
     * @param entity The entity.
     * @return Whether the entity is a SWindow or SDoor.
     */
    private static boolean isDoorOrWindow(IComponent entity)
    {
        return entity instanceof SWindow || entity instanceof SDoor;
    }

    /**
     * Produces an area of the entity with respect to the given plane.
     *
     * @param entity The SEntity.
     * @param plane A point on the cutting plane.
     * @param normal The normal of the plane.
     * @param mode <code>'p'</code> for a section in world coordinates, <code>'s'</code> for
     *             a section in plane coordinates, anything else for the whole projection
     *             to the plane.
     * @return The area.
     */
    Area sliceArea(SEntity entity, Point plane, Vector3d normal, char mode)
    {
        TriangleIterator triangles = getTriangleIterator(entity, (GEntity) null);
        Area area = null;
        TransformationMatrix entityTransf = entity.getGlobalTransformation();

        if (mode == 'p') {
            // We extract the section/cross-section of the entity.
            area = new Area();
            triangles.setTransform(entityTransf);
            area = buildSectionArea(triangles, plane, normal);
        }
        else if (mode == 's') {
            // We extract a section of the entity in the plane's coordinates.
            // Transform points to the coordinates of the plane, so that the plane
            // is z = 0 with the normal (0,0,1).
            Transform3D planeTransform = SolidOps.createTransform(plane, normal);
            // inverse(plane) * entity maps entity-local points to world and then into plane
            // coordinates. The multiplication order sets the order in which the two transforms are
            // applied.
            planeTransform.invert();
            planeTransform.mul(entityTransf);
            triangles.setTransform(planeTransform);
            area = buildSectionArea(triangles, new Point(), new Vector3d(0.0, 0.0, 1.0));
        }
        else {
            // We extract the entire projection of the entity to the plane.
            // Transform points to the coordinates of the plane, so that the plane
            // is z = 0 with the normal (0,0,1).
            Transform3D planeTransform = SolidOps.createTransform(plane, normal);
            planeTransform.invert();
            planeTransform.mul(entityTransf);
            triangles.setTransform(planeTransform);
            // With no time limit the projection never returns null.
            long timeLimit = Long.MAX_VALUE;
            area = buildAreaFromTriangles(triangles, timeLimit);
        }
        return (area != null) ? area : new Area();
    }

    /**
     * In some degenerate cases, the projected triangle is a line or it even reduces
     * to a point. This method prevents those degenerate case from entering in the Area
     * computation inside buildAreaFromTriangles(). This is needed because the Area class
     * has some kind of numerical instabilities in those cases and the triangulation algorithm
     * fails to converge in reasonable time.
     * @param t1 The first vertex.
     * @param t2 The second vertex.
     * @param t3 The third vertex.
     * @return True if the triangle is degenerate, false otherwise.
     */
    private static boolean isDegenerateTriangle(Point t1, Point t2, Point t3)
    {
        double maxX, minX;
        maxX = (t1.x > t2.x && t1.x > t3.x) ? t1.x : (t2.x > t3.x) ? t2.x : t3.x;
        minX = (t1.x < t2.x && t1.x < t3.x) ? t1.x : (t2.x < t3.x) ? t2.x : t3.x;
        // A triangle whose projected extent is under 0.1 in x or in y counts as degenerate. A long
        // sliver of 0.05 by 1000 is dropped as well.
        if (maxX - minX < 0.1) {
            return true;
        }

        double maxY, minY;
        maxY = (t1.y > t2.y && t1.y > t3.y) ? t1.y : (t2.y > t3.y) ? t2.y : t3.y;
        minY = (t1.y < t2.y && t1.y < t3.y) ? t1.y : (t2.y < t3.y) ? t2.y : t3.y;
        if (maxY - minY < 0.1) {
            return true;
        }

        return false;
    }

    /**
     * Creates the union area of the triangles projected onto the XY plane. The iterator
     * should be set to the coordinate system corresponding to the footprint.
     * @param triangles The iterator returning the triangles.
     * @param timeLimit The time in milliseconds that is allowed for the unions. If time
     *                  has elapsed, the method returns <code>null</code>.
     * @return The combined area, or <code>null</code> on timeout.
     */
    static Area buildAreaFromTriangles(TriangleIterator triangles, long timeLimit)
    {
        Vector3d l0 = new Vector3d(), l1 = new Vector3d(), plane = new Vector3d();
        Point t1 = new Point(), t2 = new Point(), t3 = new Point();
        Point[] pts = new Point[] { t1, t2, t3 };
        final int unionStep = 15;
        int count = 0;
        int maxCount = 1;
        PerspectiveStatus status = null;
        int progress = 0;
        if (triangles.size() > LONG_UNION) {
            // The label is loaded once and kept for later calls.
            if (footprintProgressText == null) {
                footprintProgressText = LayoutPlugin.getInstance().getString("CREATING_FOOTPRINT");
            }
            status = Application.getApplication().getStatus();
            status.startProgress(footprintProgressText, triangles.size());
            // Updates progress about once per 1% of triangles. Since size exceeds LONG_UNION
            // (1000) here, maxCount is at least 10 and the modulo below never divides by zero.
            maxCount = triangles.size() / 100;
        }
        Area area = new Area();
        final ArrayList<Area> areas = new ArrayList<Area>();
        while (triangles.hasNext()) {
            triangles.next(t1, t2, t3);
            l0.sub(t2, t1);
            l1.sub(t3, t1);
            plane.cross(l0, l1);
            // progress counts every triangle read, including the ones skipped below, so it can
            // reach size().
            if (status != null && (progress++ % maxCount) == 0) {
                status.updateProgress(footprintProgressText, progress);
            }
            double length = plane.lengthSquared();
            // Ignore too narrow triangles.
            if (length > 10.0 && !isDegenerateTriangle(t1, t2, t3)) {
                plane.scale(1.0 / Math.sqrt(length));
                // pts holds the same Point objects that next() fills, so this always sees the
                // current triangle.
                Area triangle = LayoutPlugin.polygonToArea(pts);
                area.add(triangle);
                triangle.reset();
                // Triangles are added to a running area in batches of 16. Each full batch is
                // queued, and all batches are unioned once at the end under the time limit. For
                // example, 40 kept triangles give two queued batches of 16 plus 8 in the current
                // area.
                if (++count <= unionStep) {
                    continue;
                }
                // Count has exceeded unionStep, so make a union of the accumulated items.
                areas.add(area);
                area = new Area();
                count = 0;
            }
        }
        // The last partial batch is still in area, and the union adds the queued batches into it.
        // A false result means the time limit ran out, and null is returned.
        boolean fine = LayoutPlugin.unionWithTimeLimit(area, areas, timeLimit);
        if (status != null) {
            // The progress bar is ended on timeout too.
            status.endProgress(footprintProgressText);
        }
        return (fine) ? area : null;
    }

    /**
     * Creates an area of a triangles cross-section with respect to the projection
     * coordinate system. The iterator should be set to the coordinate system
     * corresponding to the footprint.
     * @param triangles The iterator returning the triangles.
     * @param point A point on the cutting plane.
     * @param normal The normal (direction) of the cutting.
     * @return The cross-section area.
     */
    private static Area buildSectionArea(TriangleIterator triangles, Point point, Vector3d normal)
    {
        Vector3d l0 = new Vector3d(), l1 = new Vector3d(), plane = new Vector3d(), diff = new Vector3d();
        Point3d t1 = new Point3d(), t2 = new Point3d(), t3 = new Point3d();
        Point3d[] pts = new Point3d[] { t1, t2, t3 };
        final int unionStep = 15;
        int count = 0;
        Area result = new Area();
        ArrayList<Area> areas = new ArrayList<Area>();
        while (triangles.hasNext()) {
            triangles.next(t1, t2, t3);
            l0.sub(t2, t1);
            l1.sub(t3, t1);
            plane.cross(l0, l1);
            if (plane.lengthSquared() > 10.0) {
                plane.normalize();
                diff.cross(normal, plane);
                if (diff.lengthSquared() < 10.0) {
                    diff.sub(point, t1);
                    // Keeps triangles whose first vertex lies within 5.0 of the cutting plane,
                    // measured along the normal.
                    if (Math.abs(diff.dot(normal)) < 5.0) {
                        // The triangle lies within a distance of 5.0 from the cutting plane.
                        result.add(LayoutPlugin.polygonToArea(pts));
                        if (++count <= unionStep) {
                            continue;
                        }
                        // Count has exceeded unionStep, so make the union of the accumulated items.
                        areas.add(result);
                        result = new Area();
                        count = 0;
                    }
                }
            }
        }
        LayoutPlugin.areaUnion(result, areas);
        return result;
    }

    /**
     * Returns the outline of the convex hull of the given entity. The 3D coordinates of the
     * entity are first transformed according to <code>transform</code>, z-coordinates are then
     * tossed to zero, and finally a convex hull of the resulting 2D points is calculated.
     * @param entity The entity.
     * @param transform The transform to be applied on the entity's points.
     * @return The outline, may be an empty array, never <code>null</code>.
     */
    private static Point[] convexHullFromPoints(SEntity entity, TransformationMatrix transform)
    {
        PointIterator points = Java3dPlugin.getInstance().getSceneModel().getPointIterator(entity);
        points.setTransform(transform);
        int maxSize = points.size();
        // Add only unique points.
        PointSet<Point> ps = new PointSet<Point>(maxSize / 3);
        while (points.hasNext()) {
            Point p = new Point();
            points.next(p);
            // Points are flattened before being added, so points that differ only in z are stored
            // once.
            p.z = 0.0;
            ps.add(p);
        }
        Point[] pts = null;
        // With fewer than two unique points, they are returned as they are.
        if (ps.size() >= 2) {
            pts = GeomUtils.convexHull2d(ps.toArray(new Point[ps.size()]));
        }
        else {
            pts = ps.toArray(new Point[ps.size()]);
        }
        return closePolyline(pts);
    }

    /**
     * Checks whether the given geometry is a Boundary Representation whose parent has
     * void openings.
     */
    private static boolean hasVoidOpenings(GEntity geo)
    {
        // Only a boundary representation whose parent has void openings is iterated directly from
        // its points and strips. A null geometry always uses the scene model.
        if (geo instanceof BoundaryRepresentation) {
            if (geo.getParent() != null) {
                SortedSet voids = geo.getParent().getRelated(SVoids.class, false, SOpening.class);
                if (!voids.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a triangle iterator for an entity, or for a boundary representation geometry
     * directly if its parent has void openings.
     * @param entity The entity.
     * @param geometry A geometry. May be null.
     * @return The requested triangle iterator.
     */
    private static TriangleIterator getTriangleIterator(SEntity entity, GEntity geometry)
    {
        TriangleIterator triangles = null;

        // Use the boundary representation itself when its parent has void openings.
        if (hasVoidOpenings(geometry)) {
            BoundaryRepresentation boundaryGeo = (BoundaryRepresentation) geometry;
            GeometryArray array = GeometryFactory.getInstance().createGeometryArray(
                boundaryGeo.getPoints(), boundaryGeo.getStrips(), null, null);
            triangles = new Java3dTriangleIterator(array, entity.getGlobalTransformation());
        }
        if (triangles == null) {
            // Just use the Java3d scene shape.
            triangles = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(entity);
        }
        return triangles;
    }

    /**
     * Constructs footprint of the given extrusion from the footprint of the profile and route
     * of the given extrusion, using the given transformation matrix for constructing the
     * footprint in the WCS 3D space. The footprint is made counterclockwise.
     *
     * @param extrusion extrusion
     * @param matrix the transformation matrix used to place the extrusion in WCS. Can be
     *               left <code>null</code>, in which case the global transformation matrix
     *               of the <code>extrusion</code> will be used.
     * @return the footprint of the extrusion, or an empty array if the extrusion is
     *         <code>null</code>.
     */
    private static Point[] extrusionFootprint(Extrusion extrusion, TransformationMatrix matrix)
    {
        Point[] fp = null;
        if (extrusion != null) {
            if (matrix == null) {
                matrix = extrusion.getGlobalTransformation();
            }

            // Pick all points of the route and transform them to WCS.
            Point[] route0 = extrusion.route.getOuterCurve();
            // The route points are copied because the transform below works in place and would
            // otherwise change the extrusion's own route.
            Point[] route = new Point[route0.length];
            for (int i = 0; i < route0.length; ++i) {
                route[i] = new Point(route0[i]);
            }
            // This is transformed as a vector, so only the rotation and scale of the matrix apply
            // and not its translation. It serves as an offset added to a profile that the matrix
            // has already placed.
            Vector3d routeStart = new Vector3d(route[0].x, route[0].y, route[0].z);

            matrix.transform(routeStart);

            for (int i = 0; i < route.length; ++i) {
                matrix.transform(route[i]);
            }
            Point[] prjRoute = GeomUtils.projectionOnXY(route);
            if (route.length == 2) {
                Vector3d profileV = new Vector3d(route[1]);
                profileV.sub(route[0]);
                // If the projection of points on XY plane don't differ much from initial
                // pointset, then the Extrusion must be vertical, parallel to Z axis.
                boolean vertical = true;
                // A route whose squared length is 0.001 or less has no usable direction and is
                // treated as vertical.
                if (profileV.dot(profileV) > 0.001) {
                    profileV.normalize();
                    // A unit direction with |z| above 0.99 lies within about 8.1 degrees of the Z
                    // axis.
                    vertical = (Math.abs(profileV.z) > 0.99);
                }

                if (vertical) {
                    // The extrusion is vertical. Project the profile to 2D.
                    Point[] prjProfile = GeomUtils.projectionOnXY(extrusion.profile.getOuterCurve(matrix));
                    // The projection can have many points, so filter it.
                    fp = prjProfile;
                    // Only profiles with more than 5 points are filtered, with tolerance 1.0. If
                    // filtering leaves one point or none, the unfiltered projection is kept.
                    if (prjProfile.length > 5) {
                        prjProfile = GeomUtils.filterPolyline(prjProfile, 1.0, false);
                    }
                    if (prjProfile.length <= 1) {
                        // Filtering removed too much; fall back to the unfiltered profile.
                        prjProfile = fp;
                    }
                    fp = prjProfile;
                }
                else {
                    // The extrusion is diagonal. Project profile to a plane parallel
                    // to the vector of route and to axis Z.
                    Vector3d diff = new Vector3d(route0[1]);
                    diff.sub(route0[0]);

                    Point p = new Point();
                    TransformationMatrix planeTrans = new TransformationMatrix(SolidOps.createTransform(p, diff));
                    planeTrans.mul(matrix, planeTrans);
                    Point[] profile2d = extrusion.profile.getOuterCurve(planeTrans);
                    planeTrans.transform(diff);
                    Point[] profile2d2 = new Point[2 * profile2d.length];
                    for (int i = 0; i < profile2d.length; ++i) {
                        profile2d2[2 * i] = profile2d[i];
                        // Each end point is copied after its z is set to 0 and is then moved by
                        // diff. The hull of both end profiles covers the XY projection of the
                        // straight extrusion.
                        profile2d2[2 * i].z = 0;
                        profile2d2[2 * i + 1] = new Point(profile2d[i]);
                        profile2d2[2 * i + 1].add(diff);
                        profile2d2[2 * i + 1].z = 0;
                    }

                    // Take the convex hull of the profile at both ends of the route.
                    fp = closePolyline(GeomUtils.convexHull2d(profile2d2));
                }
            }
            else {
                // This is considered a sweeping polyline.
                // Create the vectors of the route projection.
                List<Vector2d> routeVectors = new ArrayList<Vector2d>();
                for (int i = 0; i < prjRoute.length - 1; ++i) {
                    Vector2d v = new Vector2d(prjRoute[i + 1].x - prjRoute[i].x,
                                              prjRoute[i + 1].y - prjRoute[i].y);
                    routeVectors.add(v);
                }

                // Project and filter the profile.
                Point[] profile0 = extrusion.profile.getOuterCurve(matrix);
                Point[] profile = GeomUtils.projectionOnXY(profile0);
                profile = GeomUtils.filterPolyline(profile);

                // Move the profile to the start of the route.
                for (int i = 0; i < profile.length; ++i) {
                    profile[i].x += routeStart.x;
                    profile[i].y += routeStart.y;
                }

                Point startP = profile[0];
                Point endP = profile[profile.length - 1];

                // A profile whose first and last points share an x value, as a closed profile
                // does, takes the y branch. The other branch picks the extreme points by x.
                if (profile[0].x - profile[profile.length - 1].x != 0.0) {
                    // looking for min and max point
                    for (int i = 0; i < profile.length; ++i) {
                        if (profile[i].x < startP.x) {
                            startP = profile[i];
                        }
                        if (profile[i].x > endP.x) {
                            endP = profile[i];
                        }
                    }
                }
                else {
                    // In this case the profile is "vertical", cross section with plane perpendicular
                    // to the route which is parallel to the XY plane leads to vertical line. We must
                    // consider y axis then.
                    for (int i = 0; i < profile.length; ++i) {
                        if (profile[i].y < startP.y) {
                            startP = profile[i];
                        }
                        if (profile[i].y > endP.y) {
                            endP = profile[i];
                        }
                    }
                }

                // The start side has n + 1 points and the end side has n + 1. For example, a
                // 3-point route gives 2 vectors and a 6-point outline. The first point is not
                // repeated at the end.
                Point[] res = new Point[2 + routeVectors.size() * 2];
                List<Point> startPolyline = new ArrayList<Point>();
                List<Point> endPolyline = new ArrayList<Point>();
                startPolyline.add(startP);
                endPolyline.add(endP);

                for (Vector2d v : routeVectors) {
                    Point lastStartP = startPolyline.get(startPolyline.size() - 1);
                    Point lastEndP = endPolyline.get(endPolyline.size() - 1);

                    Vector2d vec = v;
                    Point point1 = new Point(lastStartP.x + vec.x, lastStartP.y + vec.y, 0.0);
                    Point point2 = new Point(lastEndP.x + vec.x, lastEndP.y + vec.y, 0.0);
                    startPolyline.add(point1);
                    endPolyline.add(point2);
                }

                for (int i = 0; i < startPolyline.size(); ++i) {
                    res[i] = startPolyline.get(i);
                }
                // for polyline to be closed and direction defined, previous points are
                // added in reversed order
                for (int i = 0; i < endPolyline.size(); ++i) {
                    // The end side is reversed so that the outline runs out along one side and
                    // back along the other.
                    res[i + startPolyline.size()] = endPolyline.get(endPolyline.size() - 1 - i);
                }
                fp = res;
            }
        }
        else {
            fp = new Point[0];
        }
        // All non-empty results are made counterclockwise, whichever branch built them.
        if (fp != null && fp.length > 0 && !GeomUtils.isCounterclockwise(fp)) {
            fp = GeomUtils.reversePolyline(fp);
        }
        return fp;
    }

    /**
     * Checks whether the given polygon is a rectangle, or nearly so.
     */
    boolean isRectangle(Point[] polygon)
    {
        boolean rect = false;
        // Accepts 4 points, or 5 points whose last point is within 0.001 of the first.
        if (polygon.length == 4 ||
            (polygon.length == 5 && polygon[0].epsilonEquals(polygon[4], 0.001)))
        {
            Rectangle2D.Double bounds = new Rectangle2D.Double(polygon[0].x, polygon[0].y, 0.0, 0.0);
            bounds.add(polygon[1].x, polygon[1].y);
            bounds.add(polygon[2].x, polygon[2].y);
            bounds.add(polygon[3].x, polygon[3].y);
            // Compares the polygon area with the area of its axis-aligned bounds, allowing a fixed
            // difference of 100.0. A rotated rectangle has larger bounds and fails.
            if (Math.abs(GeomUtils2D.polygonArea(polygon) - (bounds.width * bounds.height)) < 100.0) {
                rect = true;
            }
        }
        return rect;
    }

    /**
     * Given a polygon and a distance parameter, returns a bounding box (containing the polygon)
     * which has edge length increased by twice the distance.
     * @param polygon The polygon (polyline).
     * @param dist The distance parameter. Must be a non-negative number.
     * @return The corresponding expanded bounding box, or the given polygon if it has fewer
     *         than two points.
     */
    Point[] expandBoundingBox(Point[] polygon, double dist)
    {
        Point[] expandedBox = polygon;
        // A polygon with fewer than two points is returned as the same array.
        if (polygon.length > 1) {
            // Compute the polygon's bounding box.
            Rectangle2D.Double r = new Rectangle2D.Double(polygon[0].x, polygon[0].y, 0.0, 0.0);
            for (int i = 1; i < polygon.length; ++i) {
                r.add(polygon[i].x, polygon[i].y);
            }
            // Enlarge the rectangle by twice the distance parameter.
            r.x -= dist;
            r.y -= dist;
            // For example, bounds from 0 to 10 with dist 2 become -2 to 12, so each side grows by
            // 4.
            r.width += dist + dist;
            r.height += dist + dist;
            // The box has four corners counterclockwise from the minimum corner and no repeated
            // closing point.
            expandedBox = new Point[] { new Point(r.x, r.y, 0.0),
                                        new Point(r.x + r.width, r.y, 0.0),
                                        new Point(r.x + r.width, r.y + r.height, 0.0),
                                        new Point(r.x, r.y + r.height, 0.0) };
        }
        return expandedBox;
    }

    Point[][] getHoles(SEntity subject)
    {
        Point[][] holes = NO_HOLES;
        if (subject instanceof SCompartment) {
            // Returns the stored hole outlines of the compartment profile.
            Collection<Point[]> profileHoles = (Collection<Point[]>) ((SCompartment) subject).profileHoles.getValue();
            if (profileHoles != null && !profileHoles.isEmpty()) {
                holes = profileHoles.toArray(new Point[profileHoles.size()][]);
            }
        }
        else {
            GEntity geometry = subject.getGeometry();
            if (geometry instanceof Extrusion) {
                TransformationMatrix matrix = subject.getGlobalTransformation();
                holes = getExtrusionHoles(subject, (Extrusion) geometry, matrix);
            }
            else if (geometry instanceof MappedGeometry) {
                TransformationMatrix matrix = subject.getGlobalTransformation();
                holes = getMappedHoles(subject, (MappedGeometry) geometry, matrix);
            }
        }
        return holes;
    }

    private Point[][] getExtrusionHoles(SEntity subject, Extrusion extr,
                                        TransformationMatrix matrix)
    {
        ArrayList<Point[]> holes = new ArrayList<Point[]>();
        Point[][] profileHoles = extr.profile.getInnerCurves();
        if (profileHoles != null && profileHoles.length > 0) {
            for (Point[] profileHole : profileHoles) {
                Point[] holeCopy = new Point[profileHole.length];
                for (int i = 0; i < profileHole.length; ++i) {
                    // The hole points are copied so that the transform does not change the
                    // profile.
                    holeCopy[i] = new Point(profileHole[i]);
                    matrix.transform(holeCopy[i]);
                    holeCopy[i].z = 0.0;
                }
                holes.add(holeCopy);
            }
        }

        SortedSet<SOpening> openings = getVerticalOpenings(subject);
        for (SOpening opening : openings) {
            // Footprints of vertical openings are added as holes after the profile's own inner
            // curves.
            holes.add(LayoutPlugin.getFootprintCopy(opening));
        }
        // Every result with no holes shares NO_HOLES.
        return holes.isEmpty() ? NO_HOLES : holes.toArray(new Point[holes.size()][]);
    }

    /**
     * Clears only the source cache.
     */
    void clear()
    {
        entityBySource.clear();
    }
}
