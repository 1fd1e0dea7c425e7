/*
 * Computes the clear floor rectangles that must stay free in front of doors, windows, openings and
 * other components, sized from the component's width after the rule's tolerances and limits are
 * applied. getFreeAreas does the main work. For door-like elements it finds a direction from the
 * element itself, from the element filling it, or from its host, and builds rectangles from corner
 * points. For other components it takes the minimum-area bounding rectangle and chooses sides by
 * probing for walls in getBlockedSides and narrowBlockedSides. getRequirementFootPrint unions
 * those rectangles, shifted by the translations held in the two fields, and the same side choice
 * feeds getMeasurementBaselines.
 */
package com.renlerex.constraints.construction.freeareainfrontofcomponentsrule;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A requirement the free area in front and back of a component must match some set of rules.
 * 
 */
class ComponentFrontAndBackRectangleRequirement extends AbstractRectangleRequirement
{

    private static final long serialVersionUID = 6026374281376247546L;

    /**
     * Supplies every size, tolerance, limit, flag and filter used here, and is read on each call,
     * so changes to the rule take effect on the next computation.
     */
    private final FreeAreaInFrontOfComponentsRule rule;
    /**
     * Offset across the facing direction, applied by getRequirementFootPrint to every free
     * rectangle through translatePoints.
     */
    private double currentSidewaysTranslation = 0d;

    /**
     * Offset along the facing direction, applied with the sideways offset; it starts at 0 like any
     * uninitialised double field.
     */
    private double currentAwayFromComponentTranslation;

    ComponentFrontAndBackRectangleRequirement(FreeAreaInFrontOfComponentsRule rule)
    {
        // Depth, height and horizontal tolerance in the base class are zeroed because the sizes
        // here are computed per component from the rule instead.
        this.rule = rule;
        setDepth(0);
        setRequirementHeight(0);
        setHorizontalTolerance(0d);
    }

    /**
     * Height is the component's top elevation minus its bottom elevation, then reduced by the
     * tolerance and clamped; for example top 2100 and bottom 0 give 2100 before clamping.
     */
    public double getRequirementHeight(IComponent component)
    {
        double top = QtoUtils.getTopElevation((SEntity) component, false);
        double bottom = QtoUtils.getBottomElevation((SEntity) component, false);
        return clampRequirementHeight(top - bottom);
    }

    private double clampRequirementHeight(double value)
    {
        // The tolerance is removed from both top and bottom. With 2100, a tolerance of 50 and a
        // min of 2000, the result is 2000.
        double height = value - 2d * rule.rpFreeAreaHeightTolerance.getDoubleValue();
        return clampToRange(height, rule.rpFreeAreaHeightMin.getDoubleValue(), rule.rpFreeAreaHeightMax.getDoubleValue());

    }

    /**
     * Package-visible width used by getFreeAreas: twice the width tolerance is removed, for
     * example 900 with a tolerance of 10 gives 880 before the min/max clamp.
     */
    double clampWidth(double value)
    {
        double width = value - 2d * rule.rpFreeAreaWidthTolerance.getDoubleValue();
        return clampToRange(width, rule.rpFreeAreaWidthMin.getDoubleValue(), rule.rpFreeAreaWidthMax.getDoubleValue());
    }

    private double clampDepth(double value)
    {
        // Depth removes the tolerance only once, unlike width and height, so a 900 wide element
        // with a tolerance of 10 gets depth 890 before clamping.
        double depth = value - rule.rpFreeAreaDepthTolerance.getDoubleValue();
        return clampToRange(depth, rule.rpFreeAreaDepthMin.getDoubleValue(), rule.rpFreeAreaDepthMax.getDoubleValue());
    }

    private double clampToRange(double value, double min, double max)
    {
        // Negative limits act as 0, so the result is never below 0.
        double actualMin = Math.max(min, 0);
        double actualMax = Math.max(max, 0);
        double result = Math.max(actualMin, value);
        // A max of 0 (or a negative one) means no upper bound. With min 1500 and max 0, the value
        // 880 becomes 1500 and 3000 stays 3000.
        if (actualMax > 0)
        {
            result = Math.min(actualMax, result);
        }
        return result;
    }

