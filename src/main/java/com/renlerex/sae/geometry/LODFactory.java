package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * LOD factory that generates the low level of detail geometry.
 */
@ExtensionInterface
public class LODFactory {
  /**
   * A data structure that stores several vertices according to their spatial coordinates. This data
   * structure has been created to speed up the operation of determining only the unique set of
   * vertices in a triangle array.
   */
  private static final HashMap<Point3f, Vertex> vertexByPosition = new HashMap<>(5009);

  /**
   * Removes triangles in the array until we reach the maximum number of triangles requested or we
   * can't find any triangles that we can remove.
   *
   * @param geometry
   *          The geometry from which we want to create an LOD model.
   * @param targetTriangleCount
   *          The maximum number of triangles we want the new geometry to have
   * @return The LOD array of vertex coordinates ready to be converted to triangle array.
   */
  public static Point3f[] collapseTriangles(GeometryArray geometry, int targetTriangleCount) {
    // Static state is shared across calls (the position map, Triangle's edge vectors, Vertex's
    // neighbor buffer), so one call must finish before another starts.
    ArrayList<Vertex> vertexList = new ArrayList<>(1024);
    Triangle[] triangles = buildTriangles(geometry, vertexList);
    // Costs need complete neighbor lists, so they are computed after all triangles exist. The
    // TreeSet is built after that because it orders vertices by cost at insertion.
    updateVertices(vertexList);
    collapseUntil(new TreeSet<>(vertexList), triangles.length, targetTriangleCount);
    return toPositions(triangles);
  }

  /**
   * Quantize the vertex positions to one decimal.
   *
   * @param position
   *          Vertex position
   */
  private static void quantize(Point3f position) {
    // Adds 0.5 and rounds down: 1.26 -> 13.1 -> 13 -> 1.3, and -1.26 -> -12.1 -> -13 ->
    // -1.3. Corners that round alike merge into one Vertex.
    position.x = (long) Math.floor((position.x * 10) + 0.5f) * 0.1f;
    position.y = (long) Math.floor((position.y * 10) + 0.5f) * 0.1f;
    position.z = (long) Math.floor((position.z * 10) + 0.5f) * 0.1f;
  }

  /**
   * Builds the triangle array and gathers the unique vertices as well as their triangle neighbors.
   *
   * @param geometry
   *          Geometry array that contains triangles that will be read.
   * @param vertexList
   *          ArrayList that will be used to collect every unique <code>Vertex</code> in this
   *          <code>GeometryArray</code>.
   * @return Triangle array that defines the unique triangles.
   */
  private static Triangle[] buildTriangles(GeometryArray geometry, ArrayList<Vertex> vertexList) {
    TriangleIterator reader = new Java3dTriangleIterator(geometry, null);
    // Array length comes from reader.size(); each iteration fills one slot.
    Triangle[] triangles = new Triangle[reader.size()];

    Point3f a = new Point3f();
    Point3f b = new Point3f();
    Point3f c = new Point3f();

    int index = 0;

    int triangleIndex = 0;
    while (reader.hasNext()) {
      reader.next(a, b, c);

      // Note that the vertex objects must be copied
      // because the coordinates are no longer saved for any vertices
      quantize(a);
      quantize(b);
      quantize(c);
      // index advances for every corner, including reused ones, so indexes stay unique but are not
      // contiguous. They serve as the tie-break in compareCost.
      Vertex v0 = getOrCreateVertex(a, index++, vertexList);
      Vertex v1 = getOrCreateVertex(b, index++, vertexList);
      Vertex v2 = getOrCreateVertex(c, index++, vertexList);

      Triangle triangle = new Triangle(v0, v1, v2);
      triangles[triangleIndex++] = triangle;
    }

    // Cleared so the next call starts empty and this call's positions are not kept.
    vertexByPosition.clear();
    return triangles;
  }

