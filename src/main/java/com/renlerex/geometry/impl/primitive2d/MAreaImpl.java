package com.renlerex.geometry.impl.primitive2d;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Rectangle2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A shape composed of arbitrary area primitives. It can be cut and joined with other shapes which
 * allows the creation of shapes which can be described neither by a contour nor by a segment.
 */
public class MAreaImpl implements MArea
{
    /**
     * Backing geometry. It is exposed live through getJavaArea(), and every boolean operation
     * mutates it in place.
     */
    private final Area area;

    /**
     * Default constructor
     */
    public MAreaImpl()
    {
        area = new Area();
    }

    /**
     * Constructs the area from positions.
     *
     * @param positions in {@link Vector2d} coordinates
     */
    public MAreaImpl(List<? extends Vector2d> positions)
    {
        // Fewer than three points cannot enclose area. This branch also keeps toPath() from
        // indexing into a list that is too short.
        if (positions.size() < 3)
        {
            area = new Area();
        }
        else
        {
            area = new Area(toPath(positions));
        }
    }

    /**
     * Copy constructor which constructs an area instance from another area instance. This will
     * create a deep copy of the passed area.
     *
     * @param area the area to copy
     */
    public MAreaImpl(com.renlerex.geometry.primitive2d.Area area)
    {
        // Only MAreaImpl arguments work; any other Area implementation fails the cast with
        // ClassCastException.
        this.area = new Area(((MAreaImpl) area).getJavaArea());
    }

    /**
     * Copy constructor which constructs an area instance from anything that is an instance of the
     * {@link java.awt.Shape} interface.
     *
     * @param shape the shape to use for the area
     */
    public MAreaImpl(Shape shape)
    {
        this.area = new Area(shape);
    }

    @Override
    public void add(com.renlerex.geometry.primitive2d.Area areaIn)
    {
        // Same cast requirement. This area is changed and the argument is left as it was.
        area.add(((MAreaImpl) areaIn).getJavaArea());
    }

    @Override
    public boolean clean(double angleTolerance)
    {
        return AreaUtils.simplifyPolygons(this, angleTolerance);
    }

    @Override
    public boolean contains(Vector2d vIn)
    {
        return area.contains(vIn.getX(), vIn.getY());
    }

    @Override
    public double getSize()
    {
        return AreaUtils.computeNetArea(this);
    }

    @Override
    public List<MPolygon2d> getHoles()
    {
        // Counterclockwise contours are reported as holes and clockwise ones as polygons, as split
        // by AreaUtils.
        return AreaUtils.getCounterClockwiseContours(this)
            .stream()
            .map(c -> MPolygon2d.create(c))
            .collect(Collectors.toList());
    }

    @Override
    public MPolygon2d getLargestPolygon()
    {
        // Starting at 0 means a contour with zero or negative area is never picked. If none is
        // positive, a polygon is created from an empty vertex list.
        double maxArea = 0;
        List<MVector2d> largestPolygonVertexList = Collections.emptyList();
        List<List<MVector2d>> allPolygonVertexLists = AreaUtils.getClockwiseContours(this);

        for (int i = 0; i < allPolygonVertexLists.size(); i++)
        {
            List<MVector2d> currentList = allPolygonVertexLists.get(i);
            Polygon2d currentPolygon = Polygon2d.create(currentList);
            double currentArea = currentPolygon.getArea();

            // Strict comparison keeps the first contour when two areas are equal.
            if (currentArea > maxArea)
            {
                maxArea = currentArea;
                largestPolygonVertexList = currentList;
            }
        }
        return MPolygon2d.create(largestPolygonVertexList);
    }

    @Override
    public Rectangle2d getMinimumBoundingRectangle()
    {
        return AreaUtils.getMinimumBoundingRectangle(this);
    }

    @Override
    public List<MPolygon2d> getNarrowParts(double minWidth, double maxWidth, double areaRadius)
    {
        // The parts narrower than minWidth are those that an opening with minWidth (shrink by half
        // the width, then grow back) removes; of these, the parts that an opening with maxWidth
        // removes as well are left out. areaRadius widens the grow step so that the borders of
        // the wide parts do not come back as slivers.
        MArea narrow = getOpeningRemainder(minWidth, areaRadius);
        if (maxWidth > 0.0 && maxWidth < minWidth)
        {
            narrow.subtract(getOpeningRemainder(maxWidth, areaRadius));
        }
        return narrow.getPolygons();
    }

    private MArea getOpeningRemainder(double width, double areaRadius)
    {
        MArea opened = new MAreaImpl(this);
        opened.resize(-width / 2.0);
        opened.resize(width / 2.0 + areaRadius);
        MArea remainder = new MAreaImpl(this);
        remainder.subtract(opened);
        return remainder;
    }