    /**
     * Doors, windows and openings report their own width property; any other component uses the
     * larger of its x and y bounding-box extents from the 3D scene model.
     */
    static double getComponentWidth(IComponent component)
    {
        if (component instanceof SDoor)
        {
            return ((SDoor) component).width.getDoubleValue();
        }
        else if (component instanceof SWindow)
        {
            return ((SWindow) component).width.getDoubleValue();
        }
        else if (component instanceof SOpening)
        {
            return ((SOpening) component).width.getDoubleValue();
        }
        else
        {
            Point3d max = new Point3d();
            Point3d min = new Point3d();
            Java3dPlugin.getInstance().getSceneModel().getBounds(component, min, max);
            // The extent is axis-aligned, so a rotated component reports its bounding-box span
            // rather than its true side length.
            return Math.max(max.x - min.x, max.y - min.y);
        }
    }

    /**
     * Returns one rectangle per free side, each shifted by the given sideways and away offsets; an
     * empty list means no free area applies.
     */
    List<Area> getFreeAreas(IComponent component, double sideways, double away)
    {
        List<Area> list = new ArrayList<>();
        if (component instanceof SDoor || component instanceof SWindow || component instanceof SOpening)
        {
            boolean createArea = true;
            if (component instanceof SOpening)
            {
                // An opening only gets an area if it voids at least one wall; openings in other
                // hosts are skipped.
                createArea = !((SOpening) component).getRelated(SVoids.class, true, SWall.class).isEmpty();
            }
            SEntity e = (SEntity) component;
            Optional<Vector3d> opt = getOpeningDirection(e);
            // With no detectable facing direction, no area is produced for the element.
            if (createArea && !opt.isPresent())
            {
                createArea = false;
            }

            if (createArea)
            {
                Vector3d dir = opt.get();
                // Both rectangle sizes come from the element's width: for example 900 with min
                // width and min depth of 1500 yields a 1500 by 1500 rectangle.
                double depth = getComponentWidth(component);
                double width = clampWidth(depth);
                depth = clampDepth(depth);
                if (width > 0 && depth > 0)
                {
                    // Corner points are taken for the facing direction first, then dir is reversed
                    // in place to get the corners for the other direction.
                    Point[] points = ConstructionUtils.getDoorCornerPoints(e, dir);
                    dir.negate();
                    // Both point sets are shifted using the reversed direction as main axis, so
                    // the offsets move them the same way relative to each other.
                    Point[] points1 = translatePoints(ConstructionUtils.getDoorCornerPoints(e, dir), dir, sideways, away);
                    Point[] points2 = translatePoints(points, dir, sideways, away);
                    // The smallest gap between the two corner sets is taken as the element's
                    // thickness, for example 200 for a door in a 200 thick wall.
                    double distance = Double.MAX_VALUE;
                    for (Point p1 : points1)
                    {
                        for (Point p2 : points2)
                        {
                            distance = Math.min(p1.distance(p2), distance);
                        }
                    }
                    dir.negate();
                    // dir points forward again here. The front rectangle starts at the opposite
                    // corners and is deepened by the thickness, so 1500 plus 200 gives 1700 and it
                    // still reaches 1500 beyond the front corners.
                    list.add(LayoutPlugin.polygonToArea(getRectangleFootprint(points1[0], points1[1], width, depth + distance, 0, dir)));
                    // The back rectangle is only added when the rule asks for both sides.
                    if (rule.rpCheckBothSides.getBooleanValue())
                    {
                        dir.negate();
                        points = ConstructionUtils.getDoorCornerPoints(e, dir);
                        // Unlike the front area, the back rectangle is built from the
                        // reversed-direction corners with the plain clamped depth, and only then
                        // translated.
                        points2 = translatePoints(getRectangleFootprint(points[0], points[1], width, depth, 0, dir), dir,
                                sideways, away);
                        points1 = translatePoints(points, dir, sideways, away);
                        Area area2 = LayoutPlugin.polygonToArea(points2);
                        // Only doors are tested for opening into a small room; windows and
                        // openings always keep the back area.
                        if (component instanceof SDoor)
                        {
                            // Calculate if door is entering a room.
                            Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
                            // The search box is the x/y bounds of the back rectangle, from the
                            // component's toleranced bottom to top elevation.
                            Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
                            for (Point p : points2)
                            {
                                min.x = Math.min(min.x, p.x);
                                min.y = Math.min(min.y, p.y);
                                max.x = Math.max(max.x, p.x);
                                max.y = Math.max(max.y, p.y);
                            }
                            min.z = getGlobalBottomElevationWithTolerance(component);
                            max.z = getGlobalTopElevationWithTolerance(component);
                            // Candidate spaces come from a spatial search over that box with zero
                            // tolerance.
                            IComponent[] potSpcs = ModelSearchTreePlugin.getInstance().search(min, max, SSpace.class, 0d);
                            // The rectangle area is scaled down by 1e6 before it is compared with
                            // each space's area value; 1500 by 1500 gives 2.25.
                            double areaValue = width * depth / 1e6d;
                            for (IComponent c : potSpcs)
                            {
                                SSpace space = (SSpace) c;
                                double spaceAreaValue = space.area.getDoubleValue();
                                // Space groups and spaces at least as large as the rectangle are
                                // ignored, so only a smaller room can cancel the back area.
                                if (!space.isSpaceGroup() && spaceAreaValue < areaValue)
                                {
                                    Area space1 = LayoutPlugin.getAreaCopy(space);
                                    space1.intersect(area2);
                                    // Since the space is smaller, the threshold is half its area:
                                    // a 1.8 space overlapped by more than 0.9 drops the back
                                    // rectangle and ends the search.
                                    if (LayoutPlugin.getArea(space1) > Math.min(areaValue, spaceAreaValue) / 2d)
                                    {
                                        area2 = null;
                                        break;
                                    }
                                }
                            }
                        }
                        if (area2 != null)
                        {
                            list.add(area2);
                        }
                    }
                }
            }
        }
        else
        {
            // Other components use the minimum-area bounding rectangle of their footprint; each
            // side index i runs from corner i to corner i+1.
            Point[] points = LayoutPlugin.getMinumumAreaBoundingRectangle(LayoutPlugin.getArea(component));
            // The returned flags mark the sides that receive a free area, not the blocked ones.
            boolean[] flags = getBlockedSides(component, points);
            Vector3d normal = new Vector3d();
            for (int i = 0; i < points.length; i++)
            {
                if (flags[i])
                {
                    Point r1 = points[i];
                    Point r2 = points[(i + 1) % points.length];
                    normal.sub(r2, r1);
                    // The edge vector (dx, dy) is turned into (dy, -dx), a perpendicular that
                    // serves as the facing direction for that side.
                    normal.set(normal.y, -normal.x, 0);
                    normal.normalize();
                    double width = r1.distance(r2);
                    // Width and depth both derive from the side length, so a 1200 long side with
                    // no tolerance and min 1500 gets a 1500 by 1500 area.
                    double actualWidth = clampWidth(width);
                    double actualDepth = clampDepth(width);
                    if (actualWidth > 0 && actualDepth > 0)
                    {
                        Point[] points2 = getRectangleFootprint(r1, r2, actualWidth, actualDepth, 0, normal);
                        points2 = translatePoints(points2, normal, sideways, away);
                        list.add(LayoutPlugin.polygonToArea(points2));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Doors and windows give their own global direction, which may be absent; a bare opening
     * defers first to the door or window filling it.
     */
    private Optional<Vector3d> getOpeningDirection(SEntity e)
    {
        if (e instanceof SDoor || (Object) e instanceof SWindow)
        {
            return Optional.ofNullable(ConstructionUtils.getDoorGlobalDirection(e));
        }
        else
        {
            SOpening o = (SOpening) e;
            // Only the first filling element is consulted, following the sorted set's order.
            SortedSet<Item> doorOrWindow = o.getRelated(SFills.class, false);
            if (!doorOrWindow.isEmpty())
            {
                Item c = doorOrWindow.first();
                if (c instanceof SDoor || (Object) c instanceof SWindow)
                {
                    return Optional.ofNullable(ConstructionUtils.getDoorGlobalDirection((SEntity) c));
                }
            }
            // Without a filling element, the voided host is used, falling back to a partially
            // voided one; either set may be empty.
            SortedSet<Item> related = o.getRelated(SVoids.class, true);
            if (related.isEmpty())
            {
                related = o.getRelated(SPartiallyVoids.class, true);
            }
            return findOpeningDirection(o, related);
        }
    }

    /**
     * Returns the normal of the first bounding-rectangle side whose probe strip ends up clear of
     * the host element's area.
     */
    private Optional<Vector3d> findOpeningDirection(IComponent e, SortedSet<Item> related)
    {
        IComponent c = !related.isEmpty() ? (IComponent) related.first() : null;
        // Without a host, the area is empty, so the first side longer than 60 wins at once.
        ImmutableArea area = c != null ? LayoutPlugin.getArea(c) : new ImmutableArea(new Area());
        Point[] pts = LayoutPlugin.getMinumumAreaBoundingRectangle(LayoutPlugin.getArea(e));
        Vector3d normal = new Vector3d();
        for (int i = 0; i < pts.length; i++)
        {
            Point r1 = pts[i];
            Point r2 = pts[(i + 1) % pts.length];
            normal.sub(r2, r1);
            normal.set(normal.y, -normal.x, 0);
            normal.normalize();
            double w = r1.distance(r2);
            // Only check segments longer than 60
            if (w > 60)
            {
                // The probe strip is 20 shorter than the side and 100 deep; a 900 side gives an
                // 880 wide strip.
                Area candidate = LayoutPlugin.polygonToArea(getRectangleFootprint(r1, r2, w - 20, 100, 0, normal));
                candidate.intersect(area);
                // A clear strip, or one whose overlap is below (w - 20) * 1e-6 (0.00088 for a 900
                // side), counts as open; the loop order decides between several open sides.
                if (candidate.isEmpty())
                {
                    return Optional.of(normal);
                }
                else if (LayoutPlugin.getArea(candidate) < (w - 20) * 1e-6d)
                {
                    return Optional.of(normal);
                }
            }
        }
        // No direction found
        return Optional.empty();
    }

    /**
     * Returns, for each side of the bounding rectangle, whether a free area is placed on that side.
     */
    private boolean[] getBlockedSides(IComponent e, Point[] pts)
    {
        Vector3d normal = new Vector3d();
        // Four slots are fixed, so pts is expected to be a four-corner rectangle.
        boolean[] flags = new boolean[4];
        int count = 0;
        // Each side is probed with a full-length strip 500 deep to see what lies beside it.
        double probeDepth = 500d;
        RequirementViolation[] viols = new RequirementViolation[4];
        Area[] areas = new Area[4];
        for (int i = 0; i < pts.length; i++)
        {
            Point r1 = pts[i];
            Point r2 = pts[(i + 1) % pts.length];
            normal.sub(r2, r1);
            normal.set(normal.y, -normal.x, 0);
            normal.normalize();
            areas[i] = LayoutPlugin.polygonToArea(getRectangleFootprint(r1, r2, r1.distance(r2), probeDepth, 0, normal));
            // check comes from the base class; a null result means nothing violated that side.
            viols[i] = check(e, areas[i]);
        }
        int pass = 0;
        Collection<IComponent> checkedComps = new ArrayList<>();
        Set<SWall> wallSet = new HashSet<>();
        // Pass 0 flags sides that touch a wall. Pass 1 runs only if no wall was found, and then
        // flags sides that touch anything other than an opening, door or space.
        while (pass < 2) // Try second pass to see if any component other than wall returns a violation.
        {
            for (int i = 0; i < viols.length; i++)
            {
                if (viols[i] != null)
                {
                    checkedComps.clear();
                    viols[i].getViolatingComponents(checkedComps);
                    for (IComponent c : checkedComps)
                    {
                        boolean checked = false;
                        if (pass == 0)
                        {
                            // Only the first wall found per side is recorded, and at most one flag
                            // is set per side because of the break.
                            if (c instanceof SWall)
                            {
                                checked = true;
                                wallSet.add((SWall) c);
                            }
                        }
                        else
                        {
                            // Openings, doors and spaces do not block a side.
                            if (!(c instanceof SOpening) && !(c instanceof SDoor) && !(c instanceof SSpace))
                            {
                                checked = true;
                            }
                        }
                        if (checked)
                        {
                            flags[i] = true;
                            count++;
                            break;
                        }
                    }
                }
            }
            if (count > 0)
            {
                // Narrowing only applies to wall hits; if pass 1 found several non-wall blockers,
                // they are all kept.
                if (pass == 0 && count > 1)
                {
                    count = narrowBlockedSides(e, pts, flags, count, wallSet, areas, viols);
                }
                break;
            }
            pass++;
        }
        // The count selects the result. One blocked side gives the opposite side only. Two or
        // three give the unblocked sides. None or four give all four sides.
        switch (count)
        {
            case 1:
            {
                boolean[] freeSides = new boolean[4];
                // Use the side opposite the first blocked side.
                for (int i = 0; i < 4; i++)
                {
                    if (flags[i])
                    {
                        // For example, side 0 blocked gives a free area only on side 2.
                        freeSides[(i + 2) % 4] = true;
                        break;
                    }
                }
                return freeSides;
            }
            case 2:
            case 3:
            {
                boolean[] freeSides = new boolean[4];
                // Collects the unblocked sides.
                for (int i = 0; i < 4; i++)
                {
                    if (!flags[i])
                    {
                        freeSides[i] = true;
                    }
                }
                return freeSides;
            }
            default:
            {
                return new boolean[]
                { true, true, true, true };
            }
        }
    }

    /**
     * Narrows down the blocking sides to one or two so that the other sides can be left open for correct visualization.
     */
    private int narrowBlockedSides(IComponent e, Point[] pts, boolean[] flags, int count, Set<SWall> wallSet, Area[] areas,
            RequirementViolation[] viols)
    {
        // With a single wall the choice is made geometrically; with several walls, only the
        // nearest wall's sides are kept, then narrowed again.
        if (wallSet.size() == 1)
        {
            // freeWall ends up as the highest unflagged index, which matters only when exactly one
            // side is unflagged.
            int wallCount = 0;
            int freeWall = 0;
            for (int i = 0; i < 4; i++)
            {
                if (!flags[i])
                {
                    freeWall = i;
                }
                else
                {
                    wallCount++;
                }
            }

            // Three flagged sides: only the side opposite the free one stays flagged, so
            // getBlockedSides then places the area on the free side. For example, sides 0, 1 and 2
            // blocked with 3 free leave only side 1 flagged, and the area goes on side 3.
            if (wallCount == 3) // Three blocked sides: keep only the side opposite the free one.
            {
                for (int i = 0; i < 4; i++)
                {
                    flags[(i + 2) % 4] = i == freeWall;
                }
                return 1;
            }
            else if (wallCount == 2)
            {
                // Even and odd indices are opposite pairs (0/2 and 1/3); two flags in one pair
                // mean the wall sits on opposite sides.
                int wallCount0 = 0;
                int wallCount1 = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (i % 2 == 0)
                    {
                        if (flags[i])
                        {
                            wallCount0++;
                        }
                    }
                    else if ((i + 1) % 2 == 0)
                    {
                        if (flags[i])
                        {
                            wallCount1++;
                        }
                    }
                }
                // Opposite flags are kept as they are, so the two remaining sides become free;
                // adjacent flags fall through to the length match below.
                if (wallCount0 == 2 || wallCount1 == 2)
                {
                    // If opposing walls, keep up to two opposing walls.
                    return 2;
                }
            }

            // Also reached when all four sides are flagged by the same wall.
            ImmutableArea wallArea = LayoutPlugin.getArea(wallSet.iterator().next());
            double widthDiff = Double.MAX_VALUE;
            int candidate = -1;
            // Select the side whose length best matches a side of the wall part inside its probe area.
            for (int i = 0; i < 4; i++)
            {
                if (flags[i])
                {
                    double d1 = pts[i].distance(pts[(i + 1) % pts.length]);
                    Area violAreaOfComp = new Area(wallArea);
                    violAreaOfComp.intersect(areas[i]);

                    // The part of the wall inside each side's probe strip is reduced to its
                    // bounding rectangle, and both of its side lengths are compared with the
                    // component side's length.
                    Point[] footPrint = LayoutPlugin.getMinumumAreaBoundingRectangle(violAreaOfComp);
                    Point[] longerSeg = RotatingCalipers.getLongerBoundingBoxSegment(footPrint);
                    double longerSideLength = longerSeg[0].distance(longerSeg[1]);
                    Point[] shorterSeg = RotatingCalipers.getShorterBoundingBoxSegment(footPrint);
                    double shorterSideLength = shorterSeg[0].distance(shorterSeg[1]);
                    // The smallest mismatch wins. For a 1000 side facing a 1000 by 150 wall piece
                    // (mismatch 0) and a 600 side facing 500 by 150 (mismatch 100), side 0 is
                    // kept.
                    double e1 = Math.abs(longerSideLength - d1);
                    double e2 = Math.abs(shorterSideLength - d1);
                    if (e1 < widthDiff)
                    {
                        widthDiff = e1;
                        candidate = i;
                    }
                    if (e2 < widthDiff)
                    { 
                        widthDiff = e2;
                        candidate = i;
                    }
                }
            }
            // Exactly one side stays flagged, and 1 is returned to match.
            for (int i = 0; i < 4; i++)
            {
                flags[i] = i == candidate;
            }
            return 1;
        }
        else // keep the sides blocked by the wall closest to the component
        {
            // The nearest wall is found by the distance between the component's footprint polygon
            // and each wall's footprint copy.
            double minDistance = Double.MAX_VALUE;
            SWall mc = null;
            Point[] fp = LayoutPlugin.getFootprint(e);
            for (SWall w : wallSet)
            {
                LayoutPlugin.getFootprint(w);
                double distance = GeomUtils2D.polygonPolygonDistance(fp, LayoutPlugin.getFootprintCopy(w));
                if (distance < minDistance)
                {
                    minDistance = distance;
                    mc = w;
                }
            }
            List<IComponent> components = new ArrayList<>();
            int newCount = 0;
            for (int i = 0; i < 4; i++)
            {
                if (flags[i])
                {
                    components.clear();
                    viols[i].getViolatingComponents(components);
                    // A side stays flagged only if its violation lists the nearest wall.
                    if (components.contains(mc))
                    {
                        newCount++;
                        flags[i] = true;
                    }
                    else
                    {
                        flags[i] = false;
                    }
                }
            }
            // Recursing with only the nearest wall goes through the single-wall branch, so the
            // recursion ends after one more call.
            if (newCount > 1)
            {
                wallSet.clear();
                wallSet.add(mc);
                newCount = narrowBlockedSides(e, pts, flags, newCount, wallSet, areas, viols);
            }
            return newCount;
        }
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent e)
    {
        // Baselines mark the edges the free areas are measured from, with no sideways or away
        // offset applied.
        List<Point[]> baselines = new ArrayList<>();
        if (e instanceof SDoor || e instanceof SWindow || e instanceof SOpening)
        {
            SEntity en = (SEntity) e;
            Optional<Vector3d> opt = getOpeningDirection(en);
            if (opt.isPresent())
            {
                Vector3d dir = opt.get();
                baselines.add(ConstructionUtils.getDoorCornerPoints(en, dir));
                if (rule.rpCheckBothSides.getBooleanValue())
                {
                    dir.negate();
                    baselines.add(ConstructionUtils.getDoorCornerPoints(en, dir));
                }
            }
        }
        else
        {
            // Side selection repeats getBlockedSides, so baselines line up with the rectangles
            // from getFreeAreas when the offsets are zero.
            Point[] points = LayoutPlugin.getMinumumAreaBoundingRectangle(LayoutPlugin.getArea(e));
            boolean[] flags = getBlockedSides(e, points);

            for (int i = 0; i < points.length; i++)
            {
                if (flags[i])
                {
                    // Each baseline runs from the side's end corner back to its start corner.
                    baselines.add(new Point[]
                    { points[(i + 1) % points.length], points[i] });
                }
            }
        }
        return baselines.toArray(new Point[baselines.size()][]);
    }

    @Override
    public boolean isViolatingComponent(IComponent e, IComponent otherComponent)
    {
        // A component that e belongs to through SDecomposes relations, followed with the depth
        // limit set to Integer.MAX_VALUE, never counts as blocking.
        if (((Item) otherComponent).getRelated(SDecomposes.class, true, Item.class, Integer.MAX_VALUE).contains(e))
        {
            return false;
        }

        // Spaces, openings, sites and anything the rule's allowed-components filter accepts never
        // block.
        if (otherComponent instanceof SSpace || otherComponent instanceof SOpening || otherComponent instanceof SSite
                || rule.rpAllowedComponentsFilter.getFilter().accept((Entity) otherComponent))
        {
            return false;
        }
        else if (otherComponent instanceof SWall)
        {
            // Exemption filter fails because we need to search via opening
            SortedSet<Entity> voidsset = (SortedSet<Entity>) (SortedSet) ((Entity) otherComponent)
                    .getRelated(SVoids.class, false);
            // A wall is exempt when one of its voiding openings is filled by e, so a door does not
            // conflict with its own host wall.
            for (Entity void1 : voidsset)
            {
                if (void1.getRelated(SFills.class, false).contains(e))
                {
                    return false;
                }
            }
        }
        else if (e instanceof SOpening) // Exemption must also exist in other direction
        {
            // For an opening, the element filling it and the element it voids are both exempt.
            SOpening opening = (SOpening) e;
            // Exemption filter fails because we need to search via opening
            if (opening.getRelated(SFills.class, false).contains(otherComponent))
            {
                return false;
            }

            if (opening.getRelated(SVoids.class).contains(otherComponent))
            {
                return false;
            }
        }
        // Anything not exempted above blocks only if it has no SDecomposes relations in this
        // direction.
        return ((Item) otherComponent).getRelated(SDecomposes.class, false).isEmpty();
    }

    public Area getIntersectionArea(IComponent e, IComponent otherComponent, Area area)
    {
        Area intersection;
        // An empty requirement area short-circuits to an empty result without reading the other
        // component's area.
        if (!area.isEmpty())
        {
            intersection = LayoutPlugin.getAreaCopy(otherComponent);
            intersection.intersect(area);
            // For walls, the area of their openings between e's toleranced bottom and top
            // elevations is removed, using twice the bottom tolerance, so a doorway in the wall is
            // not counted as an obstruction.
            if (otherComponent instanceof SWall && !intersection.isEmpty())
            {
                // Openings of the wall are not part of the intersection
                intersection.subtract(AccessibilityPlugin.getOpeningsArea(otherComponent,
                        getGlobalBottomElevationWithTolerance(e), getGlobalTopElevationWithTolerance(e),
                        getBottomTolerance() * 2d, true));
            }
        }
        else
        {
            intersection = new Area();
        }
        return intersection;
    }

    @Override
    public double getBottomTolerance()
    {
        // The height tolerance doubles as the bottom tolerance used in elevation checks.
        return rule.rpFreeAreaHeightTolerance.getDoubleValue();
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent e)
    {
        // All free rectangles, including any back-side one, are merged into one area using the
        // current translation fields.
        Area area = new Area();
        for (Area a : getFreeAreas(e, getCurrentSidewaysTranslation(), getCurrentAwayFromComponentTranslation()))
        {
            area.add(a);
        }
        return new ImmutableArea(area);
    }

    @Override
    protected String createViolationDescription(IComponent c)
    {
        return "";
    }

    int computeViolationHash(IComponent c, ViolatingComponent[] comps)
    {
        GEntity geometry = ((SEntity) c).getGeometry();
        TransformationMatrix mat = geometry != null
                ? geometry.getGlobalTransformation()
                : ((SEntity) c).getGlobalTransformation();
        if (mat == null)
        {
            mat = new TransformationMatrix();
        }
        mat.invert();

        // The footprint is recomputed with the current translations, so the hash changes when the
        // offsets change.
        ImmutableArea area = getRequirementFootPrint(c);

        // Each violating component contributes the hash of its overlap with the footprint.
        int[] hashCodes = new int[comps.length];
        for (int i = 0; i < comps.length; i++)
        {
            Area intersection = LayoutPlugin.getAreaCopy(comps[i].getComponent());
            intersection.intersect(area);
            hashCodes[i] = LayoutPlugin.getHashCode(intersection);
        }
        // Sorting makes the result independent of the order of the violating components.
        Arrays.sort(hashCodes);

        return Arrays.hashCode(hashCodes);
    }

    double getDistanceToComponent(IComponent c, ViolatingComponent vc)
    {
        // Overlapping footprints count as distance 0; otherwise the polygon-to-polygon distance is
        // used.
        Point[] fp1 = LayoutPlugin.getFootprint(c);
        Point[] fp2 = LayoutPlugin.getFootprint(vc.getComponent());
        Area a1 = LayoutPlugin.polygonToArea(fp1);
        a1.intersect(LayoutPlugin.polygonToArea(fp2));
        if (!a1.isEmpty())
        {
            return 0;
        }
        else
        {
            return GeomUtils2D.polygonPolygonDistance(fp1, fp2);
        }
    }

    private static Point[] translatePoints(Point[] src, Vector3d mainAxis, double sideways, double away)
    {
        // A new array of new points is returned, and src is left unchanged.
        Point[] res = new Point[src.length];
        // The side axis is the main axis turned 90 degrees counterclockwise in the plane, (x, y)
        // to (-y, x).
        Vector3d sideAxis = new Vector3d(-mainAxis.getY(), mainAxis.getX(), mainAxis.getZ());
        for (int i = 0; i < src.length; i++)
        {
            Point p1 = src[i];
            Point p2 = new Point();
            // For main axis (1, 0), sideways 100 and away 50, each point moves by (50, 100); z is
            // kept.
            double offsetSide = sideAxis.getX() * sideways + mainAxis.getX() * away;
            double offsetAway = sideAxis.getY() * sideways + mainAxis.getY() * away;
            p2.setX(p1.getX() + offsetSide);
            p2.setY(p1.getY() + offsetAway);
            p2.setZ(p1.getZ());
            res[i] = p2;
        }
        return res;
    }

    /**
     * Read by getRequirementFootPrint, so set this before asking for a footprint or a violation
     * hash.
     */
    public double getCurrentSidewaysTranslation()
    {
        return currentSidewaysTranslation;
    }

    public void setCurrentSidewaysTranslation(double currentSidewaysTranslation)
    {
        this.currentSidewaysTranslation = currentSidewaysTranslation;
    }

    public double getCurrentAwayFromComponentTranslation()
    {
        return currentAwayFromComponentTranslation;
    }

    /**
     * Like the sideways setter, this only changes the stored value; areas are not rebuilt until
     * the next footprint request.
     */
    public void setCurrentAwayFromComponentTranslation(double currentAwayFromComponentTranslation)
    {
        this.currentAwayFromComponentTranslation = currentAwayFromComponentTranslation;
    }

}
