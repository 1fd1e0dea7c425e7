package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

import javax.vecmath.Vector3d;

/**
 * An inclined part of a stair or ramp: the flight between its bottom and top segments. The
 * directions point out of the flight, away from its other end.
 */
@ExtensionInterface
public interface VerticalAccessElementFlight
{
    Point getBottomCenter();

    Point getTopCenter();

    Vector3d getBottomDir();

    Vector3d getTopDir();

    Point[] getBottomSegmentPoints();

    Point[] getTopSegmentPoints();

    double getBottomElevation();

    double getTopElevation();

    /** @return the slabs that the bottom segment leads onto */
    IComponent[] getBottomSlabs();

    /** @return the slabs that the top segment leads onto */
    IComponent[] getTopSlabs();

    List<HandrailElement> getHandrailElements();
}
