/*
 * Turns a stair entity and its decomposed parts into an elevation-ordered list of flights and
 * landings with handrails attached, and adds that stair to a route graph. createStairProperties
 * unions the stair solids into one triangle mesh and groups large horizontal triangles into
 * LevelArea regions by rounded elevation. mergeLevels then merges, filters and flags landings,
 * trimLevel cuts flight levels back with rays cast against the mesh, and buildVerticalElements
 * groups runs of non-landing levels into StairFlight objects split by landings. addStairToGraph
 * reads the resulting StairProperties through RoutePlugin and chains step centroids into edges,
 * all hung on one VerticalVertex.
 */
package com.renlerex.saf.plugins.routeplugin.stair;

import com.renlerex.geometry.impl.algorithms.StatisticsUtils;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive2d.Rectangle2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.geometry.primitive3d.MRay3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.geometry.search.Bintree;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RoutePoint;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalEdge;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalVertex;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The StairUtils class is a collection of utility functions used for
 * parsing Stair entities to the format used for route computations.
 * It also adds stairs to a RouteGraph.
 */

@ExtensionInterface
public class StairUtils
{
    /**
     * Generates a StairProperties for the supplied SStair.
     *
     * @param stair parsed entity
     * @return generated properties or null if properties could not be generated
     */
    public StairProperties createStairProperties(SElement stair)
    {
        // Anything that is not an SStair yields null, the same result as a failed union or a stair
        // that produces no flights.
        if (!(stair instanceof SStair)) {
            return null;
        }

        StairProperties stairProps = null;
        // Railings among these parts become handrails further down; every other part is merged
        // into the solid.
        SortedSet<SElement> compRels = stair.getRelated(SDecomposes.class, true, SElement.class);

        PolygonBrep unionBrep = unionBrep(stair, compRels);
        if (unionBrep == null) {
            return null;
        }
        // The order matters: markLandings inside mergeLevels sets the landing flags, which
        // trimLevelsAgainstTriangles and buildVerticalElements both read.
        ArrayList<LevelArea> levels = createLevels(unionBrep, stair);

        LevelArea[] validLevels = mergeLevels(levels);

        trimLevelsAgainstTriangles(validLevels, unionBrep);

        ArrayList<VerticalAccessElement> vertices = buildVerticalElements(stair, validLevels);

        // Move landings to their own lists
        Optional<VerticalAccessElementLanding> bottomLanding = Optional.empty();
        Optional<VerticalAccessElementLanding> topLanding = Optional.empty();
        // End landings are split off only when there are at least two elements; for [landing,
        // landing] the first is removed, the single remaining one is then the last, and the list
        // ends up empty, so null is returned.
        if (vertices.size() > 1) {
            int listLastIndex = 0;

            // Check if there's a landing at the start
            if (vertices.get(listLastIndex) instanceof VerticalAccessElementLanding) {
                bottomLanding = Optional.of((VerticalAccessElementLanding) vertices.get(listLastIndex));
                vertices.remove(listLastIndex);
            }

            // Recomputed because removing a bottom landing shifts the indices.
            listLastIndex = vertices.size() - 1;

            // Check for a landing at the end
            if (vertices.get(listLastIndex) instanceof VerticalAccessElementLanding) {
                topLanding = Optional.of((VerticalAccessElementLanding) vertices.get(listLastIndex));
                vertices.remove(listLastIndex);
            }
        }

        // Runs after the end landings are removed, so only landings between flights adjust flight
        // elevations.
        applyLandingElevations(vertices);

        // With no flights or interior landings left, the method returns null even when end
        // landings were found.
        if (!vertices.isEmpty()) {
            ArrayList<HandrailElement> railings = new ArrayList<>();
            for (SElement comp : compRels) {
                if (comp instanceof SRailing) {
                    SRailing railing = (SRailing) comp;
                    double height = railing.height.getDoubleValue();
                    Point[] points = LayoutPlugin.getFootprint(railing);
                    PolygonBrep brep = new PolygonBrep(railing);
                    railings.add(new HandrailElement(points, height, brep));
                }
            }

            // Sorting comes after the elevation adjustment, because the comparator uses the
            // adjusted flight bottom and top.
            Collections.sort(vertices, new ElevationComparator());

            stairProps = new StairProperties(vertices, railings, bottomLanding, topLanding);
            // Handrails are matched through the getters of the finished properties, so this call
            // must follow the constructor.
            attachHandrails(stairProps);
        }
        return stairProps;
    }

    /**
     * The function iterates through all stair elements and sets the top and bottom
     * elevations of the flights next to landings to the elevations of those landings.
     *
     * @param vertices the flights and landings of the stair
     */
    private void applyLandingElevations(ArrayList<VerticalAccessElement> vertices)
    {
        // Set the bottom elevations of flights
        for (int i = 1; i < vertices.size(); i++) {
            // A flight that directly follows a landing in list order starts at that landing's
            // elevation.
            VerticalAccessElement topComp = vertices.get(i);
            VerticalAccessElement bottomComp = vertices.get(i - 1);

            if (topComp instanceof StairFlight) {
                if (bottomComp instanceof VerticalAccessElementLanding) {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding) bottomComp;
                    StairFlight flightToUpdate = (StairFlight) topComp;
                    flightToUpdate.setBottomElevation(landing.getElevation());
                }
            }
        }

