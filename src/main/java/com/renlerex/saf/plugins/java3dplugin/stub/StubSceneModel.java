/*
 * Builds a scene model from stub parts and passes them to the parent constructor: a stub footprint
 * node, a stub clip node, a new navigation map and a stub model tree. Every pick query reports no
 * hit. Component, object and point results are null, the multi-pick result is an empty array, and
 * the boolean picks return false with their output arguments untouched. Lighting, appearance,
 * camera and temporary visualization calls are ignored.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class StubSceneModel extends SceneModel {


    protected StubSceneModel() {
        // The parts go in the order footprint, clip, navigation map, model tree. The NavigationMap
        // is the real class, not a stub.
        super(new StubFootprintNode(),
                new StubModelClipNode(),
                new NavigationMap(),
                new StubModelTree());
    }

    @Override
    public IComponent getPickedComponent(Point3d linePointParam1, Point3d linePointParam2) {
        // Null stands for no component along the line through the two points.
        return null;
    }

    @Override
    public void cameraMoved(Camera camera) {
    }

    @Override
    public void setDirectionalLight(Java3dPlugin.LightMode mode) {
    }

    @Override
    public void setLightIntensity(float intensity) {
    }

    @Override
    public void setBackFaceNormalFlip(boolean enabled) {
    }

    @Override
    public void setAppearanceMode(Java3dPlugin.PolygonMode mode) {
    }

    @Override
    public void clearTemporaryVisualization() {
    }

    @Override
    public void removeTemporaryVisualization(Object object) {
    }

    @Override
    public void removeTemporaryVisualizationWithPattern(String pattern) {
    }

    /**
     * The entities collection is left as given, since no visualizations are ever stored.
     */
    @Override
    public void getVisualizationEntities(Collection<VisualizationEntity> entities) {
    }

    @Override
    public IComponent getPickedComponent(int screenX, int screenY) {
        return null;
    }

    @Override
    public IComponent getPickedComponent(int screenX, int screenY, EntityFilterInterface filterInterface) {
        return null;
    }

    @Override
    public IComponent[] getPickedComponents(int screenX, int screenY, EntityFilterInterface filterInterface) {
        // Returns an empty array rather than null, so a caller can loop over it without a null
        // check.
        return new IComponent[0];
    }

    @Override
    public boolean getPickIntersection(int screenX, int screenY, Point3d pickedPoint, Vector3d pickedNormal) {
        // Returns false and leaves pickedPoint and pickedNormal unchanged.
        return false;
    }

    @Override
    public boolean getPickedClipPlane(int screenX, int screenY, Point3d planePoint, Vector3d planeDirection) {
        return false;
    }

    @Override
    public boolean getPickedLine(int x, int y, Point3d start, Point3d direction, Point3d line) {
        return false;
    }

    @Override
    public Object getPickedObject(int screenX, int screenY) {
        return null;
    }

    @Override
    public void setBackFaceCulling(boolean enabled) {
    }

    @Override
    public void setSpecularEnabled(boolean specular) {
    }

    @Override
    public Point3d getPickedPoint(Point3d linePoint1, Point3d linePoint2) {
        return null;
    }

    @Override
    public Point3d pickCylinder(Point3d cylinderStart, Point3d cylinderEnd,
            double cylinderRadius, EntityFilterInterface filter) {
        // Null means the cylinder hit nothing; neither the radius nor the filter is read.
        return null;
    }

    /**
     * The entity is not kept, so getVisualizationEntities and the remove methods never see it.
     */
    @Override
    public void addTemporaryVisualization(VisualizationEntity visualizationNode) {
    }
}
