package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.SolidOps;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Simple data object for DWG line geometry. The lines are given as point strips, which are turned
 * either into a Brep or into extrusions joining planar contours.
 */
@ExtensionInterface
public final class DwgLineData extends DwgBrepData
{
    public DwgLineData(long id, int id2, long layerId, int materialIndex, Point3f[] points, int[] strips)
    {
        super(id, id2, layerId, materialIndex, points, strips);
    }
    
    @Override
    public boolean convert(DwgIntegration converter)
    {
        return super.convert(converter);
    }
    
    /**
     * @return number of two point strips in the strips array
     */
    private int countTwoPointStrips()
    {
        int nrTwoPointStrips = 0;
        for (int i = 0; i < strips.length; i++)
        {
            if (strips[i] == 2)
            {
                nrTwoPointStrips++;
            }
        }
        
        return nrTwoPointStrips;
    }
    
    /**
     * @return number of strips generating triangles or more in the strips array
     */
    private int countPolygonStrips()
    {
        int nrPolygons = 0;
        for (int i = 0; i < strips.length; i++)
        {
            if (strips[i] > 2)
            {
                nrPolygons++;
            }
        }
        return nrPolygons;
    }
    
    /**
     * Depending on the data, may return either a Brep, an Extrusion or a Multi-geometry
     */
    @Override
    protected GEntity createGEntity(GEntity oldGeom)
    {
        // Two point strips are joined to contours where possible, otherwise they are expanded
        // into degenerate triangles.
        int twoPointStrips = countTwoPointStrips();
        int polygons = countPolygonStrips();
        
        GEntity geom = null;
        // The contour path needs at least one two-point strip and 2 to 19 strips of three or more
        // points. Anything else goes straight to the Brep path.
        if (twoPointStrips > 0 && polygons > 1 && polygons < 20)
        { // Heuristic value to rule out big objects
            geom = buildContourGeometry();
        }
        
        // The contour path never changes points or strips, so the fallback works on the original
        // data.
        if (geom == null)
        {
            if (twoPointStrips > 0)
            {
                // Two-point strips become degenerate triangles before the Brep is built from the
                // strips.
                expandTwoPointStrips();
            }
            geom = super.createGEntity(oldGeom);
        }
        
        return geom;
    }
    
