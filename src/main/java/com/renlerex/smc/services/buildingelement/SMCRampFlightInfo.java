/*
 * Adapts a ramp flight to RampFlightInfo, converting lengths, elevations, points and segments from
 * millimetres to metres on every call. Handrails are the only data copied up front, each wrapped
 * in SMCHandrailInfo at construction. All other getters read the underlying flight when called, so
 * they reflect its current state.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.saf.plugins.routeplugin.ramp.RampFlight;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.api.buildingelement.RampFlightInfo;
import com.renlerex.smc.services.units.Converter;

import java.util.List;
import java.util.stream.Collectors;

class SMCRampFlightInfo implements RampFlightInfo
{
    private final RampFlight rampFlight;
    private final List<HandrailInfo> handrails;

    public SMCRampFlightInfo(RampFlight rampFlight)
    {
        // Not checked for null, so a null flight fails on the getHandrails call just below.
        this.rampFlight = rampFlight;
        handrails = rampFlight.getHandrails().stream().map(SMCHandrailInfo::new).collect(
            Collectors.toList());
    }

    public Vector3d getBottomCenterPoint()
    {
        return Converter.MM_TO_M.convert(rampFlight.getBottomCenterPoint());
    }

    public Vector3d getTopCenterPoint()
    {
        return Converter.MM_TO_M.convert(rampFlight.getTopCenterPoint());
    }

    public Vector3d getBottomDirection()
    {
        // Directions pass through unconverted, since they carry no length unit.
        return rampFlight.getBottomDirection();
    }

    public double getBottomElevation()
    {
        return Converter.MM_TO_M.convert(rampFlight.getBottomElevation());
    }

    public Segment2d getBottomSegment()
    {
        return Converter.MM_TO_M.convert(rampFlight.getBottomSegment());
    }

    public double getBottomWidth()
    {
        return Converter.MM_TO_M.convert(rampFlight.getBottomWidth());
    }

    public Vector3d getTopDirection()
    {
        return rampFlight.getTopDirection();
    }

    public double getTopElevation()
    {
        return Converter.MM_TO_M.convert(rampFlight.getTopElevation());
    }

    public Segment2d getTopSegment()
    {
        return Converter.MM_TO_M.convert(rampFlight.getTopSegment());
    }

    public double getTopWidth()
    {
        return Converter.MM_TO_M.convert(rampFlight.getTopWidth());
    }

    public double getHeight()
    {
        return Converter.MM_TO_M.convert(rampFlight.getHeight());
    }

    public List<HandrailInfo> getHandrails()
    {
        // Returns the list built in the constructor, not a fresh copy.
        return handrails;
    }

    public double getSlope()
    {
        // Returned as the flight reports it, with no unit conversion.
        return rampFlight.getSlope();
    }

    public double getLength()
    {
        return Converter.MM_TO_M.convert(rampFlight.getLength());
    }
}
