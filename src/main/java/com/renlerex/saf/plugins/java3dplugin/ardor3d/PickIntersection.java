/*
 * Records one pick hit on a mesh: its location, the squared distance to it, and either a surface
 * normal or two edge vectors, depending on which constructor was used. Hits sort nearest first by
 * squared distance.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.math.FastMath;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.scenegraph.Mesh;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class PickIntersection implements Comparable<PickIntersection> {

    private final ReadOnlyVector3 location;
    private final ReadOnlyVector3 normal;
    private final ReadOnlyVector3 edge1;
    private final ReadOnlyVector3 edge2;
    private final double squaredDistance;
    private final Mesh mesh;

    /**
     * Normal-based hit; both edges stay null, so hasEdge is false.
     */
    public PickIntersection(final Mesh mesh, final ReadOnlyVector3 location, final ReadOnlyVector3 normal,
        final double squaredDistance) {
        this.mesh = mesh;
        this.location = location;
        this.normal = normal;
        this.edge1 = null;
        this.edge2 = null;
        this.squaredDistance = squaredDistance;
    }

    /**
     * Edge-based hit; the normal stays null, so getNormal returns null and getNormalizedNormal
     * needs a hit built with a normal.
     */
    public PickIntersection(final Mesh mesh, final ReadOnlyVector3 location, final ReadOnlyVector3 edge1, final ReadOnlyVector3 edge2,
        final double squaredDistance) {
        this.mesh = mesh;
        this.location = location;
        this.normal = null;
        this.edge1 = edge1;
        this.edge2 = edge2;
        this.squaredDistance = squaredDistance;
    }

    public Mesh getMesh() {
        return mesh;
    }

    public Object getUserData() {
        return mesh.getUserData();
    }

    public ReadOnlyVector3 getNormal() {
        return normal;
    }

    /**
     * Returns a new normalized copy and leaves the stored normal as given.
     */
    public ReadOnlyVector3 getNormalizedNormal() {
        return normal.normalize(new Vector3());
    }

    public ReadOnlyVector3 getLocation() {
        return location;
    }

    public ReadOnlyVector3 getEdge1() {
        return edge1;
    }

    public ReadOnlyVector3 getEdge2() {
        return edge2;
    }

    public boolean hasEdge() {
        return edge1 != null && edge2 != null;
    }

    /**
     * Square root of the stored value, e.g. 9 gives 3.
     */
    public double getDistance() {
        return FastMath.sqrt(squaredDistance);
    }
    
    public double getSquaredDistance() {
        return squaredDistance;
    }

    /**
     * Comparing squared distances gives the same order as comparing distances, without a square
     * root; equal values compare as 0.
     */
    @Override
    public int compareTo(final PickIntersection o) {
        if (squaredDistance == o.squaredDistance) {
            return 0;
        }
        return squaredDistance < o.squaredDistance ? -1 : 1;
    }
}
