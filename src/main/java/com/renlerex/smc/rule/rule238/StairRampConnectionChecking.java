/*
 * Checks stairs and ramps that link two of the component filter's entities. Each such stair or
 * ramp is reported when the narrower of its bottom and top widths falls below the configured
 * minimum. A stair that rises no more than 1.8 is also reported unless a nearby ramp joins the
 * same two entities. Both minimums and the candidate list are captured once in the constructor.
 * groupNeighborsByType finds, for each candidate, the stairs or ramps near its lower level, and
 * findConnectingEntities then matches candidates to a strip at the bottom of the lower flight and
 * a strip at the top of the upper flight; only stairs or ramps with both ends matched are checked
 * further.
 */
package com.renlerex.smc.rule.rule238;

import com.google.common.collect.ArrayListMultimap;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.smc.api.buildingelement.FlightInfo;
import com.renlerex.smc.api.buildingelement.RampFlightInfo;
import com.renlerex.smc.api.buildingelement.RampInfo;
import com.renlerex.smc.api.buildingelement.StairFlightInfo;
import com.renlerex.smc.api.buildingelement.StairInfo;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Direction;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.EntityType;
import com.renlerex.smc.api.model.RelationType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@ExtensionInterface
public class StairRampConnectionChecking
{
    /**
     * Holds the candidate found at each end of a flight pair, with first as the bottom end and
     * second as the top end, and both ends may be the same entity.
     */
    private static final class RampEndpoints
    {
        private Entity first;
        private Entity second;

        RampEndpoints()
        {
        }

        void setFirst(Entity first)
        {
            this.first = first;
        }

        void setSecond(Entity second)
        {
            this.second = second;
        }

        /**
         * In this class the list is only read from endpoints that passed isComplete, so neither
         * element is null where callers index it.
         */
        List<Entity> getEntities()
        {
            return Arrays.asList(first, second);
        }

        boolean isComplete()
        {
            return first != null && second != null;
        }
    }

    private final double minStairWidth;
    private final double minRampWidth;
    /**
     * An unmodifiable snapshot of the component filter's entities, taken when the object is
     * constructed.
     */
    private final Collection<Entity> candidateEntities;
    private AccessibleRouteRule rule;

    public StairRampConnectionChecking(AccessibleRouteRule rule)
    {
        this.rule = rule;
        this.minStairWidth = rule.minClearStairWidth.getValue();
        this.minRampWidth = rule.minClearRampWidth.getValue();
        List<Entity> entities = new ArrayList<>();
        getChecking().getModel().getEntities(rule.componentFilter.getValue(), entities);
        this.candidateEntities = Collections.unmodifiableCollection(entities);
    }

    void checkStairs()
    {
        // A value of 0 means no requirement
        if (minStairWidth <= 0)
        {
            return;
        }
        // The keys are the stairs found near candidates, and the values are the candidates that
        // each stair was found near, in candidate order.
        ArrayListMultimap<Entity, Entity> neighbors =
            groupNeighborsByType(candidateEntities, EntityType.Stair);
        for (Entity stairEntity : neighbors.keySet())
        {
            Optional<StairInfo> stairInfoOpt =
                getChecking().getBuildingElementService().getStairInfo(stairEntity);
            if (!stairInfoOpt.isPresent())
            {
                continue;
            }
            StairInfo stairInfo = stairInfoOpt.get();
            StairFlightInfo bottomFlight = stairInfo.getBottomFlight();
            StairFlightInfo topFlight = stairInfo.getTopFlight();
            List<Entity> connectingCandidates = neighbors.get(stairEntity);
            RampEndpoints endpoints =
                findConnectingEntities(bottomFlight, topFlight, connectingCandidates);
            if (!endpoints.isComplete())
            {
                continue;
            }
            // Example: a bottom width of 1.2 and a top width of 1.0 give 1.0, which is reported
            // when the minimum is 1.1.
            double minWidth = Math.min(bottomFlight.getBottomWidth(), topFlight.getTopWidth());
            if (minWidth < minStairWidth)
            {
                reportStairTooNarrow(stairEntity, connectingCandidates, minWidth);
            }
            // Example: flights running from 0.0 to 1.5 rise 1.5, so the ramp check runs, while a
            // rise of 2.4 skips it; this runs whether or not a width result was reported.
            double riseHeight = topFlight.getTopElevation() - bottomFlight.getBottomElevation();
            if (riseHeight <= 1.8)
            {
                checkUnrampedConnection(stairEntity, endpoints);
            }
        }
    }

