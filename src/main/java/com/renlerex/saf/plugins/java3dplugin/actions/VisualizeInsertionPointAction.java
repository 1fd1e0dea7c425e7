/*
 * Draws a temporary axis cross at either the world origin or the global transformation of the
 * component picked under a stored mouse position. Each axis is a red, green or blue arrow carrying
 * two labels. The position is then shown in the status bar, and the camera moves to a box around
 * it. In picking mode setMouseEvent must be called before performAction, because performAction
 * reads the stored event's coordinates. Every drawn entity goes into one list, which the undo
 * record removes from the scene model on undo and visualizes again on redo. Arrow size follows the
 * camera distance, clamped between 200 and 2000.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Action for visualizing the global origin or the insertion point of a picked component in the 3d-view.
 */
@ExtensionInterface
final class VisualizeInsertionPointAction extends ThreeDViewAction
{
  /**
   * Shared by all instances and not modified here; origin mode passes it to visualizeAt in place
   * of a component transformation.
   */
  private static final TransformationMatrix originTransform = new TransformationMatrix();

  private static final long serialVersionUID = 1L;

  /**
   * Localized status-bar prefix, chosen by mode in the constructor.
   */
  private final String insertionPointInfo;

  private final static Color3f redColor = new Color3f(new Color(200, 50, 50));
  private final static Color3f greenColor = new Color3f(new Color(50, 200, 50));
  private final static Color3f blueColor = new Color3f(new Color(50, 50, 200));

  /**
   * Last event passed to setMouseEvent; it is read only in picking mode, for its x and y.
   */
  private MouseEvent mouseEvent;

  /**
   * True draws at the global origin with a heavier line argument and a longer backward shaft;
   * false draws at the picked component.
   */
  private final boolean origin;

  VisualizeInsertionPointAction(final ThreeDView threeDView, final boolean origin)
  {
    super(threeDView, origin ? "VisualizeOriginPointAction" : "VisualizeInsertionPointAction", 0);
    this.origin = origin;
    insertionPointInfo = Java3dPlugin.getInstance()
                                      .getString(origin ? "VisualizeOriginPointAction.INFO" :
                                                 "VisualizeInsertionPointAction.INFO");
    setEnabled(true);
  }

  void setMouseEvent(final MouseEvent mouseEvent)
  {
    this.mouseEvent = mouseEvent;
  }


  /**
   * Visualizes the global origin or the insertion point of the picked component in the 3d-view.
   *
   * @param event Event that executed the action
   */
  @Override
  public void performAction(final ActionEvent event)
  {
    if (origin) {
      visualizeAt(originTransform);
    } else {
      final int x = mouseEvent.getX();
      final int y = mouseEvent.getY();
      final Java3dPlugin plugin = Java3dPlugin.getInstance();
      final IComponent component = plugin.getSceneModel().getPickedComponent(x, y);
      // A pick that is not an SEntity, including no pick at all, since null fails instanceof,
      // draws nothing and records no undo.
      if (component instanceof SEntity) {
        visualizeAt(((SEntity)component).getGlobalTransformation());
      }
    }
  }

