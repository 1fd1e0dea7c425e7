package com.renlerex.sai.geometry;

/**
 * A profile swept along a spine.
 */
public interface IExtrusion extends ISolid
{
    IBoundedPlane getProfile();

    void setProfile(IBoundedPlane profile);

    ICurve getSpine();

    void setSpine(ICurve spine);
}