    void checkRamps()
    {
        // A value of 0 means no requirement
        if (minRampWidth <= 0)
        {
            return;
        }
        ArrayListMultimap<Entity, Entity> neighbors =
            groupNeighborsByType(candidateEntities, EntityType.Ramp);
        for (Entity rampEntity : neighbors.keySet())
        {
            Optional<RampInfo> rampInfoOpt =
                getChecking().getBuildingElementService().getRampInfo(rampEntity);
            if (!rampInfoOpt.isPresent())
            {
                continue;
            }
            RampInfo rampInfo = rampInfoOpt.get();
            RampFlightInfo bottomFlight = rampInfo.getBottomFlight();
            RampFlightInfo topFlight = rampInfo.getTopFlight();
            List<Entity> connectingCandidates = neighbors.get(rampEntity);
            RampEndpoints endpoints =
                findConnectingEntities(bottomFlight, topFlight, connectingCandidates);
            if (!endpoints.isComplete())
            {
                continue;
            }
            double minWidth = Math.min(bottomFlight.getBottomWidth(), topFlight.getTopWidth());
            if (minWidth < minRampWidth)
            {
                reportRampTooNarrow(rampEntity, connectingCandidates, minWidth);
            }
        }
    }

    private void checkUnrampedConnection(Entity stairEntity, RampEndpoints connectingCandidates)
    {
        // A ramp matches only when both of its ends land on the stair's two connected entities,
        // because the candidates are limited to those two, so a ramp ending anywhere else never
        // matches.
        Collection<Entity> nearbyRamps = findNearbyRamps(stairEntity);
        boolean matchingRampIsFound = false;
        for (Entity ramp : nearbyRamps)
        {
            Optional<RampInfo> rampInfoOpt =
                getChecking().getBuildingElementService().getRampInfo(ramp);
            if (!rampInfoOpt.isPresent())
            {
                continue;
            }
            RampInfo rampInfo = rampInfoOpt.get();
            RampEndpoints rampEndpoints = findConnectingEntities(rampInfo.getBottomFlight(),
                rampInfo.getTopFlight(),
                connectingCandidates.getEntities());
            if (rampEndpoints.isComplete())
            {
                matchingRampIsFound = true;
                break;
            }
        }
        if (!matchingRampIsFound)
        {
            reportUnrampedConnection(stairEntity, connectingCandidates.getEntities());
        }
    }

    /*
     * Finds ramps within the stair's bounds that are not decomposed parts of another element.
     */
    private Collection<Entity> findNearbyRamps(Entity stairEntity)
    {
        // The stair's bounds are searched with the same arguments as the box search below, and the
        // results are then narrowed to ramps that have no decomposing parent.
        Collection<Entity> nearbyRamps =
            getChecking().getSearchService().searchWithEntityBounds(stairEntity, 1.0, 0.0);
        nearbyRamps.removeIf(e -> !EntityType.Ramp.equals(e.getEntityType())
            || hasDecomposingParent(e));
        return nearbyRamps;
    }

    private ArrayListMultimap<Entity, Entity> groupNeighborsByType(
        Collection<Entity> candidateEntities, EntityType foundType)
    {
        ArrayListMultimap<Entity, Entity> neighbors = ArrayListMultimap.create();
        for (Entity entity : candidateEntities)
        {
            // The box keeps the entity's plan extent, but its height is reset: it starts 0.1 below
            // the entity's lowest point, and because its top is taken from that lowered bottom, it
            // ends 1.4 above that point; for a lowest Z of 3.0 the box spans 2.9 to 4.4.
            MAABB3d searchArea =
                MAABB3d.create(getChecking().getSearchService().getBounds(entity));
            MVector3d lowerBound = MVector3d.create(searchArea.getLowerBound());
            MVector3d upperBound = MVector3d.create(searchArea.getUpperBound());
            lowerBound.setZ(lowerBound.getZ() - 0.1);
            upperBound.setZ(lowerBound.getZ() + 1.5);
            searchArea.set(lowerBound, upperBound);
            // Each stair or ramp found collects the entity whose box found it, and elements that
            // have a decomposing parent are skipped.
            getChecking().getSearchService()
                .searchWithBox(searchArea, 1.0, 0.0)
                .stream()
                .filter(e -> foundType.equals(e.getEntityType()))
                .filter(e -> !hasDecomposingParent(e))
                .forEach(e -> neighbors.put(e, entity));
        }
        return neighbors;
    }

    private boolean hasDecomposingParent(Entity entity)
    {
        // Returns true when the backward Decomposes lookup returns any non-null value.
        return getChecking().getModel()
            .getRelated(entity, RelationType.Decomposes, Direction.Backward, EntityFilter.ACCEPT_ALL)
            != null;
    }

    private RampEndpoints findConnectingEntities(FlightInfo flightA, FlightInfo flightB,
        Collection<Entity> connectingCandidates)
    {
        RampEndpoints endpoints = new RampEndpoints();
        // The first strip sits on the bottom edge of flight A, and the second sits on the top edge
        // of flight B.
        Area footprintA =
            createFlightArea(flightA.getBottomSegment(), flightA.getBottomDirection());
        Area footprintB = createFlightArea(flightB.getTopSegment(), flightB.getTopDirection());
        // The loop stops as soon as both ends are set; until then, a later candidate overwrites an
        // earlier match for the same end, and one entity can fill both ends.
        for (Iterator<Entity> it = connectingCandidates.iterator(); it.hasNext()
            && !endpoints.isComplete();)
        {
            Entity entity = it.next();
            if (isOverlappingAtLevel(footprintA, entity, flightA.getBottomElevation()))
            {
                endpoints.setFirst(entity);
            }
            if (isOverlappingAtLevel(footprintB, entity, flightB.getTopElevation()))
            {
                endpoints.setSecond(entity);
            }
        }

        return endpoints;
    }

