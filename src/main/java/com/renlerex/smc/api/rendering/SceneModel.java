/*
 * Declares access to the 3D scene. It exposes the sub-interfaces for sections, components,
 * visualization items and footprints, the transforms between global and scene coordinates, and
 * queries for the scene's extent.
 */
package com.renlerex.smc.api.rendering;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import java.util.List;

/**
 * The scene shown in the 3D view.
 */
public interface SceneModel
{
    SectionInterface getSectionInterface();

    VisualizationItemInterface getVisualizationItemInterface();

    VisualizationInterface getVisualizationInterface();

    ComponentInterface getComponentInterface();

    FootprintInterface getFootprintInterface();

    void addShapes(List<ShapeDataInterface> shapes);

    Matrix4d getGlobalToScene();

    Matrix4d getSceneToGlobal();

    /**
     * Writes the centre into the caller's mutable vector instead of returning a new one.
     */
    void getSceneCenter(MVector3d point);

    double getSceneSize();

    Location getClosestLocation(Vector3d point);

    RenderingStatsInterface getStats();

    /**
     * Fills lowerLeft and upperRight given by the caller, and also returns a boolean.
     */
    boolean getBounds(MVector3d lowerLeft, MVector3d upperRight);
}