    /**
     * Constructs geometry by distinguishing between two-point- and multi-point strips.
     * Two point strips and circular strips become line segments, other planar strips become
     * contours.
     * 
     * @return geometry based on the identified shapes, or null if there are none
     */
    private GEntity buildContourGeometry()
    {
        ArrayList<Contour> contours = new ArrayList<Contour>();
        ArrayList<LineSegment> lineSegments = new ArrayList<LineSegment>();
        
        // Add all multi point strips as contours and 2-point strips as simple line segments
        int pointIndex = 0;
        for (int i = 0; i < strips.length; i++)
        {
            int stripLength = strips[i];
            if (stripLength > 2)
            {
                // A closed strip repeats its first point at the end. Dropping it avoids a
                // zero-length edge. A 3-point strip closed this way leaves 2 points and is not
                // planar.
                if (points[pointIndex].equals(points[pointIndex + stripLength - 1]))
                {
                    stripLength -= 1; // Discard duplicated final point
                }
                // contours.size() gives each kept contour a distinct index in list order.
                // Discarded contours are never stored, so their index is never used.
                Contour contour = new Contour(points, pointIndex, stripLength, contours.size());
                // Non-planar strips of three or more points are left out of the result entirely.
                if (contour.isPlanar)
                {
                    // A circle-like contour is handled as an open polyline, so its ends can link
                    // two contours like a two-point line.
                    if (contour.isCircular())
                    {
                        lineSegments.add(new LineSegment(points, pointIndex, stripLength));
                    }
                    else
                    {
                        contours.add(contour);
                    }
                }
            }
            else if (stripLength == 2)
            {
                lineSegments.add(new LineSegment(points[pointIndex], points[pointIndex + 1]));
            }
            // Each strip consumes |length| points. Negative strips produce no shape, but their
            // points are still skipped over.
            pointIndex += Math.abs(strips[i]);
        }
        
        // Absorb contours that are coplanar and entirely located in the area of another contour
        for (Contour contour : contours)
        {
            // Order matters: a contour absorbed earlier in this loop can no longer absorb others.
            absorbContainedContours(contour, contours);
        }
        
        // Remove the absorbed contours
        Iterator<Contour> iter = contours.iterator();
        // Absorbed contours are removed only after the loop, so the list is not changed while
        // absorbContainedContours iterates it.
        while (iter.hasNext())
        {
            if (iter.next().isAbsorbed)
            {
                iter.remove();
            }
        }
        
        // Link adjacent lines and contours into ArcJoint tubes
        HashSet<ArcJoint> joints = new HashSet<ArcJoint>();
        for (LineSegment lineSegment : lineSegments)
        {
            // A line becomes a joint only when its two ends meet two different contours. It is
            // then consumed and left out of the Brep.
            Contour contour1 = findContourAt(contours, lineSegment, true);
            Contour contour2 = findContourAt(contours, lineSegment, false);
            if (contour1 != null && contour2 != null && contour1 != contour2)
            {
                lineSegment.consumed = true;
                // Ordering the pair by contourIndex makes joints found from several lines between
                // the same contours equal, so the HashSet keeps one.
                if (contour1.contourIndex < contour2.contourIndex)
                {
                    joints.add(new ArcJoint(contour1, contour2));
                }
                else
                {
                    joints.add(new ArcJoint(contour2, contour1));
                }
            }
        }
        
        ArrayList<GEntity> geometries = new ArrayList<GEntity>();
        
        // Render all the ArcJoint-tubes into Extrusions
        for (ArcJoint joint : joints)
        {
            // Contours in a joint were marked used by ArcJoint, so they are not written to the
            // Brep as well.
            geometries.add(joint.createExtrusion());
        }
        
        // Collect the contours and lines that were not joined into a single Brep
        ArrayList<Point> outPoints = new ArrayList<Point>();
        // Remaining contours keep their original world points, and unconsumed lines follow as
        // strips.
        ArrayList<Integer> outStrips = new ArrayList<Integer>();
        for (Contour contour : contours)
        {
            contour.addToOutput(outPoints, outStrips);
        }
        for (LineSegment lineSegment : lineSegments)
        {
            lineSegment.addToOutput(outPoints, outStrips);
        }
        BoundaryRepresentation brep = createBoundaryRepresentation(outPoints, outStrips);
        if (brep != null)
        {
            geometries.add(brep);
        }
        
        // Return either a single geometry or a collection of geometries
        GEntity result = null;
        // The result is null when nothing remains, which lets createGEntity fall back to the plain
        // Brep.
        if (geometries.size() == 1)
        {
            result = geometries.iterator().next();
        }
        else if (geometries.size() > 1)
        {
            result = new MultiGeometry(geometries);
        }
        return result;
    }
    
    /**
     * Creates a BoundaryRepresentation instance for the provided polygon shells
     * 
     * @param points The list of all polygon shell points of the brep
     * @param contours The strip lengths of the points list
     * @return the brep, or null if there are no points
     */
    private static BoundaryRepresentation createBoundaryRepresentation(ArrayList<Point> points,
        ArrayList<Integer> contours)
    {
        // Null means no Brep is added to the result.
        if (points.isEmpty())
        {
            return null;
        }
        
        // Every strip is its own contour. For example, strip lengths {4, 3} get contour counts {1,
        // 1}.
        ArrayList<Integer> segments = new ArrayList<Integer>(contours.size());
        Integer one = new Integer(1);
        for (int i = 0; i < contours.size(); i++)
        {
            segments.add(one);
        }
        
        BoundaryRepresentation brep = new BoundaryRepresentation();
        brep.setPolygons(points, contours, segments);
        return brep;
    }
    
    /**
     * Looks for contours that connect to
     * this line segment
     * 
     * @param contours The set of potential connected contours
     * @param lineSegment The line that could be used to find the contour
     * @param endIsFirst If true we look for a contour that connects to the
     *            {@link LineSegment#points}[0] point
     * @return The contour that is connected to the given line, null if no contour connects to it
     */
    private static Contour findContourAt(ArrayList<Contour> contours, LineSegment lineSegment,
        boolean endIsFirst)
    {
        // The start direction points away from the line at its first point, and the end direction
        // at its last. The first matching contour in list order wins.
        Point lineEndPoint =
            (endIsFirst ? lineSegment.points[0] : lineSegment.points[lineSegment.points.length - 1]);
        Vector3d direction = (endIsFirst ? lineSegment.startDirection : lineSegment.endDirection);
        for (Contour contour : contours)
        {
            if (contour.matchesLine(lineEndPoint, direction))
            {
                return contour;
            }
        }
        return null;
    }
    