  private void visualizeAt(final TransformationMatrix transformationMatrix)
  {
    final ArrayList<VisualizationEntity> entities = new ArrayList<VisualizationEntity>();
    final Point3d position = new Point3d();
    final Vector3d xAxis = new Vector3d();
    final Vector3d yAxis = new Vector3d();
    final Vector3d zAxis = new Vector3d();
    final Point3d xPoint = new Point3d();
    final Point3d yPoint = new Point3d();
    final Point3d zPoint = new Point3d();

    // position becomes the transformed origin, and each axis becomes the transformed unit vector,
    // normalized so that arrow length is set only by actualLength.
    computeAxes(transformationMatrix, position, xAxis, yAxis, zAxis);

    final Point3d eyePosition = new Point3d();
    view.getCanvasPanel().getCamera().getPosition(eyePosition);

    // The axis length is a tenth of the eye-to-point distance, clamped to 200..2000. A distance of
    // 5000 gives 500, 1000 gives 100 raised to 200, and 50000 gives 5000 cut to 2000.
    final double actualLength =
        Math.min(2000, Math.max(200, 0.1 * eyePosition.distance(position)));

    // Each axis opens its arrow wings along the next axis (x with y, y with z, z with x); xPoint,
    // yPoint and zPoint receive the label anchors.
    final Point3d[] xPoints = buildAxisLines(position, xAxis, yAxis, actualLength, xPoint);
    final Point3d[] yPoints =
        buildAxisLines(position, yAxis, zAxis, actualLength, yPoint);
    final Point3d[] zPoints =
        buildAxisLines(position, zAxis, xAxis, actualLength, zPoint);

    addAxisLine(xPoints, redColor, entities);
    addAxisLine(yPoints, greenColor, entities);
    addAxisLine(zPoints, blueColor, entities);

    // Each label is oriented by the two other axes of the cross; for example, the x label uses z,
    // then y.
    addAxisLabel(zAxis, yAxis, actualLength, xPoint, entities, redColor, "x");
    addAxisLabel(xAxis, zAxis, actualLength, yPoint, entities, greenColor, "y");
    addAxisLabel(yAxis, xAxis, actualLength, zPoint, entities, blueColor, "z");

    final LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
    // The status text is the localized prefix followed by the position's three coordinates,
    // formatted in the current length unit and enclosed in parentheses.
    final String text =
        insertionPointInfo + ": (" + lengthFormat.format(position.x) +
        ", " + lengthFormat.format(position.y) + ", " +
        lengthFormat.format(position.z) + ")";
    Application.getApplication().getStatus().setInfoText(text);

    // Add undoer
    view.undoableEditHappened(new UndoableVisualizeInsertionPointAction(this, entities));
    // The camera fits a cube of half-side 2000 around the position. For position (100, 0, 0) the
    // box runs from (-1900, -2000, -2000) to (2100, 2000, 2000).
    final double offset = 2000;
    final Point3d boxMax = new Point3d(position.x + offset, position.y + offset, position.z + offset);
    final Point3d boxMin = new Point3d(position.x - offset, position.y - offset, position.z - offset);
    view.getCanvasPanel().getCamera().lookAtBox(boxMin, boxMax, true);
  }

  /**
   * Creates two labels with the same text, color and anchor; the second uses the first direction
   * negated. Both receive length / 5, for example 100 for length 500.
   */
  private void addAxisLabel(final Vector3d direction1,
                            final Vector3d direction2,
                            final double length,
                            final Point3d xPoint,
                            final ArrayList<VisualizationEntity> entities,
                            final Color3f color, final String text)
  {
    // Draw the label below the positive end of the axis
    final TextEntity axisLabel =
        new TextEntity(text,
                       TextEntity.DEFAULT_FONT, color, (float)(length / 5), 0,
                       direction1, direction2, new Vector3d(xPoint));
    // Draw the label below the negative end of the axis
    final TextEntity axisLabelNeg =
        new TextEntity(text,
                       TextEntity.DEFAULT_FONT, color, (float)(length / 5), 0,
                       new Vector3d(-direction1.x, -direction1.y, -direction1.z), direction2,
                       new Vector3d(xPoint));
    final VisualizationPlugin visualizationPlugin = VisualizationPlugin.getInstance();
    visualizationPlugin.visualize(axisLabel);
    visualizationPlugin.visualize(axisLabelNeg);
    // Undo passes this string, "InsertionPoint" plus the current milliseconds, to
    // removeTemporaryVisualization for each entity.
    axisLabel.setUserData("InsertionPoint" + System.currentTimeMillis());
    axisLabelNeg.setUserData("InsertionPoint" + System.currentTimeMillis());
    entities.add(axisLabel);
    entities.add(axisLabelNeg);
  }

  private void addAxisLine(final Point3d[] lines,
                           final Color3f color,
                           final ArrayList<VisualizationEntity> entities)
  {
    // The last argument is 6f in origin mode and 3f in picking mode.
    final LineArrayEntity axisLine =
        new LineArrayEntity(lines, color, 0, origin ? 6f : 3f);
    axisLine.setPatternScaleFactor(5);
    axisLine.setUserData("InsertionPoint" + System.currentTimeMillis());
    VisualizationPlugin.getInstance().visualize(axisLine);
    entities.add(axisLine);
  }

