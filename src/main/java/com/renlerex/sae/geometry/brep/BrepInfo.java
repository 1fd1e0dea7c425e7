package com.renlerex.sae.geometry.brep;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A boundary representation (brep) used to store vertices, material information
 * and face topology in a compressed format.
 * <p>
 * Materials are stored as continuous ranges of vertices sharing the same
 * material properties.
 * <p>
 * The face topology is described by two lists: strips and contours. The strip
 * list holds the number of vertices of each strip, the contour list holds the
 * number of strips forming each face.
 * <p>
 * A face made of several contours is a polygon with holes. The first contour
 * represents the outer most polygon bounding the face, other contours are
 * holes.
 */
@ExtensionInterface
public final class BrepInfo {

  /**
   * Read once when the class loads. Only the value "true" (in any case) of this system property
   * turns it on, and it then disables both cleanDuplicateFacesBrep and validateAndFix.
   */
  private final static boolean disableCleaning =
      Boolean.getBoolean( "disable-brep-cleaning" );

  /**
   * The points of all strips are stored back to back. Strip counts must sum to the number of
   * points, or the face walks below run out of range.
   */
  private final ArrayList<Point> points = new ArrayList<>();

  private final ArrayList<Integer> strips = new ArrayList<>();
  private final ArrayList<Integer> contours = new ArrayList<>();

  private final ArrayList<MaterialInfo> materials = new ArrayList<>();
  private final ArrayList<Integer> materialVertexCounts = new ArrayList<>();
  /**
   * Number of leading points already covered by materialVertexCounts. Points past it have no
   * material yet.
   */
  private int materialAssignedCount = 0;

  /**
   * The point list contains all face vertices from the brep. The strip and
   * contour information are used to determine which points belong to which
   * face. Material information, if present, is mapped to continuous ranges of
   * these points.
   *
   * @return The list containing the points of the brep.
   */
  public ArrayList<Point> getPointList() {
    // This is the live list, not a copy. Changes made by callers alter this brep, and the cleaning
    // methods rewrite it in place.
    return this.points;
  }

  /**
   * The strip list contains the number of vertices per each strip.
   *
   * @return The list containing the number of vertices for each strip of the
   *         brep.
   */
  public ArrayList<Integer> getStripList() {
    return this.strips;
  }

  /**
   * The contour list contains the number of strips (contours) forming each
   * face. A value greater than one denotes a face with holes.
   *
   * @return The list containing the number of contours for each face.
   */
  public ArrayList<Integer> getContourList() {
    return this.contours;
  }

  /**
   * Determines the axis-aligned minimum point that bounds the entire brep
   * volume.
   *
   * @return The minimum point that bounds the entire brep volume.
   */
  public Point getMinPoint() {

    // On an empty brep the result stays at Double.MAX_VALUE on all three axes.
    Point aMinPoint =
        new Point( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );

    for ( Point curPoint : this.points ) {
      if ( curPoint.x < aMinPoint.x )
        aMinPoint.x = curPoint.x;
      if ( curPoint.y < aMinPoint.y )
        aMinPoint.y = curPoint.y;
      if ( curPoint.z < aMinPoint.z )
        aMinPoint.z = curPoint.z;
    }

    return aMinPoint;
  }

  /**
   * Whether this brep stores any geometry data or whether it is empty.
   *
   * @return Whether the points list is empty.
   */
  public boolean isEmpty() {
    return this.points.isEmpty();
  }

  /**
   * Gets the material information of this brep. NOTE that there can be several
   * different materials assigned to this brep, which each match a different set
   * of vertices in the point list. This method returns the first material with
   * a transparency greater than zero, or the last material if none is
   * transparent.
   *
   * @return The visual material information, or null if there is none.
   */
  public MaterialInfo getMaterialInfo() {
    // Stays null when no material was ever added.
    MaterialInfo aMaterialInfo = null;
    Iterator<MaterialInfo> anIterator = this.materials.iterator();
    while ( anIterator.hasNext() ) {
      aMaterialInfo = anIterator.next();
      if ( aMaterialInfo.transparency > 0 ) {
        break;
      }
    }
    return aMaterialInfo;
  }

