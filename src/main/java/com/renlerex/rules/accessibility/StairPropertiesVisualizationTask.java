/*
 * Draws a stair's vertical access elements as polygons through a VisualizationInterface. Each step
 * of every flight is drawn in the flight color and each landing in the landing color. Elements
 * that are neither flights nor landings are skipped. Each polygon is drawn flat at its element's
 * elevation plus a configurable vertical offset. Colors, transparency, thickness and offset set
 * through the setters apply to later visualize calls.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.stair.StairFlight;
import com.renlerex.saf.plugins.routeplugin.stair.StairProperties;
import com.renlerex.saf.plugins.routeplugin.stair.StairStep;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

import javax.vecmath.Color3f;

@ExtensionInterface 
public final class StairPropertiesVisualizationTask
    extends VisualizationTask 
{
    private final StairProperties stairProperties;

    /**
     * These color objects are final, but the setters overwrite their components in place with
     * Color3f.set(Color).
     */
    private final Color3f landingColor = new Color3f(Color.BLUE);
    private final Color3f flightColor = new Color3f(Color.GREEN);
    /**
     * Transparency and thickness are passed unchanged to addPolygon for every polygon.
     */
    private float lineTransparency = 0.0f;
    private int lineThickness = 2;
    private double verticalVisualizationOffset = 10.0;

    public void setLandingColor(Color c) 
    { 
        this.landingColor.set(c); 
    }
    public void setFlightColor(Color c) 
    { 
        this.flightColor.set(c); 
    }
    public void setLineTransparency(float transparency)
    {
        this.lineTransparency = transparency;
    }
    public void setLineThickness(int thickness)
    {
        this.lineThickness = thickness;
    }
    public void setVerticalVisualizationOffset(double offset)
    {
        this.verticalVisualizationOffset = offset;
    }
    
    public StairPropertiesVisualizationTask(StairProperties stairProperties) 
    { 
        this.stairProperties = stairProperties;
    }
    
    /**
     * Returns without drawing anything when no stair properties were given.
     */
    public void visualize(VisualizationInterface visualization) 
    {
        if (this.stairProperties == null) {
            return;
        }
        VerticalAccessElement[] elements = stairProperties.getElements();
        // For each flight, shows each step in stair as an individual polygon
        for (int i = 0; i < elements.length; i++) {
            VerticalAccessElement element = elements[i];
            if (element instanceof StairFlight) {
                StairFlight flight = (StairFlight)element;
                StairStep[] steps = flight.getStepsAsArray();
                for (StairStep step : steps) {
                    // The z values are written into the points returned by GeomUtils.deepCopy
                    // rather than into the step's footprint array. Each step uses its not-covered
                    // footprint.
                    Point[] ringPoints = GeomUtils.deepCopy(step.getNotCoveredFootprint());
                    for (Point p : ringPoints)
                    {
                        // Every point gets the same height, so the polygon is horizontal. For
                        // example, a step elevation of 300 and the default offset of 10 give z =
                        // 310.
                        p.z = step.getElevation() + verticalVisualizationOffset;
                    }
                    visualization.addPolygon(ringPoints, this.flightColor, this.lineTransparency, this.lineThickness);
                }
            } else if (element instanceof VerticalAccessElementLanding) {
                VerticalAccessElementLanding landing = (VerticalAccessElementLanding)element;
                // Landings use their full footprint points, lifted by the same offset as the
                // steps.
                Point[] ringPoints = GeomUtils.deepCopy(landing.getFootprintPoints());
                for (Point p : ringPoints)
                {
                    p.z = landing.getElevation() + verticalVisualizationOffset;
                }
                visualization.addPolygon(ringPoints, this.landingColor, this.lineTransparency, this.lineThickness);
            }
        }
    }
}
