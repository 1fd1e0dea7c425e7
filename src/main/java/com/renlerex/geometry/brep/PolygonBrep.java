/*
 * Stores a mesh as a growable array of polygons, each holding its own point array plus an optional
 * normal and box bounds, and keeps a running total of points. Adding, removing or transforming
 * polygons clears the cached volume and bintree, and the overall bounding box is built lazily on
 * first request, then extended on each add and dropped on removal. Polygons are reached either by
 * index or through a cursor that advance and resetIter move and the no-argument getters read,
 * which is how PolygonBrepIterator walks the mesh. The volume sums tetrahedron determinants
 * against one base point and stays cached until the next change.
 */
package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.search.Bintree;
import com.renlerex.geometry.search.TreeNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix3d;

/**
 * Geometry class for representing simple polygons in mesh.
 */
@ExtensionInterface
public final class PolygonBrep
{
    /**
     * Cursor read by getBox, getNormal and getPolygon when they take no index; only advance and
     * resetIter move it, so every iterator over the same brep shares this one position.
     */
    private int iterIndex = 0;

    /**
     * Stored polygons; only the first polygonCount entries are in use.
     */
    private Polygon[] polygons;

    /**
     * Number of stored polygons
     */
    private int polygonCount = 0;

    /**
     * The total number of points in all stored polygons
     */
    private int pointCount = 0;

    /**
     * For getting the axis aligned bounding box
     */
    private MAABB3d boundingBox = null;

    /**
     * Sum of the signed volumes of all tetrahedrons.
     */
    private double volume = -1;

    /**
     * Value is true if this BREP contains only triangle polygons.
     */
    private boolean onlyTriangles = true;

    /**
     * Bintree containing all polygons for faster nearest neighbor searches.
     */
    private Bintree<Polygon> polygonBintree = null;

    public PolygonBrep ()
    {
        // Starts with room for 12 polygons; ensureCapasity grows the array on demand.
        polygons = new Polygon [ 12 ];
    }

    public PolygonBrep (int aSuggestedInitialSize)
    {
        // Capacity is never below 12, so a zero or negative suggestion still gives a usable array.
        polygons = new Polygon [ Math.max (12, aSuggestedInitialSize)];
    }

    public PolygonBrep (PolygonBrep aBrep)
    {
        // Deep copy: each polygon gets fresh point, normal and bound vectors, so transforming the
        // copy leaves aBrep untouched. The array is sized to exactly the used count, and the
        // bintree is not copied but rebuilt on demand.
        onlyTriangles = aBrep.onlyTriangles;
        polygonCount = aBrep.polygonCount;
        polygons = new Polygon [ aBrep.polygonCount];
        for (int i = 0; i < polygons.length; i++)
        {
            polygons [ i] = aBrep.polygons [ i] != null ? new Polygon (aBrep.polygons [ i]) : null;
        }
        if (aBrep.boundingBox != null)
        {
            boundingBox = MAABB3d.create (aBrep.boundingBox);
        }
        pointCount = aBrep.pointCount;
        volume = aBrep.volume;
    }

    public PolygonBrep (Collection<MVector3d []> aVertexCollection)
    {
        // Sized to the collection, but addPolygon skips arrays with fewer than three points, so
        // polygonCount can end below the collection size; point arrays are kept by reference.
        polygons = new Polygon [ aVertexCollection.size()];
        for (MVector3d [] vertices : aVertexCollection)
        {
            addPolygon (vertices, null, null, null);
        }
    }

    @Override
    public String toString ()
    {
        return "Number of Polygons: " + polygonCount;
    }

