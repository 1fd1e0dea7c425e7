package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

/**
 * Base class for finding the ownership space.
 */
@ExtensionInterface
public abstract class SpaceSearcher
{
    /**
     * The cache is shared by all searchers and keyed by storey. Entries remain until
     * resetStoreyToSpacesMap is called.
     */
    private final static HashMap<SBuildingStorey, Collection<SSpace>> storeyCache =
            new HashMap<>();

    private final SProduct product;

    /**
     * This is private and only replaced in updateCandidate, so a recorded candidate persists
     * across every later search by this searcher.
     */
    private Candidate candidate = new Candidate();

    private SearchDirection direction;

    /**
     * Defines the maximum horizontal distance that the ownership space can be from the component.
     * If there are no ownership spaces on the storey then the search is done to all spaces of the
     * model.
     */
    private double horizontalTolerance = 501;

    // Bounding box of the product.
    protected Point3d lower = null;
    protected Point3d upper = null;

    private boolean preferIntersecting = false;

    // When preferIntersecting is used, a space counts as intersecting only if the shorter side of
    // the intersection exceeds this factor of the product's shorter side (at most 100).
    protected double minimumProductIntersectionFactor = 0.1;

    protected SpaceSearcher(SProduct product, SearchDirection direction)
    {
        this.product = product;
        this.direction = direction;
    }

    void setDirection(SearchDirection direction)
    {
        this.direction = direction;
    }

    public void setPreferIntersecting(boolean prefer)
    {
        this.preferIntersecting = prefer;
    }

    public boolean isPreferIntersecting()
    {
        return this.preferIntersecting;
    }

    /**
     * Finds spaces for the given product.
     *
     * @param spaces Set to fill with the spaces relevant for the product.
     * @return true iff the component is inside any spaces.
     */
    public boolean findSpaces(HashSet<SSpace> spaces)
    {
        boolean inside = false;
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(this.product, lower, upper);
        // Equal corners mean the product has no extent. The method then returns false and leaves
        // the set untouched.
        if (lower.equals(upper))
        {
            return inside;
        }

        Area componentFootprint = getComponentFootprint();
        if (usePrimarilyStoreySpaces())
        {
            // First search to the spaces of the storeys that the product belongs to.
            SBuildingStorey storey =
                    (SBuildingStorey)IdentificationType.STOREY.getValue(this.product);
            if (storey != null)
            {
                Collection<SSpace> storeySpaces = getStoreySpaces(storey);
                // Do not search from the storey if the product extends through several storeys.
                if (!isTallerThanSpaces(lower, upper, storeySpaces))
                {
                    inside = findSpaces(lower, upper, storeySpaces, componentFootprint, spaces);
                }
            }
        }

        // The whole model is searched only when the storey search found nothing. Passing null
        // lifts the space restriction.
        if (!inside && spaces.isEmpty())
        {
            inside = findSpaces(lower, upper, null, componentFootprint, spaces);
        }
        return inside;
    }

    public static void resetStoreyToSpacesMap()
    {
        storeyCache.clear();
    }

    private static Collection<SSpace> getStoreySpaces(SBuildingStorey storey)
    {
        Collection<SSpace> result = storeyCache.get(storey);
        if (result == null && storey != null)
        {
            result = storey.getRelated(SContains.class, SSpace.class);
            if (storey != null && (result == null || result.isEmpty()))
            {
                // The storey has no spaces: use the spaces of the nearest storey instead.
                result = findSpacesOfNearestStorey(storey);
            }
            storeyCache.put(storey, result);
        }
        return result;
    }

