/*
 * Hides what the user picks in the 3D view, with undo. A left click, or performAction from the
 * popup menu, picks at a point. A picked visualization entity is removed together with every other
 * one that shares its user data, while a picked component is resolved and hidden through a
 * ComponentVisualizationTask. Collections that the base class hands to apply or
 * applyRectangleOperation are hidden the same way. Each hide records an undoable edit with the
 * view: undo shows the items again and redo hides them again.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * 
 * Action for hiding a component.
 * 
 */
@ExtensionInterface
final class HideComponentAction
    extends PointingBehaviorAction
{
  private static final long serialVersionUID = 1L;
  
  private final String info =
      Java3dPlugin.getInstance().getString("HideComponentAction.INFO");

  HideComponentAction(ThreeDView view)
  {
    // Popup-menu variant with no toggle group; its name and short description come from the popup
    // resource keys.
    super(view, "HideComponentAction", KeyEvent.VK_UNDEFINED, null);

    ResourceBundle resources = Java3dPlugin.getInstance().getResources();
    this.putValue(AbstractAction.SHORT_DESCRIPTION, tryGetString(resources,
        "HideComponentAction.POPUP_SHORT_DESCRIPTION"));
    this.putValue(AbstractAction.NAME,
        tryGetString(resources, "HideComponentAction.POPUP_NAME"));
  }
  
  HideComponentAction(ThreeDView view, ToggleActionGroup group)
  {
    super(view, "HideComponentAction", KeyEvent.VK_UNDEFINED, group);
    // Variant in a toggle group; the 7 key triggers it on release.
    this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_7, 0, true));
  }

  @Override
  public void performAction(ActionEvent e)
  {
    // A set popupEvent means the action came from the popup, so markup selection is cleared and
    // the hide happens at once at the popup location; otherwise only the usage hint is shown.
    if (popupEvent != null)
    {
      MarkupAction.clearMarkupSelection();
      hideAt(view, popupEvent);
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
    // A left click hides at the click point; every other event, including clicks with other
    // buttons, goes to the base class.
    if (isClickEvent(e) && SwingUtilities.isLeftMouseButton(e))
    {
      hideAt(view, e);
    }
    else
    {
      super.processMouseEvent(e, originalEvent);
    }
  }

  private void hideAt(ThreeDView view, MouseEvent e)
  {
    int x = e.getX(), y = e.getY();
    
    Object pickedObject = 
        Java3dPlugin.getInstance().getSceneModel().getPickedObject(x, y);
    
    if (pickedObject instanceof VisualizationEntity)
    {   
      // hide all visualizations with the same user data
      VisualizationEntity ve = (VisualizationEntity)pickedObject;
      // Entities are grouped by user data. Without user data the entity itself is the key, so only
      // it is collected even when others also lack user data.
      Object key = ve.getUserData() != null ? ve.getUserData() : ve;
      ArrayList<VisualizationEntity> veList = new ArrayList<>();
      ArrayList<VisualizationEntity> allVeList = new ArrayList<>();
      Java3dPlugin.getInstance().getSceneModel().getVisualizationEntities(allVeList);
      for (VisualizationEntity otherVe : allVeList)
      {
        // The picked entity is matched by identity, the others by equals on their user data.
        if (otherVe == ve)
          veList.add(otherVe);
        else if (otherVe.getUserData() != null && otherVe.getUserData().equals(key))
          veList.add(otherVe);
      }
      // Removal goes by key and redo repeats the same call, while undo re-visualizes the collected
      // entities one at a time.
      Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualization(key);
      view.undoableEditHappened(new UndoableHideVisualization(this, veList, key));
    }
    else
    {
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
  
        // false is the flag hiding uses; UndoableHide.undo passes true to show the components
        // again.
        VisualizationPlugin.getInstance().visualize(new ComponentVisualizationTask(component, false));
  
        view.undoableEditHappened(new UndoableHide(this, components));
      }
    }
  }

  private static final class UndoableHideVisualization
      extends Undoable3dEdit
  {
    private static final long serialVersionUID = 1L;

    private final ArrayList<VisualizationEntity> list;
    private final Object key;

    private UndoableHideVisualization(AbstractSafAction associatedAction, ArrayList<VisualizationEntity> list, Object key)
    {
      super(associatedAction);
      this.list = list;
      this.key = key;
    }

    @Override
    public void undo()
    {
      super.undo();
      for (VisualizationEntity ve : list)
        VisualizationPlugin.getInstance().visualize(ve);
    }

    @Override
    public void redo()
    {
      super.redo();
      Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualization(key);
    }

    @Override
    public boolean isValid()
    {
      // Valid only when hideAt collected at least one entity.
      return list.size() > 0;
    }
  }

  private static final class UndoableHide
      extends Undoable3dEdit
  {
    private static final long serialVersionUID = 1L;

    private final Collection<IComponent> components;

    private UndoableHide(AbstractSafAction associatedAction,
        Collection<IComponent> components)
    {
      super(associatedAction);
      this.components = components;
    }

    @Override
    public void undo()
    {
      super.undo();
      // Undo and redo each hand the task a fresh copy rather than the stored collection.
      List<IComponent> components = new ArrayList<IComponent>(this.components);

      ComponentVisualizationTask task =
          new ComponentVisualizationTask(components, true);

      VisualizationPlugin.getInstance().visualize(task);
    }

    @Override
    public void redo()
    {
      super.redo();
      List<IComponent> components = new ArrayList<IComponent>(this.components);

      ComponentVisualizationTask task =
          new ComponentVisualizationTask(components, false);

      VisualizationPlugin.getInstance().visualize(task);
    }

    @Override
    public boolean isValid()
    {
      // The edit becomes invalid as soon as any of its components has been deleted.
      for (IComponent component : components)
        if (component.isDeleted())
          return false;

      return true;
    }
  }

  @Override
  protected void apply(Collection<IComponent> componentList, MouseEvent e)
  {
    // An empty collection records nothing, so no empty edit reaches the undo history.
    if (!componentList.isEmpty())
    {
      List<IComponent> components = new ArrayList<IComponent>(componentList);

      ComponentVisualizationTask task =
          new ComponentVisualizationTask(components, false);

      VisualizationPlugin.getInstance().visualize(task);

      // The edit keeps componentList itself, while the task was given a copy.
      view.undoableEditHappened(new UndoableHide(this, componentList));
    }
  }

  @Override
  protected void applyRectangleOperation(Collection<IComponent> componentList,
      MouseEvent e)
  {
    // Rectangle selections are hidden exactly like other collections.
    apply(componentList, e);
  }
}