    /**
     * Returns the signed volume.
     *
     * This is only valid for closed meshes.
     */
    public double getVolume ()
    {
        // A cached non-negative value is returned as is; -1 marks it stale, and a negative sum is
        // recomputed on every call.
        if (volume >= 0)
        {
            return volume;
        }
        volume = 0;
        // The calculation treats the mesh as triangles, so a point total that is not a multiple of
        // three is reported and gives 0; fewer than 12 points, four triangles, also gives 0.
        if (pointCount % 3 != 0)
        {
            System.err.println ("A Problem in volume calculation: Invalid count of points");
        }
        else if (pointCount >= 12)
        {
            MVector3d a = MVector3d.create();
            MVector3d b = MVector3d.create();
            MVector3d c = MVector3d.create();
            // P4 is base point.
            MVector3d p4 = polygons [ 0 ].points [ 0 ];
            final Matrix3d mat = new Matrix3d();
            final double [] matArray = new double [ 9];
            // Only points 0 to 2 of each polygon are used. Example with base (0,0,0) and triangle
            // (1,0,0),(0,1,0),(0,0,1): rows (-1,0,0),(-1,0,1),(-1,1,0) have determinant 1, giving
            // volume 1/6.
            for (int i = 1; i < polygonCount; i++)
            {
                Polygon p = polygons [ i];
                MVector3d p0 = p.points [ 0 ];
                a.set (p4);
                a.subtract (p0);
                b.set (p.points [ 2 ]);
                b.subtract (p0);
                c.set (p.points [ 1 ]);
                c.subtract (p0);
                // Take the determinant
                matArray [ 0] = a.getX (); // P4.getX() - P0.getX()
                matArray [ 1] = a.getY (); // P4.getY() - P0.getY()
                matArray [ 2] = a.getZ (); // P4.getZ() - P0.getZ()
                matArray [ 3] = b.getX (); // P2.getX() - P0.getX()
                matArray [ 4] = b.getY (); // P2.getY() - P0.getY()
                matArray [ 5] = b.getZ (); // P2.getZ() - P0.getZ()
                matArray [ 6] = c.getX (); // P1.getX() - P0.getX()
                matArray [ 7] = c.getY (); // P1.getY() - P0.getY()
                matArray [ 8] = c.getZ (); // P1.getZ() - P0.getZ()
                mat.set (matArray);
                double vol = mat.determinant ();
                volume += vol;
            }
            volume /= 6.0; // a tetrahedron's volume is one sixth of the determinant
        }

        return volume;
    }

    public boolean hasOnlyTriangles ()
    {
        return onlyTriangles;
    }

    public void advance ()
    {
        iterIndex++;
    }

    public void resetIter ()
    {
        iterIndex = 0;
    }

    /**
     * Ensure the brep has enough room for the given number of polygons.
     */
    public void ensureCapasity (int aNumberOfPolygons)
    {
        int oldCapacity = polygons.length;
        if (aNumberOfPolygons > oldCapacity)
        {
            Polygon [] oldData = polygons;
            // Grows by half plus one, or straight to the request if that is larger: 12 needing 13
            // becomes 19, and 12 needing 40 becomes 40.
            int newCapacity = oldCapacity * 3 / 2 + 1;
            if (newCapacity < aNumberOfPolygons)
            {
                newCapacity = aNumberOfPolygons;
            }
            polygons = new Polygon [ newCapacity];
            // Copying the whole old capacity carries over every used slot.
            System.arraycopy (oldData, 0, polygons, 0, oldCapacity);
        }

    }

    /**
     * Get a bintree containing all polygons of this brep.
     */ 
    public Bintree<Polygon> getPolygonBintree ()
    {
        // Built once from the used slots and cached until addPolygon, removePolygon or transform
        // clears it.
        if (polygonBintree == null)
        {
            ArrayList<Polygon> polygonList = new ArrayList<> (polygonCount);
            for (int i = 0; i < polygonCount; i++)
            {
                polygonList.add (polygons [ i]);
            }
            polygonBintree = Bintree.createBintree (polygonList);
        }
        return polygonBintree;
    }
    
    /**
     * Add all polygons of the given brep to my brep.
     */
    public void addPolygons (PolygonBrep aBrep)
    {
        // Reserves space once up front so the loop does not regrow the array for each polygon.
        ensureCapasity (polygonCount + aBrep.polygonCount);
        final int addCount = aBrep.polygonCount;
        for (int i = 0; i < addCount; i++)
        {
            Polygon polygon = aBrep.polygons [ i];
            // The other brep's point and normal objects pass through unchanged, so both breps then
            // share those vectors; min and max are copied by the Polygon constructor.
            addPolygon (polygon.points, polygon.normal, polygon.min, polygon.max);
        }
    }

