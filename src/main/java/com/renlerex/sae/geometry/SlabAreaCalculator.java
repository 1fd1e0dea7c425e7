package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Calculates the area of a slab: the area of the outer curve of an extruded profile, otherwise the
 * area of the slab's footprint. Openings are not subtracted; the voids area is a property of its
 * own.
 */
@ExtensionInterface
public class SlabAreaCalculator implements IDoubleCalculator
{
    @Override
    public double calculateValue(IComponent component)
    {
        SSlab slab = (SSlab) component;
        GEntity geometry = slab.getGeometry();
        if (geometry instanceof Extrusion)
        {
            // Profiles are in millimetres.
            return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(
                GeomUtils2D.polygonArea(((Extrusion) geometry).profile.getOuterCurve()));
        }
        return QtoUtils.getBottomArea(slab);
    }
}
