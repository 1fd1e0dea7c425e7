/*
 * Queues area and polygon render tasks and draws them all at one shared elevation when visualize
 * runs. visualize renders the queue in insertion order and then empties it, even if rendering
 * throws. addMeasuresToAreas builds dimension tasks from the queued area tasks, so it must be
 * called before visualize, which clears them. It adds measures from each queued area to each given
 * rectangle's first side, and for each side of the given area's minimum bounding rectangle.
 * Near-parallel duplicates are then dropped before the remaining tasks are sent to the visualizer.
 */
package com.renlerex.saf.plugins.accessibilityplugin.visualizations;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.layoutplugin.AreaIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Visualizes colored areas and polygons at a given elevation, and adds dimension measures for
 * them.
 *
 */
@ExtensionInterface
public class AreaVisualizationTask extends VisualizationTask
{
    /**
     * Renders one area with the given color.
     */
    private static class AreaTask extends RenderTask
    {
        private final Area area;
        private final Color3f color;

        AreaTask(Area areaToSet, Color3f colorToSet)
        {
            super();
            this.area = areaToSet;
            this.color = colorToSet;
        }

        /**
         * The elevation comes from visualize rather than the constructor, so setElevation can
         * change it after tasks are queued.
         */
        @Override
        protected void render(VisualizationInterface vi, double z)
        {
            vi.addArea(area, z, color, 0.5f);
        }
    }

    /**
     * Base class for deferred rendering tasks.
     */
    private abstract static class RenderTask
    {
        protected abstract void render(VisualizationInterface vi, double z);
    }

    private static class PolygonTask extends RenderTask
    {
        /**
         * This is the caller's array; render overwrites the z of each point in place, so the
         * caller's points end up at the elevation.
         */
        private final Point[] points;
        private final Color3f color;
        private final float lineWidth;

        PolygonTask(Point[] polyset, Color3f col, float width)
        {
            super();
            this.points = polyset;
            this.color = col;
            this.lineWidth = width;
        }

        @Override
        protected void render(VisualizationInterface vi, double z)
        {
            for(int i = 0; i < points.length; i++)
            {
                points[i].z = z;
            }
            vi.addPolygon(points, color, 0.0f, lineWidth);
        }
    }

    public static final Color3f DEFAULT_COLOR = new Color3f(0.0f, 0.0f, 1.0f);
    private double elevation = 0;

    /**
     * Holds RenderTask objects in insertion order; visualize clears it, and addDistanceDimensions
     * reads the AreaTask entries.
     */
    private ArrayList tasks = new ArrayList();
    private static final Vector3d normal = new Vector3d(0, 0, 1);

    /**
     * Sets the height elevation for the areas
     * 
     * @param z height to properly visualize the areas
     */
    public void setElevation(double z)
    {
        this.elevation = z;
    }

    /**
     * Null polygons and those with fewer than three points are silently skipped.
     */
    public void addPolygonAndColor(Point[] polygon, Color3f color, float width)
    {
        if(polygon != null && polygon.length > 2)
        {
            this.tasks.add(new PolygonTask(polygon, color, width));
        }
    }

