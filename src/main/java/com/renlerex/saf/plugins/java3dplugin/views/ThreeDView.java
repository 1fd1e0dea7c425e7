/*
 * Hosts a swappable CanvasPanel inside a transparent ViewPanel and keeps a ThreeDViewToolbar in
 * step with it. setCanvasPanel swaps panels: it unregisters the old panel as a view-state listener
 * and clears the host. It then installs the new panel, enables and maps the toolbar, registers the
 * toolbar's behavior listeners with the engine's event handler, and registers the new panel.
 * update clears the panel on the event queue when the product model closes, and a hierarchy
 * listener keeps the toolbar visible only while the host panel is showing.
 */
package com.renlerex.saf.plugins.java3dplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.EngineEventHandler;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.actions.ThreeDViewToolbar;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

@ExtensionInterface
public final class ThreeDView extends DefaultView
{
	/**
	 * Created once; setCanvasPanel replaces its children, and a model close empties it.
	 */
	private final ViewPanel viewPanel;  // Contains the canvasPanel
	private final ThreeDViewToolbar theToolbar;
	/**
	 * Null until a panel is set and again after the model closes, so getCanvasPanel may return
	 * null.
	 */
	private CanvasPanel canvasPanel = null;

	/**
	 * Creates 3d-view
	 */
	public ThreeDView(final Java3dPlugin java3dPlugin)
	{
		super("3D_VIEW",
			java3dPlugin.getResources().getString("ThreeDView.NAME"),
			0); //$NON-NLS-1$
		setOpaqueView(false);
		viewPanel = new ViewPanel(this);
		viewPanel.setOpaque(false);
		setIcon(Icons.getIcon(java3dPlugin.getResources().getString(
			"ThreeDView.SMALL_ICON"))); //$NON-NLS-1$
		setViewPanel(viewPanel);

		// The listener reads theToolbar only when a showing change arrives, so the toolbar's
		// visibility follows whether the host panel is on screen.
		viewPanel.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					theToolbar.setVisible(viewPanel.isShowing());
				}
			}
		});
		theToolbar = new ThreeDViewToolbar(this);
	}

	public void setCanvasPanel(final CanvasPanel newCanvasPanel)
	{
		// Setting the same panel again does nothing, so its listeners are not registered a second
		// time.
		if (canvasPanel != newCanvasPanel)
		{
			final EngineEventHandler eventHandler;
			final BehaviorEventListener[] bel;

			if (canvasPanel != null)
			{
				// The old panel stops receiving view-state events before it leaves the host.
				removeViewStateChangedListener(canvasPanel);
			}
			// Disabled while the old panel is still shown: the cursor update of a disabled button
			// would otherwise meet the removed panel's hidden canvas, which has no window.
			if (newCanvasPanel == null)
			{
				getThreeDViewToolbar().setEnabled(false);
			}
			viewPanel.removeAll();
			canvasPanel = newCanvasPanel;
			if (canvasPanel != null)
			{
				viewPanel.setPanel(canvasPanel);
				// Validating the top-level window lays out the newly added panel; when the host
				// has no window ancestor yet, getRoot gives null and this step is skipped.
				final Window window = (Window)SwingUtilities.getRoot(viewPanel);
				if (window != null)
				{
					window.validate();
				}
				getThreeDViewToolbar().setEnabled(true);
				theToolbar.mapActions(canvasPanel);

				// Each behavior action group of the toolbar is registered to hear behavior events
				// from the engine; with no event handler this registration is skipped.
				eventHandler = Java3dPlugin.getInstance().getEngine().getEventHandler();
				if (eventHandler != null)
				{
					bel = theToolbar.getBehaviorActionGroups();
					for (BehaviorEventListener newMouseListener : bel)
					{
						eventHandler.addBehaviorEventListener(newMouseListener);
					}
				}

				if (canvasPanel != null)
				{
					addViewStateChangedListener(canvasPanel);
				}
			}
		}
	}

	/**
	 * Returns this view toolbar.
	 * 
	 * @return this view toolbar.
	 */
	public ThreeDViewToolbar getThreeDViewToolbar()
	{
		return theToolbar;
	}

	public CanvasPanel getCanvasPanel()
	{
		return canvasPanel;
	}

	public void update(final PluginStateChangedEvent pluginStateChangedEvent)
	{
		// Only a MODEL_CLOSED event from the product model handling plugin's own instance clears
		// the view; every other event is ignored.
		if (pluginStateChangedEvent instanceof ModelHandlingPluginStateChangedEvent &&
			pluginStateChangedEvent.getPlugin() == ProductModelHandlingPlugin.getInstance() &&
			((ModelHandlingPluginStateChangedEvent)pluginStateChangedEvent).getType().equals(
				ModelHandlingPluginStateEventTypes.MODEL_CLOSED))
		{
			Ui.runInEventQueue(new Runnable()
			{
				@Override
				public void run()
				{
					setCanvasPanel(null);
					viewPanel.removeAll();
				}
			});
		}
	}

	public void requestFocus()
	{
		// Focus goes to the canvas itself; with no panel or no canvas the call does nothing.
		if (canvasPanel != null)
		{
			Canvas canvas = canvasPanel.getCanvas();
			if (canvas != null)
			{
				canvas.requestFocus();
			}
		}
	}

	@Override
	public boolean isUndockable()
	{
		// Undocking is offered only while Utils.isHighSierraOrNewer is false.
		return !Utils.isHighSierraOrNewer;
	}
}
