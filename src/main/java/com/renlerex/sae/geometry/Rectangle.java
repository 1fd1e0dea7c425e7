package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.IRectangle;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The {@code Rectangle} class represents rectangles in space. Currently, this geometry is purely
 * virtual. All real data is stored in a {@link Polygon} contour.
 *
 * @see Quad
 */
@ExtensionInterface
public class Rectangle extends Polygon implements IRectangle {
  // (0) Data
  static final long serialVersionUID = 7942164874089481796L;

  /**
   * Constructs a new {@code Rectangle} with an empty contour. Before the {@code Rectangle} is
   * useable, the contour must be explicitly set using the following method call:
   * {@code Rectangle.set(Vector, Vector, Vector)}.
   */
  public Rectangle() {
    super();
    // Empty contour
  }

  /**
   * Constructs a new {@code Rectangle} with a counterclockwise {@code Polygon} contour defined by
   * the given parameters. The {@code firstVector} and {@code secondVector} must be perpendicular
   * direction vectors.
   *
   * @param origin       start point of the first edge of the rectangle
   * @param firstVector  must be a vector from origin to the second point of the first edge
   * @param secondVector direction vector of the second edge of the rectangle
   */
  public Rectangle(IVector origin, IVector firstVector, IVector secondVector) {
    super();

    set(origin, firstVector, secondVector);
  }

  // (1) Methods

  /**
   * Sets the contour of the {@code Rectangle} to a counterclockwise {@code Polygon} contour defined
   * by the given parameters. The {@code firstVector} and {@code secondVector} must be perpendicular
   * direction vectors.
   *
   * @param origin       start point of the first edge of the rectangle
   * @param firstVector  must be a vector from origin to the second point of the first edge
   * @param secondVector direction vector of the second edge of the rectangle
   */
  public void set(IVector origin, IVector firstVector, IVector secondVector) {
    // Components are copied, so later changes to the IVector arguments do not move the rectangle.
    Point orig = new Point(origin.x(), origin.y(), origin.z());
    Point offset1 = new Point(firstVector.x(), firstVector.y(), firstVector.z());
    Point offset2 = new Point(secondVector.x(), secondVector.y(), secondVector.z());

    // Setup points
    Point p2 = new Point(orig);
    p2.add(offset1);
    Point p3 = new Point(p2);
    p3.add(offset2);
    // p4 = origin + secondVector. For origin (0,0,0), first (2,0,0) and second (0,3,0), the
    // contour is (0,0,0),(2,0,0),(2,3,0),(0,3,0). Perpendicularity is not checked, and
    // non-perpendicular vectors give a parallelogram.
    Point p4 = new Point(p3);
    p4.sub(offset1);

    Point[] contour = new Point[]{orig, p2, p3, p4};

    // Set polygon.
    setOuterContour(contour);
  }
}
