package com.renlerex.sai.geometry;

import com.renlerex.sai.pmi.IObject;

/**
 * A local coordinate system: an origin (translation), an axis (local z) and a reference direction (local x), relative to an optional origin transformation.
 */
public interface ITransform
{
    void set(IVector origin, IVector axis, IVector refDirection);

    IObject getObjectParent();

    IVector getAxis();

    IVector getRefDirection();

    IVector getTranslation();

    ITransform getOriginTransformation();

    void setOriginTransformation(ITransform transform);
}
