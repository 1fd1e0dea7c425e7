/*
 * Fits the 3D-view camera, keeping its current direction and up vector, to the bounding box of the
 * visible components that no enabled clip plane clips away; the action is bound to the Home key.
 * When clip planes are enabled, the box is also cut by the planes and re-bounded, so the fit
 * covers only the remaining part. The camera is captured as an animation key frame before the
 * move, and that frame is handed to the undo record. Redo reruns the fit on the plugin's 3D view
 * with a null action, so no second undo record is created.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
final class ZoomExtentsAction extends ThreeDViewAction
{
  private static final long serialVersionUID = 1L;

  ZoomExtentsAction(final ThreeDView threeDView)
  {
    super(threeDView, "ZoomExtentsAction", 0);
    // The Home key, fired on release.
    this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0, true));
  }


  /**
   * Zooms camera to all visible components that are not clipped away
   *
   * @param event Event that executed the action
   */
  @Override
  public void performAction(final ActionEvent event)
  {
    super.performAction(event);
    ZoomExtentsAction.zoomToExtents(view, this);
  }

  /**
   * Zooms view to get the target box completely visible
   *
   * @param threeDView 3D-view which camera will be zoomed on.
   * @param action The action that caused the zooming.
   */
  private static void zoomToExtents(final ThreeDView threeDView, final ZoomExtentsAction action)
  {
    // 2000 is only the initial capacity; getVisible fills the list from the scene model.
    ArrayList<IComponent> selectedComponents = new ArrayList<IComponent>(2000);
    final SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
    final ModelClipNode node = sceneModel.getModelClipNode();
    sceneModel.getVisible(selectedComponents, true);
    // Clipped components are filtered out only when at least one plane is enabled; otherwise all
    // visible components count.
    if (node.isAnyPlaneEnabled()) {
      final ArrayList<IComponent> nonClippedComponents = new ArrayList<IComponent>(selectedComponents.size());
      for (final IComponent component : selectedComponents) {
        if (!node.isClippedComponent(component)) {
          nonClippedComponents.add(component);
        }
      }
      selectedComponents = nonClippedComponents;
    }
    final Point3d transMax = new Point3d();
    final Point3d transMin = new Point3d();

    // When getBounds returns false, the camera does not move and no undo record is added.
    if (sceneModel.getBounds(selectedComponents, transMin, transMax)) {
      if (node.isAnyPlaneEnabled()) {
        // The box's edge segments are cut by the enabled planes, and a new box is taken around the
        // points that remain.
        final Point3d[] bbSegments = GeomUtils.getBoundingBoxSegments(transMin, transMax);
        final ArrayList<Point3d> bbSegmentsList = new ArrayList<Point3d>(Arrays.asList(bbSegments));
        node.cutWithPlanes(bbSegmentsList);
        GeomUtils.getBoundingBox(bbSegmentsList.toArray(new Point3d[bbSegmentsList.size()]), transMin, transMax);
      }

      final Vector3d direction = new Vector3d();
      final Vector3d upVector = new Vector3d();

      final Camera camera = threeDView.getCanvasPanel().getCamera();

      camera.getDirection(direction);
      camera.getUpVector(upVector);

      // Taken before lookAtBox, so it holds the camera state before the zoom, for the undo record.
      final AnimationKeyFrame keyFrame = camera.getAnimationKeyFrame(1000L, false);

      camera.lookAtBox(transMin, transMax, direction, upVector, true);

      // Add undoer
      if (action != null) {
        // action is null only when called from redo, which keeps redo from pushing another edit.
        threeDView.undoableEditHappened(new UndoableZoomExtents(action, keyFrame));
      }
    }
  }

  /**
   * Class for undoable edits for Zoom extents actions.
   */
  private static final class UndoableZoomExtents extends Undoable3dEdit
  {
    private static final long serialVersionUID = 1L;


    /**
     * There is no undo override here; undo is left to Undoable3dEdit, which receives the key
     * frame.
     */
    private UndoableZoomExtents(final AbstractSafAction action, final AnimationKeyFrame keyFrame)
    {
      super(action, keyFrame);
    }


    @Override
    public void redo()
    {
      super.redo();
      // Redo recomputes the fit from the current visibility and clipping rather than replaying a
      // stored target.
      ZoomExtentsAction.zoomToExtents(Java3dPlugin.getInstance().getThreeDView(), null);
    }

    @Override
    public boolean isValid()
    {
      return true;
    }
  }
}