  /**
   * Returns three segments as point pairs. The shaft runs from a point behind the base (0.6 length
   * in origin mode, 0.4 otherwise) to the tip at base plus length along direction1, and two wings
   * run from the tip. For base (0,0,0), direction1 x, direction2 y, length 1000 in picking mode:
   * the shaft is (-400,0,0)-(1000,0,0), the wings end at (900,100,0) and (900,-100,0), and xPoint
   * becomes (832.5,90,0).
   */
  private Point3d[] buildAxisLines(final Point3d base,
                                   final Vector3d direction1,
                                   final Vector3d direction2,
                                   final double length,
                                   final Point3d xPoint)
  {
    final Point3d arrowTip = offsetAlong(base, direction1, length);
    // This local variable shadows the origin field; this.origin is the field, and it selects the
    // 0.6 or 0.4 backward extension.
    final Point3d origin = offsetAlong(base, direction1, length * (-(this.origin ? 0.6 : 0.4)));
    final Point3d arrowHead1 = arrowWing(base, direction1, direction2, length, true);
    final Point3d arrowHead2 = arrowWing(base, direction1, direction2, length, false);
    xPoint.set(arrowTip(base, direction1, direction2, length));
    return new Point3d[] { origin, arrowTip, arrowTip, arrowHead1, arrowTip, arrowHead2 };
  }

  private Point3d arrowTip(final Point3d base,
                           final Vector3d direction1,
                           final Vector3d direction2,
                           final double length)
  {
    // Note that part of the arrow is already drawn as the axis.
    final Point3d arrowTip = new Point3d(direction1);
    // (9.25·d1 + d2)·0.09 equals 0.8325·d1 + 0.09·d2, which is then scaled by length and moved to
    // base, placing the label beside the arrowhead.
    arrowTip.scale(9.25);
    arrowTip.add(direction2);
    arrowTip.scale(0.09);
    arrowTip.scale(length);
    arrowTip.add(base);
    return arrowTip;
  }

  private Point3d arrowWing(final Point3d base,
                            final Vector3d direction1,
                            final Vector3d direction2,
                            final double length,
                            final boolean direction)
  {
    // (9·d1 ± d2)·0.1 equals 0.9·d1 ± 0.1·d2 times length from base, so each wing ends 0.1 length
    // back from the tip and 0.1 length to the side.
    final Point3d arrowHead = new Point3d(direction1);
    arrowHead.scale(9);
    if (direction) {
      arrowHead.add(direction2);
    } else {
      arrowHead.sub(direction2);
    }
    arrowHead.scale(0.1);
    arrowHead.scale(length);
    arrowHead.add(base);
    return arrowHead;
  }

  private Point3d offsetAlong(final Point3d origin, final Vector3d direction, final double offset)
  {
    final Point3d arrowTip = new Point3d(origin.x + offset * direction.x,
                                      origin.y + offset * direction.y,
                                      origin.z + offset * direction.z);
    return arrowTip;
  }

  private void computeAxes(final TransformationMatrix transformationMatrix,
                           final Point3d position,
                           final Vector3d xAxis, final Vector3d yAxis,
                           final Vector3d zAxis)
  {
    position.set(0, 0, 0);
    xAxis.set(1, 0, 0);
    yAxis.set(0, 1, 0);
    zAxis.set(0, 0, 1);
    transformationMatrix.transform(position);
    transformationMatrix.transform(xAxis);
    transformationMatrix.transform(yAxis);
    transformationMatrix.transform(zAxis);
    // Normalizing removes any scale carried by the transformation's axes, so arrow size depends
    // only on camera distance.
    xAxis.normalize();
    yAxis.normalize();
    zAxis.normalize();
  }

  /**
   * Class for undoable edits for visualize insertionPoint actions.
   */
  private static final class UndoableVisualizeInsertionPointAction extends Undoable3dEdit
  {
    private static final long serialVersionUID = 1L;

    /**
     * This is the same list that visualizeAt filled; it is assigned, not copied.
     */
    private final ArrayList<VisualizationEntity> entities;


    private UndoableVisualizeInsertionPointAction(
        final VisualizeInsertionPointAction action,
        final ArrayList<VisualizationEntity> entities)
    {
      super(action);
      this.entities = entities;
    }


    @Override
    public void undo()
    {
      super.undo();
      // Each entity is removed from the scene model's temporary visualizations by its user-data
      // string.
      for (final VisualizationEntity entity : entities) {
        Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualization(
          entity.getUserData());
      }
    }


    @Override
    public void redo()
    {
      super.redo();
      // The same entity objects are visualized again, so their user data stays unchanged for a
      // later undo.
      for (final VisualizationEntity entity : entities) {
        VisualizationPlugin.getInstance().visualize(entity);
      }
    }

    @Override
    public boolean isValid()
    {
      return true;
    }
  }
}