    /**
     * Looks thru the given list of contours and adds any coplanar contour with a smaller area to
     * this contour's contained contours array. The contained contour is also flagged as absorbed.
     * 
     * @param contour The contour to test for containing
     * @param contours The set of potentially absorbed contours
     */
    private static void absorbContainedContours(Contour contour, ArrayList<Contour> contours)
    {
        if (contour.isAbsorbed)
        {
            return;
        }
        
        for (Contour containedContour : contours)
        {
            // Absorption needs coplanarity and an area below 99% of the absorbing contour's. With
            // a positive area a contour never absorbs itself. Containment is judged from plane and
            // area alone.
            if (!containedContour.isAbsorbed && contour.isCoplanarWith(containedContour))
            {
                if (0.99 * contour.area > containedContour.area)
                {
                    contour.absorb(containedContour);
                }
            }
        }
    }
    
    /**
     * Expands two point strips into degenerate triangles in the original points and strips
     * arrays.
     */
    private void expandTwoPointStrips()
    {
        ArrayList<Point3f> pointsList = new ArrayList<Point3f>(32);
        
        int pointIndex = 0;
        for (int i = 0; i < strips.length; i++)
        {
            // Each two-point strip A,B becomes A,B,A of length 3. For example, strips {2, 4} over
            // 6 points become {3, 4} over 7 points.
            if (strips[i] == 2)
            {
                pointsList.add(points[pointIndex++]);
                pointsList.add(points[pointIndex++]);
                pointsList.add(points[pointIndex - 2]);
                strips[i] = 3;
            }
            else
            {
                for (int j = 0; j < Math.abs(strips[i]); j++)
                {
                    pointsList.add(points[pointIndex++]);
                }
            }
        }
        
        // Replaces the points array; strips were already rewritten in place above.
        points = pointsList.toArray(new Point3f[pointsList.size()]);
    }
    
    @Override
    public String toString()
    {
        return "" + "DwgLineData " + "id: " + getId() + "" + "parent id: " + getParentId() + " "
            + "nr points: " + points.length;
    }
    
    
    // Nested classes
    
    /**
     * Represents a line through 2 or more points.
     */
    private static final class LineSegment
    {
        private boolean consumed = false;
        private final Point[] points;
        private final Vector3d startDirection = new Vector3d();
        private final Vector3d endDirection = new Vector3d();
        
        private LineSegment(Point3f p1, Point3f p2)
        {
            points = new Point[] {new Point(p1), new Point(p2)};
            // Both directions point outward from the ends. For example, from (0,0,0) to (2,0,0)
            // the start direction is (-1,0,0) and the end direction is (1,0,0).
            startDirection.sub(points[0], points[1]);
            endDirection.sub(points[1], points[0]);
            startDirection.normalize();
            endDirection.normalize();
        }
        
        private LineSegment(Point3f[] points, int pointIndex, int stripLength)
        {
            this.points = new Point[stripLength];
            for (int i = 0; i < stripLength; i++)
            {
                this.points[i] = new Point(points[pointIndex + i]);
            }
            startDirection.sub(this.points[0], this.points[1]);
            // Only the two end edges define directions; inner points only keep the polyline shape.
            endDirection.sub(this.points[stripLength - 1], this.points[stripLength - 2]);
            startDirection.normalize();
            endDirection.normalize();
        }
        
        private void addToOutput(ArrayList<Point> outPoints, ArrayList<Integer> outStrips)
        {
            // A consumed segment is represented by its joint extrusion instead.
            if (consumed)
            {
                return;
            }
            
            for (int i = 0; i < points.length; i++)
            {
                outPoints.add(points[i]);
            }
            
            // A two-point segment is written as the degenerate triangle A,B,A. Longer ones are
            // written as a strip of their own length.
            if (points.length == 2)
            {
                outPoints.add(points[0]);
                outStrips.add(new Integer(3));
            }
            else
            {
                outStrips.add(new Integer(points.length));
            }
        }
    }
    
    
    /**
     * Represents a closed polygon strip of the line data.
     */
    private static final class Contour
    {
        private final int contourIndex;
        private boolean isPlanar;
        private boolean isAbsorbed = false;
        private boolean isUsed = false;
        /**
         * Once isPlanar holds, these are in the contour's plane frame. Otherwise they remain in
         * world coordinates.
         */
        private final Point[] localPoints;
        private final Vector3d normal = new Vector3d();
        // Original points, used when the contour goes to the output Brep
        private final Point3f[] originalPoints;
        private final Point centre = new Point();
        /**
         * As used here, fromLocal maps world points into the plane frame and toLocal maps them
         * back to world.
         */
        private final TransformationMatrix toLocal = new TransformationMatrix();
        private final TransformationMatrix fromLocal = new TransformationMatrix();
        
