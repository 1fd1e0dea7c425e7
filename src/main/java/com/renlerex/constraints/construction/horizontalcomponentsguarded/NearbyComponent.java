package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.renlerex.SEntity;

/**
 * A climbable object next to a barrier, with the height of its top above the horizontal
 * component.
 */
final class NearbyComponent
{
    private final SEntity component;
    private final double distance;

    NearbyComponent(SEntity component, double distance)
    {
        this.component = component;
        this.distance = distance;
    }

    SEntity getComponent()
    {
        return component;
    }

    /**
     * @return the height of the object's top above the horizontal component
     */
    double getDistance()
    {
        return distance;
    }
}
