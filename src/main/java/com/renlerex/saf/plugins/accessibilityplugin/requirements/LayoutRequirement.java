package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;

/**
 * A requirement of a free area beside a component: the area's footprint and height, the
 * tolerances, which other components may not stand in it, and the base lines its dimensions are
 * measured from.
 */
@ExtensionInterface
public interface LayoutRequirement
    extends AccessibilityRequirement
{
    /** @return the footprint of the required area of the component */
    ImmutableArea getRequirementFootPrint(IComponent component);

    /** @return the elevation of the bottom of the required area */
    double getGlobalBottomElevation(IComponent component);

    /** @return the height of the required area */
    double getRequirementHeight(IComponent component);

    /** @return true if the other component may not stand in the required area of the component */
    boolean isViolatingComponent(IComponent component, IComponent other);

    /** @return how far above the bottom of the area a component may reach without violating */
    double getBottomTolerance();

    /** @return how far a component may reach into the area horizontally without violating */
    double getHorizontalTolerance();

    /** @return the part of the search area where the other component intrudes into the area */
    Area getIntersectionArea(IComponent component, IComponent other, Area searchArea);

    /** @return the segments the dimensions of the area are measured from */
    Point[][] getMeasurementBaselines(IComponent component);
}