        private ArrayList<Contour> containedContours = null;
        private Point[][] containedPolygons = null;
        private final double area;
        
        private Contour(Point3f[] points, int pointIndex, int stripLength, int contourIndex)
        {
            this.contourIndex = contourIndex;
            isPlanar = stripLength > 2; // A 2 point polygon is not a valid contour..
            
            originalPoints = new Point3f[stripLength];
            localPoints = new Point[stripLength];
            for (int j = 0; j < stripLength; j++)
            {
                originalPoints[j] = points[pointIndex + j];
                localPoints[j] = new Point(points[pointIndex + j]);
                centre.add(localPoints[j]);
            }
            // The centre is the plain vertex average. For example, the square (0,0), (2,0), (2,2),
            // (0,2) gives (1,1).
            centre.scale(1.0 / stripLength);
            // The plane frame is set up only when a normal is found. Otherwise both matrices stay
            // identity.
            isPlanar = isPlanar && GeomUtils.polygonNormal(localPoints, true, normal);
            
            // Transform the points into the coordinate system of the contour's plane
            if (isPlanar)
            {
                toLocal.set(SolidOps.createTransform(centre, normal));
                fromLocal.invert(toLocal);
                for (int i = 0; i < localPoints.length; i++)
                {
                    fromLocal.transform(localPoints[i]);
                }
            }
            // The area comes from the local points, so it is the in-plane area only for planar
            // contours.
            this.area = GeomUtils2D.polygonArea(localPoints);
        }
        
        private void addToOutput(ArrayList<Point> outPoints, ArrayList<Integer> outStrips)
        {
            // A contour taken into a joint is output as an extrusion instead.
            if (isUsed)
            {
                return;
            }
            
            for (int i = 0; i < originalPoints.length; i++)
            {
                outPoints.add(new Point(originalPoints[i]));
            }
            outStrips.add(new Integer(originalPoints.length));
        }
        
        private boolean isOnPlane(Point point)
        {
            // The tolerance is 0.01 in model length units, measured from the plane through the
            // centre.
            return GeomUtils.pointPlaneDistance(point, centre, normal) < 0.01;
        }
        
        private boolean matchesLine(Point point, Vector3d direction)
        {
            if (isOnPlane(point))
            {
                // Check that the normal and the direction are parallel
                Vector3d crossProduct = new Vector3d();
                crossProduct.cross(normal, direction);
                // For unit vectors this means sin² of the angle is below 0.1, about 18 degrees.
                // Opposite normals match too.
                return crossProduct.lengthSquared() < 0.1;
            }
            return false;
        }
        
        private boolean isCoplanarWith(Contour other)
        {
            // Coplanar means the other centre lies on this plane and the normals are nearly
            // parallel.
            return matchesLine(other.centre, other.normal);
        }
        
        /** Very basic detection of circular contours. */
        private boolean isCircular()
        {
            final int count = localPoints.length;
            // Needs more than 8 vertices. The circle through vertices 0, count/2 and count-1 gives
            // the centre.
            if (count > 8)
            {
                final Point centre = new Point();
                if (GeomUtils.circleCenter3d(localPoints[0], localPoints[count / 2],
                    localPoints[count - 1], centre))
                {
                    // All vertices must be at nearly equal distance from the centre
                    final double distance0 = localPoints[0].distanceSquared(centre);
                    // The allowed deviation is 2.5% of the squared radius. For example, a squared
                    // radius of 4 allows 0.1.
                    final double threshold = distance0 * 0.025;
                    for (int i = 1; i < count; i++)
                    {
                        if (Math.abs(localPoints[i].distanceSquared(centre) - distance0) > threshold)
                        {
                            return false;
                        }
                    }
                    // Compare the contour's area against the squared radius
                    if (this.area < 1.2566370614359172 * distance0)
                    {
                        // This is reached only when the area is below 1.2566... times the squared
                        // radius, for example under about 5.03 for a squared radius of 4.
                        return true;
                    }
                }
            }
            return false;
        }
        
