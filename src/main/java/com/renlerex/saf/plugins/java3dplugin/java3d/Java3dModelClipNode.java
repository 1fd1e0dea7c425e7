package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipModifiedEvent;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.BitSet;
import java.util.Collection;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.ModelClip;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * The six clip planes of the Java 3D engine: a ModelClip node that clips the model, and for each
 * plane a translucent polygon with its outline, shown through a switch. The polygon carries its
 * clip plane as user data, so that a pick finds the plane.
 */
@ExtensionInterface
final class Java3dModelClipNode extends ModelClipNode
{
    private final ModelClip modelClip = new ModelClip();
    private final BranchGroup rootGroup = new BranchGroup();
    private final Switch planeSwitch = new Switch(Switch.CHILD_MASK);
    private final BitSet planeMask = new BitSet(PLANE_COUNT);
    private final TransformGroup[] planeGroups = new TransformGroup[PLANE_COUNT];
    private final Shape3D[] planePolygons = new Shape3D[PLANE_COUNT];
    private final Shape3D[] planeLines = new Shape3D[PLANE_COUNT];
    private final Appearance polygonAppearance;
    private final Appearance selectedPolygonAppearance;

    Java3dModelClipNode()
    {
        super();

        modelClip.setCapability(ModelClip.ALLOW_PLANE_WRITE);
        modelClip.setCapability(ModelClip.ALLOW_ENABLE_WRITE);
        modelClip.setCapability(ModelClip.ALLOW_SCOPE_WRITE);
        modelClip.setInfluencingBounds(Java3dUtils.INFINITE_BOUNDS);
        for (int i = 0; i < PLANE_COUNT; i++) {
            modelClip.setEnable(i, false);
        }

        polygonAppearance = createPolygonAppearance(POLYGON_COLOR, POLYGON_TRANSPARENCY);
        selectedPolygonAppearance =
            createPolygonAppearance(SELECTED_POLYGON_COLOR, SELECTED_POLYGON_TRANSPARENCY);
        Appearance lineAppearance = new Appearance();
        lineAppearance.setColoringAttributes(new ColoringAttributes(LINE_COLOR, ColoringAttributes.SHADE_FLAT));
        lineAppearance.setLineAttributes(new LineAttributes(LINE_THICKNESS, LineAttributes.PATTERN_SOLID,
            Java3dPlugin.getInstance().linesAntialiasing.getValue()));
        lineAppearance.setTransparencyAttributes(
            new TransparencyAttributes(TransparencyAttributes.BLENDED, LINE_TRANSPARENCY));

        planeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        for (int i = 0; i < PLANE_COUNT; i++) {
            planePolygons[i] = new Shape3D(null, polygonAppearance);
            planePolygons[i].setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            planePolygons[i].setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            Java3dUtils.setPickCapabilities(planePolygons[i]);
            // Ties each polygon to its ClipPlane object.
            planePolygons[i].setUserData(planes[i]);
            planeLines[i] = new Shape3D(null, lineAppearance);
            planeLines[i].setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            planeLines[i].setPickable(false);

            planeGroups[i] = new TransformGroup();
            planeGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            planeGroups[i].addChild(planePolygons[i]);
            planeGroups[i].addChild(planeLines[i]);
            planeSwitch.addChild(planeGroups[i]);
        }
        // Every plane starts hidden.
        planeSwitch.setChildMask(planeMask);

        rootGroup.addChild(modelClip);
        rootGroup.addChild(planeSwitch);
    }