    // Find the architectural storey with least difference in elevation and return its spaces.
    private static Collection<SSpace> findSpacesOfNearestStorey(SBuildingStorey storey)
    {
        ProductModelHandlingPlugin modelHandling = ProductModelHandlingPlugin.getInstance();
        SModel model = modelHandling.getCurrentModel();
        Enumeration<SModel> modelEnum = model.getEntities(SModel.class, null, false);
        while (modelEnum.hasMoreElements())
        {
            SModel modelOfSameDomain = modelEnum.nextElement();
            if (BuildingIndustryDomains.ARCHITECTURE.equals(modelOfSameDomain.getDomain()))
            {
                double minElevation = Double.MAX_VALUE;
                SBuildingStorey bestStorey = null;
                Enumeration<SBuildingStorey> storeyEnum =
                        modelOfSameDomain.getEntities(SBuildingStorey.class, null, false);
                // Find the storey with least elevation difference.
                while (storeyEnum.hasMoreElements())
                {
                    SBuildingStorey modelStorey = storeyEnum.nextElement();
                    double elevationDifference =
                            Math.abs(modelStorey.bottomElevation.getDoubleValue() -
                                     storey.bottomElevation.getDoubleValue());
                    if (elevationDifference < minElevation)
                    {
                        minElevation = elevationDifference;
                        bestStorey = modelStorey;
                    }
                }

                // A storey counts only within 1000 units of elevation and only if it has spaces.
                // If the best storey of an architectural model fails this test, the next
                // architectural model is tried.
                if (bestStorey != null && minElevation < 1000)
                {
                    SortedSet<SSpace> bestSpaces =
                            bestStorey.getRelated(SContains.class, SSpace.class);
                    if (!bestSpaces.isEmpty())
                    {
                        return bestSpaces;
                    }
                }
            }
        }
        return null;
    }

    // Find if the product extends through several storeys. If so, it isn't worth trying to find
    // spaces from the storey of the product.
    private boolean isTallerThanSpaces(Point3d productMin, Point3d productMax,
                                       Collection<SSpace> spaceCandidates)
    {
        if (spaceCandidates == null || spaceCandidates.isEmpty())
        {
            return false;
        }

        Point min = new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point max = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        // The box starts inverted, with min above max, so the first combined points define it.
        BoundingBox spaceBox = new BoundingBox(min, max);
        ModelSearchTreePlugin alloy = ModelSearchTreePlugin.getInstance();
        for (SSpace aux : spaceCandidates)
        {
            alloy.getBounds(aux, min, max);
            spaceBox.combine(min);
            spaceBox.combine(max);
        }
        Point3d boxLower = new Point3d();
        Point3d boxUpper = new Point3d();
        spaceBox.getLower(boxLower);
        spaceBox.getUpper(boxUpper);
        // The product is considered to extend too high if it is more than 1.5 times as tall as
        // the combined box of the spaces.
        return (productMax.z - productMin.z) > 1.5 * (boxUpper.z - boxLower.z);
    }

    /**
     * Returns true if the spaces of the storey of the product should be searched primarily. If
     * there are no results, then spaces are searched in other storeys.
     */
    protected boolean usePrimarilyStoreySpaces()
    {
        // Storey spaces are searched first for Beside and Below searches, and for any product
        // whose model is not architectural.
        return this.direction == SearchDirection.SearchBeside ||
               this.direction == SearchDirection.SearchBelow ||
               this.product.getModel().getDomain() != BuildingIndustryDomains.ARCHITECTURE;
    }

    public SProduct getProduct()
    {
        return this.product;
    }


    /**
     * @return Footprint area in model coordinates.
     */
    protected Area getComponentFootprint()
    {
        // A null product gives a null footprint.
        return this.product != null ? LayoutPlugin.getArea(this.product) : null;
    }