  /**
   * Gets an unique Vertex object for each position in the triangle array. This is necessary since
   * in the original geometry the triangles are complete. A completely closed mesh would not show
   * any triangles if they are not connected by shared vertexes, which makes the triangle level LOD
   * algorithm useless.
   *
   * @param vertex
   *          New or existing Vertex position.
   * @param index
   *          Creation index used if a new Vertex is created.
   * @param vertexList
   *          Vertex list that will hold the existing Vertex and potentially the <code>vertex</code>
   *          if it didn't exist.
   * @return the unique Vertex object for the requested position.
   */
  private static Vertex getOrCreateVertex(Point3f vertex, int index,
      ArrayList<Vertex> vertexList) {
    Vertex vertexObject = vertexByPosition.get(vertex);
    if (vertexObject == null) {
      // We need to create a copy of the vertex instance, or it will get modified
      Point3f newPosition = new Point3f(vertex);
      vertexObject = new Vertex(newPosition, index);
      // The copy is both the map key and the vertex position, so it must not change after
      // insertion or lookups by position fail.
      vertexByPosition.put(newPosition, vertexObject);
      vertexList.add(vertexObject);
    }
    return vertexObject;
  }

  /**
   * Builds a set of vertex positions that align perfectly with the current triangles from the
   * triangle data structure.
   *
   * @param triangles
   *          that defines the LOD model.
   * @return array with the triangle vertex positions.
   */
  private static Point3f[] toPositions(Triangle[] triangles) {
    // The first pass counts surviving triangles and the second fills them. The result holds 3
    // entries per triangle, and shared corners are the same Point3f instances.
    int size = 0;
    for (int i = 0; i < triangles.length; i++) {
      if (!triangles[i].removed) {
        size++;
      }
    }

    Point3f[] positions = new Point3f[size * 3];
    int index = 0;
    for (int i = 0; i < triangles.length; i++) {
      Triangle triangle = triangles[i];
      if (!triangle.removed) {
        positions[index++] = triangle.first.position;
        positions[index++] = triangle.second.position;
        positions[index++] = triangle.third.position;
      }
    }
    return positions;
  }

  /**
   * Computes the initial cheapest collapse neighbor and collapse cost of every vertex.
   *
   * @param vertices
   *          All unique Vertices.
   */
  private static void updateVertices(ArrayList<Vertex> vertices) {
    for (Vertex vertex : vertices) {
      vertex.updateCheapestNeighbor();
    }
  }

  /**
   * Collapse vertices in order until number of faces is not more than requested.
   *
   * @param vertexCollapseList
   *          list of Vertices and their costs.
   */
  private static void collapseUntil(TreeSet<Vertex> vertexCollapseList, int faceCount,
      int targetFaceCount) {
    // One collapse can remove several triangles, so faceCount may end below the target.
    while (faceCount > targetFaceCount && vertexCollapseList.size() > 0) {
      Vertex vertex = vertexCollapseList.first();

      // A vertex without a neighbor is dropped without collapsing.
      if (vertex.cheapestNeighbor != null) {
        faceCount -= vertex.collapse(vertexCollapseList);
      }
      // collapse never removes the collapsed vertex itself from the set. Its cost and index are
      // unchanged, so it can still be found here.
      if (!vertexCollapseList.remove(vertex)) {
        System.out.println("Vertex is already removed");
      }
    }
  }

  /**
   * Calculate the distance between two points.
   *
   * @param p0
   *          First point.
   * @param p1
   *          Second point.
   * @return Distance between the given points.
   */
  private static float distance(Point3f p0, Point3f p1) {
    float x = p0.x - p1.x;
    float y = p0.y - p1.y;
    float z = p0.z - p1.z;
    return (float) Math.sqrt(x * x + y * y + z * z);
  }

  /**
   * Class for a triangle that stores necessary information.
   */
  private static class Triangle {
    /**
     * Scratch vector for the normal calculations.
     */
    private static final Vector3f edge1 = new Vector3f();

    /**
     * Scratch vector for the normal calculations.
     */
    private static final Vector3f edge2 = new Vector3f();

    /**
     * Vector representing the normal of this triangle.
     */
    private Vector3f normal;

    /**
     * First vertex of the triangle.
     */
    private Vertex first;

    /**
     * Second vertex of the triangle.
     */
    private Vertex second;

    /**
     * Third vertex of the triangle.
     */
    private Vertex third;

    /**
     * Flag showing whether this triangle has already been removed from the model. Since a triangle
     * has no reference to the <code>GeometryArray</code> where it is defined it is simplest just to
     * mark this flag an not copy the arrays here.
     */
    private boolean removed = false;

