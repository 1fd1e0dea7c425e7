package com.renlerex.sai.geometry;

/**
 * A bounded part of a plane.
 */
public interface IBoundedPlane extends IPlane
{
}