    /**
     * @param lower min coordinate of product.
     * @param upper max coordinate of product.
     * @param allSpaces  Limit search to these spaces. Null if all spaces should be used.
     * @param spaces     to fill with the spaces relevant for the product.
     * @return true iff the component is inside any spaces.
     */
    boolean findSpaces(Point3d lower, Point3d upper, Collection<SSpace> allSpaces, Area area,
                       HashSet<SSpace> spaces)
    {
        // These bounds are kept for acceptSpaceVertically and isComponentTopAndBottomCovered.
        this.lower = lower;
        this.upper = upper;

        HashSet<SSpace> extendedSpaces = new HashSet<>();
        // extendedSpaces goes to the filter, and each accepted space is added to it as the search
        // proceeds.
        if (getProduct() instanceof SSpace)
        {
            extendedSpaces.add((SSpace)getProduct());
        }

        Point3d spaceLower = new Point3d();
        Point3d spaceUpper = new Point3d();

        Point3d searchLower = new Point3d();
        Point3d searchUpper = new Point3d();

        // Falls back to the product's own footprint when the area yields no polygon.
        Point[] boundary = LayoutPlugin.getLargestPolygon(area, -0.1);
        if (boundary == null)
        {
            boundary = LayoutPlugin.getFootprint(this.product);
        }

        double heightRange = getVerticalTolerance(lower, upper);
        double maxToleranceRange = getHorizontalTolerance();
        int zoomingSteps = 5;
        Collection<SpaceNode> componentSpaces = new ArrayList<>();

        // Collect the candidate spaces within the widest search box.
        searchLower.set(lower.x - maxToleranceRange, lower.y - maxToleranceRange,
                        lower.z - heightRange);
        searchUpper.set(upper.x + maxToleranceRange, upper.y + maxToleranceRange,
                        upper.z + heightRange);

        LocationsPlugin alloy = LocationsPlugin.getInstance();
        alloy.getSpaceTree().searchBox(searchLower, searchUpper, componentSpaces);

        SpaceFilter spaceFilter = new SpaceFilter(allSpaces, extendedSpaces, false);

        if (this.direction == SearchDirection.SearchAboveAndBelow ||
            this.direction == SearchDirection.SearchBelow)
        {
            // These directions use one step with the full tolerance.
            zoomingSteps = 1;
        }
        // Zooming algorithm: start with a small horizontal margin and widen it step by step until
        // the component is covered by the found spaces.
        for (int step = 1; step <= zoomingSteps; step++)
        {
            // The margin grows in equal parts up to the full horizontal tolerance. With tolerance
            // 501 and 5 steps it takes the values 100.2, 200.4, 300.6, 400.8 and 501. With a
            // single step it is 501 at once.
            double additionalZOffset = (double)step / zoomingSteps * maxToleranceRange;

            searchLower.set(lower.x - additionalZOffset, lower.y - additionalZOffset,
                            lower.z - heightRange);
            searchUpper.set(upper.x + additionalZOffset, upper.y + additionalZOffset,
                            upper.z + heightRange);

            boolean foundAtThisStep = false;
            for (SpaceNode componentSpace : componentSpaces)
            {
                SSpace space = componentSpace.getSpace();
                // Space groups are never accepted here.
                if (!space.isSpaceGroup() && spaceFilter.accept(space))
                {
                    ModelSearchTreePlugin.getInstance().getBounds(space, spaceLower, spaceUpper);
                    if (GeomUtils.boundingBoxIntersects(searchLower, searchUpper, spaceLower,
                                                        spaceUpper) &&
                        acceptSpaceVertically(this.direction, spaceLower, spaceUpper) &&
                        acceptSpaceHorizontally(space,
                                                Math.max(30, additionalZOffset), boundary))
                    {
                        spaces.add(space);
                        extendedSpaces.add(space);
                        foundAtThisStep = true;
                    }
                }
            }

            // The recorded candidate is added at every step once it exists, even when no space
            // passed the checks at that step.
            if (!this.candidate.isEmpty())
            {
                spaces.add(this.candidate.getSpace());
                extendedSpaces.add(this.candidate.getSpace());
                foundAtThisStep = true;
            }

            // Spaces are never removed inside the loop, so each wider step adds to those found
            // earlier. The loop stops at the first step whose accumulated set covers the
            // component.
            if (foundAtThisStep && isComponentCovered(spaces, additionalZOffset, boundary))
            {
                break;
            }
        }

        // The distance limit is the larger of the horizontal tolerance and the vertical range.
        filterSpaces(spaces, Math.max(getHorizontalTolerance(), heightRange));
        return !spaces.isEmpty();
    }


    protected void filterSpaces(HashSet<SSpace> spaces, double threshold)
    {
        // Filtering needs more than one space, so a single found space is never discarded.
        if (spaces.size() > 1)
        {
            removeDistantSpaces(spaces, threshold);
            if (isPreferIntersecting())
            {
                removeNonIntersectingSpaces(spaces);
            }
        }
    }

