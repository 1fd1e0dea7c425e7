/*
 * Changes the transparency of components picked in the 3D view, with undo. A left click or the
 * popup menu picks one component at a point, resolved unless Shift is held, and apply and
 * applyRectangleOperation handle collections from the base class. Each path runs a
 * TransparencyTask and records an UndoableTransparent with the view. The task decides from the
 * components' current materials whether to make them transparent or reset their colors. Undo and
 * redo run the same task, so the outcome follows the material state at the time it runs.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * 
 * An action for making a component transparent.
 * 
 */
@ExtensionInterface
final class MakeComponentTransparentAction
    extends PointingBehaviorAction
{
  private static final long serialVersionUID = 1L;

  private final String info = 
      Java3dPlugin.getInstance().getResources().getString("MakeComponentTransparentAction.INFO");

  MakeComponentTransparentAction(ThreeDView view)
  {
    // Popup-menu variant with no toggle group, named from the popup resource keys.
    super(view, "MakeComponentTransparentAction", KeyEvent.VK_UNDEFINED, null);

    ResourceBundle resources = Java3dPlugin.getInstance().getResources();
    this.putValue(SHORT_DESCRIPTION, tryGetString(resources,
        "MakeComponentTransparentAction.POPUP_SHORT_DESCRIPTION"));
    this.putValue(NAME, tryGetString(resources,
        "MakeComponentTransparentAction.POPUP_NAME"));
  }
  
  MakeComponentTransparentAction(ThreeDView view, ToggleActionGroup group)
  {
    // Variant in a toggle group; no accelerator key is set.
    super(view, "MakeComponentTransparentAction", KeyEvent.VK_UNDEFINED, group);
  }

  @Override
  public void performAction(ActionEvent e)
  {
    // From the popup the change applies at once at the popup location; otherwise only the usage
    // hint is shown.
    if (popupEvent != null)
    {
      makeTransparentAt(view, popupEvent);
    }
    else
    {
      Application.getApplication().getStatus().setInfoText(info);
    }
    super.performAction(e);
  }

  @Override
  public void processMouseEvent(MouseEvent e, MouseEvent originalEvent)
  {
    // Left clicks act directly; every other event goes to the base class.
    if (isClickEvent(e) && SwingUtilities.isLeftMouseButton(e))
    {
      makeTransparentAt(view, e);
    }
    else
    {
      super.processMouseEvent(e, originalEvent);
    }
  }

  @Override
  protected void apply(Collection<IComponent> componentList, MouseEvent e)
  {
    if (!componentList.isEmpty())
    {
      TransparencyTask task = new TransparencyTask(componentList);
      VisualizationPlugin.getInstance().getVisualizer().visualize(task);
      // The edit keeps componentList itself, the same collection the task was given.
      view.undoableEditHappened(new UndoableTransparent(this, componentList));
    }
  }

  @Override
  protected void applyRectangleOperation(Collection<IComponent> componentList,
      MouseEvent e)
  {
    apply(componentList, e);
  }

  /**
   * Makes the component within a specified point of a given screen component
   * transparent.
   * 
   * @param view The screen component.
   * @param e The specified point.
   */
  private void makeTransparentAt(ThreeDView view, MouseEvent e)
  {
    int x = e.getX(), y = e.getY();
    IComponent component = 
        Java3dPlugin.getInstance().getSceneModel().getPickedComponent(x, y);

    if (component != null)
    {
      // With Shift held the exact picked entity is kept; otherwise ComponentResolver chooses the
      // component the click stands for.
      if (component instanceof SEntity && !e.isShiftDown())
      {
        component = ComponentResolver.resolve((SEntity)component);
      }

      List<IComponent> components = new ArrayList<IComponent>(1);
      components.add(component);

      TransparencyTask task = new TransparencyTask(components);
      VisualizationPlugin.getInstance().getVisualizer().visualize(task);

      view.undoableEditHappened(new UndoableTransparent(this, components));
    }
  }

  private static final class TransparencyTask
      extends VisualizationTask
  {
    private final Collection<IComponent> components;

    private TransparencyTask(Collection<IComponent> components)
    {
      this.components = components;
    }

    @Override
    public void visualize(VisualizationInterface v)
    {
      // One choice covers the whole collection. If any component's material differs from one built
      // from it with MaterialInfo.DEFAULT_TRANSPARENCY, all components get setTransparent;
      // otherwise all get resetColors, and an empty collection ends in resetColors on nothing.
      boolean transparent = false;
      for (IComponent c : components)
      {
        MaterialInfo minfo = Java3dPlugin.getInstance().getSceneModel().getMaterialInfo(c);
        MaterialInfo defaultMat = new MaterialInfo(minfo, MaterialInfo.DEFAULT_TRANSPARENCY);
        if (!minfo.equals(defaultMat))
        {
          transparent = true;
          break;
        }
      }
      if (transparent)
        v.setTransparent(components);
      else
        v.resetColors(components);
    }
  }

  private static final class UndoableTransparent
      extends Undoable3dEdit
  {
    private static final long serialVersionUID = 1L;

    private final Collection<IComponent> components;

    private UndoableTransparent(AbstractSafAction associatedAction,
        Collection<IComponent> components)
    {
      super(associatedAction);
      this.components = components;
    }

    @Override
    public void undo()
    {
      super.undo();

      // Undo and redo build the same task as the forward action but run it through
      // VisualizationPlugin rather than its visualizer.
      VisualizationTask task = new TransparencyTask(components);
      VisualizationPlugin.getInstance().visualize(task);
    }

    @Override
    public void redo()
    {
      super.redo();

      VisualizationTask task = new TransparencyTask(components);
      VisualizationPlugin.getInstance().visualize(task);
    }

    @Override
    public boolean isValid()
    {
      // Invalid once any of its components has been deleted.
      for (IComponent component : components)
        if (component.isDeleted())
          return false;

      return true;
    }
  }
}
