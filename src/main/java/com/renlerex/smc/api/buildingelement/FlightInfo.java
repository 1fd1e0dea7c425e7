package com.renlerex.smc.api.buildingelement;

import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Segment2d;

import java.util.List;

/**
 * A flight of a stair or a ramp: its bottom and top edges, their elevations, directions and
 * widths, and its handrails.
 */
public interface FlightInfo
{
    Vector3d getBottomCenterPoint();

    Vector3d getTopCenterPoint();

    Vector3d getBottomDirection();

    double getBottomElevation();

    Segment2d getBottomSegment();

    double getBottomWidth();

    Vector3d getTopDirection();

    double getTopElevation();

    Segment2d getTopSegment();

    double getTopWidth();

    double getHeight();

    List<HandrailInfo> getHandrails();
}
