/*
 * Orders entities by their minimum 3D distance to one fixed reference entity, nearest first. Each
 * distance comes from the ComponentDistancePlugin singleton, without door swing footprints or
 * contact points, so repeated comparisons reuse its cached pair results.
 */
package com.renlerex.saf.plugins.componentdistanceplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;

@ExtensionInterface
public class ComponentDistanceComparator<T extends SEntity>
    implements Comparator<T>
{
    private final SEntity referenceEntity;

    public ComponentDistanceComparator(SEntity referenceEntity)
    {
        this.referenceEntity = referenceEntity;
    }

    /**
     * An entity the plugin cannot measure gets -1 and therefore sorts before every measured one.
     */
    public int compare(T o1, T o2)
    {
        // The two distances are compared as doubles, so fractional differences keep their order.
        return Double.compare(ComponentDistancePlugin
            .getInstance()
            .getThreeDdistance(
                referenceEntity,
                o1,
                null,
                null,
                ComponentDistancePlugin.DistanceType.Minimum3D,
                false), ComponentDistancePlugin
            .getInstance()
            .getThreeDdistance(
                referenceEntity,
                o2,
                null,
                null,
                ComponentDistancePlugin.DistanceType.Minimum3D,
                false));
    }
}
