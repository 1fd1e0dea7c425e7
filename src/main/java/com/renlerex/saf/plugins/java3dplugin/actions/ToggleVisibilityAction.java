/*
 * Provides a 3D-view action, bound to Alt plus a given key, that hides every component of one
 * class in the current model when any of them is visible and shows them all when none is.
 * performAction first builds an undo record that snapshots each component's current visibility,
 * then runs the static toggle, then registers the record with the view. The snapshot must come
 * before the toggle, or undo would restore the toggled state. Undo replays the snapshot, and redo
 * calls the same static toggle again.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action for toggling visibility of the components of a given class in 3D-view.
 */
@ExtensionInterface
final class ToggleVisibilityAction extends ThreeDViewAction
{
  private static final long serialVersionUID = 1L;
  private final Class       clazz;

  /**
   * The cell renderer provides the icons for the action.
   */
  private static final ItemTreeCellRenderer cellRenderer = new ItemTreeCellRenderer();

  /**
   * The name is the localized action prefix, a space, then the localized class name; the tooltip
   * reuses it unchanged.
   */
  private static String buildActionName(final Class clazz)
  {
    return Java3dPlugin.getInstance().getResources().getString("ToggleVisibilityAction.NAME") + " "
           + SEntity.getLocalizedClassName(clazz);
  }


  private static String buildActionTooltip(final Class clazz)
  {
    return ToggleVisibilityAction.buildActionName(clazz);
  }


  private static Icon buildActionIcon(final Class clazz)
  {
    // The icon depends on the layout
    if (!Theme.isCompactLayout()) {
      //Type specific icon for large layout.
      final Icon icon = ToggleVisibilityAction.cellRenderer.getLargeIcon(clazz);
      //Fallback: class based icon.
      return icon == null ? ToggleVisibilityAction.cellRenderer.getLeafIcon(clazz) : icon;
    } else {
      //Type specific icon for compact layout.
      return ToggleVisibilityAction.cellRenderer.getLeafIcon(clazz);
    }
  }


  ToggleVisibilityAction(final ThreeDView threeDView, final Class clazz, final int keyCode)
  {
    super(threeDView,
          ToggleVisibilityAction.buildActionName(clazz),
          ToggleVisibilityAction.buildActionTooltip(clazz),
          ToggleVisibilityAction.buildActionIcon(clazz),
          0);
    this.clazz = clazz;
    // The accelerator is Alt plus the given key code, fired on key release because the third
    // argument is true.
    this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, Event.ALT_MASK, true));
  }


  /**
   * Performs the action: changes visibility of components of given class
   *
   * @param event Event that executes the action.
   */
  @Override
  public void performAction(final ActionEvent event)
  {
    super.performAction(event);
    // The undoer records the visibility before the toggle
    final UndoableToggleVisibility undoable = new UndoableToggleVisibility(this, clazz);
    // Toggle visibility
    ToggleVisibilityAction.toggleVisibility(clazz);
    // Add undoer
    view.undoableEditHappened(undoable);
  }


  /**
   * Static so that the undo record's redo can repeat the toggle without an action instance. It
   * returns without change when there is no current model, when the model has no component of the
   * class, or when there is no scene model.
   */
  static void toggleVisibility(final Class componentClass)
  {
    final SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    if (model == null) {
      return;
    }
    // findAll fills this list for the given class; 512 is only the initial capacity.
    final ArrayList<IComponent> components = new ArrayList<IComponent>(512);
    model.findAll(componentClass, components);
    if (!components.isEmpty()) {
      final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
      if (sceneModel != null) {
        // The loop stops at the first visible component. For example, with three components where
        // only the second is visible, visible becomes true after two checks and all three are
        // hidden; if none is visible, all three are shown.
        boolean visible = false;
        for (final Iterator iter = components.iterator(); !visible && iter.hasNext();) {
          final IComponent component = (IComponent)iter.next();
          visible |= sceneModel.isVisible(component);
        }
        sceneModel.setVisible(components, !visible);
      }
    }
  }

  /**
   * Class for undoable edits for toggling visibility actions.
   */
  private static final class UndoableToggleVisibility extends Undoable3dEdit
  {
    private static final long    serialVersionUID = 1L;
    private final Class<?> clazz;
    /**
     * Together with hidden, this is the snapshot taken at construction, before the toggle runs;
     * undo restores exactly these two sets.
     */
    private final ArrayList<IComponent> shown = new ArrayList<IComponent>();
    private final ArrayList<IComponent> hidden = new ArrayList<IComponent>();

    private UndoableToggleVisibility(final AbstractSafAction action, final Class<?> clazz)
    {
      super(action);
      this.clazz = clazz;
      final SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
      final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
      // Without a model or a scene model both lists stay empty, and undo then changes nothing.
      if (model != null && sceneModel != null) {
        final ArrayList<IComponent> components = new ArrayList<IComponent>(512);
        model.findAll((Class)clazz, components);
        for (final IComponent component : components) {
          if (sceneModel.isVisible(component)) {
            shown.add(component);
          } else {
            hidden.add(component);
          }
        }
      }
    }


    @Override
    public void undo()
    {
      super.undo();

      // Undo restores the visibility each component had before the toggle.
      final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
      if (sceneModel != null) {
        // Empty lists are skipped, so setVisible is only called with at least one component.
        if (!shown.isEmpty()) {
          sceneModel.setVisible(shown, true);
        }
        if (!hidden.isEmpty()) {
          sceneModel.setVisible(hidden, false);
        }
      }
    }


    /**
     * Redo recomputes the toggle from the current scene state rather than from the snapshot, so it
     * reproduces the original outcome when undo has restored the pre-toggle visibility.
     */
    @Override
    public void redo()
    {
      super.redo();

      // Redo repeats the toggle on the visibility state that undo restored.
      ToggleVisibilityAction.toggleVisibility(clazz);
    }

    @Override
    public boolean isValid()
    {
      return true;
    }
  }
}
