package com.renlerex.sae.geometry;

import com.renlerex.sae.geometry.brep.BrepInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.structure.SPlate;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dPointIterator;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.IPolygon;
import com.renlerex.sai.geometry.IShell;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Entity for polyhedral shape (Boundary Representation).
 */
@ExtensionInterface
public class BoundaryRepresentation extends GEntity implements IBrep, IShell
{
    static final long serialVersionUID = 7120257597710215422L;
    
    /**
     * These limits are read once, when the class loads, from system properties. A non-integer
     * value makes parseInt throw during class initialisation.
     */
    private static final int maxHoleCount = 
        Integer.parseInt(System.getProperty("max-hole-count", "500"));
    
    private static final int maxPlateTriangles = 
        Integer.parseInt(System.getProperty("max-plate-triangles", "3000"));

    private static final int maxCurtainWallTriangles = 
        Integer.parseInt(System.getProperty("max-curtain-wall-triangles", "10000"));
    
    /**
     * Simplification applies only to geometry arrays with more vertices than this. With the
     * default of 1000000000, ordinary models are never simplified unless the property is set.
     */
    private static final int simplifyGeometryCount = 
        Integer.parseInt(System.getProperty("simplify-geometry-count", "1000000000"));
    
    private static final int simplifyGeometryTarget = 
        Integer.parseInt(System.getProperty("simplify-geometry-target", "100000"));

    /**
     * Contains triples of each point's 3 coordinates, representing points as follows: {x1,
     * y1, z1, x2, y2, z2 ...} and for each structure also a strips array. Each
     * strip should contain 3 or more points (vertices).
     */
    private float[] vertices = null;

    /**
     * Contains an entry for each strip. The entry holds the number of
     * vertices each strip has
     */
    private int[] strips = null;

    /**
     * The contour array holds the number of strips per outer and inner contour.
     * One single contour consists of 1 strip, but if the brep has some holes,
     * limited by polygons, the contours will consist of more strips.
     */
    private int[] contours = null;

    /**
     * RGBA values for each individual vertex (4 floats per vertex).
     */
    private float[] colors = null;


    /** Serialization format version. */
    private int versionOnStream = 5;

    /**
     * Creates a default Brep Object.
     */
    public BoundaryRepresentation()
    {
        super( null, "BoundaryRepresentation" );
    }

    /**
     * Constructor for creating a Brep in association with the owner.
     */
    public BoundaryRepresentation(Entity owner)
    {
        super( owner, "BoundaryRepresentation" );
    }
    
    /**
     * This call runs before the lists are read, so anything it changes in brepInfo shows up in the
     * arrays. Colors are then taken as given, and null clears them.
     */
    public void set( BrepInfo brepInfo )
    {
    	brepInfo.validateAndFix();
        setPolygons( brepInfo.getPointList(), 
                     brepInfo.getStripList(), 
                     brepInfo.getContourList() );
        setImportedMaterialInfo( brepInfo.getMaterialInfo() );
        this.colors = brepInfo.getColors();        
    }
    
    protected void setColors( final float[] colors ) {
        this.colors = colors;
    }
    
    /**
     * Sets the polygon definition with the given point, strip and contour lists.
     * A single point triple is interpreted as a single vertex triplet (x, y, z)
     * in a rotationally orientated manner.
     */
    public void setPolygons(List pointList, List stripList, List contourList)
    {
        // Elements that are neither Point3d nor Point3f are skipped without advancing p, so the
        // tail of vertices stays 0. Unlike setVerticesFromPoints, this overload leaves colors as
        // they are. Colors must still hold 4 floats per vertex.
        vertices = new float[3 * pointList.size()];
        strips = new int[stripList.size()];
        contours = new int[contourList.size()];

        int p = 0;
        for (int i = 0; i < pointList.size(); i++)
        {
            Object obj = pointList.get(i);

            if (obj instanceof Point3d)
            {
                Point3d pt3d = (Point3d)obj;
                // Double coordinates are narrowed to float.
                vertices[p++] = (float)pt3d.x;
                vertices[p++] = (float)pt3d.y;
                vertices[p++] = (float)pt3d.z;
            }
            else if (obj instanceof Point3f)
            {
                Point3f pt3f = (Point3f)obj;
                vertices[p++] = pt3f.x;
                vertices[p++] = pt3f.y;
                vertices[p++] = pt3f.z;
            }
        }

        for (int i = 0; i < strips.length; i++)
        {
            // Strip and contour entries must be Numbers; anything else throws ClassCastException.
            strips[i] = ((Number)stripList.get(i)).intValue();
        }

        for (int i = 0; i < contours.length; i++)
        {
            contours[i] = ((Number)contourList.get(i)).intValue();
        }

        // Resets the hash after every change to the arrays, so it is recomputed from the new data.
        resetGeometryHashValue();
    }