    /**
     * Add a new polygon with optional normal and box bounds.
     * Polygons with fewer than three points are ignored.
     */
    public void addPolygon (MVector3d [] aPoints, MVector3d aNormal, Vector3d aMin, Vector3d aMax)
    {
        // Arrays of 0, 1 or 2 points return with nothing changed.
        if (aPoints.length > 2)
        {
            // Once a polygon with more than three points is added, onlyTriangles stays false, even
            // after that polygon is removed.
            onlyTriangles &= aPoints.length == 3;
            Polygon polygon = new Polygon (aPoints, aNormal, aMin, aMax);
            // The count is bumped before growing so ensureCapasity sees the size needed, and the
            // new polygon goes into slot count-1.
            polygonCount++;
            ensureCapasity (polygonCount);
            polygons [ polygonCount - 1] = polygon;
            pointCount += polygon.points.length;
            // A box that was never computed stays null here and is built from all points when
            // first requested.
            if (boundingBox != null)
            {
                extendBoundingBox (aPoints);
            }
            // Volume and bintree depend on every polygon, so both are invalidated.
            volume = -1;
            polygonBintree = null;
        }
    }

    public void addPolygonReversed (MVector3d [] aPoints, MVector3d aNormal)
    {
        // Reversing the order flips the winding, and with it the sign of this polygon's volume
        // term and the direction of a normal computed later; a normal passed in is stored as
        // given. Only the array is new, and the point objects are shared.
        MVector3d [] reversedPoints = new MVector3d [ aPoints.length];
        for (int i = 0; i < aPoints.length; i++)
        {
            reversedPoints [ i] = aPoints [ aPoints.length - 1 - i];
        }
        addPolygon (reversedPoints, aNormal, null, null);
    }

    /**
     * Get the array containing the number of points of each polygon.
     */
    public int [] getStrips ()
    {
        // Entry i is the point count of polygon i, so a triangle and a quad give {3, 4}; the
        // entries sum to getNumberOfPoints.
        int [] strips = new int [ polygonCount];
        for (int i = 0; i < polygonCount; i++)
        {
            strips [ i] = polygons [ i].points.length;
        }
        return strips;
    }

    /**
     * Get the number of stored polygons.
     */
    public int getNumberOfPolygons ()
    {
        return polygonCount;
    }

    public int getNumberOfPoints ()
    {
        return pointCount;
    }

    /**
     * Get a point array containing all points.
     */
    public MVector3d [] getPoints ()
    {
        // Points are concatenated in polygon order, and the returned array holds the stored vector
        // objects, so changing them changes the brep.
        MVector3d [] mPoints = new MVector3d [ pointCount];
        int totalOffset = 0;
        for (int i = 0; i < polygonCount; i++)
        {
            Polygon polygon = polygons [ i];
            System.arraycopy (polygon.points, 0, mPoints, totalOffset, polygon.points.length);
            totalOffset += polygon.points.length;
        }
        return mPoints;
    }

    /**
     * Removes a polygon from this PolygonBrep and updates the point count
     */
    public void removePolygon (int aIndex)
    {
        // aIndex must be below polygonCount. Later polygons move down one slot and their indexes
        // drop by one: with 5 polygons, removing index 1 shifts 3 entries.
        Polygon polygon = polygons [ aIndex];
        pointCount -= polygon.points.length;
        // Shift the elements above
        final int shiftBy = polygonCount - aIndex - 1;
        if (shiftBy > 0)
        {
            System.arraycopy (polygons, aIndex + 1, polygons, aIndex, shiftBy);
        }
        // Clearing the freed slot drops its reference. The box is discarded, not shrunk, and is
        // rebuilt from the remaining points on the next request.
        polygons [ --polygonCount] = null;
        boundingBox = null;
        volume = -1;
        polygonBintree = null;
    }

    public void getBox (MVector3d aResultlower, MVector3d aResultUpper)
    {
        // Uses the shared cursor, so callers check it against getNumberOfPolygons before reading.
        polygons [ iterIndex].getBox (aResultlower, aResultUpper);
    }

