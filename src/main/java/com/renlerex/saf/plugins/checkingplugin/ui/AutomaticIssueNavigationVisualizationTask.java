/*
 * Shows a rule's issues and the entities they involve in the 3D view, then narrows what is shown
 * from models to buildings, from buildings to storeys, and from storeys to their contents. A
 * caller sets the rule and filter with setRule and setFilter, and each visualize call reads them.
 * visualize gathers the involved entities of each problem into components and adds entities. It
 * then expands the set level by level, draws compartments, space boundaries and system elements,
 * marks bare entities with crosses, and sets visibility, footprints and highlighting. The
 * inherited collections are cleared in a finally block after every call.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * A visualization task used when navigation between issues is done automatically.
 */
@ExtensionInterface
public class AutomaticIssueNavigationVisualizationTask
    extends ProblemVisualizationTask
{
  /**
   * Rule whose preVisualize, visualize and postVisualize hooks draw the problems; when null, the
   * problem pass is skipped and so are the pre/post calls around the building and storey steps.
   */
  private Constraint constraint = null;
  /**
   * Involved entities this filter rejects are left out of components; null lets every entity
   * through.
   */
  private ItemFilter filter = null;

  /**
   * Visualizes a given point, in a form of three lines, using the distance from the current camera
   * position to determine the size of the lines.
   *
   * @param point the point to be visualized
   * @param vi the visualization interface where the point is visualized.
   */
  private void visualizePoint(Point3d point, VisualizationInterface vi)
  {
    Point3d camPos = new Point3d();
    Color3f col = new Color3f(new Color(192, 0, 192));
    Java3dPlugin.getInstance().getThreeDView().getCanvasPanel().getCamera().getPosition(camPos);
    // Cross half-length is 10% of the camera distance, clamped to 200..2000; for example 5000
    // gives 500, 50000 gives 2000 and 1000 gives 200, so the marker stays readable at any zoom.
    double size = Math.min(2000, Math.max(200, 0.1 * camPos.distance(point)));

    // Three pairs of endpoints, one pair per axis, each spanning 2*size and crossing at the point.
    Point3d[] linePoints = new Point3d[] { new Point3d(point.x - size, point.y, point.z),
        new Point3d(point.x + size, point.y, point.z),
        new Point3d(point.x, point.y - size, point.z),
        new Point3d(point.x, point.y + size, point.z),
        new Point3d(point.x, point.y, point.z - size),
        new Point3d(point.x, point.y, point.z + size) };
    LineArrayEntity lineArray = new LineArrayEntity(linePoints, col, 0, 3);
    lineArray.setPatternType(1);
    lineArray.setPatternScaleFactor(5);
    vi.visualize(lineArray);
  }

  /**
   * Stores the rule read by the next visualize call.
   */
  public void setRule(Constraint constraint)
  {
    this.constraint = constraint;
  }

  public void setFilter(ItemFilter filter)
  {
    this.filter = filter;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void visualize(VisualizationInterface visInt)
  {
    // Any exception is only printed, and the finally block clears the collections whether the call
    // succeeds, fails or returns early.
    try {
      components.clear();

      boolean isConstraintVisualized = false;

      // The problem pass runs only with a rule and at least one problem.
      if (constraint != null && problems != null && !problems.isEmpty()) {
        constraint.preVisualize(visualizer);
        Iterator<Problem> iter = problems.iterator();
        Problem prob;
        Visualization vis;
        while (iter.hasNext()) {
          // On interruption the loop stops, and the check after the loop returns before
          // postVisualize, so a cancelled pass never reaches postVisualize or any later step.
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
          prob = iter.next();
          vis = prob.getVisualization();
          // A problem's own visualization takes precedence; only when it has none does the rule
          // draw it.
          if (vis == null) {
            constraint.visualize(prob, visualizer);
          } else {
            visualizer.visualize(vis);
          }

          Collection<?> involvedEntities = prob.getAllInvolvedEntities();
          // Entities given only for information are dropped, so they are neither shown nor
          // expanded as components.
          involvedEntities.removeAll(prob.getForInformationEntities());
          for (Object obj : involvedEntities) {
            if (filter != null && !filter.accept(obj)) {
              continue;
            }
            components.add(obj);
          }
        }
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        constraint.postVisualize(visualizer);
        // Marks that the rule's pre/post hooks already ran, so the building and storey steps do
        // not wrap their work in a second pair.
        isConstraintVisualized = true;
      }

      if (entities != null && !entities.isEmpty()) {
        components.addAll(entities);
      }

      // The expansion applies only when every non-type component is a model; each model is then
      // replaced by its buildings.
      Collection<SModel> models = filterComponentsOfType(components, SModel.class);
      if (!models.isEmpty()) {
        components.clear();
        boolean onlyRemovables;
        for (SModel model : models) {
          // findAll receives true exactly when the model's getModel() returns null.
          onlyRemovables = model.getModel() == null;
          Entity[] buildings = model.findAll(SBuilding.class, Utils.ACCEPT_ALL_FILTER,
              onlyRemovables);
          for (int j = 0; j < buildings.length; j++) {
            components.add(buildings[j]);
          }
        }
      }

      // Runs after the model step, so a single model in components becomes its buildings here and
      // their storeys in the next step.
      Collection<SBuilding> buildings = filterComponentsOfType(components, SBuilding.class);
      if (!buildings.isEmpty()) {
        components.clear();
        if (!isConstraintVisualized && constraint != null) {
          constraint.preVisualize(visualizer);
        }
        for (SBuilding building : buildings) {
          components.addAll(building.getRelated(SContains.class, true, SBuildingStorey.class));
        }

        if (!isConstraintVisualized && constraint != null) {
          constraint.postVisualize(visualizer);
        }
      }

      // Stays true unless storeys were expanded; in that case their contents are made visible and
      // footprints are switched off instead of showing component footprints.
      boolean shouldVisualizeFullShape = true;
      Collection<SBuildingStorey> storeys = filterComponentsOfType(components,
          SBuildingStorey.class);
      if (!storeys.isEmpty()) {
        shouldVisualizeFullShape = false;
        components.clear();
        if (!isConstraintVisualized && constraint != null) {
          constraint.preVisualize(visualizer);
        }
        for (SBuildingStorey storey : storeys) {
          // Storeys are replaced by everything they contain, so later steps see compartments,
          // boundaries, systems or elements.
          components.addAll(storey.getRelated(SContains.class, true));
        }
        if (!isConstraintVisualized && constraint != null) {
          constraint.postVisualize(visualizer);
        }
      }

      if (ConstraintResultsPanel.containsType(components, SCompartment.class)) {
        compartmentVisualizationTask.setCompartments(components);
        visualizer.visualize(compartmentVisualizationTask);
      }


      if (ConstraintResultsPanel.containsType(components, SSpaceBoundary.class)) {
        for (Object o : components) {
          if (o instanceof SSpaceBoundary) {
            // Red is used only for a single component with no problems, which matches the
            // highlight case at the end; otherwise blue.
            Color3f color = problems.isEmpty() && components.size() == 1 ? new Color3f(1, 0, 0)
                : new Color3f(0, 0, 1);
            visualizeSpaceBoundary((SSpaceBoundary)o, color, visualizer);
          }
        }
      }

      // Elements of the systems are added to the visualized entities
      if (ConstraintResultsPanel.containsType(components, SSystem.class)) {
        for (Object o : components) {
          if (o instanceof SSystem) {
            SSystem system = (SSystem)o;
            // A system's elements are added to entities so that the visibility step below shows
            // them.
            entities.addAll(system.getRelated(Groups.class, true, SElement.class));
          }
        }
      }


      if (entities != null && !entities.isEmpty()) {
        visInt.setVisible(entities, true);
      }

      // Draws point markers only when none of the entities or components has a shape.
      visualizeEntityPoints(visInt);

      if (shouldVisualizeFullShape) {
        visInt.setFootprintsVisible(components);
      } else {
        visInt.setVisible(components, true);
        visInt.setFootprintsVisible(false);
      }

      // A lone component with no problems is highlighted in red; any other case clears earlier
      // highlighting.
      if (problems.isEmpty() && components.size() == 1) {
        visInt.setHighlighted(components, red);
      } else {
        visInt.resetHighlighted();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      clearCollections();
    }
  }

  /**
   * Marks the global positions of the entities with points, but only when none of them has a
   * shape of its own to show.
   */
  private void visualizeEntityPoints(VisualizationInterface visInt)
  {
    // Becomes true once any non-boundary entity has more than one triangle in the scene or
    // decomposes into parts; the method then returns without drawing.
    boolean visualizeSelectedPoints = false;

    Collection<?>[] coll = new Collection<?>[] { entities, components };

    SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
    for (Collection<?> c : coll) {
      for (Object obj : c) {
        if (obj instanceof SEntity && !(obj instanceof SSpaceBoundary)) {
          SEntity sEntity = (SEntity)obj;

          if (sceneModel.getTriangleIterator(sEntity).size() > 1
              || !sEntity.getRelated(SDecomposes.class, true).isEmpty()) {
            visualizeSelectedPoints = true;
            // Leaves only the inner loop; the outer loop still scans the other collection.
            break;
          }
        }
      }
    }

    if (visualizeSelectedPoints) {
      return;
    }

    // Unlike the check above, this pass also includes space boundaries.
    for (Collection<?> c : coll) {
      for (Object obj : c) {
        if (obj instanceof SEntity) {
          SEntity sEntity = (SEntity)obj;

          Double xValue = (Double)IdentificationType.GLOBAL_X.getValue(sEntity);
          Double yValue = (Double)IdentificationType.GLOBAL_Y.getValue(sEntity);
          Double zValue = (Double)IdentificationType.GLOBAL_Z.getValue(sEntity);

          // A cross is drawn only when all three global coordinates are present; otherwise the
          // entity is skipped.
          if (xValue != null && yValue != null && zValue != null) {
            Point3d point = new Point3d(xValue.doubleValue(), yValue.doubleValue(),
                zValue.doubleValue());
            visualizePoint(point, visInt);
          }
        }
      }
    }
  }

  /**
   * Returns the non-type items of the collection if all of them are instances of the given class,
   * otherwise an empty list.
   */
  private static Collection filterComponentsOfType(Collection src, Class cls)
  {
    // Starts with the immutable empty list and switches to a new list at the first match. For
    // example, [type, model, model] gives both models, while [model, building] gives an empty list
    // because of the mismatch. An empty source or one holding only types also gives an empty list.
    Collection result = Collections.EMPTY_LIST;
    for (Object obj : src) {
      if (SType.class.isInstance(obj)) {
        continue;
      }
      if (!cls.isInstance(obj)) {
        result = Collections.EMPTY_LIST;
        break;
      }
      if (result.isEmpty()) {
        result = new ArrayList<Object>();
      }
      result.add(obj);
    }
    return result;
  }

  private void visualizeSpaceBoundary(SSpaceBoundary spaceBoundary, Color3f color,
                                      VisualizerInterface visualizer)
  {
    ComponentVisualizationTask componentVisualizationTask =
        new ComponentVisualizationTask(spaceBoundary, color);
    // Draws the boundary at 0.7 transparency.
    componentVisualizationTask.setTransparency(0.7f);
    visualizer.visualize(componentVisualizationTask);
  }
}
