package com.renlerex.geometry.extrusion;

import com.renlerex.geometry.algorithms.PlaneUtils;
import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.triangulation.Triangulation;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ExtensionInterface
public final class ExtrusionSolidFactory
{
    public static PolygonBrep createSolid(
        Matrix4d transform,
        List<MVector3d> profile,
        List<List<MVector3d>> holes,
        Vector3d extrusionVector)
    {
        // A null hole list is treated as no holes so the later steps can iterate it.
        if (holes == null)
        {
            holes = Collections.emptyList();
        }
        ExtrusionMeshBuilder.validateProfiles(profile, holes);
        
        List<List<MVector3d>> validHoles = ExtrusionMeshBuilder.prepareProfiles(profile, holes);
        
        // Profiles are transformed before alignment, so alignment works in the transformed
        // coordinates.
        ExtrusionMeshBuilder.transformProfiles(transform, profile, validHoles);
        ExtrusionMeshBuilder.alignProfiles(profile, validHoles, extrusionVector);
        
        // Bottom face.
        List<MVector3d[]> faces = new ArrayList<>();
        // No second face list is collected; null is passed wherever the optional list is accepted.
        List<MVector3d[]> nullList = null;
        // The bottom triangles are kept because offsetRings builds the top cap from them.
        List<MVector3d[]> triangles = triangulateCap(faces, nullList, profile, validHoles);
        
        // Top face.
        List<MVector3d> extrudedProfile = new ArrayList<>();
        List<List<MVector3d>> extrudedHoles = new ArrayList<>();
        offsetRings(extrusionVector, faces, nullList, profile, validHoles, triangles, extrudedProfile, extrudedHoles);
        
        // Add sides.
        buildSideWalls(faces, nullList, profile, validHoles, extrudedProfile, extrudedHoles);
        
        return new PolygonBrep(faces);
    }
    
    /**
     * Triangulate the profile as a cap face.
     *
     * @param resultFaces Resulting BREP faces
     * @param resultOtherFacesOpt An optional second list of faces, may be null.
     * @param profile The profile to triangulate
     * @param holes The holes to triangulate
     *
     * @return The triangles which triangulate the cap.
     */
    private static List<MVector3d[]> triangulateCap(
        List<MVector3d[]> resultFaces,
        List<MVector3d[]> resultOtherFacesOpt,
        List<MVector3d> profile,
        List<List<MVector3d>> holes)
    {
        List<MVector3d[]> triangles = new ArrayList<>();
        Triangulation.triangulate(profile, holes, triangles);
        for (Vector3d[] triangle : triangles)
        {
            ExtrusionMeshBuilder.addTriangle(
                resultFaces, resultOtherFacesOpt, triangle[0], triangle[1], triangle[2]);
        }
        return triangles;
    }
    
    private static void buildSideWalls(
        List<MVector3d[]> faces,
        List<MVector3d[]> otherFacesOpt,
        List<MVector3d> profile,
        List<List<MVector3d>> holes,
        List<MVector3d> extrudedProfile,
        List<List<MVector3d>> extrudedHoles)
    {
        ExtrusionMeshBuilder.addRingFaces(faces, otherFacesOpt, extrudedProfile, profile);
        
        for (int i = 0; i < holes.size(); ++i)
        {
            List<MVector3d> hole = holes.get(i);
            // Hole i pairs with extruded hole i; offsetRings adds exactly one extruded hole per
            // hole in the same order, which keeps this index valid.
            ExtrusionMeshBuilder.addRingFaces(faces, otherFacesOpt, extrudedHoles.get(i), hole);
        }
    }
    
    private static void offsetRings(
        Vector3d extrusionVector,
        List<MVector3d[]> faces,
        List<MVector3d[]> otherFacesOpt,
        List<MVector3d> profile,
        List<List<MVector3d>> holes,
        List<MVector3d[]> bottomCapTriangles,
        List<MVector3d> extrudedProfile,
        List<List<MVector3d>> extrudedHoles)
    {
        // Every extruded point is a new vector, so the bottom profile and holes keep their
        // positions.
        for (Vector3d v : profile)
        {
            MVector3d extruded = MVector3d.create(v);
            extruded.add(extrusionVector);
            extrudedProfile.add(extruded);
        }
        
        if (holes != null)
        {
            for (List<MVector3d> hole : holes)
            {
                List<MVector3d> extrudedHole = new ArrayList<>(hole.size());
                for (Vector3d v : hole)
                {
                    MVector3d extruded = MVector3d.create(v);
                    extruded.add(extrusionVector);
                    extrudedHole.add(extruded);
                }
                extrudedHoles.add(extrudedHole);
            }
        }
        
        // The top cap reuses the bottom triangulation with the first and last corners swapped,
        // which gives it the opposite winding to the bottom, and works on copies so the bottom
        // triangles keep their positions.
        for (Vector3d[] tri : bottomCapTriangles)
        {
            MVector3d v0 = MVector3d.create(tri[2]);
            MVector3d v1 = MVector3d.create(tri[1]);
            MVector3d v2 = MVector3d.create(tri[0]);
            
            v0.add(extrusionVector);
            v1.add(extrusionVector);
            v2.add(extrusionVector);
            
            ExtrusionMeshBuilder.addTriangle(faces, otherFacesOpt, v0, v1, v2);
        }
    }
    
