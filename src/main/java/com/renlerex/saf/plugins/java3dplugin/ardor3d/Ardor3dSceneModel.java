/*
 * Builds and drives an Ardor3D scene graph for the 3D view. A root node holds the gradient
 * background, the navigation map, the model clip node and a transform node; that transform node
 * carries drawings, footprints, temporary visualizations and the model tree from global into scene
 * coordinates. Shared render states (z-buffer variants, blending, culling, wireframe, shading, two
 * lights and an optional GLSL shader) are built once in the constructor, and the setting methods
 * change them and then call renderOnce. renderUnto draws each frame, installing the shader lazily
 * and resending its uniforms when the context or program changes, then calls rendering listeners.
 * The picking methods build rays from screen or global points, pick chosen subtrees and map hits
 * back to global coordinates or to components.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.bounding.BoundingSphere;
import com.ardor3d.framework.Scene;
import com.ardor3d.image.Texture;
import com.ardor3d.image.Texture.MinificationFilter;
import com.ardor3d.light.DirectionalLight;
import com.ardor3d.light.PointLight;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.Ray3;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.RenderContext;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.BlendState.DestinationFunction;
import com.ardor3d.renderer.state.BlendState.SourceFunction;
import com.ardor3d.renderer.state.ClipState;
import com.ardor3d.renderer.state.CullState;
import com.ardor3d.renderer.state.CullState.Face;
import com.ardor3d.renderer.state.GLSLShaderObjectsState;
import com.ardor3d.renderer.state.LightState;
import com.ardor3d.renderer.state.RenderState;
import com.ardor3d.renderer.state.ShadingState;
import com.ardor3d.renderer.state.ShadingState.ShadingMode;
import com.ardor3d.renderer.state.TextureState;
import com.ardor3d.renderer.state.WireframeState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.FloatBufferData;
import com.ardor3d.scenegraph.Line;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Point;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.event.DirtyType;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.util.ContextGarbageCollector;
import com.ardor3d.util.GameTaskQueue;
import com.ardor3d.util.GameTaskQueueManager;
import com.ardor3d.util.TextureManager;
import com.ardor3d.util.geom.BufferUtils;
import com.ardor3d.util.geom.MeshCombiner;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin.LightMode;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin.PolygonMode;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PointArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Serves both as the plugin's SceneModel and as an Ardor3D Scene, so the framework calls
 * renderUnto and doPick on it directly.
 */
@ExtensionInterface
public final class Ardor3dSceneModel extends SceneModel implements Scene
{
  private final Node rootNode;
  private final Node rootTransformNode;
  private final Node sceneNode;
  /**
   * The footprint node's scene-graph node, cast to QueuedClipNode; the constructor gives it the
   * model clip state and the default z-buffer, and getPickedLine picks against it.
   */
  private final QueuedClipNode footprintNode;
  /**
   * Parent of every temporary visualization spatial; each child's user data is the
   * VisualizationEntity it was built from, which the remove and query methods rely on.
   */
  private final Node visualizationNode;
  private final PointLight pointLight;
  private final DirectionalLight directionalLight;
  /**
   * Culls back faces only when the backFaceCulling setting is on; setBackFaceCulling switches it
   * between Back and None at runtime.
   */
  private final CullState faceCullState;
  private final CullState backFaceCullState;
  private final LightState lightState;
  private final ShadingState shadingState;
  /**
   * Shared by the model tree and by the untextured visualization meshes, so setAppearanceMode
   * toggles wireframe for both at once.
   */
  private final WireframeState wireframeState;
  private final BackgroundGradientQuad backgroundQuad;
  private final NavigationMapNode navigationMapNode;
  /** Shared definition of default z-buffer state */
  private final ZBufferState defaultZBufferState = new ZBufferState();
  /** Shared definition of read-only z-buffer state for visualization of transparent objects */
  private final ZBufferState readOnlyZBufferState = new ZBufferState();
  /** Shared definition of always-succeeding z-buffer state for visualization */
  private final ZBufferState alwaysZBufferState = new ZBufferState();
  /**
   * Transparency blending state.
   */
  private final BlendState transparentBlendState;
  /**
   * Taken from the model clip node, so every node that carries it follows that node's clip planes.
   */
  private final ClipState modelClipState;
  /**
   * A disabled clip state attached to visualizations whose entity opts out of clipping, overriding
   * the clip state inherited from rootTransformNode.
   */
  private final ClipState noClipState;
  /**
   * Stays null until renderUnto loads a shader, which happens only when rendering speed
   * optimization is on; every shader uniform update below is skipped while it is null.
   */
  private GLSLShaderObjectsState shaderState = null;
  /**
   * Called after each successful draw in renderUnto; a Vector is used and the whole list is
   * cleared as soon as any listener throws.
   */
  private final Vector<RenderingListener> renderingListeners =
      new Vector<RenderingListener>();
  /**
   * The drawing node's scene-graph node; it is attached under rootTransformNode and getPickedLine
   * picks against it.
   */
  private final Node drawingNode;
  /**
   * We need to track context changes, to be able to force shaderState to be resent.
   */
  private RenderContext lastContext = null;
  /**
   * Program id the shader held at the end of the previous frame, or -1 when there was no shader;
   * renderUnto compares it with the current id to decide whether uniforms must be pushed again.
   */
  private int lastProgramId = -1;

  /**
   * Cached value of the optimize rendering speed setting, read once instead of on every render.
   */
  private final boolean optimizeSpeed;

