/*
 * Builds the Java 3D scene graph behind the scene model as one root branch on its own locale,
 * holding the background gradient, ambient, point and directional lights, the clip node and a
 * content group. The content group has two transform groups, both set to the global-to-scene
 * transform; only the first is in the ModelClip's scope, so the model tree, footprints, drawings
 * and clipped visualizations are clipped while the unclipped visualization group is not. Setting
 * changes update the lights, the background image or the shared AppearanceCache and then ask for a
 * frame. Picking runs Java 3D pick tools over chosen sub-branches and maps the hits back to global
 * coordinates and components.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin.LightMode;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin.PolygonMode;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PointArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PointLight;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The scene of the Java 3D engine. Its root holds the background, the lights, the clip planes and
 * the content: the model tree, footprints and visualizations, placed by the global-to-scene
 * transform. The model clip applies to the content, except to visualizations that opt out.
 */
@ExtensionInterface
public final class Java3dSceneModel extends SceneModel
{
    /**
     * A new VirtualUniverse for each scene model; the root branch is added to this locale at the
     * end of the constructor.
     */
    private final Locale locale = new Locale(new VirtualUniverse());
    /**
     * The branch getPickedObject searches, so clip polygons, model shapes and visualizations can
     * all be hit there.
     */
    private final BranchGroup rootGroup = new BranchGroup();
    /**
     * Parent of both transform groups; getPickedComponent(x, y) picks over it, which leaves out
     * the background, lights and clip node.
     */
    private final BranchGroup contentGroup = new BranchGroup();
    /**
     * Holds the model tree, the footprint node, the drawing node when it is a Java 3D Node, and
     * visualizationGroup; this group is the clip scope.
     */
    private final TransformGroup sceneTransform = new TransformGroup();
    /**
     * Carries the same transform as sceneTransform but lies outside the clip scope; its only child
     * is unclippedVisualizationGroup.
     */
    private final TransformGroup unclippedTransform = new TransformGroup();
    /**
     * addTemporaryVisualization chooses this group or the next one by entity.useClipping().
     */
    private final BranchGroup visualizationGroup = new BranchGroup();
    private final BranchGroup unclippedVisualizationGroup = new BranchGroup();
    /** The branches of the temporary visualizations, in the order added; each carries its entity. */
    private final ArrayList<BranchGroup> visualizations = new ArrayList<BranchGroup>();
    /**
     * Shows a 4 by 256 gradient image stretched over the whole canvas.
     */
    private final Background background = new Background();
    private final AmbientLight ambientLight = new AmbientLight();
    private final PointLight pointLight = new PointLight();
    private final DirectionalLight directionalLight = new DirectionalLight();
    /**
     * Shared with the model tree through getAppearanceCache, so one setting change reaches every
     * model appearance.
     */
    private final AppearanceCache appearanceCache = new AppearanceCache();
    /**
     * Modification time at the last culling; starts at -1, so unless the scene's modification time
     * is -1 itself, the first cull call does the culling.
     */
    private long culledModificationTime = -1;
    /**
     * Wall-clock time of the last culling, used for the one-second repeat while the scene stands
     * still.
     */
    private long culledTime = 0;

