/*
 * Takes a snapshot of a handrail at construction. Height and footprint are converted from
 * millimetres to metres once and kept, and the side is copied unchanged, so later changes to the
 * source are not seen.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.services.units.Converter;

public class SMCHandrailInfo implements HandrailInfo
{
    private final double height;
    private final HandrailSide handrailSide;
    private final MPolygon2d footprint;

    public SMCHandrailInfo(HandrailInfo handrailInfo)
    {
        // The source gives values in millimetres, and the stored ones are in metres.
        height = Converter.MM_TO_M.convert(handrailInfo.getHeight());
        footprint = Converter.MM_TO_M.convert(handrailInfo.getFootprint());
        handrailSide = handrailInfo.getHandrailSide();
    }

    @Override public double getHeight()
    {
        return height;
    }

    @Override public MPolygon2d getFootprint()
    {
        return footprint;
    }

    @Override public HandrailSide getHandrailSide()
    {
        return handrailSide;
    }
}
