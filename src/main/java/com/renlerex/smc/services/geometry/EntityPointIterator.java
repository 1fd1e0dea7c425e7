/*
 * Chains point iterators for an entity and for every entity reached from it through SDecomposes in
 * the inverse direction, so callers see one stream of points. The constructor walks that relation
 * depth-first and keeps a ScenePointIterator for each entity that has points. Iteration then
 * drains these in order, moving to the next one when the current one runs out.
 */
package com.renlerex.smc.services.geometry;

import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates points of all scene model entities associated with a {@link Entity}.
 */
@ExtensionInterface
final class EntityPointIterator extends PointIterator
{
    private final List<PointIterator> iterators;

    /**
     * Index in iterators of the sub-iterator currently being read.
     */
    private int currentIndex = 0;

    /**
     * Sum of the sizes of the kept sub-iterators, fixed at construction.
     */
    private int totalSize = 0;

    EntityPointIterator(Entity entity)
    {
        iterators = new ArrayList<>();

        // A non-SEntity leaves the list empty, so hasNext is false and size is 0.
        if (entity instanceof SEntity)
        {
            addEntity((SEntity)entity);
        }
    }

    private void addEntity(SEntity entity)
    {
        // Process the entity.
        ScenePointIterator scenePointIterator = new ScenePointIterator(entity);
        // Entities without points are skipped, so every kept iterator starts non-empty.
        if (scenePointIterator.hasNext())
        {
            iterators.add(scenePointIterator);
            totalSize += scenePointIterator.size();
        }

        // Process related entities.
        Collection<SEntity> relatedEntities = entity.getRelated(SDecomposes.class,
            true /*aInverse*/, SEntity.class);

        for (SEntity relatedEntity : relatedEntities)
        {
            addEntity(relatedEntity);
        }
    }

    @Override
    public boolean hasNext()
    {
        boolean hasNext = false;

        if (currentIndex < iterators.size())
        {
            // Stays true while the current sub-iterator has points or a later one exists. Example:
            // with sub-iterators of 3 and 2 points, after the third point the first is drained,
            // but 0 + 1 < 2 keeps this true.
            hasNext = iterators.get(currentIndex).hasNext() ||
                (currentIndex + 1) < iterators.size();
        }

        return hasNext;
    }

    public MVector3d nextPoint()
    {
        MVector3d point;

        if (hasNext())
        {
            PointIterator currentIterator = iterators.get(currentIndex);
            if (currentIterator.hasNext())
            {
                point = currentIterator.next();
            }
            else
            {
                // The current sub-iterator is drained, so the cursor moves one step and reads the
                // next sub-iterator's first point.
                currentIndex++;
                point = iterators.get(currentIndex).next();
            }
        }
        else
        {
            throw new NoSuchElementException();
        }

        return point;
    }

    @Override
    public void reset()
    {
        // Resets every sub-iterator, not just those already read, so the whole chain replays from
        // the first point.
        currentIndex = 0;
        iterators.forEach(iterator -> iterator.reset());
    }

    public int size()
    {
        return totalSize;
    }

    @Override
    public MVector3d next()
    {
        return nextPoint();
    }
}
