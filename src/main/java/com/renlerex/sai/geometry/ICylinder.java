/*
 * Declares getters and setters for a cylinder's height and base radius, and for its axis direction
 * and base centre as vectors.
 */
package com.renlerex.sai.geometry;

/**
 * A circular cylinder.
 */
public interface ICylinder extends ISolid
{
    double getHeight();

    double getBaseRadius();

    void setBaseRadius(double radius);

    void setHeight(double height);

    void setDirection(IVector direction);

    IVector getDirection();

    IVector getBaseCenter();

    void setBaseCenter(IVector baseCenter);
}
