package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

public class RectangleUtils2d
{
    /**
     * Calculates whether the polygon is a 2D-rectangle or not. In this context a rectangle is a
     * four-cornered polygon with 90 degrees angles in every corner.
     *
     * @param vertices The list of the polygon's vertices.
     * @return True if the polygon is a rectangle, otherwise false.
     */
    public static boolean isRectangle(List<? extends Vector2d> vertices)
    {
        // Exactly four entries are required. Duplicate points are not removed here.
        if (vertices.size() != 4)
        {
            // It is impossible for a rectangle to have 4 different points if there are not 4 points.
            return false;
        }

        // Copies into a List<Vector2d> to match the parameter type of isRightCorner.
        List<Vector2d> vertexList = new ArrayList<>(vertices);

        for (int i = 0; i < 4; ++i)
        {
            if (!isRightCorner(i, vertexList))
            {
                return false;
            }
        }

        return true;
    }

    @SuppressFBWarnings({ "CE_CLASS_ENVY" })
    private static boolean isRightCorner(int index, List<Vector2d> vertices)
    {
        Vector2d corner = vertices.get(index);
        // Neighbours wrap cyclically. For index 0, next is 1 and prev is (0 + 3) % 4 = 3.
        Vector2d next = vertices.get((index + 1) % 4);
        Vector2d prev = vertices.get((index + 3) % 4);
        MVector2d d1 = next.getDifference(corner);
        MVector2d d2 = prev.getDifference(corner);
        d1.normalize();
        d2.normalize();
        // The corner counts as right when the unit edges have |cos| < 0.0001, which is roughly
        // within 0.006 degrees of 90.
        return Math.abs(d1.getDotProduct(d2)) < 0.0001;
    }

    /**
     * Removes duplicates from the given <code>points</code>-list and return the result of the
     * operation in a new list.
     *
     * @param points Original list from which duplicates are removed.
     * @return A new list without duplicate items.
     */
    public static List<Vector2d> removeDuplicates(List<? extends Vector2d> points)
    {
        // Keeps the first occurrence of each point in input order. Matching uses equals through
        // contains, which is quadratic in the list size.
        List<Vector2d> vertices = new ArrayList<>();
        for (Vector2d vertex : points)
        {
            if (!vertices.contains(vertex))
            {
                vertices.add(vertex);
            }
        }
        return vertices;
    }
}
