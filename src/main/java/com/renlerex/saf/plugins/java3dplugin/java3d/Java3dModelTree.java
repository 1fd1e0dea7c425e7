/*
 * Holds the Java 3D scene graph for the presented model components and answers queries about them.
 * createPresentation and removePresentation only record or invalidate per-component node data in
 * nodeDataByComponent and flag the owning model's ModelGroupNode for detaching; the scene itself
 * changes only when build runs. build drops deleted and cleared data, detaches flagged groups,
 * links decomposition groups to their parts, widens oversized opening boxes, computes sorted
 * locations and bounds, regroups the data by model, attaches groups that produced a new node and
 * passes the data to contribution culling. Per-component queries go through the component map,
 * while search and whole-tree visibility go through the group array filled by build.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.TransformationMatrix;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Tuple3d;

@ExtensionInterface
final class Java3dModelTree extends BranchGroup implements ModelTree {
    /**
     * Maps each model to its group node; a detached group is removed here in build, and the next
     * pass over the data creates a fresh group for that model.
     */
    private final HashMap<IModel, ModelGroupNode> modelGroups = new HashMap<IModel, ModelGroupNode>();
    /**
     * Snapshot of the modelGroups values taken near the end of build; search and the whole-tree
     * visibility calls iterate it, so it reflects the last build.
     */
    private ModelGroupNode[] modelGroupArray = new ModelGroupNode[0];
    /**
     * Holds the presentation data for each component; every per-component query looks it up here
     * and falls back to false, null or a default on a miss.
     */
    private final HashMap<IComponent, ModelTreeNodeData> nodeDataByComponent = new HashMap<IComponent, ModelTreeNodeData>();
    private final ContributionCulling contributionCulling = new ContributionCulling();
    /**
     * Filled during build from the box of the first sorted location.
     */
    private final BoundingSphere treeBounds = new BoundingSphere();
    private ModelLocation[] locations = new ModelLocation[0];
    /**
     * Reused by every search call instead of creating a new box.
     */
    private Box searchBox = new Box();

    /**
     * Bounds are set explicitly in build from the combined group spheres, so automatic bounds
     * computation is turned off and bounds writing is enabled.
     */
    Java3dModelTree() {
        setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
        setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        setBoundsAutoCompute(false);
    }

    @Override
    public void clear() {
        // Culling is given an empty list first, so it no longer refers to the data being dropped
        // below.
        contributionCulling.setNodeData(new ArrayList<ModelTreeNodeData>(0));
        removeAllChildren();
        modelGroupArray = new ModelGroupNode[0];
        modelGroups.clear();
        nodeDataByComponent.clear();
        locations = new ModelLocation[0];
    }

    /**
     * Only SEntity components are handled; anything else is ignored. Data that already exists and
     * is not cleared is kept as is, so a repeated call does nothing.
     */
    @Override
    public void createPresentation(IComponent component) {
        if (component instanceof SEntity) {
            SEntity entity = (SEntity) component;
            MaterialInfo materialInfo = entity.getMaterialInfo();

            // Check if already has presentation details.
            ModelTreeNodeData data = nodeDataByComponent.get(component);
            if (data != null) {
                // Cleared data is still in the map; its node is taken out of its parent and new
                // data replaces it below.
                if (data.isPresentationCleared()) {
                    // Data is cleared, remove it from the tree.
                    if (data.parentNode != null) {
                        //noinspection SuspiciousMethodCalls
                        data.parentNode.removeChild(data.getNode());
                    }
                    // Ask the group node to be detached from the tree.
                    ModelGroupNode groupNode = modelGroups.get(data.getModel());
                    if (groupNode != null) {
                        groupNode.requestDetach();
                    }
                    data = null; // create new data later
                }
            }
            if (data == null) {
                // An entity without geometry but with decomposition parts becomes a
                // ModelTreeNodeGroup, which uses the entity's global transform; its parts are
                // linked to it later in build. An entity with neither returns without a map entry.
                GEntity geom = entity.getGeometry();
                if (geom == null) {
                    SortedSet<SEntity> components = entity.getRelated(SDecomposes.class,
                                                                          true,
                                                                          SEntity.class);
                    if (!components.isEmpty()) {
                        TransformationMatrix transform = entity.getGlobalTransformation();
                        data = new ModelTreeNodeGroup(entity, components, transform, materialInfo);
                    }
                }
                if (data == null) {
                    if (geom == null) {
                        // Nothing to present: no geometry and no related entities.
                        return;
                    }
                    TransformationMatrix transform = geom.getGlobalTransformation();
                    GeometryArray geometryArray = geom.getGeometryArray();

                    // The shape uses the shared cached appearance for the entity's material
                    // instead of creating a new appearance.
                    Appearance appearance =
                            ((Java3dSceneModel) Java3dPlugin.getInstance().getSceneModel())
                                    .getAppearanceCache().getAppearance(materialInfo, 0);
                    Shape3D shape = new Shape3D(geometryArray, appearance);
                    data = new ModelTreeNodeData(entity, shape, transform, materialInfo);
                }
                // Replaces any cleared entry for the same component.
                nodeDataByComponent.put(data.component, data);
                // Ask the group node to be detached from the tree.
                ModelGroupNode groupNode = modelGroups.get(data.getModel());
                if (groupNode != null) {
                    groupNode.requestDetach();
                }
            }
        }
    }

    /**
     * Only clears and flags; the entry stays in the map until build removes cleared entries. A
     * null component is ignored.
     */
    @Override
    public void removePresentation(IComponent component) {
        if (component != null) {
            // Check if has presentation details.
            ModelTreeNodeData data = nodeDataByComponent.get(component);
            if (data != null) {
                data.clearPresentation();
                // Ask the group node to be detached from the tree.
                ModelGroupNode groupNode = modelGroups.get(data.getModel());
                if (groupNode != null) {
                    groupNode.requestDetach();
                }
            }
        }
    }

    /**
     * The steps run in a fixed order: mark deleted data, detach flagged groups, filter and sort
     * the data, adjust opening boxes, compute locations, regroup by model and attach. Each step
     * relies on the one before it having run.
     */
    @Override
    public void build(Component parent) {
        Collection<ModelTreeNodeData> treeDataSet = nodeDataByComponent.values();
        // Display the progress bar.
        String progressTitle = Java3dPlugin.getInstance().getResources().getString("SceneModel.CREATING_GEOMETRY");
        TaskProgressMonitor monitor = new TaskProgressMonitor(parent, progressTitle, 1);

        // First clear all children that need to be removed from the scene.
        for (ModelTreeNodeData treeData : treeDataSet) {
            // Deleted components are cleared here, so the filtering loop below drops them within
            // the same build.
            if (treeData.component != null && treeData.component.isDeleted()) {
                // Clear the presentation data.
                treeData.clearPresentation();
                ModelGroupNode groupNode = modelGroups.get(treeData.getModel());
                if (groupNode != null) {
                    groupNode.requestDetach();
                }
            }
        }
        // Detach model groups requested for detaching (e.g. modified models: recreate the whole
        // model tree structure for a model).
        for (int i = 0; i < modelGroupArray.length; i++) {
            if (modelGroupArray[i].isDetachRequested()) {
                modelGroupArray[i].detach();
                modelGroups.remove(modelGroupArray[i].getModel());
            }
        }


        // Store all model data
        ArrayList<ModelTreeNodeData> modelTreeNodeDataList = new ArrayList<ModelTreeNodeData>(treeDataSet.size());
        // Store a list of all model group nodes
        ArrayList<ModelTreeNodeGroup> modelTreeNodeGroupList = new ArrayList<ModelTreeNodeGroup>(128);
        // Store a list of all model opening nodes
        ArrayList<ModelTreeNodeData> modelTreeNodeOpenings = new ArrayList<ModelTreeNodeData>(512);
        // Store the list of all spaces that need additional adjustment in visibility.
        ArrayList<SSpace> modelTreeNodeSpaces = new ArrayList<SSpace>(512);


        int i = 0;
        for (Iterator<ModelTreeNodeData> it = treeDataSet.iterator(); it.hasNext(); ) {
            // Progress is reported as the index against the total count of data entries.
            monitor.setProgress(i++, treeDataSet.size());

            // Remove invalid (cleared) components and collect group nodes.
            ModelTreeNodeData treeData = it.next();
            if (treeData != null) {
                if (treeData.isPresentationCleared()) {
                    // Removing through the values-view iterator also removes the mapping from
                    // nodeDataByComponent, so cleared data leaves the map here.
                    it.remove();
                    continue;
                }

                // Add the valid component to the shared component data list.
                modelTreeNodeDataList.add(treeData);

                // Each entry goes into at most one list: groups, spaces or openings. Groups are
                // never checked for being a space or an opening.
                if (treeData instanceof ModelTreeNodeGroup) {
                    modelTreeNodeGroupList.add((ModelTreeNodeGroup) treeData);
                } else {
                    if (treeData.component instanceof SSpace) {
                        modelTreeNodeSpaces.add((SSpace) treeData.component);
                    } else {
                        // If this node contains an opening, store it in the list
                        if (treeData.component instanceof SOpening) {
                            modelTreeNodeOpenings.add(treeData);
                        }
                    }
                }
            } else {
                it.remove();
                System.err.println(
                        "ModelTreeNodeData is null in model tree build phase"); //$NON-NLS-1$
            }
        }
        // Setup all model tree group nodes
        for (ModelTreeNodeGroup groupNode : modelTreeNodeGroupList) {
            for (SEntity decomposedComponent : groupNode.entities) {
                groupNode.addChild(nodeDataByComponent.get(decomposedComponent));
            }
        }

        // Scratch set reused for each large opening and emptied after it has been read.
        TreeSet<SEntity> visualEntities = new TreeSet<SEntity>();
        // For large opening boxes, use the bounds of the voided entity instead
        double maxSize = 100000;
        // Any opening whose box has a sizeLinf above 100000 takes the box of the first related
        // voided entity, where first is lowest in the TreeSet's ordering. This runs before
        // findSortedLocations, so the locations already see the adjusted boxes.
        for (ModelTreeNodeData entityData : modelTreeNodeOpenings) {
            // Only replace opening boxes that are bigger than maxSize
            if (entityData.box.sizeLinf() > maxSize) {
                ((SOpening) entityData.component).getRelated(SVoids.class,
                                            true,
                                            SEntity.class,
                                            1,
                                            visualEntities);
                // Take the bounds of first void entity
                if (!visualEntities.isEmpty()) {
                    SEntity voidEntity = visualEntities.first();
                    ModelTreeNodeData nodeData =
                            nodeDataByComponent.get(voidEntity);
                    if (nodeData != null) {
                        // Copies the values into the opening's own box object, which is the box
                        // shared with every later use of this data.
                        entityData.box.set(nodeData.box);
                    }
                    visualEntities.clear();
                }
            }
        }
        locations = ModelLocation.findSortedLocations(modelTreeNodeDataList);

        // While model might not contain any geometry, we have to set the
        // model tree bounds itself
        ModelLocation modelLocation = locations[0];
        // treeBounds takes the box of the first location.
        modelLocation.getBox().get(treeBounds);

        // Every entry is queued on its model's group. Groups kept from earlier builds also receive
        // entries, but updateNode discards them when the group already has a node.
        for (ModelTreeNodeData treeData : modelTreeNodeDataList) {
            final IModel model = treeData.getModel();
            // Add the node data to the model's group node. Create group node if not yet created.
            ModelGroupNode groupNode = modelGroups.get(treeData.getModel());
            if (groupNode == null) {
                groupNode = new ModelGroupNode(model);
                modelGroups.put(model, groupNode);
            }
            groupNode.addData(treeData);
        }

        // The snapshot is taken after regrouping, so it includes groups created in this build.
        modelGroupArray = modelGroups.values().toArray(new ModelGroupNode[modelGroups.size()]);
        // Update each model group node and detach it if no new node was
        // created.
        // Calculate total bounding sphere by bounds combine
        BoundingSphere combineBounds = new BoundingSphere();
        for (i = 0; i < modelGroupArray.length; i++) {
            // updateNode returns true only for a group that had no node and received data in this
            // build.
            if (modelGroupArray[i].updateNode()) {
                addChild(modelGroupArray[i]);
            } else {
                if (modelGroupArray[i].getParent() != null) {
                    modelGroupArray[i].detach();
                }
            }


            // The first group's sphere is copied and the rest are combined into it; with no groups
            // the default BoundingSphere is used as the tree bounds.
            if (i == 0) {
                combineBounds.set(modelGroupArray[i].getBoundingSphere());
            } else {
                combineBounds.combine(modelGroupArray[i].getBoundingSphere());
            }
        }
        setBounds(combineBounds);
        // Culling receives the same list of surviving data as the grouping step.
        contributionCulling.setNodeData(modelTreeNodeDataList);

        // Hide spaces unless the model consists only of spaces
        if (modelTreeNodeSpaces.size() > 0 && modelTreeNodeSpaces.size() < modelTreeNodeDataList.size()) {
            setVisible(modelTreeNodeSpaces, false);
        }

        monitor.close();
    }

    @Override
    public ModelLocation[] getLocations() {
        return locations;
    }

    @Override
    public BoundingSphere getModelTreeBounds() {
        return treeBounds;
    }

    /**
     * Delegates to each group's root tree node with the shared search box, and matches are added
     * to the caller's collection.
     */
    @Override
    public void search(Tuple3d lower, Tuple3d upper, EntityFilter filter,
                       Collection<? extends IComponent> components) {
        searchBox.set(lower, upper);
        for (int i = 0; i < modelGroupArray.length; i++) {
            modelGroupArray[i].getNode().search(searchBox, filter, components);
        }
    }

    @Override
    public void searchRay(Ray3d ray,
                          EntityFilter filter,
                          Collection<IComponent> intersectionComponents) {
    }

    @Override
    public void searchLine(Line3d ray, EntityFilter filter, Collection<IComponent> components) {
    }

    /**
     * Copies the stored box into the tuples; on a miss it returns false and leaves them untouched.
     */
    @Override
    public boolean getBounds(IComponent component, Tuple3d lower, Tuple3d upper) {
        ModelTreeNodeData data = nodeDataByComponent.get(component);
        boolean bounds = false;

        if (data != null) {
            data.box.get(lower, upper);
            bounds = true;
        }

        return bounds;
    }

    /**
     * Widens the caller's box instead of replacing it: lower (0,0,0) and upper (1,1,1) with a data
     * box from (-2,0,0) to (3,1,1) become lower.x -2 and upper.x 3. A null tuple is skipped.
     */
    @Override
    public boolean addBounds(IComponent component, Tuple3d lower, Tuple3d upper) {
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
        boolean bounds = false;

        if (nodeData != null) {
            if (lower != null) {
                lower.x = Math.min(lower.x, nodeData.box.lower_x);
                lower.y = Math.min(lower.y, nodeData.box.lower_y);
                lower.z = Math.min(lower.z, nodeData.box.lower_z);
            }

            if (upper != null) {
                upper.x = Math.max(upper.x, nodeData.box.upper_x);
                upper.y = Math.max(upper.y, nodeData.box.upper_y);
                upper.z = Math.max(upper.z, nodeData.box.upper_z);
            }

            bounds = true;
        }

        return bounds;
    }

    /**
     * Delegates to the data for this one component; unknown components are ignored.
     */
    @Override
    public void setVisible(IComponent component, boolean visible) {
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);

        if (nodeData != null) {
            nodeData.setVisible(visible);
        }
    }

    /**
     * Marks every component first and collects the affected tree nodes in a set, so each node
     * pushes its mask once, however many of its components changed.
     */
    @Override
    public void setVisible(Collection<? extends IComponent> components, boolean visible) {
        HashSet<ModelTreeNode> modifiedNodes = new HashSet<ModelTreeNode>();
        Collection<? extends IComponent> componentSet = components;
        for (IComponent component : componentSet) {
            // Set the data visible.
            ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
            if (nodeData != null) {
                nodeData.markVisible(modifiedNodes, visible);
            }
        }
        // Update visibilities in model tree nodes.
        for (ModelTreeNode modelTreeNode : modifiedNodes) {
            modelTreeNode.applyVisibleMask();
        }
    }

    /**
     * Unknown components report false.
     */
    @Override
    public boolean isVisible(IComponent component) {
        boolean visible = false;
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);

        if (nodeData != null) {
            visible = nodeData.isVisible();
        }

        return visible;
    }

    @Override
    public void resetAppearance(IComponent component) {
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);

        if (nodeData != null) {
            nodeData.resetAppearance();
        }
    }

    @Override
    public boolean contains(IComponent component) {
        return nodeDataByComponent.containsKey(component);
    }

    /**
     * Returns the stored Transform3D object itself, or null for an unknown component.
     */
    @Override
    public Transform3D getTransform(IComponent component) {
        Transform3D transform = null;
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);

        if (nodeData != null) {
            transform = nodeData.transform;
        }

        return transform;
    }

    /**
     * Reaches only the groups recorded in the last build.
     */
    @Override
    public void setAllVisible(boolean visible) {
        for (int i = 0; i < modelGroupArray.length; i++) {
            modelGroupArray[i].getNode().setAllVisible(visible);
        }
    }

    @Override
    public void getVisible(Collection<IComponent> visibleList, boolean visible) {
        for (int i = 0; i < modelGroupArray.length; i++) {
            modelGroupArray[i].getNode().getVisible(visibleList, visible);
        }
    }

    public ContributionCulling getCulling() {
        return contributionCulling;
    }

    /**
     * Unknown components and data without geometry both get the shared empty iterator, so the
     * result is never null.
     */
    @Override
    public PointIterator getPointIterator(IComponent component) {
        PointIterator iterator = null;
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
        if (nodeData != null && nodeData.geometry != null) {
            iterator = new Java3dPointIterator(nodeData.geometry, nodeData.transform);
        }

        if (iterator == null) {
            iterator = PointIterator.EMPTY_ITERATOR;
        }

        return iterator;
    }

    @Override
    public TriangleIterator getTriangleIterator(IComponent component) {
        TriangleIterator iterator = null;
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
        if (nodeData != null && nodeData.geometry != null) {
            iterator = new Java3dTriangleIterator(nodeData.geometry, nodeData.transform);
        }

        if (iterator == null) {
            iterator = TriangleIterator.EMPTY_ITERATOR;
        }

        return iterator;
    }

    /**
     * The invisible material is ignored entirely, leaving appearances unchanged. Otherwise one
     * cached appearance is looked up and applied to every known component.
     */
    @Override
    public void setMaterialInfo(Collection<? extends IComponent> components, MaterialInfo material) {
        if (!MaterialInfo.INVISIBLE_MATERIAL.equals(material)) {
            Appearance appearance =
                    ((Java3dSceneModel) Java3dPlugin.getInstance().getSceneModel())
                            .getAppearanceCache().getAppearance(material, 0);
            for (IComponent component : components) {
                // Set the appearance of the data.
                ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
                if (nodeData != null) {
                    nodeData.setAppearance(appearance, material);
                }
            }
        }
    }

    @Override
    public void setMaterialInfo(IComponent component, MaterialInfo material) {
        if (!MaterialInfo.INVISIBLE_MATERIAL.equals(material)) {
            Appearance appearance =
                    ((Java3dSceneModel) Java3dPlugin.getInstance().getSceneModel())
                            .getAppearanceCache().getAppearance(material, 0);
            ModelTreeNodeData nodeData = nodeDataByComponent.get(component);

            if (nodeData != null) {
                nodeData.setAppearance(appearance, material);
            }
        }
    }

    /**
     * Unknown components report the default material.
     */
    @Override
    public MaterialInfo getMaterialInfo(IComponent component) {
        ModelTreeNodeData nodeData = nodeDataByComponent.get(component);
        if (nodeData != null) {
            return nodeData.getMaterialInfo();
        }

        return MaterialInfo.DEFAULT_MATERIAL;
    }
}