  /**
   * Constructor.
   */
  public Ardor3dSceneModel()
  {
    // The footprint node, clip node, navigation map and model tree are created here and passed to
    // the superclass; the fields below take their Ardor3D nodes back from the superclass getters.
    super(new Ardor3dFootprintNode(), new Ardor3dModelClipNode(), new NavigationMap(),
        new ArdorModelTree());

    // Read once, so changing the setting later does not change whether renderUnto loads a shader
    // for this instance.
    optimizeSpeed = Java3dPlugin.getInstance().optimizeRenderingSpeed.getValue().booleanValue();

    Ardor3dDrawingNode node = new Ardor3dDrawingNode();
    setDrawingNode(node);
    drawingNode = (Node) node.getNode();

    Java3dPlugin plugin = Java3dPlugin.getInstance();

    modelClipState = ((Ardor3dModelClipNode) getModelClipNode()).getClipState();
    noClipState = new ClipState();
    noClipState.setEnabled(false);
    // Z-Buffer for rendering visualization polygons on top of transparent geometry.
    readOnlyZBufferState.setWritable(false);
    alwaysZBufferState.setWritable(false);
    // Always passes the depth test and writes no depth, so an entity with this state draws over
    // everything already rendered.
    alwaysZBufferState.setFunction(ZBufferState.TestFunction.Always);
    // Transparency blend state.
    transparentBlendState = new BlendState();
    transparentBlendState.setBlendEnabled(true);
    transparentBlendState.setSourceFunction(SourceFunction.SourceAlpha);
    transparentBlendState.setDestinationFunction(DestinationFunction.OneMinusSourceAlpha);
    transparentBlendState.setTestEnabled(true);
    // With alpha testing at reference 0 and GreaterThan, fragments whose alpha is exactly zero are
    // dropped, and the rest are blended by source alpha.
    transparentBlendState.setReference(0);
    transparentBlendState.setTestFunction(BlendState.TestFunction.GreaterThan);

    faceCullState = new CullState();
    faceCullState.setCullFace(plugin.backFaceCulling.getValue().booleanValue() ? Face.Back
        : Face.None);

    backFaceCullState = new CullState();
    backFaceCullState.setCullFace(Face.Back);

    final PolygonMode polygonMode = (PolygonMode) plugin.polygonMode.getValue();
    wireframeState = new WireframeState();
    // Only Wireframe mode enables the wireframe state; Flat and other modes keep polygons filled.
    wireframeState.setEnabled(polygonMode == PolygonMode.Wireframe);

    shadingState = new ShadingState();
    shadingState
        .setShadingMode(polygonMode == PolygonMode.Flat ? ShadingMode.Flat : ShadingMode.Smooth);

    rootNode = new Node("RootNode");
    rootTransformNode = new Node("RootTransformNode");
    sceneNode = new Node("SceneNode");
    visualizationNode = new Node("VisualizationNode");
    backgroundQuad = new BackgroundGradientQuad();
    backgroundQuad.setColors(plugin.backgroundTopColor.getValue(),
        plugin.backgroundBottomColor.getValue());
    navigationMapNode = new NavigationMapNode(getNavigationMap());

    // The default z-buffer on the root is inherited by every subtree that sets no z-buffer state
    // of its own.
    rootNode.setRenderState(defaultZBufferState);
    rootNode.getSceneHints().setCullHint(CullHint.Never);

    // The setting is a percentage: for example 80 gives a diffuse of 0.8 on every channel and half
    // of that, 0.4, as ambient.
    final float brightness = plugin.lightIntensity.getValue().intValue() / 100.0f;
    final ColorRGBA diffuse = new ColorRGBA(brightness, brightness, brightness, 1);
    final ColorRGBA ambient = new ColorRGBA(brightness * 0.5f, brightness * 0.5f, brightness * 0.5f,
        1);
    pointLight = new PointLight();
    // Both lights are attached to one light state but only the one matching the light mode setting
    // is enabled, so setDirectionalLight only has to flip the two enabled flags.
    pointLight.setEnabled(plugin.lightMode.getValue() == LightMode.PointLight);
    pointLight.setDiffuse(diffuse);
    pointLight.setAmbient(ambient);
    pointLight.setSpecular(ColorRGBA.BLACK_NO_ALPHA);
    pointLight.setAttenuate(false);

    directionalLight = new DirectionalLight();
    directionalLight.setEnabled(plugin.lightMode.getValue() == LightMode.DirectionalLight);
    directionalLight.setDiffuse(diffuse);
    directionalLight.setAmbient(ambient);
    directionalLight.setSpecular(ColorRGBA.BLACK_NO_ALPHA);
    directionalLight.setAttenuate(false);

    lightState = new LightState();
    lightState.attach(pointLight);
    lightState.attach(directionalLight);
    rootNode.setRenderState(lightState);

    // The model tree sits under sceneNode, which adds the clip, cull, wireframe and shading
    // states; those therefore reach the model tree but not the drawings, footprints or
    // visualizations.
    sceneNode.setRenderState(modelClipState);
    sceneNode.setRenderState(faceCullState);
    sceneNode.setRenderState(wireframeState);
    sceneNode.setRenderState(shadingState);
    sceneNode.attachChild((ArdorModelTree) getModelTree());

    // The background, navigation map and clip node sit directly under the root and are not moved
    // by the global-to-scene transform that is applied to rootTransformNode.
    rootNode.attachChild(backgroundQuad);
    rootNode.attachChild(navigationMapNode);
    rootNode.attachChild((Node) getModelClipNode().getNode());
    rootNode.attachChild(rootTransformNode);
    // Gives everything under the transform node the model clip planes; visualizations that opt out
    // override this with noClipState.
    rootTransformNode.setRenderState(modelClipState);

    footprintNode = (QueuedClipNode) getFootPrintNode().getNode();
    footprintNode.setRenderState(modelClipState);
    footprintNode.setRenderState(defaultZBufferState);

    rootTransformNode.attachChild(drawingNode);
    rootTransformNode.attachChild(footprintNode);
    rootTransformNode.attachChild(visualizationNode);
    rootTransformNode.attachChild(sceneNode);

    // Render grabbing listener, used when Robot capture is NOT used.
    if (!Snapshot.ROBOT_CAPTURE)
    {
      // Without Robot capture, screenshots are taken by ScreenGrabber, which runs as a rendering
      // listener after every frame.
      addRenderingListener(ScreenGrabber.getInstance());
    }
  }

  /**
   * @see com.renlerex.saf.plugins.java3dplugin.SceneModel#buildModelTree
   */
  @Override
  public void buildModelTree(final Component topLevelAncestor)
  {
    // The superclass fills the model tree first; only then is the global-to-scene transform
    // applied and the bounds computed, so the bounds cover the new content in scene coordinates.
    super.buildModelTree(topLevelAncestor);
    Ardor3dUtils.applyTransform(rootTransformNode, globalToScene);

    // World bounds must be valid before updateMeshNodes, which depends on the finished world bound
    // of the tree.
    rootNode.updateGeometricState(0);
    rootNode.updateWorldBound(true);
    // now that we have a solid world bound, notify mesh nodes to refresh themselves
    ((ArdorModelTree) getModelTree()).updateMeshNodes();

    // trigger a draw command.
    renderOnce();
  }