    /**
     * Create a geometrically bounded BREP based on a planar profile, a number of planar holes and
     * an extrusion vector. The created BREP is a prism whose bottom has the shape of the given
     * profile and holes. The bottom plane is defined by a plane transform. The height of the prism is
     * determined by the given extrusion vector.
     *
     * @param planeTransform A transform that defines the bottom plane.
     * @param profile The outer boundary of the top/bottom surfaces
     * @param holes The inner boundaries of the top/bottom surfaces
     * @param extrusionVector A vector that defines the height and the direction.
     * @return A BREP of a bounded volume.
     */
    public static PolygonBrep createBoundedSolid(
        Matrix4d planeTransform,
        ArrayList<MVector3d> profile,
        List<List<MVector3d>> holes,
        Vector3d extrusionVector)
    {
        List<MVector3d[]> faces = new ArrayList<>();
        MVector3d extrusionDirection = MVector3d.create(extrusionVector);
        extrusionDirection.normalize();
        // Third column of the plane transform, i.e. its local z axis in global coordinates, used
        // as the bottom plane normal.
        MVector3d planeNormal = MVector3d.create(planeTransform.getM02(), planeTransform.getM12(),
            planeTransform.getM22());
        
        ExtrusionMeshBuilder.validateProfiles(profile, holes);
        
        List<List<MVector3d>> validHoles = ExtrusionMeshBuilder.prepareProfiles(profile, holes);
        ExtrusionMeshBuilder.alignProfiles(profile, validHoles, extrusionDirection);
        
        // Project bottom cap.
        ArrayList<MVector3d> bottomCapProfile = new ArrayList<>();
        List<List<MVector3d>> bottomCapHoles = new ArrayList<>(validHoles.size());
        
        for (Vector3d v : profile)
        {
            projectVertex(v, planeTransform, extrusionDirection, planeNormal, bottomCapProfile);
        }
        
        for (List<MVector3d> hole : validHoles)
        {
            ArrayList<MVector3d> bottomCapHole = new ArrayList<>(hole.size());
            
            for (Vector3d v : hole)
            {
                projectVertex(v, planeTransform, extrusionDirection, planeNormal, bottomCapHole);
            }
            bottomCapHoles.add(bottomCapHole);
        }
        
        // Triangulate bottom cap.
        triangulateCap(faces, null, bottomCapProfile, bottomCapHoles);
        
        // Offset top cap and triangulate it.
        List<MVector3d> topCapProfile = new ArrayList<>();
        List<List<MVector3d>> topCapHoles = new ArrayList<>();
        
        // The top cap is offset from the input profile, not from the projected bottom cap, so only
        // the bottom lies on the plane and the prism can be sheared.
        for (Vector3d v1 : profile)
        {
            MVector3d v2 = MVector3d.create(extrusionVector);
            v2.add(v1);
            topCapProfile.add(v2);
        }
        
        for (List<MVector3d> hole : validHoles)
        {
            List<MVector3d> newHole = new ArrayList<>();
            for (Vector3d v1 : hole)
            {
                MVector3d v3 = MVector3d.create(extrusionVector);
                v3.add(v1);
                newHole.add(v3);
            }
            topCapHoles.add(newHole);
        }
        
        List<MVector3d[]> topCapTriangles = new ArrayList<>();
        Triangulation.triangulate(topCapProfile, topCapHoles, topCapTriangles);
        for (Vector3d[] triangle : topCapTriangles)
        {
            ExtrusionMeshBuilder.addTriangle(faces, null, triangle[2], triangle[1], triangle[0]);
        }
        // Bottom rings are the projected ones, so the side walls run from the plane to the offset
        // top.
        buildSideWalls(faces, null, bottomCapProfile, bottomCapHoles, topCapProfile, topCapHoles);
        return new PolygonBrep(faces);
    }
    
    /**
     * Moves the vertex along the extrusion direction onto the bottom plane and adds the result.
     */
    private static void projectVertex(
        Vector3d v2,
        Matrix4d transform,
        Vector3d extrusionDirection,
        Vector3d planeNormal,
        List<MVector3d> capProfile)
    {
        // Slides the vertex along the unit extrusion direction by the signed distance to the plane
        // through the transform's translation; the result is always appended, so cap rings keep
        // the input vertex order.
        double p2 = PlaneUtils.pointPlaneProjectedDistanceSigned(v2, extrusionDirection,
            transform.getTranslation(), planeNormal);
        MVector3d v3 = MVector3d.create(extrusionDirection);
        v3.scale(p2);
        v3.add(v2);
        capProfile.add(v3);
    }
}
