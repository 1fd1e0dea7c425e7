/*
 * Builds a renderable mesh for one entity from its geometry, records a bounding box from the
 * vertices, and picks render states from the entity's material. All instances share static blend,
 * depth, lighting and specular states, a material-state cache keyed by MaterialInfo, and a static
 * clip line colour and width, so a style change made through one mesh applies to all. Up to three
 * companion nodes hang off each mesh: an outline for spaces, clip lines and an overlay mesh.
 * updateWorldTransform keeps their transforms in step with the mesh, and drawOutline,
 * drawClipLines and drawOverlay render them. Clip lines are recomputed only when the clip node's
 * moved counter has risen. For instancing, callers use prepareInstances, then beginOpaquePass, the
 * batch's drawInstances and finish, and endOpaquePass.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.LightState;
import com.ardor3d.renderer.state.MaterialState;
import com.ardor3d.renderer.state.RenderState;
import com.ardor3d.renderer.state.ZBufferState;
import com.ardor3d.scenegraph.Line;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.DataMode;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.NormalsMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.scenegraph.hint.SceneHints;
import com.ardor3d.scenegraph.hint.TransparencyType;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Mesh node corresponding to a single RENLEREX entity.
 */
@ExtensionInterface
final class EntityMesh extends OptimizedMesh implements CullableNode, NodeData
{
    // Mesh appearance:

    private static final ColorRGBA outlineColor = new ColorRGBA(0.2f, 0.2f, 0.2f, 0.3f);
    /**
     * Mutable and shared by every mesh; rewritten by each setClipLineStyle call.
     */
    private static float clipLineWidth;
    /**
     * The reference is final, but setClipLineStyle overwrites the colour's components in place.
     */
    private static final ColorRGBA clipLineColor;

    private static final BlendState noBlendState;
    private static final BlendState transparentBlendState;
    private static final ZBufferState defaultZBufferState;

    private static final LightState disabledLightState;

    /**
     * One state per distinct MaterialInfo, matched by its equals and hashCode; entries are never
     * removed.
     */
    private static final HashMap<MaterialInfo, MaterialState> materialStates =
            new HashMap<MaterialInfo, MaterialState>();
    /**
     * With ColorMaterial AmbientAndDiffuse, vertex colours supply ambient and diffuse, and this
     * state adds only a grey specular highlight. It is used when a mesh draws its own colours in
     * full rendering mode.
     */
    private static final MaterialState specularMaterialState;

    private static final ZBufferState readOnlyZBufferState;

    /**
     * Full rendering mode flag: true only if rendering speed optimization is off.
     */
    private static final boolean fullRenderingMode =
            !Java3dPlugin.getInstance().optimizeRenderingSpeed.getValue().booleanValue();

    private final Box bounds = new Box();
    private final SEntity sourceEntity;

    private double spareValue = 0;
    /**
     * Only stored and returned here, as part of the CullableNode contract.
     */
    private double contribution = 0;
    private final Transform3D globalTransform;
    private boolean removed = false;
    /**
     * True for any transparency above zero, including a fully transparent (1.0) material that is
     * hidden.
     */
    private boolean transparent = false;
    private MaterialInfo material = null;
    private MaterialInfo importedMaterial = null;
    private Line outline = null;
    private Line clipLines = null;

    /**
     * Both counters start at -1, so the first drawClipLines call sees any counter of zero or more
     * as newer and computes the lines and style.
     */
    private long lastPlaneMovedCount = -1;
    private long lastPlaneStyleCount = -1;

    private OptimizedMesh overlayMesh = null;

    static
    {
        defaultZBufferState = new ZBufferState();

        noBlendState = new BlendState();
        noBlendState.setEnabled(false);

        // Standard alpha blending: result = source × alpha + destination × (1 − alpha). For
        // example, alpha 0.4 gives 40% of the new colour over 60% of what was drawn before.
        transparentBlendState = new BlendState();
        transparentBlendState.setTestEnabled(true);
        transparentBlendState.setBlendEnabled(true);
        transparentBlendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        transparentBlendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);

