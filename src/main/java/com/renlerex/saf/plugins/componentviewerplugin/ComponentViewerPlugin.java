package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewerPanel;
import com.renlerex.saf.plugins.componentviewerplugin.ui.ObjectBrowserToolBar;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Plug-in responsible to maintain the component view.
 *
 */
@ExtensionInterface
public final class ComponentViewerPlugin extends DefaultPlugIn {

  /** ComponentViewView. */
  private ComponentViewerView view = null;

  /** The singleton instance of the plug-in. */
  private static ComponentViewerPlugin instance = null;

  /** The Factory object for generating component views. */
  private ComponentViewFactory viewFactory = null;

  /** The map of source name color codes. */
  private final HashMap propertySetSourceColors = new HashMap();

  /** Indicates whether the viewing of components is enabled. */
  private boolean viewingEnabled = true;

  /** Whether the "-ent" command line argument was given. */
  private final boolean entityViewerMode = Application.hasCommandLineArgument("-ent");

  /** Currently selected component. */
  private IObject selectedObject = null;

  /**
   * Creates a new instance of ComponentViewPlugin.
   */
  private ComponentViewerPlugin() {
    // The constructor registers itself as the shared instance, so getInstance returns this object
    // from then on.
    instance = this;
  }

  /**
   * Gets the instance of the plug-in that is currently in use.
   *
   * @return The <code>ComponentViewerPlugin</code> instance that is currently in use.
   */
  public static ComponentViewerPlugin getInstance() {
    // Created on the first call; every later call returns the same object.
    if (instance == null) {
      instance = new ComponentViewerPlugin();
    }
    return instance;
  }

  /**
   * Sets the viewing of components, i.e., no panel etc. are updated, enabled or disabled.
   *
   * @param f Determines whether the viewing will be enabled.
   */
  public void setViewingEnabled(boolean f) {
    viewingEnabled = f;
  }

  /**
   * Gets the selected component.
   *
   * @return The {@code IComponent} object.
   */
  public IComponent getSelectedComponent() {
    // Null when nothing is selected, or when the selection is an IObject that is not an
    // IComponent.
    return (IComponent) (selectedObject instanceof IComponent ? selectedObject : null);
  }

  /**
   * Renders a component in the view.
   *
   * @param object The component to view.
   * @param f Flag passed on to the view factory.
   */
  public void viewComponent(IObject object, boolean f) {
    viewComponent(object, f, null);
  }

