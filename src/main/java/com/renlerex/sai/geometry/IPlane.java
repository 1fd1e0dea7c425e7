package com.renlerex.sai.geometry;

import com.renlerex.sai.pmi.IObject;

/**
 * A plane, given by a location on it and its normal, placed by a transform.
 */
public interface IPlane
{
    IVector getNormal();

    IVector getLocation();

    void setTransform(ITransform transform);

    ITransform getTransform();

    IObject getObjectParent();
}