    /**
     * The strip and contour arrays are stored by reference, not copied. Colors are cleared by
     * setVerticesFromPoints.
     */
    public void setPolygons(Point3f[] pointList, int[] stripList, int[] contourList )
    {
        setVerticesFromPoints(pointList);
        strips = stripList;
        contours = contourList;
        
        
        resetGeometryHashValue();
    }
    
    /**
     * Sets the polygon definition with the given triangle lists. A single point
     * triple is interpreted as a single vertex triplet (x, y, z) in a rotationally
     * orientated manner.
     * Note that the polygon orientation will not be changed, so after calling this
     * method the brep will represent the inner faces (if the triangle vertices are
     * not flipped) if the triangle normals are pointing inwards.
     */
    public void setTriangles(float[] pointList)
    {   
        // pointList is stored by reference. Colors are dropped because the old per-vertex colors
        // no longer match the new vertices.
        vertices = pointList;
        strips = new int[pointList.length / 9];
        contours = new int[pointList.length / 9];
        colors = null;
        java.util.Arrays.fill(strips, 3 );
        java.util.Arrays.fill(contours, 1 );
        resetGeometryHashValue();
    }

    /**
     * Returns a textual description of the geometry data.
     */
    @Override
    public String getGeometryData()
    {
        return "Moi";
    }
    
    /**
     * Polygonal faces are not provided; returns null.
     */
    @Override
    public IPolygon[] getFaces()
    {
        return null;  
    }
    
    /**
     * Colors are cleared because per-vertex colors cannot line up with a new vertex list.
     */
    private void setVerticesFromPoints(Point3f[] points)
    {
        vertices = new float[3 * points.length];
        int p = 0;
        for (int i = 0; i < points.length; i++)
        {
            vertices[p++] = points[i].x;
            vertices[p++] = points[i].y;
            vertices[p++] = points[i].z;
        }
        colors = null;
    }
    
    
    /**
     *Retrive the list of points as defined by {x0, y0, z0, x1, y1, z1, ...}.
     * Each strip may consist of two ore more points. One point consists of a
     * triple of float values.
     */
    public float[] getPoints()
    {
        // Returns the internal array. Writing into it changes the brep without resetting the
        // geometry hash.
        return vertices;
    }

    /**
     * Retrieve the number of points for each of the strips.
     */
    public int[] getStrips()
    {
        return strips;
    }
    
    /**
     * Retrieve the colors for the vertices
     * @return array of rgba values for every vertex;
     *          Null if no values are defined.
     */
    public float[] getColors()
    {
    	return colors;
    }
    
    /**
     * Returns the number of polygons in the BoundaryRepresentation.
     */

    public int getPolygonNumber() {
    	// With no strips, vertices are read as plain triangles of 9 floats each. For example, 27
    	// floats give 3 polygons.
    	if (strips==null){
    		return vertices.length/9;
    	}else{
    		return strips.length;
    	}
    }
    
    @Override
    public void setFaces(IPolygon[] polygons)
    {
    }

    
    /**
     * Returns the triangle cap passed to the geometry factory. Integer.MAX_VALUE means no cap, and
     * createGeometryArray tests for exactly that value. A plate is capped only when it has
     * SDecomposes relations. The cap is 3 times the configured count, e.g. 3 * 3000 = 9000 for
     * plates with the default.
     */
    private int getMaxTriangles()
    {
        // Find out if some plate is divided into smaller parts.
        int maxTriangles = Integer.MAX_VALUE;
        Item parentItem = getParent();
        if (parentItem instanceof SPlate
            && !parentItem.getRelated(SDecomposes.class, false).isEmpty())
        {
            maxTriangles = 3 * maxPlateTriangles;
        }
        else if (parentItem instanceof SCurtainWall)
        {
            maxTriangles = 3 * maxCurtainWallTriangles;
        }
        return maxTriangles;
    }