    public Java3dSceneModel()
    {
        // The base class receives the footprint, clip, navigation and tree nodes; the constructor
        // reads them back through the getters and casts them to their Java 3D types.
        super(new Java3dFootprintNode(), new Java3dModelClipNode(), new NavigationMap(),
              new Java3dModelTree());
        Java3dPlugin plugin = Java3dPlugin.getInstance();

        // Capabilities are set before addBranchGraph makes the branch live; Java 3D rejects writes
        // on live nodes that lack the matching capability.
        rootGroup.setCapability(BranchGroup.ALLOW_DETACH);
        sceneTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        unclippedTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        Java3dUtils.setGroupCapabilities(visualizationGroup);
        Java3dUtils.setGroupCapabilities(unclippedVisualizationGroup);

        background.setCapability(Background.ALLOW_IMAGE_WRITE);
        background.setApplicationBounds(Java3dUtils.INFINITE_BOUNDS);
        background.setImageScaleMode(Background.SCALE_FIT_ALL);
        // The first image uses the colours the base class reports, before any
        // setBackgroundGradient call.
        background.setImage(createGradient(getBackgroundTopColor(), getBackgroundBottomColor()));

        // Infinite bounds let the lights reach every shape wherever the camera is; state and
        // colour writes are allowed because setEnable and setColor are called later on the live
        // lights.
        for (Light light : Arrays.asList(ambientLight, pointLight, directionalLight)) {
            light.setInfluencingBounds(Java3dUtils.INFINITE_BOUNDS);
            light.setCapability(Light.ALLOW_STATE_WRITE);
            light.setCapability(Light.ALLOW_COLOR_WRITE);
        }
        pointLight.setCapability(PointLight.ALLOW_POSITION_WRITE);
        directionalLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
        // The setting's integer times 0.01: a value of 80 gives 0.8, so the diffuse colours become
        // 0.8 and the ambient 0.4.
        applyLightIntensity(0.01f * plugin.lightIntensity.getValue().intValue());
        applyLightMode((LightMode) plugin.lightMode.getValue());
        // The cache takes the settings before any appearance exists, so the first layers and
        // materials it creates already carry them.
        appearanceCache.setPolygonMode((PolygonMode) plugin.polygonMode.getValue());
        appearanceCache.setBackFaceCulling(plugin.backFaceCulling.getValue().booleanValue());
        appearanceCache.setBackFaceNormalFlip(plugin.twoSideLighting.getValue().booleanValue());
        appearanceCache.setSpecularEnabled(plugin.specularComponents.getValue().booleanValue());

        sceneTransform.addChild((Java3dModelTree) getModelTree());
        sceneTransform.addChild((Node) getFootPrintNode().getNode());
        // The drawing node joins the clipped content only when it is a Java 3D Node; otherwise it
        // stays out of this graph.
        if (getDrawingNode().getNode() instanceof Node) {
            sceneTransform.addChild((Node) getDrawingNode().getNode());
        }
        sceneTransform.addChild(visualizationGroup);
        unclippedTransform.addChild(unclippedVisualizationGroup);
        contentGroup.addChild(sceneTransform);
        contentGroup.addChild(unclippedTransform);

        Java3dModelClipNode clipNode = (Java3dModelClipNode) getModelClipNode();
        // The clip applies to the content under the scene transform only, not to the plane shapes.
        clipNode.getModelClip().addScope(sceneTransform);

        // Background, lights and clip node lie outside contentGroup, so a pick over contentGroup
        // never meets the clip polygons, while a pick over rootGroup does.
        rootGroup.addChild(background);
        rootGroup.addChild(ambientLight);
        rootGroup.addChild(pointLight);
        rootGroup.addChild(directionalLight);
        rootGroup.addChild((Node) clipNode.getNode());
        rootGroup.addChild(contentGroup);
        // From here on the graph is live and only nodes with the matching capabilities can be
        // changed.
        locale.addBranchGraph(rootGroup);
    }

    /**
     * @return the locale the scene and the cameras' view platforms live in
     */
    Locale getLocale()
    {
        return locale;
    }

    AppearanceCache getAppearanceCache()
    {
        return appearanceCache;
    }

    @Override
    public void buildModelTree(Component parent)
    {
        super.buildModelTree(parent);
        // Every child of the content is placed by the same global-to-scene transform.
        sceneTransform.setTransform(globalToScene);
        // Both groups get the same transform, so clipped and unclipped visualizations line up with
        // the model.
        unclippedTransform.setTransform(globalToScene);
        // The culling starts over with the new tree.
        setModified();
        renderOnce();
    }

    /**
     * Culls the model for the next frame of the canvas, when the scene changed since the last
     * culling, or stands still and was last culled more than a second ago.
     */
    void cull(Canvas3D canvas)
    {
        // Called from the canvas before each frame. Example with a change at t=0: a call at t=300
        // culls with the moving limits; at t=600 the scene is still but only 300 ms have passed
        // since that culling, so nothing happens; at t=1400 it culls again with the still limits,
        // and then about once a second.
        long now = System.currentTimeMillis();
        long modificationTime = getModificationTime();
        // Still means no change for more than 500 ms, which selects the still pixel and component
        // limits in ContributionCulling.
        boolean still = now - modificationTime > 500;
        if (modificationTime != culledModificationTime || (still && now - culledTime > 1000)) {
            culledModificationTime = modificationTime;
            culledTime = now;
            ((Java3dModelTree) getModelTree()).getCulling().cull(canvas, still);
        }
    }

    @Override
    public void cameraMoved(Camera camera)
    {
        Vector3d direction = new Vector3d();
        Point3d position = new Point3d();
        camera.getDirection(direction);
        camera.getPosition(position);
        // The point light sits at the eye, in scene coordinates.
        getGlobalToScene().transform(position);
        pointLight.setPosition(new Point3f(position));
        directionalLight.setDirection(new Vector3f(direction));
        renderOnce();
    }

    @Override
    public void setLightIntensity(float intensity)
    {
        applyLightIntensity(intensity);
        renderOnce();
    }

    private void applyLightIntensity(float intensity)
    {
        // Diffuse is the intensity clamped to [0, 1] and ambient is half of it, also clamped: 1.5
        // gives 1.0 and 0.75, while -0.2 gives 0 for both.
        float diffuse = Math.max(0.0f, Math.min(1.0f, intensity));
        float ambient = Math.max(0.0f, Math.min(1.0f, 0.5f * intensity));
        pointLight.setColor(new Color3f(diffuse, diffuse, diffuse));
        directionalLight.setColor(new Color3f(diffuse, diffuse, diffuse));
        ambientLight.setColor(new Color3f(ambient, ambient, ambient));
    }

