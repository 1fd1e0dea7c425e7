package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A point sampled on an edge segment, with the segment it lies on.
 */
final class SamplePoint extends Point
{
    private static final long serialVersionUID = 1L;

    final Point[] segment;

    private SamplePoint(Point[] segment, double t)
    {
        super(segment[0].x + t * (segment[1].x - segment[0].x),
            segment[0].y + t * (segment[1].y - segment[0].y),
            segment[0].z + t * (segment[1].z - segment[0].z));
        this.segment = segment;
    }

    /**
     * Samples each segment at both ends and at most the given spacing apart; with no spacing, at
     * its ends and middle.
     */
    static ArrayList<SamplePoint> sample(List<Point[]> segments, double spacing)
    {
        ArrayList<SamplePoint> samples = new ArrayList<>();
        for (Point[] segment : segments)
        {
            double length = segment[0].distance(segment[1]);
            int intervals = spacing > 0 ? Math.max(1, (int) Math.ceil(length / spacing)) : 2;
            for (int i = 0; i <= intervals; i++)
            {
                samples.add(new SamplePoint(segment, (double) i / intervals));
            }
        }
        return samples;
    }
}
