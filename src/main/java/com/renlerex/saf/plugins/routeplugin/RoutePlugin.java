package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.DefaultRouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.MetricRouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.ramp.RampProperties;
import com.renlerex.saf.plugins.routeplugin.ramp.RampUtils;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.saf.plugins.routeplugin.stair.StairUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Singleton plugin that owns the route graph and the caches it is built from: door, stair and ramp
 * sets, merged spaces and stair or ramp properties. All of these are dropped when the current
 * model is closed or modified.
 */
@ExtensionInterface
public class RoutePlugin
    extends DefaultPlugIn
{
    /** Lock object for RoutePlugin instantiation */
    private static final Object instanceLock = new Object();

    /**
     * The GraphComponent object, which contains all of the routing information, can be accessed via
     * the route graph contained within it.
     */
    private GraphComponent graphComponent = null;

    /** Factory class for creating {@code RouteEndPoint} objects. */
    private final RouteEndPointFinder endPointFactory = new RouteEndPointFinder(this);

    /** Utility class for finding elevator routes and merging spaces. */
    private final SpaceUtils spaceUtils = new SpaceUtils(this);

    /** Utility class for creating stair properties. */
    private final StairUtils stairUtils = new StairUtils();

    /** Utility class for creating ramp properties. */
    private final RampUtils rampUtils = new RampUtils();

    /** Collection of doors which are used in routing. */
    private final HashSet<IComponent> doorObjects = new HashSet<IComponent>();

    /** Collection of stairs which are used in routing. */
    private final HashSet<IComponent> stairObjects = new HashSet<IComponent>();

    /** Collection of ramps which are used in routing. */
    private final HashSet<IComponent> rampObjects = new HashSet<IComponent>();

    /** Cache for merged spaces. */
    private final HashMap<SSpace, MergedSpace> mergedSpaces = new HashMap<SSpace, MergedSpace>(101);

    /** The <code>RoutePlugin</code> instance. */
    private static volatile RoutePlugin instance = null;

    /** Cache for stair and ramp properties for building elements. */
    private final WeakHashMap<IComponent, Object> propertiesCache =
        new WeakHashMap<IComponent, Object>(101);

    /** The default route generator. */
    private final RouteGenerator defaultRouteGenerator = new DefaultRouteGenerator();

    /** The metric route generator. */
    private final MetricRouteGenerator metricRouteGenerator = new MetricRouteGenerator();

    /** Classification name for identifying elevators. */
    private String elevatorClassification = null;

    /** Patterns to identify elevators. */
    private String[] elevatorPatterns = null;

    /**
     * Creates (if necessary) and returns the only instance of <code>RoutePlugin</code>.
     * 
     * @return the instance
     */
    public static RoutePlugin getInstance() {
        // Double-checked locking. The volatile field lets the unlocked first read see a fully
        // built instance, and the second check under the lock keeps two threads that both saw null
        // from creating two instances.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RoutePlugin();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is private.
     */
    private RoutePlugin() {}

    /**
     * Sets elevator classification and patterns. Elevator spaces are given special
     * treatment when routing.
     * 
     * @param elevatorClassification Classification name for identifying elevators.
     * @param elevatorPatterns Patterns to identify elevators.
     */
    public void setElevators(String elevatorClassification, String[] elevatorPatterns) {
        // The array is stored as given. Elevator detection stays off until both values are
        // non-null.
        this.elevatorClassification = elevatorClassification;
        this.elevatorPatterns = elevatorPatterns;
    }

    /**
     * Returns the {@code RouteGenerator} responsible for generating the default routes.
     * 
     * @return The {@code RouteGenerator} for generating the default routes.
     */
    public RouteGenerator getDefaultRouteGenerator() {
        return defaultRouteGenerator;
    }

    /**
     * Returns a {@code MetricRouteGenerator} capable of generating alternative routes.
     * 
     * @return The {@code MetricRouteGenerator} for generating alternative routes.
     */
    public MetricRouteGenerator getMetricRouteGenerator() {
        return metricRouteGenerator;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.routeplugin.res.RoutePlugin",
            locale);
    }

    @Override
    public void exit() {
        // no exit code
    }

    @Override
    public void update(PluginStateChangedEvent event)
    {
        // Only close or modify events from the product model handling plugin that involve an
        // SModel reset the routing state.
        if (event instanceof ModelHandlingPluginStateChangedEvent &&
            event.getPlugin() instanceof ProductModelHandlingPlugin) {
            ModelHandlingPluginStateChangedEvent mhpsce =
                (ModelHandlingPluginStateChangedEvent)event;
            if ((mhpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                || mhpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
                && mhpsce.isClassInvolved(SModel.class)) {
                SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                // All derived state is dropped together so that nothing still refers to the
                // previous model contents.
                graphComponent = null;
                doorObjects.clear();
                stairObjects.clear();
                rampObjects.clear();
                mergedSpaces.clear();
                propertiesCache.clear();
                if (model != null) {
                    // Stored graph components are deleted so that calculateRouteGraph cannot find
                    // a stale one through model.find and reuse it.
                    Entity[] comps = model.findAll(GraphComponent.class);
                    for (int i = 0; i < comps.length; i++) {
                        comps[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the space-to-merged-space map. Every member space of a merged space maps to the
     * same MergedSpace, so there can be fewer distinct values than keys. If there is no model, the
     * map is left as it was.
     */
    private synchronized void updateMergedSpaces()
    {
        Model model = ProductModelFactory.getInstance().getModel();
        if (model != null) {
            Set<SSpace> nonGroupSpaces = collectNonGroupSpaces(model);

            Collection<MergedSpace> coll = spaceUtils.mergeSpaces(nonGroupSpaces);

            // The map is cleared only after mergeSpaces has returned, so an exception there leaves
            // the previous map in place.
            mergedSpaces.clear();
            for (MergedSpace cur : coll) {
                for (SSpace space : cur.getSpaces()) {
                    mergedSpaces.put(space, cur);
                }
            }
        }
    }

    /**
     * Returns the {@code MergedSpace} object corresponding to gived {@code SSpace}. The result
     * might be same for multiple different spaces.
     * 
     * @param space The space to get merged space for.
     * @return A MergedSpace object corresponding to given space.
     */
    public MergedSpace getMergedSpace(SSpace space)
    {
        // An empty map means "not yet computed". A model without spaces therefore recomputes on
        // every call.
        if (mergedSpaces.isEmpty()) {
            updateMergedSpaces();
        }
        MergedSpace mergedSpace = mergedSpaces.get(space);
        // A space missing from the merged spaces means the merge failed for it.
        if (mergedSpace == null) {
            // A single-space fallback is cached, so later calls return the same object and the
            // message is printed only once per space.
            mergedSpace = new MergedSpace(space);
            mergedSpaces.put(space, mergedSpace);
            System.out.print("Failure in space merge: " + space.getDisplayName());
        }
        return mergedSpace;
    }

    /**
     * Populates the RouteGraph with end points, space routes and elevators.
     * 
     * @param model The model to populate the route graph with.
     */
    private synchronized void populateGraph(Model model)
    {
        // An existing component is reused and cleared rather than creating a second one in the
        // model.
        if (graphComponent == null) {
            graphComponent = model.create(GraphComponent.class);
        }
        else {
            graphComponent.clear();
        }

        graphComponent.setUpToDate();

        Set<IComponent> entrypoints = collectEndPointComponents(model);
        for (IComponent entrypoint : entrypoints) {
            RouteEndPoint[] endPoints =
                endPointFactory
                    .createEndPoints((Entity)entrypoint, graphComponent.getGraph());
            // Components for which the finder returns null get no mapping, so getEndPoints returns
            // an empty array for them.
            if (endPoints != null) graphComponent.mapEndPoints(entrypoint, endPoints);
        }

        if (mergedSpaces.isEmpty()) {
            updateMergedSpaces();
        }
        // The values are copied into a set because several spaces share one MergedSpace. This way
        // each merged space is searched only once.
        Set<MergedSpace> merged = new HashSet<MergedSpace>(mergedSpaces.values());
        spaceUtils.searchRoutes(merged, graphComponent.getGraph());

        // Elevators are added after the space routes have been searched.
        Set<SSpace> elevatorSpaces = collectElevatorSpaces(model);
        spaceUtils.addElevatorsToGraph(elevatorSpaces, graphComponent.getGraph());
    }

    /**
     * Determines if an SSpace represents an elevator.
     * 
     * @param space The SSpace.
     * @return <code>True</code> if the SSpace represents an elevator, <code>False</code> otherwise.
     */
    public boolean isElevator(SSpace space)
    {
        // Check if space is elevator.
        if (elevatorClassification != null && elevatorPatterns != null) {
            // Space groups never count as elevators. The result is false when the classification
            // is not found or the space has no class in it. Any single matching pattern is enough.
            if (!space.isSpaceGroup()) {
                Classification classification =
                    ClassificationPlugin.getInstance().getClassification(elevatorClassification);
                if (classification != null) {
                    String spaceClass = classification.getClassification(space);
                    if (spaceClass != null) {
                        for (int i = 0; i < elevatorPatterns.length; i++) {
                            if (Operators.MATCHES.accept(spaceClass, elevatorPatterns[i])) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Space isn't elevator.
        return false;
    }

    /**
     * Checks if given component is either a {@code SStair} or a {@code SRamp}.
     * 
     * @param component The component to check.
     * @return True if component is either a {@code SStair} or a {@code SRamp}.
     */
    public static boolean isStairOrRamp(IComponent component)
    {
        // Goes through the singleton so that objects registered with setStairObjects and
        // setRampObjects also count.
        return getInstance().isStair(component) || getInstance().isRamp(component);
    }

    /**
     * Checks if given component is considered a {@code SStair}. Checks for the type of given
     * component also.
     * 
     * @param comp The component to check.
     * @return True if component is considered a {@code SStair}
     */
    public boolean isStair(IComponent comp)
    {
        // A component is a stair either by type or by having been listed through setStairObjects.
        if (comp instanceof SStair || stairObjects.contains(comp)) return true;
        return false;
    }

    /**
     * Checks if given component is considered a {@code SRamp}. Checks for the type of given
     * component also.
     * 
     * @param comp The component to check.
     * @return True if component is considered a SRamp
     */
    public boolean isRamp(IComponent comp)
    {
        // A component is a ramp either by type or by having been listed through setRampObjects.
        if (comp instanceof SRamp || rampObjects.contains(comp)) return true;
        return false;
    }

    /**
     * Returns the {@code Route} for the given edge, generated using the default route generator.
     * 
     * @param edge The {@code RouteGraphEdge} connecting the desired route.
     * @return The generated {@code Route}.
     */
    public Route getGeneratedDefaultRoute(RouteGraphEdge edge)
    {
        // getGraphComponent builds or refreshes the graph before the route is looked up.
        return getGraphComponent().findRoute(edge, defaultRouteGenerator);
    }

    /**
     * Returns the {@code Route} for the given edge, generated using given {@code RouteGenerator}.
     * 
     * @param edge The {@code RouteGraphEdge} connecting the desired route.
     * @param generator The route generator used to generate the route.
     * @return The generated {@code Route}.
     */
    public Route getGeneratedRoute(RouteGraphEdge edge, RouteGenerator generator)
    {
        return getGraphComponent().findRoute(edge, generator);
    }

    /**
     * Generates routes for all edges of the route graph using the default route generator.
     */
    public void generateDefaultRoutes()
    {
        generateRoutes(defaultRouteGenerator);
    }

    /**
     * Generates routes for all edges of the route graph.
     * 
     * @param generator The <code>RouteGenerator</code> to be used.
     */
    public void generateRoutes(RouteGenerator generator)
    {
        String taskName = getResources().getString("RoutePlugin.SEARCHING_ROUTES");
        ApplicationFrame aframe = Application.getApplication().getFrame();
        TaskProgressMonitor progress = new TaskProgressMonitor(aframe, taskName, 1);
        int currentStep = 0;
        GraphComponent graphComponent = this.getGraphComponent();
        // The edge set is raw. Elements that are not RouteGraphEdge are skipped, but they are
        // still counted, so currentStep ends equal to steps.
        Set edgeSet = this.getGraph().edgeSet();
        int steps = edgeSet.size();
        for (Object element : edgeSet) {
            if (element instanceof RouteGraphEdge)
                graphComponent.findRoute((RouteGraphEdge)element, generator);
            currentStep++;
            progress.setProgress(currentStep, steps);
        }
        progress.close();
    }

    /**
     * Calculates the RouteGraph if it does not exist or is out of date. Otherwise the method
     * returns without doing anything.
     */
    public void calculateRouteGraph()
    {
        // First tries to reuse a graph component already stored in the model and populates a new
        // one only when none exists. A component found this way is not checked for being up to
        // date until a later call.
        if (graphComponent == null) {
            Model model = ProductModelFactory.getInstance().getModel();
            // Without a model, graphComponent stays null.
            if (model != null) {

                graphComponent = model.find(GraphComponent.class);

                if (graphComponent == null) {
                    populateGraph(model);
                }
            }
        }
        else if (!graphComponent.isUpToDate()) {
            populateGraph(ProductModelFactory.getInstance().getModel());
        }
    }

    /**
     * Returns the shortest route in the form of the path of the route graph's edges to be taken
     * from one endPoint to the other one.
     * 
     * @param start The starting endPoint.
     * @param end The ending endPoint.
     * @return The route to be taken to get from the starting to ending endPoint.
     */
    public Route getShortestRoute(RouteEndPoint start, RouteEndPoint end)
    {
        calculateRouteGraph();
        return graphComponent.getGraph().getShortestRoute(start, end);
    }

    /**
     * Returns the shortest route from a start endPoint to the endPoints listed in a set.
     * 
     * @param start The starting endPoint.
     * @param from The ending endPoints
     * @return The shortest route.
     */
    public Route getShortestRoute(RouteEndPoint start, Set from)
    {
        calculateRouteGraph();
        return graphComponent.getGraph().getShortestRoute(start, from);
    }

    /**
     * Returns the end points mapped for a component. The result is never null: a component without
     * a mapping gets an empty array.
     */
    public RouteEndPoint[] getEndPoints(Object comp)
    {
        calculateRouteGraph();
        RouteEndPoint[] endPoints = graphComponent.getEndPoints(comp);
        if (endPoints == null) endPoints = new RouteEndPoint[0];
        return endPoints;
    }

    /**
     * Returns null while no model is loaded.
     */
    public GraphComponent getGraphComponent()
    {
        calculateRouteGraph();
        return graphComponent;
    }

    public RouteGraph getGraph()
    {
        calculateRouteGraph();
        return graphComponent.getGraph();
    }

    private final Set<SSpace> collectNonGroupSpaces(Model model)
    {
        // TreeSet iterates spaces in their natural order and removes duplicates by compareTo, so
        // mergeSpaces always receives the spaces in the same order.
        Set<SSpace> nonGroupSpaces = new TreeSet<SSpace>();

        Enumeration<?> spaces = model.getEntities(SSpace.class);
        while (spaces.hasMoreElements()) {
            SSpace s = (SSpace)spaces.nextElement();
            if (!s.isSpaceGroup()) {
                nonGroupSpaces.add(s);
            }
        }
        return nonGroupSpaces;
    }

    private final Set<SSpace> collectElevatorSpaces(Model model)
    {
        // isElevator already excludes space groups, so this set holds only non-group spaces.
        Set<SSpace> nonGroupSpaces = new TreeSet<SSpace>();

        Enumeration<?> spaces = model.getEntities(SSpace.class);
        while (spaces.hasMoreElements()) {
            SSpace s = (SSpace)spaces.nextElement();
            if (isElevator(s)) {
                nonGroupSpaces.add(s);
            }
        }
        return nonGroupSpaces;
    }

    /**
     * Collects doors / stairs / ramps which can be used as endpoints.
     * 
     * @param model The model from which doors / stairs / ramps are collected.
     * @return Collection of door / stair / ramp components.
     */
    @SuppressWarnings("unchecked")
    private final Set<IComponent> collectEndPointComponents(Model model)
    {
        // The set removes duplicates for components reached along more than one path. A door that
        // fills an opening is represented by the opening. A stair or ramp with decomposed parts
        // contributes the parts instead of itself. A curtain wall contributes only its door parts.
        Set<IComponent> endPointComponents = new HashSet<IComponent>(101);

        // Openings can be used as endpoints.
        Enumeration<SOpening> openings = model.getEntities(SOpening.class);
        while (openings.hasMoreElements()) {
            SOpening opening = openings.nextElement();
            endPointComponents.add(opening);
        }
        // Doors that do not fill an opening are added as endpoints.
        Enumeration<SDoor> doors = model.getEntities(SDoor.class);
        while (doors.hasMoreElements()) {
            SDoor door = doors.nextElement();
            SortedSet<SOpening> relatedOpenings =
                door.getRelated(SFills.class, true, SOpening.class);
            // A door with no opening related through SFills becomes an end point by itself.
            if (relatedOpenings.isEmpty()) endPointComponents.add(door);
        }
        // Stairs and ramps can be used as endpoints.
        Enumeration<SElement> elements = model.getEntities(SElement.class);
        while (elements.hasMoreElements()) {
            SElement element = elements.nextElement();
            // Components listed through setStairObjects and setRampObjects also qualify here, so
            // those sets must be filled before the graph is built.
            if (isStairOrRamp(element)) {
                SortedSet<SElement> childElements =
                    element.getRelated(SDecomposes.class, false, SElement.class);
                if (!childElements.isEmpty()) {
                    endPointComponents.addAll(childElements);
                }
                else {
                    endPointComponents.add(element);
                }
            }
            else if (element instanceof SCurtainWall) {
                // find curtain wall doors and add them as endpoints
                SortedSet<SElement> curtainDoors =
                    element.getRelated(SDecomposes.class, true, SDoor.class);
                if (!curtainDoors.isEmpty()) {
                    endPointComponents.addAll(curtainDoors);
                }
            }
        }

        return endPointComponents;
    }

    /**
     * Updates the set of previously specified door objects (valuation targets calculation list).
     * Compares the new set of door objects to the old one and clears the routing graph if the new
     * list of door objects is not exactly the same as the old one.
     * 
     * @param doorObjects The new set door objects.
     */
    public void setDoorObjects(Collection<IComponent> doorObjects)
    {
        // The graph is cleared when the sizes differ, or when a newly listed entry is an opening
        // whose first fill is something other than a door. A same-size set that only swaps doors
        // or door-filled openings keeps the graph. The stored set is replaced in every case.
        boolean willClearGraph = this.doorObjects.size() != doorObjects.size();
        // Checking whether doors have changed from openings. The check is done only if the
        // sizes match.
        if (!willClearGraph) {
            for (IComponent doorObject : doorObjects) {
                if (!this.doorObjects.contains(doorObject) &&
                    doorObject instanceof SOpening) {
                    SOpening opening = (SOpening)doorObject;
                    SortedSet<IComponent> fillSet = opening.getRelated(SFills.class, false, IComponent.class);
                    // Only the first element of the sorted fill set is inspected.
                    if (!fillSet.isEmpty() && !(fillSet.first() instanceof SDoor)) {
                        willClearGraph = true;
                        break;
                    }
                }
            }
        }
        // Clears the graph only if the objects have changed.
        if (willClearGraph && graphComponent != null) {
            graphComponent.clear();
        }
        this.doorObjects.clear();
        this.doorObjects.addAll(doorObjects);
    }

    /**
     * Updates the set of previously specified stair objects (valuation targets calculation list).
     * Compares the new set of stair objects to the old one and clears the routing graph if there
     * has been changes to the stair objects.
     * 
     * @param stairObjects The new set of stair objects.
     */
    public void setStairObjects(Collection<IComponent> stairObjects)
    {
        // With equal sizes, finding every new element in the old set means the two sets are equal.
        // Any other change clears an existing graph.
        boolean clearGraph = this.stairObjects.size() != stairObjects.size();
        if (!clearGraph) {
            for (IComponent stairObject : stairObjects) {
                if (!this.stairObjects.contains(stairObject)) {
                    clearGraph = true;
                    break;
                }
            }
        }
        // Clears the graph only if the objects have changed.
        if (clearGraph && graphComponent != null) {
            graphComponent.clear();
        }
        this.stairObjects.clear();
        this.stairObjects.addAll(stairObjects);
    }

    /**
     * Updates the set of previously specified ramp objects (valuation targets calculation list).
     * Compares the new set of ramp objects to the old one and clears the routing graph if there has
     * been changes to the ramp objects.
     * 
     * @param rampObjects The new set of ramp objects.
     */
    public void setRampObjects(Collection<IComponent> rampObjects)
    {
        // Same rule as for stairs: any difference in size or content clears an existing graph.
        boolean clearGraph = this.rampObjects.size() != rampObjects.size();
        if (!clearGraph) {
            for (IComponent rampObject : rampObjects) {
                if (!this.rampObjects.contains(rampObject)) {
                    clearGraph = true;
                    break;
                }
            }
        }
        // Clears the graph only if the objects have changed.
        if (clearGraph && graphComponent != null) {
            graphComponent.clear();
        }
        this.rampObjects.clear();
        this.rampObjects.addAll(rampObjects);
    }

    /**
     * Returns true if given entity is "accepted" as a door endpoint.
     * 
     * @param entity The entity to test.
     * @return True if entity is accepted as a door endpoint.
     */
    public boolean isDoorObject(Object entity)
    {
        return doorObjects.contains(entity);
    }

    StairUtils getStairUtils()
    {
        return stairUtils;
    }

    RampUtils getRampUtils()
    {
        return rampUtils;
    }

    /**
     * Returns the stair properties of given component, cached per component.
     * 
     * @param stair The stair for which the properties are returned.
     * @return Stair properties, or null if the component is not an element.
     */
    public StairProperties getStairProperties(IComponent stair)
    {
        // The cache has weak keys, so an entry goes away once its component is no longer
        // referenced elsewhere. Stair and ramp properties share the cache, so an entry of the
        // other kind is overwritten. A null result is stored but not recognised on lookup, so it
        // is recomputed on every call.
        StairProperties stairProps = null;

        if (stair instanceof SElement) {
            Object o = propertiesCache.get(stair);
            if (o instanceof StairProperties) {
                stairProps = (StairProperties)o;
            }
            else {
                stairProps = getStairUtils().createStairProperties((SElement)stair);
                propertiesCache.put(stair, stairProps);
            }
        }
        return stairProps;
    }

    /**
     * Returns the ramp properties of given component, cached per component.
     * 
     * @param ramp The ramp for which the properties are returned.
     * @return Ramp properties, or null if the component is not an element.
     */
    public RampProperties getRampProperties(IComponent ramp)
    {
        RampProperties rampProps = null;

        // Same caching rules as getStairProperties, with ramp and stair roles swapped.
        if (ramp instanceof SElement) {
            Object o = propertiesCache.get(ramp);
            if (o instanceof RampProperties) {
                rampProps = (RampProperties)o;
            }
            else {
                rampProps = getRampUtils().createRampProperties((SElement)ramp);
                propertiesCache.put(ramp, rampProps);
            }
        }
        return rampProps;
    }
}