        private void absorb(Contour contained)
        {
            if (this.containedContours == null)
            {
                this.containedContours = new ArrayList<Contour>();
            }
            // Absorbed contours leave the list and survive only as holes in the absorbing
            // contour's profile.
            contained.isAbsorbed = true;
            this.containedContours.add(contained);
        }
        
        private Point[][] getContainedPolygons()
        {
            // Built once and cached; null when nothing was absorbed.
            if (containedContours != null && !containedContours.isEmpty()
                && containedPolygons == null)
            {
                containedPolygons = new Point[containedContours.size()][];
                int index = 0;
                for (Contour hole : containedContours)
                {
                    containedPolygons[index++] = hole.localPoints;
                }
            }
            return containedPolygons;
        }
    }
    
    /**
     * Represents an arc shaped extrusion that connects two contours.
     */
    private static final class ArcJoint
    {
        private final Contour first;
        private final Contour second;
        private final Point[] arcPoints;
        
        /**
         * Both contours are marked used here, so creating a joint already removes them from the
         * Brep output.
         */
        private ArcJoint(Contour first, Contour contour2)
        {
            this.first = first;
            this.second = contour2;
            
            // Consume contours, so that they won't be resent to the output
            first.isUsed = true;
            second.isUsed = true;
            
            Vector3d cross = new Vector3d();
            cross.cross(first.normal, contour2.normal);
            // Nearly parallel normals, by the same test as matchesLine, give a two-point straight
            // route between the centres.
            if (cross.lengthSquared() < 0.1)
            {
                // Parallel contours are joined by a straight route
                this.arcPoints = new Point[2];
            }
            else
            {
                // Both centres plus 10 inner points on a quarter arc, in steps of (π/2)/11, about
                // 8.2 degrees.
                final int nrVertexes = 12;
                this.arcPoints = new Point[nrVertexes];
                
                // Project the centre of the second contour onto the plane of the first one;
                // it becomes the centre of the arc
                Point reference = new Point(contour2.centre);
                first.fromLocal.transform(reference);
                // Zeroing z in the first contour's frame projects the second centre onto the first
                // plane.
                reference.z = 0;
                first.toLocal.transform(reference);
                
                // Radial vectors from the arc centre to both contour centres
                Vector3d distance1 = new Vector3d(); // Distance + Direction
                Vector3d distance2 = new Vector3d();
                distance1.sub(first.centre, reference);
                distance2.sub(contour2.centre, reference);
                
                // Interpolate the inner points along a quarter arc
                double ratio = (Math.PI / 2.0) / (arcPoints.length - 1);
                for (int i = 1; i < arcPoints.length - 1; i++)
                {
                    Point newPoint = new Point(reference);
                    double scale1 = ratio * i;
                    // Point i is reference + cos(t)·d1 + sin(t)·d2, so t = 0 would give the first
                    // centre and t = π/2 the second.
                    newPoint.scaleAdd(Math.cos(scale1), distance1, newPoint);
                    newPoint.scaleAdd(Math.sin(scale1), distance2, newPoint);
                    arcPoints[i] = newPoint;
                }
            }
            
            this.arcPoints[0] = new Point(first.centre);
            this.arcPoints[this.arcPoints.length - 1] = new Point(contour2.centre);
            
            // All route points go into the first contour's plane frame; the extrusion's toLocal
            // transformation maps them back.
            for (int i = 0; i < arcPoints.length; i++)
            {
                first.fromLocal.transform(arcPoints[i]);
            }
        }
        
        private Extrusion createExtrusion()
        {
            // The profile is the first contour in its own frame, with its absorbed contours as
            // holes.
            Point[][] links = first.getContainedPolygons();
            Profile profile =
                ProfileFactory.createArbitraryProfile("", null, first.localPoints, links);
            
            Extrusion extrusion = new Extrusion();
            extrusion.profile.setValue(profile);
            extrusion.route.setValue(arcPoints, true);
            extrusion.setTransformation(first.toLocal);
            return extrusion;
        }
        
        @Override
        public int hashCode()
        {
            // The sum of identity hashes stays consistent with equals, which compares both ends by
            // identity and in order.
            return first.hashCode() + second.hashCode();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof ArcJoint))
            {
                return false;
            }
            ArcJoint other = (ArcJoint)obj;
            return this.first == other.first && this.second == other.second;
        }
    }
}
