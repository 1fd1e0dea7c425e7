package com.renlerex.smc.api.distance;

import com.renlerex.smc.api.intersection.DistanceCalculationMethodType;
import com.renlerex.smc.api.model.Entity;

/**
 * Measures distances between entities, in metres.
 */
public interface DistanceService
{
    /**
     * @return the minimum 3D distance between the entities
     */
    Distance getEntityDistance(Entity entity1, Entity entity2);

    Distance getEntityDistance(Entity entity1, Entity entity2, DistanceCalculationMethodType method);

    boolean distanceIsLessThan(Entity entity1, Entity entity2, double maxDistance);
}