  /**
   * Renders a component in the view.
   *
   * @param object The component to view.
   * @param f Flag passed on to the view factory.
   * @param message The message passed on to the view factory.
   */
  public void viewComponent(final IObject object, final boolean f, final String message) {
    // Asking for the object already selected does nothing, so a forced re-render must clear
    // selectedObject first, as update does. While viewing is disabled, selectedObject is not
    // changed either.
    if (viewingEnabled && selectedObject != object) {
      // The selection changes at once, but the view is built later on the event dispatch thread,
      // so the two can briefly disagree.
      selectedObject = object;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getViewFactory().createView(object, f, message);
          getView().setUpdated(true);
        }
      });
    }
  }

  /**
   * Renders a component in the view.
   *
   * @param object The component to view.
   */
  public void viewComponent(final IObject object) {
    // Same rules as the three-argument overload: same object or disabled viewing means no change
    // and no render.
    if (viewingEnabled && selectedObject != object) {
      selectedObject = object;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getViewFactory().createView(object);
          getView().setUpdated(true);
        }
      });
    }
  }

  /**
   * Clears the component view.
   */
  public void clearView() {
    // Clearing the selection lets a later viewComponent call with the same object render again.
    selectedObject = null;
    getViewFactory().clearView();
  }

  /**
   * Initializes and gets the resource bundle of this plug-in.
   *
   * @param locale The locale which is used to get the resources.
   * @return The initialized resource bundle.
   */
  @Override
  public ResourceBundle initResources(Locale locale) {
    return ResourceBundle.getBundle(
      "com.renlerex.saf.plugins.componentviewerplugin.res.ComponentViewer", locale);
  }

  /**
   * Does nothing on exit.
   */
  @Override
  public void exit() {
  }

  /**
   * Updates ComponentViewerPlugin's state according to other plugin state changes.
   *
   * @param event The plug-in state changed event.
   */
  @Override
  public void update(PluginStateChangedEvent event) {
    boolean refresh = false;
    if (event instanceof ModelHandlingPluginStateChangedEvent) {
      ModelHandlingPlugin mhp = (ModelHandlingPlugin)event.getPlugin();
      ModelHandlingPluginStateEventTypes type =
        ((ModelHandlingPluginStateChangedEvent) event).getType();
      if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {
        // The view is cleared when the model factory is the product model factory, or when the
        // shown object was deleted with the model.
        if (mhp.getModelFactory() == ProductModelFactory.getInstance() ||
            selectedObject != null && selectedObject.isDeleted()) {
          viewFactory.clearView();
          selectedObject = null;
        }
        // This stays true even if the selection was just cleared; the refresh step below then does
        // nothing.
        refresh = true;
        ((ObjectBrowserToolBar) getInstance().getView().getToolBar()).update();
      } else if (type == ModelHandlingPluginStateEventTypes.MODEL_OPENED) {
        ((ObjectBrowserToolBar) getInstance().getView().getToolBar()).update();
      } else if (type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
        ((ObjectBrowserToolBar)getInstance().getView().getToolBar()).update();
        refresh = true;
      }
    } else if (event instanceof CadPluginStateChangedEvent) {
      CadPluginStateChangedEvent cadEvent = (CadPluginStateChangedEvent) event;
      if (cadEvent.getType() == CadPluginStateEventTypes.IMPORT_ENDED) {
        refresh = true;
        ((ObjectBrowserToolBar)getInstance().getView().getToolBar()).update();
      }
    } else if (event instanceof HyperlinkPluginStateChangedEvent) {
      // Any hyperlink change re-renders the current selection.
      refresh = true;
    } else if (event instanceof CheckingPluginStateChangedEvent &&
               ((CheckingPluginStateChangedEvent) event).getType() ==
                   CheckingPluginStateEventTypes.DECISION_CHANGED) {
      refresh = true;
    }

    // Re-render the selected object, or clear the view if it has been deleted.
    if (refresh && selectedObject != null) {
      // Clearing selectedObject before calling viewComponent gets past its same-object check, so
      // the same object is rendered again.
      IObject object = selectedObject;
      selectedObject = viewingEnabled ? null : object;
      if (!object.isDeleted()) {
        viewComponent(object);
      } else {
        clearView();
      }
    }
  }

  /**
   * Gets the view factory for component views.
   *
   * @return The view factory.
   */
  public ComponentViewFactory getViewFactory() {
    // Created lazily; getView also relies on this to obtain the panel.
    if (viewFactory == null) {
      viewFactory = new DefaultComponentViewFactory();
    }

    return viewFactory;
  }

  /**
   * Checks if ObjectBrowser is in entity viewer mode.
   *
   * @return true, if ObjectBrowser is in entity viewer mode
   */
  public boolean getIsEntityViewerMode() {
    return entityViewerMode;
  }

  /**
   * Gets the {@code DefaultView} for the component view.
   *
   * @return The view.
   */
  public DefaultView getView() {
    // Built once. The view's toolbar is the panel's own toolbar, which update casts to
    // ObjectBrowserToolBar.
    if (view == null) {
      view = new ComponentViewerView(getResources());
      view.setIcon(Icons.getIcon(getResources().getString("ComponentViewerView.SMALL_ICON")));
      ViewPanel vp = new ViewPanel(view);
      DefaultComponentViewerPanel panel = (DefaultComponentViewerPanel) getViewFactory().getPanel();
      vp.setPanel(panel);
      view.setViewPanel(vp);
      view.setToolBar(panel.getToolBar());
    }
    return view;
  }

  /**
   * Sets the color for a propertyset source.
   *
   * @param source The name of the source.
   * @param color The color.
   */
  public void setPropertySetSourceColor(String source, Color color) {
    // A null source or color is ignored; a second color for the same source replaces the first.
    if (source != null && color != null) {
      this.propertySetSourceColors.put(source, color);
    }
  }

  /**
   * Gets the color of a propertyset source.
   *
   * @param source The name of the source.
   * @return The color.
   */
  public Color getPropertySetSourceColor(String source) {
    // Null when the source is null or no color has been set for it.
    return (source != null) ? (Color) this.propertySetSourceColors.get(source) : null;
  }
}
