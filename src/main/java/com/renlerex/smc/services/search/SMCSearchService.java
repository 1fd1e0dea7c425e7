package com.renlerex.smc.services.search;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MRay3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.core.util.filters.AcceptAllFilter;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.filter.EntityAndFilter;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.filter.EntityTypeFilter;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.search.SearchService;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An SMC service that can be used to search entities based on a location/bounding box.
 * Accessible with {@link SMC#getService(java.lang.Class) smc.getService(SearchService.class)}.
 */
@ExtensionInterface
public final class SMCSearchService extends AbstractSMCService implements SearchService
{
    /**
     * The search tree and scene model work in millimetres, while callers pass and receive metres.
     * Every method below converts positions and distances on the way in, and bounds on the way
     * out.
     */
    public SMCSearchService(SMC smc)
    {
        super(smc);
    }

    /**
     * Gets the entity's bounding box in global coordinate system.
     *
     * @param entity entity to use
     * @return the bounding box or null if the entity is not found from the search tree
     */
    @Override
    public MAABB3d getBounds(Entity entity)
    {
        // Stays null when the entity is not a component or the search tree has no bounds for it.
        MAABB3d bounds = null;
        if (entity instanceof IComponent)
        {
            IComponent component = (IComponent) entity;
            Point lowerLeft = new Point();
            Point upperRight = new Point();
            // getBounds fills the two points and returns whether the component was found. The
            // points hold usable values only when it returns true.
            if (ModelSearchTreePlugin.getInstance().getBounds(component, lowerLeft, upperRight))
            {
                // Tree bounds are in millimetres and are scaled to metres, so a coordinate of 2500
                // becomes 2.5.
                double unitScale = Converter.MM_TO_M.getCoefficient();
                lowerLeft.scale(unitScale);
                upperRight.scale(unitScale);
                bounds = MAABB3d.create(
                    MVector3d.create(lowerLeft.getX(), lowerLeft.getY(), lowerLeft.getZ()),
                    MVector3d.create(upperRight.getX(), upperRight.getY(), upperRight.getZ()));
            }
        }
        return bounds;
    }

    /**
     * Searches for entities that are close to the given entity's bounding box by the given distance.
     *
     * @param entity entity to search near to
     * @param minDistance minimum distance
     * @param maxDistance maximum distance
     * @return collection of the close entities
     */
    public Collection<Entity> searchWithEntityBounds(Entity entity, double minDistance, double maxDistance)
    {
        Collection<Entity> elementVector = new ArrayList<>();
        // A non-component gives an empty, mutable list.
        if (entity instanceof IComponent)
        {
            // Distances are converted from metres to millimetres, so 0.5 becomes 500.
            double minDistanceMM = Converter.M_TO_MM.convert(minDistance);
            double maxDistanceMM = Converter.M_TO_MM.convert(maxDistance);

            IComponent component = (IComponent) entity;
            IComponent[] elements = ModelSearchTreePlugin.getInstance().
                search(component, minDistanceMM, maxDistanceMM);
            // The tree returns an array, and its elements are copied into the result list so the
            // caller gets a resizable collection.
            elementVector.addAll(Arrays.asList(elements));
        }

        return elementVector;
    }

    /**
     * Searches for entities that touch the given entity's bounding box using the given filter.
     *
     * @param entity entity to search near to
     * @param filter filter to use
     * @return collection of the close entities
     */
    public Collection<Entity> searchWithEntityBounds(Entity entity, EntityFilter filter)
    {
        List<Entity> entityVector = new ArrayList<>();
        if (entity instanceof IComponent)
        {
            IComponent component = (IComponent) entity;
            List entities = new ArrayList<>();
            // Zero minimum and maximum distances limit the search to entities touching the
            // component's bounds.
            ModelSearchTreePlugin.getInstance().search(component, filter,  0.0,  0.0, entities);
            return entities;
        }

        return entityVector;
    }

    /**
     * Searches for entities that touch the given entity's bounding box using the given filter.
     * Only Entities of given type are included.
     *
     * @param entity entity to search near to
     * @param filter filter to use
     * @param separationType type of the entities to include
     * @return collection of the close entities
     */
    public <T extends Entity> Collection<T> searchWithEntityBounds(Entity entity,
                                                                             EntityFilter filter,
                                                                             Class<T> separationType)
    {
        List<T> instancesOnly = new ArrayList<>();
        if (entity instanceof IComponent)
        {
            // The type filter is combined with the caller's filter by AND, so an entity must pass
            // both. Elements of the raw result list are of type T only because of this filter.
            EntityFilter typeFilter = EntityTypeFilter.create(separationType);
            EntityFilter combined = new EntityAndFilter(filter, typeFilter);
            IComponent component = (IComponent) entity;
            List entities = new ArrayList<>();
            ModelSearchTreePlugin.getInstance().search(component, combined,  0.0,  0.0, entities);
            return entities;
        }

        return instancesOnly;
    }

    /**
     * Searches for entities that are close to the given entity's bounding box by the given distance
     * using the given filter.
     *
     * @param entity entity to search near to
     * @param filter filter to use
     * @param minDistance minimum distance
     * @param maxDistance maximum distance
     * @return collection of the close entities
     */
    public Collection<Entity> searchWithEntityBounds(Entity entity,
                                                                EntityFilter filter,
                                                                double minDistance,
                                                                double maxDistance)
    {
        // A non-component gives an immutable empty list here. The overloads above return a mutable
        // ArrayList in that case.
        if (entity instanceof IComponent)
        {
            IComponent component = (IComponent) entity;
            List instances = new ArrayList<>();
            double minDistanceMM = Converter.M_TO_MM.convert(minDistance);
            double maxDistanceMM = Converter.M_TO_MM.convert(maxDistance);
            ModelSearchTreePlugin.getInstance().search(component, filter, minDistanceMM, maxDistanceMM, instances);
            return instances;
        }
        return Collections.emptyList();
    }

    /**
     * Searches for entities that are close to the given entity's bounding box by the given distance
     * using the given filter. Only Entities of given type are included.
     *
     * @param entity entity to search near to
     * @param filter filter to use
     * @param separationType type of the entities to include
     * @param minDistance min distance
     * @param maxDistance max distance
     * @return collection of the close entities
     */
    public <T extends Entity> Collection<T> searchWithEntityBounds(Entity entity,
                                                                             EntityFilter filter,
                                                                             Class<T> separationType,
                                                                             double minDistance,
                                                                             double maxDistance)
    {
        if (entity instanceof IComponent)
        {
            IComponent component = (IComponent) entity;
            List instances = new ArrayList<>();

            // Distances are converted from metres to millimetres before they reach the tree.
            double minDistanceMM = Converter.M_TO_MM.convert(minDistance);
            double maxDistanceMM = Converter.M_TO_MM.convert(maxDistance);

            EntityFilter typeFilter = EntityTypeFilter.create(separationType);

            EntityFilter combined = new EntityAndFilter(filter, typeFilter);
            ModelSearchTreePlugin.getInstance().search(component, combined,  minDistanceMM,  maxDistanceMM, instances);
            return instances;
        }
        return Collections.emptyList();
    }

    /**
     * Searches for entities that are in the given AABB3d.
     *
     * @param box AABB3d used in search
     * @return collection of box Entities
     */
    public Collection<Entity> searchWithBox(AABB3d box)
    {
        // The box corners are in metres and are scaled to millimetres before the tree is queried.
        // A corner at 1.2 becomes 1200.
        Point lowerLeft = new Point(box.getLowerBound());
        Point upperRight = new Point(box.getUpperBound());

        double unitScale = Converter.M_TO_MM.getCoefficient();
        lowerLeft.scale(unitScale);
        upperRight.scale(unitScale);

        // A distance of 0.0 limits the result to components within the box.
        IComponent[] instances = ModelSearchTreePlugin.getInstance().search(lowerLeft, upperRight, 0.0);
        // The array is copied into an ArrayList so the caller can modify the result.
        return new ArrayList<>(Arrays.asList(instances));

    }

    /**
     * Searches for entities that are in the given AABB3d using the
     * given filter.
     *
     * @param box AABB3d used in search
     * @param filter filter to use
     * @return collection of box Entities
     */
    public Collection<Entity> searchWithBox(AABB3d box, EntityFilter filter)
    {
        Point lowerLeft = new Point(box.getLowerBound());
        Point upperRight = new Point(box.getUpperBound());

        double unitScale = Converter.M_TO_MM.getCoefficient();
        lowerLeft.scale(unitScale);
        upperRight.scale(unitScale);

        List instances = new ArrayList<>();

        ModelSearchTreePlugin.getInstance().search(lowerLeft, upperRight, filter, 0.0, 0.0, instances);
        return instances;
    }

    /**
     * Searches for entities that are in or close to the given AABB3d using the
     * given filter.
     *
     * @param box AABB3d used in search
     * @param filter filter to use
     * @param minDistance minimum distance
     * @param maxDistance maximum distance
     * @return collection of box Entities
     */
    public Collection<Entity> searchWithBox(AABB3d box,
                                                           EntityFilter filter, double minDistance, double maxDistance)
    {
        Point lowerLeft = new Point(box.getLowerBound());
        Point upperRight = new Point(box.getUpperBound());

        double unitScale = Converter.M_TO_MM.getCoefficient();
        lowerLeft.scale(unitScale);
        upperRight.scale(unitScale);

        double minDistanceMM = Converter.M_TO_MM.convert(minDistance);
        double maxDistanceMM = Converter.M_TO_MM.convert(maxDistance);

        List instances = new ArrayList<>();
        ModelSearchTreePlugin.getInstance().search(lowerLeft, upperRight, filter, minDistanceMM, maxDistanceMM, instances);
        return instances;
    }

    /**
     * Searches for entities that are in or close to the given AABB3d.
     *
     * @param box AABB3d used in search
     * @param minDistance minimum distance
     * @param maxDistance maximum distance
     * @return collection of box Entities
     */
    public Collection<Entity> searchWithBox(AABB3d box, double minDistance, double maxDistance)
    {
        // With no filter given, an accept-all filter lets this overload use the filtered tree
        // search.
        AcceptAllFilter filter = new AcceptAllFilter();
        List instances = new ArrayList<>();

        Point lowerLeft = new Point(box.getLowerBound());
        Point upperRight = new Point(box.getUpperBound());

        double unitScale = Converter.M_TO_MM.getCoefficient();
        lowerLeft.scale(unitScale);
        upperRight.scale(unitScale);

        double minDistanceMM = Converter.M_TO_MM.convert(minDistance);
        double maxDistanceMM = Converter.M_TO_MM.convert(maxDistance);

        ModelSearchTreePlugin.getInstance().search(lowerLeft, upperRight, filter, minDistanceMM, maxDistanceMM, instances);
        // The filled list is copied, so the caller does not share the list the tree wrote into.
        return new ArrayList<Entity>(instances);
    }

    /**
     * Searches for components whose bounding boxes are crossed by the line defined by the input
     * line3d.
     *
     * @param line3d the line segment that defines the search location.
     * @return components that are close to the input line3d.
     */
    public Collection<Entity> searchWithLine(Line3d line3d)
    {
        // Without a filter, every entity crossed by the line is accepted.
        return searchWithLine(line3d, EntityFilter.ACCEPT_ALL);
    }

    public Collection<Entity> searchWithLine(Line3d line, EntityFilter filter)
    {
        return searchSceneWithLine(line, filter);
    }

    /**
     * Searches for components whose bounding boxes are crossed by the ray defined by the input
     * ray3d.
     *
     * @param ray3d the ray that defines the search location.
     * @return components that are close to the input ray3d.
     */
    public Collection<Entity> searchWithRay(Ray3d ray3d)
    {
        return searchWithRay(ray3d, EntityFilter.ACCEPT_ALL);
    }

    public Collection<Entity> searchWithRay(Ray3d ray, EntityFilter filter)
    {
        return searchSceneWithRay(ray, filter);
    }

    private Collection<Entity> searchSceneWithRay(Ray3d ray3d, EntityFilter filter)
    {
        // Only the origin is converted to millimetres. The direction is a direction, not a
        // position, so it is passed on unscaled.
        MRay3d modelRay = MRay3d.create(Converter.M_TO_MM.convert(ray3d.getOrigin()),
                                        ray3d.getDirection());

        List<IComponent> entityList = new ArrayList<>();
        // Ray and line searches go through the scene model, not the model search tree used by the
        // box and entity searches.
        Java3dPlugin.getInstance().getSceneModel().searchRay(modelRay, filter, entityList);
        return new ArrayList<>(entityList);
    }

    private Collection<Entity> searchSceneWithLine(Line3d line, EntityFilter filter)
    {
        // Both endpoints are converted to millimetres, so the segment keeps its shape at model
        // scale.
        MLine3d modelLine = MLine3d.create(Converter.M_TO_MM.convert(line.getFirstPoint()),
                                           Converter.M_TO_MM.convert(line.getSecondPoint()));

        List<IComponent> entityList = new ArrayList<>();
        Java3dPlugin.getInstance().getSceneModel().searchLine(modelLine, filter, entityList);
        // A copy is returned, so the caller does not share the list the scene model filled.
        return new ArrayList<>(entityList);
    }
}