    private boolean isOverlappingAtLevel(Area area, Entity entity, double elevation)
    {
        // The entity's vertical range must touch the band from the elevation up to 1.0 above it;
        // example: at elevation 3.0, an entity spanning 2.8 to 3.05 passes, while one starting at
        // 4.2 fails.
        double upperBoundZ = elevation + 1.0;
        AABB3d entityBounds =
            getChecking().getSearchService().getBounds(entity);
        double lowerZ = entityBounds.getLowerBound().getZ();
        if (entityBounds.getUpperBound().getZ() >= elevation && lowerZ <= upperBoundZ)
        {
            // The flight strip is copied before the intersection, so the same strip stays intact
            // for testing against every candidate.
            MArea footprintCandidate = MArea.create(area);
            footprintCandidate
                .intersect(getChecking().getFootprintService().getArea(entity));
            return !footprintCandidate.isEmpty();
        }
        return false;
    }

    private Area createFlightArea(Segment2d segment, Vector3d flightDirection)
    {
        // The strip has one edge on the flight segment and its opposite edge shifted by the full
        // direction vector, so its depth equals that vector's length; example: a segment from
        // (0,0) to (1,0) with direction (0,0.5,0) gives the rectangle (0,0), (1,0), (1,0.5),
        // (0,0.5).
        MVector3d offset = MVector3d.create(flightDirection);
        MVector3d start = segment.getStartPoint().to3dVector();
        start.add(offset);
        MVector3d end = segment.getEndPoint().to3dVector();
        end.add(offset);
        return MArea
            .create(Vector2d.to2dVectors(Arrays.asList(segment.getStartPoint().to3dVector(),
                segment.getEndPoint().to3dVector(), end, start)));
    }

    private void reportStairTooNarrow(Entity stairEntity, Collection<Entity> rampEntities,
        double minWidth)
    {
        UUID stairUuid = stairEntity.getUUID();
        Result result =
            getChecking().getResultService().createResult(stairUuid.toString());
        String resultName = rule.getString("Result.StairTooNarrow.Name"); //$NON-NLS-1$
        String stairName = getChecking().getDisplayNameService().getDisplayName(stairUuid);
        String resultDescription = rule.getString("Result.StairTooNarrow.Description", //$NON-NLS-1$
            stairName, minWidth, minStairWidth);
        result.setName(resultName);
        result.setDescription(resultDescription);
        result.addInvolvedEntity(stairEntity);
        // The result lists the stair and every candidate it was found near, not only the two
        // matched ends.
        for (Entity rampEntity : rampEntities)
        {
            result.addInvolvedEntity(rampEntity);
        }
    }

    private void reportRampTooNarrow(Entity rampEntity, Collection<Entity> otherEntities,
        double minWidth)
    {
        UUID rampUuid = rampEntity.getUUID();
        Result result =
            getChecking().getResultService().createResult(rampUuid.toString());
        String resultName = rule.getString("Result.RampTooNarrow.Name"); //$NON-NLS-1$
        String rampName = getChecking().getDisplayNameService().getDisplayName(rampUuid);
        String resultDescription = rule.getString("Result.RampTooNarrow.Description", //$NON-NLS-1$
            rampName, minWidth, minRampWidth);
        result.setName(resultName);
        result.setDescription(resultDescription);
        result.addInvolvedEntity(rampEntity);
        for (Entity entity : otherEntities)
        {
            result.addInvolvedEntity(entity);
        }
    }

    private void reportUnrampedConnection(Entity entity, List<Entity> connectedEntities)
    {
        UUID entityUuid = entity.getUUID();
        Checking checking = getChecking();
        // Repeating the UUID twice gives a key that differs from the stair's too-narrow result, so
        // one stair can carry both results.
        Result result =
            checking.getResultService().createResult(entityUuid.toString() + entityUuid.toString());
        String resultName =
            rule.getString("Result.AccessibleRouteConnectedWithoutRamp.Name"); //$NON-NLS-1$

        DisplayNameService displayNameService = checking.getDisplayNameService();

        String entityName = displayNameService.getDisplayName(entityUuid);
        // Index 0 is the bottom-end entity and index 1 the top-end entity, and both are non-null
        // because only complete endpoints reach this method.
        String spaceAName = displayNameService.getDisplayName(connectedEntities.get(0).getUUID());
        String spaceBName = displayNameService.getDisplayName(connectedEntities.get(1).getUUID());

        String resultDescription =
            rule.getString("Result.AccessibleRouteConnectedWithoutRamp.Description", //$NON-NLS-1$
                spaceAName, spaceBName, entityName);

        result.setName(resultName);
        result.setDescription(resultDescription);
        result.addInvolvedEntity(entity);
        for (Entity connectedEntity : connectedEntities)
        {
            result.addInvolvedEntity(connectedEntity);
        }
    }

    /**
     * Every service comes from the rule's context and is looked up again on each call.
     */
    private Checking getChecking()
    {
        return rule.getContext();
    }
}
