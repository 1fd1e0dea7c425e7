/*
 * Checks the entities on accessible routes. For each checked entity it marks the parts of its
 * footprint that are narrower than the minimum route width, passes the entity to the obstruction
 * checker, and then ticks off the accessible spaces and elevators that the entity connects to.
 * preCheck must run first, because it fills the pending set from the spaces and elevators filters.
 * Each check call then removes from that set every entity found connected to the checked one.
 * postCheck reports whatever is still pending as unconnected, empties the set, and then runs the
 * stair and ramp checks over the component filter's entities. Narrow parts produce at most one
 * result per entity, and that result shows the entity together with the marked surface pieces.
 */
package com.renlerex.smc.rule.rule238;

import com.renlerex.geometry.algorithms.ConvexHull;
import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.impl.triangulation.Triangulation;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive3d.MPlane;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Plane;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Triangle3d;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.rule.AbstractRule;
import com.renlerex.smc.api.rule.DoubleParameter;
import com.renlerex.smc.api.rule.FilterParameter;
import com.renlerex.smc.api.rule.PreCheckResult;
import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.visualization.Brep;
import com.renlerex.smc.api.visualization.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class AccessibleRouteRule extends AbstractRule
{
    /**
     * These parameters are package-private so that helpers in this package can read them;
     * StairRampConnectionChecking reads the component filter and the stair and ramp widths.
     */
    final FilterParameter componentFilter = createFilterRuleParameter("rpComponentFilter"); //$NON-NLS-1$
    final DoubleParameter minimumRouteWidth =
        createDoubleParameter("rpMinimumAccessibleRouteWidth", PropertyType.Length); //$NON-NLS-1$
    final DoubleParameter minClearStairWidth =
        createDoubleParameter("rpMinimumClearStairWidthInRoute", PropertyType.Length); //$NON-NLS-1$
    final DoubleParameter minClearRampWidth =
        createDoubleParameter("rpMinimumClearRampWidthInRoute", PropertyType.Length); //$NON-NLS-1$
    final DoubleParameter minClearDoorWidth =
        createDoubleParameter("rpMinimumClearDoorWidthInRoute", PropertyType.Length); //$NON-NLS-1$
    final FilterParameter accessibleSpacesFilter =
        createFilterRuleParameter("rpAccessibleSpacesFilter"); //$NON-NLS-1$
    final FilterParameter accessibleElevatorsFilter =
        createFilterRuleParameter("rpAccessibleElevatorsFilter"); //$NON-NLS-1$
    final FilterParameter obstaclesInRouteFilter =
        createFilterRuleParameter("rpObstaclesInRouteFilter"); //$NON-NLS-1$
    final DoubleParameter allowedObstructionDepth =
        createDoubleParameter("rpAllowedObstructionDepth", PropertyType.Length); //$NON-NLS-1$
    final DoubleParameter allowedGap =
        createDoubleParameter("rpAllowedGap", PropertyType.Length); //$NON-NLS-1$

    private final ParametersUiBuilder parametersUiBuilder = new ParametersUiBuilder(this);

    /**
     * Holds the accessible spaces and elevators not yet found connected to any checked entity;
     * preCheck fills it, each check call shrinks it, and postCheck drains it.
     */
    private final Set<Entity> pendingEntities = new HashSet<>();

    private static final transient Logger logger =
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public PreCheckResult preCheck()
    {
        // Clearing first keeps entities left from an earlier run from being reported again, and
        // because both filters add into the same set, an entity matched by both filters is held
        // once.
        pendingEntities.clear();
        getContext().getModel().getEntities(accessibleSpacesFilter.getValue(), pendingEntities);
        getContext().getModel().getEntities(accessibleElevatorsFilter.getValue(), pendingEntities);
        return super.preCheck();
    }

    public void check(Entity entity)
    {
        checkWidth(entity);
        checkObstructions(entity);
        removeRelatedPending(entity);
    }

    public void postCheck()
    {
        // Anything still pending at this point was never found connected to a checked entity, so
        // it is reported before the set is emptied.
        pendingEntities.forEach(entity -> RouteObstructionHelper.reportUnconnected(this, entity));
        pendingEntities.clear();

        // The stair and ramp checks run once, at the end of the run, over the component filter's
        // entities rather than over the entities passed to check.
        StairRampConnectionChecking checking = new StairRampConnectionChecking(this);
        checking.checkStairs();
        checking.checkRamps();
    }

    private void checkWidth(Entity space)
    {
        // The footprint itself is not changed here, because findNarrowPolygons and the hull
        // intersection each work on their own MArea objects.
        MArea spaceArea = getContext().getFootprintService().getAreaCopy(space);
        // Example: with a minimum width of 0.9 the area is shrunk by 0.4499 and then grown by
        // 0.475 before the subtraction.
        List<MPolygon2d> narrowPlaces = findNarrowPolygons(spaceArea,
            minimumRouteWidth.getValue(),
            0.0001,
            0.025);
        List<Triangle3d> triangles = new ArrayList<>();
        for (MPolygon2d narrowPlace : narrowPlaces)
        {
            // Narrow pieces with an area of 0.5 or less are ignored, and only larger pieces
            // produce marked triangles.
            if (narrowPlace.getArea() > 0.5)
            {
                // The convex hull of the narrow piece is clipped back to the footprint, so the
                // marked region never reaches outside the entity's plan area.
                MArea narrowPlaceHull =
                    MArea.create(ConvexHull.INSTANCE.convexHull(narrowPlace.getVertices()).getVertices());
                narrowPlaceHull.intersect(spaceArea);

                // A fresh iterator is taken for each narrow place and walks all of the entity's
                // surface triangles again, so the work grows with the number of narrow places
                // times the number of triangles.
                TriangleIterator triangleIterator =
                    getContext().getGeometryService().getTriangleIterator(space);
                while (triangleIterator.hasNext())
                {
                    Triangle3d triangle = triangleIterator.next();
                    double verticalAngleDiff = triangle.getNormal().getAngle(Vector3d.UNIT_Z);
                    // Skips nearly vertical triangles
                    if (1.5407963267948965 < verticalAngleDiff
                        && verticalAngleDiff < 1.6007963267948966)
                    {
                        continue;
                    }

                    // The triangle is flattened to plan and clipped to the hull, and a triangle
                    // that misses the hull entirely is skipped.
                    List<MVector2d> trianglePoints = Arrays.asList(triangle.getFirstPoint().to2dVector(),
                        triangle.getSecondPoint().to2dVector(),
                        triangle.getThirdPoint().to2dVector());
                    MArea movablePoly = MArea.create(trianglePoints);
                    movablePoly.intersect(narrowPlaceHull);
                    if (movablePoly.isEmpty())
                    {
                        continue;
                    }
                    // The clipped 2D outline is lifted back to 3D only for triangulation; its real
                    // height is set by the projection step further down.
                    Polygon3d container = Polygon3d.create(movablePoly.getVertices()
                        .stream()
                        .map(vertex -> vertex.to3dVector())
                        .collect(Collectors.toList()));

                    // Triangulation can overflow the stack on some outlines; when it does, that
                    // one triangle is logged and skipped while the others carry on.
                    List<MTriangle3d> trianglesTmp = new ArrayList<>();
                    try
                    {
                        trianglesTmp = Triangulation.INSTANCE.triangulate(container,
                            Collections.emptyList());
                    }
                    catch (StackOverflowError e)
                    {
                        logger.warn("StackOverflowError while trying to triangulate vertices {}", //$NON-NLS-1$
                            Arrays.asList(container));
                        continue;
                    }
                    // Each piece is projected along Z onto the plane of its source triangle, so
                    // the marking lies on the entity's face; if any one point fails to project,
                    // the whole piece is logged and dropped.
                    Plane plane = MPlane.create(triangle);
                    for (MTriangle3d tri : trianglesTmp)
                    {
                        Optional<Vector3d> projectedFirstPoint =
                            plane.projectPointOnPlane(tri.getFirstPoint(), Vector3d.UNIT_Z);
                        Optional<Vector3d> projectedSecondPoint =
                            plane.projectPointOnPlane(tri.getSecondPoint(), Vector3d.UNIT_Z);
                        Optional<Vector3d> projectedThirdPoint =
                            plane.projectPointOnPlane(tri.getThirdPoint(), Vector3d.UNIT_Z);
                        if (projectedFirstPoint.isPresent() && projectedSecondPoint.isPresent()
                            && projectedThirdPoint.isPresent())
                        {
                            triangles.add(MTriangle3d.create(projectedFirstPoint.get(),
                                projectedSecondPoint.get(),
                                projectedThirdPoint.get()));
                        }
                        else
                        {
                            logger.warn("Could not project points {}, {}, {} to plane {}", //$NON-NLS-1$
                                projectedFirstPoint,
                                projectedSecondPoint,
                                projectedThirdPoint,
                                plane);
                        }
                    }
                }
            }
        }
        // Every marked piece from all narrow places goes into one result, and no result is created
        // when nothing was marked.
        if (!triangles.isEmpty())
        {
            addNarrowRouteResult(space, getContext().getVisualizationItemFactory().createBrep(triangles));
        }
    }

    // Shrinks the area by half the minimum width and grows it back; the parts of the
    // original area that are not covered afterwards are too narrow.
    private List<MPolygon2d> findNarrowPolygons(Area space, double minimumRouteWidth,
        double erosionFactor, double dilationFactor)
    {
        MArea eroded = MArea.create(space);
        // The shrink is reduced by the erosion factor and the growth enlarged by the dilation
        // factor, so the regrown shape slightly overshoots the original; subtracting it therefore
        // leaves only the regions that the shrunken shape could not reach.
        eroded.resize(-minimumRouteWidth / 2.0 + erosionFactor, false);
        eroded.resize(minimumRouteWidth / 2.0 + dilationFactor, false);
        MArea subtraction = MArea.create(space);
        subtraction.subtract(eroded);
        return subtraction.getPolygons();
    }

    private void addNarrowRouteResult(Entity space, Brep violatingParts)
    {
        String entityDisplayName = getContext().getDisplayNameService().getDisplayName(space.getUUID());
        String width = getContext().getUnitService()
            .format(minimumRouteWidth.getPropertyType(), minimumRouteWidth.getValue());
        StringBuilder resultDescription = new StringBuilder(
            getString("Result.AccessibleRouteTooNarrow.Description", entityDisplayName, width)); //$NON-NLS-1$
        // The result is keyed by the entity's UUID string, the same form that
        // StairRampConnectionChecking uses for its stair and ramp width results.
        Result result = getContext().getResultService().createResult(space.getUUID().toString());
        result.setName(getString("Result.AccessibleRouteTooNarrow.Name", entityDisplayName)); //$NON-NLS-1$
        result.setDescription(resultDescription.toString());
        result.addInvolvedEntity(space);
        addNarrowRouteVisualization(result, space, violatingParts);
    }

    private void addNarrowRouteVisualization(Result result, Entity space, Brep violatingParts)
    {
        Visualization visualization = result.getVisualization();
        visualization.addEntity(space, 0.7);
        visualization.addVisualizationItem(violatingParts);
    }

    private void checkObstructions(Entity component)
    {
        // A new checker is built for each entity and does nothing unless it reports itself
        // applicable.
        ObstructionChecker checker = new ObstructionChecker(this, component);
        if (checker.isApplicable())
        {
            checker.check();
        }
    }

    private void removeRelatedPending(Entity component)
    {
        // Entities that the helper finds connected to this one count as reached and leave the
        // pending set; found entities that are not in the set are simply ignored by removeAll.
        RouteObstructionHelper helper = new RouteObstructionHelper(this);
        Collection<Entity> wallCapEntities = helper.findConnectedEntities(component);
        pendingEntities.removeAll(wallCapEntities);
    }

    public UIContainer getParametersUIDefinition()
    {
        return parametersUiBuilder.createParametersUI();
    }
}