    @Override
    public void setDirectionalLight(LightMode mode)
    {
        applyLightMode(mode);
        renderOnce();
    }

    private void applyLightMode(LightMode mode)
    {
        // Exactly one of the two lights is on: the point light for LightMode.PointLight and the
        // directional light for any other mode; the ambient light is not touched here.
        boolean isPoint = mode == LightMode.PointLight;
        pointLight.setEnable(isPoint);
        directionalLight.setEnable(!isPoint);
    }

    @Override
    public void setBackgroundGradient(Color top, Color bottom)
    {
        // The base class takes the colours first, then the image is rebuilt from the same two
        // colours.
        super.setBackgroundGradient(top, bottom);
        background.setImage(createGradient(top, bottom));
        renderOnce();
    }

    private static ImageComponent2D createGradient(Color top, Color bottom)
    {
        // Four pixels wide suffices because the gradient varies only from top to bottom;
        // SCALE_FIT_ALL stretches the 256 rows to the canvas height.
        BufferedImage image = new BufferedImage(4, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The top colour lies at row 0 and the bottom colour at the last row.
        g.setPaint(new GradientPaint(0, 0, top, 0, image.getHeight(), bottom));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return new ImageComponent2D(ImageComponent.FORMAT_RGB, image);
    }

    @Override
    public void setAppearanceMode(PolygonMode mode)
    {
        // Appearances are shared, so this single change reaches every model shape that uses them.
        appearanceCache.setPolygonMode(mode);
        renderOnce();
    }

    @Override
    public void setSpecularEnabled(boolean enabled)
    {
        appearanceCache.setSpecularEnabled(enabled);
        renderOnce();
    }

    @Override
    public void setBackFaceNormalFlip(boolean enabled)
    {
        appearanceCache.setBackFaceNormalFlip(enabled);
        renderOnce();
    }

    @Override
    public void setBackFaceCulling(boolean enabled)
    {
        appearanceCache.setBackFaceCulling(enabled);
        renderOnce();
    }

    //
    // Temporary visualization
    //

    @Override
    public void addTemporaryVisualization(VisualizationEntity entity)
    {
        Shape3D shape = null;
        // The entity's local coordinates are placed by this transform, which sits under the
        // global-to-scene transform of the chosen group.
        Transform3D transform = entity.getTransformWithOffset();
        // A new appearance for each entity; the line and point branches add their own attributes
        // to it.
        Appearance appearance = createVisualizationAppearance(entity);
        if (entity instanceof LineArrayEntity) {
            shape = createLineShape((LineArrayEntity) entity, appearance);
        } else if (entity instanceof PointArrayEntity) {
            Point3d[] points = ((PointArrayEntity) entity).getLocalPoints();
            // A null or empty point list makes no shape.
            if (points != null && points.length > 0) {
                PointArray array = new PointArray(points.length, PointArray.COORDINATES);
                array.setCoordinates(0, points);
                // The point size is the entity's line thickness, with antialiasing on.
                appearance.setPointAttributes(new PointAttributes(entity.getLineThickness(), true));
                shape = new Shape3D(array, appearance);
            }
        } else if (entity instanceof PolygonEntity) {
            shape = createPolygonShape((PolygonEntity) entity, appearance);
        } else if (entity instanceof TextEntity) {
            if (((TextEntity) entity).getText().trim().length() > 0) {
                // The text's box is already in scene coordinates.
                shape = new CachedText2D((TextEntity) entity);
                transform = new Transform3D();
            }
        } else if (entity instanceof BrepEntity) {
            BrepEntity brep = (BrepEntity) entity;
            // The vertex count sizes the triangle array; coordinates and normals are copied from
            // index 0, three vertices per triangle.
            if (brep.getVertexCount() > 0) {
                TriangleArray array = new TriangleArray(brep.getVertexCount(),
                    TriangleArray.COORDINATES | TriangleArray.NORMALS);
                array.setCoordinates(0, brep.getLocalVertices());
                array.setNormals(0, brep.getNormals());
                shape = new Shape3D(array, appearance);
            }
        }
        // Unknown entity types, empty arrays, polygons without profiles and blank text add nothing.
        if (shape != null) {
            // This is the user data a pick finds on the shape, so getPickedObject can return the
            // entity.
            shape.setUserData(entity);
            Java3dUtils.setPickCapabilities(shape);
            TransformGroup group = new TransformGroup(transform);
            group.addChild(shape);
            BranchGroup branch = new BranchGroup();
            // Lets clearTemporaryVisualization and removeVisualizations detach the branch while it
            // is live.
            branch.setCapability(BranchGroup.ALLOW_DETACH);
            // The branch carries the entity too, and removeVisualizations and
            // getVisualizationEntities read it from there.
            branch.setUserData(entity);
            branch.addChild(group);
            (entity.useClipping() ? visualizationGroup : unclippedVisualizationGroup).addChild(branch);
            // Every access to the list holds its lock, including the reads in
            // getVisualizationEntities.
            synchronized (visualizations) {
                visualizations.add(branch);
            }
            renderOnce();
        }
    }

    private static Appearance createVisualizationAppearance(VisualizationEntity entity)
    {
        Appearance appearance = new Appearance();
        appearance.setColoringAttributes(
            new ColoringAttributes(entity.getColor(), ColoringAttributes.SHADE_GOURAUD));
        PolygonAttributes polygon =
            new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f);
        // Drawn over coplanar faces of the model.
        polygon.setPolygonOffsetFactor(-1.0f);
        appearance.setPolygonAttributes(polygon);
        RenderingAttributes rendering = new RenderingAttributes();
        // Transparent entities, and all text entities, are blended and write no depth, so shapes
        // behind them still show through.
        if (entity.getTransparency() > 0.0f || entity instanceof TextEntity) {
            appearance.setTransparencyAttributes(
                new TransparencyAttributes(TransparencyAttributes.BLENDED, entity.getTransparency()));
            rendering.setDepthBufferWriteEnable(false);
        }
        // The entity is drawn on top of everything else.
        if (entity.isNoZBufferTest()) {
            rendering.setDepthBufferEnable(false);
            rendering.setDepthBufferWriteEnable(false);
        }
        appearance.setRenderingAttributes(rendering);
        return appearance;
    }

