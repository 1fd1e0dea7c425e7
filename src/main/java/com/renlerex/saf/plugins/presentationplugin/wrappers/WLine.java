/*
 * Holds a line segment as a two-slot array, with slot 0 as the start point and slot 1 as the end
 * point.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.ILine;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class WLine implements ILine {

    private IPoint[] points = new IPoint[2];

    public static ILine create() {

        return new WLine();
    }

    public WLine(IPoint startPoint, IPoint endPoint) {

        points[0] = startPoint;
        points[1] = endPoint;
    }

    /**
     * Both ends start as new WPoint objects rather than null, so a line from create() has usable
     * points.
     */
    public WLine() {
        this(new WPoint(), new WPoint());
    }

    public IPoint getStartPoint() {

        return points[0];
    }

    public IPoint getEndPoint() {

        return points[1];
    }

    public void setStartPoint(IPoint point) {

        points[0] = point;
    }

    public void setEndPoint(IPoint point) {

        points[1] = point;
    }
}
