package com.renlerex.saf.plugins.routeplugin.ramp;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

import javax.vecmath.Color3f;

/**
 * Task for visualizing ramp properties.
 */
@ExtensionInterface
public final class RampPropertiesVisualizationTask extends VisualizationTask
{

    private final RampProperties rampProperties;

    private final Color3f landingColor = new Color3f(Color.BLUE);
    private final Color3f flightColor = new Color3f(Color.GREEN);
    private float lineTransparency = 0;
    private int lineThickness = 2;
    private double verticalVisualizationOffset = 10;

    /**
     * Constructor
     *
     * @param rampProperties the ramp properties to be visualized
     */
    public RampPropertiesVisualizationTask(RampProperties rampProperties)
    {
        this.rampProperties = rampProperties;
    }

    /**
     * Set the color for the landing visualization. Default is blue.
     *
     * @param landingColor landing color
     */
    public void setLandingColor(Color landingColor)
    {
        // Copies the color into the existing field, so later changes to the Color object have no
        // effect.
        this.landingColor.set(landingColor);
    }

    /**
     * Set the color for the flight visualization. Default is green.
     *
     * @param flightColor flight color
     */
    public void setFlightColor(Color flightColor)
    {
        this.flightColor.set(flightColor);
    }

    /**
     * Set the transparency of the visualization lines. Default is 0.
     *
     * @param lineTransparency visualization line transparency.
     */
    public void setLineTransparency(float lineTransparency)
    {
        this.lineTransparency = lineTransparency;
    }

    /**
     * Set the thickness of the visualization lines. Default is 2.
     *
     * @param lineThickness visualization line thickness
     */
    public void setLineThickness(int lineThickness)
    {
        this.lineThickness = lineThickness;
    }

    /**
     * Set a vertical offset for the visualization to raise the objects above the floor. This is a
     * purely visual setting and is not reflected in the ramp geometry. Default is 10 units.
     *
     * @param verticalVisualizationOffset visualization offset
     */
    public void setVerticalVisualizationOffset(double verticalVisualizationOffset)
    {
        this.verticalVisualizationOffset = verticalVisualizationOffset;
    }

    /**
     * {@inheritDoc}
     */
    public void visualize(VisualizationInterface vi)
    {
        // Elements that are neither landings nor RampFlights are not drawn.
        for (VerticalAccessElement properties : rampProperties.getElements()) {
            if (properties instanceof VerticalAccessElementLanding) {
                addLanding((VerticalAccessElementLanding) properties, vi);
            } else if (properties instanceof RampFlight) {
                addFlight((RampFlight) properties, vi);
            }
        }
    }

    /**
     * Adds a landing to be visualized.
     *
     * @param landingProperties the landing properties
     * @param vi the visualization interface
     */
    private void addLanding(VerticalAccessElementLanding landingProperties, VisualizationInterface vi)
    {
        // Copied, so setting z below leaves the landing's own footprint unchanged. A null
        // footprint draws nothing.
        Point[] points = GeomUtils.deepCopy(landingProperties.getFootprintPoints());
        if (points != null) {
            for (Point point : points) {
                // Every footprint point is put at the landing elevation plus the offset, so the
                // polygon is drawn flat.
                point.z = landingProperties.getElevation() + verticalVisualizationOffset;
            }

            vi.addPolygon(points, landingColor, lineTransparency, lineThickness);
        }
    }

    /**
     * Adds a flight to be visualized.
     *
     * @param flightProperties the flight properties
     * @param vi the visualization interface
     */
    private void addFlight(RampFlight flightProperties, VisualizationInterface vi)
    {
        Point[] bottomSegmentPoints = flightProperties.getBottomSegmentPoints();
        Point[] topSegmentPoints = flightProperties.getTopSegmentPoints();

        // The corners go b0, b1, t1, t0 around the outline. Because RampFlight puts both segments
        // in left-first order, this polygon does not cross itself.
        Point[] flightPoints = new Point[4];
        flightPoints[0] = new Point(bottomSegmentPoints[0]);
        flightPoints[1] = new Point(bottomSegmentPoints[1]);
        flightPoints[2] = new Point(topSegmentPoints[1]);
        flightPoints[3] = new Point(topSegmentPoints[0]);
        // Bottom corners at bottom elevation plus offset and top corners at top elevation plus
        // offset. For example, 0 and 600 with the default 10 give 10 and 610.
        flightPoints[0].z = flightPoints[1].z = flightProperties.getBottomElevation() + verticalVisualizationOffset;
        flightPoints[2].z = flightPoints[3].z = flightProperties.getTopElevation() + verticalVisualizationOffset;

        vi.addPolygon(flightPoints, flightColor, lineTransparency, lineThickness);
    }
}
