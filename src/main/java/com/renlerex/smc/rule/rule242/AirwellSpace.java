package com.renlerex.smc.rule.rule242;

import com.renlerex.smc.api.model.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An airwell: spaces stacked on each other whose footprints overlap. Its height is the vertical
 * extent of the stack, its area and width those of the cross-section that all spaces share. It is
 * contiguous when no space leaves a vertical gap to the next one. Lengths are in metres.
 */
final class AirwellSpace
{
    private final List<Entity> spaces;
    private final double height;
    private final double area;
    private final double width;
    private final boolean contiguous;

    AirwellSpace(List<Entity> spaces, double height, double area, double width, boolean contiguous)
    {
        this.spaces = Collections.unmodifiableList(spaces);
        this.height = height;
        this.area = area;
        this.width = width;
        this.contiguous = contiguous;
    }

    /**
     * @return the spaces from the lowest to the highest
     */
    Collection<Entity> getSpaces()
    {
        return spaces;
    }

    double getHeight()
    {
        return height;
    }

    double getArea()
    {
        return area;
    }

    double getWidth()
    {
        return width;
    }

    boolean isContiguous()
    {
        return contiguous;
    }
}
