package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.framework.FrameHandler;
import com.ardor3d.framework.lwjgl.LwjglCanvasRenderer;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

/**
 * Renders all registered containers on its own thread, which is started in the constructor.
 * frameHandler.init runs on that thread.
 */
@ExtensionInterface
public class Ardor3dViewUpdater implements Runnable {
	private boolean stopped = false;
	private volatile boolean renderingPaused = false;

	/**
	 * Starts at 3 so the first frames render without a call to renderOnce.
	 */
	private volatile int framesRemaining = 3;

	private FrameHandler frameHandler;

	/**
	 * A list of all RenderContainer classes using this instance
	 */
	private final ArrayList<Ardor3dUpdatable> renderingContainers = new ArrayList<Ardor3dUpdatable>();

	/**
	 * Constructs the ViewUpdater and starts the Thread
	 * 
	 * @param frameHandler The framehandler to be used
	 */
	public Ardor3dViewUpdater(FrameHandler frameHandler) {					
		this.frameHandler = frameHandler;
		Thread t = new Thread(this, "Ardor3D thread");		
		t.start();
		
	}
	
	/**
	 * Shall add a RenderContainer to be updated.
	 * 
	 * @param toAdd
	 *            A RenderContainer to be added.
	 */
	public void addRenderingContainer(Ardor3dUpdatable toAdd) {
		synchronized (renderingContainers) {
			if (renderingContainers.contains(toAdd)) {
				return;
			}
			renderingContainers.add(toAdd);
		}

	}

	/**
	 * Remove a RenderContainer to be updated.
	 * 
	 * @param toRemove
	 *            A RenderContainer to be removed.
	 */
	public void removeRenderingContainer(Ardor3dUpdatable toRemove) {
		synchronized (renderingContainers) {
			renderingContainers.remove(toRemove);
		}
	}

	@Override
	public void run() {
		try {
				
			frameHandler.init();
			while (!stopped) {

				// Renders up to framesRemaining frames, then waits. Pausing leaves the inner loop
				// at once.
				while (framesRemaining > 0 && !renderingPaused) {
					
					synchronized (this) {
						framesRemaining--;
					}
					synchronized (renderingContainers) {
						for (int i = 0; i < renderingContainers.size(); i++) {
							renderingContainers.get(i).updateFrame();
						}
					}
					Thread.yield();
				}
				synchronized (this) {
					// notify wakes any thread waiting on this monitor, and wait releases the
					// monitor until renderOnce notifies.
					this.notify();
					if (framesRemaining <= 0 || renderingPaused) {
						this.wait();
					}
				}
			}

			// GL resources are released per canvas while that canvas's context is current.
			synchronized (renderingContainers) {
				for (Ardor3dUpdatable adrRC : renderingContainers) {

					for (LwjglCanvasRenderer canvas : adrRC.getRenderers()) {
						canvas.makeCurrentContext();
						com.ardor3d.util.ContextGarbageCollector.doFinalCleanup(canvas.getRenderer());
						canvas.releaseCurrentContext();
					}
				}
			}
			
		} catch (Throwable t) {

			System.err.println("Throwable caught in " + Thread.currentThread());
			t.printStackTrace(System.err);
		}
	}

	/**
	 * Does not notify, so a waiting render thread stays asleep.
	 */
	public void pauseRendering() {
		framesRemaining = 0;
		renderingPaused = true;
	}

	public void continueRendering() {
		renderingPaused = false;
	}

	/**
	 * Used to decide whether this ViewUpdater is needed.
	 * 
	 * @return True if two or more RenderContainers are in use, else false.
	 */
	public boolean hasMultipleContainers() {
		// Reads the size without the list lock.
		return renderingContainers.size() > 1;
	}

	public FrameHandler getFrameHandler() {
		return frameHandler;
	}

	/**
	 * Renders a frame ones, mostly for refreshes if there is no animation running or if the animation is paused.
	 */
	public void renderOnce() {
		synchronized (this) {
			this.framesRemaining = 3;
			this.notify();
		}
	}

	/**
	 * @return Frames remaining for rendering
	 */
	public int getRenderFrames() {
		return framesRemaining;
	}
}