    private static Appearance createPolygonAppearance(Color3f color, float transparency)
    {
        Appearance appearance = new Appearance();
        appearance.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.SHADE_FLAT));
        appearance.setTransparencyAttributes(
            new TransparencyAttributes(TransparencyAttributes.BLENDED, transparency));
        // No face culling, so plane polygons show from both sides; they do not hide what is behind.
        appearance.setPolygonAttributes(
            new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f));
        RenderingAttributes rendering = new RenderingAttributes();
        rendering.setDepthBufferWriteEnable(false);
        appearance.setRenderingAttributes(rendering);
        return appearance;
    }

    /**
     * @return the clip node; the scene model puts the model groups in its scope
     */
    ModelClip getModelClip()
    {
        return modelClip;
    }

    @Override
    public Object getNode()
    {
        return rootGroup;
    }

    private void setPlaneVisible(int planeIndex, boolean visible)
    {
        planeMask.set(planeIndex, visible);
        planeSwitch.setChildMask(planeMask);
    }

    @Override
    protected void updateClipShapes(int planeIndex)
    {
        // Only the selected plane gets the selected polygon appearance.
        planePolygons[planeIndex].setAppearance(
            planeIndex == selectedPlaneIndex ? selectedPolygonAppearance : polygonAppearance);
    }

    @Override
    protected void updateClip(int planeIndex, Vector4d plane, boolean enabled, boolean planeVisible)
    {
        // A null plane keeps the previous equation. ModelClip keeps the side where the equation is
        // positive or zero, as OpenGL does, while a ClipPlane keeps the other side; so every
        // coefficient is negated, as for the other engine.
        if (plane != null) {
            modelClip.setPlane(planeIndex, new Vector4d(-plane.x, -plane.y, -plane.z, -plane.w));
        }
        modelClip.setEnable(planeIndex, enabled);
        setPlaneVisible(planeIndex, planeVisible);
    }

    @Override
    protected void updatePlaneShapeAndTransform(int planeIndex)
    {
        Transform3D t = createGlobalTransform(planes[planeIndex]);
        Point3d[] corners = getPlaneShapeCoordinates(planeIndex, t);

        t.mul(Java3dPlugin.getInstance().getSceneModel().getGlobalToScene(), t);
        planeGroups[planeIndex].setTransform(t);

        // outline of the plane as line segments between consecutive corners
        LineArray lines = new LineArray(2 * corners.length, LineArray.COORDINATES);
        for (int i = 0; i < corners.length; ++i) {
            lines.setCoordinate(2 * i, corners[i]);
            lines.setCoordinate(2 * i + 1, corners[(i + 1) % corners.length]);
        }
        planeLines[planeIndex].setGeometry(lines);

        // The corners form one filled polygon.
        GeometryArray polygon = GeometryFactory.getInstance().createGeometryArray(
            corners, new int[] {corners.length}, new int[] {GeometryArray.COORDINATES});
        Java3dUtils.setPickCapabilities(polygon);
        planePolygons[planeIndex].setGeometry(polygon);
    }

    @Override
    public void setPlanesVisible(boolean isPlanesVisible)
    {
        this.isPlanesVisible = isPlanesVisible;
        for (int i = 0; i < PLANE_COUNT; ++i) {
            planeMask.set(i, planes[i].isEnabled() && this.isPlanesVisible);
        }
        planeSwitch.setChildMask(planeMask);
        renderOnce();
    }

    @Override
    public void setPlanes(Object owner, Collection<ClipPlane> newPlanes)
    {
        // Every slot is disabled first, so slots the collection does not fill stay off.
        for (int i = 0; i < PLANE_COUNT; ++i) {
            planes[i].setEnabled(false);
        }
        int index = 0;
        for (ClipPlane p : newPlanes) {
            planes[index++].set(p);
        }

        Vector4d scenePlane = new Vector4d();
        for (int i = 0; i < PLANE_COUNT; ++i) {
            globalToScene(planes[i].getPlane(), scenePlane);
            updateClip(i, scenePlane, planes[i].isEnabled(), planes[i].isEnabled() && isPlanesVisible);
        }

        updatePlaneShapesAndTransforms();
        fireModelClipNodeModifiedEvent(new ModelClipModifiedEvent(owner, 1, null, -1));
    }
}
