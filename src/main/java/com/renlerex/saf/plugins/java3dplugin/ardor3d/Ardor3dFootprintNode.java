/*
 * Builds and maintains the Ardor3D scene graph that draws footprint lines, grid lines, grid texts
 * and space-info texts, grouped by level. recreateShapes rebuilds one child Node per level under
 * rootNode and records each child's index in childIndexByLevel. The visibility methods look up
 * that index and switch the child's cull hint between Dynamic (shown) and Always (hidden). Each
 * level node holds style nodes tagged with a NodeKey as user data, and applyStyle finds them by
 * that key to set their cull hint, color and line width. Tree changes in the level and visibility
 * methods run under a lock on rootNode, and the show paths call update() first when isUpToDate is
 * false.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.Line;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.DataMode;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Ardor3D based implementation of {@link FootprintNode}.
 */
@ExtensionInterface
final class Ardor3dFootprintNode extends FootprintNode
{
    /**
     * Line used for every footprint and grid line so that it can be handled as a CullableNode: it
     * stores a contribution value and reports itself as transparent.
     */
    private class CullableLine extends Line implements CullableNode
    {
        /**
         * Stays 0.0 until setContribution is called.
         */
        private double contribution = 0.0;

        @Override
        public double getContribution()
        {
            return contribution;
        }

        @Override
        public void setContribution(double pixelValue)
        {
            contribution = pixelValue;
        }

        @Override
        public boolean isTransparent()
        {
            // Every instance reports true, whatever the alpha of its color.
            return true;
        }

        @Override
        public void render(Renderer renderer, MeshData meshData)
        {
            // Pushes this line's width, stipple and antialiasing to the renderer before the base
            // draw, so a width set later by applyStyle is used on the next frame.
            renderer.setupLineParameters(getLineWidth(), getStippleFactor(), getStipplePattern(), isAntialiased());
            super.render(renderer, meshData);
        }
    }

    /**
     * Node handed out by getNode; it is also the lock object for changes to the level tree.
     */
    private final SceneRootNode rootNode;

    /**
     * Cached list of the text and line spatials.
     */
    private final ArrayList<Spatial> spatials = new ArrayList<Spatial>();

    /**
     * Indices of the level child nodes in the root node, by level.
     */
    private final HashMap<Double, Integer> childIndexByLevel;

    Ardor3dFootprintNode()
    {
        super();

        childIndexByLevel = new HashMap<Double, Integer>();

        rootNode = new SceneRootNode("FootprintRootNode", false);
        rootNode.getSceneHints().setCullHint(CullHint.Dynamic);
        rootNode.getSceneHints().setPickingHint(PickingHint.Pickable, true);
        rootNode.getSceneHints().setLightCombineMode(LightCombineMode.Off);
        rootNode.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.footprint);

        // A default ZBufferState gives the footprint depth testing against the rest of the scene.
        ZBufferState zbs = new ZBufferState();
        rootNode.setRenderState(zbs);

