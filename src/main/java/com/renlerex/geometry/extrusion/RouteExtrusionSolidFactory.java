package com.renlerex.geometry.extrusion;

import com.google.common.collect.Lists;
import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.triangulation.Triangulation;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class RouteExtrusionSolidFactory
{
    private static final Logger logger = LoggerFactory.getLogger(RouteExtrusionSolidFactory.class);
    
    /**
     * Create an extruded solid by sweeping a profile along a route.
     * <p>
     * The profile is transformed by the profile transform and then swept along the route, with
     * mitred joints at the inner route points. If the first and last route points coincide, the
     * route is treated as closed.
     *
     * @param profileTransform Defines the transform of the profile, local to the global coordinate
     * system.
     * @param profile The outer boundary of the profile.
     * @param holes The inner boundaries of the profile. May be null.
     * @param route The sweep path for the extruded solid, as an array of points. With fewer than
     * two points an empty solid is returned.
     * @return The swept solid produced by the sweep path.
     */
    public static PolygonBrep createSolid(
        Matrix4d profileTransform,
        List<MVector3d> profile,
        List<List<MVector3d>> holes,
        Vector3d[] route)
    {
        ArrayList<MVector3d[]> faces = new ArrayList<>();
        if (route.length > 1)
        {
            MVector3d extrusionVector = route[1].getDifference(route[0]);
            
            if (holes == null)
            {
                holes = Collections.emptyList();
            }
            ExtrusionMeshBuilder.validateProfiles(profile, holes);
            
            List<List<MVector3d>> validHoles = ExtrusionMeshBuilder.prepareProfiles(profile, holes);
            ExtrusionMeshBuilder.transformProfiles(profileTransform, profile, validHoles);
            ExtrusionMeshBuilder.alignProfiles(profile, validHoles, extrusionVector);
            
            ArrayList<SegmentFrame> segments = computeSegments(route, profile);
            
            // Add start cap.
            addStartCap(profile, route, faces, validHoles, segments);
            
            // Add sides.
            addSegmentFaces(profile, faces, validHoles, segments);
            
            // Add end cap.
            addEndCap(profile, route, faces, validHoles, segments);
        }

        return new PolygonBrep(faces);
    }
    
    private static void addEndCap(
        List<MVector3d> profile,
        Vector3d[] route, 
        List<MVector3d[]> faces, 
        List<List<MVector3d>> holes, 
        List<SegmentFrame> segments)
    {
        int lastIdx = route.length - 1;
        
        CapParams params = new CapParams();
        // computeSegments makes route.length - 1 segments, so the last one sits at index lastIdx -
        // 1.
        params.transform = segments.get(lastIdx - 1).frame;
        params.direction = MVector3d.create(route[lastIdx]);
        // Points from the second last route point towards the last, the line along which the cap
        // is projected onto the end plane.
        params.direction.subtract(route[lastIdx - 1]);
        params.planeOrigin = segments.get(lastIdx - 1).endPoint;
        params.planeNormal = segments.get(lastIdx - 1).endNormal;
        params.profile = profile;
        params.holes = holes;
        // Reversing the profile gives the end cap the opposite winding to the start cap.
        params.reversed = true;
        addCapFaces(params, faces);
    }
    
    private static void addStartCap(
        List<MVector3d> profile,
        Vector3d[] route, 
        List<MVector3d[]> faces, 
        List<List<MVector3d>> holes, 
        List<SegmentFrame> segments)
    {
        CapParams params = new CapParams();
        SegmentFrame segmentFrame = segments.get(0);
        params.transform = segmentFrame.frame;
        params.direction = MVector3d.create(route[0]);
        // Points backwards along the first route edge, from route[1] to route[0].
        params.direction.subtract(route[1]);
        params.planeOrigin = segmentFrame.startPoint;
        params.planeNormal = segmentFrame.startNormal;
        params.profile = profile;
        params.holes = holes;
        params.reversed = false;
        addCapFaces(params, faces);
    }

    /**
     * Creates side faces for given segments.
     */
    private static void addSegmentFaces(
        List<MVector3d> profile,
        List<MVector3d[]> faces,
        List<List<MVector3d>> holes,
        List<SegmentFrame> segments)
    {
        // Sides.
        for (SegmentFrame segment : segments)
        {
            addSegmentProfile(faces, profile, holes, segment);
        }
    }

    /**
     * Given a sequence of points ("route") and a profile ring, creates a sequence of segments:
     * one for the first route edge and one for each further inner route point.
     * <p>
     * Each segment contains the transform of the profile plus the point and the mitre plane
     * normal at each of its ends.
     */
    private static ArrayList<SegmentFrame> computeSegments(
        Vector3d[] route,
        List<MVector3d> profile)
    {
        // This normal may be negated in place by buildSegment before it is used for the first
        // frame.
        MVector3d profileNormal = Polygon3d.create(profile).getNormal();
        MMatrix4d transform = MMatrix4d.create();
        ArrayList<SegmentFrame> segments = new ArrayList<>();
        
        int lastIdx = route.length;
        final double diffError = 0.0001;
        // The route counts as closed when the first and last points agree within 0.0001 on every
        // axis; closed routes get averaged mitres at both ends.
        boolean isClosed = Math.abs(route[0].getX() - route[lastIdx - 1].getX()) < diffError
            && Math.abs(route[0].getY() - route[lastIdx - 1].getY()) < diffError
            && Math.abs(route[0].getZ() - route[lastIdx - 1].getZ()) < diffError;
        
        // First face.
        SegmentFrame start = buildSegment(route, isClosed, profileNormal);
        segments.add(start);
        
        MVector3d v0 = MVector3d.create();
        MVector3d v1 = MVector3d.create();
        
        // One segment per inner route point, so the list ends with route.length - 1 segments; the
        // first comes from buildSegment above.
        for (int i = 0; i < route.length - 2; ++i)
        {
            computeTangent(v0, i, route);
            computeTangent(v1, i + 1, route);
            // The transform is not reset between iterations, so each turn from tangent i to
            // tangent i+1 is stacked onto the earlier turns.
            computeRotation(transform, v0, v1);
            addSegment(route, transform, isClosed, i, segments);
        }
        
        return segments;
    }

    /**
     * Adds a segment. If the input sequence is closed, the normals where miters meet will be
     * averaged.
     */
    private static void addSegment(
        Vector3d[] route, 
        Matrix4d transform,
        boolean isClosed, 
        int i,
        List<SegmentFrame> segments)
    {
        SegmentFrame segment = new SegmentFrame();
        MMatrix4d globalTransform = MMatrix4d.create(transform);
        // The frame is placed at the inner route point where this segment begins.
        globalTransform.setTranslation(route[i + 1]);
        segment.frame.set(globalTransform);
        // The start mitre is at route[i + 1] and is not negated; the end mitre at route[i + 2] is
        // negated, so start normals point along the route and end normals point back.
        computeMiter(route, true, isClosed, i, segment.startNormal, segment.startPoint);
        if (i < route.length - 2)
        {
            computeMiter(route, false, isClosed, i + 1, segment.endNormal, segment.endPoint);
        }
        segments.add(segment);
    }

    /**
     * Sets direction to the normalized direction of the route edge starting at i, stepping
     * backwards over zero-length edges.
     */
    private static void computeTangent(
        MVector3d direction, 
        int i, 
        Vector3d[] points)
    {
        direction.set(0, 0, 0);
        int j = i;
        int count = 0;
        // Walks back over zero-length edges, wrapping from edge 0 to the last edge; the count
        // limit stops the loop after points.length attempts when all points coincide.
        while (direction.getLengthSquared() == 0 && count < points.length)
        {
            Vector3d startPoint = points[j];
            // Reads points[j + 1], so i must be at most points.length - 2.
            Vector3d endPoint = points[j + 1];
            direction.set(endPoint);
            direction.subtract(startPoint);
            j--;
            if (j < 0)
            {
                j = points.length - 2;
            }
            count++;
        }
        direction.normalize();
    }

    /**
     * Builds a single segment between the two first points of given route.
     */
    private static SegmentFrame buildSegment(
        Vector3d[] route,
        boolean closed,
        MVector3d normal)
    {
        Vector3d startPoint = route[0];
        Vector3d endPoint = route[1];
        
        SegmentFrame segment = new SegmentFrame();
        
        if (!closed)
        {
            computeTangent(segment.startNormal, 0, route);
        }
        else
        {
            if (route.length > 2)
            {
                int lastIdx = route.length;
                // For a closed route the start plane bisects the first edge and the edge closing
                // the loop.
                MVector3d d0 = MVector3d.create();
                computeTangent(d0, 0, route);
                MVector3d d1 = MVector3d.create();
                computeTangent(d1, lastIdx - 2, route);
                segment.startNormal.set(d0);
                segment.startNormal.add(d1);
                // Opposite first and last directions cancel to zero; the first edge direction is
                // then used alone.
                if (segment.startNormal.getLengthSquared() > 0)
                {
                    // Normalize the normal vector.
                    segment.startNormal.normalize();
                }
                else
                {
                    computeTangent(segment.startNormal, 0, route);
                }
            }
            else
            {
                logger.warn("A closed profile of less than 3 points");
                computeTangent(segment.startNormal, 0, route);
            }
        }

        segment.startPoint.set(startPoint);
        
        if (route.length > 2)
        {
            // With an inner point the first segment ends at the mitre on route[1], negated like
            // every end normal.
            computeMiter(route, false, false, 0, segment.endNormal, segment.endPoint);
        }
        else
        {
            // A two point route has one straight segment, so the end plane is the start plane
            // turned round at route[1].
            segment.endNormal.set(segment.startNormal);
            // Reverse the normal.
            segment.endNormal.negate();
            // The endpoint.
            segment.endPoint.set(endPoint);
        }
        
        MMatrix4d transform = MMatrix4d.create();
        // Flipping the profile normal onto the same side as the start direction keeps the rotation
        // below 90 degrees and keeps the profile from being mirrored.
        if (normal.getDotProduct(segment.startNormal) < 0)
        {
            normal.negate();
        }
        computeRotation(transform, normal, segment.startNormal);
        segment.frame.set(transform);
        segment.frame.setTranslation(startPoint);
        return segment;
    }

    private static void clipToPlanes(
        SegmentFrame frame, 
        List<MVector3d> points, 
        Vector3d origin, 
        Vector3d normal)
    {
        // Points are changed in place: each is taken to global coordinates by the segment frame,
        // then slid along the segment direction onto the plane; if the line has no intersection
        // the transformed point is kept.
        for (MVector3d v : points)
        {
            final MVector3d direction = MVector3d.create(frame.endPoint);
            direction.subtract(frame.startPoint);

            // Transform to global coordinates and clip to planes.
            v.set(frame.frame.getTransformed(v));
            final MLine3d line = MLine3d.create(v, direction);
            line.getIntersectionPoint(origin, normal).ifPresent(v::set);
        }
    }
    
    private static final class CapParams
    {
        private Matrix4d transform;         // Define pos along route and position to attach profile to
        private MVector3d direction;        // Direction of start vector, origin being route pos.
        private Vector3d planeOrigin;       // A point on the clipping plane
        private Vector3d planeNormal;        // The normal of the clipping plane
        private List<MVector3d> profile;     // Points defining the profile
        private List<List<MVector3d>> holes;  // Set of hole profiles
        private boolean reversed;           // Start or end of route
    }

    /**
     * Adds a set of triangles for triangulated cap
     */
    private static void addCapFaces(
        CapParams capParams, 
        List<MVector3d[]> faces)
    {
        List<MVector3d> profile = capParams.profile;
        List<List<MVector3d>> holes = capParams.holes;
        if (capParams.reversed)
        {
            // The reversed view is used for both the cap normal and the triangulation, which flips
            // the winding of the end cap.
            profile = Lists.reverse(capParams.profile);
            if (capParams.holes != null)
            {
                holes = new ArrayList<>();
                for (List<MVector3d> hole : capParams.holes)
                {
                    holes.add(Lists.reverse(hole));
                }
            }
        }
        MVector3d normal = null;
        // An empty profile leaves the normal null.
        if (profile.size() > 0)
        {
            normal = Polygon3d.create(profile).getNormal();
        }
        // Triangulate profile.
        List<MVector3d[]> triangles = new ArrayList<>();
        Triangulation.triangulate(profile, holes, triangles);
        for (Vector3d[] tri : triangles)
        {
            MVector3d v0 = MVector3d.create(tri[0]);
            MVector3d v1 = MVector3d.create(tri[1]);
            MVector3d v2 = MVector3d.create(tri[2]);
            if (capParams.holes.size() > 0)
            {
                // We don't need to bother doing this for a solid profile.
                orientTriangle(normal, v0, v1, v2);
            }
            // Triangles are placed and then projected along the cap direction onto the same plane
            // used to clip the side walls, so cap edges meet the wall edges.
            v0.set(capParams.transform.getTransformed(v0));
            v1.set(capParams.transform.getTransformed(v1));
            v2.set(capParams.transform.getTransformed(v2));
            // Clip to planes.
            final MLine3d line0 = MLine3d.create(MVector3d.create(v0), capParams.direction);
            line0.getIntersectionPoint(capParams.planeOrigin, capParams.planeNormal)
                .ifPresent(v0::set);

            final MLine3d line1 = MLine3d.create(MVector3d.create(v1), capParams.direction);
            line1.getIntersectionPoint(capParams.planeOrigin, capParams.planeNormal)
                .ifPresent(v1::set);

            final MLine3d line2 = MLine3d.create(MVector3d.create(v2), capParams.direction);
            line2.getIntersectionPoint(capParams.planeOrigin, capParams.planeNormal)
                .ifPresent(v2::set);

            ExtrusionMeshBuilder.addTriangle(faces, v0, v1, v2);
        }
    }

    /**
     * Swaps v0 and v2 if the triangle faces away from the given normal.
     */
    private static void orientTriangle(
        Vector3d normal, 
        MVector3d v0, 
        Vector3d v1, 
        MVector3d v2)
    {
        MTriangle3d tri = MTriangle3d.create(v0, v1, v2);
        MVector3d normal1 = MVector3d.create(tri.getCrossProduct());
        if (normal1.getDotProduct(normal) < 0)
        {
            // Copies are taken first because v0 and v2 are overwritten; v1 stays, and swapping the
            // ends reverses the winding.
            MVector3d temp = MVector3d.create(v0);
            MVector3d temp1 = MVector3d.create(v2);
            v2.set(temp);
            v0.set(temp1);
        }
    }

    private static void addSegmentProfile(
        List<MVector3d[]> faces, 
        List<MVector3d> profile, 
        List<List<MVector3d>> holes, 
        SegmentFrame frame)
    {
        // The outer ring and the holes are passed in opposite start/end order, so hole walls get
        // the opposite winding to the outer wall.
        addProfileRing(faces, profile, frame, true);
        for (List<MVector3d> hole : holes)
        {
            addProfileRing(faces, hole, frame, false);
        }
    }
    
    private static void addProfileRing(
        List<MVector3d[]> faces, 
        List<MVector3d> profile, 
        SegmentFrame frame, 
        boolean reversed)
    {
        // Separate copies for each end, since clipping changes points in place and the profile is
        // shared by all segments.
        List<MVector3d> start = profile.stream().map(v -> MVector3d.create(v)).collect(
            Collectors.toList());
        clipToPlanes(frame, start, frame.startPoint, frame.startNormal);
        List<MVector3d> end = profile.stream().map(v -> MVector3d.create(v)).collect(
            Collectors.toList());
        clipToPlanes(frame, end, frame.endPoint, frame.endNormal);
        if (reversed)
        {
            ExtrusionMeshBuilder.addSideFaces(faces, end, start);
        }
        else
        {
            ExtrusionMeshBuilder.addSideFaces(faces, start, end);
        }
    }

    private static void computeMiter(
        Vector3d[] route,
        boolean forward,
        boolean isClosed,
        int i,
        MVector3d normal,
        MVector3d startPoint)
    {
        MVector3d nextNormal;
        MVector3d previousNormal = MVector3d.create();
        Vector3d d = route[i + 1];
        
        // The incoming edge is the one ending at route[i + 1], which is also the point returned.
        computeTangent(previousNormal, i, route);
        if (i + 2 < route.length)
        {
            nextNormal = MVector3d.create();
            computeTangent(nextNormal, i + 1, route);
            normal.set(previousNormal);
            normal.add(nextNormal);
            normal.normalize();
        }
        else
        {
            // At the last point a closed route bisects with the first edge so the joint matches
            // the start mitre; an open route takes the incoming direction.
            if (isClosed)
            {
                nextNormal = MVector3d.create();
                computeTangent(nextNormal, 0, route);
                normal.set(previousNormal);
                normal.add(nextNormal);
                normal.normalize();
            }
            else
            {
                normal.set(previousNormal);
            }
        }
        
        if (!forward)
        {
            normal.negate();
        }
        startPoint.set(d);
    }

    /**
     * Multiplies the given matrix from the left by the rotation that turns 'from' onto 'to'.
     * Nothing changes if the two directions are parallel.
     */
    private static void computeRotation(
        MMatrix4d matrix, 
        Vector3d from, 
        Vector3d to)
    {
        MVector3d a = MVector3d.create();
        // A zero cross product, for parallel or opposite directions, leaves the matrix unchanged.
        MVector3d rotAxis = from.getCrossProduct(to);
        a.set(rotAxis);
        
        if (a.getLengthSquared() > 0.0)
        {
            a.normalize();
            
            MVector3d b = MVector3d.create();
            rotAxis = a.getCrossProduct(from);
            b.set(rotAxis);
            b.normalize();
            
            MVector3d c = MVector3d.create();
            rotAxis = a.getCrossProduct(to);
            c.set(rotAxis);
            c.normalize();
            
            // Matrix for transforming from rotation to 'from' base.
            MMatrix4d A = MMatrix4d.create();
            // The bases (b, a, from) and (c, a, to) share the axis a, so B times the inverse of A
            // turns from onto to about a; callers pass normalized tangents so these are unit
            // bases.
            A.setRotation(b, a, from);
            
            // Matrix for transforming from rotation to 'to' base.
            MMatrix4d B = MMatrix4d.create();
            B.setRotation(c, a, to);
            
            // Matrix for transforming from 'from' base to 'to' base.
            MMatrix4d C = A;
            // C is the same object as A, so A is inverted in place here.
            C.invert();
            B.multiply(C);
            // Applied from the left, so the new turn is applied after the rotations already in the
            // matrix.
            matrix.set(Matrix4d.getProduct(B, matrix));
        }
    }
    
    private static final class SegmentFrame
    {
        /**
         * The fields are final but the vectors are mutable; they are filled through set after
         * construction.
         */
        public final MMatrix4d frame;
        public final MVector3d startPoint;
        public final MVector3d startNormal;
        public final MVector3d endPoint;
        public final MVector3d endNormal;
        
        public SegmentFrame()
        {
            frame = MMatrix4d.create();
            startPoint = MVector3d.create();
            startNormal = MVector3d.create();
            endPoint = MVector3d.create();
            endNormal = MVector3d.create();
        }
    }
}