    private void removeNonIntersectingSpaces(HashSet<SSpace> spaces)
    {
        ArrayList<SSpace> intersecting = new ArrayList<>();
        for (SSpace space : spaces)
        {
            if (isIntersectedSpace(space))
            {
                intersecting.add(space);
            }
        }
        // When no space intersects, all spaces are kept rather than leaving the set empty.
        if (!intersecting.isEmpty())
        {
            spaces.retainAll(intersecting);
        }
    }


    private void removeDistantSpaces(HashSet<SSpace> spaces, double threshold)
    {
        Iterator<SSpace> iter = spaces.iterator();
        while (iter.hasNext())
        {
            SSpace space = iter.next();
            double distance = ComponentDistancePlugin.getInstance().getThreeDdistance(getProduct(),
                                                                                      space, null,
                                                                                      null,
                                                                                      ComponentDistancePlugin.DistanceType.Minimum3D,
                                                                                      false);
            // A space at exactly the threshold distance is kept.
            if (distance > threshold)
            {
                // Removing through the iterator keeps the loop valid while the set shrinks.
                iter.remove();
            }
        }
    }

    protected boolean isComponentCovered(HashSet<SSpace> spaces, double horizontalMargin,
                                         Point[] componentFootprint)
    {
        if (spaces.isEmpty())
        {
            return false;
        }

        // SearchAboveAndBelow is accepted as soon as anything is found. Beside checks only the
        // perimeter, and AllDirections needs both checks. SearchInAnyDirection and SearchBelow
        // accept either check.
        switch (this.direction)
        {
            case SearchAboveAndBelow:
                // Search above and below uses a single zooming step.
                return true;
            case SearchBeside:
                return isComponentPerimeterCovered(spaces, horizontalMargin, componentFootprint);
            case SearchInAllDirections:
                return isComponentPerimeterCovered(spaces, horizontalMargin, componentFootprint) &&
                       isComponentTopAndBottomCovered(spaces, componentFootprint);
            default:
                return isComponentPerimeterCovered(spaces, horizontalMargin, componentFootprint) ||
                       isComponentTopAndBottomCovered(spaces, componentFootprint);
        }
    }

    protected boolean isComponentPerimeterCovered(HashSet<SSpace> spaces, double horizontalMargin,
                                                  Point[] allFootprintPoints)
    {
        Set<SSpace> closeSpaces = new HashSet<>();
        collectNearbySpaces(spaces, closeSpaces);

        // Only spaces beside the product or overlapping it in z are used for the perimeter check.
        if (!closeSpaces.isEmpty())
        {
            // This is the part of the footprint that none of the close spaces overlap. Its outline
            // is then compared against the space outlines.
            Area footprintArea = new Area(LayoutPlugin.getArea(getProduct()));
            subtractSpacesFromArea(footprintArea, closeSpaces);

            // Obtain the footprints of the spaces.
            Point[][] spacePolygons = new Point[closeSpaces.size()][];
            int index = 0;
            for (SSpace space : closeSpaces)
            {
                spacePolygons[index++] = LayoutPlugin.getFootprint(space);
            }

            ArrayList<Point[]> polygons = new ArrayList<>();
            LayoutPlugin.areaToPolygons(footprintArea, polygons, null);
            // Polygons from areaToPolygons may come in either orientation. This makes them all
            // counter-clockwise before the segment comparison.
            orientCounterClockwise(polygons);

            double length = GeomUtils2D.perimeter(allFootprintPoints);
            double uncovered = 0;
            // The segment tolerance is the margin clamped to [10, 200]. A margin of 5 gives 10,
            // 100.2 stays 100.2, and 501 gives 200.
            double tolerance = Math.min(200, Math.max(10, horizontalMargin));
            for (Point[] polygon : polygons)
            {
                for (Point[] segment : GeomUtils.findSegmentsNotCoveredBySegments(polygon,
                                                                                  spacePolygons,
                                                                                  tolerance, 2,
                                                                                  true))
                {
                    uncovered += segment[0].distance(segment[1]);
                }
            }

            // The perimeter counts as covered when less than 30 % of the footprint perimeter stays
            // uncovered. A perimeter of 4000 with 1000 uncovered gives 0.25, which counts as
            // covered.
            return uncovered / length < 0.3;
        }
        return false;
    }