        // Transparent surfaces and lines test depth but do not write it, so things drawn after
        // them are not hidden. LessThanOrEqualTo lets lines that lie on a surface pass the test.
        readOnlyZBufferState = new ZBufferState();
        readOnlyZBufferState.setWritable(false);
        readOnlyZBufferState.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);

        disabledLightState = new LightState();
        disabledLightState.setEnabled(false);

        float s = 0.35f;

        specularMaterialState = new MaterialState();
        specularMaterialState.setColorMaterial(MaterialState.ColorMaterial.AmbientAndDiffuse);
        specularMaterialState.setShininess(64);
        specularMaterialState.setDiffuse(ColorRGBA.BLACK_NO_ALPHA);
        specularMaterialState.setAmbient(ColorRGBA.BLACK_NO_ALPHA);
        specularMaterialState.setEmissive(ColorRGBA.BLACK_NO_ALPHA);
        specularMaterialState.setSpecular(new ColorRGBA(s, s, s, 1f));

        // These starting values are replaced straight away by setClipLineStyle below;
        // clipLineColor has to exist first because that method writes into it.
        clipLineWidth = 3.0f;
        clipLineColor = new ColorRGBA(ColorRGBA.YELLOW);
        // The thickness setting is read as an int and then widened to the float width.
        setClipLineStyle(
                Java3dPlugin.getInstance().sectioningLineColor.getValue(),
                Java3dPlugin.getInstance().sectioningLineThickness.getValue().intValue());
    }

    /**
     * Change the style of clip lines.
     *
     * @param colour The line color.
     * @param width The line thickness in pixels.
     */
    static void setClipLineStyle(
            final Color colour,
            final float width)
    {
        // Converts 0–255 channels to 0–1: 255 becomes 1.0 and 128 becomes about 0.502. Alpha is
        // always set to 1, whatever the colour's own alpha.
        final float s = 1 / 255f;

        clipLineColor.set(
                colour.getRed() * s,
                colour.getGreen() * s,
                colour.getBlue() * s,
                1f);
        clipLineWidth = width;
    }

    /**
     * Get the cached material state corresponding to a material info.
     *
     * @param materialInfo Information on material color and transparency.
     * @return The material state.
     */
    private static MaterialState materialStateFor(
            final MaterialInfo materialInfo)
    {
        // On a cache miss a state is created by Ardor3dUtils and stored, so later meshes with an
        // equal material reuse it.
        MaterialState materialState = materialStates.get( materialInfo );

        if( materialState == null )
        {
            materialState = Ardor3dUtils.createMaterialState( materialInfo );
            materialStates.put( materialInfo, materialState );
        }

        return materialState;
    }

    /**
     * Construct a new entity mesh node.
     *
     * @param sourceEntity The source RENLEREX entity.
     * @param entityGeometry The source entity geometry.
     */
    public EntityMesh(
            final SEntity sourceEntity,
            final GEntity entityGeometry)
    {
        this.sourceEntity = sourceEntity;
        globalTransform = sourceEntity.getGlobalTransformation();

        // Hints are set before the geometry is applied, so the data mode chosen there is in place
        // when the buffers are filled.
        configureHints(getSceneHints());

        Ardor3dUtils.applyGeometry(this, entityGeometry);
        Ardor3dUtils.applyTransform(this, globalTransform);

        setModelBound(new BoundingBox());

        // Mesh bounds:

        final MeshPointIterator meshIterator = new MeshPointIterator(this, globalTransform);

        if( meshIterator.size() > 0 )
        {
            final Point vertex = new Point();

            while( meshIterator.hasNext() )
            {
                meshIterator.next(vertex);

                bounds.lower_x = Math.min(vertex.x, bounds.lower_x);
                bounds.lower_y = Math.min(vertex.y, bounds.lower_y);
                bounds.lower_z = Math.min(vertex.z, bounds.lower_z);

                bounds.upper_x = Math.max(vertex.x, bounds.upper_x);
                bounds.upper_y = Math.max(vertex.y, bounds.upper_y);
                bounds.upper_z = Math.max(vertex.z, bounds.upper_z);
            }
        }
        else
        {
            // Provide empty boundary box at the global location of the entity.

            final Vector3d location = new Vector3d();
            // Takes only the translation of the global transform, giving a zero-size box at the
            // entity's origin.
            globalTransform.get(location);

            bounds.lower_x = location.x;
            bounds.lower_y = location.y;
            bounds.lower_z = location.z;

            bounds.upper_x = location.x;
            bounds.upper_y = location.y;
            bounds.upper_z = location.z;
        }

        // Appearance:

        final MaterialInfo materialInfo = sourceEntity.getMaterialInfo();

        // Must be set before setMaterialInfo, which compares against it to decide whether the
        // mesh's own colours are used.
        importedMaterial = entityGeometry.getImportedMaterialInfo();
        // If the entity has no material info, this call does nothing and material stays null.
        setMaterialInfo( materialInfo );

        // Outline data:

        if( sourceEntity instanceof SSpace )
        {
            // Outlines are built only for spaces, from the mesh's triangles; a null result means
            // no outline node is created.
            final Point3d[] vertices = GeometryFactory.findOutlines(
                    new MeshTriangleIterator(this, null));

            if( vertices != null )
            {
                // Sized for vertices.length three-float vectors; each point is narrowed from
                // double to float.
                final FloatBuffer outlineVertices = BufferUtils.createVector3Buffer(vertices.length);

                for( int i = 0; i < vertices.length; ++i )
                {
                    outlineVertices.put((float) vertices[ i ].x)
                            .put((float) vertices[ i ].y)
                            .put((float) vertices[ i ].z);
                }

                outline = new Line();
                // Read-only depth plus alpha blending lets the 0.3-alpha grey outline show without
                // hiding what lies behind it. The clip state makes the outline clip with the
                // scene's planes.
                outline.setRenderState(readOnlyZBufferState);
                outline.setRenderState(transparentBlendState);
                outline.setRenderState(
                        ((Ardor3dModelClipNode)
                                Java3dPlugin.getInstance().getSceneModel().getModelClipNode())
                                .getClipState());
                outline.setLineWidth(1.0f);
                outline.setAntialiased(Java3dPlugin.getInstance().linesAntialiasing.getValue());
                outline.getMeshData().setVertexBuffer(outlineVertices);
                outline.setDefaultColor(outlineColor);

                outline.getSceneHints().setCullHint(CullHint.Dynamic);
                outline.getSceneHints().setPickingHint(PickingHint.Pickable, false);
                outline.getSceneHints().setLightCombineMode(LightCombineMode.Off);
                outline.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.component);
                outline.getSceneHints().setNormalsMode(NormalsMode.UseProvided);
                outline.getSceneHints().setTransparencyType(TransparencyType.OnePass);

                // Shares the mesh's model bound rather than computing its own.
                outline.setModelBound(getModelBound());
                outline.updateGeometricState(0);
            }
        }

        // Rendering state:

        if( fullRenderingMode )
        {
            // In full rendering mode colour comes from material states, so the default colour is
            // cleared. Otherwise lighting is turned off and setMaterialInfo writes the colour into
            // _defaultColor.
            _defaultColor = null;
        }
        else
        {
            setRenderState(disabledLightState);
            setLightState(disabledLightState);
        }
    }

    /**
     * Set the default scene hints for rendering this kind of mesh.
     *
     * @param hints Hint set to apply to.
     */
    private static void configureHints(final SceneHints hints)
    {
        hints.setCastsShadows(false);
        hints.setCullHint(CullHint.Dynamic);
        hints.setRenderBucketType(Ardor3dRenderer.BucketTypes.component);
        hints.setNormalsMode(NormalsMode.UseProvided);
        hints.setLightCombineMode(LightCombineMode.Replace);
        // The mesh uses two-pass transparency, while the outline and clip lines use one pass.
        hints.setTransparencyType(TransparencyType.TwoPass);

        // The memory optimisation setting chooses interleaved VBOs; otherwise plain arrays are
        // used.
        if( Java3dPlugin.getInstance().optimize3DMemory.getValue().booleanValue() )
        {
            hints.setDataMode(DataMode.VBOInterleaved);
        }
        else
        {
            hints.setDataMode(DataMode.Arrays);
        }
    }

    /**
     * Set the mesh data of the overlay mesh, or remove the overlay mesh if null.
     *
     * @param overlayData Overlay geometry.
     */
    void setOverlayMeshData(final MeshData overlayData)
    {
        if( overlayData == null )
        {
            // A null argument drops the overlay; any other call replaces the previous overlay with
            // a new node.
            overlayMesh = null;
        }
        else
        {
            overlayMesh = new OptimizedMesh();
            overlayMesh.setMeshData(overlayData);
            overlayMesh.setRenderState(noBlendState);
            overlayMesh.setRenderState(defaultZBufferState);

            if( fullRenderingMode )
            {
                overlayMesh.setRenderState(specularMaterialState);
            }

            overlayMesh.setRenderState(
                    ((Ardor3dModelClipNode)
                            Java3dPlugin.getInstance().getSceneModel().getModelClipNode())
                            .getClipState());
            // Copies the current world transform; later moves reach the overlay through
            // updateWorldTransform.
            overlayMesh.setTransform(getWorldTransform());
            overlayMesh.updateWorldTransform(false);
            overlayMesh.setModelBound(getModelBound());
            overlayMesh.updateGeometricState(0);

            configureHints(overlayMesh.getSceneHints());
        }
    }

    /**
     * Assign new clip lines buffer to this entity mesh.
     *
     * @param clipLineBuffer Vertices of lines that need to be drawn.
     */
    void setClipLineBuffer(
            final FloatBuffer clipLineBuffer)
    {
        // The node is created lazily, on the first non-empty buffer. Empty buffers before that
        // leave clipLines null and draw nothing.
        if( clipLines == null && clipLineBuffer.limit() > 0 )
        {
            // Initialize line drawing node:

            clipLines = new Line();
            clipLines.setRenderState(readOnlyZBufferState);
            clipLines.setRenderState(transparentBlendState);
            clipLines.setAntialiased(Java3dPlugin.getInstance().linesAntialiasing.getValue());
            clipLines.getSceneHints().setCullHint(CullHint.Dynamic);
            clipLines.getSceneHints().setPickingHint(PickingHint.Pickable, false);
            clipLines.getSceneHints().setLightCombineMode(LightCombineMode.Off);
            clipLines.getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.component);
            clipLines.getSceneHints().setNormalsMode(NormalsMode.UseProvided);
            clipLines.getSceneHints().setTransparencyType(TransparencyType.OnePass);

            clipLines.setTransform(getWorldTransform());
            clipLines.updateWorldTransform(false);

            clipLines.setModelBound(getModelBound());
            clipLines.updateGeometricState(0);
        }

        if( clipLines != null )
        {
            // Width and colour are applied again on every call, so changes to the shared static
            // style since the last call are picked up here.
            clipLines.setLineWidth(clipLineWidth);
            clipLines.setDefaultColor(clipLineColor);

            if( clipLineBuffer.limit() == 0 )
            {
                // An empty buffer hides the existing lines instead of discarding the node.
                clipLines.setVisible(false);
            }
            else
            {
                clipLines.setVisible(true);

                // Copy clip line vertex data into mesh node:

                FloatBuffer vertexBuffer = clipLines.getMeshData().getVertexBuffer();

                // The old buffer is reused when it is large enough. For example, with capacity 60,
                // a new limit of 30 reuses it, while a limit of 90 allocates a new 90-float
                // buffer.
                if( vertexBuffer == null || vertexBuffer.capacity() < clipLineBuffer.limit() )
                {
                    vertexBuffer = BufferUtils.createFloatBuffer(clipLineBuffer.limit());
                }

                // Setting the limit and then rewinding makes put write from index 0. put copies
                // the source's remaining floats and advances the source's position.
                vertexBuffer.limit(clipLineBuffer.limit());
                vertexBuffer.rewind();
                vertexBuffer.put(clipLineBuffer);

                clipLines.getMeshData().setVertexBuffer(vertexBuffer);
            }
        }
    }

    @Override
    public final void detach()
    {
        // Marks the mesh stale and also takes it out of its parent in the scene graph.
        removed = true;
        removeFromParent();
    }

    @Override
    public Box getBox()
    {
        return bounds;
    }

    @Override
    public IComponent getComponent()
    {
        return sourceEntity;
    }

    @Override
    public double getContribution()
    {
        return contribution;
    }

    @Override
    public Transform3D getGlobalTransform()
    {
        return globalTransform;
    }

    @Override
    public MaterialInfo getMaterialInfo()
    {
        return material;
    }

    @Override
    public final IModel getModel()
    {
        return sourceEntity.getIModel();
    }

    @Override
    public EntityMesh getMeshNode()
    {
        return this;
    }

    @Override
    public final boolean isStale()
    {
        return removed;
    }

    @Override
    public boolean isTransparent()
    {
        return transparent;
    }

    @Override
    public boolean isValid()
    {
        // Valid only if the geometry produced at least one vertex.
        return getMeshData().getVertexCount() > 0;
    }

    @Override
    public boolean isVisible()
    {
        return super.isVisible();
    }

    @Override
    public void setVisible(
            final boolean visible)
    {
        // Any visibility request flags the model tree for a refresh, even when it is ignored
        // below.
        ArdorModelTree.refreshPending = true;

        if( visible )
        {
            // A request to show the mesh is ignored when transparency is 1.0, so fully transparent
            // meshes stay hidden; hiding always goes through.
            if( material.transparency < 1.0f )
            {
                super.setVisible(visible);
            }
        }
        else
        {
            super.setVisible(visible);
        }
    }

    @Override
    public void updateWorldTransform(
            final boolean initiator)
    {
        // The base update runs first, so the world transform copied to the companion nodes is
        // current.
        super.updateWorldTransform(initiator);

        if( outline != null )
        {
            outline.setTransform(getWorldTransform());
            outline.updateWorldTransform(initiator);
        }

        if( clipLines != null )
        {
            clipLines.setTransform(getWorldTransform());
            clipLines.updateWorldTransform(initiator);
        }

        if( overlayMesh != null )
        {
            overlayMesh.setTransform(getWorldTransform());
            overlayMesh.updateWorldTransform(initiator);
        }
    }

    @Override
    protected void applyWorldRenderStates(
            final boolean initiator,
            final RenderState.StateStack stack)
    {
        super.applyWorldRenderStates(initiator, stack);

        if( overlayMesh != null )
        {
            // The overlay receives the same render-state stack that was applied to this mesh.
            overlayMesh.updateWorldRenderStates(initiator, stack);
        }
    }

    /**
     * Render outline for this mesh. Only exists for spaces.
     *
     * @param renderer The renderer to use.
     */
    void drawOutline(
            final Renderer renderer)
    {
        if( outline != null )
        {
            outline.render(renderer, outline.getMeshData());
        }
    }

    /**
     * Render colored overlay for this mesh, if mesh colors are used and the mesh is transparent.
     *
     * @param renderer The renderer to use.
     */
    void drawOverlay(
            final Renderer renderer)
    {
        // The overlay is drawn only for transparent meshes that use their own mesh colours.
        if( useMeshColors() && overlayMesh != null && transparent )
        {
            overlayMesh.render(renderer, overlayMesh.getMeshData());
        }
    }

    /**
     * Update and render clip lines for this entity mesh, unless the entity is an opening.
     *
     * @param renderer The renderer to use.
     */
    void drawClipLines(
            final Renderer renderer)
    {
        // Exact class comparison, so subclasses of SOpening still get clip lines.
        if( sourceEntity.getClass() != SOpening.class )
        {
            final ModelClipNode clipNode = Java3dPlugin.getInstance().getSceneModel().getModelClipNode();

            final long planeMovedCount = clipNode.getPlaneMovedCount();

            // Lines are recomputed only when the planes have moved since this mesh last checked;
            // otherwise the cached buffer is drawn again.
            if( planeMovedCount > lastPlaneMovedCount )
            {
                // Calculate new clip lines based on up to date clip plane information.

                setClipLineBuffer(clipNode.calculateClipLines(sourceEntity));
                lastPlaneMovedCount = planeMovedCount;
            }

            if( clipLines != null )
            {
                // Update line styling if needed, then render lines.

                final long planeStyleCount = clipNode.getPlaneStyleCount();

                if( planeStyleCount > lastPlaneStyleCount )
                {
                    // This updates the shared static style, which other meshes will also reapply
                    // when their own counter is behind.
                    setClipLineStyle(
                            clipNode.getClipLineColor(),
                            clipNode.getClipLineThickness());

                    clipLines.setDefaultColor(clipLineColor);
                    clipLines.setLineWidth(clipLineWidth);

                    lastPlaneStyleCount = planeStyleCount;
                }

                clipLines.draw(renderer);
            }
        }
    }

    @Override
    public void resetAppearance()
    {
        // Goes back to the entity's material; if that equals the imported material, the mesh
        // colours come back as well.
        setMaterialInfo(sourceEntity.getMaterialInfo());
    }

    @Override
    public void setContribution(
            final double contribution)
    {
        this.contribution = contribution;
    }

    @Override
    public void setMaterialInfo(
            final MaterialInfo materialInfo)
    {
        if( materialInfo != null )
        {
            // True only when the previous material had transparency exactly 1.0, which is the case
            // that hid the mesh below. The mesh is shown again only when leaving that state.
            final boolean wasOpaque = (material != null &&
                    material.transparency == 1.0f);

            material = materialInfo;

            // Mesh colours are used only when the geometry carries colour coordinates and the new
            // material equals the imported one.
            final boolean importedColors =
                    getMeshData().getColorCoords() != null &&
                    materialInfo.equals(importedMaterial);

            setUseMeshColors(importedColors);

            if( overlayMesh != null )
            {
                overlayMesh.setUseMeshColors(importedColors);
            }

            if( fullRenderingMode )
            {
                if( useMeshColors() )
                {
                    setRenderState(specularMaterialState);
                }
                else
                {
                    setRenderState(materialStateFor(material));
                }
            }
            else
            {
                // Alpha is 1 − transparency; for example, transparency 0.25 gives alpha 0.75.
                _defaultColor.set(
                        material.red,
                        material.green,
                        material.blue,
                        1 - material.transparency);
            }

            // At transparency 1.0 the mesh is hidden and its blend and depth states are left as
            // they were.
            if( materialInfo.transparency == 1.0f )
            {
                transparent = true;
                super.setVisible(false);
            }
            else if( materialInfo.transparency > 0.0f )
            {
                // Partly transparent meshes blend and do not write depth, so geometry behind them
                // stays visible.
                setRenderState(transparentBlendState);
                setRenderState(readOnlyZBufferState);

                transparent = true;

                if( wasOpaque )
                {
                    super.setVisible(true);
                }
            }
            else
            {
                // An opaque material restores plain depth writing and no blending.
                setRenderState(noBlendState);
                setRenderState(defaultZBufferState);

                transparent = false;

                if( wasOpaque )
                {
                    super.setVisible(true);
                }
            }

            // Refreshes geometric state so the newly set render states and visibility take effect.
            updateGeometricState(0);
        }
    }

    /**
     * Register the overlay mesh, if any, with the overlay instancing manager.
     */
    void resetOverlay()
    {
        if( overlayMesh != null )
        {
            // Registers the overlay's own mesh data with its instancing manager.
            overlayMesh.registerWithInstancing();
        }
    }

    /**
     * Remove all instances from the overlay mesh instancing manager.
     */
    void refreshOverlay()
    {
        if( overlayMesh != null )
        {
            // Clears every mesh registered with the overlay's instancing manager.
            overlayMesh.getOrCreateInstancingManager().clearMeshes();
        }
    }

    /**
     * The meshes that share this mesh's data, drawn together through the instancing shader.
     */
    final class InstanceBatch
    {
        /**
         * Draws the registered meshes in batches, once for all of them.
         */
        void drawInstances()
        {
            // Draws only if the instancing manager has been added to the render queue. The
            // renderer is taken from the plugin's engine, which is cast to Ardor3dEngine.
            if (getOrCreateInstancingManager().isAddedToRenderQueue())
            {
                Renderer renderer =
                    ((Ardor3dEngine) Java3dPlugin.getInstance().getEngine()).getRenderer().getRenderer();
                render(renderer, getMeshData());
            }
        }

        /**
         * Forgets the registered meshes, for the next frame.
         */
        void finish()
        {
            // Clearing here means each frame must register its meshes again through
            // prepareInstances.
            getOrCreateInstancingManager().clearMeshes();
        }
    }

    /**
     * One batch per mesh, bound to this mesh's instancing manager.
     */
    private final InstanceBatch instanceBatch = new InstanceBatch();

    /**
     * Registers this mesh, and its overlay, with the instancing of their mesh data.
     */
    void prepareInstances()
    {
        // The mesh is registered before its overlay; resetOverlay does nothing when there is no
        // overlay.
        registerWithInstancing();
        resetOverlay();
    }

    /**
     * Starts the opaque pass: all the registered meshes are to be drawn again.
     */
    void beginOpaquePass()
    {
        // Marks every registered mesh as still to be drawn in this pass.
        getOrCreateInstancingManager().resetRemainingMeshes();
    }

    /**
     * Ends the opaque pass: the overlay instances are drawn by then.
     */
    void endOpaquePass()
    {
        // Clears the overlay's instancing registrations once the opaque pass is over.
        refreshOverlay();
    }

    InstanceBatch getInstanceBatch()
    {
        return instanceBatch;
    }
}
