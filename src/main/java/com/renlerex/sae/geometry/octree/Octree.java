package com.renlerex.sae.geometry.octree;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Implementation of an Octree for having a spatial structure to a collection
 * of items to optimize different spatial queries.
 */
@ExtensionInterface
public final class Octree< T extends OctreeNode > {

  /** The minimum point of the bounds of the entire octree. */
  private final Point3d minBound = new Point3d( Double.MAX_VALUE,
                                                Double.MAX_VALUE,
                                                Double.MAX_VALUE );

  /** The maximum point of the bounds of the entire octree. */
  private final Point3d maxBound = new Point3d( -Double.MAX_VALUE,
                                                -Double.MAX_VALUE,
                                                -Double.MAX_VALUE );

  /**
   * The 8 children of this Tree, or null if this Tree has no children.
   * Entries for empty octants are null.
   */
  private final Octree< T >[] children;

  /** The items stored directly in this node, or null if there are none. */
  private final T[] items;

  /**
   * Calculates the octant index belonging to the box of the node, with
   * respect to having the given point as separation point.
   *
   * @param node
   *          The node whose box is tested.
   * @param point3d
   *          separation point.
   * @return Octant index, or -1 if the octant is unknown (not fully in one of
   *         the octants).
   */
  private static int getOctant( OctreeNode node, Point3d point3d ) {
    // x sets bit 4, y sets bit 2 and z sets bit 1. A bit is set when the box lies fully above the
    // split point on that axis. A box touching or crossing the split on any axis gives -1.
    // Example: box (5,0,0)-(6,1,1) against split (3,3,3) gives 4.
    int r = 0;
    Point3d m = node.getMin( );
    Point3d M = node.getMax( );
    if ( m.x > point3d.x )
      r += 4;
    else if ( !( M.x < point3d.x ) )
      return -1;
    if ( m.y > point3d.y )
      r += 2;
    else if ( !( M.y < point3d.y ) )
      return -1;
    if ( m.z > point3d.z )
      r += 1;
    else if ( !( M.z < point3d.z ) )
      return -1;

    return r;
  }

  /**
   * Creates an octree of the provided AABBs with the default values of 8
   * for the number of maximum recursions and 16 for the leaf node object
   * threshold.
   *
   * @param boxes
   *          The AABBs for the objects to be searched with this octree.
   * @return The created octree.
   */
  public static < T extends OctreeNode > Octree< T > createOctree( T[] boxes ) {
    // Arrays.asList wraps the array without copying it.
    return createOctree( Arrays.asList( boxes ) );
  }

  /**
   * Creates an octree of the provided AABBs with the default values of 8
   * for the number of maximum recursions and 16 for the leaf node object
   * threshold.
   *
   * @param boxes
   *          The AABBs for the objects to be searched with this octree.
   * @return The created octree.
   */
  public static < T extends OctreeNode > Octree< T > createOctree( List< T > boxes ) {
    return createOctree( boxes, 8, 16 );
  }

  /**
   * Creates an octree of the provided AABBs with the defined maximum
   * number of recursions in the octree build and the number of object at
   * which a leaf of the octree is formed.
   *
   * @param boxes
   *          The AABBs for the objects to be searched with this octree.
   * @param maxDepth
   *          The maximum number of recursions - depth levels - the octree
   *          has.
   * @param threshold
   *          The object threshold at which no more octree leafs are formed.
   * @return The created octree.
   */
  public static < T extends OctreeNode > Octree< T > createOctree( T[] boxes, int maxDepth,
                                                                  int threshold ) {
    return new Octree< T >( Arrays.asList( boxes ), 0, maxDepth, threshold );
  }

  /**
   * Creates an octree of the provided AABBs with the defined maximum
   * number of recursions in the octree build and the number of object at
   * which a leaf of the octree is formed.
   *
   * @param boxes
   *          The AABBs for the objects to be searched with this octree.
   * @param maxDepth
   *          The maximum number of recursions - depth levels - the octree
   *          has.
   * @param threshold
   *          The object threshold at which no more octree leafs are formed.
   * @return The created octree.
   */
  public static < T extends OctreeNode > Octree< T > createOctree( List< T > boxes, int maxDepth,
                                                                  int threshold ) {
    return new Octree< T >( boxes, 0, maxDepth, threshold );
  }

  /**
   * Expands the local bounds of this octree to sufficiently include the
   * defined point.
   *
   * @param point
   *          The point with which the bounds are expanded.
   */
  private void expandBounds( Point3d point ) {
    this.minBound.x = Math.min( this.minBound.x, point.x );
    this.minBound.y = Math.min( this.minBound.y, point.y );
    this.minBound.z = Math.min( this.minBound.z, point.z );
    this.maxBound.x = Math.max( this.maxBound.x, point.x );
    this.maxBound.y = Math.max( this.maxBound.y, point.y );
    this.maxBound.z = Math.max( this.maxBound.z, point.z );
  }