    private void orientCounterClockwise(ArrayList<Point[]> polygons)
    {
        for (Point[] polygon : polygons)
        {
            if (!GeomUtils2D.isCounterClockWise(polygon))
            {
                GeomUtils.reverse(polygon);
            }
        }
    }

    protected void subtractSpacesFromArea(Area footprintArea , Set<SSpace> closeSpaces)
    {
        for (SSpace space : closeSpaces)
        {
            ImmutableArea spaceArea = LayoutPlugin.getArea(space);
            if (spaceArea != null)
            {
                footprintArea.subtract(spaceArea);
            }
        }
    }

    protected final boolean isComponentTopAndBottomCovered(HashSet<SSpace> spaces,
                                                           Point[] componentFootprint)
    {
        if (spaces.isEmpty())
        {
            return false;
        }

        // A space counts as above or below only when it lies entirely above or below the product's
        // mid-height. This reads the bounds stored by findSpaces, so that method must run first.
        double z = (this.lower.z + this.upper.z) / 2;
        Area footprintArea = LayoutPlugin.polygonToArea(componentFootprint);

        Area footprintNotCoveredBySimilarZLocationSpaces =
                getUncoveredArea(spaces, footprintArea);
        double threshold = LayoutPlugin.getArea(footprintArea);
        // When the spaces at the product's height already leave under 30 % of the footprint area
        // uncovered, spaces above or below are not examined.
        if (LayoutPlugin.getArea(footprintNotCoveredBySimilarZLocationSpaces) / threshold < 0.3)
        {
            return true;
        }

        Collection<SSpace> spacesAbove = getSpacesAboveOrBelow(spaces, z, true);
        Collection<SSpace> spacesBelow = getSpacesAboveOrBelow(spaces, z, false);

        // The rest of the footprint counts as covered if the spaces above, or the spaces below,
        // cover over 70 % of it. The two sets are tested separately and never combined.
        return isAreaCovered(footprintNotCoveredBySimilarZLocationSpaces, spacesAbove) ||
               isAreaCovered(footprintNotCoveredBySimilarZLocationSpaces, spacesBelow);
    }

    private Area getUncoveredArea(HashSet<SSpace> spaces, Area footprintArea)
    {
        Collection<SSpace> spacesAtSameZLevel = new ArrayList<>();
        for (SSpace space : spaces)
        {
            if (isSpaceMatchingInZ(space, 0))
            {
                spacesAtSameZLevel.add(space);
            }
        }
        Area spaceUnion = LayoutPlugin.areaUnion(spacesAtSameZLevel, 0);
        Area footprintNotCoveredBySimilarZLocationSpaces = new Area(footprintArea);
        footprintNotCoveredBySimilarZLocationSpaces.subtract(spaceUnion);
        return footprintNotCoveredBySimilarZLocationSpaces;
    }

    private boolean isAreaCovered(Area uncovered, Collection<SSpace> upperSpaces)
    {
        if (!upperSpaces.isEmpty())
        {
            double columnArea = LayoutPlugin.getArea(uncovered);
            Area unionArea = LayoutPlugin.areaUnion(upperSpaces, 0);
            Area notCoveredByUpperSpaces = new Area(uncovered);
            notCoveredByUpperSpaces.subtract(unionArea);
            return LayoutPlugin.getArea(notCoveredByUpperSpaces) / columnArea < 0.3;
        }
        return false;
    }

    private Collection<SSpace> getSpacesAboveOrBelow(HashSet<SSpace> spaces, double z,
                                                     boolean checkAbove)
    {
        HashSet<SSpace> spacesAboveOrBelow = new HashSet<>();
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        for (SSpace space : spaces)
        {
            ModelSearchTreePlugin.getInstance().getBounds(space, lower, upper);
            if (checkAbove && lower.z > z)
            {
                spacesAboveOrBelow.add(space);
            }
            else if (!checkAbove && upper.z < z)
            {
                spacesAboveOrBelow.add(space);
            }
        }
        return spacesAboveOrBelow;
    }