  /**
   * Whether this brep contains multiple materials that together cover all of
   * its vertices.
   *
   * @return Whether this brep has multiple materials.
   */
  public boolean hasMultipleMaterials() {
    // Becomes false as soon as points are added after the last addMaterialInfo, since those points
    // are not yet covered.
    return (this.materials.size() > 1 && this.materialAssignedCount > 0 &&
        this.materialAssignedCount == this.points.size() &&
        this.materials.size() == this.materialVertexCounts.size());
  }

  /**
   * Gets all the material information of this brep, ordered so that each
   * material matches the next continuous range of vertices.
   *
   * @return The list of visual material information for this brep or null if
   *         not set.
   */
  public ArrayList<MaterialInfo> getMaterialList() {
    return this.hasMultipleMaterials( ) ? this.materials : null;
  }

  /**
   * Gets the material to vertex mapping of this brep, which indicates how many
   * vertices the ith material in the material list has assigned.
   *
   * @return The list of assigned vertices for each of the materials or null if
   *         not set.
   */
  public ArrayList<Integer> getMaterialVertexList() {
    return this.hasMultipleMaterials( ) ? this.materialVertexCounts : null;
  }

  /**
   * Adds some material information to this brep. The material information is
   * automatically mapped to the vertices of the brep added since the last
   * material-to-vertices mapping. That way the vertices list can continue
   * to grow and the material properties are automatically added sequentially to
   * the overall list of vertices. If the material equals the last added one,
   * its vertex range is extended instead.
   *
   * @param info
   *          The material information to add.
   */
  public void addMaterialInfo( MaterialInfo info ) {
    if ( info != null ) {
      // Example: with 6 points and material A added, counts are [6]. After 4 more points and A
      // again, they are [10]. After 2 more points and B, they are [10, 2].
      int aVerticesWithoutMaterials =
          this.points.size( ) - this.materialAssignedCount;
      // If no points were added since the previous call, the material is dropped, not kept for
      // later points.
      if ( aVerticesWithoutMaterials > 0 ) {
        int aMaterialIdx = this.materials.size( ) - 1;
        // Uses MaterialInfo.equals, so an equal but distinct instance also extends the last range.
        if ( !this.materials.isEmpty( ) &&
            this.materials.get( aMaterialIdx ).equals( info ) ) {
          int anAssignedVertices =
              this.materialVertexCounts.get( aMaterialIdx ) +
                  aVerticesWithoutMaterials;
          this.materialVertexCounts.set( aMaterialIdx, anAssignedVertices );
        } else {
          this.materials.add( info );
          this.materialVertexCounts.add( aVerticesWithoutMaterials );
        }
        this.materialAssignedCount += aVerticesWithoutMaterials;
      }
    }
  }

  /**
   * Generates an RGBA color array with one color per vertex in this brep.
   *
   * @return The color array with one RGBA color per vertex.
   */
  public float[] getColors() {

    float[] aColors = null;
    // A single material, or counts that do not sum to the point count, gives null.
    if ( this.materials != null && this.materialVertexCounts != null &&
        this.materials.size() > 1 &&
        this.materialVertexCounts.size() == this.materials.size() ) {

      int aNumMaterials = this.materials.size();

      int aVertexCount = 0;
      for ( int i = 0; i < aNumMaterials; i++ ) {
        aVertexCount += this.materialVertexCounts.get( i ).intValue();
      }

      if ( aVertexCount != this.points.size() ) {
        return null;
      }

      // Four floats per vertex in RGBA order. Alpha is 1 - transparency, so transparency 0.25
      // gives alpha 0.75.
      aColors = new float[ 4 * aVertexCount ];
      int I = 0;
      for ( int i = 0; i < aNumMaterials; i++ ) {
        int aVerticesForMaterial = this.materialVertexCounts.get( i ).intValue();
        MaterialInfo aMaterial = this.materials.get( i );
        float anAlpha = 1 - aMaterial.transparency;
        float aRed = aMaterial.red;
        float aGreen = aMaterial.green;
        float aBlue = aMaterial.blue;
        for ( int j = 0; j < aVerticesForMaterial; j++ ) {
          aColors[ I++ ] = aRed;
          aColors[ I++ ] = aGreen;
          aColors[ I++ ] = aBlue;
          aColors[ I++ ] = anAlpha;
        }
      }
    }

    return aColors;
  }