  /**
   * Constructs a new Octree from a specified set of AABBs and with a
   * specified number of maximum recursions in the octree build and the
   * specified number of object at which a leaf of the octree is formed.
   *
   * @param boxes
   *          The AABBs for the objects to be searched with this octree.
   * @param depth
   *          The current depth level of the octree.
   * @param maxDepth
   *          The maximum number of recursions - depth levels - the octree
   *          has.
   * @param threshold
   *          The object threshold at which no more octree leafs are formed.
   */
  private Octree( List< T > boxes, int depth, int maxDepth, int threshold ) {
    // The split point m is the mean of all box corners. For example, boxes (0,0,0)-(2,2,2) and
    // (4,4,4)-(6,6,6) give (3,3,3).
    Point3d m = new Point3d( );
    for ( int i = 0; i < boxes.size( ); ++i ) {
      OctreeNode t = boxes.get( i );

      Point3d a = t.getMin( );
      Point3d A = t.getMax( );

      // The bounds cover every box given to this node, including those passed on to children. So
      // each child's bounds lie inside its parent's, and pruning by them loses no hits.
      expandBounds( a );
      expandBounds( A );

      m.add( a );
      m.add( A );
    }
    // An empty list gives 1/0 here, so m becomes NaN. No box is stored, and the bounds keep their
    // inverted initial values.
    m.scale( 1d / ( boxes.size( ) * 2 ) );

    ArrayList< T > current_items = new ArrayList< T >( );
    ArrayList< T >[] container = null;
    for ( int i = 0; i < boxes.size( ); ++i ) {
      T box = boxes.get( i );

      int octant = -1;
      // At maxDepth every box stays in this node. This limits the recursion even when all boxes
      // fall into one octant.
      if ( depth < maxDepth ) { // if one can branch further
        octant = getOctant( box, m );
      }

      if ( octant == -1 ) { // if the octant is unknown
        if ( current_items == null )
          current_items = new ArrayList< T >( );
        current_items.add( box );
      } else {
        if ( container == null ) {
          container = new ArrayList[ 8 ];
        }

        if ( container[ octant ] == null ) {
          // The initial capacity is an eighth of the boxes, at least 4.
          int size = Math.max( boxes.size( ) / 8, 4 );
          container[ octant ] = new ArrayList< T >( size );
        }

        container[ octant ].add( box );
      }
    }

    Octree< T >[] temp_children = null;
    if ( container != null ) {
      for ( int i = 0; i < container.length; ++i ) {
        ArrayList< T > container_entry = container[ i ];
        if ( container_entry == null ) {
          continue;
        } else if ( container_entry.size( ) > threshold ) {
          if ( temp_children == null )
            temp_children = new Octree[ 8 ];
          temp_children[ i ] =
              new Octree< T >( container_entry, depth + 1, maxDepth, threshold );
        } else {
          if ( current_items == null )
            current_items = new ArrayList< T >( );
          current_items.addAll( container_entry );
        }
      }
    }

    // The children array has 8 slots, with null for octants that have no subtree.
    this.children = ( temp_children != null ) ? temp_children : null;
    this.items =
        ( current_items != null && current_items.size( ) > 0 ) ? ( T[] )
            current_items.toArray( new OctreeNode[ current_items
                .size( ) ] ) : null;
  }

  /**
   * The children of this octree node.
   *
   * @return The children of this octree node or null if there are none.
   */
  public Octree< T >[] getChildren() {
    return this.children;
  }

  /**
   * The minimum point for the box bounding the entire octree.
   *
   * @return The min point.
   */
  public Point3d getMin() {
    // Returns the live point; changing it changes the bounds used to prune searches.
    return this.minBound;
  }

  /**
   * The maximum point for the box bounding the entire octree.
   *
   * @return The max point.
   */
  public Point3d getMax() {
    return this.maxBound;
  }

  /**
   * Finds all the volumes intersected by a ray.
   *
   * @param origin
   *          Ray origin.
   * @param normal
   *          Ray direction.
   * @param reversed
   *          Flag passed on to the ray-box intersection test.
   * @param result
   *          Output list where the volumes intersected by the ray are added.
   */
  public void searchRay( Point3d origin, Vector3d normal, boolean reversed,
                                             Collection< T > result ) {
    // Each box is stored in exactly one node, so each hit is added once. Hits are appended, and
    // result is never cleared.
    if ( GeomUtils.rayBoxIntersection( origin, normal, this.minBound, this.maxBound, reversed ) ) {
      if ( this.items != null ) {
        for ( int i = 0; i < this.items.length; ++i ) {
          OctreeNode t = this.items[i];
          if ( GeomUtils.rayBoxIntersection( origin, normal, t.getMin(), t.getMax(), reversed ) )
            result.add( this.items[ i ] );
        }
      }

      if ( this.children != null ) {
        for ( int i = 0; i < this.children.length; ++i ) {
          Octree< T > t = this.children[ i ];
          if ( t == null )
            continue;
          t.searchRay( origin, normal, reversed, result );
        }
      }
    }
  }

  /**
   * Finds all entries with bounding boxes intersecting the defined box
   * (boxMin, boxMax).
   *
   * @param boxMin
   *          Lower corner.
   * @param boxMax
   *          Upper corner.
   * @param result
   *          Output list where the volumes intersecting the box are added.
   */
  public void searchBox( Point3d boxMin, Point3d boxMax,
                         Collection< T > result ) {
    // Pruning works the same as in searchRay: a node whose bounds miss the box is skipped together
    // with all its children.
    if ( GeomUtils.boxBoxIntersection( boxMin, boxMax, this.minBound, this.maxBound ) ) {
      if ( this.items != null ) {
        for ( int i = 0; i < this.items.length; ++i ) {
          OctreeNode t = this.items[i];
          if ( GeomUtils.boxBoxIntersection( boxMin, boxMax, t.getMin(), t.getMax() ) )
            result.add( this.items[ i ] );
        }
      }

      if ( this.children != null ) {
        for ( int i = 0; i < this.children.length; ++i ) {
          Octree< T > t = this.children[ i ];
          if ( t == null )
            continue;
          t.searchBox( boxMin, boxMax, result );
        }
      }
    }
  }
}
