/*
 * Drives model clipping in an Ardor3D scene. A shared ClipState holds up to PLANE_COUNT plane
 * equations and enable flags, and the root node that carries it also holds one child Node per
 * plane, with an outline Line and a filled Mesh. The inherited planes array is the working copy:
 * setPlanes copies the incoming ClipPlanes into it, converts each equation to scene coordinates,
 * negates it and pushes it into the ClipState. A plane's shapes are shown only when the plane is
 * enabled and isPlanesVisible is set. updatePlaneShapeAndTransform rebuilds one plane's geometry
 * and places its node, and the public update paths finish with updateGeometricState and a canvas
 * redraw.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.math.ColorRGBA;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.ClipState;
import com.ardor3d.renderer.state.CullState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.Line;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.NormalsMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipModifiedEvent;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;
import java.util.Collection;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

@ExtensionInterface
final class Ardor3dModelClipNode extends ModelClipNode
{
    private final ClipState clipState;
    private final Node rootNode;
    private final Line[] planeLines;
    private final Mesh[] planeMeshes;
    private final Node[] planeNodes;
    private final ColorRGBA lineColor;
    private final ColorRGBA polygonColor;
    private final ColorRGBA selectedPolygonColor;

    Ardor3dModelClipNode()
    {
        super();

        // This one ClipState holds every plane's equation and enable flag; getClipState hands it
        // to other package classes.
        clipState = new ClipState();

        // Create the rendering structures for the planes
        rootNode = new Node("ModelClipRootNode");

        // The three arrays are parallel: index i holds the node, outline and mesh of planes[i].
        planeLines = new Line[PLANE_COUNT];
        planeMeshes = new Mesh[PLANE_COUNT];
        planeNodes = new Node[PLANE_COUNT];

        lineColor = Ardor3dUtils.fromColor3f(LINE_COLOR, LINE_TRANSPARENCY);
        polygonColor = Ardor3dUtils.fromColor3f(POLYGON_COLOR, POLYGON_TRANSPARENCY);
        selectedPolygonColor = Ardor3dUtils.fromColor3f(SELECTED_POLYGON_COLOR, SELECTED_POLYGON_TRANSPARENCY);

        BlendState blendState = new BlendState();
        blendState.setBlendEnabled(true);
        blendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        blendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);

        CullState cullState = new CullState();
        // Face.None turns off back-face culling, so a plane mesh is drawn from both sides.
        cullState.setCullFace(CullState.Face.None);

        ZBufferState zBufferState = new ZBufferState();

        rootNode.setRenderState(blendState);
        rootNode.setRenderState(cullState);
        rootNode.setRenderState(zBufferState);
        rootNode.setRenderState(clipState);

        // Never keeps the root from being frustum-culled; each plane is hidden through its own
        // node instead.
        rootNode.getSceneHints().setCullHint(CullHint.Never);
        rootNode.getSceneHints().setLightCombineMode(LightCombineMode.Off);

        for (int i = 0; i < PLANE_COUNT; i++) {
            Line line = new Line();
            line.getSceneHints().setNormalsMode(NormalsMode.Off);
            line.getSceneHints().setPickingHint(PickingHint.Pickable, false);
            line.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.modelClipLines);
            line.setDefaultColor(lineColor);
            line.setLineWidth(LINE_THICKNESS);
            line.setAntialiased(Java3dPlugin.getInstance().linesAntialiasing.getValue());

            Mesh mesh = new Mesh();
            mesh.setDefaultColor(polygonColor);
            // The user data ties each mesh to the ClipPlane it shows.
            mesh.setUserData(planes[i]);
            mesh.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.modelClipPlanes);

            Node n = new Node();
            n.attachChild(line);
            n.attachChild(mesh);

            rootNode.attachChild(n);

            planeNodes[i] = n;

            planeLines[i] = line;
            planeMeshes[i] = mesh;

            // Every plane starts hidden until updateClip or setPlanes enables it.
            setPlaneVisible(i, false);
        }

        rootNode.updateGeometricState(0.0f);
    }

    private void setPlaneVisible(int planeIndex, boolean visible)
    {
        // Never draws the plane regardless of the view frustum; Always hides it.
        planeNodes[planeIndex].getSceneHints().setCullHint(visible ? CullHint.Never : CullHint.Always);
    }

    ClipState getClipState()
    {
        return clipState;
    }

    @Override
    public Object getNode()
    {
        return rootNode;
    }

    /**
     * Changes only the fill color: the selected plane gets the highlight color and the others the
     * normal color.
     */
    @Override
    protected void updateClipShapes(int planeIndex)
    {
        if (planeIndex == selectedPlaneIndex) {
            planeMeshes[planeIndex].setDefaultColor(selectedPolygonColor);
        } else {
            planeMeshes[planeIndex].setDefaultColor(polygonColor);
        }

        planeMeshes[planeIndex].updateGeometricState(0.0);
    }

    @Override
    protected void updateClip(int planeIndex, Vector4d plane, boolean enabled, boolean planeVisible)
    {
        if (plane != null) {
            // The equation is negated, so (a, b, c, d) is stored as (-a, -b, -c, -d) and the side
            // the clip keeps is flipped relative to the plane as given. A null plane keeps the
            // previous equation, but the enable flag and visibility are still updated.
            clipState.setClipPlaneEquation(planeIndex, -plane.x, -plane.y, -plane.z, -plane.w);
        }

        clipState.setEnableClipPlane(planeIndex, enabled);
        setPlaneVisible(planeIndex, planeVisible);
    }

    @Override
    protected void updatePlaneShapeAndTransform(int planeIndex)
    {
        // The plane outline is computed with the global transform before that transform is
        // converted to scene space.
        Transform3D t = createGlobalTransform(planes[planeIndex]);
        Point3d[] planeShapeCoordinates = getPlaneShapeCoordinates(planeIndex, t);

        // Premultiplies in place, t = globalToScene * t, so the node is placed in scene
        // coordinates.
        t.mul(Java3dPlugin.getInstance().getSceneModel().getGlobalToScene(), t);
        Ardor3dUtils.applyTransform(planeNodes[planeIndex], t);

        // outline of the plane as line segments between consecutive corners
        FloatBuffer coords = BufferUtils.createVector3Buffer(planeShapeCoordinates.length * 2);
        // Each corner is paired with the next one, wrapping at the end: 4 corners give 8 vertices,
        // and the last segment runs from corner 3 back to corner 0.
        for (int i = 0; i < planeShapeCoordinates.length; ++i) {
            Point3d p = planeShapeCoordinates[i];
            coords.put((float) p.x).put((float) p.y).put((float) p.z);

            p = planeShapeCoordinates[(i + 1) % planeShapeCoordinates.length];
            coords.put((float) p.x).put((float) p.y).put((float) p.z);
        }
        planeLines[planeIndex].getMeshData().setVertexBuffer(coords);

        // The fill is built as one strip of all corners with coordinates only, then copied into
        // the mesh's data.
        GeometryArray ga = GeometryFactory.getInstance().createGeometryArray(
            planeShapeCoordinates,
            new int[] {planeShapeCoordinates.length},
            new int[] {GeometryArray.COORDINATES});
        Ardor3dUtils.fillMeshData(planeMeshes[planeIndex], ga);
    }

    @Override
    protected void updatePlaneShapesAndTransforms()
    {
        // The base class runs the per-plane updates; a single geometric update and redraw follow
        // for all planes.
        super.updatePlaneShapesAndTransforms();

        rootNode.updateGeometricState(0.0);

        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    public void select(boolean selectValue)
    {
        super.select(selectValue);

        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    public void select(ClipPlane plane)
    {
        super.select(plane);

        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    public void setPlanesVisible(boolean isPlanesVisible)
    {
        this.isPlanesVisible = isPlanesVisible;

        for (int i = 0; i < PLANE_COUNT; ++i) {
            // A plane is shown only when it is enabled and the global flag is set.
            setPlaneVisible(i, planes[i].isEnabled() && this.isPlanesVisible);
        }

        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    public void setPlanes(Object owner, Collection<ClipPlane> planes)
    {
        // Every plane is disabled first, so slots beyond the incoming collection stay disabled
        // after the copy.
        for (int i = 0; i < this.planes.length; ++i) {
            this.planes[i].setEnabled(false);
        }

        int i = 0;
        for (ClipPlane p : planes) {
            this.planes[i].set(p);
            ++i;
        }

        // Apply all clip planes to the clip state
        Vector4d planeHelper = new Vector4d();
        for (i = 0; i < PLANE_COUNT; ++i) {
            ClipPlane p = this.planes[i];

            // The enabled flag drives the clip and its enabled state here. The plane's visibility
            // also requires isPlanesVisible.
            boolean changed = p.isEnabled();
            // Converts the plane into scene coordinates before it is negated into the clip
            // equation, the same as in updateClip.
            globalToScene(p.getPlane(), planeHelper);

            clipState.setClipPlaneEquation(i, -planeHelper.x, -planeHelper.y, -planeHelper.z, -planeHelper.w);
            clipState.setEnableClipPlane(i, changed);

            setPlaneVisible(i, changed && isPlanesVisible);
        }

        updatePlaneShapesAndTransforms();
        // Notifies listeners once after all planes are applied, tagging the event with the
        // caller's owner.
        fireModelClipNodeModifiedEvent(new ModelClipModifiedEvent(owner, 1, null, -1));
    }
}