    private static Shape3D createLineShape(LineArrayEntity entity, Appearance appearance)
    {
        Point3d[] points = entity.getPoints();
        // Fewer than two points cannot form a segment.
        if (points == null || points.length < 2) {
            return null;
        }
        Point3d[] localPoints = entity.getLocalPoints();
        // The points are taken in pairs, one segment each.
        LineArray array = new LineArray(localPoints.length - localPoints.length % 2, LineArray.COORDINATES);
        // An odd count drops the last point: five local points give four vertices, which make two
        // segments.
        array.setCoordinates(0, localPoints, 0, array.getVertexCount());
        LineAttributes attributes = new LineAttributes(entity.getLineThickness(),
            LineAttributes.PATTERN_SOLID, Java3dPlugin.getInstance().linesAntialiasing.getValue());
        // Pattern types 1 to 4 map to dash, dot, dash-dot and a user-defined mask; any other value
        // keeps the solid line.
        switch (entity.getPatternType()) {
            case 1:
                attributes.setLinePattern(LineAttributes.PATTERN_DASH);
                break;
            case 2:
                attributes.setLinePattern(LineAttributes.PATTERN_DOT);
                break;
            case 3:
                attributes.setLinePattern(LineAttributes.PATTERN_DASH_DOT);
                break;
            case 4:
                attributes.setLinePattern(LineAttributes.PATTERN_USER_DEFINED);
                // Only the low 16 bits form the mask, the size of a Java 3D line pattern; the
                // scale factor is raised to at least 1.
                attributes.setPatternMask(entity.getPatternMask() & 0xFFFF);
                attributes.setPatternScaleFactor(Math.max(1, entity.getPatternScaleFactor()));
                break;
            default:
                break;
        }
        appearance.setLineAttributes(attributes);
        return new Shape3D(array, appearance);
    }

    private static Shape3D createPolygonShape(PolygonEntity entity, Appearance appearance)
    {
        if (entity.getProfiles().length == 0) {
            return null;
        }
        Point3d[][] profiles = entity.getLocalProfiles();
        // Only a snapshot on exactly one profile with four corners is laid on as a texture;
        // otherwise the snapshot is ignored and the profiles become filled polygons.
        if (entity.getSnapshot() != null && profiles.length == 1 && profiles[0].length == 4) {
            // Single quad: the snapshot image laid on it as a texture, top left corner first.
            QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
            quad.setCoordinates(0, profiles[0]);
            quad.setTextureCoordinates(0, 0, new TexCoord2f[] {
                new TexCoord2f(0, 1), new TexCoord2f(0, 0), new TexCoord2f(1, 0), new TexCoord2f(1, 1)
            });
            // TextureLoader turns the snapshot's image into a texture.
            Texture texture = new TextureLoader(entity.getSnapshot().getImage()).getTexture();
            appearance.setTexture(texture);
            return new Shape3D(quad, appearance);
        }
        ArrayList<Point3d[]>[] holeLists = entity.getLocalHoleLists();
        Shape3D shape = new Shape3D();
        // A new Shape3D starts with one null geometry slot; removing it lets the shape hold only
        // the polygons added below.
        shape.removeGeometry(0);
        for (int i = 0; i < profiles.length; i++) {
            // When hole lists are given, they are indexed like the profiles.
            ArrayList<Point3d[]> holes = holeLists != null ? holeLists[i] : null;
            GeometryArray polygon = GeometryFactory.getInstance().createPolygon(profiles[i], holes, null);
            // A profile the factory cannot turn into a polygon is skipped.
            if (polygon != null) {
                shape.addGeometry(polygon);
            }
        }
        shape.setAppearance(appearance);
        // When no profile gave a polygon, there is no shape.
        return shape.numGeometries() > 0 ? shape : null;
    }