        // Standard alpha blending: result = source * alpha + destination * (1 - alpha); with alpha
        // 0.25 a pixel is 25% line color and 75% background.
        BlendState blendState = new BlendState();
        blendState.setBlendEnabled(true);
        blendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        blendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
        rootNode.setRenderState(blendState);
    }

    @Override
    public Object getNode()
    {
        return rootNode;
    }

    /**
     * index must be a valid child position in rootNode, which is taken from childIndexByLevel.
     */
    private void setChildVisible(int index, boolean visible)
    {
        synchronized (rootNode) {
            CullHint hint = visible ? CullHint.Dynamic : CullHint.Always;
            Spatial n = rootNode.getChild(index);
            n.getSceneHints().setCullHint(hint);
        }
    }

    /**
     * Only Dynamic counts as visible, so any other cull hint reads as hidden.
     */
    private boolean isChildVisible(int levelIndex)
    {
        synchronized (rootNode) {
            Spatial l = rootNode.getChild(levelIndex);
            return l.getSceneHints().getCullHint() == CullHint.Dynamic;
        }
    }

    /**
     * Levels with no entry in childIndexByLevel are skipped without error, and nothing happens
     * when levels is empty.
     */
    @Override
    protected void setLevelsVisibleImpl(Collection<Double> levelsToSelect, boolean visible)
    {
        synchronized (rootNode) {
            // Rebuilds stale shapes only when showing; hiding acts on the current children.
            if (visible && !isUpToDate) {
                update();
            }

            if (!levels.isEmpty()) {
                for (Double lvl : levelsToSelect) {
                    Integer index = childIndexByLevel.get(lvl);
                    if (index != null) {
                        setChildVisible(index, visible);
                    }
                }
            }
        }
    }

    /**
     * Adds matching levels to the caller's collection without clearing it first; a level matches
     * when its shown state equals visible.
     */
    @Override
    public void getLevels(boolean visible, Collection<Double> levelIndexes)
    {
        synchronized (rootNode) {
            for (Double lvl : levels) {
                Integer index = childIndexByLevel.get(lvl);
                if (index != null && isChildVisible(index) == visible) {
                    levelIndexes.add(lvl);
                }
            }
        }
    }

    /**
     * Levels inside the inclusive range [level, upTo] get visible; with allLevels the others get
     * the opposite. Example: levels 0, 1, 2, 3 with level 1, upTo 2, visible true and allLevels
     * true show 1 and 2 and hide 0 and 3.
     */
    @Override
    protected void setVisibleImpl(double level, double upTo, boolean visible, boolean allLevels)
    {
        if (visible && !isUpToDate) {
            update();
        }

        synchronized (rootNode) {
            for (Double lvl : levels) {
                if (lvl >= level && lvl <= upTo) {
                    Integer index = childIndexByLevel.get(lvl);
                    if (index != null) {
                        setChildVisible(index, visible);
                    }
                } else
                    if (allLevels) {
                        Integer index = childIndexByLevel.get(lvl);
                        if (index != null) {
                            setChildVisible(index, !visible);
                        }
                    }
            }
        }
        // The redraw is requested after the lock is released.
        renderOnce();
    }

    /**
     * The parameter map supplies the LevelInfo for each entry of this.levels. Each level's index
     * is the child count before it is attached, so indices run 0, 1, 2 in the iteration order of
     * this.levels.
     */
    @Override
    protected void recreateShapes(HashMap<Double, LevelInfo> levels,
                                  Vector3d zeroDirection)
    {
        synchronized (rootNode) {
            clearShapes();

            if (!this.levels.isEmpty()) {
                for (Double lvl : this.levels) {
                    LevelInfo lev = levels.get(lvl);

                    Integer levelNodeIndex = new Integer(rootNode.getNumberOfChildren());
                    childIndexByLevel.put(lvl, levelNodeIndex);

                    Node levelNode = new Node();
                    levelNode.getSceneHints().setPickingHint(PickingHint.Pickable, true);
                    // Every new level starts hidden until a visibility method shows it.
                    levelNode.getSceneHints().setCullHint(CullHint.Always);

                    addLineNode(levelNode, NodeKey.FootprintLine, lev.getLines());
                    addLineNode(levelNode, NodeKey.GridLine, lev.getGridLines());

                    addTextNode(levelNode, NodeKey.GridText, lev.getGridTexts());
                    addTextNode(levelNode, NodeKey.SpaceInfo, lev.getTexts());

                    rootNode.attachChild(levelNode);
                }

                // Shifts the whole footprint by -zeroDirection, so a point at zeroDirection ends
                // up at the origin.
                rootNode.setTranslation(-zeroDirection.x, -zeroDirection.y, -zeroDirection.z);
            }
            // Refreshes world transforms and bounds after the rebuild, including when the tree was
            // left empty.
            rootNode.updateGeometricState(0);
        }
    }

    /**
     * An empty list adds no node, so that level has no child with this key and applyStyle finds
     * nothing to style for it.
     */
    private void addTextNode(Node l, NodeKey textNodeKey, ArrayList<TextEntity> textList)
    {
        if (!textList.isEmpty()) {
            Node textNode = new Node();
            textNode.getSceneHints().setPickingHint(PickingHint.Pickable, false);
            // The text group starts hidden and is shown only when applyStyle is called with its
            // key and visible set.
            textNode.getSceneHints().setCullHint(CullHint.Always);

            for (TextEntity text : textList) {
                TextEntityNode textEntityNode = new TextEntityNode(text);
                textNode.attachChild(textEntityNode);

                // The raw-list cast is only there to iterate the children as Spatial; each
                // TextEntityNode's children go into the spatials cache.
                for (Spatial spatial : (List<Spatial>) (List) textEntityNode.getChildren()) {
                    spatials.add(spatial);
                }
            }

            // applyStyle compares this key by identity (==), which works because NodeKey values
            // are shared constants.
            textNode.setUserData(textNodeKey);

            l.attachChild(textNode);
        }
    }

    /**
     * Points are written as three floats each, so 4 points fill a 12-float buffer. An empty list
     * adds no node.
     */
    private void addLineNode(Node l, NodeKey lineNodeKey, ArrayList<Point3d> lineCoordinates)
    {
        if (!lineCoordinates.isEmpty()) {
            Point3d[] linePoint = lineCoordinates
                .toArray(new Point3d[lineCoordinates.size()]);

            FloatBuffer vertexes = BufferUtils.createVector3Buffer(linePoint.length);
            for (Point3d vertex : linePoint) {
                vertexes.put((float) vertex.x).put((float) vertex.y).put((float) vertex.z);
            }

            Line lineShape = new CullableLine();
            lineShape.getSceneHints().setDataMode(DataMode.VBO);
            lineShape.getMeshData().setVertexBuffer(vertexes);
            lineShape.setLineWidth(1.0f);
            // The antialiasing setting is read once when the shape is built; applyStyle does not
            // change it later.
            lineShape.setAntialiased(Java3dPlugin
                .getInstance().linesAntialiasing.getValue().booleanValue());
            lineShape.setDefaultColor(ColorRGBA.BLACK);
            lineShape.setModelBound(new BoundingBox());

            Node lineNode = new Node();
            // The line group starts hidden, like the text groups, until applyStyle shows it.
            lineNode.getSceneHints().setCullHint(CullHint.Always);
            lineNode.attachChild(lineShape);
            lineNode.setUserData(lineNodeKey);

            lineShape.getSceneHints().setPickingHint(PickingHint.Pickable, true);
            lineNode.getSceneHints().setPickingHint(PickingHint.Pickable, true);

            l.attachChild(lineNode);
            // Only the Line itself goes into the spatials cache, not its wrapping node.
            spatials.add(lineShape);
        }
    }

    @Override
    protected void setFootprintRendering(boolean drawFootprint, Color c, int width, int alpha)
    {
        ColorRGBA colorRGBA = Ardor3dUtils.fromAwtColor(c);
        // alpha is a transparency percentage: 0 gives alpha 1.0 (opaque), 40 gives 0.6 and 100
        // gives 0.0 (invisible).
        colorRGBA.setAlpha(1.0f - (alpha / 100.0f));
        applyStyle(NodeKey.FootprintLine, drawFootprint, colorRGBA, width);

        rootNode.updateGeometricState(0);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    protected void setGridRendering(boolean drawGrid, Color c, Color txt, int width, int alpha)
    {
        ColorRGBA colorRGBA = Ardor3dUtils.fromAwtColor(txt);
        colorRGBA.setAlpha(1.0f - (alpha / 100.0f));

        ColorRGBA txtColor = Ardor3dUtils.fromAwtColor(c);

        // Grid lines get the color with the converted alpha; grid texts get txtColor, whose alpha
        // is left as converted from the AWT color.
        applyStyle(NodeKey.GridLine, drawGrid, colorRGBA, width);
        applyStyle(NodeKey.GridText, drawGrid, txtColor, width);

        rootNode.updateGeometricState(0);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    @Override
    protected void spaceInfoRendering(boolean drawSpaceInfo, Color c)
    {
        ColorRGBA colorRGBA = Ardor3dUtils.fromAwtColor(c);

        // Width 0 has no effect here because applyStyle sets widths only on Line children, and the
        // space-info group holds TextEntityNodes.
        applyStyle(NodeKey.SpaceInfo, drawSpaceInfo, colorRGBA, 0);

        rootNode.updateGeometricState(0);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * Walks root, then level nodes, then style nodes whose user data is nodeKey, then their
     * children. It sets the cull hint on each matching style node, width and color on Lines and
     * text color on TextEntityNodes. A shown style is only drawn if its level node is also shown.
     */
    private void applyStyle(NodeKey nodeKey, boolean visible, ColorRGBA colorRGBA, int width)
    {
        for (Spatial levelSpatial : (List<Spatial>) (List) rootNode.getChildren()) {
            if (levelSpatial instanceof Node) {
                for (Spatial styleSpatial : (List<Spatial>) (List) ((Node) levelSpatial).getChildren()) {
                    if (styleSpatial.getUserData() == nodeKey) {
                        styleSpatial.getSceneHints().setCullHint(
                            visible ? CullHint.Dynamic : CullHint.Always);

                        for (Spatial symbolSpatial : (List<Spatial>) (List) ((Node) styleSpatial).getChildren()) {
                            if (symbolSpatial instanceof Line) {
                                Line line = (Line) symbolSpatial;
                                line.setLineWidth(width);
                                line.setDefaultColor(colorRGBA);
                            } else {
                                if (symbolSpatial instanceof TextEntityNode) {
                                    ((TextEntityNode) symbolSpatial).setTextColor(colorRGBA);
                                }
                            }
                        }
                    }
                }
            }
        }

        rootNode.updateGeometricState(0);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * The cache and the index map are cleared together with the children, so no stale index can
     * point at a child from a later rebuild.
     */
    @Override
    protected void clearShapes()
    {
        synchronized (rootNode) {
            rootNode.detachAllChildren();
            spatials.clear();
            childIndexByLevel.clear();
        }
    }

    /**
     * Applies the same visibility to every level child, from the last index down to 0.
     */
    @Override
    protected void setVisibleImpl(boolean visible)
    {
        synchronized (rootNode) {
            if (visible && !isUpToDate) {
                update();
            }
            for (int index = rootNode.getNumberOfChildren() - 1; index >= 0; --index) {
                setChildVisible(index, visible);
            }
        }
        renderOnce();
    }
}