    @Override
    public List<MPolygon2d> getPolygons()
    {
        return AreaUtils.getClockwiseContours(this)
            .stream()
            .map(c -> MPolygon2d.create(c))
            .collect(Collectors.toList());
    }

    @Override
    public List<MVector2d> getVertices()
    {
        return AreaUtils.getVertices(this);
    }

    @Override
    public void intersect(com.renlerex.geometry.primitive2d.Area areaIn)
    {
        area.intersect(((MAreaImpl) areaIn).getJavaArea());
    }

    @Override
    public boolean isEmpty()
    {
        return area.isEmpty();
    }

    @Override
    public boolean isSingular()
    {
        return area.isSingular();
    }

    @Override
    public void reset()
    {
        area.reset();
    }

    @Override
    public void resize(double radius)
    {
        // Same as resize(radius, false).
        AreaUtils.offsetArea(this, radius, false);
    }

    public void resize(double radius, boolean offsetFlag)
    {
        AreaUtils.offsetArea(this, radius, offsetFlag);
    }

    @Override
    public void subtract(com.renlerex.geometry.primitive2d.Area areaIn)
    {
        area.subtract(((MAreaImpl) areaIn).getJavaArea());
    }

    /**
     * Wipes out all internal cutouts so that they are filled.
     */
    public void removeHoles()
    {
        AreaUtils.unionPolygons(this);
    }

    /**
     * Returns the java.awt.Area instance backing this area. Modifications on the returned
     * instance will modify the internal instance.
     *
     * @return the java.awt instance
     */
    Area getJavaArea()
    {
        return this.area;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only another MAreaImpl can be equal. java.awt.geom.Area.equals(Area) compares the
        // enclosed geometry, not the path layout.
        if (obj instanceof MAreaImpl)
        {
            MAreaImpl another = (MAreaImpl) obj;
            return area.equals(another.area);
        }

        return false;
    }

    @Override
    public void scale(double factor)
    {
        AffineTransform transform = new AffineTransform();
        // Scales about the origin, so the shape moves as well as grows. For example, factor 2 maps
        // (1,1) to (2,2).
        transform.scale(factor, factor);
        area.transform(transform);
    }

    @Override
    public MAABB2d getBoundingRectangle()
    {
        Rectangle2D bb = area.getBounds2D();
        return MAABB2d.create(Vector2d.create(bb.getMinX(), bb.getMinY()),
            Vector2d.create(bb.getMaxX(), bb.getMaxY()));
    }

    @Override
    public int hashCode()
    {
        // equals() compares enclosed geometry, which has no stable per-instance hash, so all
        // instances share one hash value.
        return 0;
    }

    private static boolean isNear(Vector2d v1, Vector2d v2, double tolerance)
    {
        // Comparing squared values avoids a square root. A tolerance of 1e-6 becomes 1e-12.
        double tolSquared = tolerance * tolerance;
        double x = v1.getX() - v2.getX();
        double y = v1.getY() - v2.getY();
        double distSquared = x * x + y * y;
        return distSquared <= tolSquared;
    }

    private Path2D toPath(List<? extends Vector2d> positions)
    {
        boolean is64Bit = false;

        for (Vector2d pos : positions)
        {
            double x = pos.getX();
            double y = pos.getY();

            // Any coordinate that does not round-trip through float forces the double path, so
            // the float path is used only when every coordinate is exactly representable as float.
            if (0 != Double.compare(x, (float) x) ||
                0 != Double.compare(y, (float) y))
            {
                is64Bit = true;
                break;
            }
        }

        int nrPoints = positions.size();

        // With the non-zero winding rule, overlapping loops of the same direction are filled
        // rather than cancelled.
        Path2D path = is64Bit ? new Path2D.Double(Path2D.WIND_NON_ZERO, nrPoints)
            : new Path2D.Float(Path2D.WIND_NON_ZERO, nrPoints);

        path.moveTo(positions.get(0).getX(), positions.get(0).getY());

        double tolerance = 1.0E-6;
        // A last point that repeats the first is dropped, since closePath() already adds the
        // closing edge.
        if (isNear(positions.get(0), positions.get(nrPoints - 1), tolerance))
        {
            --nrPoints;
        }

        for (int i = 1; i < nrPoints; ++i)
        {
            path.lineTo(positions.get(i).getX(), positions.get(i).getY());
        }
        path.closePath();

        return path;
    }

    @Override
    public String toString()
    {
        return getPolygons().toString();
    }
}