  public Node getRoot()
  {
    return rootNode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cameraMoved(final com.renlerex.saf.plugins.java3dplugin.Camera camera)
  {
    // The point light gets the camera position converted into scene coordinates, while the
    // directional light takes the camera direction as it is, so lighting follows the viewer.
    final Vector3d direction = new Vector3d();
    final Point3d position = new Point3d();
    camera.getDirection(direction);
    camera.getPosition(position);
    getGlobalToScene().transform(position);
    pointLight.setLocation(position.x, position.y, position.z);
    directionalLight.setDirection(direction.x, direction.y, direction.z);

    if (shaderState != null)
    {
      ArdorCamera arcam = (ArdorCamera) camera;
      // The same position variable is overwritten with the model-view position, because the shader
      // expects the light position in eye space rather than scene space.
      arcam.getModelViewPosition(position);

      // isPointLightActive also requires a perspective camera, so an orthogonal camera makes the
      // shader use directional lighting even in point light mode.
      shaderState.setUniform("is_point_light", isPointLightActive(camera));
      shaderState.setUniform("light_position", new Vector3(position.x, position.y, position.z));
      shaderState.setNeedsRefresh(true);
    }

    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLightIntensity(final float intensity)
  {
    // clampLocal keeps each channel within 0 to 1: an intensity of 1.5 yields a diffuse of 1.0 and
    // an ambient of 0.75, while the shader uniform below gets the unclamped 1.5.
    final ColorRGBA diffuse = new ColorRGBA(intensity, intensity, intensity, 1);
    diffuse.clampLocal();
    final ColorRGBA ambient = new ColorRGBA(intensity * 0.5f, intensity * 0.5f, intensity * 0.5f, 1);
    ambient.clampLocal();
    directionalLight.setDiffuse(diffuse);
    directionalLight.setAmbient(ambient);
    pointLight.setDiffuse(diffuse);
    pointLight.setAmbient(ambient);

    if (shaderState != null)
    {
      shaderState.setUniform("light_intensity", intensity);
    }

    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDirectionalLight(final Java3dPlugin.LightMode mode)
  {
    // Any mode other than PointLight enables the directional light; exactly one of the two lights
    // is enabled afterwards.
    boolean isPoint = mode == LightMode.PointLight;
    pointLight.setEnabled(isPoint);
    directionalLight.setEnabled(!isPoint);

    if (shaderState != null)
    {
      shaderState.setUniform("is_point_light", isPoint);
    }

    renderOnce();
  }

  public boolean renderUnto(Renderer renderer)
  {
    // The order of steps in this method matters: queued render tasks and context cleanup run
    // first, then the shader is installed, then uniforms are refreshed, and only then is the root
    // drawn.
    backgroundQuad.refreshColors();

    RenderContext currentContext = ContextManager.getCurrentContext();

    // execute any pending tasks
    final GameTaskQueue queue = GameTaskQueueManager.getManager(currentContext).getQueue("render");
    // Runs tasks queued for this context's "render" queue on the render thread, so scene changes
    // posted from other threads take effect before the draw.
    queue.execute(renderer);
    try
    {
      // Errors from releasing unused GPU resources are printed and swallowed so that a single
      // failure does not stop the frame.
      ContextGarbageCollector.doRuntimeCleanup(renderer);
    }
    catch (Throwable t) // include error
    {
      System.err.println(t.getMessage());
    }

    // install shader
    if (optimizeSpeed && shaderState == null)
    {
      // When loading fails, shaderState stays null and loading is tried again on the next frame,
      // because the condition stays true.
      initShaderState(currentContext);
    }

    // Read before refreshComponentShaderState, which may reset _programID to -1. lastProgramId is
    // stored after the draw, so it holds the id the shader ended the previous frame with.
    int newProgramId = shaderState != null ? shaderState._programID : -1;
    // A new context, or a program id that differs from the one recorded after the last draw, means
    // the uniforms may no longer be in the GPU program, so a forced refresh is requested.
    boolean contextChanged = lastContext != currentContext;
    boolean programChanged = lastProgramId != newProgramId;
    refreshComponentShaderState(contextChanged || programChanged);
    lastContext = currentContext;

    try
    {
      renderer.draw(rootNode);
    }
    catch (IllegalStateException e)
    {
      // When optimization is on, a draw failure is reported and the setting is switched off
      // instead of being thrown; with optimization off, the exception propagates to the caller.
      if (Java3dPlugin.getInstance().optimizeRenderingSpeed.getValue())
      {
        e.printStackTrace();
        System.err.println("Turned Optimize Rendering Speed OFF");
        Java3dPlugin.getInstance().optimizeRenderingSpeed.setValue(false);
      }
      else
      {
        throw e;
      }
    }
    // Recorded after the draw so that next frame's comparison sees the id the shader really ended
    // this frame with.
    lastProgramId = shaderState != null ? shaderState._programID : -1;
    try
    {
      // do things you want to do after the render.
      for (RenderingListener listener : renderingListeners)
      {
        listener.render(renderer, rootNode);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // we'll clear all listeners if an issue is detected
      renderingListeners.clear();
    }
    // Always reports that the frame was rendered, even when the draw failed and was swallowed
    // above.
    return true;
  }

  public void addRenderingListener(RenderingListener listener)
  {
    renderingListeners.add(listener);
  }

  /**
   * Loads the shader matching the GPU vendor and capabilities of the given context and installs
   * it on the scene node.
   */
  private void initShaderState(RenderContext context)
  {
    if (context != null)
    {
      String extensionName = "geometry";
      String shader = "geometry";
      Ardor3dUtils.GPUVendor vendor = Ardor3dUtils.getGpuVendor(context);
      boolean geometryInstancing =
          context.getCapabilities().isGeometryInstancingSupported();
      if (vendor == Ardor3dUtils.GPUVendor.Intel)
      {
        shader = extensionName;
      }
      else if (vendor == Ardor3dUtils.GPUVendor.NVidia)
      {
        shader = geometryInstancing ? extensionName + "Instancing" : extensionName;
      }
      else
      {
        shader = geometryInstancing ? extensionName + "Instancing" : extensionName;
        // If the amd-legacy-mode system property is absent, the driver version decides; if it is
        // present, only the value "true" (in any case) adds the suffix and any other value leaves
        // the suffix off.
        String compatMode = System.getProperty("amd-legacy-mode");
        if (compatMode == null)
        {
          String driverVersion = Ardor3dUtils.getDriverVersion(context);
          if (driverVersion != null && (driverVersion.startsWith("11.") ||
              driverVersion.startsWith("12.") || driverVersion.startsWith("13.")))
          {
            shader = shader + "Legacy";
          }
        }
        else if ("true".equalsIgnoreCase(compatMode))
        {
          shader = shader + "Legacy";
        }
      }

      shaderState = Ardor3dUtils.loadShaders(shader, extensionName);

      if (shaderState != null)
      {
        Java3dPlugin plugin = Java3dPlugin.getInstance();

        // Sets the initial uniforms from the plugin settings, with the intensity converted from a
        // percentage to a 0 to 1 scale as in the constructor.
        final float lightIntensity = plugin.lightIntensity.getValue().intValue() / 100.0f;
        final boolean isPointLight =
            plugin.lightMode.getValue() == LightMode.PointLight;
        shaderState.setUniform("is_point_light", isPointLight);
        shaderState.setUniform("light_intensity", lightIntensity);
        // The shader is placed on sceneNode, so it affects only the model tree, and world render
        // states are updated right away so the next draw uses it.
        sceneNode.setRenderState(shaderState);
        sceneNode.updateWorldRenderStates(true);
      }
    }
  }

  private boolean isPointLightActive(com.renlerex.saf.plugins.java3dplugin.Camera camera)
  {
    // True only in point light mode with a perspective camera; an orthogonal view treats the light
    // as directional.
    return Java3dPlugin.getInstance().lightMode.getValue() == LightMode.PointLight &&
        !camera.isOrthogonalMode();
  }

  public void refreshComponentShaderState(boolean force)
  {
    // Without force this does nothing, so renderUnto pushes uniforms only on a context or program
    // change rather than on every frame.
    if (shaderState != null && force)
    {
      Java3dPlugin plugin = Java3dPlugin.getInstance();

      final float lightIntensity = plugin.lightIntensity.getValue().intValue() / 100.0f;
      Point3d position = new Point3d();
      ArdorCamera camera = (ArdorCamera) plugin.getCamera();
      camera.getModelViewPosition(position);
      shaderState.setUniform("is_point_light", isPointLightActive(camera));
      shaderState.setUniform("light_intensity", lightIntensity);
      shaderState.setUniform("light_position", new Vector3(position.x, position.y, position.z));

      // Marks the shader to be sent again and clears the program id, which is why renderUnto reads
      // the id before calling this method.
      shaderState._needSendShader = true;
      shaderState._programID = -1;

      shaderState.setNeedsRefresh(true);
    }
  }

  /**
   * Always returns null; picking goes through the methods below, which build their own
   * PickResults.
   */
  @Override
  public com.ardor3d.intersection.PickResults doPick(Ray3 pickRay)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackgroundGradient(final Color top, final Color bottom)
  {
    super.setBackgroundGradient(top, bottom);
    // The superclass keeps the colors, and the quad applies them; renderUnto calls refreshColors
    // on the quad before every draw.
    backgroundQuad.setColors(top, bottom);
    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearTemporaryVisualization()
  {
    // Removes every temporary visualization at once, whatever entity or user data it carries.
    visualizationNode.detachAllChildren();
    renderOnce();
  }

  /**
   * Creates a line mesh using the given line array entity.
   * 
   * @param entity The entity to create the line mesh for.
   * @return The created mesh.
   */
  private Mesh createLineMesh(final LineArrayEntity entity)
  {
    final Point3d[] points = entity.getPoints();
    // The emptiness check uses the entity's points, but the vertex buffer is built from its local
    // points, three floats per point, and the entity's transform with offset is applied to the
    // mesh afterwards.
    if (points == null || points.length == 0)
      return null;
    final Point3d[] localPoints = entity.getLocalPoints();

    final FloatBuffer position = BufferUtils.createVector3Buffer(localPoints.length);
    for (final Point3d point : localPoints)
    {
      position.put((float) point.x).put((float) point.y).put((float) point.z);
    }

    final Line result = new Line();
    result.getMeshData().setVertexBuffer(position);
    result.setLineWidth(entity.getLineThickness());
    result.setAntialiased(Java3dPlugin.getInstance().linesAntialiasing.getValue().booleanValue());
    if (entity.getPatternType() != 0)
    {
    }
    // Pattern type 4 uses the entity's own mask cast to 16 bits; types 1 to 3 use fixed masks, and
    // any other value uses a mask with all bits set, which is a solid line.
    switch (entity.getPatternType())
    {
      case 1:
        result.setStipplePattern((short) 0xFF00);
        break;
      case 2:
        result.setStipplePattern((short) 0x8080);
        break;
      case 3:
        result.setStipplePattern((short) 0xFE10);
        break;
      case 4:
        result.setStipplePattern((short) entity.getPatternMask());
        break;
      default: // defaults
        result.setStipplePattern((short) 0xFFFF);
        break;
    }

    Ardor3dUtils.applyTransform(result, entity.getTransformWithOffset());
    return result;
  }

  /**
   * Creates a point mesh using the given point array entity.
   * 
   * @param entity The entity to create the point mesh for.
   * @return The created mesh.
   */
  private Mesh createPointMesh(final PointArrayEntity entity)
  {
    // Returns null for an empty point array, which addTemporaryVisualization then skips. The point
    // size comes from the entity's line thickness, and points are always antialiased, unlike
    // lines.
    if (entity.getPoints().length == 0)
      return null;

    final Point3d[] localPoints = entity.getLocalPoints();

    final FloatBuffer position = BufferUtils.createVector3Buffer(localPoints.length);
    for (final Point3d point : localPoints)
    {
      position.put((float) point.x).put((float) point.y).put((float) point.z);
    }

    final Point result = new Point();
    result.getMeshData().setVertexBuffer(position);
    result.setPointSize(entity.getLineThickness());
    result.setAntialiased(true);
    Ardor3dUtils.applyTransform(result, entity.getTransformWithOffset());
    return result;
  }

  /**
   * Creates a polygon mesh using the given polygon entity.
   * 
   * @param polyEntity The entity to create the polygon mesh for.
   * @return The created mesh.
   */
  private Mesh createPolygonMesh(final PolygonEntity polyEntity)
  {
    if (polyEntity.getProfiles().length == 0)
    {
      // No need to render an empty polygon
      return null;
    }
    ArrayList<Mesh> meshes = new ArrayList<Mesh>();
    Point3d[][] profiles = polyEntity.getLocalProfiles();
    ArrayList<Point3d[]>[] holeLists = polyEntity.getLocalHoleLists();

    // Each profile is triangulated on its own with the hole list at the same index; holeLists may
    // be null, in which case no profile gets holes.
    for (int i = 0; i < profiles.length; i++)
    {
      ArrayList<Point3d[]> holes = holeLists != null ? holeLists[i] : null;
      GeometryArray polygon =
          GeometryFactory.getInstance().createPolygon(profiles[i], holes, null);
      Mesh mesh = new Mesh();
      Ardor3dUtils.fillMeshData(mesh, polygon);
      meshes.add(mesh);
    }
    Mesh mesh = null;
    // Several profiles are merged into one mesh so the entity stays a single spatial; a lone
    // profile's mesh is used as it is.
    if (meshes.size() > 1)
    {
      mesh = MeshCombiner.combine(meshes);
    }
    else
    {
      mesh = meshes.get(0);
    }
    // Only an entity with a snapshot and exactly one four-point profile is textured; any other
    // polygon gets the shared wireframe state instead.
    if (polyEntity.getSnapshot() != null && profiles.length == 1 && profiles[0].length == 4)
    {
      // Single quad: map the snapshot image onto it as a texture
      FloatBuffer buffer = mesh.getMeshData().getTextureBuffer(0);
      if  (buffer  == null)
      {
        buffer = BufferUtils.createVector2Buffer(6);
        mesh.getMeshData().setTextureCoords(new FloatBufferData(buffer, 2),  0);
      }
      // Six (u,v) pairs are written: (0,1),(0,0),(1,0) and (0,1),(1,0),(1,1), two triangles that
      // together cover the unit square of the image.
      buffer.clear();
      buffer.put(0).put(1);
      buffer.put(0).put(0);
      buffer.put(1).put(0);
      buffer.put(0).put(1);
      buffer.put(1).put(0);
      buffer.put(1).put(1);
      Texture texture =
          TextureManager.loadFromImage(
              Ardor3dUtils.toImage(polyEntity.getSnapshot().getImage()),
              MinificationFilter.Trilinear);
      TextureState ts = new TextureState();
      ts.setTexture(texture);
      ts.setEnabled(true);
      // This local blend state has the same settings as the shared field but is a separate object
      // owned by this mesh; in addTemporaryVisualization, the shared state replaces it only when
      // the entity is transparent.
      BlendState transparentBlendState = new BlendState();
      transparentBlendState.setBlendEnabled(true);
      transparentBlendState.setSourceFunction(SourceFunction.SourceAlpha);
      transparentBlendState.setDestinationFunction(DestinationFunction.OneMinusSourceAlpha);
      transparentBlendState.setTestEnabled(true);
      transparentBlendState.setReference(0);
      transparentBlendState.setTestFunction(BlendState.TestFunction.GreaterThan);
      mesh.setRenderState(transparentBlendState);
      mesh.setRenderState(ts);
    }
    else
    {
      mesh.setRenderState(wireframeState);
    }

    Ardor3dUtils.applyTransform(mesh, polyEntity.getTransformWithOffset());
    return mesh;
  }

  /**
   * Creates a polygon mesh using the given Brep entity.
   * 
   * @param brepEntity The entity to create the polygon mesh for.
   * @return The created mesh.
   */
  private Mesh createBrepMesh(final BrepEntity brepEntity)
  {
    Mesh mesh = new Mesh();
    // Both buffers are sized for the entity's vertex count with three floats per vertex, and the
    // vertex and normal arrays are copied into them as they are.
    int numVertices = brepEntity.getVertexCount();
    FloatBuffer vertices = BufferUtils.createVector3Buffer(numVertices);
    final FloatBuffer normals = BufferUtils.createVector3Buffer(numVertices);
    vertices.put(brepEntity.getLocalVertices());
    normals.put(brepEntity.getNormals());
    mesh.getMeshData().setVertexBuffer(vertices);
    mesh.getMeshData().setNormalBuffer(normals);
    Ardor3dUtils.applyTransform(mesh, brepEntity.getTransformWithOffset());
    // Brep meshes follow the wireframe setting through the shared state, like untextured polygons.
    mesh.setRenderState(wireframeState);

    return mesh;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addTemporaryVisualization(final VisualizationEntity entity)
  {
    // Entities of any other type, line or point arrays with no points, polygons without profiles
    // and text that is blank after trimming produce no spatial, and then nothing is added or
    // rendered.
    Spatial spatial = null;
    if (entity instanceof LineArrayEntity)
    {
      spatial = createLineMesh((LineArrayEntity) entity);
    }
    else if (entity instanceof PointArrayEntity)
    {
      spatial = createPointMesh((PointArrayEntity) entity);
    }
    else if (entity instanceof PolygonEntity)
    {
      spatial = createPolygonMesh((PolygonEntity) entity);
    }
    else if (entity instanceof TextEntity)
    {
      final TextEntity textEntity = (TextEntity) entity;
      if (textEntity.getText().trim().length() > 0)
      {
        spatial = new TextEntityNode(textEntity);
      }
    }
    else if (entity instanceof BrepEntity)
    {
      spatial = createBrepMesh((BrepEntity) entity);
    }
    if (spatial != null)
    {
      // Disable clipping, if the entity does not use it
      if (!entity.useClipping())
      {
        // Besides disabling clip planes, culling is turned off so the spatial still renders when
        // its bounds lie outside the view.
        spatial.getSceneHints().setCullHint(CullHint.Never);
        spatial.setRenderState(noClipState);
      }

      spatial.setUserData(entity);
      // Opaque non-text spatials go to the visualization bucket with the inherited depth writing.
      // Text, and any entity with nonzero transparency, is blended and tested against depth
      // without writing depth, in the transparent bucket.
      if (entity.getTransparency() == 0 && !(spatial instanceof TextEntityNode))
      {
        spatial.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.visualization);
      }
      else
      {
        spatial.setRenderState(transparentBlendState);
        spatial.setRenderState(readOnlyZBufferState);
        spatial.getSceneHints().setRenderBucketType(
            Ardor3dRenderer.BucketTypes.transparentVisualization);
      }

      // Disable Z Buffer test. Entity will be rendered always on top of other content.
      if (entity.isNoZBufferTest())
      {
        // Applied after the transparency choice, so this depth state overrides the read-only one;
        // line arrays are also moved to the transparent bucket.
        spatial.setRenderState(alwaysZBufferState);
        if (entity instanceof LineArrayEntity)
        {
          spatial.getSceneHints().setRenderBucketType(
              Ardor3dRenderer.BucketTypes.transparentVisualization);
        }
      }

      // Visualizations ignore the scene lights and show their plain color.
      spatial.getSceneHints().setLightCombineMode(LightCombineMode.Off);

      if (spatial instanceof Mesh)
      {
        Mesh mesh = (Mesh) spatial;

        mesh.setModelBound(new BoundingBox());

        // Textured snapshot quads keep their texture colors; every other mesh gets the entity
        // color with its transparency as the default color.
        if (mesh.getLocalRenderState(RenderState.StateType.Texture) == null)
        {
          mesh.setDefaultColor(Ardor3dUtils.fromColor3f(entity.getColor(),
              entity.getTransparency()));
        }
        mesh.getSceneHints().setPickingHint(PickingHint.Pickable, true);
      }

      visualizationNode.attachChild(spatial);
      // The new spatial's state is updated and the parent's bounds are marked dirty, so the bounds
      // include it before the next draw and pick.
      spatial.updateGeometricState(0, false);
      visualizationNode.markDirty(DirtyType.Bounding);

      renderOnce();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeTemporaryVisualization(final Object userData)
  {
    // A null argument removes nothing, so entities with no user data can only be removed by
    // passing the entity itself.
    if (userData == null)
      return;
    boolean detached = false;
    // Iterates from the last child down so that detachChildAt does not shift the indices of
    // children not yet visited, and every match is removed, not only the first.
    for (int i = visualizationNode.getNumberOfChildren() - 1; i >= 0; i--)
    {
      Spatial spatial = visualizationNode.getChild(i);
      final Object spatialUserData = spatial.getUserData();
      if (!(spatialUserData instanceof VisualizationEntity))
        continue;
      final VisualizationEntity entity = (VisualizationEntity) spatialUserData;
      final Object entityUserData = entity.getUserData();
      // Matches the entity itself by identity, or its user data by identity or by equals.
      if (entity == userData ||
          entityUserData != null && (entityUserData == userData || userData.equals(entityUserData)))
      {
        visualizationNode.detachChildAt(i);
        detached = true;
      }
    }
    if (detached)
    {
      renderOnce();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeTemporaryVisualizationWithPattern(final String pattern)
  {
    // Same backward removal as removeTemporaryVisualization, but an entity is matched when
    // Operators.MATCHES accepts its user data against the pattern; entities with null user data
    // are never matched.
    if (pattern == null)
      return;
    boolean detached = false;
    for (int i = visualizationNode.getNumberOfChildren() - 1; i >= 0; i--)
    {
      Spatial spatial = visualizationNode.getChild(i);
      final Object spatialUserData = spatial.getUserData();
      if (!(spatialUserData instanceof VisualizationEntity))
        continue;
      final VisualizationEntity entity = (VisualizationEntity) spatialUserData;
      final Object entityUserData = entity.getUserData();
      if (entityUserData != null && Operators.MATCHES.accept(entityUserData, pattern))
      {
        visualizationNode.detachChildAt(i);
        detached = true;
      }
    }
    if (detached)
    {
      renderOnce();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getVisualizationEntities(final Collection<VisualizationEntity> result)
  {
    // Adds entities in reverse attach order and leaves existing contents of result in place;
    // children whose user data is not a VisualizationEntity are skipped.
    for (int i = visualizationNode.getNumberOfChildren() - 1; i >= 0; i--)
    {
      Spatial spatial = visualizationNode.getChild(i);
      final Object spatialUserData = spatial.getUserData();
      if (!(spatialUserData instanceof VisualizationEntity))
        continue;
      result.add((VisualizationEntity) spatialUserData);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAppearanceMode(final PolygonMode mode)
  {
    // Flat gives flat shading; any other mode, Wireframe included, is smooth, and only Wireframe
    // turns on the wireframe state.
    final boolean flat = (mode == PolygonMode.Flat);
    shadingState.setShadingMode(flat ? ShadingMode.Flat : ShadingMode.Smooth);
    wireframeState.setEnabled(mode == PolygonMode.Wireframe);

    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSpecularEnabled(final boolean enabled)
  {
    // Changes no render state; it only requests a redraw.
    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackFaceNormalFlip(final boolean enabled)
  {
    // Two-sided lighting lights back faces using their flipped normals.
    lightState.setTwoSidedLighting(enabled);

    renderOnce();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackFaceCulling(final boolean enabled)
  {
    faceCullState.setCullFace(enabled ? Face.Back : Face.None);

    renderOnce();
  }

  /**
   * Builds the ray through the given screen pixel with the plugin's current camera, which must be
   * an ArdorCamera.
   */
  private Ray3 createPickRay(int screenX, int screenY)
  {
    ArdorCamera camera = (ArdorCamera) Java3dPlugin.getInstance().getCamera();

    return camera.createPickRay(screenX, screenY);
  }

  /**
   * Creates a pick ray from point in world coordinates.
   * 
   * @param start Start in world coordinates
   * @param end End in world coordinates
   * @return Pick ray
   */
  private Ray3 createWorldRay(final Point3d start, final Point3d end)
  {
    // Pick ray in scene coordinates.
    Point3d globalStart = new Point3d(start);
    Point3d globalEnd = new Point3d(end);

    // Both endpoints are moved into scene coordinates before the direction is taken, because
    // picking runs against the transformed scene graph.
    getGlobalToScene().transform(globalStart);
    getGlobalToScene().transform(globalEnd);

    // store the pick origin
    Vector3 origin = new Vector3(globalStart.x, globalStart.y, globalStart.z);

    // Create direction
    Vector3 directionVector =
        new Vector3(globalEnd.x - globalStart.x, globalEnd.y - globalStart.y, globalEnd.z -
            globalStart.z);

    // Normalize for the ray
    directionVector.normalizeLocal();

    // Store the pick direction
    return new Ray3(origin, directionVector);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Point3d getPickedPoint(final Point3d start, final Point3d end)
  {
    // The squared global distance between the endpoints is passed as the third PickResults
    // argument. The closest hit on sceneNode is converted back to global coordinates; a miss
    // returns null.
    double maxDistance = start.distanceSquared(end);
    Ray3 ray = createWorldRay(start, end);
    PickResults pickResults = new PickResults(7, 0.0, maxDistance);
    pickResults.pickSpatial(sceneNode, ray);
    PickIntersection closest = pickResults.getClosest();
    if (closest != null)
    {
      ReadOnlyVector3 location = closest.getLocation();
      Point3d pointPicked = new Point3d(location.getX(), location.getY(), location.getZ());
      getSceneToGlobal().transform(pointPicked);
      return pointPicked;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IComponent getPickedComponent(final Point3d start, final Point3d end)
  {
    double maxDistance = start.distanceSquared(end);
    Ray3 ray = createWorldRay(start, end);
    // Only the closest hit is considered: if it is not an EntityMesh, or its component is deleted,
    // null is returned even when farther hits exist.
    PickResults pickResults = new PickResults(3, 0.0, maxDistance);
    pickResults.pickSpatial(sceneNode, ray);
    PickIntersection closest = pickResults.getClosest();
    if (closest != null)
    {
      Mesh mesh = closest.getMesh();
      if (mesh instanceof EntityMesh)
      {
        IComponent component = ((EntityMesh) mesh).getComponent();
        return component.isDeleted() ? null : component;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Point3d pickCylinder(final Point3d cylinderStart,
      final Point3d cylinderEndcap,
      final double radius,
      final EntityFilterInterface filter)
  {
    // The cylinder is approximated by a sphere centered at the midpoint of its axis, converted to
    // scene coordinates, with the given radius; MeshPicker returns the closest scene point found
    // within it, which is mapped back to global coordinates.
    Point3d center = new Point3d();
    center.interpolate(cylinderStart, cylinderEndcap, 0.5f);
    getGlobalToScene().transform(center);

    BoundingSphere cylinderBounds = new BoundingSphere();
    cylinderBounds.setCenter(center.x, center.y, center.z);
    cylinderBounds.setRadius(radius);
    Vector3 closest = MeshPicker.pick(sceneNode, cylinderBounds, filter);
    if (closest != null)
    {
      Point3d point = new Point3d(closest.getX(), closest.getY(), closest.getZ());
      getSceneToGlobal().transform(point);
      return point;
    }
    return null;
  }

  /**
   * Resolves a hit to a component in this order: an EntityMesh's component, the drawing entity of
   * DrawingAlignmentData user data, or a visualization entity's user data when that is an
   * IComponent; otherwise null.
   */
  private static IComponent componentOf(PickIntersection intersection)
  {
    IComponent component = null;
    Mesh mesh = intersection.getMesh();
    if (mesh != null)
    {
      if (mesh instanceof EntityMesh)
      {
        component = ((EntityMesh) mesh).getComponent();
      }
      else if (mesh.getUserData() instanceof DrawingAlignmentData)
      {
        component = ((DrawingAlignmentData) mesh.getUserData()).getDrawingEntity();
      }
      else if (mesh.getUserData() instanceof VisualizationEntity)
      {
        VisualizationEntity ve = (VisualizationEntity) mesh.getUserData();
        if (ve.getUserData() instanceof IComponent)
        {
          component = (IComponent) ve.getUserData();
        }
      }
    }
    return component;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IComponent getPickedComponent(final int x, final int y)
  {
    Ray3 ray = createPickRay(x, y);
    PickResults pickResults = new PickResults(3);
    // Picks the whole transform subtree (drawings, footprints, visualizations and model), unlike
    // the other screen picks, which use sceneNode only.
    pickResults.pickSpatial(rootTransformNode, ray);

    PickIntersection closest = pickResults.getClosest();
    if (closest != null)
    {
      return componentOf(closest);
    }
    return null;
  }

  @Override
  public Object getPickedObject(int x, int y)
  {
    Ray3 ray = createPickRay(x, y);

    PickResults pickResults = new PickResults(19);

    double minAngleFactor = 0;
    double minDistance = 0;
    boolean isOrthogonal = Java3dPlugin.getInstance().getCamera().isOrthogonalMode();

    // A ray five pixels to the right sets the pick tolerance. In orthogonal mode it is the squared
    // distance between the two ray origins; in perspective it is the angle factor between the two
    // ray directions.
    Ray3 horizontalRay = createPickRay(x + 5, y);
    if (isOrthogonal)
    {
      // if orthogonal, do Euclidean distance checking
      minDistance = ray.getOrigin().distanceSquared(horizontalRay.getOrigin());
    }
    else
    {
      // check distance in a special angle-dependent manner
      minAngleFactor = angleFactor(ray.getDirection(), horizontalRay.getDirection());
    }
    // Picks from the root, so the background, navigation map and clip node can also be hit; the
    // closest hit's user data is returned as it is.
    pickResults.pickSpatial(rootNode, ray, minAngleFactor, minDistance);

    PickIntersection closest = pickResults.getClosest();
    if (closest != null)
    {
      return closest.getUserData();
    }
    return null;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IComponent getPickedComponent(final int x,
      final int y,
      final EntityFilterInterface filter)
  {
    Ray3 ray = createPickRay(x, y);
    PickResults pickResults = new PickResults(PickResults.TRIANGLES);
    // The filter is given to PickResults and is also checked on each hit below, so a component is
    // returned only if both accept it.
    pickResults.setFilter(filter);
    pickResults.pickSpatial(sceneNode, ray);

    // Hits are scanned in the order PickResults stores them, and the first non-deleted EntityMesh
    // component accepted by the filter wins.
    for (int i = 0; i < pickResults.getNumber(); i++)
    {
      PickIntersection intersection = pickResults.getIntersection(i);
      if (intersection != null)
      {
        Mesh mesh = intersection.getMesh();
        if (mesh instanceof EntityMesh)
        {
          IComponent picked = ((EntityMesh) mesh).getComponent();
          if (!picked.isDeleted())
          {
            if (filter.accept((Entity) picked))
            {
              return picked;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IComponent[] getPickedComponents(final int x,
      final int y,
      final EntityFilterInterface filter)
  {
    final ArrayList<IComponent> result = new ArrayList<IComponent>();
    // The set drops components hit through several triangles or meshes, while the list keeps them
    // in hit order.
    Set<IComponent> added = new HashSet<IComponent>();

    Ray3 ray = createPickRay(x, y);
    PickResults pickResults = new PickResults(PickResults.TRIANGLES);
    // Unlike the single-component variant, the filter is not given to PickResults and is only
    // applied per hit below.
    pickResults.pickSpatial(sceneNode, ray);

    for (int i = 0; i < pickResults.getNumber(); i++)
    {
      PickIntersection intersection = pickResults.getIntersection(i);
      if (intersection != null)
      {
        Mesh mesh = intersection.getMesh();
        if (mesh instanceof EntityMesh)
        {
          IComponent picked = ((EntityMesh) mesh).getComponent();
          if (!picked.isDeleted())
          {
            if (filter.accept((Entity) picked) && !added.contains(picked))
            {
              added.add(picked);
              result.add(picked);
            }
          }
        }
      }
    }

    return result.toArray(new IComponent[result.size()]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getPickIntersection(final int x,
      final int y,
      final Point3d result,
      final Vector3d normal)
  {
    // Model geometry takes precedence, and the visualization node is picked only when the model
    // gives no hit.
    boolean intersects = pickSpatialInto(x, y, result, normal, sceneNode);
    if (!intersects)
    {
      // If nothing was hit, try visualization node.
      intersects = pickSpatialInto(x, y, result, normal, visualizationNode);
    }
    return intersects;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getPickedClipPlane(final int x, final int y, final Point3d result,
      final Vector3d normal)
  {
    return pickSpatialInto(x, y, result, normal, (Spatial) getModelClipNode().getNode());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getPickedLine(final int x,
      final int y,
      final Point3d outIntersection,
      final Point3d outEdge1,
      final Point3d outEdge2)
  {
    Ray3 pickRay = createPickRay(x, y);
    // Uses an eight-pixel offset for the tolerance, wider than the five pixels in getPickedObject,
    // so thin lines are easier to hit.
    Ray3 horizontalRay = createPickRay(x + 8, y);

    double minAngleFactor = 0;
    double minDistance = 0;
    boolean isOrthogonal = Java3dPlugin.getInstance().getCamera().isOrthogonalMode();
    if (isOrthogonal)
    {
      // if orthogonal, do Euclidean distance checking
      minDistance = pickRay.getOrigin().distanceSquared(horizontalRay.getOrigin());
    }
    else
    {
      // check distance in a special angle-dependent manner
      minAngleFactor = angleFactor(pickRay.getDirection(), horizontalRay.getDirection());
    }
    int resultMode = 22;

    PickResults pickResults = new PickResults(resultMode);
    // Footprints and drawings are picked into the same results, so the closest intersection is
    // chosen across both.
    pickResults.pickSpatial(footprintNode, pickRay, minAngleFactor, minDistance);
    pickResults.pickSpatial(drawingNode, pickRay, minAngleFactor, minDistance);

    // Select the closest line from intersection
    PickIntersection pickIntersection = pickResults.getClosestIntersection();
    // Returns false unless the closest intersection has an edge. Each output is filled only when
    // it is non-null, and each edge only when the hit supplies it, converted to global
    // coordinates; true is returned even if neither edge was available.
    if (pickIntersection != null && pickIntersection.hasEdge())
    {
      if (outIntersection != null)
      {
        ReadOnlyVector3 intersection = pickIntersection.getLocation();
        outIntersection.set(intersection.getX(), intersection.getY(), intersection.getZ());
        getSceneToGlobal().transform(outIntersection);
      }
      if (outEdge1 != null && pickIntersection.getEdge1() != null)
      {
        ReadOnlyVector3 edge1 = pickIntersection.getEdge1();
        outEdge1.set(edge1.getX(), edge1.getY(), edge1.getZ());
        getSceneToGlobal().transform(outEdge1);
      }
      if (outEdge2 != null && pickIntersection.getEdge2() != null)
      {
        ReadOnlyVector3 edge2 = pickIntersection.getEdge2();
        outEdge2.set(edge2.getX(), edge2.getY(), edge2.getZ());
        getSceneToGlobal().transform(outEdge2);
      }
      return true;
    }
    return false;
  }

  /**
   * For unit directions this is 1/cos² − 1, the squared tangent of the angle between them; for
   * example a cosine of 0.8 gives 1/0.64 − 1 = 0.5625, a tangent of 0.75.
   */
  private static double angleFactor(ReadOnlyVector3 firstDirection, ReadOnlyVector3 secondDirection)
  {
    double cosA = firstDirection.dot(secondDirection);
    return 1d / (cosA * cosA) - 1d;
  }

  private boolean pickSpatialInto(final int x,
      final int y,
      final Tuple3d outIntersection,
      final Tuple3d normal,
      final Spatial targetNode)
  {
    Ray3 ray = createPickRay(x, y);

    // Pick triangles to be able to calculate intersection point and
    // normal.
    final int resultMode =
        3 |
            (outIntersection != null ? 4 : 0) |
            (normal != null ? 8 : 0);

    PickResults pickResults = new PickResults(resultMode);
    pickResults.pickSpatial(targetNode, ray);

    PickIntersection intersect = pickResults.getClosest();
    if (intersect != null)
    {
      if (outIntersection != null)
      {
        ReadOnlyVector3 intersection = intersect.getLocation();
        outIntersection.set(intersection.getX(), intersection.getY(), intersection.getZ());

        // Transform intersection back to global coordinates.
        getSceneToGlobal().transform((Point3d) outIntersection);
      }
      if (normal != null)
      {
        ReadOnlyVector3 intersectNormal = intersect.getNormalizedNormal();
        normal.set(intersectNormal.getX(), intersectNormal.getY(), intersectNormal.getZ());
      }
      return true;
    }

    return false;
  }

  /**
   * Null until renderUnto has loaded a shader with optimization on, or when loading failed.
   */
  public GLSLShaderObjectsState getShaderState()
  {
    return shaderState;
  }
}
