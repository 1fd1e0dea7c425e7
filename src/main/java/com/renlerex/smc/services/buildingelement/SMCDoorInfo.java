/*
 * Presents an SDoor's direction, overall size and operation type through DoorInfo. It reads the
 * door's attributes on each call and converts sizes from millimetres to metres.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.smc.api.buildingelement.DoorInfo;
import com.renlerex.smc.services.units.Converter;

import java.util.Objects;

/**
 * Implementation of the {@link DoorInfo} interface.
 */
final class SMCDoorInfo implements DoorInfo
{
    /**
     * Never null, because the constructor enforces it.
     */
    private final SDoor door;

    /**
     * Creates a new instance of {@link DoorInfo}.
     *
     * @param door The {@link SDoor} object.
     */
    public SMCDoorInfo(SDoor door)
    {
        this.door = Objects.requireNonNull(door);
    }

    public Vector3d getReferenceDirection()
    {
        // The direction arrives as a javax.vecmath vector and is copied component by component
        // into the library vector type. It gets no unit conversion, since it is a direction.
        javax.vecmath.Vector3d v = ConstructionUtils.getDoorGlobalDirection(door);
        return MVector3d.create(v.getX(), v.getY(), v.getZ());
    }

    public double getOverallWidth()
    {
        return Converter.MM_TO_M.convert(door.width.getDoubleValue());
    }

    public double getOverallHeight()
    {
        return Converter.MM_TO_M.convert(door.height.getDoubleValue());
    }

    public OperationType getOperationType()
    {
        DoorOperationType operationType = door.operation.getValue();
        // A door with no operation value reports UNDEFINED instead of null.
        return operationType != null ? operationType.getInfoOperationType() : OperationType.UNDEFINED;
    }
}