    public Vector3d getBoxMin (int anIndex)
    {
        // The polygon computes its bounds on first request and caches them.
        return polygons [ anIndex].getMin ();
    }

    public Vector3d getBoxMax (int anIndex)
    {
        return polygons [ anIndex].getMax ();
    }

    public void getBox (int anIndex, MVector3d aResultlower, MVector3d aResultUpper)
    {
        polygons [ anIndex].getBox (aResultlower, aResultUpper);
    }

    public Vector3d getNormal ()
    {
        return polygons [ iterIndex].getNormal ();
    }

    public MVector3d getNormal (int anIndex)
    {
        return polygons [ anIndex].getNormal ();
    }

    public Vector3d [] getPolygon ()
    {
        // Returns the stored array itself, not a copy.
        return polygons [ iterIndex].points;
    }

    public MVector3d [] getPolygon (int anIndex)
    {
        return polygons [ anIndex].points;
    }

    public Polygon getPolygonObject (int anIndex)
    {
        return polygons [ anIndex];
    }

    /**
     * Get the current iteration index triangle.
     */
    public void getPolygon (MTriangle3d aResult)
    {
        getPolygon (iterIndex, aResult);
    }

    public void getPolygon (int aIndex, MTriangle3d aResult)
    {
        // An index at or past polygonCount leaves aResult unchanged. Only the first three points
        // are read, so a larger polygon comes back as its first triangle.
        if (aIndex < polygonCount)
        {
            MVector3d [] points = polygons [ aIndex].points;
            aResult.setPoints (points [ 0], points [ 1], points [ 2]);
        }
    }

    public void transform (Matrix4d aMatrix)
    {
        for (int i = 0; i < polygonCount; i++)
        {
            // Points are changed in place, so any other holder of these vectors sees them move
            // too.
            polygons [ i].transform (aMatrix);
        }
        // The box is rebuilt at once from the moved points rather than left holding the old
        // bounds.
        computeBoundingBox ();
        volume = -1;
        polygonBintree = null;
    }

    private void computeBoundingBox ()
    {
        // Starts from the first point, so a brep away from the origin does not get the origin
        // into its box, and a transformed brep does not keep its old bounds.
        Vector3d first = polygonCount > 0 ? polygons [ 0].points [ 0] : MVector3d.create();
        // With no polygons the box is the single point of a freshly created vector.
        boundingBox = MAABB3d.create (first, first);
        for (int i = 0; i < polygonCount; i++)
        {
            extendBoundingBox (polygons [ i].points);
        }
    }

    private void extendBoundingBox (Vector3d [] aPoints)
    {
        for (int i = 0; i < aPoints.length; i++)
        {
            boundingBox.extend (aPoints [ i]);
        }
    }

    public AABB3d getBoundingBox ()
    {
        // Built lazily on first request; addPolygon keeps it current afterwards.
        if (boundingBox == null)
        {
            computeBoundingBox ();
        }
        return boundingBox;
    }

    public void getBoundingBox (MVector3d aResultLower, MVector3d aResultUpper)
    {
        // Coordinates are copied into the caller's vectors.
        aResultLower.set (getBoundingBox().getLowerBound());
        aResultUpper.set (getBoundingBox().getUpperBound());
    }

    public float [] getVertices ()
    {
        // Three floats per point, x, y, z, in polygon order: two triangles give 18 floats. Doubles
        // are narrowed to float.
        float [] vertices = new float [ pointCount * 3];
        int index = 0;
        for (int i = 0; i < polygonCount; i++)
        {
            Polygon polygon = polygons [ i];
            for (int j = 0; j < polygon.points.length; j++)
            {
                Vector3d p = polygon.points [ j];
                vertices [ index++] = (float) p.getX ();
                vertices [ index++] = (float) p.getY ();
                vertices [ index++] = (float) p.getZ ();
            }
        }
        return vertices;
    }

    public Vector3d [] getVerticesVec3 ()
    {
        // Same order as getPoints and the same stored vector objects.
        Vector3d [] vertices = new Vector3d [ pointCount];
        int index = 0;
        for (int i = 0; i < polygonCount; i++)
        {
            Polygon polygon = polygons [ i];
            for (int j = 0; j < polygon.points.length; j++)
            {
                vertices [ index++] = polygon.points [ j];
            }
        }
        return vertices;
    }