    /**
     * Empty areas are skipped; a null area would throw on isEmpty.
     */
    public void addAreaAndColor(Area area, Color3f color)
    {
        if(!area.isEmpty())
        {
            this.tasks.add(new AreaTask(area, color));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void visualize(VisualizationInterface vi)
    {
        try
        {
            for(Iterator it = this.tasks.iterator(); it.hasNext();)
            {
                ((RenderTask)it.next()).render(vi, elevation);
            }
        }
        finally
        {
            // Clearing in finally means each queued task is rendered at most once, and measures
            // added after visualize find no areas.
            this.tasks.clear();
        }
    }

    /**
     * Adds dimension measures from the stored areas to the given rectangles and for the
     * bounding rectangle of the given area.
     * 
     * @param area area to find the boundary
     * @param rect rectangles for dimensioning
     * @param vi visualization on which to add the markers and measurements
     * @param z elevation of the space to visualize
     */
    public void addMeasuresToAreas(Area area, Point[][] rect, VisualizerInterface vi, double z)
    {
        ArrayList dimensions = new ArrayList();

        for(int idx = 0; idx < rect.length; ++idx)
        {
            addDistanceDimensions(rect[idx], z, dimensions);
        }

        // Dimension the space and remove duplicate measures
        Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(area);
        for(int idx = 0; idx < rectangle.length; idx++)
        {
            rectangle[idx].z = z;
        }
        Vector3d w = new Vector3d();
        Vector3d v = new Vector3d();

        // w runs from corner 2 to corner 1 and v from corner 0 to corner 1, so each is
        // perpendicular to the side it is paired with and points away from the rectangle.
        w.sub(rectangle[1], rectangle[2]);
        v.sub(rectangle[1], rectangle[0]);

        dimensions.add(new DimensionVisualizationTask(rectangle[0], rectangle[1], normal, w));
        dimensions.add(new DimensionVisualizationTask(rectangle[1], rectangle[2], normal, v));

        // Negating gives the outward vectors for the opposite sides 2-3 and 3-0.
        w.negate();
        v.negate();

        dimensions.add(new DimensionVisualizationTask(rectangle[2], rectangle[3], normal, w));
        dimensions.add(new DimensionVisualizationTask(rectangle[3], rectangle[0], normal, v));
        removeDuplicateDimensions(dimensions);
        for(Iterator iter = dimensions.iterator(); iter.hasNext();)
        {
            DimensionVisualizationTask t = (DimensionVisualizationTask)iter.next();

            // Entries nulled by removeDuplicateDimensions are skipped.
            if(t != null)
                vi.visualize(t);
        }
    }

    /**
     * Adds dimensions from the area that is on top of the given rectangle.
     * 
     * @param r rectangle corner points
     * @param z elevation to use for additional vertices
     * @param tasks list of dimension tasks to add to
     */
    private void addDistanceDimensions(Point[] r,
                                       double z,
                                       ArrayList tasks)
    {
        Vector3d dimensionDir = new Vector3d();
        dimensionDir.sub(r[1], r[0]);
        // The side r0 to r1 is rotated 90 degrees counterclockwise in the xy plane; for r0 (0,0)
        // and r1 (1000,0) dimensionDir becomes (0,1).
        dimensionDir.set(-dimensionDir.y, dimensionDir.x, 0);
        dimensionDir.normalize();

        Vector3d v = new Vector3d();
        Point mp1 = new Point();
        Vector3d w = new Vector3d();

        // The field this.tasks holds queued render tasks, while the parameter tasks collects the
        // new dimensions.
        Iterator doIter = this.tasks.iterator();
        while(doIter.hasNext())
        {
            Object drawTask = doIter.next();
            if(drawTask instanceof AreaTask)
            {
                // Add the dimension
                Area current = ((AreaTask)drawTask).area;
                double minDim1 = Double.MAX_VALUE;

                // Find closest point and add dimension
                Point mp = new Point();
                AreaIterator ai = new AreaIterator(current);
                while(ai.hasNext())
                {
                    ai.next(mp);
                    v.sub(mp, r[0]);
                    // dim is the signed distance of an area vertex from the line through r0 and
                    // r1, measured along dimensionDir; the smallest one marks the nearest vertex.
                    double dim = dimensionDir.dot(v);
                    if(dim < minDim1)
                    {
                        mp1.set(mp);
                        minDim1 = dim;
                    }
                }

                // Areas that overlap the side or lie within 100 of it get no dimension. With
                // vertex (300,450) nearest, minDim1 is 450 and mp2 becomes (300,0) on the side
                // line.
                if(minDim1 > 100)
                {
                    w.set(dimensionDir);
                    w.scale(-minDim1);
                    Point mp2 = new Point();
                    mp2.add(mp1, w);
                    mp1.z = z;
                    mp2.z = z;
                    // (dimensionDir.y, -dimensionDir.x) is the unit vector from r0 to r1, passed
                    // as the dimension's fourth argument.
                    w.set(dimensionDir.y, -dimensionDir.x, 0);
                    tasks.add(new DimensionVisualizationTask(mp1, mp2, normal, w));
                }
            }
        }
    }

    /**
     * Removes duplicate measurements from the given list of dimensions.
     * 
     * @param dims dimensions lists
     */
    private void removeDuplicateDimensions(ArrayList dims)
    {
        Vector3d s = new Vector3d();
        Vector3d v = new Vector3d();
        Vector3d w = new Vector3d();

        // Entries are set to null rather than removed, so indices stay valid while earlier entries
        // are compared with later ones.
        for(int idx = 0; idx < dims.size(); ++idx)
        {
            DimensionVisualizationTask dim = (DimensionVisualizationTask)dims.get(idx);
            if(dim == null)
                continue;

            v.sub(dim.getEnd(), dim.getStart());

            for(int idx2 = 0; idx2 < idx; ++idx2)
            {
                DimensionVisualizationTask dim2 = (DimensionVisualizationTask)dims.get(idx2);
                if(dim2 == null)
                    continue;

                w.sub(dim2.getEnd(), dim2.getStart());
                s.cross(v, w);
                // A near-zero cross product means the two measures are parallel or antiparallel.
                if(s.lengthSquared() < 0.01)
                {
                    // The length test compares squared lengths: 1000 and 1001 differ by 2001,
                    // which is under 2500 and counts as a duplicate, while 1000 and 1002 differ by
                    // 4004 and do not.
                    if(Math.abs(v.lengthSquared() - w.lengthSquared()) < 50 * 50
                       || dim.getStart().epsilonEquals(dim2.getStart(), 50)
                       || dim.getStart().epsilonEquals(dim2.getEnd(), 50))
                    {
                        // Of a duplicate pair the shorter measure stays; on equal length the
                        // earlier one is removed.
                        if(v.lengthSquared() > w.lengthSquared())
                        {
                            dims.set(idx, null);
                            // The current entry is gone, so comparing it with further entries is
                            // unnecessary.
                            break;
                        }
                        else
                        {
                            dims.set(idx2, null);
                        }
                    }
                }
            }
        }
    }
}