    /**
     * Create a new triangle from three given vertices. A triangle object can't be connected to
     * itself, so if two or more points are equal the triangle is marked as removed.
     *
     * @param a
     *          First vertex of the triangle.
     * @param b
     *          Second vertex of the triangle.
     * @param c
     *          Third vertex of the triangle.
     */
    private Triangle(Vertex a, Vertex b, Vertex c) {
      this.first = a;
      this.second = b;
      this.third = c;

      // Corners merged by quantization make degenerate triangles. These are marked removed at
      // once, never linked to vertices, and never output.
      if (first == second || second == third || third == first) {
        removed = true;
      } else {
        this.first.addTriangle(this);
        this.second.addTriangle(this);
        this.third.addTriangle(this);

        this.first.connect(second);
        this.second.connect(third);
        this.third.connect(first);

        this.normal = new Vector3f();
        computeNormal();
      }
    }

    /**
     * Detaches this triangle from its vertices, nullifies all references and marks it removed.
     */
    private void dispose() {
      // removeTriangle reads the corner fields, so it must run before they are nulled.
      first.removeTriangle(this);
      second.removeTriangle(this);
      third.removeTriangle(this);

      this.first = null;
      this.second = null;
      this.third = null;
      this.normal = null;
      this.removed = true;
    }

    /**
     * Update the normal of the Triangle.
     */
    private void computeNormal() {
      // Uses the static scratch edges.
      edge1.sub(this.second.position, this.first.position);
      edge2.sub(this.third.position, this.first.position);
      this.normal.cross(edge1, edge2);
      this.normal.normalize();
    }

    /**
     * Replaces one of the vertex in the triangle with another Vertex. This method also updates the
     * normal of the Triangle.
     *
     * @param old
     *          Vertex that will be replaced.
     * @param replacement
     *          New Vertex that will replace the <code>old</code>.
     */
    private void replaceVertex(Vertex old, Vertex replacement) {
      // old.removeTriangle runs while the triangle still names old, so old is unlinked from the
      // other two corners unless another triangle still joins them.
      replacement.addTriangle(this);
      old.removeTriangle(this);

      if (old == this.first) {
        this.first = replacement;
        replacement.connect(second);
        replacement.connect(third);
      } else if (old == this.second) {
        this.second = replacement;
        replacement.connect(first);
        replacement.connect(third);
      } else if (old == this.third) {
        this.third = replacement;
        replacement.connect(first);
        replacement.connect(second);
      }
      this.computeNormal();
    }

    /**
     * Check whether this triangle has the given Vertex
     *
     * @param v
     *          Vertex that will be checked.
     * @return True if <code>v</code> is in this triangle.
     */
    private boolean hasVertex(Vertex v) {
      return v == this.first || v == this.second || v == this.third;
    }

    @Override
    public String toString() {
      return "(" + first + ", " + second + ", " + third + ")";
    }

    /**
     * Identity equality, so list contains/remove match only the same instance.
     */
    @Override
    public boolean equals(Object object) {
      return this == object;
    }
  }

  /**
   * Class for a Vertex that stores necessary information.
   */
  private static class Vertex implements Comparable {
    /**
     * Index of the vertex.
     */
    private int index;

    /**
     * Neighbouring vertices.
     */
    private ArrayList<Vertex> neighbors = new ArrayList<>(3);

    /**
     * References to the triangles of which this vertex belongs to.
     */
    private ArrayList<Triangle> triangles = new ArrayList<>(3);

    /**
     * Cost of collapsing this vertex into its cheapest neighbor.
     */
    private float collapseCost;

    /**
     * The Vertex that has the lowest collapse cost if collapsed.
     */
    private Vertex cheapestNeighbor = null;

    /**
     * Position of this vertex.
     */
    private Point3f position;

    /**
     * Buffer to hold neighbor vertices.
     */
    private static final ArrayList<Vertex> neighborBuffer = new ArrayList<>();

    /**
     * Create a new vertex.
     *
     * @param position
     *          Vertex point.
     * @param index
     *          Creation index of the vertex.
     */
    private Vertex(Point3f position, int index) {
      this.position = position;
      this.index = index;
    }