    @Override
    public void clearTemporaryVisualization()
    {
        synchronized (visualizations) {
            for (BranchGroup branch : visualizations) {
                // Detaching removes the branch from whichever group it was added to.
                branch.detach();
            }
            visualizations.clear();
        }
        renderOnce();
    }

    @Override
    public void removeTemporaryVisualization(Object userData)
    {
        // A null user data removes nothing.
        if (userData != null) {
            removeVisualizations(userData, null);
        }
    }

    @Override
    public void removeTemporaryVisualizationWithPattern(String pattern)
    {
        // A null pattern removes nothing.
        if (pattern != null) {
            removeVisualizations(null, pattern);
        }
    }

    /**
     * Removes the visualizations whose entity is the user data or has it as its own user data, or
     * whose entity's user data matches the pattern.
     */
    private void removeVisualizations(Object userData, String pattern)
    {
        boolean detached = false;
        synchronized (visualizations) {
            // Walks backwards, so removing entry i does not shift the entries still to be visited.
            for (int i = visualizations.size() - 1; i >= 0; i--) {
                VisualizationEntity entity = (VisualizationEntity) visualizations.get(i).getUserData();
                Object entityUserData = entity.getUserData();
                // With a pattern, only the entity's user data is tested, with Operators.MATCHES;
                // without one, the entity itself, the same user data object or an equal one
                // matches, so removeTemporaryVisualization(c) drops every entity whose user data
                // is c or equals c.
                boolean matches = pattern != null
                    ? entityUserData != null && Operators.MATCHES.accept(entityUserData, pattern)
                    : entity == userData || entityUserData != null
                        && (entityUserData == userData || userData.equals(entityUserData));
                if (matches) {
                    visualizations.remove(i).detach();
                    detached = true;
                }
            }
        }
        // Asks for a frame only when something was actually removed.
        if (detached) {
            renderOnce();
        }
    }

    @Override
    public void getVisualizationEntities(Collection<VisualizationEntity> result)
    {
        // The most recently added entity first.
        synchronized (visualizations) {
            for (int i = visualizations.size() - 1; i >= 0; i--) {
                result.add((VisualizationEntity) visualizations.get(i).getUserData());
            }
        }
    }

    //
    // Picking
    //

    /**
     * @return a pick tool for the canvas point over the branch, or null without a canvas
     */
    private static PickCanvas createPickCanvas(BranchGroup branch, int x, int y, float tolerance)
    {
        // Without a Java 3D canvas there is nothing to pick through; pick then gets null and
        // returns no results.
        Object canvas = Java3dPlugin.getInstance().getCanvas();
        if (!(canvas instanceof Canvas3D)) {
            return null;
        }
        PickCanvas pickCanvas = new PickCanvas((Canvas3D) canvas, branch);
        // GEOMETRY_INTERSECT_INFO makes the results carry intersection points, which
        // closestIntersection needs.
        pickCanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        // Tolerance in pixels around the point: 0 picks along a ray, while getPickedObject uses 5
        // and getPickedLine uses 8.
        pickCanvas.setTolerance(tolerance);
        pickCanvas.setShapeLocation(x, y);
        return pickCanvas;
    }

    /**
     * @return the results of the pick, nearest first; none when the pick fails
     */
    private static PickResult[] pick(PickTool tool)
    {
        PickResult[] results = null;
        if (tool != null) {
            try {
                // Sorted by distance from the start of the pick shape, so the callers' first match
                // is the nearest one.
                results = tool.pickAllSorted();
            } catch (RuntimeException e) {
                // A shape without the capabilities to pick is skipped as if nothing was there.
                e.printStackTrace();
            }
        }
        // Never null, so callers can loop over the results or test their length directly.
        return results != null ? results : new PickResult[0];
    }

