package com.renlerex.sai.geometry;

/**
 * The result of a boolean operation on two solids.
 */
public interface ICsgSolid extends ISolid
{
    ISolid getFirstSolid();

    ISolid getSecondSolid();

    CsgOperationEnum getOperation();

    void setOperation(CsgOperationEnum operation);
}
