package com.renlerex.sae.geometry;

import com.renlerex.geometry.impl.triangulation.Triangulation;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Class for creating <code>javax.media.j3d.GeometryArray</code> objects.
 * <p>
 * The class attempts to generate geometries of as simple nature as possible. If
 * the geometry can be represented as <code>TriangleArray</code>, it will be so.
 */
@ExtensionInterface
public class GeometryFactory
{
    /** The singleton instance */
    private static volatile GeometryFactory instance = null;

    /** Lock object which is only used for single instance creating */
    private static final Object instanceLock = new Object();

    /** Smoothing angle for generated normals */
    private static final double creaseAngle = Math.toRadians(25.0);
    
    /**
     * Scratch object with method getGeometryArray which is still not synchronized
     * which is why the methods using it are synchronized.
     */
    private static final GeometryInfo scratchGeometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);

    /**
     * Scratch object with method generateNormals which is still not synchronized which is why
     * the methods using it are synchronized.
     */
    private static final NormalGenerator normalGenerator = new NormalGenerator(creaseAngle);

    /** Indicates if indexed geometry are to be used */
    private static boolean useIndexed = false;

    /** Minimal geometry for ghost object */
    private GeometryArray minimalGeometry = null;


    /**
     * Returns the singleton instance of geometry factory to be used for extracting geometry
     * information.
     *
     * @return Singleton instance.
     */
    public static GeometryFactory getInstance()
    {
        // Double-checked locking. Because instance is volatile, a thread that sees it non-null
        // also sees a fully constructed object.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new GeometryFactory();
                }
            }
        }
        return instance;
    }


    /**
     * Instances come only from getInstance.
     */
    private GeometryFactory()
    {
    }

    /**
     * Sets the flag to specify if indexed or non-indexed geometry should be
     * created from now on.
     *
     * @param useIndexed <code>Boolean</code> value
     */
    public static void setUseIndexed(boolean useIndexed)
    {
        // A static flag read by every later emit in every thread. Arrays already created are not
        // changed.
        GeometryFactory.useIndexed = useIndexed;
    }

    /**
     * Creates a minimal geometry array that is enclosed in an unit
     * cube. This is used for a ghosted object that does not have a geometry by
     * itself.
     *
     * @return the minimal geometry
     */
    public GeometryArray getMinimalGeometry()
    {
        // Built lazily once per instance and then shared by all callers. The closed square in the
        // XY plane is extruded by 1 along z, enclosing the unit cube. The path from the origin
        // along z takes the axis-segment shortcut in extrudeRings.
        if (minimalGeometry == null) {

            // Create a featureless geometry array
            int n = 5;
            Point3d[] points = new Point3d[n];

            points[0] = new Point3d(0.0, 0.0, 0.0);
            points[1] = new Point3d(1.0, 0.0, 0.0);
            points[2] = new Point3d(1.0, 1.0, 0.0);
            points[3] = new Point3d(0.0, 1.0, 0.0);
            points[4] = new Point3d(0.0, 0.0, 0.0);

            Point3d[] path = new Point3d[2];

            path[0] = new Point3d(0.0, 0.0, 0.0);
            path[1] = new Point3d(0.0, 0.0, 1.0);

            minimalGeometry = createExtrusion(points, null, path);
        }
        return minimalGeometry;
    }

    /**
     * Create polygon from an outline and a list of holes.
     *
     * @param outline Polygon outline
     * @param holes   Polygon holes
     * @param texCoordTransform Optional texture coordinate transform
     *
     * @return Geometry array
     */
    public GeometryArray createPolygon(
        Point3d[] outline,
        List<? extends Point3d[]> holes,
        Transform3D texCoordTransform)
    {
        Point3f[] outerRing = GeometryHelper.toPoint3fs(outline);
        Point3f[][] innerRings = GeometryHelper.toPoint3fRings(holes);

        PolygonBuilder builder = new PolygonBuilder();
        PolygonRing ringForFace = new PolygonRing(outerRing, innerRings, false);
        builder.addRing(ringForFace);
        // Goes through buildGeometryArray without verification and without a vertex limit.
        return createGeometryArray(
            builder.getCoordinates(),
            builder.getStripCounts(),
            builder.getContourCounts(),
            texCoordTransform);
    }

    /**
     * Converts a PolygonBuilder to a GeometryArray.
     *
     * @param builder PolygonBuilder
     *
     * @return Geometry
     */
    private GeometryArray toGeometryArray(PolygonBuilder builder)
    {
        if (builder.getRingCount() == 0) {
            return null;
        }
        // Null for an empty builder. Otherwise the geometry is unverified, unlimited and has no
        // texture coordinates.
        return createGeometryArray(
            builder.getCoordinates(),
            builder.getStripCounts(),
            builder.getContourCounts(),
            null);
    }

    /**
     * Converts a polygon builder to a geometry array, optionally verifying and repairing the
     * polygon data before the normals are generated. The verification is slower, but can deal
     * with laxer input polygons.
     *
     * @param builder The polygon builder containing the data used for creating the GeometryArray.
     * @param verifyPolygons A flag stating if the engine should verify the correctness of the input
     *            polygons in order to ensure a correct tesselation. This is a slower method, but
     *            will handle laxer input polygon data.
     *
     * @return The geometry array matching the input from the polygon builder.
     */
    private GeometryArray toGeometryArrayChecked(PolygonBuilder builder, boolean verifyPolygons)
    {
        if (builder.getRingCount() == 0) {
            return null;
        }
        // Same as toGeometryArray, but verification runs on request.
        return buildGeometryArray(
            builder.getCoordinates(),
            builder.getStripCounts(),
            builder.getContourCounts(),
            null,
            Integer.MAX_VALUE,
            verifyPolygons);
    }

    /**
     * Emit geometry stored in <code>scratchGeometryInfo</code>. Emits indexed, non-indexed,
     * interleaved, etc based on the latest setting provided in <code>setUseIndexed</code> and the
     * memory optimization <code>Java3dPlugin.optimize3DMemory</code>.
     *
     * @return the geometry array
     */
    private GeometryArray emitScratchGeometry()
    {
        return emitLimitedGeometry(Integer.MAX_VALUE);
    }
    
    /**
     * Emit geometry stored in <code>scratchGeometryInfo</code>. Emits indexed, non-indexed,
     * interleaved, etc based on the latest setting provided in <code>setUseIndexed</code> and the
     * memory optimization <code>Java3dPlugin.optimize3DMemory</code>.
     * <p>
     * If <code>limit</code> is lower than the amount of the contained geometry, the largest
     * triangles are kept.
     *
     * @param limit the maximum number of vertices in the geometry array (multiple of three)
     *
     * @return the geometry array
     */
    private GeometryArray emitLimitedGeometry(int limit)
    {
        GeometryArray geometryArray;
        // The indexed output requests compaction, by-reference data, interleaving, coordinate
        // indices only and NIO buffers. The non-indexed output requests by-reference, interleaved
        // and NIO data. Without optimize3DMemory, only the indexed output asks for compaction.
        if (Java3dPlugin.getInstance().optimize3DMemory.getValue()) {
            if (useIndexed) {
                geometryArray = scratchGeometryInfo.getIndexedGeometryArray(true,
                                                        true,
                                                        true,
                                                        true,
                                                        true);
            } else {
                geometryArray = scratchGeometryInfo.getGeometryArray(true,
                                                     true,
                                                     true);
            }
        } else {
            if (useIndexed) {
                geometryArray = scratchGeometryInfo.getIndexedGeometryArray(true);
            } else {
                geometryArray = scratchGeometryInfo.getGeometryArray();
            }

        }
        // The limit is applied only to non-indexed triangle output. keepLargestTriangles rewrites
        // the shared scratch data in place, and the data is then emitted again with no limit, so
        // this reduction runs at most once. The limit is stored as user data on the reduced array.
        if (limit != Integer.MAX_VALUE && geometryArray instanceof TriangleArray) {
            TriangleArray triangleArray = (TriangleArray) geometryArray;
            if (triangleArray.getValidVertexCount() > limit) {
                keepLargestTriangles(triangleArray, limit, true);
                geometryArray = emitScratchGeometry();
                geometryArray.setUserData(new Integer(limit));
            }
        }
        return geometryArray;
    }

    /**
     * Creates a geometry array from triangle points.
     *
     * @param points Points
     * @param auto   Automatically generate normals
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3d[] points, boolean auto)
    {
        GeometryInfo geometryInfo = null;
        // Every user of the two shared scratch objects locks scratchGeometryInfo, and the emit
        // helpers are called only inside such blocks. Any new code touching either scratch object
        // must take this same lock.
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            geometryInfo.setCoordinates(points);
            if (auto) {
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitScratchGeometry();
            // Resetting after emitting drops this call's arrays from the shared scratch object.
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Creates a geometry array from an array of triangles having counter-clockwise winding order.
     *
     * @param coords  Triangles
     * @param normals Normals
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(float[] coords, float[] normals)
    {
        GeometryInfo geometryInfo = null;
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);

            geometryInfo.setCoordinates(coords);
            // Given normals are used only when non-empty. A null or empty array makes them
            // generated.
            if (normals != null && normals.length != 0) {
                geometryInfo.setNormals(normals);
            } else {
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitScratchGeometry();
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Creates a geometry array from triangle points.
     *
     * @param points Points of the triangles
     * @param auto   Automatically generate normals
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3f[] points, boolean auto)
    {
        GeometryInfo geometryInfo = null;
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);

            geometryInfo.setCoordinates(points);
            if (auto) {
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitScratchGeometry();
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Creates a triangulated geometry array.
     *
     * @param points      Points
     * @param stripCounts Strip Counts
     * @param contour     Contour Counts
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3d[] points, int[] stripCounts, int[] contour)
    {
        return createGeometryArray(points, stripCounts, contour, true);
    }

    /**
     * Creates a geometry array but does not generate normals if not instructed.
     *
     * @param points      Points
     * @param stripCounts Strip counts
     * @param contour     Contour counts
     * @param generateNormals Flag
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3d[] points, int[] stripCounts, int[] contour, boolean generateNormals)
    {
        GeometryInfo geometryInfo = null;
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            // The input is treated as triangles when the point count is divisible by three and
            // every strip count is 3 or no strip counts are given. For example, 6 points with
            // strips {3, 3} form a triangle array, and strips and contours are then not passed on.
            // 6 points with {4, 2} are polygons.
            boolean triangles = (points.length % 3 == 0);
            if (triangles && stripCounts != null) {
                for (int i = 0; i < stripCounts.length; i++) {
                    if (stripCounts[i] != 3) {
                        triangles = false;
                        break;
                    }
                }
            }

            geometryInfo.reset(triangles ? GeometryInfo.TRIANGLE_ARRAY : GeometryInfo.POLYGON_ARRAY);

            geometryInfo.setCoordinates(points);
            if (!triangles) {
                geometryInfo.setStripCounts(stripCounts);
            }
            if (contour != null) {
                if (!triangles) {
                    geometryInfo.setContourCounts(contour);
                }
            }
            if (generateNormals) {
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitScratchGeometry();
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Creates a triangulated geometry array.
     *
     * @param points      Points
     * @param stripCounts Strip Counts
     * @param contour     Contour Counts
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3f[] points, int[] stripCounts, int[] contour,
                                             Transform3D texTransform)
    {
        return createGeometryArray(points, stripCounts, contour, texTransform, Integer.MAX_VALUE);
    }

    /**
     * Creates a limited triangulated geometry array.
     *
     * @param points      Points
     * @param stripCounts Strip Counts
     * @param contour     Contour Counts
     *
     * @return Geometry array
     */
    public GeometryArray createGeometryArray(Point3f[] points, int[] stripCounts, int[] contour,
                                             Transform3D texTransform, int limit)
    {
        return buildGeometryArray(
            points,
            stripCounts,
            contour,
            texTransform,
            limit,
            false);
    }

    /**
     * Creates a triangulated geometry array.
     *
     * @param points Points
     * @param stripCounts Strip Counts
     * @param contour Contour Counts
     * @param texTransform Texture coordinate Transform
     * @param limit Vertex limit for the geometry array
     * @param verifyPolygons A flag stating if the engine should verify the correctness of the input
     *            polygons in order to ensure a correct tesselation. This is a slower method, but
     *            will handle laxer input polygon data.
     *
     * @return Geometry array.
     */
    GeometryArray buildGeometryArray(
        Point3f[] points,
        int[] stripCounts,
        int[] contour,
        Transform3D texTransform,
        int limit,
        boolean verifyPolygons)
    {
        GeometryInfo geometryInfo;
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            boolean triangles = (points.length % 3 == 0);
            if (triangles && stripCounts != null) {
                for (int i = 0; i < stripCounts.length; i++) {
                    if (stripCounts[i] != 3) {
                        triangles = false;
                        break;
                    }
                }
            }

            geometryInfo.reset(triangles ? GeometryInfo.TRIANGLE_ARRAY : GeometryInfo.POLYGON_ARRAY);

            geometryInfo.setCoordinates(points);
            if (!triangles) {
                geometryInfo.setStripCounts(stripCounts);
            }
            if (texTransform != null) {
                geometryInfo.setTextureCoordinateParams(1, 2);
                TexCoord2f[] data = null;
                // One texture coordinate per input point. The point is run through texTransform,
                // clamped to [0, 1] per axis, and its x and y become s and t. A point mapped to
                // (1.3, -0.2, 5) gets (1, 0), and z is discarded.
                data = new TexCoord2f[points.length];
                Point3f p = new Point3f();
                for (int i = 0; i < points.length; i++) {
                    p.set(points[i]);
                    texTransform.transform(p);
                    p.clamp(0.0f, 1.0f);
                    data[i] = new TexCoord2f(p.x, p.y);
                }
                geometryInfo.setTextureCoordinates(0, data);
            }
            if (contour != null) {
                if (!triangles) {
                    geometryInfo.setContourCounts(contour);
                }
            }
            // Normals are generated first. With verifyPolygons, repair runs on that result and
            // normals are generated again on the repaired data.
            normalGenerator.generateNormals(geometryInfo);
            if (verifyPolygons) {
                GeometryHelper.repair(geometryInfo);
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitLimitedGeometry(limit);
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Creates a half-space or the negative of such (if the path defines a negative half-space). The
     * plane of the half space will go through the path[0] point position with the orientation as
     * defined by the vector path[1] - path[0]. The result object will be the part of the half-space
     * that lies on the positive side of the plane (the side in the direction where the plane normal
     * vector points).
     *
     * @param outline
     * @param path
     *
     * @return GeometryArray
     */
    public GeometryArray createHalfspace(Point3d[] outline, Point3d[] path)
    {
        Point3f[] pathPoints = GeometryHelper.toPathPoints(path);
        Point3f[] ring = GeometryHelper.toPoint3fs(outline);

        // Check if outline is clockwise or counterclockwise. The direction is
        // determined as a right hand rule from normal and outline direction.
        boolean outlineDirectionIsUp = true;
        Vector3f normal = new Vector3f();
        // The outline is reversed when its polygon normal does not point along path[1] − path[0]
        // (dot ≤ 0). If no normal is found, or the path has fewer than two points, the outline is
        // used as given.
        boolean okNormal = GeomUtils.polygonNormal(ring, false, normal);
        if (okNormal && path.length >= 2) {

            Vector3f direction = new Vector3f();
            direction.sub(pathPoints[1], pathPoints[0]);

            float dot = normal.dot(direction);

            if (dot > 0.0f) {
                outlineDirectionIsUp = true;
            } else {
                outlineDirectionIsUp = false;
            }

        }
        int length = ring.length;
        Point3f[][] rings = new Point3f[2][length];
        for (int j = 0; j < length; j++) {
            int ind = j;
            if (!outlineDirectionIsUp) {
                ind = length - 1 - j;
            }

            // Move the given outline to the first path point
            rings[0][j] = ring[ind];
            // rings[0] reuses the point objects of ring and shifts them in place by path[0].
            // rings[1] gets copies, so shifting it by path[1] leaves the first ring in place.
            rings[1][j] = new Point3f(ring[ind]);
            rings[0][j].add(pathPoints[0]);
            rings[1][j].add(pathPoints[1]);
        }

        PolygonBuilder builder = new PolygonBuilder();
        // Both caps and the side quads give a closed prism between the two shifted outlines.
        addSideFaces(builder, rings, true, true, true, false);

        // Null when no ring was added.
        return toGeometryArray(builder);
    }

    /**
     * Builds a set of polygons from the given outlines and paths.
     *
     * @param outline
     * @param holes
     * @param path
     *
     * @return A set of polygons
     */
    private PolygonBuilder buildPolygonSet(Point3d[] outline, List<Point3d[]> holes, Point3d[] path)
    {
        Point3f[] pathPoints = GeometryHelper.toPathPoints(path);
        Point3f[] ring = GeometryHelper.toPoint3fs(outline);
        Point3f[][] innerRings = GeometryHelper.toPoint3fRings(holes);
        PolygonBuilder polygons = new PolygonBuilder();
        if (innerRings == null) {
            // no holes defined, extrude using all same outline
            addPolygonWithHoles(polygons, ring, null, pathPoints);
        } else {
            Plane plane;
            try {
                plane = new Plane(outline);
            } catch (IllegalArgumentException e) {
                // At the worst an arbitrary plane is placed at the outer ring first point,
                // perpendicular to the first path section.
                Vector3d normal = new Vector3d();
                normal.sub(path[1], path[0]);
                normal.normalize();
                plane = new Plane (normal, outline[0]);
            }
            // Holes that cross the outline boundary are cut away first, which may split the
            // outline into several outer rings. Each piece then keeps only the holes clipped to
            // it.
            Point3f[][] outerRings = subtractHoles(ring, innerRings);
            if (outerRings.length > 0) {
                for (int k = 0; k < outerRings.length; k++) {
                    // clipHoles may merge or drop holes. An empty result extrudes the piece
                    // without holes.
                    Point3f[][] realInnerRings = clipHoles(outerRings[k], innerRings);
                    // Project the 3D coordinates to one plane (to avoid accuracy errors).
                    if (!plane.isXYPlane()) {
                        Vector3f projectPlane = new Vector3f(0, 0, 1);
                        plane.projectToPlane(outerRings[k], projectPlane);
                        for (int i = 0; i < realInnerRings.length; i++) {
                            plane.projectToPlane(realInnerRings[i], projectPlane);
                        }
                    }
                    if (realInnerRings.length > 0) {
                        addPolygonWithHoles(polygons, outerRings[k], realInnerRings, pathPoints);
                    } else {
                        addPolygonWithHoles(polygons, outerRings[k], null, pathPoints);
                    }
                }
            }
        }
        return polygons;
    }

    /**
     * Generate an extrusion of given polygon(s) along a path.
     *
     * @param outline The outer ring of the polygon to extrude
     * @param holes A list of Point3d arrays, optional list of inner rings
     * @param path The path on which the outlines are extruded
     * @param outVertices The vertices of the extrusion
     * @param outStripCounts The strip counts of the extrusion
     * @param outContourCounts The contour counts of the extrusion
     */
    public void createExtrusion(Point3d[] outline, List<Point3d[]> holes, Point3d[] path,
                                ArrayList<Point3f> outVertices, ArrayList<Integer> outStripCounts,
                                ArrayList<Integer> outContourCounts)
    {
        PolygonBuilder polygons = buildPolygonSet(outline, holes, path);
        // Extract results.
        Point3f[] coords = polygons.getCoordinates();
        for (int i = 0; i < coords.length; i++) {
            outVertices.add(coords[i]);
        }
        int[] strips;
        int[] contours;
        strips = polygons.getStripCounts();
        for (int i = 0; i < strips.length; i++) {
            outStripCounts.add(new Integer( strips[i] ));
        }
        contours = polygons.getContourCounts();
        for (int i = 0; i < contours.length; i++) {
            outContourCounts.add(new Integer( contours[i]));
        }
    }

    /**
     * Creates a GeometryArray using a profile drawn along a path.
     *
     * @param outline The outer ring of the polygon to extrude
     * @param holes The optional inner ring or list of inner rings
     * @param path The path on which the outer ring is extruded
     *
     * @return GeometryArray
     */
    public GeometryArray createExtrusion(Point3d[] outline, Object holes, Point3d[] path)
    {
        List<Point3d[]> innerRings = null;
        if (holes instanceof Point3d[]) {
            // A single hole array is wrapped in a list. Any other type, including null, means no
            // holes.
            innerRings = Arrays.asList(new Point3d[][] { (Point3d[]) holes });
        } else if (holes instanceof List) {
            innerRings = (List)holes;
        }

        PolygonBuilder builder = buildPolygonSet(outline, innerRings, path);
        // Polygon verification is on only when there are holes and Triangulation chooses the
        // Java3D method for this outline and hole count. Otherwise the caps were already
        // triangulated in addPolygonWithHoles.
        boolean usesJava3dTriangulation = innerRings != null
            && Triangulation.usesJava3dTriangulation(outline.length, innerRings.size());
        return toGeometryArrayChecked(builder, usesJava3dTriangulation);
    }


    /* ----------------------------------------------------------------------*/


    /**
     * Fill a polygon with holes to a polygon builder
     *
     * @param builder
     * @param ring
     * @param innerRings
     * @param pathPoints
     */
    private void addPolygonWithHoles(PolygonBuilder builder, Point3f[] ring, Point3f[][] innerRings, Point3f[] pathPoints)
    {
        // Create rings in every point in the path
        Point3f[][] rings = extrudeRings(ring, pathPoints);

        // Define end caps and outer sides
        if (innerRings == null) {
            // Without holes, both caps and the outer sides come from the extruded outline rings.
            addSideFaces(builder, rings, true, true, true, false);
        } else {
            // Define outer sides
            addSideFaces(builder, rings, false, false, true, false);

            Point3f[][] repeatedBottomRings = new Point3f[innerRings.length][];
            Point3f[][] repeatedTopRings = new Point3f[innerRings.length][];

            // Create inner walls. Inner side faces are reversed.
            for (int i = 0; i < innerRings.length; i++) {
                // Hole walls are extruded along the same path and added reversed relative to the
                // outer walls. Their first and last rings become the holes of the bottom and top
                // caps.
                Point3f[][] innerPolygonRings = extrudeRings(innerRings[i], pathPoints);
                repeatedBottomRings[i] = innerPolygonRings[0];
                repeatedTopRings[i] = innerPolygonRings[innerPolygonRings.length - 1];
                addSideFaces(builder, innerPolygonRings, false, false, true, true);
            }

            int innerRingCount = Math.max(repeatedBottomRings.length, repeatedTopRings.length);
            // Caps are triangulated here unless Triangulation would use the Java3D method. In that
            // case they are added as rings with holes and tessellated when the geometry array is
            // built.
            if (innerRingCount > 0
                && !Triangulation.usesJava3dTriangulation(rings[0].length, innerRingCount))
            {
                addTriangulatedFace(builder, repeatedBottomRings, rings[0], true);
                addTriangulatedFace(builder, repeatedTopRings, rings[rings.length - 1], false);
            } else {
                PolygonRing polygonBottomRings = new PolygonRing(rings[0], repeatedBottomRings, true);
                PolygonRing polygonTopRings = new PolygonRing(rings[rings.length - 1], repeatedTopRings, false);

                builder.addRing(polygonBottomRings);
                builder.addRing(polygonTopRings);
            }
        }
    }

    /**
     * Triangulates a face with holes and adds each triangle to the builder.
     */
    private void addTriangulatedFace(
        PolygonBuilder builder,
        Point3f[][] holes,
        Point3f[] points,
        boolean flip)
    {
        List pointList = GeomUtils.toVec3ListF(Arrays.asList(points));
        List holeList = Stream.of(holes)
            .map(hole -> GeomUtils.toVec3ListF(Arrays.asList(hole)))
            .collect(Collectors.toList());

        List<MTriangle3d> triangles = (List<MTriangle3d>) Triangulation.INSTANCE.triangulate(pointList, holeList);
        for (MTriangle3d triangle : triangles) {
            Point3f p3 = new Point3f(
                (float)triangle.getFirstPoint().getX(),
                (float)triangle.getFirstPoint().getY(),
                (float)triangle.getFirstPoint().getZ());
            Point3f p2 = new Point3f(
                (float)triangle.getSecondPoint().getX(),
                (float)triangle.getSecondPoint().getY(),
                (float)triangle.getSecondPoint().getZ());
            Point3f p1 = new Point3f(
                (float)triangle.getThirdPoint().getX(),
                (float)triangle.getThirdPoint().getY(),
                (float)triangle.getThirdPoint().getZ());
            // Vertices are stored third, second, first, which reverses the triangulator's winding.
            // flip reverses them once more, so the bottom cap keeps the triangulator's order and
            // the top cap gets the opposite. Coordinates are narrowed from double to float.
            Point3f[] trianglePoints = new Point3f[] { p3, p2, p1 };
            PolygonRing polygon = new PolygonRing(trianglePoints, null, flip);
            builder.addRing(polygon);
        }
    }

    /**
     * Returns true, if the path is a single segment from (0,0,0) along the z axis.
     */
    private boolean isAxisSegment(Point3f[] path)
    {
        // path[1].z is not tested, so any segment from the origin along the z axis matches, in
        // either direction or of zero length.
        return (path.length == 2
                && path[0].x == 0
                && path[0].y == 0
                && path[0].z == 0
                && path[1].x == 0
                && path[1].y == 0);
    }

    /**
     * Check if ring is given in counter clockwise direction.
     *
     * @param   points Outer or inner ring
     * @return  True if points are given in counter clockwise direction
     */
    private boolean isCounterClockwise( Point3f[] points )
    {
        // Shoelace sum in the XY plane only, equal to twice the signed area; z is ignored. The
        // square (0,0), (1,0), (1,1), (0,1) gives 0 + 1 + 1 + 0 = 2 > 0, so it counts as
        // counter-clockwise. Zero area, as for collinear points, counts as clockwise.
        float dir = 0 ;
        int n = points.length;
        for (int i = 0; i < n; i++) {
            int k = (i+1) % n;
            dir += points[i].x*points[k].y - points[k].x*points[i].y;
        }
        return dir > 0;
    }

    /**
     * Extrudes a ring along the path points given.
     * The source ring does not have to lie at the origin.
     *
     * @param   points Outer ring of the polygon to extrude
     * @param   path Path points
     * @return  Points in every ring of the detail
     */
    private Point3f[][] extrudeRings(Point3f[] points, Point3f[] path)
    {
        // Rings are always written counter-clockwise: clockwise input is read backwards.
        boolean counterclockwise = isCounterClockwise(points);
        int pointCount = points.length;
        int pathCount = path.length;
        // One ring per path point, each with the same point count, so side quads can pair point i
        // of neighbouring rings.
        Point3f[][] extrudedRings = new Point3f[pathCount][pointCount];

        if (isAxisSegment(path)) {
            int i = 0;
            for (i = 0; i < pointCount; i++) {
                // fill in points
                int ind = i;
                if (!counterclockwise) {
                    ind = pointCount - 1 - i;
                }

                // In this shortcut, the first ring is the input points themselves, not copies. The
                // second ring holds copies shifted by path[1], and no rotation is applied.
                extrudedRings[0][i] = points[ind];
                extrudedRings[1][i] = new Point3f(points[ind]);
                extrudedRings[1][i].add(path[1]);
            }
            return extrudedRings; // EARLY RETURN
        }

        for (int j = 0; j < pathCount; j++) {
            int i = 0;
            for (i = 0; i < pointCount; i++) {
                // fill in points
                int ind = i;
                if (!counterclockwise) {
                    ind = pointCount - 1 - i;
                }
                if (j == 0) {
                    // Ring 0 shares the input point objects, so the transforms below move them
                    // too. Later rings are copies.
                    extrudedRings[j][i] = points[ind];
                } else {
                    extrudedRings[j][i] = new Point3f(points[ind]);
                }
            }
        }

        // Two-point path not along z: the ring is rotated from the z direction onto the segment
        // direction and then moved to each path point.
        if (path.length == 2) {
            Transform3D transf = new Transform3D();
            Transform3D r = new Transform3D();
            AxisAngle4f axis = new AxisAngle4f();
            Vector3f oldPathDir = new Vector3f(0, 0, 1);
            Vector3f pathDir = new Vector3f();
            Vector3f normalDir = new Vector3f();

            for (int j = 0; j < pathCount; j++) {
                boolean skip = false;

                // find if path goes up
                if (j != pathCount - 1) {
                    pathDir.sub(path[j + 1], path[j]);
                    pathDir.normalize();

                    if (j > 0) {
                        oldPathDir.sub(path[j], path[j - 1]);
                        oldPathDir.normalize();
                    }
                    // normalDir = oldPathDir × pathDir, so rotating by the angle between them
                    // turns +z onto pathDir. For a path along +x the axis is +y and the angle 90°.
                    normalDir.cross(pathDir, oldPathDir);
                    normalDir.normalize();
                    normalDir.negate();
                    float val = (float) Math.acos(pathDir.dot(oldPathDir)); // radians

                    if (Math.abs(val) > 0.001f) {
                        axis.set(normalDir, val);
                    }

                    // When the segment is parallel or opposite to z, the cross product is zero and
                    // normalising it gives NaN. Angles below 0.0001 rad are skipped as well. In
                    // both cases the ring is only translated.
                    if (Float.isNaN(normalDir.x) || Math.abs(val) < 0.0001f || Float.isNaN(axis.x)) {
                        skip = true;
                    }
                } else {
                    // The last ring reuses the rotation accumulated for the first ring, so both
                    // rings stay parallel.
                    skip = true;
                }
                if (!skip) {
                    r.setRotation(axis);
                    transf.mul(r, transf);
                }

                for (int i = 0; i < pointCount; i++) {
                    transf.transform(extrudedRings[j][i]);
                    // Rotation is about the origin, applied before the ring is moved to path[j].
                    extrudedRings[j][i].add(path[j]);
                }

            }
            return extrudedRings; // EARLY RETURN
        }

        // A path whose last point lies within 0.01 of the first counts as closed. The first and
        // last rings are then placed with the same direction, combinedDir.
        boolean isClosed = path[0].epsilonEquals(path[pathCount - 1], 0.01f);

        Vector3f previousNormal = new Vector3f();
        Vector3f nextNormal = new Vector3f();
        Vector3f currentNormal = new Vector3f();
        Vector3f combinedNormal = new Vector3f();
        Vector3f combinedDir = new Vector3f();
        Vector3f crossDir = new Vector3f();

        if (isClosed) {
            // For a closed path, the start is treated as a joint between the last and first
            // segments. path[pathCount − 2] is used because the last point repeats the first.
            previousNormal.sub(path[0], path[pathCount - 2]);
            previousNormal.normalize();
            combinedDir.set(previousNormal);
            nextNormal.sub(path[0], path[1]);
            nextNormal.normalize();
            combinedNormal.add(previousNormal, nextNormal);
            float len = combinedNormal.length();
            // When the two directions nearly cancel (len ≤ 0.01), the path is straight here and
            // the first ring stays perpendicular to the first segment.
            if (len > 0.01) {
                combinedNormal.scale(1.0f / len);
                crossDir.cross(previousNormal, nextNormal);
                crossDir.normalize();
                combinedDir.cross(combinedNormal, crossDir);
            }
        } else {
            combinedDir.sub(path[1], path[0]);
        }
        combinedDir.normalize();

        Transform3D trans = SolidOps.createTransform(new Point3d(path[0]), new Point3d(combinedDir));
        for (int i = 0; i < extrudedRings[0].length; i++) {
            Point3f pt = extrudedRings[0][i];
            trans.transform(pt);
        }

        for (int j = 1; j < pathCount; j++) {
            // Get normal between new and previous path section, something like:
            //            \    or                 /
            //              \                   /
            //  ------------ -------     --------------

            previousNormal.sub(path[j], path[j - 1]);
            previousNormal.normalize();
            currentNormal.set(previousNormal);

            if (j < pathCount - 1) {
                nextNormal.sub(path[j], path[j + 1]);
                nextNormal.normalize();
                // currentNormal becomes the normal of the plane bisecting the joint. For incoming
                // (1,0,0) and outgoing (0,1,0): nextNormal = (0,-1,0), combinedNormal ≈
                // (0.707,-0.707,0), crossDir = (0,0,-1), and currentNormal ≈ (0.707,0.707,0), the
                // 45° mitre.
                combinedNormal.add(previousNormal, nextNormal);
                float len = combinedNormal.length();
                // A straight joint keeps the plane perpendicular to the incoming segment.
                if (len > 0.01) {
                    combinedNormal.scale(1.0f / len);
                    crossDir.cross(previousNormal, nextNormal);
                    crossDir.normalize();
                    currentNormal.cross(combinedNormal, crossDir);
                }
            } else if (isClosed) {
                // The last ring of a closed path uses the same direction as the first ring.
                currentNormal.set(combinedDir);
            }
            currentNormal.normalize();

            // If the angle is so small that rotating the ring would result in unnatural shape, then it is better to
            // "fake" the direction.
            boolean fakeIt = false;

            float dot = previousNormal.dot(currentNormal);
            // The direction is faked when the mitre plane is almost parallel to the incoming
            // segment (|cos| < 0.05, about 87° or more) and the path turns back by more than 90°.
            if ((Math.abs(dot) < 0.05) && (previousNormal.dot(nextNormal) > 0)) {
                fakeIt = true;
            }

            // Move previous path section points to lie on the plane defined by currentNormal
            for (int i = 0; i < extrudedRings[j].length; i++) {
                if (fakeIt) {
                    float len = path[j - 1].distance(path[j]);
                    // In a faked ring, each point of the previous ring moves the full segment
                    // length along the segment and is stored in reverse index order.
                    extrudedRings[j][extrudedRings[j].length - i - 1].scaleAdd(len, previousNormal, extrudedRings[j - 1][i]);
                } else {
                    // Each previous-ring point slides along the incoming segment until it lies on
                    // the plane through path[j] with normal currentNormal, so joints are mitred.
                    float dist = GeomUtils.pointPlaneProjectedDistanceSigned(extrudedRings[j - 1][i], previousNormal, path[j], currentNormal);
                    extrudedRings[j][i].scaleAdd(dist , previousNormal, extrudedRings[j - 1][i]);
                }
            }
        }

        return extrudedRings;
    }

    private void addSideFaces(
        PolygonBuilder builder,
        Point3f[][] rings,
        boolean addBottomCap,
        boolean addTopCap,
        boolean addSides,
        boolean innerSides)
    {
        // With fewer than two rings nothing is added, not even caps.
        if (rings.length < 2) {
            return; // EARLY RETURN
        }

        if (addSides) {
            int pathPositions = rings[0].length;
            // n points per ring and m rings give n × (m − 1) quads, with the last point joined
            // back to point 0. A square outline on a two-point path gives 4 side quads.
            for (int j = 0; j < (rings.length - 1); j++) {
                for (int i = 0; i < pathPositions; i++) {
                    int next = i + 1;
                    if (next == pathPositions) {
                        next = 0;
                    }

                    // Sides are quadrilaterals
                    Point3f[] sidePoints = new Point3f[4];
                    sidePoints[0] = rings[j][i];
                    sidePoints[1] = rings[j][next];
                    sidePoints[2] = rings[j + 1][next];
                    sidePoints[3] = rings[j + 1][i];

                    // innerSides reverses each quad, so hole walls face opposite to outer walls.
                    PolygonRing face = new PolygonRing(sidePoints, null, innerSides);
                    builder.addRing(face);
                }
            }
        }

        if (addBottomCap) {
            // Bottom is first ring and reversed so that it is seen outside.
            PolygonRing bottomFace = new PolygonRing(rings[0], null, true);
            builder.addRing(bottomFace);
        }

        if (addTopCap) {
            // Top ring, not reversed
            PolygonRing topFace = new PolygonRing(rings[rings.length - 1], null, false);
            builder.addRing(topFace);
        }
    }

    /**
     * Subtract holes from an outline.
     *
     * @param outline
     * @param holes
     *
     * @return The resulting outlines.
     */
    private Point3f[][] subtractHoles(Point3f[] outline, Point3f[][] holes)
    {
        // When no hole crosses the outline boundary, the outline is returned unchanged as one
        // piece. The subtraction uses x and y only, so its rings have z = 0.
        if (holesOverlapOutline(outline, holes)) {
            // We use simple AWT area calculation to support any
            // outline (any number of inner holes, overlapping holes, holes over outline boundaries).
            Area profileMask = toAwtArea(outline);
            for (int i = 0; i < holes.length; i++) {
                profileMask.subtract(toAwtArea(holes[i]));
            }

            if (profileMask.isEmpty()) {
                // Nothing left, just return what was given originally.
                return new Point3f[][] { outline };
            }
            // The outline area may consist of several pieces
            return areaToRings(profileMask);
        }
        return new Point3f[][] { outline };
    }

    /**
     * Checks if any holes overlap with the outline of a polygon.
     *
     * @param outline The outline of the extrude to check
     * @param holes An array containing all holes in the extrude
     *
     * @return true If any hole overlaps with the outline
     */
    private boolean holesOverlapOutline(Point3f[] outline, Point3f[][] holes)
    {
        Polygon3d outlinePolygon = Polygon3d
            .create(GeomUtils.toVec3ListF(Arrays.asList(outline)));
        List<Polygon3d> holePolygons = Stream.of(holes)
            .map(hole -> Polygon3d.create(GeomUtils.toVec3ListF(Arrays.asList(hole))))
            .collect(Collectors.toList());
        return holePolygons.stream().anyMatch(holePoly -> {
            return holePoly.edgesIntersect(outlinePolygon);
        });
    }

    /**
     * Clips the holes to the outline if any of the holes is outside the outline or if any of the
     * holes intersect.
     */
    private Point3f[][] clipHoles(Point3f[] outline, Point3f[][] holes)
    {
        // Holes that lie fully inside the outline and do not intersect each other are returned
        // unchanged and keep their z.
        if (!hasHoleOutsideOutline(outline, holes) && !hasSelfIntersection(holes)) {
            return holes; // EARLY RETURN
        }

        // Some holes penetrate the outline, clip holes out of outline (profile mask)
        Area profileMask = toAwtArea(outline);
        Area holeAreas = new Area();
        for (int i = 0; i < holes.length; i++) {
            holeAreas.add(toAwtArea(holes[i]));
        }
        // Holes are merged and then cut to the outline. The returned rings are the merged hole
        // pieces, not the remaining solid.
        holeAreas.intersect(profileMask);
        profileMask.subtract(holeAreas);

        if (profileMask.isEmpty()) {
            // Holes cover the whole outline, no holes are returned.
            return new Point3f[0][];
        }

        // The hole area may consist of several pieces
        return areaToRings(holeAreas);
    }

    /**
     * Return true if any of the holes intersect each other
     */
    private boolean hasSelfIntersection(Point3f[][] holes) {
        List<Polygon3d> holePolygons = Stream.of(holes).map(
                hole -> Polygon3d.create(GeomUtils.toVec3ListF(Arrays.asList(hole))))
                .collect(Collectors.toList());
        return holePolygons.stream().anyMatch(holePoly -> {
            return holePolygons.stream().anyMatch(holePoly2 -> {
                // Every ordered pair is tested, so each pair is tested twice. A hole is never
                // compared with itself (reference check).
                return holePoly2 != holePoly && holePoly2.edgesIntersect(holePoly);
            });
        });
    }

    /**
     * Returns true if any of the holes is not contained in the outline
     */
    private boolean hasHoleOutsideOutline(Point3f[] outline,
            Point3f[][] holes) {
        List outlinePoly = GeomUtils
                .toVec3ListF(Arrays.asList(outline));

        for (Point3f[] holeArray : holes) {
            List holePoly = GeomUtils.toVec3ListF(Arrays
                    .asList(holeArray));
            Polygon3d polygon = Polygon3d.create(holePoly);
            Polygon3d polygonPoly = Polygon3d.create(outlinePoly);
            // A hole counts as outside when the outline polygon does not contain it.
            if (!polygonPoly.contains(polygon)) {
                return true;
            }
        }
        return false;
    }

    private Area toAwtArea(Point3f[] ring)
    {
        // Only x and y are used. The ring needs at least one point. The path is closed explicitly,
        // so no repeated last point is needed.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, ring.length);
        path.moveTo(ring[0].x, ring[0].y);
        for (int i = 1; i < ring.length; i++) {
            path.lineTo(ring[i].x, ring[i].y);
        }
        path.closePath();
        return new Area(path);
    }

    /**
     * Gets an array of all rings in the geometry area.
     *
     * Note that after union, boolean subtract, intersect operations care needs to be taken when
     * converting to Java3D geometry array, as the directions of the area outlines are unknown.
     * Only rings that are not counter clockwise are returned.
     *
     * @param area
     *
     * @return area rings containing all rings in the area
     */
    private Point3f[][] areaToRings(Area area){
        ArrayList<Point3f[]> iRings = new ArrayList<Point3f[]>();
        ArrayList<Point3f> iRing = new ArrayList<Point3f>();


        float[] coords = new float[6];
        PathIterator pathIterator = area.getPathIterator(null);
        int type;
        while(!pathIterator.isDone()) {
            type = pathIterator.currentSegment(coords);
            switch(type) {
                case PathIterator.SEG_MOVETO:
                    iRing.add(new Point3f(coords[0], coords[1], 0));
                    break;
                // Curve segments are skipped; areas built by toAwtArea have straight edges only.
                case PathIterator.SEG_CUBICTO:
                case PathIterator.SEG_QUADTO:
                    break;
                case PathIterator.SEG_LINETO:
                    iRing.add(new Point3f(coords[0], coords[1], 0));
                    break;
                case PathIterator.SEG_CLOSE:
                    // A ring is emitted only at SEG_CLOSE. A last point within 0.001 of the first
                    // is dropped, rings with fewer than three points are discarded, and
                    // counter-clockwise rings are skipped. All points get z = 0.
                    if (iRing.size() > 0) {
                        // Close outline by checking end point and first point
                        if (iRing.get(0).epsilonEquals(iRing.get(iRing.size()-1), 0.001f) ) {
                            iRing.remove(iRing.size()-1);
                        }
                        if (iRing.size() > 2) {
                            // Save the ring if something left. Skip counter clockwise rings.
                            Point3f[] ringAsArray = iRing.toArray(new Point3f[iRing.size()]);
                            if (!isCounterClockwise(ringAsArray)) {
                                iRings.add(ringAsArray);
                            }
                        }
                        iRing.clear();
                    }
                    break;
            }
            pathIterator.next();
        }
        return iRings.toArray(new Point3f[iRings.size()][]);
    }

    /* ---------------------------------- */

    /**
     * Finds the outline edges of the triangles that do not face strongly along the up direction.
     * Edges shared by two such triangles with the same normal are removed.
     *
     * @param iterator Triangle iterator to process.
     * @param upDir    Up direction vector.
     *
     * @return Outline edges as point pairs, or null if none were found.
     */
    public static Point3d[] findOutlines(TriangleIterator iterator, javax.vecmath.Vector3d upDir)
    {
        final int DEFAULT_OUTLINE_CAPACITY = 101;

        HashSet<EdgeKey> edges = new HashSet<EdgeKey>(DEFAULT_OUTLINE_CAPACITY);

        // Scratch objects
        Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
        Vector3d sideA = new Vector3d();
        Vector3d sideB = new Vector3d();
        Vector3d triangleNormal = new Vector3d();
        EdgeKey edge = new EdgeKey();

        while (iterator.hasNext()) {
            iterator.next(a, b, c);
            sideA.sub(b, a);
            sideB.sub(c, a);
            // (c − a) × (b − a) is the negative of (b − a) × (c − a), so the normal points
            // opposite to the right-hand normal of a, b, c.
            triangleNormal.cross(sideB, sideA);

            double areaTwice = triangleNormal.lengthSquared();
            // areaTwice is the squared cross product length, (2 × area)². Only values above 1.0
            // pass, which also keeps the scaling below from dividing by zero. A right triangle
            // with legs 1 and 1 gives exactly 1.0 and is skipped.
            if (areaTwice > 1.0) {
                triangleNormal.scale(1.0f / (float) Math.sqrt(areaTwice));

                // Only accept triangles not facing strongly up or down
                if (Math.abs(upDir.dot(triangleNormal)) < 0.9) {
                    // Reached only when |up · normal| < 0.9, so triangles within about 25.8° (acos
                    // 0.9) of facing straight up or down add no edges.
                    edge.setEdge(triangleNormal, a, b);
                    // Each edge is toggled. An edge seen a second time with a matching normal is
                    // removed, so edges shared by two coplanar neighbours cancel and only boundary
                    // and crease edges stay. The scratch key is copied before it is added because
                    // it is overwritten for the next edge.
                    if (!edges.remove(edge)) {
                        edges.add(new EdgeKey(edge));
                    }
                    edge.setEdge(triangleNormal, b, c);
                    if (!edges.remove(edge)) {
                        edges.add(new EdgeKey(edge));
                    }
                    edge.setEdge(triangleNormal, c, a);
                    if (!edges.remove(edge)) {
                        edges.add(new EdgeKey(edge));
                    }
                }
            }
        }
        Point3d[] outlines = null;

        if (!edges.isEmpty()) {
            int n = edges.size();
            int k = 0;
            // Two points per remaining edge, in HashSet iteration order. Null rather than an empty
            // array means no edge remained.
            outlines = new Point3d[n*2];
            for (EdgeKey key: edges) {
                outlines[k++] = key.firstPoint;
                outlines[k++] = key.secondPoint;
            }
        }

        return outlines;
    }
    
    /**
     * Finds the outline edges of the triangles that have a near right angle. Only the edges
     * adjacent to the right angle are taken. Edges shared by two such triangles with the same
     * normal are removed.
     *
     * @param iterator Triangle iterator to process.
     *
     * @return Outline edges as point pairs, or null if none were found.
     */
    public static Point3d[] findOutlines(TriangleIterator iterator)
    {
        final int DEFAULT_OUTLINE_CAPACITY = 101;

        HashSet<EdgeKey> edges = new HashSet<EdgeKey>(DEFAULT_OUTLINE_CAPACITY);

        // Scratch objects
        Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
        Vector3d ab = new Vector3d();
        Vector3d ac = new Vector3d();
        Vector3d bc = new Vector3d();
        Vector3d triangleNormal = new Vector3d();
        EdgeKey edge = new EdgeKey();

        while (iterator.hasNext()) {
            iterator.next(a, b, c);
            ab.sub(b, a);
            ac.sub(c, a);
            bc.sub(c, b);
            final double EPSILON_SAME_ANGLES = 0.1;
            // Dot products of the unnormalised edges are compared with an absolute 0.1, so the
            // test depends on edge length: with legs 10 and 10 the cosine must be below 0.001.
            // ab·ac tests the corner at a, ab·bc the corner at b, and ac·bc the corner at c. The
            // chained conditionals flag at most one corner, the first found in the order a, b, c.
            boolean noSharpABAngle = Math.abs(ab.dot(ac)) < EPSILON_SAME_ANGLES;
            boolean noSharpBCAngle = noSharpABAngle ? false : Math.abs(ab.dot(bc)) < EPSILON_SAME_ANGLES;
            boolean noSharpCAAngle = noSharpABAngle || noSharpBCAngle ? false :
                Math.abs(ac.dot(bc)) < EPSILON_SAME_ANGLES;


            if (noSharpABAngle || noSharpBCAngle || noSharpCAAngle) {
                // Same cross order as in the up-direction variant, so both give a triangle the
                // same normal sign.
                triangleNormal.cross(ac, ab);
                double areaTwice = triangleNormal.lengthSquared();
                if (areaTwice > 1.0) {
                    triangleNormal.scale(1.0f / (float) Math.sqrt(areaTwice));

                    // Only the two edges next to the flagged corner are added: corner a gives ab
                    // and ca, corner b gives ab and bc, corner c gives bc and ca. The third edge
                    // of the triangle is never added.
                    if (noSharpABAngle || noSharpBCAngle) {
                        edge.setEdge(triangleNormal, a, b);
                        if (!edges.remove(edge)) {
                            edges.add(new EdgeKey(edge));
                        }
                    }
                    if (noSharpBCAngle || noSharpCAAngle) {
                        edge.setEdge(triangleNormal, b, c);
                        if (!edges.remove(edge)) {
                            edges.add(new EdgeKey(edge));
                        }
                    }
                    if (noSharpCAAngle || noSharpABAngle) {
                        edge.setEdge(triangleNormal, c, a);
                        if (!edges.remove(edge)) {
                            edges.add(new EdgeKey(edge));
                        }
                    }
                }
            }
        }
        Point3d[] outlines = null;

        if (!edges.isEmpty()) {
            int n = edges.size();
            int k = 0;
            outlines = new Point3d[n*2];
            for (EdgeKey key: edges) {
                outlines[k++] = key.firstPoint;
                outlines[k++] = key.secondPoint;
            }
        }

        return outlines;
    }

    /* ---------------------------------- */

    /**
     * Keeps only the largest (by area) triangles in the triangle array.
     * <p>
     * If <code>truncate</code> is set to <code>true</code>, the triangle array is truncated to
     * only contain <code>limit</code> vertices.
     * 
     * @param triangleArray The triangle array to process
     * @param limit The maximum number of triangle vertices to keep, must be a multiple of three
     * @param truncate A flag to indicate if the triangle array should be truncated or not.
     */
    private void keepLargestTriangles(TriangleArray triangleArray, int limit, boolean truncate)
    {
        int triangleLimit = limit / 3;
        TriangleIterator triangleIterator = new Java3dTriangleIterator(triangleArray, null);
        TriangleAreaKey[] triangleAreaKeys = new TriangleAreaKey[triangleIterator.size()];

        int index = 0;
        while (triangleIterator.hasNext()) {
            // Each key consumes one triangle from the iterator, so key k describes triangle number
            // k.
            triangleAreaKeys[index] = new TriangleAreaKey(triangleIterator, index);
            index++;
        }

        // Find the largest by area 2
        Utils.nthElement(triangleAreaKeys,
                         0,
                         triangleLimit,
                         triangleAreaKeys.length,
                         TriangleAreaKey.areaComparator);

        // Get array data
        Point3f[] verticesPoint3f = scratchGeometryInfo.getCoordinates();
        Vector3f[] normalVector3f = scratchGeometryInfo.getNormals();

        // Make geometry info from point3f array
        if (verticesPoint3f != null) {
            // Allocate new vertices array
            Point3f[] verticesNew = new Point3f[(truncate ? limit : verticesPoint3f.length)];
            // With truncate, only the first triangleLimit keys are copied, which nthElement has
            // filled with the largest triangles, and the array has exactly limit slots. Without
            // truncate, every triangle is copied, with the largest group first. Limit 300 keeps
            // 100 triangles and 300 vertices. A limit that is not a multiple of three leaves
            // trailing slots null.
            int verticesCount = (truncate ? triangleLimit : triangleAreaKeys.length);

            // Store new vertices
            int indexNew = 0;
            int i = 0;
            for (int k = 0; k < verticesCount; k++) {
                // Triangle k of the iterator is taken as vertices 3k to 3k+2 of the scratch
                // coordinates, so the emitted TriangleArray must keep the vertex order of
                // scratchGeometryInfo.
                i = triangleAreaKeys[k].triangleIndex * 3;
                verticesNew[indexNew++] = verticesPoint3f[i++];
                verticesNew[indexNew++] = verticesPoint3f[i++];
                verticesNew[indexNew++] = verticesPoint3f[i];
            }
            scratchGeometryInfo.setCoordinates(verticesNew);
        }

        // Make geometry info from vector3f array
        if (normalVector3f != null) {
            int verticesCount = (truncate ? triangleLimit : triangleAreaKeys.length);

            // Allocate new normal vectors array
            Vector3f[] normalsNew = new Vector3f[(truncate ? limit : normalVector3f.length)];

            // Store new normal vectors
            int indexNew = 0;
            int i = 0;
            for (int k = 0; k < verticesCount; k++) {
                i = triangleAreaKeys[k].triangleIndex * 3;
                normalsNew[indexNew++] = normalVector3f[i++];
                normalsNew[indexNew++] = normalVector3f[i++];
                normalsNew[indexNew++] = normalVector3f[i];
            }
            scratchGeometryInfo.setNormals(normalsNew);
        }
    }

    /**
     * Create a GeometryArray from a triangle array.
     * <p>
     * If <code>textureTransform</code> is not <code>null</code>, texture coordinate set 0 will be
     * set up.
     *
     * @param coordinates The vertex coordinates (x, y, z) of the triangles
     * @param textureTransform The optional transform to create texture coordinate set 0
     *
     * @return triangles The triangle array containing the coordinates (and texture coordinates)
     */
    public GeometryArray createGeometryArray(float[] coordinates, int[] stripCounts,
                                             int[] contour, Transform3D textureTransform)
    {
        return createGeometryArray(coordinates, stripCounts, contour,
                                   textureTransform, Integer.MAX_VALUE);
    }

    /**
     * Create a GeometryArray from a triangle array.
     * 
     * @param coordinates The vertex coordinates of the triangles
     * @param textureTransform The optional transform to create texture coordinate set 0
     * @param limit The maximum number of triangle vertices to keep, must be a multiple of three
     *
     * @return triangles The triangle array containing the coordinates (and texture coordinates)
     */
    public GeometryArray createGeometryArray(float[] coordinates, int[] stripCounts,
                                             int[] contour, Transform3D textureTransform, int limit)
    {
        return createGeometryArray(coordinates, null, stripCounts, contour, textureTransform, limit);
    }

    /**
     * Create a GeometryArray from a triangle array with color data.
     * <p>
     * If <code>textureTransform</code> is not <code>null</code>, texture coordinate set 0 will be
     * set up.
     *
     * @param coordinates The vertex coordinates (x, y, z) of the triangles
     * @param textureTransform The optional transform to create texture coordinate set 0
     *
     * @return triangles The triangle array containing the coordinates (and texture coordinates)
     */
    public GeometryArray createGeometryArray(float[] coordinates, float[] colors, int[] stripCounts,
        int[] contour, Transform3D textureTransform, int limit)
    {
        GeometryInfo geometryInfo = null;
        synchronized (scratchGeometryInfo) {
            geometryInfo = scratchGeometryInfo;
            // The input is flat floats, so one triangle takes 3 vertices × 3 components. 18 floats
            // with strips {3, 3} form a triangle array. 12 floats (4 vertices) are always
            // polygons.
            boolean isTriangleArray = (coordinates.length % (3 * 3) == 0);
            if (isTriangleArray && stripCounts != null) {
                for (int i = 0; i < stripCounts.length; i++) {
                    if (stripCounts[i] != 3) {
                        isTriangleArray = false;
                        break;
                    }
                }
            }

            geometryInfo.reset(isTriangleArray ? GeometryInfo.TRIANGLE_ARRAY
                : GeometryInfo.POLYGON_ARRAY);

            geometryInfo.setCoordinates(coordinates);
            if (colors != null) {
                int vertexCount = coordinates.length / 3;
                int colorCount = colors.length / 4;
                // Colours are RGBA, four floats per vertex, and are set only when their count
                // matches the vertex count. For example, 12 coordinate floats need exactly 16
                // colour floats; otherwise colours are left out.
                if (colorCount == vertexCount) {
                    geometryInfo.setColors4(colors);
                }
            }
            if (!isTriangleArray) {
                geometryInfo.setStripCounts(stripCounts);
            }
            if (textureTransform != null) {
                geometryInfo.setTextureCoordinateParams(1, 2);
                TexCoord2f[] data = null;
                data = new TexCoord2f[coordinates.length / 3];
                Point3f point = new Point3f();
                int index = 0;
                for (int i = 0; i < data.length; i++) {
                    // Three floats per vertex, mapped the same way as in buildGeometryArray.
                    point.set(coordinates[index++], coordinates[index++], coordinates[index++]);
                    textureTransform.transform(point);
                    point.clamp(0.0f, 1.0f);
                    data[i] = new TexCoord2f(point.x, point.y);
                }
                geometryInfo.setTextureCoordinates(0, data);
            }
            if (contour != null) {
                if (!isTriangleArray) {
                    geometryInfo.setContourCounts(contour);
                }
            }
            normalGenerator.generateNormals(geometryInfo);
            // Here repair depends on GeometryHelper.needsRepair, checked on the data after the
            // first normal generation.
            if (GeometryHelper.needsRepair(geometryInfo)) {
                GeometryHelper.repair(geometryInfo);
                normalGenerator.generateNormals(geometryInfo);
            }
            GeometryArray geometryArray = emitLimitedGeometry(limit);
            geometryInfo.reset(GeometryInfo.TRIANGLE_ARRAY);
            return geometryArray;
        }
    }

    /**
     * Ranking key for keepLargestTriangles. Its scratch points and vectors are shared statics.
     * Keys are built only from keepLargestTriangles, whose callers all hold the
     * scratchGeometryInfo lock.
     */
    private static final class TriangleAreaKey {

        private static final Point scratchPoint1 = new Point();

        private static final Point scratchPoint2 = new Point();

        private static final Point scratchPoint3 = new Point();

        private static final Vector3d scratchNormal = new Vector3d();

        private static final Vector3d scratchEdge1 = new Vector3d();

        private static final Vector3d scratchEdge2 = new Vector3d();

        /** Orders keys by descending area. */
        private static final Comparator<TriangleAreaKey> areaComparator =
            new Comparator<TriangleAreaKey>() {
        
                public int compareAreas(TriangleAreaKey o1, TriangleAreaKey o2)
                {
                    // The larger area returns -1, so keys sort by descending area.
                    if (o1.area2 == o2.area2) {
                        return 0;
                    } else if (o1.area2 > o2.area2) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            
                @Override
                public int compare(TriangleAreaKey o1, TriangleAreaKey o2)
                {
                    return compareAreas(o1, o2);
                }
            };
    
        private final double area2;

        private final int triangleIndex;

        /**
         * Reads the next triangle from the iterator and stores its squared doubled area.
         * 
         * @param iterator
         */
        private TriangleAreaKey(final TriangleIterator iterator, int index)
        {
            iterator.next(scratchPoint1, scratchPoint2, scratchPoint3);
            scratchEdge1.sub(scratchPoint2, scratchPoint1);
            scratchEdge2.sub(scratchPoint3, scratchPoint1);
            scratchNormal.cross(scratchEdge1, scratchEdge2);
            // The squared cross product length, (2 × area)², orders triangles the same way as area
            // without a square root. Legs 3 and 4 give 12² = 144.
            area2 = scratchNormal.lengthSquared();
            triangleIndex = index;
        }

        @Override
        public String toString()
        {
            // Prints sqrt(area2), which is twice the area, truncated to a whole number, followed
            // by the index.
            return (long) Math.sqrt(area2) + " " + triangleIndex;
        }
    }

    /**
     * Object to be used as a hash key for outline calculation of triangle arrays.
     */
    private static final class EdgeKey
    {
        private final Vector3d normal = new Vector3d();

        private final Point3d firstPoint = new Point3d();

        private final Point3d secondPoint = new Point3d();

        private EdgeKey()
        {
        }

        private EdgeKey(EdgeKey src)
        {
            normal.set(src.normal);
            firstPoint.set(src.firstPoint);
            secondPoint.set(src.secondPoint);
        }

        private void setEdge(Vector3d normal, Point3d start, Point3d end)
        {
            this.normal.set(normal);
            // A normal with any negative component is negated. For normals whose components all
            // share one sign, n and -n then give the same key, so neighbours with opposite winding
            // can still cancel.
            if (this.normal.x < 0 || this.normal.y < 0 || this.normal.z < 0) {
                this.normal.negate();
            }
            // Endpoints are stored in hash order, so the same edge walked a-b by one triangle and
            // b-a by its neighbour gives one key. When both hashes are equal, the stored order
            // follows the argument order.
            if (GeometryCache.getHashValue(start, 31) < GeometryCache.getHashValue(end, 31)) {
                this.firstPoint.set(start);
                this.secondPoint.set(end);
            } else {
                this.firstPoint.set(end);
                this.secondPoint.set(start);
            }
        }

        @Override
        public int hashCode()
        {
            // The hash chains the normal, the first point and the second point through
            // GeometryCache.getHashValue, seeded with 31. The long result is narrowed to int.
            long hashCode = GeometryCache.getHashValue(this.normal, 31);
            hashCode = GeometryCache.getHashValue(this.firstPoint, hashCode);
            hashCode = GeometryCache.getHashValue(this.secondPoint, hashCode);
            return (int) hashCode;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof EdgeKey)) {
                return false;
            }
            EdgeKey other = (EdgeKey) o;

            // Equality is tolerant: normal components must match within 0.01 and each endpoint
            // coordinate within 0.5 in model units.
            final double ANGLE_EPSILON = 0.01;
            if (!this.normal.epsilonEquals(other.normal, ANGLE_EPSILON)) {
                return false;
            }
            // Use large epsilon for the points, the normals already match.
            if (this.firstPoint.epsilonEquals(other.firstPoint, 0.5) &&
                this.secondPoint.epsilonEquals(other.secondPoint, 0.5)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return this.firstPoint.toString() + " - " + this.secondPoint.toString();
        }
    }

    /**
     * Gathers polygon descriptions.
     */
    private static class PolygonBuilder
    {
        /**
         * loopCount is the number of strips (each outer ring plus each hole), and pointCount is
         * the total number of points. They size the arrays of getStripCounts and getCoordinates.
         */
        private int loopCount = 0;

        private int pointCount = 0;

        private final ArrayList<PolygonRing> rings = new ArrayList<PolygonRing>();

        /**
         * @return Ring count.
         */
        public int getRingCount()
        {
            return rings.size();
        }

        /**
         * @param polygon
         */
        private void addRing(PolygonRing polygon)
        {
            // For example, a ring of 4 points with two holes of 3 adds 3 loops and 10 points.
            // Strip counts become {4, 3, 3} and the contour count {3}.
            rings.add(polygon);
            loopCount++;
            pointCount += polygon.ring.length;
            if (polygon.holes != null) {
                loopCount += polygon.holes.length;
                for (int i = 0; i < polygon.holes.length; i++) {
                    pointCount += polygon.holes[i].length;
                }
            }
        }

        /**
         * @return All coordinates.
         */
        private Point3f[] getCoordinates()
        {
            Point3f[] coords = new Point3f[pointCount];
            int offset = 0;
            for (int i = 0; i < rings.size(); i++) {
                PolygonRing pointsStorage = rings.get(i);
                // Point objects are shared, not copied, so a later change to one shows in the
                // output of every builder that holds it.
                System.arraycopy(pointsStorage.ring, 0, coords, offset, pointsStorage.ring.length);
                offset += pointsStorage.ring.length;
                if (pointsStorage.holes != null) {
                    for (int k = 0; k < pointsStorage.holes.length; k++) {
                        System.arraycopy(pointsStorage.holes[k], 0, coords, offset, pointsStorage.holes[k].length);
                        offset += pointsStorage.holes[k].length;
                    }
                }
            }
            return coords;
        }

        /**
         * @return Strip counts for rings.
         */
        private int[] getStripCounts()
        {
            int[] counts = new int[loopCount];
            int offset = 0;
            for (int i = 0; i < rings.size(); i++) {
                PolygonRing pointsStorage = rings.get(i);
                counts[offset++] = pointsStorage.ring.length;
                if (pointsStorage.holes != null) {
                    for (int k = 0; k < pointsStorage.holes.length; k++) {
                        counts[offset++] = pointsStorage.holes[k].length;
                    }
                }
            }
            return counts;
        }

        /**
         * @return Outline counts for outer and inner outlines.
         */
        private int[] getContourCounts()
        {
            int[] counts = new int[rings.size()];
            for (int i = 0; i < rings.size(); i++) {
                PolygonRing pointsStorage = rings.get(i);
                // Counts start at zero, so each ring gives 1 plus its hole count.
                counts[i]++;
                if (pointsStorage.holes != null) {
                    counts[i] += pointsStorage.holes.length;
                }
            }
            return counts;
        }
    }

    /**
     * Stores ring and optional array of rings to be prepared for Java3D polygon.
     */
    private static class PolygonRing
    {
        private final Point3f[] ring;

        private final Point3f[][] holes;

        /**
         * With forceReverse, the ring and every hole are copied into reversed arrays. Otherwise
         * the given arrays are kept as they are.
         */
        private PolygonRing(Point3f[] ring, Point3f[][] holes, boolean forceReverse)
        {
            if (forceReverse) {
                this.ring = reverseRing(ring);
                if (holes != null) {
                    this.holes = new Point3f[holes.length][];
                    for (int i = 0; i < holes.length; i++) {
                        this.holes[i] = reverseRing(holes[i]);
                    }
                } else {
                    this.holes = null;
                }
            } else {
                this.ring = ring;
                this.holes = holes;
            }
        }

        private Point3f[] reverseRing(Point3f[] ring)
        {
            Point3f[] reverse = new Point3f[ring.length];
            // {a, b, c, d} becomes {d, c, b, a}.
            int j = ring.length - 1;
            for (int i = 0; i < ring.length; i++) {
                reverse[j--] = ring[i];
            }
            return reverse;
        }
    }
}
