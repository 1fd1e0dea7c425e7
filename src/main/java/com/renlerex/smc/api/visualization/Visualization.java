package com.renlerex.smc.api.visualization;

import com.renlerex.geometry.primitive3d.Plane;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.color.IntColor;

import java.util.Collection;

/**
 * A visualization is sent back to the application to be visualized
 *
 */
public interface Visualization
{
  /**
   * Add a visualization item to the visualization. Depending on the type of the item, it
   * visualizes, for instance, the text or the image bitmap.
   */
  void addVisualizationItem(VisualizationItem item);

  /**
   * Adds several visualization items to the visualization. Depending on the type of the items, it
   * visualizes, for instance, the text or the image bitmap.
   */
  void addVisualizationItems(Collection<VisualizationItem> items);

  /**
   * Adds an entity to the visualization with a given merge height. The height must be larger than 0,
   * since the height <= 0 represents an unmerged entity. In case an unmerged entity is visualized,
   * advanced graphics processing units inside the GPU are required and if the entity's geometry is
   * not visualizable with the current graphics card, a compromise has to be made to visualize the bounding box of the entity.
   *
   * @param entity the entity to add the the visualization
   * @param mergeHeight the merging height to use, must be larger than 0.
   */
  void addEntity(Entity entity, double mergeHeight);

  /**
   * Adds several entities to the visualization with a given merge height. The height must be positive,
   * since the height <= 0 represents an unmerged entity. In case an unmerged entity is visualized,
   * advanced graphics processing units inside the GPU are required and if the entity's geometry is not
   * visualizable with the current graphics card, a compromise has to be made to visualize the bounding box
   * of the entity.
   *
   * @param entities the entities to add the the visualization
   * @param mergeHeight the merging height to use, must be larger than 0
   */
  void addEntities(Collection<Entity> entities, double mergeHeight);

  /**
   * Adds an entity to the visualization with a custom color. The entity is rendered with the provided color.
   * In case unmerged entity is visualized, advanced graphics processing units inside the GPU are required and
   * if the entity's geometry is not visualizable with the current graphics card, a compromise has to be made to visualize the bounding box of the entity.
   *
   * @param entity the entity to add the the visualization
   * @param colors the color used to render the entity
   */
  void addEntityWithColor(Entity entity, IntColor colors);

  /**
   * Adds several entities to the visualization with a custom color. The entity is rendered with the provided color.
   * In case unmerged entity is visualized, advanced graphics processing units inside the GPU are required and
   * if the entity's geometry is not visualizable with the current graphics card, a compromise has to be made to visualize the bounding box of the entity.
   *
   * @param entities all the entities to add the the visualization
   * @param colors the color used to render the entity
   */
  void addEntitiesWithColor(Collection<? extends Entity> entities, IntColor colors);

  /**
   * Adds the footprints of all the dynamic objects in the model to the visualization. The slice
   * boundaries of min and max height are used to filter out the objects outside a certain range.
   *
   * @param minSliceHeight the minimum height boundary to use for the slicing
   * @param maxSliceHeight the maximum height boundary to use for the slicing
   */
  void addFootprints(double minSliceHeight, double maxSliceHeight);

  /**
   * Adds the footprints of provided entities to the visualization, the color is based on the
   * parent's color.
   *
   * @param entity the entity to have the footprint added to the visualization
   */
  void addFootprints(Entity entity);

  /**
   * Add a section to the visualization. Use this to add a section plane to the model and visualize it
   *
   * @param plane the section plane to use for the section
   */
  void addSection(Plane plane);

  /**
   * Adds a collection of section to the visualization. Use this to add a collection of section planes to the model and
   * visualize them. This method can be more effective when visualizing a lot of planes as opposed to adding them
   * one by one.
   *
   * @param planes the plane sections in collection to added to the visualization
   */
  void addSections(Collection<Plane> planes);
}
