/*
 * Wraps one entity's layout footprint and computes its 2D shapes on demand: each getter builds its
 * value on first call and caches it in a field. The simple footprint from LayoutPlugin is the base
 * for the convex hull, the axis-aligned box, the minimum-area rectangle and the single bounded
 * area. The area, the holes and the door polygon come from separate LayoutPlugin or
 * FootprintFactory calls. Points pass through Converter.MM_TO_M before polygons are built, and the
 * footprint, area and hole getters cast the entity to IComponent.
 */
package com.renlerex.smc.services.footprints;

import com.renlerex.geometry.algorithms.ConvexHull;
import com.renlerex.geometry.impl.algorithms.RotatingCalipers;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Rectangle2d;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.footprints.FootprintContainer;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implmenetation of {@link FootprintContainer} that is a thin wrapping to renlerex specific objects.
 */
@ExtensionInterface
public final class SMCFootprintContainer implements FootprintContainer
{
    /**
     * The cached fields below stay null until their getter first runs, and nothing clears them
     * afterwards.
     */
    private Area area = null;

    private Polygon2d convexHull = null;

    private Polygon2d simpleFootprint = null;

    private Collection<Polygon2d> boundedAreaHoles = null;

    private Matrix4d transformation = null;

    private AABB2d axisAlignedBoundingRectangle = null;

    private Rectangle2d minAreaBoundRectangle = null;

    private Polygon2d doorPolygon = null;

    private final Entity entity;

    /**
     * Chooses the footprint source in getSimpleFootprint: the actual door/window footprint when
     * true, the ordinary footprint otherwise.
     */
    private final boolean doorWindow;

    /**
     * Create inner footprint container from a sentity
     *
     * @param entity
     *            the entity to create containers from
     * @param doorWindow
     *            if true actual door/window footprint is returned
     * @return container with lazy initialization that is created from an entity
     */
    public static SMCFootprintContainer create(final Entity entity, final boolean doorWindow)
    {
        return new SMCFootprintContainer(entity, doorWindow);
    }

    /**
     * A helper to create a 2D vector list in meters from a point array.
     *
     * @param points
     *            the point array to create list from
     * @return the list that contains the geometry of the points in correct order
     */
    private static List<MVector2d> convertPoints(Point[] points)
    {
        // Each Point is reduced to a 2D vector and then passed through MM_TO_M; the list keeps the
        // input order.
        return Stream.of(points)
                .map(point -> Converter.MM_TO_M.convert(point.to2dVector()))
                .collect(Collectors.toList());
    }

    private SMCFootprintContainer(Entity entity, boolean doorWindow)
    {
        this.entity = entity;
        this.doorWindow = doorWindow;
    }

    public Polygon2d getSimpleFootprint()
    {
        if (simpleFootprint == null)
        {
            // Every shape derived from the footprint goes through here, so all of them reflect the
            // same doorWindow choice.
            simpleFootprint = Polygon2d.create(convertPoints(
                    doorWindow ?
                        LayoutPlugin.getActualDoorWindowFootprint((IComponent)entity) :
                        LayoutPlugin.getFootprint((IComponent)entity)));
        }
        return simpleFootprint;
    }

    /**
     * Return the Area for this container. Creates the area if it does not currently exist.
     *
     * @return the footprint area object for this container.
     */
    Area getArea()
    {
        if (area == null)
        {
            // The layout area is scaled by the MM_TO_M coefficient as a whole, which puts it in
            // the same units as the converted polygon points.
            MArea area = MArea.create(LayoutPlugin.getArea((IComponent)entity));
            area.scale(Converter.MM_TO_M.getCoefficient());

            this.area = area;
        }
        return area;
    }

    public Polygon2d getConvexHull()
    {
        if (convexHull == null)
        {
            // Built from the simple footprint's vertices, so the first call also triggers that
            // footprint's lazy creation.
            convexHull = Polygon2d.create(
                ConvexHull.INSTANCE.convexHull(getSimpleFootprint().getVertices()));
        }
        return convexHull;
    }

    public Matrix4d getTransformation()
    {
        if (transformation == null)
        {
            // Built once with MMatrix4d.create() and not derived from the entity.
            transformation = MMatrix4d.create();
        }
        return transformation;
    }

    public AABB2d getAxisAlignedBoundingRectangle()
    {
        if (axisAlignedBoundingRectangle == null)
        {
            axisAlignedBoundingRectangle = MAABB2d.create(getSimpleFootprint().getVertices());
        }
        return axisAlignedBoundingRectangle;
    }

    public Rectangle2d getMinAreaBoundRectangle()
    {
        if (minAreaBoundRectangle == null)
        {
            // RotatingCalipers returns the rectangle's corners as an array, which is wrapped in a
            // list for Rectangle2d.create.
            minAreaBoundRectangle = Rectangle2d.create(
                Arrays.asList(RotatingCalipers.minimumAreaRectangle(
                    getSimpleFootprint().getVertices())));
        }
        return minAreaBoundRectangle;
    }

    /**
     * The container models exactly one bounded area, whose outer bound is the simple footprint;
     * the index arguments of the two methods below are not read.
     */
    public int getNumBoundedAreas()
    {
        return 1;
    }

    public Polygon2d getBoundedAreaOuterBound(int boundedAreaIndex)
    {
        return getSimpleFootprint();
    }

    public Collection<Polygon2d> getBoundedAreaHoles(int boundedAreaIndex)
    {
        if (boundedAreaHoles == null)
        {
            // One hole collection is cached for all indices; an entity with no holes yields an
            // empty collection rather than null.
            boundedAreaHoles = new ArrayList<>();

            Point[][] holes = LayoutPlugin.getFootprintHoles((IComponent)entity);
            for (int i = 0; i < holes.length; i++)
            {
                boundedAreaHoles.add(Polygon2d.create(convertPoints(holes[i])));
            }
        }
        return boundedAreaHoles;
    }

    public Optional<Polygon2d> getDoorPolygon()
    {
        // Only SDoor entities get a door polygon. For other entities, and when the door yields no
        // points, the result is an empty Optional and the field stays null, so the lookup repeats
        // on the next call.
        if (doorPolygon == null && entity instanceof SDoor)
        {
            SDoor door = (SDoor)entity;
            DoorOperationType type = door.operation.getValue();

            // Swing-panel and revolving doors get a polygon from
            // FootprintFactory.createDoorPolygon; any other operation type falls back to the
            // door's plain layout footprint.
            boolean isSwingPanelDoor = type.isSwingPanel() || DoorOperationType.REVOLVING.equals(type);

            Point[] pts = isSwingPanelDoor ?
                    FootprintFactory.createDoorPolygon(door) :
                    LayoutPlugin.getFootprint(door);

            doorPolygon = pts != null ? Polygon2d.create(convertPoints(pts)) : null;
        }
        return Optional.ofNullable(doorPolygon);
    }

    public boolean isValid()
    {
        // Valid means the simple footprint has at least one vertex; calling this builds the
        // footprint if it is not cached yet.
        return getSimpleFootprint().getVertexCount() > 0;
    }
}
