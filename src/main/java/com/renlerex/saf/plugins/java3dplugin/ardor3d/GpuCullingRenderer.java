package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.framework.DisplaySettings;
import com.ardor3d.image.ImageDataFormat;
import com.ardor3d.image.Texture;
import com.ardor3d.image.Texture2D;
import com.ardor3d.image.TextureStoreFormat;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.MathUtils;
import com.ardor3d.math.Matrix4;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.type.ReadOnlyMatrix4;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.renderer.AbstractFBOTextureRenderer;
import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.ContextCapabilities;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.RenderContext;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.TextureRenderer;
import com.ardor3d.renderer.TextureRendererFactory;
import com.ardor3d.renderer.queue.RenderBucketType;
import com.ardor3d.renderer.state.GLSLShaderObjectsState;
import com.ardor3d.scene.state.lwjgl.LwjglTextureStateUtil;
import com.ardor3d.scene.state.lwjgl.util.LwjglTextureUtil;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Point;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.DataMode;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.NormalsMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.scenegraph.hint.SceneHints;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.scenegraph.shape.Quad;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer that is able to compute approximate occlusion to all items. To use, do the following:
 * <ul>
 * <li>call {@link #isGpuCullingSupported()} to see if the environment supports it.</li>
 * <li>call {@link #setItems(EntityMesh[])} to set up the item list.</li>
 * <li>call {@link #render(Renderer)} to do occlusion rendering.</li>
 * </ul>
 * 
 * All units and positions are in model views.
 * 
 */
@ExtensionInterface
final class GpuCullingRenderer
{
	private static final Logger logger = LoggerFactory.getLogger(GpuCullingRenderer.class);

	/**
	 * If false, disregard occlusion and return all items.
	 */
	private final static Boolean gpuCullingEnabled =
		Java3dPlugin.getInstance().gpuCulling.getValue();

	/**
	 * The point node holds an item per vertex, which is drawn with flat shading to an fbo and read
	 * back to memory.
	 */
	private Point pointNode = null;
	/**
	 * Read-back pixel buffer.
	 */
	private IntBuffer pixelBuffer = null;
	/**
	 * Shader program for the item point node.
	 */
	private GLSLShaderObjectsState shaderState = null;

	/**
	 * Hold the renderer.
	 */
	private TextureRenderer textureRenderer = null;
	/**
	 * Textures used by the renderer.
	 */
	private Texture2D texture = null;
	/**
	 * Side length of the render texture, at least 128.
	 */
	private int textureSize = 256;

	/**
	 * Count of items.
	 */
	private int itemCount = 0;

	/**
	 * Quad, not used by this renderer.
	 */
	private Quad quad = null;

	/**
	 * Items on which we operate.
	 */
	private EntityMesh[] items;
	/**
	 * Last used rendering context.
	 */
	private RenderContext lastContext = null;
	/**
	 * Context state needs rebuild. This flag is set whenever data structures are cleared.
	 */
	private boolean needsRebuild = false;

	private Point getPointNode()
	{
		if (pointNode == null) {
			// Create point node
			pointNode = new Point(Point.PointType.Point);

			// Set state
			pointNode.setRenderState(getShaderState());
			// Point size 1 without antialiasing keeps each item to a single texel, so texel index
			// i in the read-back belongs to item i.
			pointNode.setAntialiased(false);
			pointNode.setPointSize(1);

			final SceneHints sceneHints = pointNode.getSceneHints();
			sceneHints.setLightCombineMode(LightCombineMode.Off);
			sceneHints.setPickingHint(PickingHint.Pickable, false);
			sceneHints.setCullHint(CullHint.Never);
			// Vertex positions are texel coordinates rather than world positions.
			sceneHints.setRenderBucketType(RenderBucketType.Ortho);
			sceneHints.setTextureCombineMode(TextureCombineMode.Replace);
			// The normals carry box extents, so they are used as given and never renormalized.
			sceneHints.setNormalsMode(NormalsMode.UseProvided);
			sceneHints.setDataMode(DataMode.VBO);

			// Force geometric state update.
			pointNode.updateGeometricState(0);
		}
		return pointNode;
	}

	/**
	 * Set items for culling tests. The scene is built outside the rendering thread, so this and
	 * render exclude each other: a frame read while the items' points are half written culled
	 * most of the model until the next frame.
	 * 
	 * @param newItems items to use
	 */
	synchronized void setItems(final EntityMesh[] newItems)
	{
		// Forces render() to drop the texture and texture renderer, since textureSize may change
		// below.
		needsRebuild = true;

		items = newItems;
		itemCount = newItems.length;
		// Three floats per position or normal, four per color.
		final int dataCount = itemCount * 3;
		final int colorCount = itemCount * 4;

		// The square texture must hold one texel per item. With 1000 items, 1 + sqrt(1000) ≈ 32.6
		// truncates to 32, already a power of two, so the 128 floor applies and the texture is
		// 128x128.
		textureSize =
			Math.max(128, MathUtils.nearestPowerOfTwo((int) (1.0 + Math.sqrt(itemCount))));

		final MeshData meshData = getPointNode().getMeshData();
		FloatBuffer vertexBuffer = meshData.getVertexBuffer();
		// Buffers are reused only at exact capacity, so each holds exactly itemCount entries.
		if ((vertexBuffer == null) || (vertexBuffer.capacity() != dataCount)) {
			vertexBuffer = BufferUtils.createFloatBuffer(dataCount);
			meshData.setVertexBuffer(vertexBuffer);
		}
		// Reused buffers must be written from index 0.
		vertexBuffer.rewind();

		FloatBuffer colorBuffer = meshData.getColorBuffer();
		if ((colorBuffer == null) || (colorBuffer.capacity() != colorCount)) {
			colorBuffer = BufferUtils.createFloatBuffer(colorCount);
			meshData.setColorBuffer(colorBuffer);
		}
		colorBuffer.rewind();

		FloatBuffer normalBuffer = meshData.getNormalBuffer();
		if ((normalBuffer == null) || (normalBuffer.capacity() != dataCount)) {
			normalBuffer = BufferUtils.createFloatBuffer(dataCount);
			meshData.setNormalBuffer(normalBuffer);
		}
		normalBuffer.rewind();

		int offsetX = 0;
		int offsetY = 0;
		// Item i goes to texel (i % textureSize, i / textureSize), which is index i of the
		// row-major read-back. The 0.375 offset keeps each point inside its texel rather than on a
		// texel boundary.
		for (int i = 0; i < itemCount; i++) {
			// World bounds must be BoundingBox instances, otherwise the cast throws.
			final BoundingBox box = (BoundingBox) newItems[i].getWorldBound();
			final ReadOnlyVector3 center = box.getCenter();

			// one point per item, laid out row by row over the texture
			vertexBuffer.put((offsetX + 0.375f)).put((offsetY + 0.375f)).put(0);

			// box center is passed as the color, box extents as the normal
			colorBuffer.put(center.getXf()).put(center.getYf()).put(center.getZf()).put(0);

			normalBuffer.put((float) box.getXExtent()).put((float) box.getYExtent()).put(
				(float) box.getZExtent());

			offsetX++;
			if (offsetX == textureSize) {
				offsetX = 0;
				offsetY++;
			}
		}

		// With VBO data mode, the changed buffers are uploaded again only when flagged.
		meshData.getVertexCoords().setNeedsRefresh(true);
		meshData.getColorCoords().setNeedsRefresh(true);
		meshData.getNormalCoords().setNeedsRefresh(true);
	}

	/**
	 * Reset context specific stuff, should be called when rendering to a new context after a
	 * rendering pass.
	 */
	private void releaseResources()
	{
		if (texture != null) {
			LwjglTextureStateUtil.deleteTexture(texture);
			texture = null;
		}

		if (textureRenderer != null) {
			textureRenderer.cleanup();
			textureRenderer = null;
		}

		// Cleared here so the next getTexture and getTextureRenderer calls rebuild at the current
		// textureSize.
		needsRebuild = false;
	}

	private Texture2D getTexture()
	{
		if (texture == null) {
			texture = new Texture2D();
			texture.setTextureStoreFormat(TextureStoreFormat.RGBA8);
			// Nearest filtering without mipmaps keeps each texel's value unblended with its
			// neighbours.
			texture.setMinificationFilter(Texture.MinificationFilter.NearestNeighborNoMipMaps);
			texture.setMagnificationFilter(Texture.MagnificationFilter.NearestNeighbor);
		}
		return texture;
	}

	private TextureRenderer getTextureRenderer(final Renderer renderer,
	                                           final RenderContext context)
	{
		if (textureRenderer == null) {
			final ContextCapabilities caps =
				ContextManager.getCurrentContext().getCapabilities();
			// The render target is textureSize square. A size change needs a new renderer, which
			// the needsRebuild path provides.
			final DisplaySettings displaySettings =
				new DisplaySettings(textureSize, textureSize, 32, // bpp
					60, // hz
					8, // alpha
					24, // depth
					0, // stencil
					0, // samples
					false, // fullscreen
					false); // stereo

			textureRenderer =
				TextureRendererFactory.INSTANCE.createTextureRenderer(displaySettings, false,
					renderer, caps);
			// alpha zero means totally occluded
			textureRenderer.setBackgroundColor(new ColorRGBA(0, 0, 0, 0));
			// The texture becomes the render target that the point node is drawn into.
			textureRenderer.setupTexture(getTexture());
		}

		return textureRenderer;
	}

	private GLSLShaderObjectsState getShaderState()
	{
		if (shaderState == null) {
			// Make a shader state for orthographics
			shaderState = Ardor3dUtils.loadShaderPair("contribution");
			shaderState.setUniform("matrix", new Matrix4(), false);
			shaderState.setUniform("viewPortWidth", 1.0f);
			shaderState.setUniform("viewPortHeight", 1.0f);
			shaderState.setEnabled(true);
		}
		return shaderState;
	}

	private void updateUniforms(final Renderer renderer)
	{
		final GLSLShaderObjectsState state = getShaderState();
		// Uniforms come from the engine's main camera, so the culling follows the displayed view.
		final Camera camera =
			((Ardor3dEngine) Java3dPlugin.getInstance().getEngine()).getRenderer().getCamera();
		final ReadOnlyMatrix4 matrix = camera.getModelViewProjectionMatrix();
		final double width = camera.getViewPortRight() - camera.getViewPortLeft();
		final double height = camera.getViewPortTop() - camera.getViewPortBottom();

		state.setUniform("matrix", matrix, false);
		state.setUniform("viewPortWidth", (float) width);
		state.setUniform("viewPortHeight", (float) height);

		state.setUniform("cameraPos", camera.getLocation());
		state.setUniform("cameraDir", camera.getDirection());

		// frustum side planes as vectors pointing to the allowed part
		state.setUniform("cameraLeft",
			computeFrustumPlaneVector(
				camera.getFrustumLeft(), camera.getFrustumNear(),
				camera.getLeft(), camera.getDirection()));
		state.setUniform("cameraRight",
			computeFrustumPlaneVector(
				camera.getFrustumRight(), camera.getFrustumNear(),
				camera.getLeft().negate(new Vector3()), camera.getDirection()));
		state.setUniform("cameraUp",
			computeFrustumPlaneVector(
				camera.getFrustumTop(), camera.getFrustumNear(),
				camera.getUp(), camera.getDirection()));
		state.setUniform("cameraDown",
			computeFrustumPlaneVector(
				camera.getFrustumBottom(), camera.getFrustumNear(),
				camera.getUp().negate(new Vector3()), camera.getDirection()));
		state.setUniform("isOrtho", camera.getProjectionMode() == Camera.ProjectionMode.Parallel);
	}

	/**
	 * Compute a normalized vector for side plane from parameters.
	 * 
	 * @param sideExtent frustum extent to the side at the near plane
	 * @param nearDistance distance to the near plane
	 * @param side vector to the side
	 * @param direction direction
	 * @return vector from camera to the plane
	 */
	private Vector3 computeFrustumPlaneVector(final double sideExtent, final double nearDistance,
	                                          final ReadOnlyVector3 side,
	                                          final ReadOnlyVector3 direction)
	{
		final double length = Math.sqrt(sideExtent * sideExtent + nearDistance * nearDistance);
		final double sideLen = sideExtent / length;
		final double nearLen = nearDistance / length;

		final Vector3 sideVector = new Vector3(side);
		sideVector.multiplyLocal(nearLen);
		final Vector3 directionVector = new Vector3(direction);
		// The sign of sideExtent is dropped, so all four vectors tilt back toward the camera even
		// where frustum left or bottom is negative. With sideExtent 1 and near 1 both factors are
		// about 0.707, giving side * 0.707 - direction * 0.707.
		directionVector.multiplyLocal(-Math.abs(sideLen));
		sideVector.addLocal(directionVector);
		return sideVector;
	}

	private IntBuffer getPixelBuffer()
	{
		final int size = textureSize * textureSize;

		// The buffer only grows. A larger reused buffer is limited to textureSize² ints so the
		// read fills exactly that many.
		if ((pixelBuffer == null) || (pixelBuffer.capacity() < size)) {
			pixelBuffer = BufferUtils.createIntBuffer(size);
		}
		else {
			pixelBuffer.limit(size);
			pixelBuffer.rewind();
		}

		return pixelBuffer;
	}

	/**
	 * Is this renderer available and enabled.
	 * 
	 * @return whether to use this algorithm if possible
	 */
	static boolean isGpuCullingSupported()
	{
		// Waits up to 15 seconds for a context to appear.
		final RenderContext gpuCullingContext = waitForContext(15000);
		if (gpuCullingContext == null) {
			logger.error("GPU culling was disabled due to unavailable context.");
			return false;
		}
		final boolean fbosAvailable = gpuCullingContext.getCapabilities().isFBOSupported();
		// Needs a single view container, the gpuCulling setting on, and FBO support.
		return !((Ardor3dEngine) Java3dPlugin.getInstance().getEngine()).getViewUpdater()
			.hasMultipleContainers()
			&& gpuCullingEnabled && fbosAvailable;
	}

	/**
	 * Gets the current OpenGL context, waits if the current one is null.
	 * 
	 * @param timeoutMillis maximum time (in ms) to wait for context
	 * @return context or null at timeout
	 */
	private static RenderContext waitForContext(final int timeoutMillis)
	{
		RenderContext localContext = ContextManager.getCurrentContext();
		final long startTime = System.currentTimeMillis();
		while (localContext == null) {
			// Polls every 5 ms. An interrupt is ignored and polling continues until the timeout.
			if (System.currentTimeMillis() - startTime < timeoutMillis) {
				try {
					Thread.sleep(5);
				}
				catch (final InterruptedException e) {
				}
				localContext = ContextManager.getCurrentContext();
			}
			else {
				break;
			}
		}
		return localContext;
	}

	/**
	 * Render the point set as flat. Then, read back the result. Assigns defined "contribution"
	 * fields to the items.
	 * 
	 * @param renderer renderer to use (from items)
	 */
	synchronized void render(final Renderer renderer)
	{
		// Nothing to test before setItems.
		if (items == null) {
			return;
		}
		try {
			final RenderContext currentContext = ContextManager.getCurrentContext();
			// Contexts are compared by reference.
			final boolean contextChanged = lastContext != currentContext;
			lastContext = currentContext;

			// Moving to another context or receiving new items forces the shader program to be
			// sent again and the texture resources to be recreated. This must happen before
			// getTextureRenderer, so the renderer is built at the current textureSize.
			if (contextChanged || needsRebuild) {
				final GLSLShaderObjectsState state = getShaderState();
				state._needSendShader = true;
				state._programID = -1;
				state.setNeedsRefresh(true);
				releaseResources();
			}

			// Updated every call, because the camera moves between frames.
			updateUniforms(renderer);

			// Prepare texture renderer
			final TextureRenderer textureRenderer = getTextureRenderer(renderer, currentContext);

			textureRenderer.render(getPointNode(), getTexture(), 3);

			final IntBuffer buffer = getPixelBuffer();
			buffer.rewind();

			final int format = LwjglTextureUtil.getGLPixelFormat(ImageDataFormat.RGBA);

			// must bind buffer for the readback to work
			currentContext.pushFBOTextureRenderer((AbstractFBOTextureRenderer) textureRenderer);
			// Reads the texture's color attachment in RGBA unsigned bytes, so each int holds one
			// texel's four bytes.
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			GL11.glReadPixels(0, 0, textureSize, textureSize, format, GL11.GL_UNSIGNED_BYTE,
				buffer);
			currentContext.popFBOTextureRenderer();
			// Rewound so the absolute reads below start from texel 0.
			buffer.rewind();

			for (int i = 0; i < itemCount; i++) {
				final EntityMesh item = items[i];
				// A mesh with zero vertices yields Infinity, or NaN when the read-back value is
				// also zero.
				if (item.isVisible()) {
					// unsigned integer read back from buffer
					final double count = buffer.get(i) & 0xFFFFFFFFL;
					// contribution is the squared read-back value divided by the vertex count
					item.setContribution(count * count / item.getMeshData().getVertexCount());
				}
				else {
					// Invisible items always get zero contribution.
					item.setContribution(0);
				}
			}
		}
		catch (final Throwable e) {
			// Any Throwable, Errors included, is caught here. It switches the gpuCulling setting
			// off.
			e.printStackTrace();
			Java3dPlugin.getInstance().gpuCulling.setValue(false);
		}
	}
}
