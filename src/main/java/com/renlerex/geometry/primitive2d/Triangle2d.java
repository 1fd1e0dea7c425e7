/*
 * Exposes a triangle's three corners one by one on top of the polygon operations.
 */
package com.renlerex.geometry.primitive2d;

import com.renlerex.geometry.linearalgebra.Vector2d;

/**
 * Immutable triangle in RxR.
 */
public interface Triangle2d extends Polygon2d {

    Vector2d getFirstPoint();

    Vector2d getSecondPoint();

    Vector2d getThirdPoint();
}