    /**
     * Removes all references to other objects.
     */
    private void detach() {
      // Removes this from each neighbor's own list, keeping the links symmetric before this
      // vertex's lists are dropped.
      for (int i = neighbors.size() - 1; i >= 0; i--) {
        neighbors.get(i).neighbors.remove(this);
      }
      triangles.clear();
      neighbors.clear();
      neighbors = null;
      triangles = null;
      position = null;
      cheapestNeighbor = null;
    }

    /**
     * Removes the neighbor relationship if the two vertices are not connected by other triangles.
     *
     * @param v
     *          Neighbor vertex that be removed from the neighbor list, if this vertex doesn't
     *          belong to any triangles in which <code>v</code> belongs.
     */
    void removeNeighbor(Vertex v) {
      // The link is kept while any remaining triangle of this vertex still contains v.
      for (int i = triangles.size() - 1; i >= 0; i--) {
        if (triangles.get(i).hasVertex(v)) {
          return;
        }
      }

      neighbors.remove(v);
      v.neighbors.remove(this);
    }

    /**
     * Removes a given Triangle defined by these vertexes. This is automatically called when a
     * vertex is replaced. All neighbors that no longer share a triangle with this vertex will be
     * removed.
     *
     * @param tri
     *          Triangle to be removed from the triangle list.
     */
    private void removeTriangle(Triangle tri) {
      // Removed from the list first, so this triangle no longer counts as sharing an edge in
      // removeNeighbor.
      this.triangles.remove(tri);
      if (this != tri.first) {
        this.removeNeighbor(tri.first);
      }
      if (this != tri.second) {
        this.removeNeighbor(tri.second);
      }
      if (this != tri.third) {
        this.removeNeighbor(tri.third);
      }
    }

    /**
     * Adds a given Triangle defined by these vertexes. This is automatically called when a triangle
     * is created. This triangle will be doubly connected to this vertex (through one of the
     * <code>Triangle</code> references).
     *
     * @param tri
     *          Triangle to be added to the triangle list.
     */
    private void addTriangle(Triangle tri) {
      if (!this.triangles.contains(tri)) {
        this.triangles.add(tri);
      }
    }

    /**
     * Adds a given vertex to the neighbor list doubly links the vertices together, if they are not
     * already doubly connected.
     *
     * @param v
     *          Neighbor vertex that will be added.
     */
    private void connect(Vertex v) {
      if (!neighbors.contains(v)) {
        neighbors.add(v);
      }

      if (!v.neighbors.contains(this)) {
        v.neighbors.add(this);
      }
    }

    /**
     * Used to update the cheapest collapse neighbor and the collapse cost after geometry changes.
     * With more than six neighbors the first neighbor is chosen and the cost is the neighbor count.
     *
     * @return True if there is a neighbor to collapse into, false if no collapse neighbor to
     *         choose.
     */
    private boolean updateCheapestNeighbor() {
      if (neighbors.isEmpty()) {
        cheapestNeighbor = null;
        // Real costs are >= 0, so -0.01 sorts isolated vertices ahead of all others.
        collapseCost = -0.01f;
        return false;
      } else if (neighbors.size() > 6) {
        // Skips per-neighbor costs. For example, 8 neighbors give cost 8.0, with the first
        // neighbor chosen.
        collapseCost = neighbors.size();
        cheapestNeighbor = neighbors.get(0);
        return true;
      }

      collapseCost = Float.MAX_VALUE;
      cheapestNeighbor = null;
      for (int i = neighbors.size() - 1; i >= 0; i--) {
        Vertex neighbor = neighbors.get(i);

        float cost = computeCollapseCost(neighbor);
        // Strict < keeps the first minimum found while scanning from the end.
        if (cost < collapseCost) {
          cheapestNeighbor = neighbor;
          collapseCost = cost;
        }
      }
      return true;
    }