    /**
     * A polygon's points together with a normal and box that are computed on demand; getMin and
     * getMax serve the TreeNode interface used by the bintree.
     */
    public static final class Polygon implements TreeNode
    {
        private final MVector3d [] points;
        private MVector3d normal = null;
        private MVector3d min = null;
        private MVector3d max = null;

        private Polygon (MVector3d [] aPoints, MVector3d aNormal, Vector3d aMin, Vector3d aMax)
        {
            // Points and normal are kept by reference; min and max are copied.
            points = aPoints;
            normal = aNormal;
            min = aMin != null ? MVector3d.create (aMin) : null;
            max = aMax != null ? MVector3d.create (aMax) : null;
        }

        private Polygon (Polygon aPolygon)
        {
            // Each point, and any normal and bounds, goes into a new vector, so the two polygons
            // share nothing.
            points = Arrays.stream (aPolygon.points).map (point -> MVector3d.create (
                point)).toArray (MVector3d [] ::new);
            normal = aPolygon.normal != null ? MVector3d.create (aPolygon.normal) : null;
            min = aPolygon.min != null ? MVector3d.create (aPolygon.min) : null;
            max = aPolygon.max != null ? MVector3d.create (aPolygon.max) : null;
        }

        public Vector3d [] getPoints ()
        {
            return points;
        }

        public void getBox (MVector3d aResultLower, MVector3d aResultUpper)
        {
            // Computes both bounds when min is missing.
            if (min == null)
            {
                computeBounds ();
            }
            aResultLower.set (min);
            aResultUpper.set (max);
        }

        @Override
        public Vector3d getMin ()
        {
            if (min == null)
            {
                computeBounds ();
            }
            return min;
        }

        @Override
        public Vector3d getMax ()
        {
            if (max == null)
            {
                computeBounds ();
            }
            return max;
        }

        private void computeBounds ()
        {
            // Both corners start at the first point and widen per axis. The else-if is enough
            // because min never exceeds max. Example: (0,2,0), (3,1,0), (1,5,0) give min (0,1,0)
            // and max (3,5,0).
            min = MVector3d.create (points [ 0]);
            max = MVector3d.create (points [ 0]);
            for (int i = 1; i < points.length; i++)
            {
                Vector3d point = points [ i];
                if (point.getX () < min.getX ())
                {
                    min.setX (point.getX ());
                }
                else if (point.getX () > max.getX ())
                {
                    max.setX (point.getX ());
                }
                if (point.getY () < min.getY ())
                {
                    min.setY (point.getY ());
                }
                else if (point.getY () > max.getY ())
                {
                    max.setY (point.getY ());
                }
                if (point.getZ () < min.getZ ())
                {
                    min.setZ (point.getZ ());
                }
                else if (point.getZ () > max.getZ ())
                {
                    max.setZ (point.getZ ());
                }
            }
        }

        private void transform (Matrix4d aMatrix)
        {
            for (int i = 0; i < points.length; i++)
            {
                // Each point's coordinates are replaced in place with the transformed position.
                points [ i].set (aMatrix.getTransformed (points [ i]));
            }
            if (normal != null)
            {
                // The normal goes through the matrix's separate normal transform, not the point
                // transform.
                normal.set (aMatrix.getTransformedNormal (normal));
            }
            // Bounds that were cached are recomputed from the moved points, and bounds never
            // computed stay lazy.
            if (min != null || max != null)
            {
                computeBounds ();
            }
        }

        /**
         * Get the normal of the triangle.
         */
        public synchronized MVector3d getNormal ()
        {
            // Computed once as the normalized cross product of the first three points, so its
            // direction follows their winding; synchronized so concurrent first calls compute it
            // only once.
            if (normal == null)
            {
                normal = MVector3d.create (MTriangle3d.create(points[0], points[1], points[2]).getCrossProduct());
                normal.normalize();
            }
            return normal;
        }
    }
}