    // Collect the spaces that are beside the product vertically or overlap it in z by at least
    // 100.
    private void collectNearbySpaces(HashSet<SSpace> candidateSpaces, Set<SSpace> closeSpaces)
    {

        ModelSearchTreePlugin alloy = ModelSearchTreePlugin.getInstance();

        Point3d boxMin = new Point3d();
        Point3d boxMax = new Point3d();
        alloy.getBounds(this.product, boxMin, boxMax);

        Point3d spaceMin = new Point3d();
        Point3d spaceMax = new Point3d();

        for (SSpace space : candidateSpaces)
        {
            alloy.getBounds(space, spaceMin, spaceMax);
            // A space is close if it passes the Beside vertical test or overlaps the product in z
            // by at least 100. Either test alone is enough.
            if (acceptSpaceVertically(SearchDirection.SearchBeside, spaceMin, spaceMax))
            {
                closeSpaces.add(space);
            }
            if (isSpaceMatchingInZ(space, 100))
            {
                closeSpaces.add(space);
            }
        }
    }

    protected boolean isSpaceMatchingInZ(SSpace space, double extraHeight)
    {
        ModelSearchTreePlugin alloy = ModelSearchTreePlugin.getInstance();
        Point3d minCorner = new Point3d();
        Point3d maxCorner = new Point3d();

        alloy.getBounds(space, minCorner, maxCorner);
        double maxZ = maxCorner.z;
        double minZ = minCorner.z;

        alloy.getBounds(getProduct(), minCorner, maxCorner);

        // Example: product z 0..3000 and space z 2900..6000 give an overlap of 100. With
        // extraHeight 0, touching ranges also match.
        double argumentMax = Math.min(maxCorner.z, maxZ);
        double argument = Math.max(minCorner.z, minZ);
        return (argumentMax - argument) >= extraHeight;
    }

    /**
     * Check that the space is acceptable for the component horizontally.
     *
     * @param space      Space being checked.
     * @param margin     Horizontal margin used in the check.
     * @param footprint  Footprint polygon of the component.
     * @return true if the space is ok.
     */
    protected abstract boolean acceptSpaceHorizontally(SSpace space, double margin, Point[] footprint);

    /**
     * Checks if given space covers a significant part of the component footprint.
     */
    protected boolean isIntersectedSpace(SSpace space)
    {
        return isIntersectedSpace(space, false);
    }

    protected boolean isIntersectedSpace(SSpace space, boolean recordCandidate)
    {
        Point[] spaceFootprint = LayoutPlugin.getFootprint(space);
        Point[][] spaceHoles = LayoutPlugin.getFootprintHoles(space);
        char containmentStatus = polygonInsidePolygon(LayoutPlugin.getFootprint(this.product),
                                                      spaceFootprint, spaceHoles);
        // 'i' and 'o' decide at once. 'b' (crossing borders) and 'e' (product encloses the space)
        // fall through to the area comparison.
        if (containmentStatus == 'i')
        {
            return true;
        }
        else if (containmentStatus == 'o')
        {
            return false;
        }

        Area footprintArea = new Area(LayoutPlugin.getArea(getProduct()));
        double shorterSideLength = getShorterSideLength(footprintArea);
        footprintArea.intersect(LayoutPlugin.getArea(space));

        double shorterIntersectionSideLength = getShorterSideLength(footprintArea);
        // A candidate is recorded only when the intersection has a non-empty largest polygon.
        if (recordCandidate && shorterIntersectionSideLength > 0)
        {
            updateCandidate(space, shorterIntersectionSideLength);
        }

        // The required intersection is the smaller of 100 and the factor times the product's
        // shorter side. A shorter side of 400 with factor 0.1 needs more than 40, while 2000 needs
        // more than 100.
        return shorterIntersectionSideLength > Math.min(100, shorterSideLength *
                                                             this.minimumProductIntersectionFactor);
    }

    private void updateCandidate(SSpace space, double distance)
    {
        // The space with the greater value is kept. The comparison is strict, so on a tie the
        // earlier space stays.
        if (this.candidate.isEmpty() || this.candidate.getDistance() < distance)
        {
            this.candidate.set(space, distance);
        }
    }

