/*
 * Serves the scene model's rendering sub-interfaces by handing each request for a section,
 * visualization item, component or footprint interface to one SMCVisualizationHandler built when
 * the scene model is constructed. No state is kept besides that handler, so what each getter
 * returns depends entirely on it. The handler itself is also handed out as the visualization
 * interface, so callers reach the same object by both routes.
 */
package com.renlerex.smc.services.rendering;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.smc.api.rendering.ComponentInterface;
import com.renlerex.smc.api.rendering.FootprintInterface;
import com.renlerex.smc.api.rendering.Location;
import com.renlerex.smc.api.rendering.RenderingStatsInterface;
import com.renlerex.smc.api.rendering.SceneModel;
import com.renlerex.smc.api.rendering.SectionInterface;
import com.renlerex.smc.api.rendering.ShapeDataInterface;
import com.renlerex.smc.api.rendering.VisualizationInterface;
import com.renlerex.smc.api.rendering.VisualizationItemInterface;
import com.renlerex.smc.services.visualization.SMCVisualizationHandler;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

@ExtensionInterface
public final class SMCSceneModel implements SceneModel
{
    /**
     * Made once per scene model and shared by every accessor below, so any state the handler keeps
     * is seen through each interface obtained from this instance.
     */
    private final SMCVisualizationHandler visualizationHandler;

    public SMCSceneModel()
    {
        this.visualizationHandler = new SMCVisualizationHandler();
    }

    public SectionInterface getSectionInterface()
    {
        return visualizationHandler.getSectionInterface();
    }

    public VisualizationItemInterface getVisualizationItemInterface()
    {
        return visualizationHandler.getVisualizationItemInterface();
    }

    public VisualizationInterface getVisualizationInterface()
    {
        // Returns the handler itself rather than an interface obtained from it, since the handler
        // already implements VisualizationInterface.
        return visualizationHandler;
    }

    public ComponentInterface getComponentInterface()
    {
        return visualizationHandler.getComponentInterface();
    }

    public FootprintInterface getFootprintInterface()
    {
        return visualizationHandler.getFootprintInterface();
    }

    public void addShapes(List<ShapeDataInterface> shapes)
    {
        throw new RuntimeException("Not Implemented");
    }

    public Matrix4d getGlobalToScene()
    {
        throw new RuntimeException("Not Implemented");
    }

    public Matrix4d getSceneToGlobal()
    {
        throw new RuntimeException("Not Implemented");
    }

    public void getSceneCenter(MVector3d point)
    {
        throw new RuntimeException("Not Implemented");
    }

    public double getSceneSize()
    {
        throw new RuntimeException("Not Implemented");
    }

    public Location getClosestLocation(Vector3d point)
    {
        throw new RuntimeException("Not Implemented");
    }

    public RenderingStatsInterface getStats()
    {
        throw new RuntimeException("Not Implemented");
    }

    public boolean getBounds(MVector3d lowerLeft, MVector3d upperRight)
    {
        throw new RuntimeException("Not Implemented");
    }
}