  /**
   * Removes pairs of coincident quadrilateral faces that face in opposite
   * directions. Only breps with a single material, 10 to 40 strips, no holed
   * faces and more than one quadrilateral face are processed.
   */
  public void cleanDuplicateFacesBrep() {
    if ( disableCleaning ) {
      return;
    }

    if ( this.materials.size( ) > 1 || ( this.materialAssignedCount > 0 &&
        this.materialAssignedCount != this.points.size( ) ) ) {
      return;
    }

    // Check if the brep matches the known structure
    if ( this.strips.size( ) < 10 || this.strips.size( ) > 40 ) {
      return;
    }

    // Only faces with one contour are handled, which is why every face is written back below with
    // a contour count of 1.
    for ( int i = 0; i < this.contours.size( ); i++ ) {
      if ( this.contours.get( i ).intValue( ) > 1 ) {
        return;
      }
    }

    int numRectFaces = 0;
    for ( int i = 0; i < this.strips.size( ); i++ ) {
      if ( this.strips.get( i ).intValue( ) == 4 ) {
        numRectFaces++;
      }
    }

    // The brep must contain more than one quadrilateral in strip format to
    // have duplicate quadrilaterals
    if ( numRectFaces <= 1 ) {
      return;
    }

    // Create face info objects from the strip+point structure
    LinkedHashSet<DuplicateFaceKey> aFaces =
        new LinkedHashSet<>( this.strips.size( ) * 3 / 2 );
    int pointIdx = 0;
    for ( int i = 0; i < this.strips.size( ); i++ ) {
      int numFacePoints = this.strips.get( i ).intValue( );
      Point[] facePoints = new Point[ numFacePoints ];
      for ( int j = 0; j < facePoints.length; j++ ) {
        // Throws IndexOutOfBoundsException if the strip counts sum to more than the number of
        // points.
        Point aFacePoint = this.points.get( pointIdx++ );
        facePoints[ j ] = aFacePoint;
      }
      DuplicateFaceKey face = new DuplicateFaceKey( facePoints );

      // contains matches only a face with the same vertex count and coordinate sums, a nearly
      // opposite normal and the same rounded minimum corner. Both faces of such a pair are
      // dropped.
      if ( face.vertices.length == 4 && aFaces.contains( face ) ) {
        // Remove the duplicate quadrilateral together with its counterpart
        aFaces.remove( face );
      } else {
        aFaces.add( face );
      }
    }

    // The sizes differ only when a face was left out. Otherwise the lists are not touched.
    if ( aFaces.size( ) != this.strips.size( ) ) {
      // Rewrite the structure using the faces if some of the faces were
      // removed
      this.points.clear( );
      this.strips.clear( );
      this.contours.clear( );

      for ( DuplicateFaceKey face : aFaces ) {
        for ( int i = 0; i < face.vertices.length; i++ ) {
          this.points.add( face.vertices[ i ] );
        }

        this.strips.add( Integer.valueOf( face.vertices.length ) );
        this.contours.add( Integer.valueOf( 1 ) );
      }

      if ( this.materialAssignedCount > 0 ) {
        this.materialAssignedCount = this.points.size( );
        this.materialVertexCounts.set( 0, Integer.valueOf( this.materialAssignedCount ) );
      }
    }
  }

