package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.IQuad;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * The {@code Quad} class represents polygons with exactly four vertices.
 */
@ExtensionInterface
public class Quad extends Polygon implements IQuad {

  // (0) Data
  static final long serialVersionUID = 1960238479448289244L;

  /**
   * Constructs a new {@code Quad} with empty vertices. The subclass is responsible for filling in
   * the outer contour when this constructor is used.
   */
  public Quad() {
    super();
    // Empty contour
  }

  public Quad(Point[] ps) {
    super(ps);
    // super has already stored the contour before this check runs.
    if (ps.length != 4) {
      throw new RuntimeException(
          "Illegal vertex count: A Quad must have exactly 4 vertices! Had: " + ps.length);
    }
  }

  public Quad(Point[] ps, List hs) {
    super(ps, hs);
    if (ps.length != 4) {
      throw new RuntimeException(
          "Illegal vertex count: A Quad must have exactly 4 vertices! Had: " + ps.length);
    }
  }

  @Override
  public void setOuterContour(Point[] pos) {
    // Checking before super means a rejected contour leaves the previous one in place.
    if (pos.length != 4) {
      throw new RuntimeException(
          "Illegal vertex count: A Quad must have exactly 4 vertices! Had: " + pos.length);
    }
    super.setOuterContour(pos);
  }
}