    /**
     * @return the intersection of the result nearest to the start, or null when there is none or
     *         the geometry cannot tell it
     */
    private static PickIntersection closestIntersection(PickResult result, Point3d start)
    {
        try {
            return result.getClosestIntersection(start);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Object userDataOf(PickResult result)
    {
        // The picked Shape3D's user data is what the shape was made with, such as the entity of a
        // visualization or the ClipPlane of a clip polygon.
        Node node = result.getNode(PickResult.SHAPE3D);
        return node != null ? node.getUserData() : null;
    }

    /**
     * @return the component a picked object stands for, or null
     */
    private static IComponent componentOf(Object userData)
    {
        IComponent component = null;
        // A component comes from model tree data directly, or from a visualization entity whose
        // user data is a component; a deleted component counts as none.
        if (userData instanceof ModelTreeNodeData) {
            component = ((ModelTreeNodeData) userData).component;
        } else if (userData instanceof VisualizationEntity
            && ((VisualizationEntity) userData).getUserData() instanceof IComponent) {
            component = (IComponent) ((VisualizationEntity) userData).getUserData();
        }
        return component != null && !component.isDeleted() ? component : null;
    }

    private PickTool createSegmentTool(Point3d start, Point3d end)
    {
        // The points are copied before being transformed, so the caller's start and end stay
        // unchanged.
        Point3d sceneStart = new Point3d(start);
        Point3d sceneEnd = new Point3d(end);
        getGlobalToScene().transform(sceneStart);
        getGlobalToScene().transform(sceneEnd);
        // Segment picks search the model tree only, not the footprints or visualizations.
        PickTool tool = new PickTool((Java3dModelTree) getModelTree());
        tool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        tool.setShapeSegment(sceneStart, sceneEnd);
        return tool;
    }

    /**
     * @return the intersection nearest to the start of the pick shape, in global coordinates
     */
    private Point3d intersectionOf(PickResult result, PickTool tool)
    {
        PickIntersection intersection = closestIntersection(result, tool.getStartPosition());
        if (intersection == null) {
            return null;
        }
        // Virtual-world coordinates are scene coordinates here; sceneToGlobal takes them back to
        // the caller's frame.
        Point3d point = new Point3d(intersection.getPointCoordinatesVW());
        getSceneToGlobal().transform(point);
        return point;
    }

    @Override
    public Point3d getPickedPoint(Point3d start, Point3d end)
    {
        PickTool tool = createSegmentTool(start, end);
        // A result whose intersection cannot be worked out is skipped, and the next farther one is
        // tried.
        for (PickResult result : pick(tool)) {
            Point3d point = intersectionOf(result, tool);
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    @Override
    public IComponent getPickedComponent(Point3d start, Point3d end)
    {
        PickResult[] results = pick(createSegmentTool(start, end));
        // Only the nearest result counts: when it stands for no component, the answer is null even
        // if a component lies behind it.
        return results.length > 0 ? componentOf(userDataOf(results[0])) : null;
    }

    @Override
    public Point3d pickCylinder(Point3d start, Point3d end, double radius, EntityFilterInterface filter)
    {
        PickTool tool = createSegmentTool(start, end);
        Point3d sceneStart = new Point3d(start);
        Point3d sceneEnd = new Point3d(end);
        getGlobalToScene().transform(sceneStart);
        getGlobalToScene().transform(sceneEnd);
        // The segment set by createSegmentTool is replaced by a cylinder around the same scene
        // segment; the radius is used as given, without any transform.
        tool.setShapeCylinderSegment(sceneStart, sceneEnd, radius);
        for (PickResult result : pick(tool)) {
            IComponent component = componentOf(userDataOf(result));
            // Components rejected by the filter are passed over and the search goes on with the
            // next farther result.
            if (component != null && filter.accept((Entity) component)) {
                Point3d point = intersectionOf(result, tool);
                if (point != null) {
                    return point;
                }
            }
        }
        return null;
    }

    @Override
    public IComponent getPickedComponent(int x, int y)
    {
        // The model, footprints, drawings and visualizations can all answer.
        PickResult[] results = pick(createPickCanvas(contentGroup, x, y, 0.0f));
        return results.length > 0 ? componentOf(userDataOf(results[0])) : null;
    }

    @Override
    public Object getPickedObject(int x, int y)
    {
        // Over the whole root with a 5 pixel tolerance, so thin shapes, clip polygons and
        // visualizations can be hit as well.
        PickResult[] results = pick(createPickCanvas(rootGroup, x, y, 5.0f));
        for (PickResult result : results) {
            Object userData = userDataOf(result);
            // Model data answers at once with its component, which is null when the component is
            // deleted; the loop does not go on to farther results then.
            if (userData instanceof ModelTreeNodeData) {
                return componentOf(userData);
            }
            // Shapes with any other user data, or none, are skipped.
            if (userData instanceof ClipPlane || userData instanceof VisualizationEntity) {
                return userData;
            }
        }
        return null;
    }

    @Override
    public IComponent getPickedComponent(int x, int y, EntityFilterInterface filter)
    {
        IComponent[] components = getPickedComponents(x, y, filter);
        return components.length > 0 ? components[0] : null;
    }

    @Override
    public IComponent[] getPickedComponents(int x, int y, EntityFilterInterface filter)
    {
        // Each component once, in the order of its nearest intersection.
        HashSet<IComponent> added = new HashSet<IComponent>();
        ArrayList<IComponent> result = new ArrayList<IComponent>();
        // A plain ray over the model tree only, nearest first.
        for (PickResult pickResult : pick(createPickCanvas((Java3dModelTree) getModelTree(), x, y, 0.0f))) {
            IComponent component = componentOf(userDataOf(pickResult));
            // added.add returns false for a repeat, so each component keeps only the place of its
            // nearest hit.
            if (component != null && filter.accept((Entity) component) && added.add(component)) {
                result.add(component);
            }
        }
        return result.toArray(new IComponent[result.size()]);
    }

    @Override
    public boolean getPickIntersection(int x, int y, Point3d result, Vector3d normal)
    {
        // The visualizations are consulted only when the model gives no hit.
        return pickInto((Java3dModelTree) getModelTree(), x, y, result, normal)
            || pickInto(visualizationGroup, x, y, result, normal)
            || pickInto(unclippedVisualizationGroup, x, y, result, normal);
    }

    @Override
    public boolean getPickedClipPlane(int x, int y, Point3d result, Vector3d normal)
    {
        // Picks only the clip node's branch; the outlines are not pickable, so any hit is on a
        // plane polygon.
        return pickInto((BranchGroup) getModelClipNode().getNode(), x, y, result, normal);
    }

    /**
     * Sets the nearest intersection with the branch at the canvas point, in global coordinates,
     * and the normal of the surface there.
     */
    private boolean pickInto(BranchGroup branch, int x, int y, Point3d result, Vector3d normal)
    {
        PickCanvas tool = createPickCanvas(branch, x, y, 0.0f);
        for (PickResult pickResult : pick(tool)) {
            // The first result that yields an intersection wins; the rest are not looked at.
            PickIntersection intersection = closestIntersection(pickResult, tool.getStartPosition());
            if (intersection != null) {
                if (result != null) {
                    result.set(intersection.getPointCoordinatesVW());
                    getSceneToGlobal().transform(result);
                }
                if (normal != null) {
                    // The normal is the cross product of the hit primitive's first two edges,
                    // taken from its scene-coordinate corners, so its sign follows the winding:
                    // corners (0,0,0), (1,0,0) and (0,1,0) give (0,0,1).
                    Point3d[] corners = intersection.getPrimitiveCoordinatesVW();
                    normal.set(0.0, 0.0, 0.0);
                    // A primitive with fewer than three corners, such as a line, or a degenerate
                    // triangle leaves the zero vector.
                    if (corners.length >= 3) {
                        Vector3d a = new Vector3d();
                        Vector3d b = new Vector3d();
                        a.sub(corners[1], corners[0]);
                        b.sub(corners[2], corners[0]);
                        normal.cross(a, b);
                        if (normal.lengthSquared() > 0.0) {
                            normal.normalize();
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getPickedLine(int x, int y, Point3d outIntersection, Point3d outEdge1, Point3d outEdge2)
    {
        // The footprint lines within eight pixels of the point.
        PickCanvas tool = createPickCanvas((BranchGroup) getFootPrintNode().getNode(), x, y, 8.0f);
        for (PickResult pickResult : pick(tool)) {
            // Only line geometry counts; hits on any other geometry are skipped.
            if (!(pickResult.getGeometryArray() instanceof LineArray)) {
                continue;
            }
            PickIntersection intersection = closestIntersection(pickResult, tool.getStartPosition());
            // A primitive with two corners is one line segment, and its ends become the edge.
            if (intersection != null && intersection.getPrimitiveCoordinatesVW().length == 2) {
                Point3d[] edge = intersection.getPrimitiveCoordinatesVW();
                // Null outputs are skipped; each given output gets its value mapped to global
                // coordinates.
                Point3d[] outputs = {outIntersection, outEdge1, outEdge2};
                Point3d[] values = {intersection.getPointCoordinatesVW(), edge[0], edge[1]};
                for (int i = 0; i < outputs.length; i++) {
                    if (outputs[i] != null) {
                        outputs[i].set(values[i]);
                        getSceneToGlobal().transform(outputs[i]);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The appearances of the model, one per material and polygon offset layer, sharing the
     * polygon and shading attributes that the settings change.
     */
    static final class AppearanceCache
    {
        /**
         * The specular colour of every material while specular highlights are on; BLACK replaces
         * it when they are off.
         */
        private static final Color3f SPECULAR = new Color3f(0.3f, 0.3f, 0.3f);
        private static final Color3f BLACK = new Color3f(0.0f, 0.0f, 0.0f);

        /**
         * Keyed by layer, then by MaterialInfo, so the MaterialInfo's equals and hashCode decide
         * which shapes share an appearance.
         */
        private final HashMap<Integer, HashMap<MaterialInfo, Appearance>> appearances =
            new HashMap<Integer, HashMap<MaterialInfo, Appearance>>();
        /**
         * One PolygonAttributes per layer, shared by every appearance of that layer, so a setting
         * change touches one object per layer.
         */
        private final HashMap<Integer, PolygonAttributes> polygonAttributes =
            new HashMap<Integer, PolygonAttributes>();
        /**
         * A single ColoringAttributes shared by all appearances, so the shade model change in
         * setPolygonMode reaches them all at once.
         */
        private final ColoringAttributes coloringAttributes = new ColoringAttributes();
        /**
         * Every Material ever made, kept so that setSpecularEnabled can update them all.
         */
        private final ArrayList<Material> materials = new ArrayList<Material>();
        /**
         * These four settings are used for layers and materials created later; the setters also
         * push them into the existing ones.
         */
        private int polygonMode = PolygonAttributes.POLYGON_FILL;
        private int cullFace = PolygonAttributes.CULL_NONE;
        private boolean backFaceNormalFlip = true;
        private boolean specularEnabled = true;

        AppearanceCache()
        {
            coloringAttributes.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
        }

        /**
         * @param layer the polygon offset layer: 0 for the model, higher layers are drawn over
         *        coplanar faces of lower ones
         * @return the shared appearance of the material
         */
        synchronized Appearance getAppearance(MaterialInfo material, int layer)
        {
            Integer key = Integer.valueOf(layer);
            HashMap<MaterialInfo, Appearance> layerAppearances = appearances.get(key);
            if (layerAppearances == null) {
                layerAppearances = new HashMap<MaterialInfo, Appearance>();
                appearances.put(key, layerAppearances);
                PolygonAttributes polygon = new PolygonAttributes(polygonMode, cullFace, 0.0f);
                // The offset factor is minus the layer: layer 2 gets -2 and is pulled nearer the
                // viewer than layer 1, while layer 0 gets no offset.
                polygon.setPolygonOffsetFactor(-layer);
                polygon.setBackFaceNormalFlip(backFaceNormalFlip);
                // These capabilities let the setters below change the shared attributes after the
                // graph is live.
                polygon.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
                polygon.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
                polygon.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
                polygonAttributes.put(key, polygon);
            }
            Appearance appearance = layerAppearances.get(material);
            if (appearance == null) {
                Color3f color = new Color3f(material.red, material.green, material.blue);
                // Emission is the colour scaled by material.emission: the colour (1, 0.5, 0) with
                // an emission of 0.2 gives (0.2, 0.1, 0).
                Color3f emission = new Color3f(color);
                emission.scale(material.emission);
                // Ambient and diffuse both take the material colour; shininess is 32.
                Material j3dMaterial = new Material(color, emission, color,
                    specularEnabled ? SPECULAR : BLACK, 32.0f);
                // Allows setSpecularEnabled to change the specular colour later.
                j3dMaterial.setCapability(Material.ALLOW_COMPONENT_WRITE);
                materials.add(j3dMaterial);

                appearance = new Appearance();
                appearance.setMaterial(j3dMaterial);
                appearance.setPolygonAttributes(polygonAttributes.get(key));
                appearance.setColoringAttributes(coloringAttributes);
                // Opaque materials get no transparency attributes at all.
                if (material.transparency > 0.0f) {
                    appearance.setTransparencyAttributes(new TransparencyAttributes(
                        TransparencyAttributes.BLENDED, material.transparency));
                }
                layerAppearances.put(material, appearance);
            }
            return appearance;
        }

        synchronized void setPolygonMode(PolygonMode mode)
        {
            // Wireframe draws polygon outlines; Flat and every other mode draw filled polygons.
            polygonMode = mode == PolygonMode.Wireframe ? PolygonAttributes.POLYGON_LINE
                : PolygonAttributes.POLYGON_FILL;
            for (PolygonAttributes polygon : polygonAttributes.values()) {
                polygon.setPolygonMode(polygonMode);
            }
            // Flat uses flat shading and every other mode uses Gouraud shading.
            coloringAttributes.setShadeModel(mode == PolygonMode.Flat ? ColoringAttributes.SHADE_FLAT
                : ColoringAttributes.SHADE_GOURAUD);
        }

        synchronized void setBackFaceCulling(boolean enabled)
        {
            // Back faces are culled when enabled; otherwise no faces are culled.
            cullFace = enabled ? PolygonAttributes.CULL_BACK : PolygonAttributes.CULL_NONE;
            for (PolygonAttributes polygon : polygonAttributes.values()) {
                polygon.setCullFace(cullFace);
            }
        }

        synchronized void setBackFaceNormalFlip(boolean enabled)
        {
            backFaceNormalFlip = enabled;
            for (PolygonAttributes polygon : polygonAttributes.values()) {
                polygon.setBackFaceNormalFlip(enabled);
            }
        }

        synchronized void setSpecularEnabled(boolean enabled)
        {
            specularEnabled = enabled;
            for (Material material : materials) {
                material.setSpecularColor(enabled ? SPECULAR : BLACK);
            }
        }
    }
}
