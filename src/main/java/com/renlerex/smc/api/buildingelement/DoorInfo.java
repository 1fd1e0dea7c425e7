/*
 * Read-only view of a door: a reference direction vector, overall width and height, and one
 * operation type from the nested enum.
 */
package com.renlerex.smc.api.buildingelement;

import com.renlerex.geometry.linearalgebra.Vector3d;

/**
 * Door dimensions (in metres), direction and operation type.
 */
public interface DoorInfo
{
    /**
     * How a door opens.
     */
    enum OperationType
    {
        SINGLE_SWING_LEFT,
        SINGLE_SWING_RIGHT,
        DOUBLE_DOOR_SINGLE_SWING,
        DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_LEFT,
        DOUBLE_DOOR_SINGLE_SWING_OPPOSITE_RIGHT,
        DOUBLE_SWING_LEFT,
        DOUBLE_SWING_RIGHT,
        DOUBLE_DOOR_DOUBLE_SWING,
        SLIDING_TO_LEFT,
        SLIDING_TO_RIGHT,
        DOUBLE_DOOR_SLIDING,
        FOLDING_TO_LEFT,
        FOLDING_TO_RIGHT,
        DOUBLE_DOOR_FOLDING,
        REVOLVING,
        ROLLINGUP,
        /**
         * USERDEFINED and UNDEFINED are separate constants, so code that switches on the type must
         * handle both besides the named swing, sliding, folding and other kinds.
         */
        USERDEFINED,
        UNDEFINED
    }

    Vector3d getReferenceDirection();

    double getOverallWidth();

    double getOverallHeight();

    OperationType getOperationType();
}
