package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.ITriangle;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * Triangle - planar convex hull spanned by 3 points. A special case of a Polygon, so that
 * geometrical queries etc. work for this class as well.
 * 
 */
@ExtensionInterface
public class Triangle extends Polygon implements ITriangle
{

    static final long serialVersionUID = 2141848896960703555L;

    /** Only for serialization purpose */
    public Triangle()
    {
    }

    /** Triangle is defined by an array of 3 Points forming the triangle. */
    public Triangle(Point[] outer)
    {
        // The count can only be checked after super(outer) has run, because the super call must
        // come first. The exception still keeps the object from being returned.
        super(outer);
        if (outer.length != 3) {
            throw new RuntimeException(
                    "Illegal vertex count: A Triangle must have exactly 3 vertices!");
        }
    }

    /** Triangle is defined by 3 Points forming the triangle + hole Points. */
    public Triangle(Point[] outer, List holes)
    {
        // Holes are passed on unchecked; only the outer contour must have 3 points.
        super(outer, holes);
        if (outer.length != 3) {
            throw new RuntimeException(
                    "Illegal vertex count: A Triangle must have exactly 3 vertices!");
        }
    }

    @Override
    public void setOuterContour(Point[] outer)
    {
        // Checked before delegating, so a bad array leaves the current contour untouched.
        if (outer.length != 3) {
            throw new RuntimeException(
                    "Illegal vertex count: A Triangle must have exactly 3 vertices!");
        }
        super.setOuterContour(outer);
    }
}
