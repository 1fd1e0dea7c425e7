package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;
import java.util.Optional;
import java.util.SortedSet;

/**
 * Represents a wall enclosure.
 *
 */
@ExtensionInterface
public class SWallEnclosure extends SEntity
{

    /**
     * The Serializable class version number
     */
    static final long serialVersionUID = -3053578259989387373L;

    /**
     * Created on the first call to getWallEnclosureComparator and then shared by every caller.
     */
    private static Comparator wallEnclosureComparator = null;

    /**
     * Disables instantiation from outside.
     */
    private SWallEnclosure()
    {
        // do nothing
    }

    /**
     * Returns a comparator that compares object as follows: The object with lower storey number is first, in case of no
     * storey then toString result of the object is considered.
     *
     * @return The wall enclosure comparator.
     */
    public static Comparator getWallEnclosureComparator()
    {
        // Built lazily once; every later call returns the same instance.
        if (wallEnclosureComparator == null) {
            wallEnclosureComparator = new Comparator()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    // Storey order applies only when both objects are wall enclosures with a
                    // storey each; every other pair falls back to toString order.
                    if (o1 instanceof SWallEnclosure && o2 instanceof SWallEnclosure) {

                        Optional<Integer> storeyIntNumber1 = findStoreyNumber((SWallEnclosure) o1);
                        Optional<Integer> storeyIntNumber2 = findStoreyNumber((SWallEnclosure) o2);
                        if (storeyIntNumber1.isPresent() && storeyIntNumber2.isPresent()) {
                            // Ascending storey number, e.g. storeys 1 and 3 give -2, so the
                            // enclosure on storey 1 sorts first. Equal storeys return 0 without
                            // consulting toString.
                            return storeyIntNumber1.get() - storeyIntNumber2.get();
                        }
                    }
                    return o1.toString().compareTo(o2.toString());
                }

                private Optional<Integer> findStoreyNumber(SWallEnclosure wallEnclosure)
                {
                    // Only the first storey in the sorted set of storeys related through SContains
                    // is used; none yields empty.
                    SortedSet buildingStoreys = wallEnclosure.getRelated(SContains.class, false, SBuildingStorey.class);
                    if (!buildingStoreys.isEmpty()) {
                        SBuildingStorey storey = (SBuildingStorey) buildingStoreys.first();
                        return Optional.of(storey.number.getIntValue());
                    } else {
                        return Optional.empty();
                    }
                }
            };
        }

        return wallEnclosureComparator;
    }
}