    private double getShorterSideLength(Area footprintArea)
    {
        // The side length comes from the minimum-area bounding box of the largest polygon. It is 0
        // when the area yields no polygon.
        Point[] polygon = LayoutPlugin.getLargestPolygon(footprintArea, 0.0);
        if (polygon != null)
        {
            Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(polygon);
            Point[] shortBoundingBoxSide = RotatingCalipers.getShorterBoundingBoxSegment(boundingBox);
            return shortBoundingBoxSide[0].distance(shortBoundingBoxSide[1]);
        }
        return 0;
    }

    public void setHorizontalTolerance(double horizontal)
    {
        this.horizontalTolerance = horizontal;
    }

    protected double getHorizontalTolerance()
    {
        return this.horizontalTolerance;
    }

    /**
     * Returns the Z-direction tolerance to be used for limiting the Z-direction range for spaces to
     * search.
     */
    protected abstract double getVerticalTolerance(Point3d lower, Point3d upper);

    /**
     * Checks whether the bounding box of the space overlaps the vertical range of the product,
     * extended by the vertical tolerance in the target direction.
     */
    protected boolean acceptSpaceVertically(SearchDirection targetDirection, Point3d spaceLower,
                                            Point3d spaceUpper)
    {
        // The product bounds come from the fields set in findSpaces, so they must be set before
        // this is called.
        double verticalTolerance = getVerticalTolerance(this.lower, this.upper);
        boolean doUpper = targetDirection == SearchDirection.SearchAboveAndBelow ||
                          targetDirection == SearchDirection.SearchInAnyDirection ||
                          targetDirection == SearchDirection.SearchInAllDirections;
        boolean doLower = targetDirection == SearchDirection.SearchAboveAndBelow ||
                          targetDirection == SearchDirection.SearchInAnyDirection ||
                          targetDirection == SearchDirection.SearchInAllDirections ||
                          targetDirection == SearchDirection.SearchBelow;
        // Overlap is the length of the shared z range and is negative when there is a gap. Example
        // with product z 0..3000, tolerance 500 and SearchBelow: the range becomes -500..3000. A
        // space at 3000..6000 overlaps 0 and is rejected, while a space at -3000..-400 overlaps
        // 100 and is accepted.
        double overlap =
                Math.min(this.upper.z + (doUpper ? verticalTolerance : 0), spaceUpper.z) -
                Math.max(this.lower.z - (doLower ? verticalTolerance : 0), spaceLower.z);
        // SearchBeside does not extend the range but demands an overlap of at least the full
        // tolerance. Every other direction needs at most 1 unit of overlap.
        double intersectionMargin =
                targetDirection == SearchDirection.SearchBeside ? verticalTolerance :
                Math.min(1, Math.abs(verticalTolerance));
        return overlap >= intersectionMargin;
    }


