/*
 * Adapts a stair flight to StairFlightInfo, converting lengths, elevations, points and segments
 * from millimetres to metres. Handrails and steps are wrapped once at construction, in
 * SMCHandrailInfo and SMCStairStepInfo. The other getters read the flight on every call, and
 * directions pass through unconverted.
 */
package com.renlerex.smc.services.buildingelement;

import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.api.buildingelement.StairFlightInfo;
import com.renlerex.smc.api.buildingelement.StairStepInfo;
import com.renlerex.smc.services.units.Converter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class SMCStairFlightInfo implements StairFlightInfo
{
    private final List<HandrailInfo> handrails;
    private final StairFlight stairFlight;
    private final List<StairStepInfo> steps;

    public SMCStairFlightInfo(StairFlight stairFlight)
    {
        // Not checked for null, so a null flight fails on the getHandrails call below.
        this.stairFlight = stairFlight;
        handrails = stairFlight.getHandrails()
            .stream()
            .map(SMCHandrailInfo::new)
            .collect(Collectors.toList());
        // Steps keep their source order. Each step wrapper converts its values on every call,
        // unlike the handrail snapshots.
        steps = stairFlight.getSteps()
            .stream()
            .map(SMCStairStepInfo::new)
            .collect(Collectors.toList());
    }

    public Vector3d getBottomCenterPoint()
    {
        return Converter.MM_TO_M.convert(stairFlight.getBottomCenterPoint());
    }

    public Vector3d getBottomDirection()
    {
        return stairFlight.getBottomDirection();
    }

    public double getBottomElevation()
    {
        return Converter.MM_TO_M.convert(stairFlight.getBottomElevation());
    }

    public Segment2d getBottomSegment()
    {
        return Converter.MM_TO_M.convert(stairFlight.getBottomSegment());
    }

    public double getBottomWidth()
    {
        return Converter.MM_TO_M.convert(stairFlight.getBottomWidth());
    }

    public List<HandrailInfo> getHandrails()
    {
        // Returns the list built in the constructor itself, while getSteps wraps its list in an
        // unmodifiable view.
        return handrails;
    }

    public double getHeight()
    {
        return Converter.MM_TO_M.convert(stairFlight.getHeight());
    }

    public double getRiserHeight()
    {
        return Converter.MM_TO_M.convert(stairFlight.getRiserHeight());
    }

    public List<StairStepInfo> getSteps()
    {
        // A new read-only view is created on each call, and it reflects the stored list without
        // copying it.
        return Collections.unmodifiableList(steps);
    }

    public Vector3d getTopCenterPoint()
    {
        return Converter.MM_TO_M.convert(stairFlight.getTopCenterPoint());
    }

    public Vector3d getTopDirection()
    {
        return stairFlight.getTopDirection();
    }

    public double getTopElevation()
    {
        return Converter.MM_TO_M.convert(stairFlight.getTopElevation());
    }

    public Segment2d getTopSegment()
    {
        return Converter.MM_TO_M.convert(stairFlight.getTopSegment());
    }

    public double getTopWidth()
    {
        return Converter.MM_TO_M.convert(stairFlight.getTopWidth());
    }

    public double getTreadLength()
    {
        return Converter.MM_TO_M.convert(stairFlight.getTreadLength());
    }

    public double getTreadLength(double v)
    {
        // The argument is taken in metres and converted to millimetres for the flight, and the
        // result comes back in metres. Callers therefore work in metres on both sides.
        double convertedValue = Converter.M_TO_MM.convert(v);
        return Converter.MM_TO_M.convert(stairFlight.getTreadLength(convertedValue));
    }
}