    /**
     * Computes the cost of collapsing this Vertex into the given neighbor: the edge length
     * weighted by the difference between the normals of the triangles sharing the edge and the
     * other triangles of this vertex.
     *
     * @param neighbor
     *          Possible neighbor to add
     * @return Cost of collapsing this vertex into <code>neighbor</code>.
     */
    private float computeCollapseCost(Vertex neighbor) {
      // Base part of collapse cost is the distance between neighbor vertexes.
      float cost = distance(position, neighbor.position);

      // Coincident positions collapse at no cost.
      if (cost == 0) {
        return 0;
      }

      ArrayList<Triangle> joinedTriangles = new ArrayList<>(2);
      for (int i = triangles.size() - 1; i >= 0; i--) {
        Triangle tri = triangles.get(i);
        if (tri.hasVertex(neighbor)) {
          joinedTriangles.add(tri);
        }
      }

      float maxGain = 0.0f;

      for (int i = triangles.size() - 1; i >= 0; i--) {
        Triangle tri = triangles.get(i);
        float minGain = 1.0f;

        for (int i2 = joinedTriangles.size() - 1; i2 >= 0; i2--) {
          Triangle triB = joinedTriangles.get(i2);
          if (tri != triB) {
            final float normalCosAngle = 1.0f - Math.abs(tri.normal.dot(triB.normal));
            minGain = Math.min(minGain, normalCosAngle);
          }
        }

        maxGain = Math.max(maxGain, minGain);
      }

      return cost * maxGain;
    }

    /**
     * Collapses this Vertex into its cheapest neighbour vertex.
     *
     * @param sortedVertexList
     *          List containing the collapse cost of every vertex.
     * @return The number of removed triangles.
     */
    private int collapse(TreeSet<Vertex> sortedVertexList) {
      // Neighbors are copied before detach nulls the list, because their costs must be refreshed
      // afterwards.
      Vertex vertexToCollapseInto = cheapestNeighbor;
      int deltaTriCount = 0;

      neighborBuffer.addAll(this.neighbors);

      // Triangles on the shared edge disappear. dispose and replaceVertex both shrink this list,
      // hence the backward loops.
      for (int i = triangles.size() - 1; i >= 0; i--) {
        // Remove all the triangles shared between both vertices.
        Triangle tri = triangles.get(i);
        if (tri.hasVertex(vertexToCollapseInto)) {
          tri.dispose();
          deltaTriCount++;
        }
      }

      // Replace this Vertex with the collapsing vertex and correct all the neighbor relationships.
      for (int i = triangles.size() - 1; i >= 0; i--) {
        triangles.get(i).replaceVertex(this, vertexToCollapseInto);
      }
      // neighbors == null afterwards marks this vertex as gone, which the check below relies on.
      this.detach();

      Vertex neighbor;
      // Re-sort the former neighbors with their updated collapse costs.
      for (int i2 = neighborBuffer.size() - 1; i2 >= 0; i2--) {
        neighbor = neighborBuffer.get(i2);
        // The TreeSet locates entries by cost, so a neighbor must leave the set before its cost
        // changes and be re-added afterwards.
        sortedVertexList.remove(neighbor);
        if (neighbor.neighbors != null) {
          neighbor.updateCheapestNeighbor();
          // This vertex is still part of the mesh.
          sortedVertexList.add(neighbor);
        }
      }
      // Emptied so the next collapse starts with a clear static buffer.
      neighborBuffer.clear();
      return deltaTriCount;
    }

    @Override
    public String toString() {
      return Integer.toString(index);
    }

    /**
     * Compares two collapse costs, so that the vertex that's cheapest to collapse is first.
     *
     * @param otherVertex
     *          Vertex object to compare with.
     * @return 0 if the vertex is the same as <code>otherVertex</code>, the index difference if the
     *         costs are equal, -1 if this vertex has a lower collapse cost than
     *         <code>otherVertex</code>, otherwise 1.
     */
    public int compareCost(Vertex otherVertex) {
      // Equal costs are ordered by unique creation index, so distinct vertices never compare as 0
      // and the TreeSet keeps both.
      if (this == otherVertex) {
        return 0;
      } else if (this.collapseCost == otherVertex.collapseCost) {
        return this.index - otherVertex.index;
      } else {
        return (this.collapseCost < otherVertex.collapseCost ? -1 : 1);
      }
    }

    /**
     * Identity equality matches compareTo, which returns 0 only for the same instance.
     */
    @Override
    public boolean equals(Object object) {
      return this == object;
    }

    @Override
    public int compareTo(Object o) {
      return compareCost((Vertex) o);
    }

  }
}
