/*
 * Declares the drawing operations the 3D view offers to visualizations, with no behaviour of its
 * own. The methods fall into groups: setters of a current colour, transparency, line thickness and
 * font; adders of areas, lines, polygons and texts, with clearVisualizations; per-component or
 * per-collection colour, visibility, footprint, highlight and transparency changes with their
 * resets; visualize overloads for each kind of input; and a stopRendering and startRendering pair.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.util.Collection;

import javax.vecmath.Color3f;
import javax.vecmath.Tuple3d;

/**
 * The operations a visualization uses on the 3D view: colours, transparency and visibility of
 * components, footprints, and temporary lines, polygons, areas and texts.
 */
@ExtensionInterface
public interface VisualizationInterface
{
    void setColor(Color3f color);

    void setTransparency(float transparency);

    void setLineThickness(float thickness);

    void setFont(Font font);

    /**
     * This area overload is tied to a component; the next one takes its own colour and
     * transparency instead.
     */
    void addArea(IComponent component, Area area, double elevation);

    void addArea(Area area, double elevation, Color3f color, float transparency);

    void addLine(Tuple3d pos1, Tuple3d pos2, Color3f color, float transparency, float thickness);

    void addPolygon(Tuple3d[] points, Color3f color, float transparency, float thickness);

    void addLines(Tuple3d[][] points, Color3f color, float transparency, float thickness);

    void addText(String text, Font font, Color color, Tuple3d position, double scale);

    void addText(String text, Tuple3d position, Tuple3d xDir, Tuple3d yDir, double scale);

    void clearVisualizations();

    void setColor(IComponent component, Color3f color);

    /**
     * Collection parameters here and below are raw, so the signatures do not fix their element
     * type.
     */
    void setColors(Collection components, Color3f color);

    void setColor(IComponent component, Color3f color, float transparency);

    void setColors(Collection components, Color3f color, float transparency);

    void setFootprintsVisible(IComponent component, boolean visible);

    /**
     * The level forms take a range from minLevel to maxLevel instead of components.
     */
    void setFootprintsVisible(double minLevel, double maxLevel, boolean visible);

    void setFootprintsVisible(Collection components, boolean visible);

    void setFootprintsVisible(boolean visible);

    /**
     * These three forms leave out the boolean that the forms above take.
     */
    void setFootprintsVisible(IComponent component);

    void setFootprintsVisible(double minLevel, double maxLevel);

    void setFootprintsVisible(Collection components);

    void setVisible(boolean visible);

    void setVisible(IComponent component, boolean visible);

    void setVisible(Collection components, boolean visible);

    /**
     * One visualize overload per kind of input: a Visualizable, a task, a temporary entity or a
     * stored visualization.
     */
    void visualize(Visualizable visualizable);

    void visualize(VisualizationTask visualizationTask);

    void visualize(VisualizationEntity entity);

    void visualize(Visualization visualization);

    void setHighlighted(Collection components, Color3f highlightColor);

    void resetHighlighted();

    void resetColor(IComponent component);

    void resetColors(Collection components);

    void setTransparent(IComponent component);

    void setTransparent(Collection components);

    void setTransparent(IComponent component, float transparency);

    void setTransparent(Collection components, float transparency);

    void stopRendering();

    void startRendering();

    void resetDefaultColorsAndVisibility();
}
