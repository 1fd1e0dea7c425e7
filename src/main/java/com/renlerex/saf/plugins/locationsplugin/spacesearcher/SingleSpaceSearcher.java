package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.vecmath.Point3d;

/**
 * A class to search the single most probable space based on a point and possibly a surrounding
 * area.
 *
 */
@ExtensionInterface
public class SingleSpaceSearcher extends SpaceSearcher
{
    /**
     * If true, spaces are chosen by their distance to the search shape instead of
     * by their overlap with it.
     */
    private boolean preferBoundary = true;
    
    /**
     * When true, no space-group search is made after the space search fails.
     */
    private boolean skipFallback = false;

    /**
     * Constructs a new SingleSpaceSearcher
     * 
     * @param searchersProduct A search parameter for the model search.
     */
    public SingleSpaceSearcher(SProduct searchersProduct)
    {
        super(searchersProduct, SearchDirection.SearchInAnyDirection);
    }

    /**
     * Constructs a new SingleSpaceSearcher.
     * 
     * @param searchersProduct A search parameter for the model search.
     * @param skipFallback If true, no fallback search for space groups is made when
     *                     no other space is found.
     */
    public SingleSpaceSearcher(SProduct searchersProduct, boolean skipFallback)
    {
        this(searchersProduct);
        this.skipFallback = skipFallback;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean acceptSpaceHorizontally(SSpace space, double edgeMin, Point[] points)
    {
        // Irrelevant in this implementation
        return false;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean usePrimarilyStoreySpaces()
    {
        return true;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    protected double getVerticalTolerance(Point3d lowerPoint, Point3d upperPoint)
    {
        return 0.;
    }
    
    /**
     * Get the most relevant space from the vicinity. Unless boundary is preferred, the search
     * is made with growing tolerance from spaces whose shapes overlap the area, or a small
     * rectangle at the point if no area is given.
     * 
     * The points are used in checking that the space is vertically relevant.
     * 
     * If no spaces are found whose shapes are in relevant distance, then a space group
     * is sought.
     * 
     * @param point The point defining a reference elevation.
     * @param upperPoint The point defining another reference elevation.
     * @param nearbyStoreySpaces Possible spaces that should be found.
     * @param area The shape around the given point for finding nearby spaces.
     * @param output The space (or space group) that is found from a vicinity of the point.
     * @return True, if a relevant space was found and the output set has been filled. 
     */
    @Override
	public boolean findSpaces(Point3d point, Point3d upperPoint, Collection<SSpace> nearbyStoreySpaces, Area area, HashSet<SSpace> output)
    {
        ModelSearchTreePlugin searchPlugin = ModelSearchTreePlugin.getInstance();
        Shape shape = null;
        // This stays 0 while area is null, until the fallback rectangle is built.
        double shapeArea = 0f;
        
        if (area != null)
        {
            shape = area;
            shapeArea = LayoutPlugin.getArea(area);
        }
        
        double searchTolerance = 0;  // Increased in steps

        ArrayList<SSpace> relevantSpaces = new ArrayList<SSpace>();
        
        // Spaces rejected in earlier steps are excluded from later searches.
        HashSet<SSpace> rejectedSpaces = new HashSet<SSpace>();

        SSpace bestFallbackSpace = null;
        double bestFallbackDistance = Double.MAX_VALUE;
        // Spaces not overlapping the shape are scored: a higher vertical intersection and
        // a lower horizontal distance give a better score.
        double bestFallbackScore = - Double.MAX_VALUE;
        
        double currentSearchHeight = upperPoint.z - point.z;
            
        Point3d spaceLower = new Point3d();
        Point3d spaceUpper = new Point3d();
        
        SSpace bestCandidate = null;
        double bestPercentage = 0f;
        
        ArrayList<Point[]> boundaryAreas = new ArrayList<Point[]>();
        
        // The tolerance takes the values 0, 100, ..., 500. The second radius is max(50 *
        // tolerance, 500), so it is 500, 5000, ... 25000.
        for (int steps = 0; steps <= 5; steps++)
        {
            searchTolerance = steps * 100;

            // Output is cleared at each step, so it holds only the current step's hits. With
            // preferBoundary set, output keeps the hits of the last step.
            output.clear();
            searchPlugin.search(point, upperPoint,
                    new SpaceFilter(nearbyStoreySpaces, rejectedSpaces, false), searchTolerance,
                    Math.max(50. * searchTolerance, 500), output);

            if (!output.isEmpty() && !isPreferBoundary())
            {
                boolean toRelevantSpaceFound = false; 
              
                // The rectangle is built only once, at the first step that has hits, and it is
                // reused later. It grows by the tolerance on every side: with point (0,0),
                // upperPoint (0,0) and tolerance 100, it is (-100,-100) with size 200 by 200.
                if (shape==null)
                {
                    Rectangle2D.Double rect = new Rectangle2D.Double(point.x - searchTolerance,
                            point.y - searchTolerance, Math.max(1, upperPoint.x - point.x + 2 * searchTolerance),
                            Math.max(1, upperPoint.y - point.y + 2 * searchTolerance));
                    shape = rect;
                    // The rectangle area is passed through
                    // AreaUnitType.SQUARE_MILLIMETER.getInternalValue before it is compared with
                    // space areas.
                    shapeArea = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(rect.getHeight()*rect.getWidth()); 
                    
                }
                
                // boundaryAreas is never cleared, so outlines from every step with hits
                // accumulate.
                LayoutPlugin.areaToPolygons(area != null ? area : new Area(shape), boundaryAreas, null);
                
                Iterator<SSpace> iter = output.iterator();
                while (iter.hasNext())
                {
                    SSpace curSpace = iter.next();
                    // Space groups are skipped here but stay in output.
                    if (curSpace.isSpaceGroup())
                    { continue; }

                    double spaceArea = curSpace.area.getDoubleValue();

                    // A space with less than half the shape's area is rejected for all later
                    // steps. Example: shape 10, space 4.
                    if (shapeArea > spaceArea * 2)
                    {
                        iter.remove();
                        rejectedSpaces.add(curSpace);
                    }
                    else
                    {
                        // Share of the search shape covered by the space
                        ImmutableArea pathArea = LayoutPlugin.getArea(curSpace);

                        Area intersection = new Area(shape);
                        intersection.intersect(pathArea);

                        double commonArea = LayoutPlugin.getArea(intersection);

                        double percentage = commonArea / shapeArea;

                        // bestPercentage starts at 0, so only a space with some overlap becomes
                        // bestCandidate.
                        if (percentage > bestPercentage)
                        {
                            bestCandidate = curSpace;
                            bestPercentage = percentage;
                        }

                        // More than 20% overlap makes the space relevant, and the step loop ends
                        // after this step.
                        if (percentage > 0.2)
                        { 
                            toRelevantSpaceFound = true; 
                            relevantSpaces.add(curSpace);
                          
                            if (area==null)
                            { 
                                area = new ImmutableArea(shape); 
                            }
                        }
                        else
                        { 
                            rejectedSpaces.add(curSpace); 
                        }
                        
                        // Spaces with no overlap at all are scored for the fallback, even though
                        // they are also rejected.
                        if(percentage == 0)
                        {
                            if (bestFallbackScore - currentSearchHeight < 1.)
                            {
                                searchPlugin.getBounds(curSpace, spaceLower, spaceUpper);
                                // Vertical intersection of the space and the searched interval
                                double currentDistance = Math.min(upperPoint.z, spaceUpper.z)
                                        - Math.max(point.z, spaceLower.z);

                                double nearestPolygon = Double.MAX_VALUE;
                                
                                Point[] spaceOutlinePolygon = LayoutPlugin.getFootprint(curSpace);
                                
                                for (Point[] polygon : boundaryAreas)
                                {
                                    nearestPolygon = Math.min(GeomUtils2D.polygonPolygonDistance
                                                (spaceOutlinePolygon, polygon), nearestPolygon);
                                }

                                double currentHorizontalCenterDistance = nearestPolygon;
                                // Example: a vertical overlap of 2500 and a horizontal distance of
                                // 300 score 2200.
                                currentDistance = currentDistance - currentHorizontalCenterDistance;

                                if (currentDistance > bestFallbackScore)
                                { 
                                    bestFallbackSpace = curSpace;
                                    bestFallbackDistance = currentHorizontalCenterDistance;
                                    bestFallbackScore = currentDistance; 
                                }   
                            }
                        }                        
                    }
                }

                if (toRelevantSpaceFound)
                {
                    // The result is carried by relevantSpaces, so output is emptied here.
                    output.clear();
                    break;
                }
            }
        }

        if (output.isEmpty())
        {
            // The fallback order is: best partial overlap, then a non-overlapping space closer
            // than 1000 horizontally, then the space-group search.
            if (bestCandidate != null)
            {
                output.add(bestCandidate);
            }
            else if (bestFallbackSpace != null && bestFallbackDistance < 1000)
            {
              output.add(bestFallbackSpace);
            }   
            else if (!skipFallback)
            {
                // The group search stops at the first step that finds anything, and it uses the
                // tolerance for both radii.
                for (int steps = 0; steps <= 5 && output.isEmpty(); steps++)
                {
                    searchTolerance = steps * 100;
                    searchPlugin.search(point, upperPoint, new SpaceFilter(nearbyStoreySpaces, true), searchTolerance, searchTolerance, output);
                }
                removeRedundantSpaceGroups(output);
            }
        }

        SSpace newExisting = null;
        
        if (!relevantSpaces.isEmpty())
        {
            output.clear();
            output.addAll(relevantSpaces);
            newExisting = findClosestSpace(output, point.z, upperPoint.z);
        }
        else if (!output.isEmpty())
        {
            // With preferBoundary set, output here is the raw hit set of the last search step.
            if (area != null && !area.isEmpty())
            {
                // First search for includable spaces with overlapping shapes.
                newExisting = findSpaceByShape(area, isPreferBoundary(), output, point, upperPoint);
            }

            if (newExisting == null)
            {
                // searchTolerance holds the last value used above. The rectangle grows by it on
                // every side: at 500, equal points give a 1000 by 1000 square.
                Shape pathRegion = new Rectangle2D.Double(point.x - searchTolerance, point.y - searchTolerance,
                        Math.max(1, upperPoint.x - point.x + 2 * searchTolerance),
                        Math.max(1, upperPoint.y - point.y + 2 * searchTolerance));

                newExisting = findSpaceByShape(pathRegion, isPreferBoundary(), output, point, upperPoint);
            }
        }
        
        if (newExisting != null)
        {
            output.clear();
            output.add(newExisting);
            relevantSpaces.add(newExisting);
        }

        // Returns true whenever a single space was chosen. When it returns false, output may still
        // hold candidates.
        return !relevantSpaces.isEmpty();
    }

    /**
     * Get the space best matching an area around a point.
     * @param shape The shape in which interesting spaces are searched.
     * @param hit If true, only the horizontal distance of spaces with enough vertical overlap
     *            is considered; otherwise spaces largely overlapping the shape are preferred.
     * @param candidates The candidate spaces; spaces much smaller than the shape are removed.
     * @param point The lower point of the searched vertical interval.
     * @param upperPoint The upper point of the searched vertical interval.
     * @return The best matching space, or null if none is found.
     */
    private SSpace findSpaceByShape(Shape shape, boolean hit, HashSet<SSpace> candidates, Point3d point, Point3d upperPoint)
    {
        HashSet<SSpace> relevantSpaces = new HashSet<SSpace>();
        
        Area shapeArea = shape instanceof Area ? (Area)shape : new Area(shape);
        Point[] biggestPolygon = LayoutPlugin.getLargestPolygon(shapeArea, -0.1);
        
        double shapeSquareMeters = LayoutPlugin.getArea(shapeArea);
        
        // If no spaces overlap it by 85%, then the most relevant space is instead the closest one.
        double closestDistance = Double.MAX_VALUE;
        
        double[] intersectionIntervalAndDistance = new double[2];
        SSpace bestCandidate;
        SSpace closest = null;
        
        if (!hit)
        {
            bestCandidate = null;
            Iterator<SSpace> iter = candidates.iterator();
            while (iter.hasNext())
            {
                SSpace curSpace = iter.next();
                double spaceArea = curSpace.area.getDoubleValue();

                // Removal edits the caller's set, which is output in findSpaces.
                if (shapeSquareMeters > spaceArea * 2)
                {
                    iter.remove();
                }
                else
                {
                    ImmutableArea pathArea = LayoutPlugin.getArea(curSpace);
                    
                    Area intersection = new Area(shapeArea);
                    intersection.intersect(pathArea);
                    
                    double commonArea = LayoutPlugin.getArea(intersection);

                    double pointRatio = commonArea / shapeSquareMeters;

                    final double acceptablePointOverlap = 0.85;

                    // More than 85% of the shape is covered by this space.
                    if (pointRatio > acceptablePointOverlap)
                    { relevantSpaces.add(curSpace); }
                    else if (biggestPolygon != null)
                    {
                        // When biggestPolygon is null, no distance is scored and only the overlap
                        // test can select a space.
                        double centerDistance = GeomUtils2D.polygonPolygonDistance
                                    (LayoutPlugin.getFootprint(curSpace), biggestPolygon);

                        // Compared by squared distance
                        double squareDistance = centerDistance * centerDistance;

                        getVerticalIntersectionAndDistance(curSpace, point.z, upperPoint.z, intersectionIntervalAndDistance);

                        // The vertical distance counts only when there is no vertical intersection
                        double verticalDistance = intersectionIntervalAndDistance[0] > 0f ? 0 : intersectionIntervalAndDistance[1];
                        squareDistance += verticalDistance * verticalDistance;

                        if (squareDistance < closestDistance)
                        {
                            closestDistance = squareDistance;
                            bestCandidate = curSpace;
                        }
                    }
                }
            }
        }
        else
        {
            bestCandidate = null;
            Iterator<SSpace> iter = candidates.iterator();
            while (iter.hasNext())
            {
                SSpace curSpace = iter.next();
                double spaceArea = curSpace.area.getDoubleValue();

                if (shapeSquareMeters > spaceArea * 2)
                {
                    iter.remove();
                }
                else if (biggestPolygon != null)
                {
                    double centerDistance = GeomUtils2D.polygonPolygonDistance
                                (LayoutPlugin.getFootprint(curSpace), biggestPolygon);
                    getVerticalIntersectionAndDistance(curSpace, point.z, upperPoint.z, intersectionIntervalAndDistance);
                    // Example: a searched height of 3000 and a space height of 2500 require more
                    // than 1250 of vertical overlap.
                    double heightFactor = 0.5 * Math.min(upperPoint.z - point.z, curSpace.height.getDoubleValue());
                    
                    if (intersectionIntervalAndDistance[0] > heightFactor)
                    {
                        double squareDistance = centerDistance * centerDistance;
                        
                        if (squareDistance < closestDistance)
                        {
                            closestDistance = squareDistance;
                            bestCandidate = curSpace;
                        }
                    }
                }
            }
            // In this mode the candidate is kept even beyond the 1000 limit below.
            closest = bestCandidate;
        }

        if (!relevantSpaces.isEmpty())
        { closest = findClosestSpace(relevantSpaces, point.z, upperPoint.z); }
        else if (bestCandidate != null && closestDistance < 1000 * 1000) { closest = bestCandidate; }

        return closest;
    }

    /**
     * From a set of possible spaces, select the one with the greatest amount of vertical
     * intersection with the given interval, or else the one vertically closest to it.
     *
     * @param spaces
     * @param lowerLimit
     * @param higherLimit
     * @return The selected space, or null if the set is empty.
     */
    private SSpace findClosestSpace(HashSet<SSpace> spaces, double lowerLimit, double higherLimit)
    {
        Point3d spaceLowerPoint = new Point3d();
        Point3d spaceUpperPoint = new Point3d();
        
        double bestIntersectionLength = - Double.MAX_VALUE;
        SSpace bestClosest = null;

        double smallestDistance = Double.MAX_VALUE;
        SSpace closestDistanceSpace = null;

        for (SSpace space : spaces)
        {
            ModelSearchTreePlugin.getInstance().getBounds(space, spaceLowerPoint, spaceUpperPoint);

            // lowerIntersectHeight holds the space's top z and higherIntersectHeight its bottom z.
            double lowerIntersectHeight = spaceUpperPoint.z;
            double higherIntersectHeight = spaceLowerPoint.z;

            double commonHeight = Math.min(higherLimit, lowerIntersectHeight) -
                       Math.max(lowerLimit, higherIntersectHeight);
            // Example: the interval 0-3000 and a space at 1000-4000 share 2000.
            if (commonHeight > 0 && commonHeight > bestIntersectionLength)
            {
                bestIntersectionLength = commonHeight;
                bestClosest = space;

                // Only an exact bit-for-bit match with the full interval height ends the loop
                // early.
                if (Double.doubleToLongBits(commonHeight) == Double.doubleToLongBits(higherLimit - lowerLimit))
                {
                    break;
                }
            }
            else
            {
                // This is the gap from the space top to the lower limit or from the space bottom
                // to the upper limit, whichever is smaller. Example: the interval 0-3000 and a
                // space at -3000 to -500 give 500.
                double distance = Math.min(Math.abs(lowerLimit - lowerIntersectHeight),
                        Math.abs(higherIntersectHeight - higherLimit));
                if (distance < smallestDistance)
                {
                    smallestDistance = distance;
                    closestDistanceSpace = space;
                }
            }
        }

        // Any overlapping space wins over every non-overlapping one. An empty set gives null.
        return bestClosest != null ? bestClosest : closestDistanceSpace;
    }

    /**
     * If true, spaces are chosen by their distance to the search shape instead of
     * by their overlap with it.
     */
    public boolean isPreferBoundary()
    {
        return preferBoundary;
    }

    /**
     * If true, spaces are chosen by their distance to the search shape instead of
     * by their overlap with it.
     */
    public void setPreferBoundary(boolean preferBoundary)
    {
        this.preferBoundary = preferBoundary;
    }
}
