/*
 * Chains triangle iterators for an entity and the entities reached from it through SDecomposes in
 * the inverse direction, presenting them as one triangle stream. Construction builds a
 * SceneTriangleIterator for each entity, depth-first, and keeps only those with triangles.
 * SMCGeometryService reads the kept list through getIterators to build one solid per part.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.smc.api.model.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates triangles of all scene model entities associated with a {@link Entity}.
 */
final class EntityTriangleIterator extends TriangleIterator
{
    private final List<TriangleIterator> iterators;

    private int currentIndex = 0;

    /**
     * Sum of the kept sub-iterators' sizes, computed once during construction.
     */
    private int totalSize = 0;

    EntityTriangleIterator(Entity entity)
    {
        iterators = new ArrayList<>();

        if (entity instanceof SEntity)
        {
            addEntity((SEntity)entity);
        }
    }

    private void addEntity(SEntity entity)
    {
        // Process the entity.
        SceneTriangleIterator sceneTriangleIterator = new SceneTriangleIterator(entity);
        if (sceneTriangleIterator.hasNext())
        {
            iterators.add(sceneTriangleIterator);
            totalSize += sceneTriangleIterator.size();
        }

        // Process related entities.
        Collection<SEntity> relatedEntities = entity.getRelated(SDecomposes.class,
            true /*aInverse*/, SEntity.class);

        for (SEntity relatedEntity : relatedEntities)
        {
            addEntity(relatedEntity);
        }
    }

    /**
     * Returns the field itself, so advancing or resetting these iterators also moves this
     * iterator's underlying state.
     */
    List<TriangleIterator> getIterators()
    {
        return iterators;
    }

    @Override
    public boolean hasNext()
    {
        boolean hasNext = false;

        if (currentIndex < iterators.size())
        {
            // Looks only one sub-iterator ahead, which is enough because each kept iterator had
            // triangles when it was added.
            hasNext = iterators.get(currentIndex).hasNext() ||
                (currentIndex + 1) < iterators.size();
        }

        return hasNext;
    }

    @Override
    public void reset()
    {
        // Resets every sub-iterator so the chain can be replayed from the start.
        currentIndex = 0;
        iterators.forEach(iterator -> iterator.reset());
    }

    public int size()
    {
        return totalSize;
    }

    public MTriangle3d nextTriangle()
    {
        MTriangle3d result;

        // After advancing, this recurses, so it skips any number of drained sub-iterators and
        // throws NoSuchElementException only once the index passes the last one. Example: with
        // iterators of 2 and 1 triangles, the third call finds index 0 drained, moves to 1 and
        // returns its triangle; a fourth call moves to index 2 and throws.
        if (currentIndex < iterators.size())
        {
            TriangleIterator currentIterator = iterators.get(currentIndex);
            if (currentIterator.hasNext())
            {
                result = currentIterator.next();
            }
            else
            {
                currentIndex++;
                result = nextTriangle();
            }
        }
        else
        {
            throw new NoSuchElementException();
        }

        return result;
    }

    @Override
    public MTriangle3d next()
    {
        return nextTriangle();
    }
}
