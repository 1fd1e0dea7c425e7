/*
 * Groups building spaces whose free boundaries touch into merged spaces, then turns each group
 * into vertices and edges of a shared route graph. mergeSpaces runs in two stages. First,
 * createSpaceInfoMap finds, for each space, nearby spaces at the same level and the walls, columns
 * and door or window hosts that block it, and SpaceInfo2 computes the footprint segments left
 * uncovered. Second, mergeOverlappingSpaces measures the shared uncovered boundary of neighbouring
 * pairs and joins groups. searchRoutes then hands each group to addMergedSpaceToGraph, which
 * builds space vertices, end points and route edges and records them in the plugin's
 * GraphComponent. addElevatorsToGraph links stacked elevator spaces through their elevator end
 * points.
 */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RoutePoint;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceEdge;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceMergeVertex;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceVertex;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalEdge;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalVertex;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.MetricRouteGenerator;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SpaceUtils
{
    /**
     * Supplies the localized task names and the GraphComponent that receives vertex and end point
     * mappings.
     */
    private final RoutePlugin routePlugin;

    /**
     * Used by createSpaceInfoMap to collect walls and columns in the raised search band as
     * blockers of a space's boundary.
     */
    private static final EntityFilterInterface wallOrColumnFilter = new EntityFilterInterface()
    {
        private static final long serialVersionUID = 1;

        @Override
        public boolean accept(Entity i_entity)
        {
            return i_entity instanceof SWall || i_entity instanceof SColumn;
        }
    };

    /**
     * Used by createSpaceInfoMap to find doors and windows in the raised band; their hits are
     * passed to ConstructionUtils.getWallsFromFills rather than added as blockers themselves.
     */
    private static final EntityFilterInterface doorOrWindowFilter = new EntityFilterInterface()
    {
        private static final long serialVersionUID = 1;

        @Override
        public boolean accept(Entity i_entity)
        {
            return i_entity instanceof SDoor || i_entity instanceof SWindow;
        }
    };

    /**
     * Package-private, so only code in this package creates it, passing the plugin whose resources
     * and graph component it uses.
     */
    SpaceUtils(RoutePlugin routePlugin)
    {
        this.routePlugin = routePlugin;
    }

    /**
     * Returns one MergedSpace per group of connected spaces; a space with no qualifying neighbour
     * still gets its own single-space group. The space info map from the first stage must be
     * complete before merging starts, because merging looks up neighbours' info by space.
     */
    public Collection<MergedSpace> mergeSpaces(Collection<SSpace> spaces)
    {
        String taskName = routePlugin.getResources().getString("RoutePlugin.MERGING_SPACES");
        ApplicationFrame frame = Application.getApplication().getFrame();
        TaskProgressMonitor monitor = new TaskProgressMonitor(frame, taskName, 3);

        monitor.setCurrentTask(0);
        HashMap<SSpace, SpaceInfo2> spaceMap = createSpaceInfoMap(spaces, monitor);

        monitor.setCurrentTask(1);
        HashSet<MergedSpace> mergedSpaces = mergeOverlappingSpaces(spaces, spaceMap, monitor);

        monitor.close();

        return mergedSpaces;
    }

    /**
     * Computes the <code>SpaceInfo2</code> object related to each given space. The
     * <code>SpaceInfo2</code> objects are stored in a map with the corresponding <code>SSpace</code>
     * objects as the keys.
     */
    private HashMap<SSpace, SpaceInfo2> createSpaceInfoMap(Collection<SSpace> spaces,
                                                           TaskProgressMonitor monitor)
    {
        // minPoint, maxPoint and altPoint are scratch points, refilled for every space, so no
        // value carries over between iterations.
        ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
        Point minPoint = new Point();
        Point maxPoint = new Point();
        Point altPoint = new Point();
        int progress = 0;
        int total = spaces.size();
        // Sized at twice the input count so the map does not need to grow while it is being
        // filled.
        HashMap<SSpace, SpaceInfo2> spaceMap = new HashMap<SSpace, SpaceInfo2>(spaces.size() * 2);

        for (SSpace space : spaces)
        {
            // Only the z of minPoint is used as the floor elevation; the x and y bounds are kept
            // for the searches below.
            mstp.getBounds(space, minPoint, maxPoint);
            double elevation = minPoint.z;
            // The neighbour search box runs from 450 below to 1450 above the floor. For a floor at
            // 3000 it spans z 2550 to 4450.
            minPoint.z = elevation - 450.0;
            maxPoint.z = elevation + 1450.0;

            /*
             * Determine which other spaces are near enough and keep only the ones roughly at
             * the same level, excluding ourselves and any space groups. These are our components.
             */
            double tolerance = 500.0;
            // Components come from a search restricted to SSpace.class, which is why
            // mergeOverlappingSpaces can cast them to SSpace.
            IComponent[] components = mstp.search(minPoint, maxPoint, SSpace.class, tolerance, 0.0);
            // Leaves only spaces whose floor lies within 200 of this one; altPoint is overwritten
            // as scratch by the filter.
            components = filterNearbyComponents(space, elevation, components, altPoint);

            /*
             * Search for doors and windows separately from a raised level.
             */
            minPoint.z = elevation + 450.0;
            // minPoint.z has just been raised to 450 above the floor, so the door, window and
            // blocker searches run from 450 to 1450 above it, for example 3450 to 4450 for a floor
            // at 3000. That keeps floor-level objects out of the hits.
            maxPoint.z = elevation + 1450.0;

            /*
             * Find other wall and column objects that may block the route from passing through
             * or around this space.
             */
            Set<IComponent> blockers = new HashSet<IComponent>();
            Collection<IComponent> blockingDoorsWindows = new HashSet<IComponent>();
            // Doors and windows go into their own collection; only what getWallsFromFills adds
            // from them ends up in blockers.
            mstp.search(minPoint, maxPoint, doorOrWindowFilter, tolerance, 0.0,
                        blockingDoorsWindows);
            ConstructionUtils.getWallsFromFills(blockingDoorsWindows, blockers);
            // Walls and columns are added to the same set, so an element found by both searches is
            // kept once.
            mstp.search(minPoint, maxPoint, wallOrColumnFilter, tolerance, 0.0, blockers);

            // add info to the space map
            SpaceInfo2 spaceInfo = new SpaceInfo2(space, blockers, components);
            // Building SpaceInfo2 computes the uncovered footprint segments at once, so the
            // geometry work for every space happens in this first stage.
            spaceMap.put(space, spaceInfo);

            progress++;
            monitor.setProgress(progress, total);
        }
        return spaceMap;
    }

    /**
     * Based on the space info gathered into the <code>SpaceInfo2</code> objects contained in the
     * <code>spaceMap</code>, all surrounding spaces for each given space are checked for close
     * enough overlapping footprint line segments. When found, the two spaces are merged into a
     * single <code>MergedSpace</code> object.
     */
    private HashSet<MergedSpace> mergeOverlappingSpaces(Collection<SSpace> spaces,
                                                        HashMap<SSpace, SpaceInfo2> spaceMap,
                                                        TaskProgressMonitor monitor)
    {
        // mergeMap tracks the current group of each space, while mergedSpaces holds only the
        // groups still alive. A group absorbed into another is removed from the set, but its
        // spaces are remapped in mergeMap.
        HashMap<SSpace, MergedSpace> mergeMap = new HashMap<SSpace, MergedSpace>(spaces.size() * 2);
        HashSet<MergedSpace> mergedSpaces = new HashSet<MergedSpace>(spaces.size() * 2);
        int progress = 0;
        int total = spaces.size();
        // Reused for every pair; measureSharedBoundary clears it and then fills it with the
        // overlap pieces of the current pair.
        ArrayList<Point[]> tempSegs = new ArrayList<Point[]>();

        for (SSpace space : spaces)
        {
            SpaceInfo2 spaceInfo = spaceMap.get(space);
            // Null unless an earlier space already pulled this one into a group.
            MergedSpace mergedSpace = mergeMap.get(space);
            // Marked before its neighbours are scanned, so every pair is measured only once: when
            // a later space lists this one as a neighbour, the visited check skips it.
            spaceInfo.visited = true;

            for (int i = 0; i < spaceInfo.components.length; i++)
            {
                SSpace otherSpace = (SSpace) spaceInfo.components[i];
                // Neighbours are looked up in the map built by createSpaceInfoMap, which holds
                // only the spaces passed to mergeSpaces.
                SpaceInfo2 otherSpaceInfo = spaceMap.get(otherSpace);

                // Skip spaces that have already been visited
                if (!otherSpaceInfo.visited)
                {
                    // Sums the lengths of all overlap pieces between this space's uncovered
                    // polylines and the other space's uncovered segments.
                    double sharedLength = measureSharedBoundary(spaceInfo, otherSpaceInfo,
                                                                tempSegs);

                    // Merge if the spaces share more than 300 units of footprint
                    if (sharedLength > 300.0)
                    {
                        // The overlap pieces are turned into both polylines and a union of
                        // rectangles before the group bookkeeping, so that every branch below
                        // receives the same geometry.
                        Point[][] segs = mergeSegmentsIntoPolylines(tempSegs);
                        Area area = segmentsToArea(tempSegs);

                        MergedSpace otherMergedSpace = mergeMap.get(otherSpace);
                        // Four cases follow, depending on which of the two spaces already has a
                        // group. Example with A–B and B–C sharing boundaries: processing A creates
                        // group G holding A and B. Processing B then finds G as its own group and
                        // no group for C, so the third case adds C to G.
                        if (mergedSpace == null && otherMergedSpace == null)
                        {
                            mergedSpace = new MergedSpace(space);
                            mergedSpace.connectSpaces(space, otherSpace, area, segs);
                            mergeMap.put(space, mergedSpace);
                            mergeMap.put(otherSpace, mergedSpace);
                            mergedSpaces.add(mergedSpace);
                        }
                        else if (mergedSpace == null)
                        {
                            // The neighbour's group absorbs this space, with the neighbour passed
                            // first because it is the member already in the group.
                            otherMergedSpace.connectSpaces(otherSpace, space, area, segs);
                            mergeMap.put(space, otherMergedSpace);
                            // Updating the local variable makes later neighbours in the same loop
                            // join this group instead of starting a new one.
                            mergedSpace = otherMergedSpace;
                        }
                        else if (otherMergedSpace == null)
                        {
                            mergedSpace.connectSpaces(space, otherSpace, area, segs);
                            mergeMap.put(otherSpace, mergedSpace);
                        }
                        else if (mergedSpace != otherMergedSpace)
                        {
                            // Two separate groups meet: everything in otherMergedSpace is folded
                            // into mergedSpace, and each space it lists is remapped so later
                            // lookups find the surviving group.
                            mergedSpace.mergeSpaces(space, otherSpace, otherMergedSpace, area, segs);
                            for (SSpace sp : otherMergedSpace.getSpaces())
                            {
                                mergeMap.put(sp, mergedSpace);
                            }
                            // The absorbed group is dropped from the result, so it is not returned
                            // alongside the group that now contains its spaces.
                            mergedSpaces.remove(otherMergedSpace);
                        }
                        else if (mergedSpace == otherMergedSpace)
                        {
                            // Both spaces are already in the same group, as happens when the
                            // shared boundaries form a cycle. The connection is still recorded, so
                            // this extra link gets its own merge vertex later.
                            mergedSpace.connectSpaces(space, otherSpace, area, segs);
                        }
                    }
                }
            }

            // Spaces with no qualifying neighbour, and not pulled in by an earlier one, become
            // single-space groups, so every input space is covered by the result.
            if (mergedSpace == null)
            {
                mergedSpace = new MergedSpace(spaceInfo.space);
                mergeMap.put(space, mergedSpace);
                mergedSpaces.add(mergedSpace);
            }

            progress++;
            monitor.setProgress(progress, total);
        }

        return mergedSpaces;
    }

    /**
     * Creates one end point for each outer footprint vertex and each hole vertex, all at the
     * space's floor elevation. The points are put in a HashSet, so points that RouteEndPoint's
     * equality treats as the same are kept once.
     */
    private static RouteEndPoint[] createFootprintEndPoints(SSpace space, Point3d altPoint)
    {
        ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
        Point minPoint = new Point();
        // A null maximum is passed because only the lower bound is needed for the elevation.
        mstp.getBounds(space, minPoint, null);
        double elevation = minPoint.z;
        HashSet<RouteEndPoint> endPoints = new HashSet<RouteEndPoint>();

        Point[] footprint = LayoutPlugin.getFootprint(space);

        for (int i = 0; i < footprint.length; i++)
        {
            Vector3d direction = new Vector3d();
            // The direction points from the footprint vertex toward altPoint, which the caller
            // sets to the footprint centroid, so each end point faces into the space.
            direction.sub(altPoint, footprint[i]);
            direction.normalize();

            RouteEndPoint endPoint = new RouteEndPoint(space, footprint[i], direction, 5);
            endPoint.z = elevation;
            endPoints.add(endPoint);
        }

        Point[][] holes = LayoutPlugin.getFootprintHoles(space);

        for (int i = 0; i < holes.length; i++)
        {
            for (int j = 0; j < holes[i].length; j++)
            {
                // The initial x-axis value is replaced by the subtraction on the next line.
                Vector3d direction = new Vector3d(1.0, 0.0, 0.0);
                direction.sub(altPoint, holes[i][j]);
                direction.normalize();

                RouteEndPoint endPoint = new RouteEndPoint(space, holes[i][j], direction, 5);
                endPoint.z = elevation;
                endPoints.add(endPoint);
            }
        }

        return endPoints.toArray(new RouteEndPoint[endPoints.size()]);
    }

    /**
     * Collects end points from passable doors and openings and from stair or ramp connectors that
     * reach this space. Only end points within 500 of the floor are kept. Elevator spaces get one
     * extra end point near altPoint.
     */
    private static RouteEndPoint[] createConnectionEndPoints(SSpace space, Point3d altPoint)
    {
        ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
        Point minPoint = new Point();
        mstp.getBounds(space, minPoint, null);
        double elevation = minPoint.z;

        // getRelatedOpenings returns a new HashSet, so the connectors can be added to it in place.
        Collection<IComponent> openings = getRelatedOpenings(space, elevation);
        Collection<IComponent> connectors = findVerticalConnectors(space, elevation);

        openings.addAll(connectors);

        HashSet<RouteEndPoint> endPoints = new HashSet<RouteEndPoint>();

        // Each component's end points are fetched from the plugin and filtered by the 500-unit
        // vertical window.
        getEndPoints(openings, elevation, endPoints);

        // Elevators get an additional vertical connection end-point
        if (RoutePlugin.getInstance().isElevator(space))
        {
            Vector3d orientation = new Vector3d(1, 0, 0);
            Vector3d delta = new Vector3d();

            // With other end points present, the elevator point borrows the first one's direction
            // and is pushed 250 past altPoint, on the side away from that point. Example: centroid
            // (0,0) and first end point at (-1000,0) give delta (250,0), so the elevator point
            // lands at (250,0). With none, delta stays zero and the point sits at altPoint facing
            // the x axis.
            if (!endPoints.isEmpty())
            {
                RouteEndPoint example = endPoints.iterator().next();
                orientation.set(example.getDirection());
                delta.sub(altPoint, example);
                delta.normalize();
                delta.scale(250);
            }

            // The type code passed here differs from the footprint end points' code, which keeps
            // the two kinds apart.
            RouteEndPoint endPoint = new RouteEndPoint(space, orientation, 4);
            endPoint.set(altPoint);
            endPoint.add(delta);

            endPoints.add(endPoint);
        }

        return endPoints.toArray(new RouteEndPoint[endPoints.size()]);
    }

    /**
     * All groups add their vertices and edges to the same graph, one group at a time, with the
     * progress advanced per group.
     */
    void searchRoutes(Collection<MergedSpace> spaces, RouteGraph graph)
    {
        String taskName = routePlugin.getResources().getString("RoutePlugin.SEARCHING_ROUTES");
        ApplicationFrame frame = Application.getApplication().getFrame();
        TaskProgressMonitor monitor = new TaskProgressMonitor(frame, taskName, 1);
        int progress = 0;
        int total = spaces.size();

        for (MergedSpace mergedSpace : spaces)
        {
            addMergedSpaceToGraph(mergedSpace, graph);
            progress++;
            monitor.setProgress(progress, total);
        }

        monitor.close();
    }

    /**
     * Builds each group's part of the route graph. It adds a vertex at each space's centroid with
     * edges to that space's connection end points, and a merge vertex for each recorded
     * connection. It then adds a direct edge from each interior end point to the footprint end
     * point at the end of its longest metric route, plus edges between every pair of interior end
     * points.
     */
    private void addMergedSpaceToGraph(MergedSpace mergedSpace, RouteGraph graph)
    {
        HashSet<RouteEndPoint> interiorEndPoints = new HashSet<RouteEndPoint>();
        // Copying the empty set yields an empty set as well; the two sets are filled separately
        // below.
        HashSet<RouteEndPoint> externalEndPoints = new HashSet<RouteEndPoint>(interiorEndPoints);
        HashMap<SSpace, RouteEndPoint[]> spaceEndPointsMap = new HashMap<SSpace, RouteEndPoint[]>();
        GraphComponent graphComponent = routePlugin.getGraphComponent();

        SSpace[] spaceArray = mergedSpace.getSpaceArray();

        for (SSpace space : spaceArray)
        {
            Point centroid = new Point();
            // The centroid is placed at the group's floor level and serves as both the space
            // vertex position and the altPoint for the end point builders.
            GeomUtils2D.polygonCentroid(LayoutPlugin.getFootprint(space), centroid);
            centroid.z = mergedSpace.getFloorLevel();

            SpaceVertex spaceVertex = new SpaceVertex(centroid, space);
            RouteEndPoint[] connectionEndPoints = createConnectionEndPoints(space, centroid);
            RouteEndPoint[] footprintEndPoints = createFootprintEndPoints(space, centroid);
            interiorEndPoints.addAll(Arrays.asList(connectionEndPoints));
            externalEndPoints.addAll(Arrays.asList(footprintEndPoints));

            for (RouteEndPoint endPoint : connectionEndPoints)
            {
                // Star edges tie the space vertex to each of its door, opening, connector and
                // elevator end points.
                graph.addEdge(new SpaceEdge(spaceVertex, endPoint));
            }
            spaceEndPointsMap.put(space, connectionEndPoints);

            // Must happen for every space before the connection loop, which finds the vertices
            // again by space through getSpaceVertex.
            graphComponent.mapSpaceVertex(space, spaceVertex);
        }

        for (Iterator<MergedSpace.SpaceConnection> i = mergedSpace.getSpaceConnections().iterator(); i.hasNext();)
        {
            MergedSpace.SpaceConnection connection = i.next();
            // Each connection gets its own vertex at floor level, joined to the vertices of both
            // spaces it links, so moving between merged spaces passes through it.
            SpaceMergeVertex mergeVertex = new SpaceMergeVertex(connection);
            mergeVertex.z = mergedSpace.getFloorLevel();

            SpaceVertex connectionVertex1 = graphComponent.getSpaceVertex(connection.getSpace1());
            SpaceVertex connectionVertex2 = graphComponent.getSpaceVertex(connection.getSpace2());

            graph.addEdge(new SpaceEdge(connectionVertex1, mergeVertex));
            graph.addEdge(new SpaceEdge(connectionVertex2, mergeVertex));
        }

        /*
         * Now calculate the route edges connecting the end-points.
         */
        List<RouteEndPoint> allEndPoints = new ArrayList<RouteEndPoint>();
        // Interior end points come first in the list, followed by the footprint end points; both
        // kinds go into the metric graph.
        allEndPoints.addAll(interiorEndPoints);
        allEndPoints.addAll(externalEndPoints);

        ArrayList<RouteEndPoint> extraEndPoints = new ArrayList<RouteEndPoint>();

        /*
         * Create the route graph with all possible end-points and use it to find the
         * longest routes between the interior end-points and the footprint end-points.
         */
        MetricRouteGenerator routeGenerator = new MetricRouteGenerator(0.0);
        // This local metric graph is used only to find paths; none of its edges are added to the
        // shared graph.
        RouteGraph routeGraph = routeGenerator.createGraph(mergedSpace,
                                                           allEndPoints.toArray(new RouteEndPoint[ allEndPoints.size()]));

        for (RouteEndPoint interiorEndPoint : interiorEndPoints)
        {
            // Searches from one interior end point to whichever footprint end point gives the
            // longest path; a null or empty result adds nothing for that end point.
            RouteEdge[] longestPath = routeGraph.findLongestPathBetween(interiorEndPoint,
                                                                        externalEndPoints);

            if (longestPath != null && longestPath.length > 0)
            {
                /*
                 * Find the external end-point connected to the found route by checking both
                 * ends of the last edge of the route.
                 */
                RouteEdge lastEdge = longestPath[longestPath.length - 1];
                RouteEndPoint extEndPoint = null;
                Object targetVertex = lastEdge.getTarget();
                Object sourceVertex = lastEdge.getSource();

                // Edge direction in the path is not relied on, so both ends of the last edge are
                // tested for a footprint end point.
                if ((targetVertex instanceof RouteEndPoint)
                            && externalEndPoints.contains(targetVertex))
                {
                    extEndPoint = (RouteEndPoint) targetVertex;
                }
                else if ((sourceVertex instanceof RouteEndPoint)
                                 && externalEndPoints.contains(sourceVertex))
                {
                    extEndPoint = (RouteEndPoint) sourceVertex;
                }

                if (extEndPoint != null)
                {
                    /*
                     * Add an edge with only the two end-points.
                     */
                    RouteGraphEdge routeEdge = new RouteGraphEdge(interiorEndPoint,
                                                                  extEndPoint,
                                                                  spaceArray);
                    // The whole route is represented in the shared graph by a single edge between
                    // its two end points, tagged with all spaces of the group.
                    graph.addEdge(routeEdge);

                    /*
                     * We also create a set of points representing all points on the route.
                     */
                    Point3d[] pathPoints = new Point3d[longestPath.length * 2];
                    int index = 0;

                    for (int i = 0; i < longestPath.length; i++)
                    {
                        pathPoints[index++] = new Point3d(longestPath[i].getSourcePoint());
                        pathPoints[index++] = new Point3d(longestPath[i].getTargetPoint());
                    }

                    // Only footprint end points reached this way are mapped to the spaces at the
                    // end; the other footprint vertices stay unmapped.
                    extraEndPoints.add(extEndPoint);
                }
            }
        }

        /*
         * Next, connect all interior end-points of this space set to each other.
         */
        RouteEndPoint[] interiorEndPointArray = interiorEndPoints.toArray(new RouteEndPoint[interiorEndPoints.size()]);

        // Every pair is linked once, giving n(n-1)/2 edges: for example, five interior end points
        // yield 10 edges.
        for (int i = 0; i < interiorEndPointArray.length; i++)
        {
            for (int j = i + 1; j < interiorEndPointArray.length; j++)
            {
                graph.addEdge(new RouteGraphEdge(interiorEndPointArray[i], interiorEndPointArray[j], spaceArray));
            }
        }

        /*
         * Finally, generate the space to space-point mappings in the graph component.
         */
        interiorEndPoints.addAll(extraEndPoints);
        // Every space of the group receives the same array, holding all interior end points plus
        // the footprint end points chosen above.
        RouteEndPoint[] mappedEndPoints = interiorEndPoints.toArray(new RouteEndPoint[interiorEndPoints.size()]);

        for (int i = 0; i < spaceArray.length; i++)
        {
            graphComponent.mapEndPoints(spaceArray[i], mappedEndPoints);
        }
    }

    /**
     * Each elevator is compared only with elevator spaces found in a band above it, so a stacked
     * pair is linked when the lower one is processed. A pair is connected when the overlap of
     * their plan areas exceeds half of the lower elevator's area. Example: with an area of
     * 4,000,000, an overlap of 2,500,000 connects them.
     */
    public void addElevatorsToGraph(Set<SSpace> elevators, RouteGraph graph)
    {
        ModelSearchTreePlugin mstp = ModelSearchTreePlugin.getInstance();
        Point3d min = new Point3d();
        Point3d max = new Point3d();

        for (Iterator<SSpace> i = elevators.iterator(); i.hasNext();)
        {
            SSpace space = i.next();
            ImmutableArea area = LayoutPlugin.getArea(space);
            double areaValue = LayoutPlugin.getArea(area);

            mstp.getBounds(space, min, max);
            // The order matters: min.z is computed from the original max.z before max.z itself is
            // raised. A top at 3500 gives a search band from 4500 to 5500.
            min.z = max.z + 1000;
            max.z += 2000;
            IComponent[] components = mstp.search(min, max, SSpace.class, 0.0, 0.0);

            for (int j = 0; j < components.length; j++)
            {
                SSpace candidate = (SSpace) components[j];
                // Skips the elevator itself and any space that is not in the elevator set.
                if (space == candidate ||!elevators.contains(candidate))
                {
                    continue;
                }

                // A copy is intersected so that the stored area of the candidate is left
                // unchanged.
                Area intersection = LayoutPlugin.getAreaCopy(candidate);
                intersection.intersect(area);

                /*
                 * Only connect the elevators to each other if they overlap more than half of
                 * this elevator's area.
                 */
                if (LayoutPlugin.getArea(intersection) > 0.50 * areaValue)
                {
                    connectVerticalEndPoints(space, candidate, graph);
                }
            }
        }
    }

    /**
     * Uses the end points the plugin holds for each space. If either space has no end point of the
     * ELEVATOR type, nothing is added. When a space has several, the last one in the array wins.
     */
    private void connectVerticalEndPoints(SSpace from, SSpace to, RouteGraph graph)
    {
        IComponent[] originalComponents = new IComponent[]{ from, to };
        RouteEndPoint[] endPoints = RoutePlugin.getInstance().getEndPoints(from);
        RouteEndPoint sourceEndPoint = null;

        for (int i = 0; i < endPoints.length; i++)
        {
            if (endPoints[i].getType() == RouteEndPoint.ELEVATOR)
            {
                sourceEndPoint = endPoints[i];
            }
        }

        endPoints = RoutePlugin.getInstance().getEndPoints(to);
        RouteEndPoint targetEndPoint = null;

        for (int i = 0; i < endPoints.length; i++)
        {
            if (endPoints[i].getType() == RouteEndPoint.ELEVATOR)
            {
                targetEndPoint = endPoints[i];
            }
        }

        if (sourceEndPoint != null && targetEndPoint != null)
        {
            Point center = new Point();
            // The vertical vertex sits halfway between the two elevator end points and is
            // attributed to the lower space.
            center.interpolate(sourceEndPoint, targetEndPoint, 0.5);

            VerticalVertex centerVertex = new VerticalVertex(center, from);
            graph.addEdge(new VerticalEdge(centerVertex, sourceEndPoint));
            graph.addEdge(new VerticalEdge(centerVertex, targetEndPoint));

            // Besides the two vertical edges, a direct route edge with a one-step path of weight 1
            // joins the end points and carries both elevator spaces as its components.
            RouteEdge[] path = new RouteEdge[]{ new RouteEdge(sourceEndPoint, targetEndPoint, 1) };
            RouteGraphEdge graphEdge = new RouteGraphEdge(sourceEndPoint, targetEndPoint, path, originalComponents);
            graph.addEdge(graphEdge);
        }
    }

    /**
     * Keeps the neighbours that are not the space itself, not a space group, and whose lower bound
     * is within 200 of the given elevation. Example: at elevation 3000, a neighbour at 3150 stays
     * and one at 3250 is dropped. altPoint is overwritten as scratch.
     */
    private IComponent[] filterNearbyComponents(IComponent origSpace, double elevation,
                                                IComponent[] comps, Point altPoint)
    {
        if (comps.length == 0)
        {
            // An empty search result is returned unchanged.
            return comps;
        }

        ModelSearchTreePlugin treePlg = ModelSearchTreePlugin.getInstance();

        ArrayList<IComponent> coplanars = new ArrayList<IComponent>(comps.length);
        for (int i = 0; i < comps.length; i++)
        {
            /* filter out:
             * - the space itself
             * - space groups
             */
            if (comps[i] == origSpace || ((SSpace) comps[i]).isSpaceGroup())
            {
                continue;
            }
            treePlg.getBounds(comps[i], altPoint, null);
            if (Math.abs(altPoint.z - elevation) < 200)
            {
                coplanars.add(comps[i]);
            }
        }
        // The original array is returned when nothing was dropped, so a new array is built only if
        // something was removed.
        if (comps.length > coplanars.size())
        {
            comps = coplanars.toArray(new IComponent[coplanars.size()]);
        }

        return comps;
    }

    /**
     * Adds to the caller's collection every end point the plugin reports for each component whose
     * z is within 500 of the elevation. For example, at elevation 3000, points at 3400 are kept
     * and points at 3600 are skipped. A null result from the plugin adds nothing.
     */
    public static void getEndPoints(Collection<IComponent> openings, double elevation,
                                    Collection<RouteEndPoint> endPoints)
    {
        for (Iterator<IComponent> openingIter = openings.iterator(); openingIter.hasNext();)
        {
            IComponent opening = openingIter.next();
            RouteEndPoint[] points = RoutePlugin.getInstance().getEndPoints(opening);

            if (points != null)
            {
                for (int i = 0; i < points.length; i++)
                {
                    if (Math.abs(elevation - points[i].z) < 500)
                    {
                        endPoints.add(points[i]);
                    }
                }
            }
        }
    }

    /**
     * Requires a clear width of at least 400 and a height of at least 1200. A zero dimension is
     * treated as unlimited, so a door with width 0 and height 2100 counts as passable.
     */
    private static boolean isPassableDoor(SDoor door, double elevation)
    {
        double width = door.width.getDoubleValue();
        double height = door.height.getDoubleValue();
        if (width == 0)
        {
            width = Double.MAX_VALUE;
        }
        if (height == 0)
        {
            height = Double.MAX_VALUE;
        }

        return (width >= 400 && height >= 1200);
    }

    /**
     * Uses the same 400 by 1200 thresholds as isPassableDoor. An opening filled by a door is
     * always passable by type, one filled by something else is judged by isDoorObject, and an
     * empty opening counts as passable. When an opening dimension is below its threshold, the
     * door's value replaces it: an opening 300 wide with a 900-wide door passes, while the same
     * opening with no door fails. Zero values count as unlimited.
     */
    private static boolean isPassableOpening(SOpening opening, double elevation)
    {
        SortedSet<? extends SElement> elements = opening.getRelated(SFills.class,
                                                                    false,
                                                                    SElement.class);
        boolean passable = true;
        SDoor door = null;
        if (!elements.isEmpty())
        {
            // Only the first related fill in the sorted set decides the opening's passability.
            SElement element = elements.first();
            if (element instanceof SDoor)
            {
                door = (SDoor) element;
                passable = true;
            }
            else
            {
                passable = RoutePlugin.getInstance().isDoorObject(opening);
            }
        }
        double width = opening.width.getDoubleValue();
        if (door != null && width < 400)
        {
            width = door.width.getDoubleValue();
        }
        double height = opening.height.getDoubleValue();
        if (door != null && height < 1200)
        {
            height = door.height.getDoubleValue();
        }
        if (width == 0)
        {
            width = Double.MAX_VALUE;
        }
        if (height == 0)
        {
            height = Double.MAX_VALUE;
        }

        return (passable && width >= 400 && height >= 1200);
    }

    public static Collection<IComponent> getRelatedOpenings(SSpace space, double elevation)
    {
        HashSet<IComponent> doorsWindows = new HashSet<IComponent>();
        HashSet<IComponent> openingSet = new HashSet<IComponent>();
        // Gathers the space's doors and windows into one set and its openings into another; the
        // null argument leaves that category uncollected.
        ConstructionUtils.getSpaceDoorsWindowsOpenings(space, doorsWindows, null, openingSet);

        for (Iterator<IComponent> doorIter = doorsWindows.iterator(); doorIter.hasNext();)
        {
            SDoor door = (SDoor) doorIter.next();

            // A door too small to pass through is dropped entirely.
            if (!isPassableDoor(door, elevation))
            {
                doorIter.remove();
            }
            else
            {
                // A passable door that fills openings is replaced by those openings, so the
                // opening is judged below instead, with the door's size as a fallback.
                Set<SOpening> relatedOpenings = door.getRelated(SFills.class, true, SOpening.class);

                if (!relatedOpenings.isEmpty())
                {
                    doorIter.remove();
                    openingSet.addAll(relatedOpenings);
                }
            }
        }

        for (Iterator<IComponent> openingIter = openingSet.iterator(); openingIter.hasNext();)
        {
            SOpening opening = (SOpening) openingIter.next();

            // Openings that came from replaced doors and those found directly are all tested the
            // same way.
            if (!isPassableOpening(opening, elevation))
            {
                openingIter.remove();
            }
        }

        // Returns a new set, which the caller extends with vertical connectors.
        HashSet<IComponent> relatedOpenings = new HashSet<IComponent>(openingSet);
        relatedOpenings.addAll(doorsWindows);

        return relatedOpenings;
    }

    /**
     * Adds a rectangle for one flight end segment when that end lies within 600 of the floor
     * elevation. The rectangle covers the middle half of the segment and reaches 500 to each side.
     * Example: the segment (0,0)–(2000,0) gives corners (500,-500), (500,500), (1500,500),
     * (1500,-500). The area is created on first use, so the result stays null if no end qualifies.
     */
    private static Area addSegmentArea(double elevation, double vertConnElevation,
                                       Point[] seg, Area area)
    {
        if (Math.abs(elevation - vertConnElevation) <= 600)
        {
            Point[] corners = new Point[]{ new Point(seg[0]), new Point(seg[0]),
                                           new Point(seg[1]), new Point(seg[1]) };
            Vector3d direction = new Vector3d();
            direction.sub(seg[1], seg[0]);
            direction.z = 0;
            double length = direction.length();
            direction.normalize();

            Vector3d sideways = new Vector3d();
            // Moving each end inward by a quarter of the segment length leaves only the middle
            // half covered.
            sideways.scale(length * 0.25, direction);
            corners[0].add(sideways);
            corners[1].add(sideways);
            corners[2].sub(sideways);
            corners[3].sub(sideways);

            // This is the in-plane perpendicular of the segment direction, scaled to 500 so the
            // rectangle extends 500 to each side.
            sideways.set(direction.y, -direction.x, 0.0);
            sideways.scale(500.0);
            corners[0].add(sideways);
            corners[1].sub(sideways);
            corners[2].sub(sideways);
            corners[3].add(sideways);

            if (area == null)
            {
                area = new Area();
            }

            area.add(LayoutPlugin.polygonToArea(corners));
        }

        return area;
    }

    /**
     * Finds stair and ramp elements near the space, builds areas around the flight ends that lie
     * at this floor, and keeps each connector whose area overlaps the space's plan. For a kept
     * connector, the elements it decomposes into are returned if there are any, otherwise the
     * element itself. With no search hits, an empty immutable list is returned.
     */
    private static Collection<IComponent> findVerticalConnectors(SSpace space, double elevation)
    {
        ModelSearchTreePlugin plugin = ModelSearchTreePlugin.getInstance();
        IComponent[] connectors = plugin.search(space, SElement.class, 500.0, 600.0);

        if (connectors.length > 0)
        {
            ImmutableArea area = LayoutPlugin.getArea(space);
            ArrayList<IComponent> components = new ArrayList<IComponent>(connectors.length);
            for (int i = 0; i < connectors.length; i++)
            {
                Area connectorArea = null;
                if (RoutePlugin.getInstance().isStair(connectors[i]))
                {
                    StairProperties props = RoutePlugin.getInstance().getStairProperties(connectors[i]);
                    if (props != null)
                    {
                        // Both the bottom and top flights are examined, so a stair whose entry and
                        // exit are on different flights is matched at either floor.
                        StairFlight flight = props.getBottomFlight();

                        if (flight != null)
                        {
                            connectorArea = addSegmentArea(elevation, flight.getBottomElevation(),
                                                           flight.getBottomSegmentPoints(),
                                                           connectorArea);
                            connectorArea = addSegmentArea(elevation, flight.getTopElevation(),
                                                           flight.getTopSegmentPoints(),
                                                           connectorArea);
                        }
                    }
                    if (props != null)
                    {
                        StairFlight flight = props.getTopFlight();

                        if (flight != null)
                        {
                            connectorArea = addSegmentArea(elevation, flight.getBottomElevation(),
                                                           flight.getBottomSegmentPoints(),
                                                           connectorArea);
                            connectorArea = addSegmentArea(elevation, flight.getTopElevation(),
                                                           flight.getTopSegmentPoints(),
                                                           connectorArea);
                        }
                    }
                }
                else if (RoutePlugin.getInstance().isRamp(connectors[i]))
                {
                    RampProperties props = RoutePlugin.getInstance().getRampProperties(connectors[i]);
                    if (props != null)
                    {
                        RampFlight flight = props.getBottomFlight();

                        if (flight != null)
                        {
                            connectorArea = addSegmentArea(elevation, flight.getBottomElevation(),
                                                           flight.getBottomSegmentPoints(),
                                                           connectorArea);
                            connectorArea = addSegmentArea(elevation, flight.getTopElevation(),
                                                           flight.getTopSegmentPoints(),
                                                           connectorArea);
                        }
                    }
                    if (props != null)
                    {
                        RampFlight flight = props.getTopFlight();

                        // The top flight is skipped when it is the same object as the bottom
                        // flight, so a single-flight ramp is not processed twice.
                        if (flight != null && flight != props.getBottomFlight())
                        {
                            connectorArea = addSegmentArea(elevation, flight.getBottomElevation(),
                                                           flight.getBottomSegmentPoints(),
                                                           connectorArea);
                            connectorArea = addSegmentArea(elevation, flight.getTopElevation(),
                                                           flight.getTopSegmentPoints(),
                                                           connectorArea);
                        }
                    }
                }

                if (connectorArea != null)
                {
                    // Get only the connections that actually lead to this space
                    connectorArea.intersect(area);
                    if (!connectorArea.isEmpty())
                    {
                        SElement element = (SElement) connectors[i];
                        SortedSet<? extends SElement> elements = element.getRelated(SDecomposes.class,
                                                                                    false,
                                                                                    SElement.class);
                        if (!elements.isEmpty())
                        {
                            components.addAll(elements);
                        }
                        else
                        {
                            components.add(element);
                        }
                    }
                }
            }
            return components;
        }

        return Collections.emptyList();
    }

    /**
     * Clears segs, then fills it with the overlap pieces found and returns their total length.
     * Each uncovered polyline of the first space is projected onto each uncovered segment of the
     * other, and only the first projected piece is intersected with that segment. A pair sharing
     * pieces of lengths 200 and 150 returns 350, which passes the merge threshold of 300.
     */
    private static double measureSharedBoundary(SpaceInfo2 spaceInfo, SpaceInfo2 otherSpaceInfo,
                                                ArrayList<Point[]> segs)
    {
        segs.clear();
        double shared = 0.0;
        Point[][] segments = spaceInfo.segments;
        Point[][] otherSegments = otherSpaceInfo.segments;

        for (int i = 0; i < segments.length; i++)
        {
            for (int j = 0; j < otherSegments.length; j++)
            {
                // Project the space polyline onto the other segment
                Point[][] projected = GeomUtils.dropPolylineOnSegment(segments[i],
                                                                      otherSegments[j][0],
                                                                      otherSegments[j][1],
                                                                      500.0,
                                                                      5.0);

                if (projected != null && projected.length > 0)
                {
                    /*
                     * Compare the projected shape to the original segment and find the
                     * intersection.
                     */
                    Point[][] common = GeomUtils.boolean1d(projected[0][0],
                                                           projected[0][1],
                                                           otherSegments[j][0],
                                                           otherSegments[j][1],
                                                           'i');

                    /*
                     * Skip degenerate intersections.
                     */
                    if (common != null
                                && !common[0][0].epsilonEquals(common[0][1], 1.0))
                    {
                        segs.add(new Point[] { common[0][0], common[0][1] });
                        shared += common[0][0].distance(common[0][1]);
                    }
                }
            }
        }

        return shared;
    }

    /**
     * Joins the overlap pieces into polylines. Empty input gives an empty array, and a single
     * piece is returned as it is, without rounding. Otherwise, each edge not yet used starts a new
     * polyline that is extended from both of its ends. Output points come from the rounded
     * vertices, so they have integer x and y and a z of 0.
     */
    private static Point[][] mergeSegmentsIntoPolylines(ArrayList<Point[]> segments)
    {
        if (!segments.isEmpty())
        {
            if (segments.size() == 1)
            {
                return new Point[][] { segments.get(0) };
            }

            /*
             * We use a graph to connect all segments to each other into polylines. The points
             * of the segments are converted to RoutePoint instances in order to be able to
             * connect the edges using the standard graph class. The rounding of the coordinates
             * also makes it possible to connect segments that are almost coincident.
             */
            RouteGraph graph = new RouteGraph();
            for (Iterator<Point[]> i = segments.iterator(); i.hasNext();)
            {
                Point[] seg = i.next();
                Point p1 = seg[0];
                Point p2 = seg[1];
                RoutePoint rp1 = new RoutePoint(Math.round(p1.x), Math.round(p1.y), 0.0);
                RoutePoint rp2 = new RoutePoint(Math.round(p2.x), Math.round(p2.y), 0.0);

                graph.addEdge(new RouteEdge(rp1, rp2, 1));
            }

            /*
             * Now we just collect all edges that are connected to each other into a single
             * list. It will be converted back into a simple polyline.
             */
            ArrayList<Point[]> polylines = new ArrayList<Point[]>();
            HashSet<RouteEdge> usedEdges = new HashSet<RouteEdge>();
            for (Iterator<RouteEdge> i = ((Set<RouteEdge>) graph.edgeSet()).iterator(); i.hasNext();)
            {
                RouteEdge edge = i.next();

                // Edges already taken by an earlier walk are skipped, so each edge appears in
                // exactly one polyline.
                if (!usedEdges.contains(edge))
                {
                    usedEdges.add(edge);
                    LinkedList<Point> segments2 = new LinkedList<Point>();
                    RoutePoint source = edge.getSourcePoint();
                    RoutePoint target = edge.getTargetPoint();

                    segments2.add(new Point(source));
                    segments2.add(new Point(target));

                    // The source is extended first and matches the list head, so points are added
                    // at the front; the target walk then adds at the back.
                    extendPolyline(graph, usedEdges, source, segments2);
                    extendPolyline(graph, usedEdges, target, segments2);

                    polylines.add(segments2.toArray(new Point[segments2.size()]));
                }
            }

            return polylines.toArray(new Point[polylines.size()][]);
        }

        return new Point[0][];
    }

    /**
     * Walks greedily from the given point: it takes the first unprocessed edge at the current
     * vertex, adds the far vertex to the list and moves there, and stops when the current vertex
     * has no unprocessed edge. At a branching vertex only one branch is followed; the others
     * remain unprocessed for the caller to start new polylines from.
     */
    private static void extendPolyline(RouteGraph graph, HashSet<RouteEdge> processedEdges,
                                       RoutePoint point, LinkedList<Point> segments)
    {
        boolean extended = true;
        while (extended)
        {
            extended = false;
            for (Iterator<RouteEdge> i = ((List<RouteEdge>) graph.edgesOf(point)).iterator(); i.hasNext();)
            {
                RouteEdge edge = i.next();

                if (!processedEdges.contains(edge))
                {
                    processedEdges.add(edge);
                    RoutePoint nextPoint = (RoutePoint) edge.oppositeVertex(point);

                    // A point within 10 of the list head is treated as the front end, so the new
                    // vertex is added at the front; otherwise it goes at the back. Example:
                    // walking from the head of [(0,0),(100,0)] to (-100,0) yields
                    // [(-100,0),(0,0),(100,0)].
                    if (point.epsilonEquals(segments.getFirst(), 10.0))
                    {
                        segments.addFirst(new Point(nextPoint));
                    }
                    else
                    {
                        segments.addLast(new Point(nextPoint));
                    }

                    point = nextPoint;
                    extended = true;
                    // The loop is restarted because point now refers to a different vertex, whose
                    // edges must be read afresh.
                    break;
                }
            }
        }
    }

    private static Area segmentsToArea(ArrayList<Point[]> segments)
    {
        Area area = new Area();
        // The four-point array is refilled for every segment, and each rectangle is turned into an
        // area before the next refill.
        Point[] footprint = new Point[] {   new Point(), new Point(), new Point(), new Point() };

        for (Iterator<Point[]> i = segments.iterator(); i.hasNext();)
        {
            Point[] seg = i.next();

            GeomUtils2D.getSegmentRectangle(seg[0], seg[1], 500, 0, footprint);
            // The union of all segment rectangles becomes the merge area handed to MergedSpace.
            area.add(LayoutPlugin.polygonToArea(footprint));
        }

        return area;
    }

    /**
     * Holds, per space, the same-level neighbours, the footprint polylines left uncovered by
     * blockers, and a visited flag that mergeOverlappingSpaces uses so each pair is measured once.
     */
    @ExtensionInterface
    private static final class SpaceInfo2
    {
        private final SSpace space;
        /**
         * Filtered neighbours from createSpaceInfoMap; the merge stage casts each one to SSpace.
         */
        private final IComponent[] components;
        /**
         * Polylines of the space's boundary not covered by blockers; measureSharedBoundary
         * compares these between neighbours.
         */
        private final Point[][] segments;
        private boolean visited = false;

        private SpaceInfo2(SSpace space, Collection<IComponent> blockers, IComponent[] components)
        {
            this.space = space;
            this.components = components;

            // With no blockers, the whole footprint is checked against an empty segment set
            // through the segment-based variant.
            if (!blockers.isEmpty())
            {
                segments = GeomUtils.findSegmentsNotCoveredByComponents(space,
                                                                        blockers,
                                                                        500,
                                                                        5);
            }
            else
            {
                segments = GeomUtils.findSegmentsNotCoveredBySegments(LayoutPlugin.getFootprint(space),
                                                                      new Point[0][0],
                                                                      500,
                                                                      5);
            }
        }
    }
}