    /**
     * Creates a Java 3D GeometryArray for rendering this Brep.
     */
    @Override
    protected GeometryArray createGeometryArray()
    {
        // Reset volume, so its recalculated if asked after this point
        volume = -1;
        
        // Any exception is printed and swallowed, so callers get null or the array built so far.
        // Fields rewritten before the failure stay rewritten.
        GeometryArray ga = null;
        try
        {
            // Remove hole polygons if there happen to be too many of them.
            if (hasContourAbove(maxHoleCount))
            {
                // Trimming rewrites the stored vertices, strips, contours and colors, not just the
                // rendered copy.
                trimContoursToLimit(maxHoleCount);
            }
            
            int maxTriangles = getMaxTriangles();

            ga = GeometryFactory.getInstance().createGeometryArray(vertices,
                                                                   colors,
                                                                   strips,
                                                                   contours,
                                                                   null,
                                                                   maxTriangles);
            // Runs only without colors, because rebuilding the vertex list here discards
            // per-vertex colors. The brep fields become a plain triangle list (strips all 3,
            // contours all 1). For example, 12 iterated vertices give 36 floats, 4 strips and 4
            // contours.
            if (colors == null && maxTriangles < Integer.MAX_VALUE)
            {
                // Transform back to list of triangles.
                Point3f temp = new Point3f();
                PointIterator iterator = new Java3dPointIterator(ga, null);
                // iterator.size() counts vertices, so it should be a multiple of 3.
                vertices = new float[3 * iterator.size()];
                strips = new int[iterator.size() / 3];
                contours = new int[iterator.size() / 3];

                int i = 0;
                while (iterator.hasNext())
                {
                    iterator.next(temp);
                    vertices[i++] = temp.x;
                    vertices[i++] = temp.y;
                    vertices[i++] = temp.z;
                }

                java.util.Arrays.fill(strips, 3);
                java.util.Arrays.fill(contours, 1);

                ga = GeometryFactory.getInstance().createGeometryArray(
                 vertices, colors, strips, contours, null, maxTriangles);
            }
            else if (colors == null && ga.getVertexCount() > simplifyGeometryCount)
            {
                // Simplify the geometry
                Point3f[] points = 
                    LODFactory.collapseTriangles(ga, simplifyGeometryTarget);
                // points.length / 3 is the triangle count, because each Point3f is one vertex.
                setVerticesFromPoints(points);
                strips = new int[points.length / 3];
                contours = new int[points.length / 3];
                Arrays.fill(strips, 3);
                Arrays.fill(contours, 1);
                ga = GeometryFactory.getInstance()
                    .createGeometryArray(vertices, null, null, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ga;
    }
    
    /** Checks if any of the contours has more than <code>limit</code> strips. */
    private boolean hasContourAbove(int limit)
    {
        // Each contour entry counts its strips: the outer boundary plus its holes.
        for (int i = 0; i < contours.length; i++)
        {
            if (contours[i] > limit) return true;
        }
        return false;
    }

    /** Reduces any contour to at most "limit" + 1 strips, removing excess strips. */
    private void trimContoursToLimit(int limit)
    {
        // Colors are trimmed only when they hold exactly 4 floats per vertex. For example, 30
        // vertex floats (10 vertices) need 40 color floats. Otherwise the colors array is left as
        // it is.
        boolean hasColors = colors != null && (colors.length / 4 == vertices.length / 3);
        int deletedStrips = 0;
        // Deleted data is first overwritten with sentinels (Float.MAX_VALUE for floats, 0 for
        // strips) and compacted afterwards. The compaction relies on no real coordinate or color
        // being Float.MAX_VALUE and no kept strip having 0 vertices.
        int removedPass1 = 0;
        int removedPass2 = 0;
        
        int stripIndex = 0;
        int vertexIndex = 0;
        int colorIndex = 0;

        for (int contourIndex = 0; contourIndex < contours.length; contourIndex++)
        {
            int strips_in_contour = contours[contourIndex];
            // Example: with limit 500, a contour of 503 strips keeps 501 (the outer boundary plus
            // 500 holes) and loses 2.
            if (strips_in_contour > limit + 1) // +1, as the first strip is the outer contour.
            {
                // skip the kept strips
                for (int stripNum = 0; stripNum < limit + 1; stripNum++, strips_in_contour--)
                {
                    if (hasColors)
                    {
                        // A strip entry is a vertex count: 3 floats per vertex in vertices, 4 in
                        // colors.
                        colorIndex += strips[stripIndex] * 4; 
                    }
                    vertexIndex += strips[stripIndex++] * 3 ;
                }
                
                // Now delete the rest
                contours[contourIndex] = limit + 1;
                for (int stripNum = 0; stripNum < strips_in_contour; stripNum++)
                {
                    // This counts floats, not vertices. A 5-vertex hole strip clears 15 floats.
                    int verticesInTriangle = strips[stripIndex] * 3;
                    
                    for (int i = 0; i < verticesInTriangle; i++)
                    {
                        // Mark with max value, so we can remove them below.
                        vertices[vertexIndex++] = Float.MAX_VALUE;
                    }
                    removedPass1 += verticesInTriangle;

                    if (hasColors)
                    {
                        int colorValuesInTriangle = strips[stripIndex] * 4;
                        for (int i = 0; i < colorValuesInTriangle; i++)
                        {
                            // Mark with max value, so we can remove them below.
                            colors[colorIndex++] = Float.MAX_VALUE;
                        }
                        removedPass2 += colorValuesInTriangle; 
                    }
                    
                    strips[stripIndex++] = 0; // mark as deleted
                }
                deletedStrips += strips_in_contour;
            }
            else
            {
                // Untouched contours are still walked, so the three running indexes stay aligned
                // with the next contour.
                for (int j = 0; j < strips_in_contour; j++)
                {
                    if (hasColors)
                    {
                        colorIndex += strips[stripIndex] * 4;
                    }
                    vertexIndex += strips[stripIndex++] * 3;
                }
            }
        }

        // Clear vertices
        if (removedPass1 > 0)
        {
            // The new length is correct only if exactly removedPass1 sentinels are found.
            float[] newVerts = new float[vertices.length - removedPass1];
            int j = 0;
            for (int i = 0; i < vertices.length; i++)
            {
                if (vertices[i] != Float.MAX_VALUE)
                {
                    newVerts[j++] = vertices[i];
                }
            }
            vertices = newVerts;
        }
        
        if (removedPass2 > 0)
        {
            float[] newColors = new float[colors.length - removedPass2];
            int j = 0;
            for (int i = 0; i < colors.length; i++)
            {
                if (colors[i] != Float.MAX_VALUE) newColors[j++] = colors[i];
            }
            colors = newColors;
        }

        // Clear strips
        if (deletedStrips > 0)
        {
            int[] newStrips = new int[strips.length - deletedStrips];
            int j = 0;
            for (int i = 0; i < strips.length; i++)
            {
                if (strips[i] != 0)
                {
                    newStrips[j++] = strips[i];
                }
            }
            strips = newStrips;
        }
    }

    /**
     * Voids are not supported; returns null.
     */
    @Override
    public IShell[] getVoids()
    {
        return null;  
    }

    /**
     * No implementation.
     */
    @Override
    public void setVoids(IShell[] voids)
    {
    }

    /**
     * Returns this brep as its own outer shell.
     */
    @Override
    public IShell getOuter()
    {
        return this;
    }

    /**
     * Returns this instance as the brep of this shell.
     */
    @Override
    public IBrep getBrep()
    {
        return this;
    }

    /**
     * Similarity checking is not supported; always returns false.
     */
    @Override
    public boolean isSimilar(Object o)
    {
        return false;
    }

    /**
     * Compute and return the geometry hash value.
     * @return The geometry hash value.
     */
    @Override
    protected long calculateGeometryHashValue()
    {
        // Each array's length is folded in before its elements. Values moving between arrays then
        // change the hash. A null array adds nothing, while an empty one still adds its length 0.
        long h = 5381;
        if (vertices != null)
        {
            h = GeometryCache.getHashValue(vertices.length, h);
            for (int i = 0; i < vertices.length; i++)
            {
                h = GeometryCache.getHashValue(vertices[i], h);
            }
        }
        if (strips != null)
        {
            h = GeometryCache.getHashValue(strips.length, h);
            for (int i = 0; i < strips.length; i++)
            {
                h = GeometryCache.getHashValue(strips[i], h);
            }
        }
        if (contours != null)
        {
            h = GeometryCache.getHashValue(contours.length, h);
            for (int i = 0; i < contours.length; i++)
            {
                h = GeometryCache.getHashValue(contours[i], h);
            }
        }
        if (colors != null)
        {
            h = GeometryCache.getHashValue(colors.length, h);
            for (int i = 0; i < colors.length; i++)
            {
                h = GeometryCache.getHashValue(colors[i], h);
            }
        }
        return h;
    }

    /**
     * Check if the passed in geometry is the same as this instance.
     * @param entity The GEntity instance to check.
     * @return True, if the geometries are equal.
     */
    @Override
    public boolean geometryEquals(GEntity entity)
    {
        if (!super.geometryEquals(entity))
        {
            return false;
        }
        // Two deleted entities count as equal whatever their data.
        if (isDeleted() && entity.isDeleted())
        {
            return true;
        }
        // The cast assumes the entity is a BoundaryRepresentation once super.geometryEquals has
        // passed.
        BoundaryRepresentation brep = (BoundaryRepresentation)entity;

        if (!Arrays.equals(vertices , brep.vertices)) return false;
        if (!Arrays.equals(strips, brep.strips)) return false;
        if (!Arrays.equals(contours, brep.contours)) return false;
        if (!Arrays.equals(colors, brep.colors)) return false;
        return true;
    }

    /**
     * Reads the brep, converting older stream formats that stored the
     * geometry as pointLists.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField f = in.readFields();
        // A stream without this field reads as 0, the oldest format. Formats: 0 holds raw point
        // lists, 1 holds Polygon lists, 2-3 hold Point3f points, 4 holds float vertices, and 5
        // adds colors.
        versionOnStream = f.get("versionOnStream", 0);
        ObjectProperty pointListProperty = null;
        if (versionOnStream == 0)
        {
            // Old way of encoding: two-dimensional Vector of Points, contour
            // (outer and holes) in same vector
            pointListProperty = (ObjectProperty)f.get("pointLists", null);
            Vector pointLists = (Vector)pointListProperty.getValue();
            // Create new Vector of Polygons
            Vector newPointLists = new Vector();
            for (int i = 0; i < pointLists.size(); i++)
            {
                Point[] contour = null;
                Object pl = pointLists.get(i);
                // Either a Vector of Point objects or an array
                if (pl instanceof Collection)
                {
                    contour = (Point[])((Vector)pl).toArray(new Point[((Vector)pl).size()]);
                }
                else
                {
                    contour = (Point[])pl;
                }
                newPointLists.add(new Polygon(contour));
            }
            // Version 0 data is converted to Polygons in place, so the shared path below handles
            // both version 0 and version 1.
            pointListProperty.setValue(newPointLists, true);
        }
        else if (versionOnStream == 1)
        {
            pointListProperty = (ObjectProperty)f.get("pointLists", null);
        }
        
        if (pointListProperty != null)
        {
            // Each polygon becomes one contour of 1 + hole count strips. For example, an outer
            // ring of 4 points with two 3-point holes gives strips 4, 3, 3, contour 3 and 10
            // points.
            Integer one = new Integer(1);
            Vector pointLists = (Vector)pointListProperty.getValue();
            ArrayList points = new ArrayList(pointLists.size() * 3);
            ArrayList strips = new ArrayList(pointLists.size());
            ArrayList contours = new ArrayList(pointLists.size());
            for (int i = 0; i < pointLists.size(); i++)
            {
                Polygon polygon = (Polygon)pointLists.get(i);
                // outer contour
                Point[] polyPoints = polygon.getOuterContour();
                strips.add(new Integer(polyPoints.length));
                for (int j = 0; j < polyPoints.length; j++)
                {
                    points.add(polyPoints[j]);
                }
                List holes = polygon.getHoles();
                if (holes != null)
                {
                    for (Iterator iter = holes.iterator(); iter.hasNext();)
                    {
                        // inner contour
                        polyPoints = (Point[])iter.next();
                        strips.add(new Integer(polyPoints.length));
                        for (int j = 0; j < polyPoints.length; j++)
                        {
                            points.add(polyPoints[j]);
                        }
                    }
                    contours.add(new Integer(holes.size() + 1));
                }
                else
                {
                    contours.add(one);
                }
            }
            setPolygons(points, strips, contours);
        }
        else
        {
            if (versionOnStream < 4)
            {
                Point3f[] points = 
                    (Point3f[])f.get("points", null);
                setVerticesFromPoints(points);
            }
            else
            {
                vertices = (float[])f.get("vertices", null);
            }
            strips = (int[])f.get("strips", null);
            contours = (int[])f.get("contours", null);
        }
        // Streams older than version 5 carry no colors, so colors are not read for them.
        if (versionOnStream >= 5)
        {
            colors = (float[])f.get("colors", null);
        }
        
        // Marks the object as current format, so it is written back as version 5.
        versionOnStream = 5;
        volume = -1.0; // invalidate volume
    }
    
    /**
     * Checks whether the brep is valid.
     * 
     * @return true if brep is valid; false otherwise.
     */
    @Override
    public boolean isValid()
    {
        // Fewer than 9 floats means fewer than three vertices, which is not enough for one
        // triangle. Only the vertex count is checked.
        if (vertices == null || vertices.length < 9) 
        {
            return false;
        }
        return true;
    }
}