        // Set the top elevations of flights
        for (int i = 0; i < vertices.size() - 1; i++) {
            // Likewise, a flight directly followed by a landing ends at that landing's elevation;
            // flights next to other flights keep their own values.
            VerticalAccessElement bottomComp = vertices.get(i);
            VerticalAccessElement topComp = vertices.get(i + 1);

            if (bottomComp instanceof StairFlight) {
                if (topComp instanceof VerticalAccessElementLanding) {
                    VerticalAccessElementLanding landing = (VerticalAccessElementLanding) topComp;
                    StairFlight flightToUpdate = (StairFlight) bottomComp;
                    flightToUpdate.setTopElevation(landing.getElevation());
                }
            }
        }

    }

    /**
     * Walks the merged levels in array order and collects each non-landing level as a StairStep;
     * every landing closes the current run into a StairFlight and is added itself, so the result
     * alternates flights and landings in that order.
     */
    private ArrayList<VerticalAccessElement> buildVerticalElements(SElement stair, LevelArea[] levels)
    {
        ArrayList<VerticalAccessElement> vertices = new ArrayList<>();
        ArrayList<StairStep> steps = new ArrayList<>();

        for (int i = 0; i < levels.length; i++) {
            LevelArea current = levels[i];
            // Since mergeLevels sorts ascending, the preceding entry has the lower elevation and
            // the following entry the higher one.
            LevelArea above = i - 1 >= 0 ? levels[i - 1] : null;
            LevelArea below = i + 1 < levels.length ? levels[i + 1] : null;

            if (current.landing) {
                // A run must have at least two steps to become a flight; a single step before a
                // landing is discarded.
                if (steps.size() > 1) {
                    vertices.add(new StairFlight(steps, stair));
                }

                vertices.add(new VerticalAccessElementLanding(current, current.level));
                steps.clear();
            } else {
                LevelArea footprintArea = null;
                if (below != null) {
                    // The footprint is the part of this level not covered by the following level,
                    // i.e. the exposed tread.
                    footprintArea = new LevelArea(current.level, current);
                    footprintArea.subtract(below);
                }

                Point[] footprint = current.getOutline();
                if (footprintArea != null && !footprintArea.isEmpty()) {
                    // When something is left, the largest polygon of that remainder, cleaned with
                    // tolerance 1.0, replaces the convex outline.
                    footprint = LayoutPlugin.getLargestPolygon(footprintArea, 0.0);
                    footprint = GeomUtils2D.cleanPolygon(footprint, 1.0);
                }

                // Fresh arrays are created per level because alignStepEdges may store footprint
                // point references into them.
                Point[] refStartPoints = new Point[] { new Point(), new Point() };
                Point[] refEndPoints = new Point[] { new Point(), new Point() };

                alignStepEdges(steps, footprint, above, below, refStartPoints, refEndPoints);

                // An empty level still serves as a neighbour for the levels around it but adds no
                // step.
                if (!current.isEmpty()) {
                    steps.add(new StairStep(current.getOutline(), footprint, current.level, refStartPoints, refEndPoints));
                }
            }
        }

        // Closes the last run, which has no landing after it.
        if (steps.size() > 1) {
            vertices.add(new StairFlight(steps, stair));
            steps.clear();
        }

        return vertices;
    }

    /**
     * Chooses two reference edges of a step footprint, written into refStartPoints and
     * refEndPoints. Inside a flight, with a non-landing level following, it takes the footprint
     * edges closest to the previous and next levels; otherwise it takes the two longest footprint
     * edges.
     */
    private static void alignStepEdges(ArrayList<StairStep> steps, Point[] footprint, LevelArea above,
            LevelArea below, Point[] refStartPoints, Point[] refEndPoints)
    {
        // A non-empty steps list means some earlier index added a step, so i is at least 1 and
        // above is never null here.
        boolean useClosestLines = steps.size() != 0 && below != null && !below.landing;
        if (useClosestLines) {
            Point[] previousPolygon = above.getOutline();
            Point[] nextPolygon = below.getOutline();

            // Find closest segments
            findClosestEdge(footprint, previousPolygon, refStartPoints);

            findClosestEdge(footprint, nextPolygon, refEndPoints);
            // The end edge is reversed so its two points run opposite to the start edge, as with
            // the second edge in findLongestEdges.
            swapEndpoints(refEndPoints);

            // Swap to maintain the same order
            if (GeomUtils2D.lengthSquared(refStartPoints[0], refEndPoints[0]) > GeomUtils2D.lengthSquared(
                    refStartPoints[1], refEndPoints[1])) {
                swapEndpoints(refStartPoints);
                swapEndpoints(refEndPoints);
            }
        } else {
            // The first step of a flight, a step before a landing and the last level all fall back
            // to the longest-edge rule.
            findLongestEdges(footprint, refStartPoints, refEndPoints);
        }
    }

    /**
     * Picks the longest and second-longest footprint edges in one pass. For the rectangle
     * (0,0),(10,0),(10,2),(0,2), edge 0 (squared length 100) becomes longest; edge 1 (4) is second
     * until edge 2 (100, not greater than 100) replaces it; edge 3 changes nothing. Footprints
     * with two or fewer points leave the outputs untouched.
     */
    private static void findLongestEdges(Point[] footprint, Point[] refStartPoints, Point[] refEndPoints)
    {
        // Find the two longest edges of the footprint
        if (footprint.length > 2) {
            int indLongest = -1;
            int indSecondLongest = -1;
            double maxDistanceSquared = 0.0;
            double secondMaxDistanceSquared = 0.0;

            for (int i = 0; i < footprint.length; i++) {
                int next = (i + 1) % footprint.length;
                double distanceSquared = GeomUtils2D.lengthSquared(footprint[i], footprint[next]);

                if (distanceSquared > maxDistanceSquared) {
                    indSecondLongest = indLongest;
                    indLongest = i;

                    secondMaxDistanceSquared = maxDistanceSquared;
                    maxDistanceSquared = distanceSquared;
                } else if (distanceSquared > secondMaxDistanceSquared) {
                    indSecondLongest = i;

                    secondMaxDistanceSquared = distanceSquared;
                }
            }

            // set copies coordinates into the existing Points, unlike findClosestEdge, which
            // stores references.
            refStartPoints[0].set(footprint[indLongest]);
            refStartPoints[1].set(footprint[(indLongest + 1) % footprint.length]);

            // The second edge is written end first, so in the example refEndPoints become
            // (0,2),(10,2), each lying opposite the matching start point at squared distance 4,
            // and no swap occurs.
            refEndPoints[0].set(footprint[(indSecondLongest + 1) % footprint.length]);
            refEndPoints[1].set(footprint[indSecondLongest]);

            // Swap to maintain the same order
            if (GeomUtils2D.lengthSquared(refStartPoints[0], refEndPoints[0]) > GeomUtils2D.lengthSquared(refStartPoints[1],
                                                                                                          refEndPoints[1])) {
                swapEndpoints(refStartPoints);
                swapEndpoints(refEndPoints);
            }
        }
    }

    /**
     * Swaps the two array slots, not the coordinates of the Points.
     */
    private static void swapEndpoints(Point[] edge)
    {
        Point temp = edge[0];
        edge[0] = edge[1];
        edge[1] = temp;
    }

    /**
     * Finds the polygon edge whose midpoint is closest to the midpoint of any target edge,
     * comparing every pair of edges, and writes that polygon edge's own points into result. An
     * empty polygon leaves result unchanged.
     */
    private static void findClosestEdge(Point[] polygon, Point[] target, Point[] result)
    {
        double closest = Double.MAX_VALUE;
        for (int i = 0; i < polygon.length; i++) {
            int next = (i + 1) % polygon.length;
            Point start = polygon[i];
            Point end = polygon[next];
            Point mid = new Point();
            mid.interpolate(start, end, 0.5);

            for (int j = 0; j < target.length; j++) {
                int otherNext = (j + 1) % target.length;
                Point otherStart = target[j];
                Point otherEnd = target[otherNext];
                Point otherMid = new Point();

                otherMid.interpolate(otherStart, otherEnd, 0.5);

                double dist = GeomUtils2D.lengthSquared(mid, otherMid);
                if (dist < closest) {
                    closest = dist;
                    // The slots receive references to the polygon's Point objects, not copies.
                    result[0] = start;
                    result[1] = end;
                }
            }
        }
    }

    /**
     * Combines the stair and its non-railing parts into one solid.
     */
    private PolygonBrep unionBrep(SElement stair, SortedSet<SElement> compRels)
    {
        ArrayList<PolygonBrep> brepList = new ArrayList<>();
        brepList.add(new PolygonBrep(stair));
        for (SElement comp : compRels) {
            if (!(comp instanceof SRailing)) {
                brepList.add(new PolygonBrep(comp));
            }
        }

        PolygonBrep unionBrep = SolidOperation.fastUnion(brepList);
        // Later code reads only the first three vertices of each polygon, so an empty union or one
        // with non-triangular faces is rejected.
        if (unionBrep.getNumberOfPolygons() == 0 || !unionBrep.hasOnlyTriangles()) {
            // Could not compute union
            return null;
        }
        return unionBrep;
    }

    /**
     * Routes each flight and landing to its own matching test; without railings nothing is
     * changed.
     */
    private void attachHandrails(StairProperties stairProperties)
    {
        HandrailElement[] handrails = stairProperties.getRailings();
        if (handrails == null || handrails.length == 0) {
            return;
        }

        VerticalAccessElement[] components = stairProperties.getElements();
        for (VerticalAccessElement component : components) {
            if (component instanceof StairFlight) {
                StairFlight step = (StairFlight) component;
                attachFlightHandrails(step, handrails);
            } else if (component instanceof VerticalAccessElementLanding) {
                VerticalAccessElementLanding landing = (VerticalAccessElementLanding) component;
                attachLandingHandrails(landing, handrails);
            }
        }
    }

    /**
     * A handrail is assigned to a landing when its footprint area meets the landing footprint
     * after resizeArea has been applied to that footprint with 50.0.
     */
    private void attachLandingHandrails(VerticalAccessElementLanding landing, HandrailElement[] handrails)
    {
        // Check the footprint of the landing for interactions with handrails
        Area landingFootprint = LayoutPlugin.polygonToArea(landing.getFootprintPoints());
        LayoutPlugin.resizeArea(landingFootprint, 50.0, false);

        List<HandrailElement> assignedHandrails = new ArrayList<>();
        for (HandrailElement handrail : handrails) {
            Area stepArea = LayoutPlugin.polygonToArea(handrail.getFootprintPoints());
            if (GeomUtils.areaIntersect(landingFootprint, stepArea)) {
                assignedHandrails.add(handrail);
            }
        }
        if (!assignedHandrails.isEmpty()) {
            landing.setHandrailElements(assignedHandrails);
        }
    }

    /**
     * Tests each handrail against both halves of every step's center line. Touching only the first
     * halves marks it Left, touching only the second halves marks it Right, and touching both
     * leaves the side unset.
     */
    private static void attachFlightHandrails(StairFlight step, HandrailElement[] handrails)
    {
        List<HandrailElement> assignedHandrails = new ArrayList<>();
        for (HandrailElement handrail : handrails) {
            Area handrailArea = LayoutPlugin.polygonToArea(handrail.getFootprintPoints(), 100.0);

            boolean intersectsEnd = false;
            boolean intersectsStart = false;
            Vector3d prevStepDir = null;
            StairStep[] stairSteps = step.getStepsAsArray();
            for (StairStep stairStep : stairSteps) {
                // Check both halves of the step's center line for interactions with handrails
                Point[] edgeRect = GeomUtils.minimumAreaBoundingBox2d(stairStep.getFootprintPoints());
                // The center line runs along the long axis of the step's minimum-area bounding
                // box.
                Point[] edgePoints = rectangleCenterLine(edgeRect);

                Point center = new Point();
                center.interpolate(edgePoints[0], edgePoints[1], 0.5);

                Vector3d stepDir = new Vector3d();
                stepDir.sub(center, edgePoints[0]);
                stepDir.normalize();

                // Flipping the line whenever it points against the previous step keeps the start
                // half on the same side of the flight from step to step.
                if (prevStepDir != null) {
                    if (prevStepDir.dot(stepDir) < 0.0) {
                        // Swap order
                        swapPointPair(edgePoints);
                        stepDir.negate();
                    }
                }

                Area startStepArea = segmentArea(edgePoints[0], center);
                Area endStepArea = segmentArea(center, edgePoints[1]);

                // The flags are OR-ed over all steps, so one step touching a half is enough.
                intersectsStart |= GeomUtils.areaIntersect(startStepArea, handrailArea);
                intersectsEnd |= GeomUtils.areaIntersect(endStepArea, handrailArea);

                prevStepDir = stepDir;
            }

            if (intersectsStart || intersectsEnd) {
                // A new HandrailElement is made from the input handrail for each flight that uses
                // it, and the side is set on that element.
                HandrailElement attached = new HandrailElement(handrail);
                assignedHandrails.add(attached);

                // A handrail touching only one half of the steps lies on that side of the flight
                if (intersectsStart && !intersectsEnd) {
                    attached.setHandrailSide(HandrailInfo.HandrailSide.Left);
                } else if (!intersectsStart && intersectsEnd) {
                    attached.setHandrailSide(HandrailInfo.HandrailSide.Right);
                }
            }
        }
        if (!assignedHandrails.isEmpty()) {
            step.setHandrailElements(assignedHandrails);
        }
    }

    /**
     * Builds an Area from the four corners that getSegmentRectangle computes around the segment,
     * with 100.0 as the value named for half the width.
     */
    private static Area segmentArea(Point segStart, Point segEnd)
    {
        double HALF_RAILING_LINE_PRECISION = 100.0;
        Point[] result = new Point[] { new Point(), new Point(), new Point(), new Point() };
        GeomUtils2D.getSegmentRectangle(segStart, segEnd, HALF_RAILING_LINE_PRECISION, result);
        return LayoutPlugin.polygonToArea(result);
    }

    /**
     * Returns the line halfway between the two long sides of a rectangle given as four corners in
     * order. For (0,0),(1000,0),(1000,300),(0,300), sideA is (0,0)-(1000,0) and sideB is
     * (0,300)-(1000,300); the result is (0,150)-(1000,150).
     */
    private static Point[] rectangleCenterLine(Point[] rectangle)
    {
        Point[] sideA = new Point[] { new Point(), new Point() };
        Point[] sideB = new Point[] { new Point(), new Point() };
        if (rectangle[0].distanceSquared(rectangle[1]) > rectangle[1].distanceSquared(rectangle[2])) {
            sideA[0] = rectangle[0];
            sideA[1] = rectangle[1];

            sideB[0] = rectangle[3];
            sideB[1] = rectangle[2];
        } else {
            sideA[0] = rectangle[1];
            sideA[1] = rectangle[2];

            sideB[0] = rectangle[3];
            sideB[1] = rectangle[0];
        }

        Point center = new Point();
        center.interpolate(sideA[0], sideA[1], 0.5);

        Vector3d vecA = new Vector3d();
        vecA.sub(center, sideA[0]);
        vecA.normalize();

        Vector3d vecB = new Vector3d();
        vecB.sub(center, sideB[0]);
        vecB.normalize();

        // A negative dot product means sideB runs opposite to sideA, so its ends are swapped
        // before pairing them up.
        if (vecA.dot(vecB) < 0.0) {
            // Swap order
            swapPointPair(sideB);
        }

        Point[] result = new Point[] { new Point(), new Point() };
        result[0].interpolate(sideA[0], sideB[0], 0.5);
        result[1].interpolate(sideA[1], sideB[1], 0.5);

        return result;
    }

    /**
     * Swaps slot references only; the Points themselves are not modified.
     */
    private static void swapPointPair(Point[] rectangleCenterLine)
    {
        Point temp = rectangleCenterLine[0];
        rectangleCenterLine[0] = rectangleCenterLine[1];
        rectangleCenterLine[1] = temp;
    }

    /**
     * Reads a property from the element's Pset_StairCommon property set, returning null when
     * either the set or the property is missing.
     */
    static Object getPsetProperty(SElement element, String propertyName)
    {
        Object propertyValue = null;
        PropertySet propSet = (PropertySet) element.getExtensionProperty("Pset_StairCommon");
        if (propSet != null) {
            Property prop = propSet.getProperty(propertyName);
            if (prop != null) {
                propertyValue = prop.getValue();
            }
        }
        return propertyValue;
    }

    /**
     * Returns the level nearest to elevation, but only one strictly within maxSnapDistance;
     * otherwise elevation itself. With levels [0, 3000] and 500: 2980 snaps to 3000, while 2400
     * (600 away) stays 2400.
     */
    private double snapToLevel(double elevation, List<Double> levels, double maxSnapDistance)
    {
        double closestLevel = elevation;
        double smallestDistance = Double.MAX_VALUE;

        for (int i = 0; i < levels.size(); i++) {
            double level = levels.get(i);
            double distance = Math.abs(elevation - level);

            if (distance < smallestDistance && distance < maxSnapDistance) {
                smallestDistance = distance;
                closestLevel = level;
            }
        }

        return closestLevel;
    }

    /**
     * Adds the stair model to the route graph and returns end points to points
     * the stair connects to
     * @param element entity to add
     * @param graphMidPoint position of the vertical vertex connecting the stair end points
     * @param levelMap the levels the entity is on
     * @param routeGraph graph to modify
     * @return end points added to the graph
     */
    public RouteEndPoint[] addStairToGraph(SElement element, Point graphMidPoint, List<Double> levelMap,
            RouteGraph routeGraph)
    {
        // Stays null unless at least two end points were made, i.e. at least one flight exists.
        RouteEndPoint[] rootPoints = null;
        ArrayList<RouteEndPoint> lastEndPoints = new ArrayList<>(levelMap.size());
        StairProperties stairProps = RoutePlugin.getInstance().getStairProperties(element);
        if (stairProps == null) {
            // Missing properties give an empty array, unlike the null returned when no flight is
            // found.
            return new RouteEndPoint[0];
        }

        IComponent[] stairComps = new IComponent[] { element };
        VerticalAccessElement[] components = stairProps.getElements();
        RouteEndPoint previousEndPoint = null;
        RoutePoint previousLandingOrigo = null;

        // Every flight end point is tied to this one vertex, so all levels the stair reaches meet
        // there.
        VerticalVertex verticalVertex = new VerticalVertex(graphMidPoint, element);

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof StairFlight) {
                StairFlight step = (StairFlight) components[i];

                Point[] bottomPoints = step.getBottomSegmentPoints();
                Point[] topPoints = step.getTopSegmentPoints();

                RouteEndPoint bottomEndPoint = new RouteEndPoint(element,
                                                                 new Vector3d(step.getBottomDir()),
                                                                 2);
                RouteEndPoint topEndPoint = new RouteEndPoint(element,
                                                              new Vector3d(step.getTopDir()),
                                                              2);

                // End points sit at the middle of the flight's bottom and top segments.
                bottomEndPoint.interpolate(bottomPoints[0], bottomPoints[1], 0.5);
                topEndPoint.interpolate(topPoints[0], topPoints[1], 0.5);

                // Snap z dimension to actual level
                double snapLevel = 500.0; // Limit snapping distance

                // z comes from the flight elevations snapped to the nearest level within 500.0, so
                // the end points meet floor elevations that differ slightly from the stair
                // geometry.
                bottomEndPoint.z = snapToLevel(step.getBottomElevation(), levelMap, snapLevel);
                topEndPoint.z = snapToLevel(step.getTopElevation(), levelMap, snapLevel);

                lastEndPoints.add(bottomEndPoint);
                lastEndPoints.add(topEndPoint);

                // Calculate the points in the graph
                StairStep[] stepsAsArray = step.getStepsAsArray();
                // One edge per step plus a final one: bottom end point, each step centroid at its
                // step elevation, then the top end point.
                RouteEdge[] graphElements = new RouteEdge[stepsAsArray.length + 1];

                RoutePoint graphPointA = new RoutePoint(bottomEndPoint);
                for (int j = 0; j < stepsAsArray.length; j++) {
                    Point[] footprintPoints = stepsAsArray[j].getFootprintPoints();
                    RoutePoint graphPointB = new RoutePoint(0.0, 0.0, 0.0);
                    GeomUtils2D.polygonCentroid(footprintPoints, graphPointB);

                    graphPointB.z = stepsAsArray[j].getElevation();

                    graphElements[j] = new RouteEdge(graphPointA, graphPointB, 1);
                    graphPointA = graphPointB;
                }

                RoutePoint lastPoint = new RoutePoint(topEndPoint);
                graphElements[graphElements.length - 1] =
                        new RouteEdge(graphPointA, lastPoint, 1);

                // The whole chain is stored as one graph edge between the two end points.
                routeGraph.addEdge(new RouteGraphEdge(bottomEndPoint, topEndPoint, graphElements,
                                                      stairComps));

                // Connect the stair to the main vertex
                routeGraph.addEdge(new VerticalEdge(verticalVertex, bottomEndPoint));
                routeGraph.addEdge(new VerticalEdge(verticalVertex, topEndPoint));

                // Consecutive flights are joined through the centroid of the landing seen between
                // them, as a two-part edge from the previous top to this bottom.
                if (previousEndPoint != null) {
                    if (previousLandingOrigo != null) {
                        // Connect the two endpoints via a landing point
                        RouteEdge[] edges = new RouteEdge[] {
                                new RouteEdge(new RoutePoint(previousEndPoint), previousLandingOrigo,
                                        1),
                                new RouteEdge(previousLandingOrigo, new RoutePoint(bottomEndPoint),
                                        1), };
                        // Cleared so each landing centroid is used for at most one connection.
                        previousLandingOrigo = null;

                        routeGraph.addEdge(new RouteGraphEdge(previousEndPoint, bottomEndPoint, edges,
                                                              stairComps));
                    }
                }

                previousEndPoint = topEndPoint;
            } else if (components[i] instanceof VerticalAccessElementLanding) {
                // Fill in a point in the graph with the centroid point given by the landing
                VerticalAccessElementLanding landing = (VerticalAccessElementLanding) components[i];
                Point[] footprintPoints = landing.getFootprintPoints();

                // The landing is recorded as its footprint centroid at landing elevation, to be
                // used when the next flight is reached.
                previousLandingOrigo = new RoutePoint(0.0, 0.0, 0.0);
                GeomUtils2D.polygonCentroid(footprintPoints, previousLandingOrigo);
                previousLandingOrigo.z = landing.getElevation();
            }
        }

        if (lastEndPoints.size() > 1) {
            rootPoints = lastEndPoints.toArray(new RouteEndPoint[lastEndPoints.size()]);
        }

        return rootPoints;
    }

    /**
     * Loads every mesh triangle into a Bintree for ray queries and trims each non-landing level
     * against it; landings keep their full area.
     */
    private static void trimLevelsAgainstTriangles(LevelArea[] levels, PolygonBrep unionBrep)
    {
        MVector3d p0 = MVector3d.create();
        MVector3d p1 = MVector3d.create();
        MVector3d p2 = MVector3d.create();
        ArrayList<Triangle> triangles = new ArrayList<>();
        for (int i = 0, n = unionBrep.getNumberOfPolygons(); i < n; i++) {
            Point3d[] polygon = unionBrep.getPolygon(i);
            p0.set(polygon[0].getX(), polygon[0].getY(), polygon[0].getZ());
            p1.set(polygon[1].getX(), polygon[1].getY(), polygon[1].getZ());
            p2.set(polygon[2].getX(), polygon[2].getY(), polygon[2].getZ());
            triangles.add(new Triangle(p0, p1, p2));
        }

        Bintree<Triangle> bintree = Bintree.createBintree(triangles);

        for (LevelArea levelArea : levels) {
            if (levelArea.landing) {
                continue;
            }

            trimLevel(bintree, levelArea);
        }
    }

    /**
     * Finds the level's long axis, casts rays across it from both long sides, and subtracts the
     * region beyond the mesh edge the rays detect.
     */
    private static void trimLevel(Bintree<Triangle> bintree, LevelArea levelArea)
    {
        if (levelArea.isEmpty()) {
            return;
        }

        // Base everything on the bbox
        TreeSet<MSegment3d> upSegments = new TreeSet<MSegment3d>(Segment3d.getLengthComparator());
        TreeSet<MSegment3d> downSegments = new TreeSet<MSegment3d>(Segment3d.getLengthComparator());
        MVector3d startPoint = MVector3d.create();
        MVector3d bboxVec = MVector3d.create();
        MVector3d upVector = MVector3d.create();
        MVector3d downVector = MVector3d.create();

        computeStairAxis(levelArea, startPoint, bboxVec, upVector);
        // A zero short-side vector means a degenerate bounding box, so the level is left as it is.
        if (upVector.getLengthSquared() > 0.0) {
            downVector.set(upVector);
            downVector.normalize();

            collectRayHits(levelArea, bintree, upSegments, downSegments, startPoint, bboxVec, upVector, downVector);

            Area trimArea = buildRunArea(upSegments, downSegments, bboxVec.getLength(), upVector);
            levelArea.subtract(trimArea);
        }
    }

    /**
     * Casts five pairs of rays at positions 0, 0.2, 0.4, 0.6 and 0.8 of the long bbox edge; for a
     * 1000-long edge that gives offsets 0, 200, 400, 600 and 800. thetaSteps is a double, so i /
     * thetaSteps is not integer division.
     */
    private static void collectRayHits(LevelArea levelArea, Bintree<Triangle> bintree,
            TreeSet<MSegment3d> upSegments, TreeSet<MSegment3d> downSegments, MVector3d startPoint,
            MVector3d bboxVec, MVector3d upVector, MVector3d downVector)
    {
        double thetaSteps = 5;
        double rayOffset = 0.5;

        for (int i = 0; i < thetaSteps; i++) {
            // Align ray starts along the bbox edge
            MVector3d rayStart = MVector3d.create(startPoint);
            MVector3d vecOffset = MVector3d.create(bboxVec);
            vecOffset.scale(i / thetaSteps);
            rayStart.add(vecOffset);

            // Rays run 0.5 above the level's elevation instead of in the plane of its horizontal
            // triangles.
            rayStart.setZ(levelArea.level + rayOffset);

            MVector3d rayEnd = MVector3d.create(rayStart);
            rayEnd.add(upVector);

            ArrayList<MVector3d> points = new ArrayList<>();
            collectRayIntersections(bintree, downVector, rayStart, points);
            // Only hits closer than the short-side length count; the first ray of each pair goes
            // from the long edge across the level.
            addNearestSegment(upSegments, rayStart, points, upVector.getLengthSquared());

            points = new ArrayList<>();
            // The second ray of each pair starts on the opposite long edge and runs back toward
            // the first.
            MVector3d upVecNeg = MVector3d.create(downVector);
            upVecNeg.negate();
            collectRayIntersections(bintree, upVecNeg, rayEnd, points);
            addNearestSegment(downSegments, rayEnd, points, upVector.getLengthSquared());
        }
    }

    /**
     * From the level's minimum bounding rectangle it takes the start of the long edge, the long
     * edge vector, and the short edge vector oriented to point away from the long edge's start.
     */
    private static void computeStairAxis(LevelArea levelArea, MVector3d startPoint, MVector3d bboxVec,
            MVector3d upVector)
    {
        // Try to find the direction of the stair elements
        // Find the direction of the bbox
        com.renlerex.geometry.primitive2d.Area floorArea = com.renlerex.geometry.primitive2d.Area.create(levelArea);

        Rectangle2d bbox = floorArea.getMinimumBoundingRectangle();
        Segment2d longBboxEdge = bbox.getLongerRectangleSegment();
        Segment2d shortBboxEdge = bbox.getShorterRectangleSegment();

        MVector3d shortEdgeStart = shortBboxEdge.getStartPoint().to3dVector();
        MVector3d shortEdgeEnd = shortBboxEdge.getEndPoint().to3dVector();

        MVector3d bboxStart = longBboxEdge.getStartPoint().to3dVector();
        startPoint.set(bboxStart);
        bboxVec.set(longBboxEdge.getEndPoint().to3dVector());
        bboxVec.subtract(bboxStart);

        // Point the up vector away from the start of the long edge
        if (shortEdgeEnd.equalsWithTolerance(bboxStart, 0.001)) {
            upVector.set(shortEdgeStart);
            upVector.subtract(shortEdgeEnd);
        } else {
            upVector.set(shortEdgeEnd);
            upVector.subtract(shortEdgeStart);
        }
    }

    /**
     * Decides which side to trim by comparing the mean squared hit distances of the two ray
     * directions, then builds a quad beyond the edge found on the farther-reaching side. Equal
     * means give an empty Area, so nothing is removed.
     */
    private static Area buildRunArea(TreeSet<MSegment3d> upSegments, TreeSet<MSegment3d> downSegments, double runLength,
            MVector3d upVector)
    {
        Area runArea = null;

        // Determine whether to trim upwards or downwards
        MVector3d edgeDir = MVector3d.create();
        MVector3d edgeStart = MVector3d.create();

        Area trimArea = null;
        double[] upLengths = lengthsSquared(upSegments);
        double[] downLengths = lengthsSquared(downSegments);
        double upMedianLength = StatisticsUtils.mean(upLengths);
        double downMedianLength = StatisticsUtils.mean(downLengths);
        if (upMedianLength > downMedianLength) {
            computeEdgeDirection(upSegments, edgeDir, edgeStart);
            trimArea = buildQuadArea(edgeDir, edgeStart, upVector, runLength);
        } else if (downMedianLength > upMedianLength) {
            computeEdgeDirection(downSegments, edgeDir, edgeStart);
            // Negating upVector changes the caller's vector too; the quad then extends the other
            // way.
            upVector.negate();
            trimArea = buildQuadArea(edgeDir, edgeStart, upVector, runLength);
        } else {
            trimArea = new Area();
        }

        return trimArea;
    }

    /**
     * Squared lengths keep the mean consistent with the distances measured in addNearestSegment.
     */
    private static double[] lengthsSquared(Collection<MSegment3d> collection)
    {
        double[] lengths = new double[collection.size()];
        int index = 0;
        for (MSegment3d p : collection) {
            lengths[index++] = p.lengthSquared();
        }
        return lengths;
    }

    /**
     * Keeps only the nearest hit, and only when it is strictly closer than maxDistanceSquared. The
     * stored segment starts at the hit and ends at the ray start; a TreeSet drops any segment the
     * comparator ranks equal to one already present.
     */
    private static void addNearestSegment(TreeSet<MSegment3d> segments, MVector3d startPoint,
            ArrayList<MVector3d> points, double maxDistanceSquared)
    {
        // Find closest point
        double closestDistanceSquared = -1.0;
        MVector3d closestPoint = null;

        for (MVector3d point : points) {
            double distanceSquared = point.getDistanceSquared(startPoint);

            if (closestPoint == null || distanceSquared < closestDistanceSquared) {
                closestDistanceSquared = distanceSquared;
                closestPoint = point;
            }
        }

        if (closestPoint != null && closestDistanceSquared < maxDistanceSquared) {
            MSegment3d segment = MSegment3d.create(closestPoint, startPoint);
            segments.add(segment);
        }
    }

    /**
     * The Bintree narrows the search to candidate triangles; each candidate's exact intersection
     * point, if any, is appended to points.
     */
    private static void collectRayIntersections(Bintree<Triangle> bintree, MVector3d vec, MVector3d start,
            ArrayList<MVector3d> points)
    {
        // Collect the intersections of the ray with the candidate triangles
        ArrayList<Triangle> candidates = new ArrayList<>();

        MRay3d rayUpWrap = MRay3d.create(start, vec);
        bintree.searchRay(rayUpWrap, candidates);
        for (Triangle tri : candidates) {
            Optional<MVector3d> intersection = tri.getTriangle().getIntersectionPoint(rayUpWrap);
            if (intersection.isPresent()) {
                points.add(intersection.get());
            }
        }
    }

    /**
     * Builds a quad centered on startPoint that reaches 3 × size both ways along runVec and 4 ×
     * offsetVector out to one side. With size 1000 and a 300-long offset, it spans 6000 along the
     * edge and 1200 across. Both input vectors are scaled in place.
     */
    private static Area buildQuadArea(MVector3d runVec, MVector3d startPoint, MVector3d offsetVector, double size)
    {
        double worldScale = 4.0;

        offsetVector.scale(worldScale);
        runVec.scale(3 * size);

        MVector3d p0 = MVector3d.create(startPoint);
        p0.add(runVec);
        MVector3d p1 = MVector3d.create(startPoint);
        p1.add(runVec);
        p1.add(offsetVector);
        MVector3d p2 = MVector3d.create(startPoint);
        p2.subtract(runVec);
        p2.add(offsetVector);
        MVector3d p3 = MVector3d.create(startPoint);
        p3.subtract(runVec);

        // Flattened to z = 0 because the result is a 2D Area.
        p0.setZ(0.0);
        p1.setZ(0.0);
        p2.setZ(0.0);
        p3.setZ(0.0);

        Point[] trimPoly =
                new Point[] { new Point(p0), new Point(p1), new Point(p2), new Point(p3) };
        return LayoutPlugin.polygonToArea(trimPoly);
    }

    /**
     * With two or more segments, the edge runs from the start (hit point) of the last segment in
     * the set's order toward that of the one before it. With one segment, the direction is
     * perpendicular to it in the XY plane. With none, the outputs keep their incoming values.
     */
    private static void computeEdgeDirection(TreeSet<MSegment3d> segments, MVector3d edgeDir,
            MVector3d edgeStart)
    {
        Iterator<MSegment3d> descendingIter = segments.descendingIterator();
        if (segments.size() > 1) {
            MSegment3d segA = descendingIter.next();
            MSegment3d segB = descendingIter.next();

            edgeStart.set(segA.getStartPoint());

            edgeDir.set(segB.getStartPoint());
            edgeDir.subtract(edgeStart);
            edgeDir.normalize();
        } else if (segments.size() == 1) {
            MSegment3d segA = descendingIter.next();

            edgeStart.set(segA.getStartPoint());
            MVector3d segVec = MVector3d.create(segA.getEndPoint());
            segVec.subtract(edgeStart);
            // Crossing with unit Z turns the horizontal ray direction by 90 degrees within the
            // plane.
            edgeDir.set(segVec.getCrossProduct(com.renlerex.geometry.linearalgebra.Vector3d.UNIT_Z));
            edgeDir.normalize();
        }
    }

    /**
     * Collects horizontal triangles and unions their areas into one Area per elevation, keyed by
     * the first vertex's z rounded to a whole number.
     */
    private static HashMap<Double, Area> groupFloorAreasByElevation(PolygonBrep brep, Entity comp)
    {
        HashMap<Double, Area> floorsByElevation = new HashMap<>();
        MVector3d p0p1 = MVector3d.create();
        MVector3d p0p2 = MVector3d.create();
        MVector3d cross = MVector3d.create();
        MVector3d p0 = MVector3d.create();
        MVector3d p1 = MVector3d.create();
        MVector3d p2 = MVector3d.create();
        final double minTriangleSize = 2500.0 * 2500.0; // 2.5x2.5 meters
        for (int i = 0, n = brep.getNumberOfPolygons(); i < n; i++) {
            Point3d[] polygon = brep.getPolygon(i);
            p0.set(polygon[0].getX(), polygon[0].getY(), polygon[0].getZ());
            p1.set(polygon[1].getX(), polygon[1].getY(), polygon[1].getZ());
            p2.set(polygon[2].getX(), polygon[2].getY(), polygon[2].getZ());

            // Find the floor slab(s)
            p0p1.set(p1);
            p0p1.subtract(p0);

            p0p2.set(p2);
            p0p2.subtract(p0);

            cross = p0p1.getCrossProduct(p0p2);
            // A cross product with near-zero x and y means a horizontal triangle. The size test
            // uses half the squared cross length: legs 100 × 100 give 5e7, which passes 6.25e6,
            // while legs 50 × 50 give 3.125e6, which fails.
            if (Math.abs(cross.getX()) < 0.001 && Math.abs(cross.getY()) < 0.001
                    && 0.5 * cross.getLengthSquared() >= minTriangleSize) {
                Double doubleBoxed = new Double(Math.round(p0.getZ()));
                Area area = LayoutPlugin.polygonToArea(polygon);

                Area existingArea = floorsByElevation.get(doubleBoxed);
                if (existingArea == null) {
                    floorsByElevation.put(doubleBoxed, area);
                } else {
                    // Triangles at the same rounded elevation grow one shared Area in place.
                    existingArea.add(area);
                }
            }
        }
        return floorsByElevation;
    }

    /**
     * Sorts the levels ascending, merges neighbours less than 10 apart into the higher one, drops
     * levels under 50000 in size or hollow at the center, removes any level mostly covered by a
     * higher one within 1000, then flags landings.
     */
    private static LevelArea[] mergeLevels(ArrayList<LevelArea> levels)
    {
        final double LOWER_BOUND = 50000.0;
        final double LEVEL_SNAP_DISTANCE = 10.0;

        Collections.sort(levels);
        for (int i = 0; i < levels.size(); i++) {
            if (i + 1 < levels.size()) {
                LevelArea current = levels.get(i);
                LevelArea next = levels.get(i + 1);
                // Merging can chain: for levels 0, 5 and 12, level 0 joins 5, then 5 (less than 10
                // from 12) joins 12, so only 12 remains.
                if (current.levelDifference(next) < LEVEL_SNAP_DISTANCE) {
                    // Merge the two levels
                    next.add(current);
                    levels.set(i, null);
                }
            }
        }

        for (int i = 0; i < levels.size(); i++) {
            LevelArea level = levels.get(i);
            // getSize computes and caches size here, after all merging is done.
            if (level != null && (level.getSize() < LOWER_BOUND || level.isHollow())) {
                levels.set(i, null);
            }
        }

        levels.removeIf(Objects::isNull);

        // isMostlyOverlapping reads the size field directly, so every remaining level needs a
        // computed size first.
        for (LevelArea level : levels) {
            level.computeSize();
        }

        for (int i = 0; i < levels.size(); i++) {
            LevelArea current = levels.get(i);

            for (int j = i + 1; j < levels.size(); j++) {
                LevelArea next = levels.get(j);
                // The levels are sorted, so every later level is at least as far away and the
                // search can stop.
                if (current.levelDifference(next) > 1000.0) {
                    // Levels are too far apart to bother
                    break;
                }

                // The lower of the two overlapping levels is dropped.
                if (current.isMostlyOverlapping(next)) {
                    levels.set(i, null);
                }
            }
        }

        levels.removeIf(Objects::isNull);

        markLandings(levels);
        LevelArea[] validLevels = levels.toArray(new LevelArea[levels.size()]);

        return validLevels;
    }

    private static ArrayList<LevelArea> createLevels(PolygonBrep unionBrep, Entity comp)
    {
        HashMap<Double, Area> floorsByElevation = groupFloorAreasByElevation(unionBrep, comp);
        ArrayList<LevelArea> levels = new ArrayList<>();

        Set<Double> keySet = floorsByElevation.keySet();
        for (Double elevation : keySet) {
            levels.add(new LevelArea(elevation, floorsByElevation.get(elevation)));
        }
        return levels;
    }

    /**
     * Flags as landings the levels whose size is at least 1.5 times the average and whose shape
     * passes isLandingShape. Sizes 300000, 300000 and 900000 average 500000; only the 900000 level
     * reaches 750000 and gets checked.
     */
    private static void markLandings(ArrayList<LevelArea> levels)
    {
        final double SIZE_SCALAR = 1.5;
        if (!levels.isEmpty()) {
            double sizeCount = 0.0;
            for (LevelArea level : levels) {
                sizeCount += level.size;
            }
            double averageLevelSize = sizeCount / levels.size();

            for (LevelArea level : levels) {
                // A lone level is checked by shape alone, since it would always equal the average.
                if (levels.size() == 1 || level.size >= SIZE_SCALAR * averageLevelSize) {
                    if (isLandingShape(level)) {
                        level.landing = true;
                    }
                }
            }
        }
    }

    /**
     * Requires the shorter side of the minimum bounding rectangle to exceed 700 and the rectangle
     * to be less than 1.3 times the area. A 1200 × 1000 rectangle passes with ratio 1; an L shape
     * filling 75% of its box gives about 1.33 and fails.
     */
    private static boolean isLandingShape(Area area)
    {
        final double MIN_SIDE_LENGTH_SQUARED = 700.0 * 700.0;
        final double MAX_ASPECT_RATIO = 1.3;

        // A landing must have a minimum side length and fill most of its bounding rectangle
        Point[] rect = LayoutPlugin.getMinumumAreaBoundingRectangle(area);
        double minSideLengthSquared = Math.min(rect[0].distanceSquared(rect[1]),
                                               rect[1].distanceSquared(rect[2]));
        boolean longEnough = minSideLengthSquared > MIN_SIDE_LENGTH_SQUARED;

        double aspectRatio =
                rect[0].distance(rect[1]) * rect[1].distance(rect[2]) / com.renlerex.geometry.primitive2d.Area.create(area).getSize();
        boolean chunkyEnough = aspectRatio < MAX_ASPECT_RATIO;

        return longEnough && chunkyEnough;
    }

    /**
     * Returns an edge segment in the model space that is closest to the given point
     * (so that the facing of the model is known).
     *
     * @param step entity to find the edge segment from
     * @param modelCenter point to find the edge segment nearest to
     * @return edge segment nearest to given point
     */
    public static Point[] getStepEdgeSegment(StairStep step, Point modelCenter)
    {
        Point[] polygon = step.getFootprintPoints();
        Point[] edgePoints = new Point[] { new Point(), new Point() };

        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < polygon.length; i++) {
            Point polStart = polygon[i];
            Point polEnd = polygon[(i + 1) % polygon.length];

            double distance = GeomUtils2D.pointSegmentDistance(polStart, polEnd, modelCenter);

            if (distance < minDistance) {
                minDistance = distance;
                // Coordinates are copied into new Points, so changing z below leaves the footprint
                // untouched.
                edgePoints[0].set(polygon[i]);
                edgePoints[1].set(polygon[(i + 1) % polygon.length]);
            }
        }
        // Snap the points to the elevation of the step
        double elevation = step.getElevation();
        edgePoints[0].setZ(elevation);
        edgePoints[1].setZ(elevation);

        return edgePoints;
    }

    /**
     * An Area tied to one elevation, with a landing flag and a lazily cached size and convex
     * outline; it sorts by elevation.
     */
    static final class LevelArea extends Area implements Comparable
    {
        private final double level;
        private boolean landing = false;
        /**
         * -1 marks a size not yet computed; once set it is kept, even if the area later changes
         * through add or subtract.
         */
        private double size = -1.0;
        private Point[] outline = null;

        LevelArea(double level, Area area)
        {
            super(area);
            this.level = level;
        }

        /**
         * Hollow means a 0.1 × 0.1 square at the center of the bounding box misses the area, as
         * with a ring-shaped floor.
         */
        boolean isHollow()
        {
            Rectangle2D bounds2D = getBounds2D();
            double centerX = bounds2D.getCenterX();
            double centerY = bounds2D.getCenterY();
            double halfWidth = 0.05;
            return !intersects(centerX - halfWidth, centerY - halfWidth, 2.0 * halfWidth, 2.0 * halfWidth);
        }

        void computeSize()
        {
            if (size < 0.0) {
                size = com.renlerex.geometry.primitive2d.Area.create(this).getSize();
            }
        }

        public double getSize()
        {
            computeSize();
            return size;
        }

        /**
         * True when the intersection covers more than 75% of either area; for sizes 100000 and
         * 400000 with an 80000 overlap, the first ratio 0.8 qualifies. Both sizes must already be
         * computed.
         */
        boolean isMostlyOverlapping(LevelArea other)
        {
            Area intersection = new Area(this);
            intersection.intersect(other);
            double interArea = com.renlerex.geometry.primitive2d.Area.create(intersection).getSize();

            double maxOverlapRatio = 0.75;

            return interArea / size > maxOverlapRatio || interArea / other.size > maxOverlapRatio;
        }

        double levelDifference(LevelArea other)
        {
            return Math.abs(level - other.level);
        }

        /**
         * A null argument sorts this level first.
         */
        public int compareLevel(LevelArea other)
        {
            int value = -1;
            if (other != null) {
                value = Double.compare(level, other.level);
            }
            return value;
        }

        /**
         * The convex hull is computed on first use and kept, so later changes to the area do not
         * refresh it.
         */
        Point[] getOutline()
        {
            if (outline == null) {
                outline = LayoutPlugin.areaToConvexHull(this);
                outline = GeomUtils2D.cleanPolygon(outline, 1.0);
            }
            return outline;
        }

        @Override
        public String toString()
        {
            return "Level: " + level + " Area: " + size + " isLanding: " + landing;
        }

        @Override
        public int compareTo(Object o)
        {
            return compareLevel((LevelArea) o);
        }
    }

    /**
     * Orders flights and landings by elevation, using a flight's mean of bottom and top and a
     * landing's own elevation; any other element counts as 0.
     */
    private static class ElevationComparator implements Comparator
    {
        public int compareElevation(VerticalAccessElement a, VerticalAccessElement b)
        {
            double elvationA = 0.0;
            if (a instanceof StairFlight) {
                StairFlight flightA = (StairFlight) a;
                elvationA = 0.5 * (flightA.getBottomElevation() + flightA.getTopElevation());
            } else if (a instanceof VerticalAccessElementLanding) {
                VerticalAccessElementLanding landingA = (VerticalAccessElementLanding) a;
                elvationA = landingA.getElevation();
            }

            double elvationB = 0.0;
            if (b instanceof StairFlight) {
                StairFlight flightB = (StairFlight) b;
                elvationB = 0.5 * (flightB.getBottomElevation() + flightB.getTopElevation());
            } else if (b instanceof VerticalAccessElementLanding) {
                VerticalAccessElementLanding landingB = (VerticalAccessElementLanding) b;
                elvationB = landingB.getElevation();
            }

            return Double.compare(elvationA, elvationB);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareElevation((VerticalAccessElement) o1, (VerticalAccessElement) o2);
        }
    }
}