  private static boolean isOutermostContour( List<List<Point>> contours,
                                             int index ) {
    for ( int i = 0; i < contours.size( ); i++ ) {
      if ( i == index ) {
        continue;
      }

      // Only the first point of the contour is tested against each other contour.
      if ( GeomUtils.pointInsidePolygon3d( contours.get( index ).get( 0 ),
                                           contours.get( i ) ) ) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsAllContours( List<List<Point>> contours,
                                              int index ) {
    for ( int i = 0; i < contours.size( ); i++ ) {
      if ( i == index ) {
        continue;
      }

      // True only if GeomUtils.polygonInPolygon holds for every other contour paired with the one
      // at index.
      if ( !GeomUtils.polygonInPolygon( contours.get( i ), contours.get( index ) ) ) {
        return false;
      }
    }
    return true;
  }

  private static int findOuterContourIndex( int numContours,
                                            List<List<Point>> contours ) {
    // Contour 0 is kept if its first point lies inside no other contour. Any other index must also
    // pass containsAllContours, and 0 is the fallback when none does.
    if ( isOutermostContour( contours, 0 ) ) {
      return 0;
    }

    for ( int i = 1; i < numContours; ++i ) {
      if ( isOutermostContour( contours, i ) &&
           containsAllContours( contours, i ) ) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Validates the Brep by confirming that in each face with multiple contours
   * the outer contour comes first. If another contour is found to be the
   * outer one, the contours and strips of that face are reordered.
   *
   * @return The number of faces that had to be fixed by reordering its contours
   *         and strips.
   */
  public int validateAndFix() {

    int aFixCount = 0;
    if ( disableCleaning ) {
      return aFixCount;
    }

    int aStripIdx = 0;
    int aPointIdx = 0;
    ArrayList<List<Point>> aNumPointsPerStrip = new ArrayList<>();

    for ( Integer aContourSize : this.contours ) {
      // We are only interested in polygons formed by contours here
      int aContourVertexCount = aContourSize.intValue( );
      // A single-contour face is skipped by moving past its one strip and its points.
      if ( aContourVertexCount == 1 ) {
        aPointIdx += this.strips.get(aStripIdx++).intValue( );
      }
      else if ( aContourVertexCount > 1 ) {
        aNumPointsPerStrip.clear( );

        // Read points belonging to this polygon into the aNumPointsPerStrip
        // list and save the point index range of the Brep that the polygon has.
        int aBeginPointIdx = aPointIdx;
        for ( int i = 0; i < aContourVertexCount; i++ ) {
          int aNumStripvertices = this.strips.get( aStripIdx++ ).intValue( );

          // These are views into points. They stay usable because rotateContourPoints only sets
          // elements, and the list is cleared before the next face.
          List<Point> aStripVertices = this.points.subList( aPointIdx,
                                                            aPointIdx +
                                                                aNumStripvertices );
          aNumPointsPerStrip.add( aStripVertices );

          aPointIdx += aNumStripvertices;
        }
        int anEndPointIdx = aPointIdx - 1;

        int out = findOuterContourIndex( aContourVertexCount, aNumPointsPerStrip );
        if ( out != 0) {
          // aStripIdx - aContourVertexCount is the face's first strip. For example, a face of 3
          // contours starting at strip 5 leaves aStripIdx at 8, which gives 5.
          rotateContourPoints( aBeginPointIdx,
                               anEndPointIdx,
                               aNumPointsPerStrip,
                               out,
                               aStripIdx - aContourVertexCount );

          aFixCount++;
        }
      }
    }

    return aFixCount;
  }

  private void rotateContourPoints( int theBeginPointIdx,
                                    int theEndPointIdx,
                                    List<List<Point>> theNumPointsPerStrip,
                                    int theSelectedIdx,
                                    int theStripsOffset ) {
    // Switch the order of the numVertices information on the
    // strips-list in the same way as the contours are switched.
    Collections.swap( this.strips,
                      theStripsOffset,
                      theStripsOffset + theSelectedIdx );
    // The order becomes [selected, 1..selected-1, 0, selected+1..], so contours 0 and selected
    // trade places, matching the strip swap. Example: strips [3,5,4] with selected 2 become
    // [4,5,3], and the points run 4, then 5, then 3 vertices.
    ArrayList<Point> correctlyOrderedPoints = new ArrayList<>();
    correctlyOrderedPoints.addAll( theNumPointsPerStrip.get( theSelectedIdx ) );
    for ( int i = 1; i < theSelectedIdx; i++ ) {
      List<Point> aToBeAddedStrip = theNumPointsPerStrip.get( i );
      correctlyOrderedPoints.addAll( aToBeAddedStrip );
    }

    correctlyOrderedPoints.addAll( theNumPointsPerStrip.get( 0 ) );

    for ( int i = theSelectedIdx + 1; i < theNumPointsPerStrip.size( ); i++ ) {
      List<Point> aToBeAddedStrip = theNumPointsPerStrip.get( i );
      correctlyOrderedPoints.addAll( aToBeAddedStrip );
    }

    // Copy the aNumPointsPerStrip information, now in the correct order,
    // to the points-list.
    Collections.copy( this.points.subList( theBeginPointIdx, theEndPointIdx + 1 ),
                      correctlyOrderedPoints );
  }
}
