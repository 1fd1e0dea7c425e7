/*
 * Keeps a saved view of a building model: which model entities are shown, which get an override
 * material, plus clip planes, footprint levels and extra visualization entities. Visibility is
 * stored mainly as two filter lists. rebuildFilters derives them from component selections by
 * grouping the components into models, containers, systems, layers and classes, then patching any
 * component the generic filters would misclassify with a component filter. getVisibleComponents
 * runs every entity of the current model through those filters, and components listed by id win
 * first. Older forms (a Visualizes relation, a HashSet of components, a stream version below 2)
 * are converted on access or on write, once a current model exists.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.CompositeFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.media.j3d.BoundingBox;

/**
 * Serialized through the custom readObject and writeObject below, which read and write fields by
 * name.
 */
@ExtensionInterface
public class Visualization
    extends Entity
    implements Visualizable
{
  /**
   * Null until the first non-empty add; the getter returns an empty list for null.
   */
  private Vector<Double> footprintLevels = null;
  private Vector<VisualizationEntity> visualizationEntities = null;
  /**
   * Null until clip planes are added; getClipPlanes returns an empty list for null.
   */
  private Vector<ClipPlane> clipPlanes = null;
  private boolean hideClipPlanes = false;

  // Serialized format version; older streams are upgraded to filters
  private int versionOnStream = 2;
  /**
   * Null means the old Visualizes relation has not been converted yet; getVisualizationComponents
   * and writeObject trigger that. Entries whose isVisible is true are shown by id ahead of any
   * filter.
   */
  private Vector<VisualizationComponent> components = null;

  /**
   * A single entry is used on its own by buildVisibleFilter; two or more are combined with the
   * bounds into one AND filter.
   */
  private Collection<EntityFilterInterface> visibleFilters =
      new ArrayList<EntityFilterInterface>();
  /**
   * ORed together; an entity matched here is hidden unless its id is listed in a visible
   * component.
   */
  private Collection<EntityFilterInterface> invisibleFilters =
      new ArrayList<EntityFilterInterface>();

  /**
   * Defaults are unlimited, from -MAX to +MAX; rebuildFilters narrows them only when the selection
   * is small compared with the scene.
   */
  private Point upper =
      new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
  private Point lower =
      new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

  private boolean additiveVisualization = false;
  private static long nextSequence = -1;
  
  private static final long serialVersionUID = 3690197633423847734L;

  /**
   * Starts with empty filters, unlimited bounds and stream version 2.
   */
  public Visualization() {
  }

  /**
   * Creates a copy from an existing visualisation.
   */
  public Visualization(Visualization v) {
    // Collections get their own containers, but the elements (entities, components, planes,
    // filters) are the same objects as in v.
    addFootprintLevels(v.getFootprintLevels());
    addVisualizationEntities(v.getVisualizationEntities());

    // Reading v's components may first convert v's Visualizes relation.
    appendComponents(v.getVisualizationComponents());

    addClipPlanes(v.getClipPlanes());
    visibleFilters.addAll(v.visibleFilters);
    invisibleFilters.addAll(v.invisibleFilters);

    // Coordinates are copied into this object's own Point instances, so later changes to v's
    // bounds do not reach this copy.
    lower.set(v.lower);
    upper.set(v.upper);
    hideClipPlanes = v.hideClipPlanes;
  }

  public boolean isAdditiveVisualization() {
    return this.additiveVisualization;
  }
  
  public void setAdditiveVisualization(boolean isTrue) {
    this.additiveVisualization = isTrue;
  }

  /**
   * Converts the Visualizes relation into filters and components once. It returns early when
   * components already exist. Visible minus invisible entities become filters, and highlighted
   * entities become components with the highlight material. The relation is then removed.
   */
  private void convertVisualizesRelation() {
    if (components != null) {
      return;
    }

    Visualizes vis = null;
    // The relation is looked up only if its class is among this entity's relation classes.
    Class<?>[] classes = getRelationClasses();
    for (int i = 0; i < classes.length; ++i) {
      if (classes[i] == Visualizes.class) {
        vis = findRelation(Visualizes.class);
        break;
      }
    }

    if (vis != null && !vis.isDeleted()) {
      Set visible = vis.getVisibleComponents();
      // An empty visible set means everything: all elements and spaces of the current model, minus
      // the invisible ones.
      if (visible.isEmpty()) {
        SModel model =
            ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
          visible = new HashSet<Entity>(1001);
          model.findAll(SElement.class, visible);
          model.findAll(SSpace.class, visible);
          visible.removeAll(vis.getInvisibleComponents());
        }
      } else {
        Set<Entity> invisible = vis.getInvisibleComponents();
        if (!invisible.isEmpty()) {
          // The subtraction is done on a new set, so the set returned by the relation is not
          // changed.
          visible = new HashSet<Entity>(visible);
          visible.removeAll(invisible);
        }
      }
      // Goes through rebuildFilters, which resets components and adds entries for entities whose
      // scene material differs from their own.
      addComponents(visible, null);

      Set<Entity> highlighted = vis.getHighlightedComponents();
      if (!highlighted.isEmpty()) {
        if (components == null) {
          components = new Vector<VisualizationComponent>(highlighted.size());
        }
        for (Entity e : highlighted) {
          components.add(VisualizationComponent.create(e,
              MaterialInfo.HIGHLIGHT_MATERIAL));
        }
      }

      if (components != null) {
        // Sorted by the ordering VisualizationComponent defines.
        Collections.sort(components);
      }

      unrelate(Visualizes.class, getRelated(Visualizes.class));
    }
  }

  /**
   * Tells if the filter of the Visualiser are from the latest version or not.
   */
  public boolean isFiltersUptodate() {
    // readObject leaves this at 0 for streams without the field, so such objects report false
    // until upgradeFilters runs.
    return versionOnStream == 2;
  }

  /**
   * Returns the live Vector, not a copy, so changes a caller makes to it change this
   * visualization.
   */
  public Collection<VisualizationComponent> getVisualizationComponents() {
    if (components == null) {
      convertVisualizesRelation();
    }
    return components != null ? (Collection<VisualizationComponent>)components
        : Collections.<VisualizationComponent>emptyList();
  }

  public Collection<Double> getFootprintLevels() {
    return footprintLevels != null ? (Collection<Double>)footprintLevels
        : Collections.<Double>emptyList();
  }

  public Collection<VisualizationEntity> getVisualizationEntities() {
    return visualizationEntities != null
        ? (Collection<VisualizationEntity>)visualizationEntities
        : Collections.<VisualizationEntity>emptyList();
  }

  public Collection<ClipPlane> getClipPlanes() {
    return clipPlanes != null ? (Collection<ClipPlane>)clipPlanes
        : Collections.<ClipPlane>emptyList();
  }
  
  public boolean isHideClipPlanes()
  {
    return hideClipPlanes;
  }
  
  public void setHideClipPlanes(boolean hideClipPlanes)
  {
    this.hideClipPlanes = hideClipPlanes;
  }

  /**
   * Adds the visible entities of the current model to visibleSet without clearing it, and adds
   * nothing when there is no current model. The checks run in this order: entities that cannot be
   * visualized are skipped; ids of visible components are accepted; the invisible filter rejects;
   * the visible filter decides the rest.
   */
  public void getVisibleComponents(Collection<SEntity> visibleSet) {
    // Upgrade older stream versions on the fly
    if (versionOnStream < 2
        && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {
      upgradeFilters();
      versionOnStream = 2;
    }

    EntityFilterInterface visibleMatcher = buildVisibleFilter();
    EntityFilterInterface excludeMatcher = buildInvisibleFilter();

    SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    Collection<SEntity> defaultFilted = new ArrayList<SEntity>();

    if (model != null) {
      // The excluding matcher is consulted only when at least one invisible filter exists.
      boolean hasInvisibleFilter = !invisibleFilters.isEmpty();
      Collection<VisualizationComponent> vcs = getVisualizationComponents();
      // Example: a visible component with id 42 makes entity 42 visible even when an invisible
      // filter matches it.
      HashSet<Integer> matchById = new HashSet<Integer>();
      for (VisualizationComponent vc : vcs) {
        if (vc.isVisible()) {
          matchById.add(vc.getComponentId());
        }
      }

      Enumeration<SEntity> enu = model.getEntities(SEntity.class);
      while (enu.hasMoreElements()) {
        SEntity candidate = enu.nextElement();
        if (!isVisualizable(candidate)) {
          continue;
        }

        if (matchById.contains(candidate.getId())) {
          visibleSet.add(candidate);
          continue;
        }

        if (hasInvisibleFilter && excludeMatcher.accept(candidate)) {
          defaultFilted.add(candidate);
          continue;
        }
        if (visibleMatcher.accept(candidate)) {
          visibleSet.add(candidate);
        } else {
          defaultFilted.add(candidate);
        }
      }
    }
  }
  
  
  /**
   * Maps the entity of each visible component to the material that component carries. An existing
   * key is overwritten. Nothing is added without a current model.
   */
  public void getColoredComponens(HashMap<SEntity, MaterialInfo> elements)
  {
    // Upgrade older stream versions on the fly
    if (versionOnStream < 2
        && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {
      upgradeFilters();
      versionOnStream = 2;
    }
    SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    if (model != null)
    {
    // Entities can also come from models contained in the current one, so those are searched too.
    SModel[] sourceModels = model.findAll(SModel.class);
    ArrayList<SEntity> tmp = new ArrayList<SEntity>();
    Collection<VisualizationComponent> vcs = getVisualizationComponents();
    
      for (VisualizationComponent vc : vcs) {
        if (vc.isVisible())
        {
          tmp.clear();
          collectComponentEntity(model, sourceModels, vc, tmp);
          if (!tmp.isEmpty()) {
            MaterialInfo materialInfo = vc.convertToMatrialInfo();
            // collectComponentEntity adds at most one entity, so only index 0 matters.
            elements.put(tmp.get(0), materialInfo);
          }
        }
      }
    }
  }

  /**
   * Searches the main model first, then each source model in array order, and stops at the first
   * hit. The result is added only when it is an SEntity.
   */
  private static void collectComponentEntity(SModel model, SModel[] sourceModels,
      VisualizationComponent component, Collection<SEntity> output) {
    Integer id = new Integer(component.getComponentId());
    Entity e = model.find(id, false);
    int j = 0;
    while ((j < sourceModels.length) && (e == null)) {
      e = sourceModels[j].find(id, false);
      ++j;
    }
    if (e instanceof SEntity) {
      output.add((SEntity)e);
    }
  }

  /**
   * With exactly one visible filter, that filter is returned as is, so the bounds are not applied.
   * Otherwise model and component filters are ORed into one group, and all other filters into a
   * second group. The result is the AND of the two groups and the optional bounding-box filter,
   * optimized. Example: [ModelFilter(A), ClassFilter(Wall)] gives And(Or(A), bounds, Or(Wall)), so
   * an entity must be in A and pass the class filter.
   */
  private EntityFilterInterface buildVisibleFilter() {
    EntityFilterInterface visible;
    if (visibleFilters.size() == 1) {
      visible = visibleFilters.iterator().next();
    } else {
      OrFilter sourceFilter = new OrFilter();
      OrFilter componentFilter = new OrFilter();
      for (EntityFilterInterface filter : visibleFilters) {
        if (filter instanceof ModelFilter
            || filter instanceof ComponentFilter) {
          sourceFilter.addFilter(filter);
        } else {
          componentFilter.addFilter(filter);
        }
      }
      AndFilter finalFilter = new AndFilter();
      finalFilter.addFilter(sourceFilter);
      BoundingBoxFilter boundsFilter =
          BoundingBoxFilter.getBoundingBoxFilter(lower, upper);
      // getBoundingBoxFilter may return null, and then no spatial condition is added.
      if (boundsFilter != null) {
        finalFilter.addFilter(boundsFilter);
      }
      finalFilter.addFilter(componentFilter);
      visible = FilterOptimizer.optimize((CompositeFilter)finalFilter);
    }
    return visible;
  }

  /**
   * ORs every invisible filter and optimizes the result.
   */
  private EntityFilterInterface buildInvisibleFilter() {
    OrFilter filter = new OrFilter();
    for (EntityFilterInterface f : invisibleFilters) {
      filter.addFilter(f);
    }
    return FilterOptimizer.optimize(filter);
  }

  /**
   * Replaces all existing filters and components instead of appending to them; invisibleComponents
   * may be null.
   */
  public void addComponents(Collection<? extends IComponent> visibleComponents,
      Collection<? extends IComponent> invisibleComponents) {
    rebuildFilters(visibleComponents, invisibleComponents);
  }

  /**
   * Kept for compatibility; it does nothing.
   */
  @SuppressWarnings("unused")
  @Deprecated
  public void addSelectedComponents(Collection<? extends IComponent> components) {
    // Not supported any more
  }

  /**
   * For each model, finds the distinct containers of containerClass that its components belong to,
   * as resolved by idType. Models with no such container are skipped. Example: a model with 3
   * storeys stops scanning its components as soon as 3 different storeys have been found.
   */
  private static <T extends Entity> void collectContainers(
      HashMap<SModel, ArrayList<IComponent>> byModel, Class<T> containerClass,
      IdentificationType idType, HashSet<T> containers) {
    for (SModel model : byModel.keySet()) {
      Entity[] all = model.findAll(containerClass);
      if (all.length <= 0) {
        continue;
      }
      HashSet<T> found = new HashSet<T>();
      Collection<IComponent> components = byModel.get(model);
      for (IComponent component : components) {
        Object value = idType.getValue((Entity)component);
        // The unchecked cast is guarded by the isInstance test.
        if (containerClass.isInstance(value) && found.add((T)value)) {
          if (found.size() == all.length) {
            break;
          }
        }
      }
      containers.addAll(found);
    }
  }

  /**
   * Space boundaries and components whose model is not an SModel are left out of every bucket.
   */
  private static HashMap<SModel, ArrayList<IComponent>> groupByModel(
      Collection<? extends IComponent> components) {
    HashMap<SModel, ArrayList<IComponent>> result =
        new HashMap<SModel, ArrayList<IComponent>>();
    for (IComponent component : components) {
      if (component instanceof SSpaceBoundary) {
        continue;
      }
      IModel model = component.getIModel();
      if (model instanceof SModel) {
        SModel sModel = (SModel)model;
        ArrayList<IComponent> bucket = result.get(sModel);
        if (bucket == null) {
          bucket = new ArrayList<IComponent>();
          result.put(sModel, bucket);
        }
        bucket.add(component);
      }
    }
    return result;
  }

  /**
   * Fills dst with the models, containers, systems, non-empty layer names and exact classes of the
   * given components. When bounds is non-null it grows the box by each component's scene bounds.
   * When comps is non-null it appends an override component for each entity whose scene material
   * differs from its own. Every component must be an SEntity because of the cast below.
   */
  private void collectSources(FilterSources dst,
      Collection<VisualizationComponent> comps,
      Collection<? extends IComponent> components, BoundingBox bounds) {
    HashMap<SModel, ArrayList<IComponent>> byModel = groupByModel(components);
    dst.models.addAll(byModel.keySet());
    HashSet<Layer> layers = new HashSet<Layer>();

    collectContainers(byModel, SSite.class, IdentificationType.SITE,
        dst.sites);
    collectContainers(byModel, SBuilding.class, IdentificationType.BUILDING,
        dst.buildings);
    collectContainers(byModel, SBuildingStorey.class,
        IdentificationType.STOREY, dst.storeys);
    collectContainers(byModel, SSystem.class, IdentificationType.SYSTEM,
        dst.systems);
    collectContainers(byModel, Layer.class, IdentificationType.LAYER,
        layers);
    for (Layer l : layers) {

      String s = l.name.getStringValue();
      if (s != null && s.length() > 0) {
        dst.layerNames.add(s);
      }
    }

    Point p0 = new Point();
    Point p1 = new Point();
    Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
    SceneModel sceneModel = java3dPlugin.getSceneModel();
    for (IComponent component : components) {
      SEntity entity = (SEntity)component;
      // SSpaceBoundaries are left out of bounds and filters
      if (entity instanceof SSpaceBoundary) {
        continue;
      }
      if (bounds != null) {
        // Writes the component's min and max corners into p0 and p1.
        sceneModel.getBounds(component, p0, p1);
        bounds.combine(p0);
        bounds.combine(p1);
      }
      // Coverings add their system directly, besides any found through IdentificationType.SYSTEM.
      if (entity instanceof SCovering) {
        SSystem system = entity.getSystem();
        if (system != null) {
          dst.systems.add(system);
        }
      }
      // The exact runtime class is recorded, not a superclass.
      Class<? extends SEntity> entityClass = entity.getClass();
      dst.entityClasses.add(entityClass);
      if (comps != null) {
        MaterialInfo info = getOverrideMaterial(entity);
        if (info != null) {
          comps.add(VisualizationComponent.create(entity, info));
        }
      }
    }
  }

  /**
   * Returns the scene material only when it exists and differs from the entity's own material;
   * null means no override component is needed.
   */
  private MaterialInfo getOverrideMaterial(SEntity entity) {
    Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
    SceneModel sceneModel = java3dPlugin.getSceneModel();
    MaterialInfo modelMaterial = sceneModel.getMaterialInfo(entity);
    MaterialInfo entityMaterial = entity.getMaterialInfo();

    if (modelMaterial != null && !modelMaterial.equals(entityMaterial)) {
      return modelMaterial;
    }
    return null;
  }

  /**
   * Sources collected for one side, visible or excluded, later turned into filters by addFilters.
   */
  private static final class FilterSources {
    private final HashSet<SModel> models = new HashSet<SModel>();
    private final HashSet<SSite> sites = new HashSet<SSite>();
    private final HashSet<SBuilding> buildings = new HashSet<SBuilding>();
    private final HashSet<SBuildingStorey> storeys =
        new HashSet<SBuildingStorey>();
    private final HashSet<SSystem> systems = new HashSet<SSystem>();
    private final HashSet<Class<? extends SEntity>> entityClasses =
        new HashSet<Class<? extends SEntity>>();
    private final HashSet<String> layerNames = new HashSet<String>();

    /**
     * Removes from this side every entry that also appears in src.
     */
    private void subtractSources(FilterSources src) {
      buildings.removeAll(src.buildings);
      entityClasses.removeAll(src.entityClasses);
      layerNames.removeAll(src.layerNames);
      models.removeAll(src.models);
      sites.removeAll(src.sites);
      storeys.removeAll(src.storeys);
      systems.removeAll(src.systems);
    }

    /**
     * Appends filters in a fixed order: models, buildings, sites, storeys, classes, layers,
     * systems. Buildings and sites both become container filters.
     */
    private void addFilters(Collection<EntityFilterInterface> out) {
      addModelFilters(models, out);
      addContainerFilters(buildings, out);
      addContainerFilters(sites, out);
      addStoreyFilters(storeys, out);
      addClassFilters(entityClasses, out);
      addLayerFilters(layerNames, out);
      addSystemFilters(systems, out);
    }

    /**
     * Drops every site, building, storey and system belonging to a model in this set. Example:
     * visible components from model A put A in models, so A's storeys are removed and the visible
     * side is described by model, class and layer filters.
     */
    private void removeModelContents() {
      for (SModel model : models) {
        sites.removeAll(Arrays.asList(model.findAll(SSite.class)));
        buildings.removeAll(Arrays.asList(model.findAll(SBuilding.class)));
        storeys.removeAll(Arrays.asList(model.findAll(SBuildingStorey.class)));
        systems.removeAll(Arrays.asList(model.findAll(SSystem.class)));
      }
    }

    private static void addSystemFilters(HashSet<SSystem> items,
        Collection<EntityFilterInterface> target) {
      for (SSystem item : items) {
        target.add(SystemFilter.forSystem(item));
      }
    }

    private static void addLayerFilters(HashSet<String> items,
        Collection<EntityFilterInterface> target) {
      for (String item : items) {
        target.add(LayerFilter.forLayer(item));
      }
    }

    private static void addClassFilters(
        HashSet<Class<? extends SEntity>> items,
        Collection<EntityFilterInterface> target) {
      for (Class<? extends SEntity> item : items) {
        target.add(ClassFilter.forClass(item));
      }
    }

    private static void addModelFilters(HashSet<SModel> items,
        Collection<EntityFilterInterface> target) {
      for (SModel item : items) {
        target.add(ModelFilter.forModel(item));
      }
    }

    private static void addContainerFilters(HashSet<? extends SEntity> items,
        Collection<EntityFilterInterface> target) {
      for (SEntity item : items) {
        target.add(ContainerFilter.forEntity(item));
      }
    }

    private static void addStoreyFilters(HashSet<SBuildingStorey> items,
        Collection<EntityFilterInterface> target) {
      for (SBuildingStorey item : items) {
        target.add(BuildingStoreyFilter.create(item));
      }
    }
  }

  /**
   * Rebuilds both filter lists and the component list from a visible part and an optional excluded
   * part. Sources are collected per side and overlaps are removed. Filters are generated from what
   * remains. Visible or excluded components the generic filters get wrong are then listed in
   * component filters. If the filters outnumber the visible components, everything collapses into
   * one component filter.
   */
  private void rebuildFilters(Collection<? extends IComponent> visiblePart,
      Collection<? extends IComponent> excludedPart) {
    visibleFilters.clear();
    invisibleFilters.clear();

    // The existing Vector is cleared rather than replaced, so references returned earlier by
    // getVisualizationComponents stay in step.
    if (components != null) {
      components.clear();
    } else {
      components = new Vector<VisualizationComponent>();
    }

    FilterSources visibleSources = new FilterSources();
    FilterSources invisibleSources = new FilterSources();

    // The bounds start inverted (lower = +MAX, upper = -MAX) so the combined component corners
    // define the extent; only the visible part contributes.
    lower.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    upper.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    BoundingBox bounds = new BoundingBox(lower, upper);
    collectSources(visibleSources, components, visiblePart, bounds);

    Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
    SceneModel sceneModel = java3dPlugin.getSceneModel();
    double sceneRadius = sceneModel.getBounds().getRadius();

    bounds.getLower(lower);
    bounds.getUpper(upper);
    double diff = lower.distance(upper);
    // Keeps the box only when its diagonal is under a fifth of the scene radius. Example: radius
    // 100 and diagonal 15 gives 0.15, so the box is kept; diagonal 30 gives 0.3, so the bounds
    // become unlimited again.
    boolean spatialFilter = (diff / sceneRadius) < 0.2;
    if (!spatialFilter) {
      lower.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
      upper.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    }
    // The excluded side adds no components and does not affect the bounds.
    if (excludedPart != null) {
      collectSources(invisibleSources, null, excludedPart, null);
    }

    // Entries shared with the visible side are dropped from the excluded side, so anything that
    // holds a visible component never becomes an invisible model or container filter.
    invisibleSources.subtractSources(visibleSources);
    visibleSources.subtractSources(invisibleSources);

    visibleSources.removeModelContents();
    // A model present on both sides has already been removed from the invisible models, so its
    // hidden storeys and buildings survive here as separate filters.
    invisibleSources.removeModelContents();

    visibleSources.addFilters(visibleFilters);
    invisibleSources.addFilters(invisibleFilters);

    // Checks the generated filters against the intended sets. Visible components the visible
    // filter rejects are added back through a component filter. Excluded components the invisible
    // filter misses are hidden through another. buildVisibleFilter already uses the narrowed or
    // reset bounds.
    ArrayList<ComponentFilter> compFilter = new ArrayList<ComponentFilter>();
    boolean filterApplies =
        addRejectedFilter(visiblePart, buildVisibleFilter(), compFilter);
    visibleFilters.addAll(compFilter);
    compFilter.clear();
    filterApplies |=
        addRejectedFilter(excludedPart, buildInvisibleFilter(), compFilter);
    invisibleFilters.addAll(compFilter);

    // Without a small bounding box, fall back to a single component filter
    // when the filters outnumber the visible components
    int totalFilters = visibleFilters.size() + invisibleFilters.size();
    // Example: 3 visible components but 5 filters in total gives one component filter listing the
    // 3 components, and no invisible filters.
    if (!spatialFilter && totalFilters > visiblePart.size()) {
      visibleFilters.clear();
      invisibleFilters.clear();
      visibleFilters.add(ComponentFilter.forComponents(visiblePart));
      filterApplies = false;
    } else if (!filterApplies) {
      // No component was rejected: accept everything unless a model,
      // container or system is excluded
      boolean allAccept = true;
      for (EntityFilterInterface ei : invisibleFilters) {
        if (ei instanceof ModelFilter || ei instanceof ContainerFilter
            || ei instanceof SystemFilter) {
          allAccept = false;
        }
      }
      if (allAccept) {
        visibleFilters.clear();
        // As the only entry, this filter is returned by buildVisibleFilter as is, so the bounds
        // are no longer applied.
        visibleFilters.add(Utils.ACCEPT_ALL_FILTER);
      }
    }
  }

  /**
   * Returns false for a null collection. Otherwise it puts every expected component the filter
   * rejects into one new component filter. Example: 10 expected walls, 8 accepted, gives one
   * filter listing the other 2.
   */
  private boolean addRejectedFilter(
      Collection<? extends IComponent> expected,
      EntityFilterInterface actual, ArrayList<ComponentFilter> output) {
    boolean rejected = false;
    if (expected != null) {
      HashSet<SEntity> notAccepted = new HashSet<SEntity>();
      for (IComponent component : expected) {
        if (!actual.accept((Entity)component)) {
          rejected = true;
          notAccepted.add((SEntity)component);
        }
      }
      if (rejected) {
        ComponentFilter rejectFilter =
            ComponentFilter.forComponents(notAccepted);
        output.add(rejectFilter);
      }
    }
    return rejected;
  }

  /**
   * values must be non-null; entries are appended and duplicates are kept.
   */
  public void addFootprintLevels(Collection<Double> values) {
    if (!values.isEmpty()) {
      if (footprintLevels == null) {
        footprintLevels = new Vector<Double>(values);
      } else {
        footprintLevels.addAll(values);
      }
    }
  }

  /**
   * A null entity is ignored.
   */
  public void addVisualizationEntity(VisualizationEntity entity) {
    if (entity == null) {
      return;
    }
    if (visualizationEntities == null) {
      visualizationEntities = new Vector<VisualizationEntity>();
    }
    visualizationEntities.add(entity);
  }

  /**
   * A null or empty collection changes nothing.
   */
  public void addVisualizationEntities(Collection<VisualizationEntity> values) {
    if (values == null || values.isEmpty()) {
      return;
    }
    if (visualizationEntities == null) {
      visualizationEntities = new Vector<VisualizationEntity>(values);
    } else {
      visualizationEntities.addAll(values);
    }
  }

  private void appendComponents(Collection<VisualizationComponent> comps) {
    if (!comps.isEmpty()) {
      if (components == null) {
        components =
            new Vector<VisualizationComponent>(comps);
      } else {
        components.addAll(comps);
      }
    }
  }

  /**
   * Appends one component per entity with a non-null material, without sorting or removing
   * duplicates. Once components exists, the Visualizes relation is no longer converted.
   */
  public void addVisualizationVCs(HashMap<SEntity, MaterialInfo> vcs) {
    if (!vcs.isEmpty()) {
      if (components == null) {
        components = new Vector<VisualizationComponent>();
      }
      for (SEntity e : vcs.keySet()) {
        MaterialInfo info = vcs.get(e);
        if (info != null) {
          components.add(VisualizationComponent.create(e, info));
        }
      }
    }
  }

  /**
   * Clears the existing planes, then appends values, which must be non-null.
   */
  public void setClipPlanes(Collection<ClipPlane> values) {
    if (clipPlanes != null) {
      clipPlanes.clear();
    }
    addClipPlanes(values);
  }

  public void addClipPlane(ClipPlane clipPlane) {
    if (clipPlanes == null) {
      clipPlanes = new Vector<ClipPlane>();
    }
    clipPlanes.add(clipPlane);
  }

  public void addClipPlanes(Collection<ClipPlane> values) {
    if (!values.isEmpty()) {
      if (clipPlanes == null) {
        clipPlanes = new Vector<ClipPlane>(values);
      } else {
        clipPlanes.addAll(values);
      }
    }
  }

  /**
   * Turns the component list back into filters. Visible components whose material equals the
   * entity's own become plain visible entities. The others are kept as override components, and
   * components whose id is found in no model are dropped. Every other entity with geometry, except
   * space boundaries, becomes excluded. Requires a current model.
   */
  private void resyncComponents() {
    SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    SModel[] models = model.findAll(SModel.class);
    Collection<IComponent> visible = new HashSet<IComponent>();
    Vector<VisualizationComponent> newComps = new Vector<VisualizationComponent>();
    for (VisualizationComponent vc : components) {
      if (!vc.isVisible()) {
        continue;
      }
      // j = -1 stands for the current model itself; later indexes are its contained models.
      for (int j = -1; j < models.length; ++j) {
        int id = vc.getComponentId();
        SEntity entity = (SEntity)(j < 0 ? model : models[j]).find(id, false);
        if (entity != null) {
          MaterialInfo entityMaterial = vc.convertToMatrialInfo();
          if (entityMaterial.equals(entity.getMaterialInfo())) {
            visible.add(entity);
          } else {
            newComps.add(vc);
          }
          break;
        }
      }
    }
    Collection<IComponent> invisible = new ArrayList<IComponent>();
    Enumeration<SEntity> enu = model.getEntities(SEntity.class);
    while (enu.hasMoreElements()) {
      SEntity candidate = enu.nextElement();
      if (!(candidate instanceof SSpaceBoundary) && !visible.contains(candidate) && candidate.getGeometry() != null) {
        invisible.add(candidate);
      }
    }
    rebuildFilters(visible, invisible);
    // Discards the entries rebuildFilters added and keeps only the override components found
    // above.
    components.clear();
    components.addAll(newComps);
  }

  /**
   * Brings the state up to date before the default write: it converts the Visualizes relation,
   * regenerates filters for components that have none, and upgrades streams older than version 2
   * when a current model is present.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    if (components == null) {
      convertVisualizesRelation();
    } else if (!components.isEmpty() && visibleFilters.isEmpty()
        && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {
      resyncComponents();
    }
    if (versionOnStream < 2
        && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {
      upgradeFilters();
      versionOnStream = 2;
    }
    s.defaultWriteObject();
  }

  /**
   * Evaluates the old filters against every visualizable entity of the current model and sorts
   * each entity into a visible or a hidden set. Filters are rebuilt only when the visible side is
   * a single component filter or some opening would be visible. Requires a current model.
   */
  private void upgradeFilters() {
    EntityFilterInterface visible = buildVisibleFilter();
    EntityFilterInterface hidden = buildInvisibleFilter();

    boolean needVC =
        visibleFilters.size() == 1
            && visibleFilters.iterator().next() instanceof ComponentFilter;

    SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
    HashSet<IComponent> visibleSet = new HashSet<IComponent>();
    HashSet<IComponent> hiddenSet = new HashSet<IComponent>();

    Enumeration<SEntity> enu = model.getEntities(SEntity.class);
    while (enu.hasMoreElements()) {
      SEntity candidate = enu.nextElement();
      if (!isVisualizable(candidate)) {
        continue;
      }

      // The hidden filter is checked first, so an entity matched by both filters is hidden.
      if (hidden.accept(candidate)) {
        hiddenSet.add(candidate);
      } else {
        if (visible.accept(candidate)) {
          if (candidate instanceof SOpening) {
            // Visible openings require rebuilding the filters
            needVC = true;
            SOpening opening = (SOpening)candidate;
            if (hasFillingGeometry(opening)) {
              visibleSet.add(candidate);
            } else {
              hiddenSet.add(candidate);
            }
          } else {
            visibleSet.add(candidate);
          }
        } else {
          hiddenSet.add(candidate);
        }
      }
    }
    if (needVC) {
      // components is set to null during the rebuild so rebuildFilters works on a new Vector; the
      // original list is restored afterwards.
      Vector<VisualizationComponent> vcs = components;
      components = null;
      rebuildFilters(visibleSet, hiddenSet);
      components = vcs;
    }
  }

  /**
   * Supported classes and sites count only when they have geometry; any other entity counts only
   * when PdfUtils accepts it.
   */
  private static boolean isVisualizable(SEntity c) {
    return (FilteringPlugin.isSupportedClass(c.getClass()) || c instanceof SSite)
        ? c.getGeometry() != null
        : PdfUtils.isPdfEntity(c);
  }

  /**
   * Tells whether the opening stays visible: it needs a filling whose geometry
   * is missing or shared with the opening, and no long two-point extrusion route.
   */
  private boolean hasFillingGeometry(SOpening opening) {
    boolean hasGeometry = true;
    SortedSet<?> fillings = opening.getRelated(SFills.class, false);
    if (fillings.isEmpty()) {
      hasGeometry = false;
    } else {
      // Only the first filling in the sorted set is checked.
      SEntity fill = (SEntity)fillings.first();
      GEntity fillGeom = fill.getGeometry();
      if (fillGeom == null || fillGeom == opening.getGeometry()) {
        Extrusion extru = (Extrusion)GeomUtils.getGeometry(opening, Extrusion.class);
        if (extru != null) {
          Point[] points = extru.route.getOuterCurve();
          if (points.length == 2) {
            // a long straight route counts as no filling geometry
            if (points[0].distanceSquared(points[1]) > 2.5E07) {
              hasGeometry = false;
            }
          }
        }
      } else {
        // A filling with its own separate geometry also gives false, so upgradeFilters hides the
        // opening.
        hasGeometry = false;
      }
    }
    return hasGeometry;
  }

  /**
   * Reads fields by name so that streams lacking some of them still load. Field initializers do
   * not run during deserialization, so every default below is set explicitly. The old HashSet of
   * components is turned into a sorted Vector of copies.
   */
  private void readObject(ObjectInputStream s) throws IOException,
      ClassNotFoundException {
    ObjectInputStream.GetField fields = s.readFields();

    ObjectStreamClass osc = fields.getObjectStreamClass();
    if (osc.getField("footprintLevels") != null) {
      footprintLevels =
          (Vector<Double>)fields.get("footprintLevels", null);
    }
    if (osc.getField("visualizationEntities") != null) {
      visualizationEntities =
          (Vector<VisualizationEntity>)fields.get("visualizationEntities",
              null);
    }
    if (osc.getField("clipPlanes") != null) {
      clipPlanes = (Vector<ClipPlane>)fields.get("clipPlanes", null);
    }
    if (osc.getField("visibleFilters") != null) {
      visibleFilters =
          (Collection<EntityFilterInterface>)fields.get("visibleFilters",
              null);
      // Read together with visibleFilters, as both appear in the same stream versions.
      invisibleFilters =
          (Collection<EntityFilterInterface>)fields.get("invisibleFilters",
              null);
    }
    if (osc.getField("components") != null) {
      components =
            (Vector<VisualizationComponent>)fields.get("components",
            null);
    } else if (osc.getField("visualizationComponents") != null) {
      HashSet<VisualizationComponent> vcs = 
          (HashSet<VisualizationComponent>)fields.get(
              "visualizationComponents", null);
      if (vcs != null && !vcs.isEmpty()) {
        components = new Vector<VisualizationComponent>(vcs.size());
        for (VisualizationComponent vc : vcs) {
          components.add(VisualizationComponent.copyOf(vc));
        }
        Collections.sort(components);
      }
    }
    if (osc.getField("versionOnStream") != null) {
      // Without this field the version stays 0, so isFiltersUptodate reports false and the next
      // access or write upgrades the filters.
      versionOnStream = fields.get("versionOnStream", 0);
    }
    lower = (Point)fields.get("lower", null);
    upper = (Point)fields.get("upper", null);

    // Streams without filters start with empty ones
    if (visibleFilters == null) {
      visibleFilters = new ArrayList<EntityFilterInterface>();
      invisibleFilters = new ArrayList<EntityFilterInterface>();
    }

    // Streams without bounds get unlimited ones
    if (lower == null) {
      // The same unlimited bounds the field initializers give a new object.
      upper = new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
      lower = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    }
    if (osc.getField("hideClipPlanes") != null) {
      // Streams without these flags keep the default false.
      hideClipPlanes = fields.get("hideClipPlanes", false);
    }
    if (osc.getField("additiveVisualization") != null) {
      additiveVisualization = fields.get("additiveVisualization", false);
    }
  }

  /**
   * Hands this object to the interface, which then does the actual drawing work.
   */
  @Override
  public void visualize(VisualizationInterface visualizationInterface) {
    visualizationInterface.visualize(this);
  }

  /**
   * Kept for compatibility; it always returns an empty list.
   */
  @SuppressWarnings("unused")
  @Deprecated
  public Collection<VisualizationComponent> getSelectedComponents() {
    // no longer supported
    return Collections.<VisualizationComponent>emptyList();
  }

  /**
   * Kept for compatibility; it leaves the given collection unchanged.
   */
  @SuppressWarnings("unused")
  @Deprecated
  public void getSelectedComponents(Collection<SEntity> selected) {
    // no longer supported
  }
  
}
