package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.IntersectionCategory;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * Finds the components that meet a component, and how they meet. The solids of the components
 * are kept for the whole check. Lengths are in millimetres.
 */
final class NeighborSearch
{
    /** The share of a solid's volume that may lie outside the other one while still inside it. */
    private static final double VOLUME_TOLERANCE = 0.01;

    private final Map<SEntity, PolygonBrep> solids = new HashMap<>();

    /**
     * @param entity the component whose neighbours are searched
     * @param filter the components that may be neighbours
     * @param distance the distance within which non-overlapping components still meet
     * @return the meetings of the component with its neighbours
     */
    Collection<CoverageChecker> findNeighbors(SEntity entity, EntityFilterInterface filter, double distance)
    {
        List<Object> found = new ArrayList<>();
        ModelSearchTreePlugin.getInstance().search(entity, filter, distance, distance, found);
        List<CoverageChecker> neighbors = new ArrayList<>();
        for (Object candidate : found)
        {
            if (candidate instanceof SEntity && candidate != entity)
            {
                CoverageChecker meeting = intersect(entity, (SEntity) candidate, distance);
                if (meeting.category != IntersectionCategory.NoIntersection)
                {
                    neighbors.add(meeting);
                }
            }
        }
        return neighbors;
    }

    /**
     * @return how the first component meets the second
     */
    CoverageChecker intersect(SEntity first, SEntity second, double distance)
    {
        PolygonBrep a = solidOf(first);
        PolygonBrep b = solidOf(second);
        double common = new SolidOperation(a, b, SolidOperation.Type.Intersection).operate().getVolume();
        IntersectionCategory category;
        if (common > 0 && common >= b.getVolume() * (1 - VOLUME_TOLERANCE))
        {
            category = IntersectionCategory.Contains;
        }
        else if (common > 0 && common >= a.getVolume() * (1 - VOLUME_TOLERANCE))
        {
            category = IntersectionCategory.Inside;
        }
        else if (common > 0 || (distance > 0 && boxesWithin(a, b, distance)))
        {
            category = IntersectionCategory.Intersection;
        }
        else
        {
            category = IntersectionCategory.NoIntersection;
        }
        return new CoverageChecker(first, second, category);
    }

    private PolygonBrep solidOf(SEntity entity)
    {
        return solids.computeIfAbsent(entity, e -> new PolygonBrep(e));
    }

    private static boolean boxesWithin(PolygonBrep a, PolygonBrep b, double distance)
    {
        Point3d aMin = new Point3d();
        Point3d aMax = new Point3d();
        Point3d bMin = new Point3d();
        Point3d bMax = new Point3d();
        a.getBoundingBox(aMin, aMax);
        b.getBoundingBox(bMin, bMax);
        return aMin.x - distance <= bMax.x && bMin.x - distance <= aMax.x
            && aMin.y - distance <= bMax.y && bMin.y - distance <= aMax.y
            && aMin.z - distance <= bMax.z && bMin.z - distance <= aMax.z;
    }
}