    /**
     * Removes group spaces if any of their sub-spaces is also in the set of candidate spaces.
     *
     * @param spaces Candidate spaces where to remove group spaces.
     */
    protected void removeRedundantSpaceGroups(Set<SSpace> spaces)
    {
        Iterator<SSpace> iterator = spaces.iterator();
        while (iterator.hasNext())
        {
            SSpace space = iterator.next();
            if (space.isSpaceGroup())
            {
                SortedSet<SSpace> children = space.getRelated(Groups.class, true, SSpace.class,
                                                              Integer.MAX_VALUE);
                children.retainAll(spaces);
                // Check that there is at least one subspace.
                if (!children.isEmpty())
                {
                    // A group is dropped when at least one of its sub-spaces is also among the
                    // candidates.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @param space      Candidate space.
     * @param lowerZ     Minimum z value of the range.
     * @param upperZ     Maximum z value of the range.
     * @param isContinue Receives the vertical overlap at index 0 and the vertical distance at
     *                   index 1.
     * @return true if the space overlaps more than 95 % of the z range.
     */
    protected boolean getVerticalIntersectionAndDistance(SSpace space, double lowerZ, double upperZ,
                                                         double[] isContinue)
    {
        Point3d spaceLower = new Point3d();
        Point3d spaceUpper = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(space, spaceLower, spaceUpper);
        double maxZ = spaceUpper.z;
        double minZ = spaceLower.z;

        // Note: deltaZ can be also negative.
        double deltaZ = Math.min(upperZ, maxZ) - Math.max(lowerZ, minZ);
        // Example: range 0..1000 with a space at 40..2000 gives a delta of 960, or 0.96, so the
        // result is true.
        boolean containsBoth = deltaZ / (upperZ - lowerZ) > 0.95;
        double vDistance = Math.max(lowerZ - maxZ, minZ - upperZ);
        isContinue[0] = deltaZ;
        isContinue[1] = vDistance;
        return containsBoth;
    }

    protected double getHorizontalDistance(SSpace space, Point[] boundary)
    {
        Point[] polygon = LayoutPlugin.getFootprint(space);
        double squaredDistance2D = GeomUtils2D.polygonPolygonDistanceSqr(polygon, boundary);
        // Account for holes also.
        Point[][] holes = LayoutPlugin.getFootprintHoles(space);
        for (Point[] points : holes)
        {
            double candidateSquaredDistance2D =
                    GeomUtils2D.polygonPolygonDistanceSqr(points, boundary);
            squaredDistance2D = Math.min(candidateSquaredDistance2D, squaredDistance2D);
            // The search stops once the distance is below 1 unit, since later holes can only lower
            // it further.
            if (squaredDistance2D < 1)
            {
                break;
            }
        }
        return Math.sqrt(squaredDistance2D);
    }

    protected static char polygonInsidePolygon(Point[] polygon1, Point[] polygon2, Point[]... holes)
    {
        // Holes are checked before the outer boundary. A hole that is entirely outside polygon 1
        // ('o') does not decide the result.
        for (Point[] hole : holes)
        {
            switch (polygonInsidePolygon(polygon1, hole))
            {
                case 'i':
                    return 'o'; // outside - Polygon 1 is inside a hole of polygon 2.
                case 'e':
                    return 'i'; // inside - Polygon 1 encloses the hole.
                case 'b':
                    return 'b'; // border - Polygon 1 crosses the border of the hole.
                default:
            }
        }

        for (int i = 0; i < polygon1.length; i++)
        {
            Point seg1BP1 = polygon1[i];
            // The modulo includes the closing edge from the last point back to the first.
            Point seg1BP2 = polygon1[(i + 1) % polygon1.length];
            for (int j = 0; j < polygon2.length; j++)
            {
                Point seg2BP1 = polygon2[j];
                Point seg2BP2 = polygon2[(j + 1) % polygon2.length];

                if (GeomUtils2D.segmentSegmentIntersection(seg1BP1, seg1BP2,
                                                           seg2BP1, seg2BP2, null))
                {
                    return 'b'; // border - There are boundary line intersections.
                }
            }
        }

        // Vertex containment is tested only when no edges cross, so all vertices inside implies
        // the whole polygon is inside.
        if (allPointsInside(polygon1, polygon2))
        {
            return 'i'; // inside - Polygon 1 is contained by polygon 2.
        }
        else if (allPointsInside(polygon2, polygon1))
        {
            return 'e'; // enclosing - Polygon 2 is contained by polygon 1.
        }

        return 'o'; // outside - Polygons are outside and no border intersection.
    }

    /**
     * Returns true if all boundary points are inside the polygon.
     */
    private static boolean allPointsInside(Point[] boundary, Point[] polygon)
    {
        for (Point point : boundary)
        {
            if (!GeomUtils2D.pointInPolygon(point, polygon))
            {
                return false;
            }
        }
        return true;
    }

    public enum SearchDirection
    {
        SearchBeside, SearchAboveAndBelow, SearchInAnyDirection, SearchBelow, SearchInAllDirections
    }

    private class Candidate
    {
        private SSpace space = null;
        private double distance = 0;

        Candidate()
        {
        }

        boolean isEmpty()
        {
            return this.space == null;
        }

        void set(SSpace space, double distance)
        {
            this.space = space;
            this.distance = distance;
        }

        SSpace getSpace()
        {
            return this.space;
        }

        double getDistance()
        {
            return this.distance;
        }
    }
}
