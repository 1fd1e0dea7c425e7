package com.renlerex.constraints.construction;

import java.io.Serializable;

/**
 * This class encapsulates a set of requirements for the distance between a source object
 * and a space of certain characteristics.
 *
 */
class DistanceRequirement
    implements Serializable
{
    /**
     * Kept fixed so stored requirements stay readable; changing it makes older serialized
     * instances fail to load. Deserialization does not run the initializers below, so a field
     * missing from an older stream gets false, 0.0 or null rather than these values.
     */
    static final long serialVersionUID = -4649010738519177376L;

    // Does the source object require direct access from the space?
    boolean directAccessRequired = false;

    // Is the maximum travel distance between the source object and the space required?
    boolean maxDistanceRequired = false;

    // The maximum travel distance between the source object and the space
    double maxDistance = 5000.0;

    // Is the minimum travel distance between the source object and the space required?
    boolean minDistanceRequired = false;

    // The minimum travel distance between the source object and the space
    double minDistance = 5000.0;

    // Should the direct distance or the travel distance be checked?
    // false = calculate the travel distance, true = calculate the direct distance
    boolean directDistance = false;

    // Is a route required?
    boolean route = false;

    // A space in the same storey as the source object or in a different storey?
    boolean isSameStorey = true;

    // The characteristics of the space that this requirement is applicable to
    String spaceType = "";
    String spaceName = "";
    String spaceNumber = "";

    /**
     *  Instances are not created through this constructor.
     */
    private DistanceRequirement()
    {
    }
}
