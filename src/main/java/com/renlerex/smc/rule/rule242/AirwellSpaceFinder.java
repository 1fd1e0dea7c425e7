/*
 * Turns a collection of space entities into airwells in three passes. It keeps only spaces that
 * have bounds and a non-empty footprint. It then merges them into groups whose footprints overlap,
 * either directly or through a chain of spaces. Finally it sorts each group by its bottom and
 * measures it in createAirwell. Bounds and footprints are looked up once and kept in maps for the
 * later passes.
 */
package com.renlerex.smc.rule.rule242;

import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.model.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups airwell spaces into airwells. Spaces whose footprints overlap belong to the same airwell,
 * also through other spaces; spaces without bounds or footprint are left out.
 */
final class AirwellSpaceFinder
{
    /** A vertical gap larger than this, in metres, breaks the contiguity of an airwell. */
    private static final double GAP_TOLERANCE = 0.01;

    private final Checking context;

    AirwellSpaceFinder(Checking context)
    {
        this.context = context;
    }

    Collection<AirwellSpace> findAirwells(Collection<Entity> spaceEntities)
    {
        List<Entity> spaces = new ArrayList<>();
        Map<Entity, AABB3d> bounds = new HashMap<>();
        Map<Entity, Area> footprints = new HashMap<>();
        for (Entity space : spaceEntities)
        {
            AABB3d box = context.getSearchService().getBounds(space);
            Area footprint = context.getFootprintService().getArea(space);
            // A space missing bounds or a footprint is dropped here, so both maps have an entry
            // for every space used later.
            if (box != null && footprint != null && !footprint.isEmpty())
            {
                spaces.add(space);
                bounds.put(space, box);
                footprints.put(space, footprint);
            }
        }

        // Each space starts in a group of its own; groups of overlapping spaces are merged.
        List<List<Entity>> groups = new ArrayList<>();
        for (Entity space : spaces)
        {
            List<Entity> merged = new ArrayList<>();
            merged.add(space);
            // Every existing group with a member that overlaps the new space is folded into merged
            // and removed. So with A and C apart and B overlapping both, the groups {A} and {C}
            // become {A, B, C}.
            for (java.util.Iterator<List<Entity>> it = groups.iterator(); it.hasNext();)
            {
                List<Entity> group = it.next();
                if (group.stream().anyMatch(other -> overlaps(footprints.get(space), footprints.get(other))))
                {
                    merged.addAll(group);
                    it.remove();
                }
            }
            // merged goes back as one group, so the groups stay disjoint and each kept space ends
            // up in exactly one.
            groups.add(merged);
        }

        List<AirwellSpace> airwells = new ArrayList<>();
        for (List<Entity> group : groups)
        {
            // The gap test in createAirwell relies on this ascending order of bottom z.
            group.sort(Comparator.comparingDouble(space -> bounds.get(space).getLowerBound().getZ()));
            airwells.add(createAirwell(group, bounds, footprints));
        }
        return airwells;
    }

    private static boolean overlaps(Area a, Area b)
    {
        MArea intersection = MArea.create(a);
        intersection.intersect(b);
        return !intersection.isEmpty();
    }

    private static AirwellSpace createAirwell(List<Entity> group, Map<Entity, AABB3d> bounds,
        Map<Entity, Area> footprints)
    {
        // The infinite starting values let the first space set bottom and top. While top is still
        // negative infinity, the gap test is skipped.
        double bottom = Double.POSITIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        boolean contiguous = true;
        MArea common = null;
        for (Entity space : group)
        {
            AABB3d box = bounds.get(space);
            double lower = box.getLowerBound().getZ();
            // The spaces are sorted by their bottoms, so a bottom above everything below leaves a gap.
            if (top != Double.NEGATIVE_INFINITY && lower - top > GAP_TOLERANCE)
            {
                // Because top is the highest top seen so far, only a real gap counts. For example,
                // after a space from 0 to 3, a space starting at 3.5 leaves a gap of 0.5 and
                // clears contiguity, but one starting at 3.005 does not.
                contiguous = false;
            }
            bottom = Math.min(bottom, lower);
            top = Math.max(top, box.getUpperBound().getZ());
            if (common == null)
            {
                common = MArea.create(footprints.get(space));
            }
            else
            {
                // Intersecting every footprint leaves the cross-section that all spaces share.
                // This can end up empty for a chain of spaces that overlap only pairwise.
                common.intersect(footprints.get(space));
            }
        }
        // An empty common section gives both area and width 0. Otherwise the width is the shorter
        // side of its minimum bounding rectangle.
        double area = common.isEmpty() ? 0.0 : common.getSize();
        double width = common.isEmpty() ? 0.0
            : common.getMinimumBoundingRectangle().getShorterRectangleSegmentLength();
        // The height runs from the lowest bottom to the highest top. For example, spaces from 0 to
        // 3 and from 3 to 6 give a height of 6.
        return new AirwellSpace(group, top - bottom, area, width, contiguous);
    }
}
