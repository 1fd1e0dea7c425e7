/*
 * Wraps a step reported in millimetres and converts footprints, elevation and lengths to metres on
 * each call, without caching. The angle and the winder flag pass through unchanged.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.smc.api.buildingelement.StairStepInfo;
import com.renlerex.smc.services.units.Converter;

public class SMCStairStepInfo implements StairStepInfo
{
    private final StairStepInfo stepInfo;

    public SMCStairStepInfo(StairStepInfo stairStepInfo)
    {
        this.stepInfo = stairStepInfo;
    }

    @Override public MPolygon2d getFootprint()
    {
        return Converter.MM_TO_M.convert(stepInfo.getFootprint());
    }

    @Override public MPolygon2d getNotCoveredFootprintPolygon()
    {
        return Converter.MM_TO_M.convert(stepInfo.getNotCoveredFootprintPolygon());
    }

    @Override public double getElevation()
    {
        return Converter.MM_TO_M.convert(stepInfo.getElevation());
    }

    @Override public double getLength()
    {
        return Converter.MM_TO_M.convert(stepInfo.getLength());
    }

    @Override public double getLength(double v)
    {
        // Metres go in, millimetres go to the step, and metres come back out, matching the tread
        // length conversion in the flight wrapper.
        double convertedValue = Converter.M_TO_MM.convert(v);
        return Converter.MM_TO_M.convert(stepInfo.getLength(convertedValue));
    }

    @Override public double getAngle()
    {
        // The angle is not a length, so it is returned without conversion.
        return stepInfo.getAngle();
    }

    @Override public boolean isWinder()
    {
        return stepInfo.isWinder();
    }
}
