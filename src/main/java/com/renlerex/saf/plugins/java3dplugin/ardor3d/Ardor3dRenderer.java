/*
 * Extends the LWJGL canvas renderer with display settings fixed once from plugin preferences when
 * the class loads, and with a perspective camera built from the plugin's view preferences. init
 * swaps in a renderer whose render queue sends component and footprint spatials straight to two
 * screen-size buckets owned by this object. All other spatials go to named buckets that init
 * registers after clearing the defaults. A stopped flag, set from within the package, makes draw
 * skip rendering.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.annotation.MainThread;
import com.ardor3d.framework.DisplaySettings;
import com.ardor3d.framework.Scene;
import com.ardor3d.framework.lwjgl.LwjglCanvasRenderer;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.Vector3;
import com.ardor3d.renderer.Camera;
import com.ardor3d.renderer.ContextCapabilities;
import com.ardor3d.renderer.lwjgl.LwjglRenderer;
import com.ardor3d.renderer.queue.OpaqueRenderBucket;
import com.ardor3d.renderer.queue.OrthoRenderBucket;
import com.ardor3d.renderer.queue.RenderBucketType;
import com.ardor3d.renderer.queue.RenderQueue;
import com.ardor3d.renderer.queue.TransparentRenderBucket;
import com.ardor3d.scenegraph.Spatial;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import org.lwjgl.opengl.GLContext;

@ExtensionInterface
public class Ardor3dRenderer extends LwjglCanvasRenderer {

	private static final int colorBits;
	private static final int depthBits;
	private static final int samples;
	private static final DisplaySettings displaySettings;

	static {
		// Read once at class initialisation, so later preference changes do not alter these
		// settings; colour and depth bits default to 24 when unset.
		Java3dPlugin plugin = Java3dPlugin.getInstance();
		Java3dPlugin.Bits colorDepth = (Java3dPlugin.Bits) plugin.colorDepth.getValue();
		colorBits = colorDepth != null ? colorDepth.getBits() : 24;
		Java3dPlugin.Bits depthBufferBits = (Java3dPlugin.Bits) plugin.depthBuffer.getValue();
		depthBits = depthBufferBits != null ? depthBufferBits.getBits() : 24;
		final Java3dPlugin.Antialiasing antialiasing = (Java3dPlugin.Antialiasing) plugin.antialiasing.getValue();
		// Samples are 0 when antialiasing is unset, or on Mac with GPU culling on. Otherwise they
		// take the setting's value: for example, off Mac with 4 samples configured, samples is 4.
		samples = antialiasing != null && (!Utils.isMac || !plugin.gpuCulling.getValue().booleanValue()) ? antialiasing.getSamples() : 0;  // No multisampling on Mac when GPU culling is on.
		// A 400x300 size with the colour bits, depth bits and samples derived above; the remaining
		// numeric arguments are zero and both flags false.
		displaySettings = new DisplaySettings(400, 300, colorBits, 0, 0, depthBits, 0, samples, false, false);
	}

	public static DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	private boolean stopped = false;

	private final ScreenSizeRenderBucket componentBucket;
	private final ScreenSizeRenderBucket footprintBucket;

	public Ardor3dRenderer(Scene scene) {
		super(scene);

		Java3dPlugin plugin = Java3dPlugin.getInstance();
		// intValue truncates any fractional field of view before it is widened back to double.
		double fieldOfView = plugin.fieldOfView.getValue().intValue();
		double frontClip = plugin.frontClipDistance.getValue().doubleValue();
		double backClip = plugin.backClipDistance.getValue().doubleValue();
		// The aspect ratio is fixed at 1.0 even though the camera is sized 400x300 from the
		// display settings.
		double aspectRatio = 1.0;
		_camera = new Camera(displaySettings.getWidth(), displaySettings.getHeight());
		_camera.setFrustumPerspective(fieldOfView, aspectRatio, frontClip, backClip);
		_camera.setProjectionMode(Camera.ProjectionMode.Perspective);
		// The camera starts at the origin looking down negative Z, with Y up and negative X as
		// left.
		final Vector3 location = new Vector3(0.0, 0.0, 0.0);
		final Vector3 left = new Vector3(-1.0, 0.0, 0.0);
		final Vector3 up = new Vector3(0.0, 1.0, 0.0);
		final Vector3 direction = new Vector3(0.0, 0.0, -1.0);
		_camera.setFrame(location, left, up, direction);

		// Created here rather than in init, so they exist both before init registers them and
		// whenever the routing queue adds to them.
		componentBucket = new ScreenSizeRenderBucket(true, "components");
		footprintBucket = new ScreenSizeRenderBucket(false, "footprints");
	}

	protected ContextCapabilities createContextCapabilities() {
		return new Ardor3dContextCapabilities(GLContext.getCapabilities());
	}

	@Override
	@MainThread
	public boolean draw() {
		// When stopped, super.draw is not called at all and false is returned.
		return !stopped && super.draw();
	}

	@Override
	public void init(final DisplaySettings settings, final boolean useCurrent) {
		super.init(settings, useCurrent);
		// Replaces the renderer that super.init created. The background colour and bucket setup
		// below therefore apply to this renderer's routing queue, and moving the line after them
		// would configure a discarded renderer.
		_renderer = new OptimizedLwjglRenderer();

		getRenderer().setBackgroundColor(ColorRGBA.WHITE);

		RenderQueue queue = getRenderer().getQueue();

		// clear any default buckets
		queue.removeRenderBuckets();

		queue.setRenderBucket(BucketTypes.background, new OpaqueRenderBucket());
		// Kept so spatials that use the library's default opaque type still have a bucket after
		// the defaults are cleared.
		queue.setRenderBucket(RenderBucketType.Opaque, new OpaqueRenderBucket());  // For the default stuff.
		queue.setRenderBucket(BucketTypes.drawingBefore, new OpaqueRenderBucket());
		queue.setRenderBucket(BucketTypes.visualization, new OpaqueRenderBucket());
		queue.setRenderBucket(BucketTypes.component, componentBucket);
		queue.setRenderBucket(BucketTypes.drawingsAfter, new OpaqueRenderBucket());
		queue.setRenderBucket(BucketTypes.footprint, footprintBucket);
		queue.setRenderBucket(BucketTypes.transparentVisualization, new TransparentRenderBucket());

		queue.setRenderBucket(BucketTypes.modelClipLines, new OpaqueRenderBucket());
		queue.setRenderBucket(BucketTypes.modelClipPlanes, new TransparentRenderBucket());

		queue.setRenderBucket(RenderBucketType.Ortho, new OrthoRenderBucket());
		queue.setRenderBucket(BucketTypes.navigationMap, new OpaqueRenderBucket());
	}

	public class OptimizedLwjglRenderer extends LwjglRenderer {
		public OptimizedLwjglRenderer() {
			super();
			// Swaps the default queue for the routing one, so every spatial queued through this
			// renderer passes through addToQueue below.
			_queue = new RoutingRenderQueue();
		}

		/** Routes component and footprint spatials to the renderer's own buckets. */
		private final class RoutingRenderQueue extends RenderQueue {

			@Override
			public void addToQueue(Spatial s, RenderBucketType rbType) {
				// Component and footprint spatials go directly into this renderer's bucket fields
				// without a map lookup; every other type is looked up among the registered
				// buckets.
				if (rbType == BucketTypes.component) {
					componentBucket.add(s);
				} else if (rbType == BucketTypes.footprint) {
					footprintBucket.add(s);
				} else {
					getRenderBucket(rbType).add(s);
				}
			}
		}
	}

	/**
	 * Bucket types are obtained by name from RenderBucketType, and the same constants are used
	 * both when registering buckets and when routing in addToQueue.
	 */
	static class BucketTypes {
		static final RenderBucketType background = RenderBucketType.getRenderBucketType("Background");
		static final RenderBucketType drawingBefore = RenderBucketType.getRenderBucketType("DrawingBefore");
		static final RenderBucketType component = RenderBucketType.getRenderBucketType("Component");
		static final RenderBucketType drawingsAfter = RenderBucketType.getRenderBucketType("DrawingsAfter");
		static final RenderBucketType footprint = RenderBucketType.getRenderBucketType("Footprint");
		static final RenderBucketType visualization = RenderBucketType.getRenderBucketType("Visualization");
		static final RenderBucketType transparentVisualization = RenderBucketType.getRenderBucketType("TransparentVisualization");
		static final RenderBucketType modelClipLines = RenderBucketType.getRenderBucketType("ModelClipLines");
		static final RenderBucketType modelClipPlanes = RenderBucketType.getRenderBucketType("ModelClipPlanes");
		static final RenderBucketType navigationMap = RenderBucketType.getRenderBucketType("NavigationMap");
	}

	/**
	 * Package-private, so only code in this package can stop or resume drawing.
	 */
	void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return stopped;
	}
}
