/*
 * Runs an Ardor3D-based engine. Its final fields build one scene model, a canvas renderer over
 * that model, a frame handler that drives a view updater, and a single canvas panel that joins the
 * renderer and the updater. Views are registered through addView and activated each time
 * createCanvasPanel hands out that same shared panel. reset drops the scene presentations and the
 * registered views. createInfo reports graphics adapter details as label/value rows, making a
 * temporary headless canvas only when no render context is current, and turns any failure into an
 * error row.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.framework.DisplaySettings;
import com.ardor3d.framework.FrameHandler;
import com.ardor3d.framework.Scene;
import com.ardor3d.framework.lwjgl.LwjglHeadlessCanvas;
import com.ardor3d.math.Ray3;
import com.ardor3d.renderer.ContextCapabilities;
import com.ardor3d.renderer.ContextManager;
import com.ardor3d.renderer.RenderContext;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.TextureRendererFactory;
import com.ardor3d.renderer.lwjgl.LwjglTextureRendererProvider;
import com.ardor3d.util.Timer;
import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.EngineEventHandler;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

@ExtensionInterface
public final class Ardor3dEngine extends Engine {

	/**
	 * Fields are initialised in declaration order, so this order matters: the renderer needs
	 * sceneModel, the view updater needs frameHandler, and the panel needs both, and reordering
	 * them would pass nulls.
	 */
	private final Ardor3dSceneModel sceneModel = new Ardor3dSceneModel();
	private final Ardor3dRenderer renderer = new Ardor3dRenderer(sceneModel);

	private final FrameHandler frameHandler = new FrameHandler(new Timer());
	private final Ardor3dViewUpdater viewUpdater = new Ardor3dViewUpdater(frameHandler);

	private final Ardor3dCanvasPanel canvasPanel = new Ardor3dCanvasPanel(renderer, viewUpdater);

	/**
	 * Registered views; reset clears them, so views must be added again before the next
	 * createCanvasPanel.
	 */
	private final ArrayList<Ardor3dUpdatable> updatables = new ArrayList<>();

	public Ardor3dEngine() {
		super("Ardor3D");
		// The provider is set on a process-wide factory singleton, so constructing an engine
		// affects every Ardor3D texture renderer in the JVM.
		TextureRendererFactory.INSTANCE.setProvider(new LwjglTextureRendererProvider());
	}

	public Ardor3dRenderer getRenderer() {
		return renderer;
	}

	public Ardor3dViewUpdater getViewUpdater() {
		return viewUpdater;
	}

	public FrameHandler getFrameHandler() {
		return frameHandler;
	}

	public void addView(Ardor3dUpdatable view) {
		updatables.add(view);
	}

	@Override
	public CanvasPanel createCanvasPanel() {
		// Every call activates all registered views again and returns the same panel instance
		// rather than a new one.
		for (Ardor3dUpdatable updatable : updatables) {
			updatable.activate();
		}
		return canvasPanel;
	}

	@Override
	public SceneModel getSceneModel() {
		return sceneModel;
	}

	@Override
	public void reset() {
		sceneModel.removePresentations();
		updatables.clear();
	}

	@Override
	public EngineEventHandler getEventHandler() {
		return canvasPanel.getEventHandler();
	}

	@Override
	protected String[][] createInfo() {
		// Each row is a two-element array holding a label and a value.
		ArrayList<String[]> infoRows = new ArrayList<>();
		LwjglHeadlessCanvas headlessCanvas = null;

		try {
			if (ContextManager.getCurrentContext() == null) {
				// We need to have some kind of graphical context to get info.
				Scene scene = new Scene() {
					@Override
					public boolean renderUnto(Renderer renderer) {
						return false;
					}

					@Override
					public com.ardor3d.intersection.PickResults doPick(Ray3 ray3) {
						return null;
					}
				};
				// The canvas is only built to make a context current; it is cleaned up afterwards and
				// its scene neither draws nor picks anything.
				DisplaySettings displaySettings = new DisplaySettings(800, 600, 16, 0, false);
				headlessCanvas = new LwjglHeadlessCanvas(displaySettings, scene);
			}

			// If building the headless canvas still left no current context, context is null and
			// the next line throws a message-less NullPointerException, which the catch block
			// below treats specially.
			RenderContext context = ContextManager.getCurrentContext();
			ContextCapabilities capabilities = context.getCapabilities();

			// Setting this system property to any value switches to a raw dump: each public
			// no-argument method declared directly on ContextCapabilities is invoked reflectively,
			// and its result is listed as text under the method name.
			if (System.getProperty("ListAll3DCapabilities") != null) { // Debug feature
				for (Method m : ContextCapabilities.class.getMethods()) {
					String name = m.getName();
					if (m.getDeclaringClass() == ContextCapabilities.class && m.getParameterTypes().length == 0) {
						Object i = m.invoke(capabilities);
						infoRows.add(new String[] {name, String.valueOf(i)});
					}
				}
			} else {
				String openGlVer = capabilities.getDisplayVersion();
				Java3dPlugin plugin = Java3dPlugin.getInstance();
				infoRows.add(new String[] {plugin.getString("Info.Adapter-Vendor"), capabilities.getDisplayVendor()});
				infoRows.add(new String[] {plugin.getString("Info.Adapter"), capabilities.getDisplayRenderer()});
				infoRows.add(new String[] {plugin.getString("Info.3D-Interface"), "OpenGL"});
				infoRows.add(new String[] {plugin.getString("Info.OpenGL-Version"), openGlVer});
				// Optimized rendering counts as supported only with instancing support and a
				// version string not starting with "3.0". For example, "4.6" gives Supported,
				// while "3.0.1" or a null version gives NotSupported.
				infoRows.add(new String[] {
						plugin.getString("Info.Optimized-Rendering"), plugin.getString(
								capabilities.isGeometryInstancingSupported() && openGlVer != null && !openGlVer.startsWith("3.0") ? "Info.Supported" : "Info.NotSupported")
				});
			}
			// Only a context created by this method is removed; a context that was already current
			// stays registered.
			if (headlessCanvas != null) {
				ContextManager.removeContext(context);
			}
		} catch (Throwable t) {
			String msg = t.getMessage();
			// A message-less NullPointerException says nothing useful, so a 1x1 pbuffer with the
			// same alpha, depth and stencil bits is tried in order to get a descriptive failure
			// message. If that succeeds, msg stays null and no error row is added.
			if (t instanceof NullPointerException && msg == null) {
				DisplaySettings settings = new DisplaySettings(800, 600, 16, 0, false);
				final PixelFormat pf = new PixelFormat(settings.getAlphaBits(), settings.getDepthBits(), settings.getStencilBits());
				try {
					new Pbuffer(1, 1, pf, null).destroy();
				}
				catch (Throwable t2) {
					msg = t2.getMessage();
				}
			}
			// A null or empty message adds no row, but the stderr line is printed in every failure
			// case.
			if (msg != null && msg.length() > 0) {
				Java3dPlugin plugin = Java3dPlugin.getInstance();
				infoRows.add(new String[] {plugin.getString("Info.Error"), msg});
			}
			System.err.println("Failed to list 3D information.");
		} finally {
			// Cleanup sits in finally so the temporary canvas is released whether info gathering
			// succeeds or fails.
			if (headlessCanvas != null) {
				headlessCanvas.cleanup();
			}
		}

		// The result may be empty, for example after a failure that carries no message.
		return infoRows.toArray(new String[infoRows.size()][]);
	}
}
