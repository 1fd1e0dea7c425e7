/*
 * Keeps the scene-graph presentation of model components and answers spatial, visibility and
 * appearance queries against it. createPresentation and removePresentation only record
 * per-component NodeData in nodesByComponent and mark the owning ModelNode branch dirty. build
 * then drops deleted or stale entries, links group children, fixes oversized opening boxes, sorts
 * locations, regroups entries into one ModelNode per IModel and reattaches the branches that
 * rebuild with content. Its meshNodes array feeds GPU culling and the render bucket, which is
 * refilled only while the static refreshPending flag is set, so new presentations show up in
 * queries and rendering only after build has run.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.Renderer;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.CullHint;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelTree;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;

@ExtensionInterface
final class ArdorModelTree extends QueuedClipNode implements ModelTree {
  /**
   * Static, so one flag is shared by every tree instance; collectSpatials refills its bucket only
   * while it is true and then clears it, and build sets it again.
   */
  static boolean refreshPending = true;

  /**
   * One branch per model, created in build when first needed; dirty branches are detached and
   * removed from this map at the start of the next build.
   */
  private final HashMap<IModel, ModelNode> branchByModel = new HashMap<>();
  /**
   * Snapshot of branchByModel's values taken in build; the search methods iterate this array, so
   * they see only the branches from the last build.
   */
  private ModelNode[] modelBranches = new ModelNode[0];

  /**
   * Every presentation created so far, keyed by its component; entries survive removePresentation
   * and are dropped in build only once they report stale.
   */
  private final HashMap<IComponent, NodeData> nodesByComponent = new HashMap<>();
  /**
   * Mesh nodes of the locatable entries from the last build, handed to GPU culling and to the
   * render bucket.
   */
  private EntityMesh[] meshNodes = new EntityMesh[0];

  /**
   * Filled in build from the box of the first sorted location and returned by getModelTreeBounds.
   */
  private final BoundingSphere bounds = new BoundingSphere();
  private ModelLocation[] locations = new ModelLocation[0];
  /**
   * Reused by every box search, so each call overwrites the box of the previous one.
   */
  private Box searchBox = new Box();

  ArdorModelTree() {
    super("ModelTree", true);

    // Dynamic culling lets the renderer skip this node by its bounds against the camera view, and
    // the bucket type sends it through the component render bucket.
    getSceneHints().setCullHint(CullHint.Dynamic);
    getSceneHints().setRenderBucketType(Ardor3dRenderer.BucketTypes.component);
  }

  /**
   * Marks the content of the ModelTree to be refreshed.
   */
  public static void setRefreshPending(boolean refreshSituationIsPending) {
    refreshPending = refreshSituationIsPending;
  }

  @Override
  public void clear() {
    // Only the scene children and the lookup structures are reset; meshNodes and bounds keep their
    // previous contents until the next build.
    detachAllChildren();
    modelBranches = new ModelNode[0];
    branchByModel.clear();
    nodesByComponent.clear();
    locations = new ModelLocation[0];
  }

  @Override
  public void createPresentation(IComponent component) {
    // Components that are not SEntity get no presentation and are ignored without error.
    if (!(component instanceof SEntity)) {
      return;
    }
    SEntity sEntity = (SEntity) component;
    NodeData nodeData = nodesByComponent.get(component);

    /*
     * is node data marked for later disposal?
     */
    if (nodeData != null && nodeData.isStale()) {
      Spatial meshNode = nodeData.getMeshNode();
      if (meshNode != null) {
        meshNode.removeFromParent();
      }
      ModelNode modelBranch = branchByModel.get(nodeData.getModel());
      if (modelBranch != null) {
        modelBranch.markDirty();
      }
      // re-create node data
      nodeData = null;
    }
    /*
     * was node data not found (created fresh), or is it pending re-creation?
     */
    GEntity geometry = sEntity.getGeometry();
    // An entity without geometry becomes an EntityGroup over its decomposition children when it
    // has any; this replaces even an existing non-stale entry, while in every other case such an
    // entry is kept, because the EntityMesh below is made only when nodeData is still null.
    if (geometry == null) {
      SortedSet<SEntity> subComponents =
          sEntity.getRelated(SDecomposes.class, true, SEntity.class);
      if (!subComponents.isEmpty()) {
        nodeData = new EntityGroup(sEntity, subComponents);
      }
    }

    // Reached with null for new or stale components and for geometry-less entities without
    // children, so those get an EntityMesh even when geometry is null.
    if (nodeData == null) {
      nodeData = new EntityMesh(sEntity, geometry);
    }
    nodesByComponent.put(nodeData.getComponent(), nodeData);
    // Marking the branch dirty makes the next build detach it and regroup its contents into a
    // fresh ModelNode.
    ModelNode modelBranch = branchByModel.get(nodeData.getModel());
    if (modelBranch != null) {
      modelBranch.markDirty();
    }
  }

  @Override
  public void removePresentation(IComponent component) {
    if (component == null) {
      return;
    }
    // The entry stays in the map after detach, so contains and the other lookups still find it
    // until build drops it for being stale.
    NodeData nodeData = nodesByComponent.get(component);
    if (nodeData != null) {
      nodeData.detach();
      ModelNode modelBranch = branchByModel.get(nodeData.getModel());
      if (modelBranch != null) {
        modelBranch.markDirty();
      }
    }
  }

  /*
   * Initialization processing: all the heavy lifting happens here.
   */
  @Override
  public void build(Component parent) {
    // Set first so that the next collectSpatials refills the render bucket from the new meshNodes.
    setRefreshPending(true);

    /*
     * Live view of the map values; removing through its iterator removes the mapping.
     */
    Collection<NodeData> nodeData = nodesByComponent.values();

    /*
     * fetch translations
     */
    String title =
        Java3dPlugin.getInstance().getResources().getString("SceneModel.CREATING_GEOMETRY");
    // Progress is reported against nodeData.size(), which shrinks as stale entries are removed in
    // the loop below.
    TaskProgressMonitor progressMonitor = new TaskProgressMonitor(parent, title, 1);

    /* Remove deleted entities from nodes and detach all node structure children */
    for (NodeData data : nodeData) {
      // Deleted components are only detached here and their branch marked dirty; the entry leaves
      // the map only through the stale check further down.
      if (data.getComponent().isDeleted()) {
        data.detach();
        ModelNode modelBranch = branchByModel.get(data.getModel());
        if (modelBranch != null) {
          modelBranch.markDirty();
        }
      }
    }

    /* If a model node is no longer valid, detach all children and remove node */
    for (int i = 0; i < modelBranches.length; i++) {
      // Dirty branches leave the scene and branchByModel, so the regrouping loop creates new
      // ModelNodes for their models; modelBranches keeps listing them until it is refilled below.
      if (modelBranches[i].isDirty()) {
        detachChild(modelBranches[i]);
        branchByModel.remove(modelBranches[i].getModel());
      }
    }

    /*
     * reorganize entities to correct trees and work lists.
     */
    ArrayList<NodeData> locatables = new ArrayList<>(nodeData.size());
    ArrayList<EntityGroup> entityGroups = new ArrayList<>(128);
    ArrayList<NodeData> openings = new ArrayList<>(512);
    ArrayList<SSpace> spaces = new ArrayList<>(512);

    int counter = 0;
    Iterator<NodeData> iterator = nodeData.iterator();
    // Stale entries must be removed through this iterator; calling nodesByComponent.remove inside
    // the loop would make the live values view throw ConcurrentModificationException.
    while (iterator.hasNext()) {
      progressMonitor.setProgress(counter++, nodeData.size());
      NodeData data = iterator.next();
      if (data != null) {
        if (data.isStale()) {
          /*
           * Stale node data is dropped from the map.
           */
          iterator.remove();
          continue;
        }
        locatables.add(data);
        // Every non-stale entry becomes locatable; groups go to the group list only, and spaces
        // and openings are picked from non-group entries.
        if (data instanceof EntityGroup) {
          entityGroups.add((EntityGroup) data);
        } else {
          IComponent component = data.getComponent();
          if (component instanceof SSpace) {
            spaces.add((SSpace) component);
          } else if (component instanceof SOpening) {
            openings.add(data);
          }
        }
      } else {
        iterator.remove();
        System.err.println("Java3dNodeData is null in model tree build phase");
      }
    }

    /* Construct group hierarchies */
    for (EntityGroup entityGroup : entityGroups) {
      // Runs after the sorting loop, so stale entries have already left the map when children are
      // looked up.
      for (SEntity sEntity : entityGroup.sourceEntities) {
        NodeData node = nodesByComponent.get(sEntity);
        entityGroup.addChild(node);
      }
    }

    /*
     * Overwrite opening bounds of unusually large openings with bounds of the voided entity.
     */
    TreeSet<SEntity> voidedEntities = new TreeSet<>();
    // An opening whose box has a sizeLinf above 100000 takes the box of the first voided entity in
    // TreeSet order; an opening measuring 250000 that voids a 4000-wide wall ends up with the
    // wall's box.
    double tolerance = 100e3;
    for (NodeData opening : openings) {
      if (opening.getBox().sizeLinf() > tolerance) {
        IComponent component = opening.getComponent();
        SOpening sOpening = (SOpening) component;
        // Related entities are added into the shared set, which is cleared after use so that the
        // next opening starts from an empty set.
        sOpening.getRelated(SVoids.class, true, SEntity.class, 1, voidedEntities);
        if (!voidedEntities.isEmpty()) {
          SEntity voidedEntity = voidedEntities.first();
          NodeData voidedEntityNodeData = nodesByComponent.get(voidedEntity);
          if (voidedEntityNodeData != null) {
            opening.getBox().set(voidedEntityNodeData.getBox());
          }
          voidedEntities.clear();
        }
      }
    }

    locations = ModelLocation.findSortedLocations(locatables);
    // The first sorted location's box becomes the model bounding sphere, so this step needs at
    // least one location.
    locations[0].getBox().get(bounds);

    /*
     * now organize components by model node, after which tree is ready
     */
    for (NodeData data : locatables) {
      IModel model = data.getModel();
      // Models whose branch was dropped as dirty, and models seen for the first time, get a new
      // ModelNode here.
      ModelNode modelTree = branchByModel.get(data.getModel());
      if (modelTree == null) {
        modelTree = new ModelNode(model);
        branchByModel.put(model, modelTree);
      }
      EntityMesh meshNode = data.getMeshNode();
      // An entry with a mesh contributes the mesh; a group without a mesh is added as itself, and
      // any other entry without a mesh is left out of every branch.
      if (meshNode != null) {
        modelTree.addItem(meshNode);
      } else {
        if (data instanceof EntityGroup) {
          modelTree.addItem(data);
        }
      }
    }

    /* remove any empty models, and add model trees that have something to show */
    modelBranches = branchByModel.values().toArray(new ModelNode[branchByModel.size()]);

    for (int i = 0; i < modelBranches.length; i++) {
      // rebuild reports whether the branch has something to show; branches that come back empty
      // are taken out of the scene instead.
      if (modelBranches[i].rebuild()) {
        attachChild(modelBranches[i]);
      } else {
        modelBranches[i].removeFromParent();
      }
    }
    // Spaces are hidden only when some but not all locatables are spaces: 3 spaces among 10
    // entries are hidden, while a model made of 10 spaces stays visible.
    if (spaces.size() > 0 && spaces.size() < locatables.size()) {
      setVisible(spaces, false);
    }

    // Collected from locatables, so entries dropped as stale are excluded and only entries that
    // have a mesh node contribute.
    ArrayList<EntityMesh> meshes = new ArrayList<>(locatables.size());
    for (NodeData data : locatables) {
      if (data.getMeshNode() != null) {
        meshes.add(data.getMeshNode());
      }
    }
    meshNodes = meshes.toArray(new EntityMesh[meshes.size()]);

    progressMonitor.close();
  }

  void updateMeshNodes() {
    GpuCullingRenderer culling = getClipState();
    // With no clip state the culling items are left unchanged.
    if (culling != null) {
      culling.setItems(meshNodes);
    }
  }

  @Override
  public ModelLocation[] getLocations() {
    return locations;
  }

  @Override
  public BoundingSphere getModelTreeBounds() {
    return bounds;
  }

  @Override
  public void search(Tuple3d lower,
                     Tuple3d upper,
                     EntityFilter filter,
                     Collection<? extends IComponent> result) {
    searchBox.set(lower, upper);
    // Each branch adds its matches to result, which is not cleared first, so results from all
    // branches accumulate.
    for (int i = 0; i < modelBranches.length; i++) {
      modelBranches[i].collectInBox(searchBox, filter, result);
    }
  }

  @Override
  public void searchRay(Ray3d ray, EntityFilter filter, Collection<IComponent> result) {
    for (int i = 0; i < modelBranches.length; i++) {
      modelBranches[i].collectAlongRay(ray, filter, result);
    }
  }

  @Override
  public void searchLine(Line3d line, EntityFilter filter, Collection<IComponent> result) {
    for (int i = 0; i < modelBranches.length; i++) {
      modelBranches[i].collectAlongLine(line, filter, result);
    }
  }

  @Override
  public boolean getBounds(IComponent entity, Tuple3d lower, Tuple3d upper) {
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      // lower and upper are overwritten with the entry's box; when false is returned they are left
      // untouched.
      data.getBox().get(lower, upper);
      return true;
    }
    return false;
  }

  @Override
  public boolean addBounds(IComponent entity, Tuple3d lower, Tuple3d upper) {
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      Box box = data.getBox();
      // Grows the given corners so they also enclose the entity's box, for example lower.x 5 with
      // box.lower_x 2 becomes 2; a null corner is skipped.
      if (lower != null) {
        lower.x = Math.min(lower.x, box.lower_x);
        lower.y = Math.min(lower.y, box.lower_y);
        lower.z = Math.min(lower.z, box.lower_z);
      }
      if (upper != null) {
        upper.x = Math.max(upper.x, box.upper_x);
        upper.y = Math.max(upper.y, box.upper_y);
        upper.z = Math.max(upper.z, box.upper_z);
      }
      return true;
    }
    return false;
  }

  @Override
  public void setVisible(IComponent entity, boolean visible) {
    NodeData nodeData = nodesByComponent.get(entity);
    if (nodeData != null) {
      nodeData.setVisible(visible);
    }
  }

  @Override
  public void setVisible(final Collection<? extends IComponent> classes, final boolean visible) {
    for (IComponent entity : classes) {
      NodeData nodeData = nodesByComponent.get(entity);
      if (nodeData != null) {
        nodeData.setVisible(visible);
      }
    }
  }

  @Override
  public boolean isVisible(IComponent entity) {
    // Components without an entry report invisible.
    boolean status = false;
    NodeData nodeData = nodesByComponent.get(entity);
    if (nodeData != null) {
      status = nodeData.isVisible();
    }
    return status;
  }

  @Override
  public void resetAppearance(IComponent entity) {
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      data.resetAppearance();
    }
  }

  @Override
  public boolean contains(IComponent entity) {
    return nodesByComponent.containsKey(entity);
  }

  @Override
  public Transform3D getTransform(IComponent entity) {
    Transform3D transform = null;
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      transform = data.getGlobalTransform();
    }
    return transform;
  }

  @Override
  public void setAllVisible(boolean visible) {
    // Applies to every entry in the map, including entries that were detached but not yet dropped
    // by build.
    for (NodeData data : nodesByComponent.values()) {
      data.setVisible(visible);
    }
  }

  @Override
  public void getVisible(Collection<IComponent> result, boolean visible) {
    for (NodeData data : nodesByComponent.values()) {
      // Adds each component whose visibility matches the flag to result, without clearing it
      // first.
      if (data.isVisible() == visible) {
        result.add(data.getComponent());
      }
    }
  }

  @Override
  public PointIterator getPointIterator(IComponent entity) {
    PointIterator iterator = PointIterator.EMPTY_ITERATOR;
    NodeData data = nodesByComponent.get(entity);
    // Only EntityMesh entries yield points, mapped through the entry's global transform; groups
    // and unknown components get the empty iterator.
    if (data != null && data instanceof EntityMesh) {
      iterator = new MeshPointIterator(data.getMeshNode(), data.getGlobalTransform());
    }
    return iterator;
  }

  @Override
  public TriangleIterator getTriangleIterator(IComponent entity) {
    TriangleIterator iterator = TriangleIterator.EMPTY_ITERATOR;
    NodeData data = nodesByComponent.get(entity);
    if (data != null && data instanceof EntityMesh) {
      iterator = new MeshTriangleIterator(data.getMeshNode(), data.getGlobalTransform());
    }
    return iterator;
  }

  @Override
  public void setMaterialInfo(Collection<? extends IComponent> entities, MaterialInfo materialInfo) {
    for (IComponent entity : entities) {
      NodeData data = nodesByComponent.get(entity);
      if (data != null) {
        data.setMaterialInfo(materialInfo);
      }
    }
  }

  @Override
  public void setMaterialInfo(IComponent entity, MaterialInfo materialInfo) {
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      data.setMaterialInfo(materialInfo);
    }
  }

  @Override
  public MaterialInfo getMaterialInfo(IComponent entity) {
    NodeData data = nodesByComponent.get(entity);
    if (data != null) {
      return data.getMaterialInfo();
    }
    // Components without an entry fall back to the default material.
    return MaterialInfo.DEFAULT_MATERIAL;
  }

  @Override
  protected void collectSpatials(ScreenSizeRenderBucket bucket, Renderer renderer) {
    // While the flag is false nothing is cleared or added here, so changes to meshNodes or
    // visibility reach the bucket only after the flag is set again.
    if (refreshPending) {
      bucket.clearUnconditionally();
      for (EntityMesh mesh : meshNodes) {
        if (mesh.isVisible()) {
          bucket.add(mesh);
        }
      }
      refreshPending = false;
    }
  }
}
