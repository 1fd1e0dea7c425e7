package com.renlerex.geometry.brep;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.triangulation.Triangulation;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * BrepInfoSolidCreator can be used for creating a new Brep from provided loop information.
 */
@ExtensionInterface
public final class BrepInfoSolidCreator {

    /**
     * Creating a new solid from the given loop information.
     * points - all coordinates
     * loopSizes - number of points in each loop, in order
     * loopsPerNodes - list of numbers of how many loops there is per a face
     */
    public static PolygonBrep createSolid(List<MVector3d> points,
                                          List<Integer> loopSizes,
                                          List<Integer> loopsPerNodes) {
        // Points are consumed in order across all loops, so the sum of loopSizes must not exceed
        // points.size(). Example: loopSizes [4, 4, 3] with loopsPerNodes [1, 2] give face 0 a
        // 4-point outer loop and face 1 a 4-point outer loop with one 3-point inner loop.
        List polys = new ArrayList<>();
        int pointI = 0;
        List<MVector3d> outerLoop = new ArrayList<>();
        List<List<MVector3d>> innerLoops = new ArrayList<>();
        int loopSizeI = 0;
        int loopI = 0;
        for (int numOfVertices : loopSizes) {
            // For every loop
            List<MVector3d> loop = new ArrayList<>();
            for (int i = 0; i < numOfVertices; ++i, ++pointI) {
                // For every point of a loop
                loop.add(points.get(pointI));
            }
            if (loopI == 0) {
                // First loop is outer loop of a node
                outerLoop = loop;
            }
            else {
                // Consecutive loops are inner loops of a node
                innerLoops.add(loop);
            }
            ++loopI;
            // Each loopsPerNodes entry closes one face. If there are loops left once the entries
            // run out, get throws IndexOutOfBoundsException.
            if (loopI >= loopsPerNodes.get(loopSizeI)) {
                // End of the node - triangulation time
                loopI = 0;
                ++loopSizeI;
                Triangulation.triangulate(outerLoop, innerLoops, polys);
                // Reset helper lists
                outerLoop = null;
                // The same innerLoops list serves every face, so it is cleared and not replaced.
                // outerLoop is always reassigned by the next face's first loop.
                innerLoops.clear();
            }
        }
        return new PolygonBrep(polys);
    }
}
