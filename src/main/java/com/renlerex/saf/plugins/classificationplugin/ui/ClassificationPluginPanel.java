/*
 * Shows classification data for the current product model in two tree tables, switched as named
 * cards: a model hierarchy (classification, building, storey, classification name, entities) and a
 * classification tree (classification, classification name, entities). Tree nodes build their
 * children lazily from ClassificationPlugin and the current model, and a per-classification cache
 * of each entity's winning reference is shared by the node types and cleared on every refresh.
 * Selecting rows enables the selection actions, shows the lead object in the component viewer and
 * sends a material-grouped visualization task. updateData defers the rebuild through
 * hierarchyChanged while the panel is hidden, and UpdateRunnable always performs it on the event
 * dispatch thread.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.IObjectTreeTableSelectionListener;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.classificationplugin.ClassificationVisualizationTask;
import com.renlerex.saf.plugins.classificationplugin.Classifies;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ClassificationFilter;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkTableCellRenderer;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;

/**
 * Panel for ClassificationPlugin.
 */

@ExtensionInterface
public class ClassificationPluginPanel extends ViewPanel implements HierarchyListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Field initializers run before this body even though the fields are declared at the end of
     * the class, so the three selection actions and both tree models already exist here.
     */
    public ClassificationPluginPanel() {
        super(ClassificationPlugin.getInstance().getView());

        // The selection actions stay disabled until ClassificationSelectionListener sees a
        // non-empty selection.
        addToSelectionAction.setEnabled(false);
        removeFromSelectionAction.setEnabled(false);
        setToSelectionAction.setEnabled(false);

        // hierarchy is shown by default
        addCard(getHierarchyScrollPane(), getHierarchyScrollPane().getName());
        // Creating the scroll panes also creates both tables, so classificationTable is non-null
        // from here on; setSelectedClassification depends on that.
        addCard(getClassificationScrollPane(), getClassificationScrollPane().getName());

        // Lets hierarchyChanged run an update that updateData deferred while the panel was hidden.
        addHierarchyListener(this);
    }

    /**
     * Rebuilds both trees, deferring the work only when a model exists and the panel is not
     * showing; with no model it refreshes at once, which empties the trees. Each deferred call
     * replaces the pending runnable, so several calls while hidden lead to a single rebuild when
     * the panel appears.
     */
    public void updateData()
    {
        if (!isShowing() && ProductModelHandlingPlugin.getInstance().isModel()) {
            // if the window is not visible, we will wait for it
            // to be displayed
            updateRunnable = new UpdateRunnable();
        } else {
            // however, if the window is already visible, we want
            // the data to update as soon as possible, because otherwise
            // we will end up in an inconsistent state
            (new UpdateRunnable()).run();
        }
    }

    public AbstractToggleAction getShowModelHierarchyToggleAction()
    {
        return showModelHierarchyToggleAction;
    }

    public AbstractToggleAction getShowClassificationHierarchyToggleAction()
    {
        return showClassificationHierarchyToggleAction;
    }

    /**
     * Creates the toggle on first use in the selected state, so 3D visualization of the selection
     * is on by default.
     */
    public AbstractToggleAction getVisualizationToggleAction()
    {
        if (visualizationToggleAction == null) {

            // The field is assigned before setSelected, so a call back into this getter during
            // selection returns this instance instead of building a second one.
            visualizationToggleAction = new VisualizationToggleAction();
            visualizationToggleAction.setSelected(true);
        }
        return visualizationToggleAction;
    }

    public Action getAddToSelectionAction()
    {
        return addToSelectionAction;
    }

    public Action getRemoveFromSelectionAction()
    {
        return removeFromSelectionAction;
    }

    public Action getSetToSelectionAction()
    {
        return setToSelectionAction;
    }

    /**
     * Chooses the table by the model-hierarchy toggle alone; whenever that toggle is not selected,
     * the classification table counts as active.
     */
    private IObjectTreeTable getActiveTable()
    {
        if (showModelHierarchyToggleAction.isSelected()) {
            // we are showing the model hierarchy
            return getHierarchyTable();
        } else {
            // we are showing the classification tree
            return getClassificationTable();
        }
    }

    public int[] getSelectedRows()
    {
        return getActiveTable().getSelectedRows();
    }

    /**
     * Gets the currently selected classification. Null is returned if no single classification can
     * be determined from the selection and none is chosen by the user.
     * 
     * @param askUser
     *            asks the user to choose a classification if none is found from the selection
     * @param includeLocked
     *            includes locked classifications in the search
     * @return the currently selected classification.
     */
    public Classification getSelectedClassification(boolean askUser, boolean includeLocked)
    {
        // Resolves each selected row to the classification above it and keeps a result only if all
        // rows agree. For example, two rows under A give A, while rows under A and B give null
        // and, with askUser set, open the dialog.
        Classification classification = null;
        int[] selectedRows = getActiveTable().getSelectedRows();
        if (selectedRows.length > 0) {
            for (int i = 0; i < selectedRows.length; i++) {
                Classification candidate =
                    findClassification((IObjectTreeTableNode) getActiveTable().getValueAt(selectedRows[i], 0));
                // Rows outside any classification, and locked ones when includeLocked is false,
                // are skipped rather than counted as a conflict.
                if (candidate != null && (includeLocked || !candidate.isLocked())) {
                    if (classification == null || classification == candidate) {
                        classification = candidate;
                    } else {
                        // multiple non-null values at selection, return null
                        classification = null;
                        break;
                    }
                }
            }
        } else {
            // nothing selected, return unique classification if such
            ClassificationPlugin plugin = ClassificationPlugin.getInstance();
            Collection<Classification> classifications =
                includeLocked ? plugin.getClassifications() : plugin.getNonLockedClassifications();
            // With no selection, a classification is picked only if it is the only one available
            // under the locked filter; zero or several leave the result null.
            if (classifications.size() == 1) {
                classification = classifications.iterator().next();
            }
        }

        // if still no classification is found, ask from user
        if (classification == null && askUser) {
            ChooseClassificationDialog dialog = new ChooseClassificationDialog(includeLocked);
            Ui.centerInContainer(dialog, this);
            dialog.setVisible(true);
            // A cancelled dialog keeps the null result, and so does OK with nothing chosen in the
            // combo box.
            if (dialog.getButton() == OkCancelDialog.OK) {
                classification = (Classification) dialog.getComboBox().getSelectedItem();
            }
        }

        return classification;
    }

    /**
     * Gets an array of the currently selected classifications.
     * 
     * @param askUser
     *            asks the user to choose a classification if none is found from the selection
     * @param includeLocked
     *            includes locked classifications in the search
     * @return an array of the currently selected classifications
     */
    public Classification[] getSelectedClassifications(boolean askUser, boolean includeLocked)
    {
        // A set, so many rows under one classification yield it once; unlike the single-result
        // method, rows under different classifications all count.
        Set<Classification> classifications = new HashSet<Classification>();
        int[] selectedRows = getActiveTable().getSelectedRows();
        if (selectedRows.length > 0) {
            for (int i = 0; i < selectedRows.length; i++) {
                Classification candidate =
                    findClassification((IObjectTreeTableNode) getActiveTable().getValueAt(selectedRows[i], 0));
                if (candidate != null && (includeLocked || !candidate.isLocked())) {
                    classifications.add(candidate);
                }
            }
        } else {
            // nothing selected, return unique classification if such
            ClassificationPlugin plugin = ClassificationPlugin.getInstance();
            Collection<Classification> allClassifications =
                includeLocked ? plugin.getClassifications() : plugin.getNonLockedClassifications();
            // Same fallback as the single-result method: with no selection, the only available
            // classification is used if there is exactly one.
            if (allClassifications.size() == 1) {
                classifications.add(allClassifications.iterator().next());
            }
        }

        // if still no classification is found, ask from user
        if (classifications.isEmpty() && askUser) {
            ChooseClassificationDialog dialog = new ChooseClassificationDialog(includeLocked);
            Ui.centerInContainer(dialog, this);
            dialog.setVisible(true);
            if (dialog.getButton() == OkCancelDialog.OK) {
                Classification classification = (Classification) dialog.getComboBox().getSelectedItem();
                if (classification != null) {
                    classifications.add(classification);
                }
            }
        }

        // Returns an empty array when nothing was found and the user cancelled or was not asked.
        return classifications.toArray(new Classification[classifications.size()]);
    }

    /**
     * Searches for a Classification object from this node or from a parent node of the specified
     * node.
     * 
     * @param node
     *            Node to search
     * @return Classification if the user object of a parent node of the specified node is
     *         Classification, null otherwise
     */
    private Classification findClassification(IObjectTreeTableNode node)
    {
        // Checks the node itself first and then climbs through parents recursively; the node
        // passed in must be non-null, and reaching the root without a match gives null.
        if (node.getUserObject() instanceof Classification) {
            return (Classification) node.getUserObject();
        }

        IObjectTreeTableNode parentNode = (IObjectTreeTableNode) node.getParent();
        if (parentNode != null) {
            return findClassification(parentNode);
        }

        return null;
    }

    /**
     * Searches for a ClassificationKey from this node or from a parent node of the specified node.
     * 
     * @param node
     *            Node to search
     * @return ClassificationKey if the user object of the specified node or a any parent node is
     *         ClassificationKey, null otherwise
     */
    private ClassificationKey findClassificationKey(IObjectTreeTableNode node)
    {
        // Walks up iteratively from the node to the nearest ClassificationKey, so an entity leaf
        // resolves to the name it is listed under; a null node or a path without a key gives null.
        ClassificationKey classificationKey = null;
        while (node != null && classificationKey == null) {
            Object userObject = node.getUserObject();
            if (userObject instanceof ClassificationKey) {
                classificationKey = (ClassificationKey) userObject;
                break;
            } else {
                node = (IObjectTreeTableNode) node.getParent();
            }
        }

        return classificationKey;
    }

    /**
     * Maps each entity classified by this classification to the single reference that wins for it,
     * and ReferenceNode, ClassificationNode and ComponentNode all filter entities through this
     * map. The result is cached per classification behind a weak reference, so it can be collected
     * and rebuilt later, and UpdateRunnable clears the whole cache on refresh.
     */
    private HashMap<Entity, ClassificationReference> getEntityReferenceMap(Classification classification)
    {
        WeakReference<HashMap<Entity, ClassificationReference>> mapRef = classificationToEntityReferenceMap
            .get(classification);
        // Either a missing entry or a collected map means the map must be rebuilt.
        HashMap<Entity, ClassificationReference> referenceMap = mapRef == null ? null : mapRef.get();
        if (referenceMap == null) {
            Collection<ClassificationReference> references = classification.getClassificationReferences();
            referenceMap = new HashMap<Entity, ClassificationReference>();
            mapRef = new WeakReference<HashMap<Entity, ClassificationReference>>(referenceMap);
            // The new map is registered in the cache before it is filled; the local variable keeps
            // it reachable until it is returned.
            classificationToEntityReferenceMap.put(classification, mapRef);
            Set<Entity> entities = new HashSet<Entity>();
            for (ClassificationReference reference : references) {
                // The scratch set is reused for each reference, so it must be emptied before
                // getRelated adds that reference's entities.
                entities.clear();
                // Collects the entities related to this reference through Classifies, appending
                // into the given set.
                reference.getRelated(Classifies.class, true, Entity.class, 1, entities);
                for (Entity entity : entities) {
                    ClassificationReference oldRef = referenceMap.get(entity);
                    // a reference with a lower source ordinal takes precedence
                    if (oldRef == null || (reference.getSource().ordinal() < oldRef.getSource().ordinal())) {
                        referenceMap.put(entity, reference);
                    }
                }
            }
        }

        return referenceMap;
    }

    /**
     * Groups the products and groups under the selected rows by the MaterialInfo of the
     * classification name they sit under, which is what ClassificationVisualizationTask receives.
     */
    private Map<MaterialInfo, Collection<SEntity>> getSelectedEntitiesByMaterial()
    {
        // With no selection or no current model, an empty immutable map is returned.
        Map<MaterialInfo, Collection<SEntity>> selectedEntities = Collections.emptyMap();

        // get selection
        int[] selectedRows = getActiveTable().getSelectedRows();
        if (selectedRows.length > 0 && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {

            // collect selected entities/products/groups (and all components)
            HashMap<ClassificationKey, MaterialInfo> materialMap = new HashMap<ClassificationKey, MaterialInfo>();
            // materialMap caches MaterialInfo per classification name for this call only, so
            // repeated names across rows are resolved once.
            selectedEntities = new HashMap<MaterialInfo, Collection<SEntity>>();

            for (int i = 0; i < selectedRows.length; i++) {
                IObjectTreeTableNode node = (IObjectTreeTableNode) getActiveTable().getValueAt(selectedRows[i], 0);

                // Classification, building and storey rows have no classification name above them,
                // so their subtrees are searched downward for name nodes instead.
                if (node.getUserObject() instanceof Classification || node.getUserObject() instanceof SBuilding
                    || node.getUserObject() instanceof SBuildingStorey) {

                    // Get all (calculating children if not done yet)
                    collectMaterialEntitiesFromChildren(node, selectedEntities, materialMap);
                } else {
                    // Any other row, such as a name node or an entity leaf, is grouped under the
                    // nearest classification name above it; a row with none contributes nothing.
                    collectMaterialEntities(selectedEntities, materialMap, node);
                }
            }
        }

        return selectedEntities;
    }

    /**
     * Adds the products and groups under the node to the bucket of the node's nearest
     * classification name.
     */
    private void collectMaterialEntities(
        Map<MaterialInfo, Collection<SEntity>> selectedEntities,
        HashMap<ClassificationKey, MaterialInfo> materialMap,
        IObjectTreeTableNode node)
    {
        // single classification node
        ClassificationKey name = findClassificationKey(node);
        if (name != null) {
            collectSelectedEntities(node, getMaterialEntities(name, selectedEntities, materialMap), true);
        }
    }

    /**
     * Descends through buildings and storeys to the classification-name children and collects each
     * of them; children of other kinds are ignored.
     */
    private void collectMaterialEntitiesFromChildren(
        IObjectTreeTableNode node,
        Map<MaterialInfo, Collection<SEntity>> selectedEntities,
        HashMap<ClassificationKey, MaterialInfo> materialMap)
    {
        // Asking for the child count and children may make a node compute its children for the
        // first time.
        for (int i = 0; i < node.getChildCount(); i++) {
            IObjectTreeTableNode child = node.getChildAt(i);
            if (child.getUserObject() instanceof ClassificationKey) {
                collectMaterialEntities(selectedEntities, materialMap, child);
            } else if (child.getUserObject() instanceof SBuildingStorey
                || child.getUserObject() instanceof SBuilding) {
                collectMaterialEntitiesFromChildren(child, selectedEntities, materialMap);
            }
        }
    }

    /**
     * Returns the mutable entity list for the material of this classification name, creating the
     * list on first use.
     */
    private Collection<SEntity> getMaterialEntities(
        ClassificationKey name,
        Map<MaterialInfo, Collection<SEntity>> selectedEntities,
        HashMap<ClassificationKey, MaterialInfo> materialMap)
    {
        MaterialInfo materialInfo = materialMap.get(name);
        // When the reference has no classification, materialInfo stays null and the entities are
        // grouped under a null key, which HashMap accepts; that lookup is repeated for every such
        // row.
        if (materialInfo == null) {
            if (name.reference.getClassification() != null) {
                materialInfo = name.reference.getClassification().getMaterialInfo(name.name);
                materialMap.put(name, materialInfo);
            }
        }

        // Names sharing a MaterialInfo share one list, so the map is keyed by material and not by
        // name.
        Collection<SEntity> entities = selectedEntities.get(materialInfo);
        if (entities == null) {
            entities = new ArrayList<SEntity>();
            selectedEntities.put(materialInfo, entities);
        }
        return entities;
    }

    /**
     * Collects the selected products and groups. Selected classifications, classification names,
     * buildings and storeys are replaced by the products and groups below them.
     */

    public Collection getSelectedUserObjects()
    {
        // A HashSet, so overlapping rows, such as a storey and one of its products, yield each
        // entity once.
        Collection entities = new HashSet();

        // get selection
        int[] selectedRows = getActiveTable().getSelectedRows();
        if (selectedRows.length > 0 && ProductModelHandlingPlugin.getInstance().getCurrentModel() != null) {

            // collect selected entities/products/groups (and all components)
            for (int i = 0; i < selectedRows.length; i++) {
                // Each selected row is expanded down to the products and groups beneath it.
                collectSelectedEntities((IObjectTreeTableNode) getActiveTable().getValueAt(selectedRows[i], 0),
                    entities, true);
            }
        }

        return entities;
    }

    // TODO: does it make sense to be able to select composite nodes like storeys?
    private void collectSelectedEntities(IObjectTreeTableNode node, Collection<SEntity> entities, boolean add)
    {
        // Get all (calculating children if not done yet)
        Object userObject = node.getUserObject();
        // Products and groups are returned as they are and their subtrees are not searched; any
        // other node is replaced by the results of its children, recursively, but only while add
        // is true, and all shown callers pass true.
        if (userObject instanceof SProduct || userObject instanceof SGroup) {
            entities.add((SEntity) userObject);
        } else if (add) {
            for (int i = 0; i < node.getChildCount(); i++) {
                collectSelectedEntities(node.getChildAt(i), entities, add);
            }
        }
    }

    private JScrollPane getHierarchyScrollPane()
    {
        if (hierarchyScrollPane == null) {
            hierarchyScrollPane = Ui.createScrollPane(getHierarchyTable(), -1, false);
            hierarchyScrollPane.setName("hierarchyScrollPane");
        }
        return hierarchyScrollPane;
    }

    private IObjectTreeTable getHierarchyTable()
    {
        if (hierarchyTable == null) {
            hierarchyTable = new IObjectTreeTable(hierarchyTreeTableModel);
            configureTable(hierarchyTable);
        }
        return hierarchyTable;
    }

    private JScrollPane getClassificationScrollPane()
    {
        if (classificationScrollPane == null) {
            classificationScrollPane = Ui.createScrollPane(getClassificationTable(), -1, false);
            classificationScrollPane.setName("classificationScrollPane");
        }
        return classificationScrollPane;
    }

    public IObjectTreeTable getClassificationTable()
    {
        if (classificationTable == null) {
            classificationTable = new IObjectTreeTable(classificationTreeTableModel);
            configureTable(classificationTable);
        }
        return classificationTable;
    }

    /**
     * Applies the shared setup to both tables, so the two views behave alike apart from their
     * models.
     */
    private void configureTable(final IObjectTreeTable table)
    {
        // Multiple-interval selection is needed because the selection methods above handle several
        // rows at once.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Hyperlink renderer for 2nd column
        table.setDefaultRenderer(Hyperlink.class, new HyperlinkTableCellRenderer());

        // Supplies the classification icons and file-path tooltip for tree cells.
        table.setObjectTreeCellRenderer(new ClassificationTreeRenderer());

        table.setTableHeader(null);
        // Column 1 holds only the hyperlink cell, so it is capped at 16 pixels.
        table.getColumn(1).setMaxWidth(16);
        table.setShowVerticalLines(false);
        table.setColumnMargin(0);

        // Update actions, component view and 3D visualization on selection changes
        table.getTreeSelectionModel().addTreeSelectionListener(new ClassificationSelectionListener(table));
        // Handles double clicks and popup requests on either table through the same panel methods,
        // which always read the currently active table.
        table.addMouseListener(new PopupMenuListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Double click looks at the selected components
                if (e.getClickCount() == 2) {
                    // A double click aims the 3D camera at the same products and groups the
                    // selection actions would use; nothing happens when none are found or no
                    // camera exists.
                    Collection selectedComponents = getSelectedUserObjects();
                    if (selectedComponents != null && !selectedComponents.isEmpty()) {
                        Camera camera = Java3dPlugin.getInstance().getCamera();
                        if (camera != null) {
                            camera.lookAtComponents(selectedComponents, true);
                        }
                    }
                }
            }

            @Override
            public void showPopup(MouseEvent e)
            {
                // The popup is shared by both tables and shown where the mouse event occurred.
                getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Builds the context menu once: the three selection actions, the plugin's settings and close
     * actions, and a hyperlink submenu.
     */
    private SafPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            ClassificationPlugin plugin = ClassificationPlugin.getInstance();
            popupMenu = new SafPopupMenu();
            popupMenu.add(getAddToSelectionAction());
            popupMenu.add(getRemoveFromSelectionAction());
            popupMenu.add(getSetToSelectionAction());
            popupMenu.addSeparator();
            popupMenu.add(plugin.getShowSettingsDialogAction());
            popupMenu.addSeparator();
            popupMenu.add(plugin.getCloseAction());
            popupMenu.addSeparator();
            // Hyperlink actions
            ClassificationHyperlinkMenu hlMenu = new ClassificationHyperlinkMenu();
            popupMenu.add(hlMenu);
        }
        return popupMenu;
    }

    /**
     * Sends the selected entities, grouped by material, to the visualizer as one
     * ClassificationVisualizationTask, but only while the visualization toggle is selected; an
     * empty selection still sends a task with an empty map.
     */
    public void visualizeSelected()
    {
        if (getVisualizationToggleAction().isSelected()) {

            // collect selected entities/products/groups (and all components)
            ArrayList<VisualizationTask> visualizations = new ArrayList<VisualizationTask>();

            // Gets an empty map when nothing is selected or no model is loaded.
            Map<MaterialInfo, Collection<SEntity>> materialInfoMap = getSelectedEntitiesByMaterial();

            // generate task and call
            visualizations
                .add(new ClassificationVisualizationTask(materialInfoMap, visualizations.isEmpty()));

            // The list holds exactly one task at this point; the flag given to that task was read
            // before the add, so it is true.
            if (!visualizations.isEmpty()) {
                // call visualization
                VisualizerInterface visualizer = VisualizationPlugin.getInstance().getVisualizer();
                for (VisualizationTask vTask : visualizations) {
                    visualizer.visualize(vTask);
                }
            }
        }
    }

    /**
     * Always acts on the classification table, whichever card is showing.
     */
    public void setSelectedClassification(Classification classification)
    {
        classificationTable.selectAndScrollToUserObject(classification);
    }

    /**
     * Runs the update that updateData deferred, but only when the event reports a showing change
     * and the panel is now showing.
     */
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
        // This will be triggered as soon as the panel
        // is about to be shown
        if (updateRunnable != null && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L && isShowing()) {
            // run the pending update
            updateRunnable.run();
            // Cleared after running so later hierarchy events do not rebuild again until
            // updateData defers another update.
            updateRunnable = null;
        }
    }

    /**
     * The three selection actions differ only in the base class; each takes its increment from
     * getSelectedUserObjects at the moment it fires.
     */
    private final class AddToSelectionTreeAction extends AddToSelectionAction
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Collection getIncrement()
        {
            return getSelectedUserObjects();
        }
    }

    private final class RemoveFromSelectionTreeAction extends RemoveFromSelectionAction
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Collection getIncrement()
        {
            return getSelectedUserObjects();
        }
    }

    private final class SetToSelectionTreeAction extends SetToSelectionAction
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Collection getIncrement()
        {
            return getSelectedUserObjects();
        }
    }

    /**
     * Root of the model hierarchy; each classification becomes a ModelClassificationNode whose
     * subtree follows the model's buildings and storeys.
     */
    private final class ModelRootNode extends IObjectTreeTableNode
    {

        public ModelRootNode() {
            // The root has no user object, so findClassification and findClassificationKey stop
            // here with null.
            super(null);
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new ModelClassificationNode((Classification) child);
        }

        @Override
        protected Collection getChildren()
        {
            return ClassificationPlugin.getInstance().getClassifications();
        }
    }

    /**
     * Root of the classification tree; each classification becomes a ClassificationNode listing
     * its classification names directly.
     */
    private final class ClassificationRootNode extends IObjectTreeTableNode
    {

        public ClassificationRootNode() {
            super("Classification Root");
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new ClassificationNode((Classification) child);
        }

        @Override
        protected Collection getChildren()
        {
            return ClassificationPlugin.getInstance().getClassifications();
        }
    }

    /**
     * Switches to the hierarchy card and re-applies the root with no filter, the same call
     * UpdateRunnable uses to refresh a tree; deselection does nothing.
     */
    private final class ShowModelHierarchyToggleAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        private ShowModelHierarchyToggleAction() {
            super("ShowModelHierarchyToggleAction", ClassificationPlugin.getInstance().getResources(), 0);
        }

        @Override
        public void buttonSelectedStateChanged(boolean buttonIsSelected)
        {
            // The card is looked up by the scroll pane name set in getHierarchyScrollPane, so the
            // two names must stay in step.
            if (buttonIsSelected) {
                showCard(getHierarchyScrollPane().getName());
                ((IObjectTreeTableNode) hierarchyTreeTableModel.getRoot()).applyFilter(null, hierarchyTreeTableModel);
            }
        }
    }

    private final class ShowClassificationHierarchyToggleAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        private ShowClassificationHierarchyToggleAction() {
            super("ShowClassificationHierarchyToggleAction", ClassificationPlugin.getInstance().getResources(), 0);
        }

        @Override
        public void buttonSelectedStateChanged(boolean buttonIsSelected)
        {
            if (buttonIsSelected) {
                showCard(getClassificationScrollPane().getName());
                ((IObjectTreeTableNode) classificationTreeTableModel.getRoot()).applyFilter(null,
                    classificationTreeTableModel);
            }
        }
    }

    /**
     * Any change of the toggle, on or off, calls visualizeSelected, which sends nothing when the
     * toggle is now off.
     */
    private final class VisualizationToggleAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        private VisualizationToggleAction() {
            super("VisualizationToggleAction", ClassificationPlugin.getInstance().getResources(), 0);
        }

        @Override
        public void buttonSelectedStateChanged(boolean buttonIsSelected)
        {
            visualizeSelected();
        }
    }

    /**
     * A classification in the model hierarchy; its children are the buildings of the current
     * model, each carrying this classification down to its storeys.
     */
    private final class ModelClassificationNode extends IObjectTreeTableNode
    {
        public ModelClassificationNode(Classification classification) {
            super(classification);
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            // Passes this node's classification to the building node, which hands it on to storeys
            // and their classification-name nodes.
            return new EntityNode((Classification) userObject, (SEntity) child);
        }

        @Override
        protected Collection getChildren()
        {
            // With no current model the node has no children.
            Collection children = Collections.emptyList();

            Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (model != null) {
                // Copied into a mutable list rather than returning the array view directly.
                children = new ArrayList(Arrays.asList(model.findAll(SBuilding.class)));
            }

            return children;
        }

        @Override
        public String toString()
        {
            // Appends the localized locked marker to the name of locked classifications.
            return ((Classification) userObject).getLocalizedName()
                + (((Classification) userObject).isLocked() ? ClassificationPlugin.getInstance()
                    .getString("Classification.LOCKED") : "");
        }
    }

    /**
     * A building or storey in the model hierarchy. A building lists its storeys; a storey lists
     * the classification names of the entities it contains, as ClassificationKey values.
     */
    private final class EntityNode extends IObjectTreeTableNode
    {

        /**
         * The classification whose names this subtree lists; it is passed to child storeys and to
         * ComponentNode.
         */
        private final Classification classification;

        public EntityNode(Classification classification, SEntity entity) {
            super(entity);
            this.classification = classification;
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            // Storey children get another EntityNode; every other child is a ClassificationKey
            // from a storey, and its ComponentNode is given this storey as the container to
            // search.
            if (child instanceof SBuildingStorey) {
                return new EntityNode(classification, (SEntity) child);
            } else {
                return new ComponentNode(classification, (SEntity) userObject, (ClassificationKey) child);
            }
        }

        @Override
        protected Collection getChildren()
        {
            SEntity me = (SEntity) getUserObject();
            // Only entities directly related through SContains, one level deep, are considered,
            // both for a building's storeys and for a storey's contents.
            if (me instanceof SBuilding) {
                return me.getRelated(SContains.class, true, SBuildingStorey.class, 1);
            } else if (me instanceof SBuildingStorey) {
                // Keys are collected in a HashSet, so entities sharing a name and classification
                // give one node; ClassificationKey equality ignores which reference produced the
                // key.
                HashSet classificationNames = new HashSet();
                SortedSet containedEntities = me.getRelated(SContains.class, true, SEntity.class, 1);
                boolean addUnClassified = false;
                // loop entities, add distinct classifications
                for (Iterator itr = containedEntities.iterator(); itr.hasNext();) {
                    SEntity child = (SEntity) itr.next();
                    // Entities rejected by the classification's filter are left out, including
                    // from the unclassified check.
                    if (classification.getFilter().accept(child)) {
                        ClassificationReference cr = classification.getClassificationReference(child);
                        if (cr == null) {
                            // The unclassified flag is set only when the classification shows
                            // unclassified entities, and at most one unclassified key is added per
                            // storey.
                            if (!addUnClassified && classification.isShowUnclassified()) {
                                addUnClassified = true;
                            }
                        } else {
                            // A multi-name reference contributes one key per name, so an entity
                            // can appear under several names; otherwise only its primary name is
                            // used.
                            if (classification.isMultiName()) {
                                for (String name : cr.getNames()) {
                                    classificationNames.add(new ClassificationKey(cr, name));
                                }
                            } else {
                                classificationNames.add(new ClassificationKey(cr, cr.getName()));
                            }
                        }
                    }
                }

                // Every unclassified key uses the same UNCLASSIFIED reference and name, so it
                // matches the one ComponentNode checks for.
                if (addUnClassified) {
                    classificationNames.add(new ClassificationKey(ClassificationReference.UNCLASSIFIED,
                        ClassificationReference.UNCLASSIFIED.getName()));
                }
                return classificationNames;
            }

            // Other entity types have no children here.
            return Collections.EMPTY_SET;
        }

        /**
         * Storeys are ordered by storey order; classification names under a storey are neither
         * storeys nor references, so NODE_COMPARATOR orders them by display name.
         */
        @Override
        protected Comparator getComparator()
        {
            return NODE_COMPARATOR;
        }
    }

    /**
     * A classification name in the classification tree; its leaves are the entities filed under
     * that name across the whole model.
     */
    private final class ReferenceNode extends IObjectTreeTableNode
    {

        public ReferenceNode(ClassificationKey name) {
            super(name);
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new IObjectTreeTableLeafNode(child);
        }

        @Override
        protected Collection getChildren()
        {
            Collection children = Collections.emptyList();
            Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (model != null) {
                // This node must sit directly under a ClassificationNode, because the
                // classification is read from the parent.
                Classification classification = (Classification) ((ClassificationNode) getParent()).getUserObject();
                HashMap<Entity, ClassificationReference> referenceMap = getEntityReferenceMap(classification);

                ClassificationKey className = (ClassificationKey) userObject;

                children = new HashSet();

                // optimization for unclassified entries
                if (className.reference == ClassificationReference.UNCLASSIFIED) {
                    // The unclassified node lists every model entity accepted by the filter that
                    // has no winning reference in the map.
                    if (classification.isShowUnclassified()) {
                        for (Enumeration e = model.getEntities(SEntity.class, classification.getFilter()); e
                            .hasMoreElements();) {
                            SEntity entity = (SEntity) e.nextElement();
                            // Membership is checked against the cached map, so it reflects the
                            // references present when the map was built.
                            if (!referenceMap.keySet().contains(entity)) {
                                children.add(entity);
                            }
                        }
                    }
                } else {
                    String primaryName = className.name;
                    // Gathers entities from every reference carrying this name, keeping only those
                    // whose winning reference also has the name. Example: an entity classified as
                    // Wall at source ordinal 0 and as Door at ordinal 1 keeps the Wall reference,
                    // so it appears under Wall only.
                    for (ClassificationReference cr : classification.getClassificationReferences(primaryName)) {
                        for (Entity entity : cr.getClassifiedEntities()) {
                            ClassificationReference classificationReference = referenceMap.get(entity);
                            if (classificationReference != null && classificationReference.hasName(primaryName)) {
                                children.add(entity);
                            }
                        }
                    }
                }
            }
            return children;
        }
    }

    /**
     * A classification in the classification tree; its children are the names used by the winning
     * references, with one unclassified entry added when needed.
     */
    private final class ClassificationNode extends IObjectTreeTableNode
    {

        public ClassificationNode(Classification classification) {
            super(classification);
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new ReferenceNode((ClassificationKey) child);
        }

        @Override
        protected Collection getChildren()
        {
            Collection children = Collections.emptyList();
            Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (model != null) {

                Classification classification = (Classification) userObject;
                HashMap<Entity, ClassificationReference> referenceMap = getEntityReferenceMap(classification);

                HashSet classificationNames = new HashSet();

                // Names come from the winning references only, so a name used solely by references
                // that lost for every entity has no node.
                for (ClassificationReference ref : referenceMap.values()) {
                    if (classification.isMultiName()) {
                        for (String name : ref.getNames()) {
                            classificationNames.add(new ClassificationKey(ref, name));
                        }
                    } else {
                        classificationNames.add(new ClassificationKey(ref, ref.getName()));
                    }
                }

                // One unclassified key is added as soon as a single filtered entity lacks a
                // winning reference.
                if (classification.isShowUnclassified()) {
                    for (Enumeration e = model.getEntities(SEntity.class, classification.getFilter()); e
                        .hasMoreElements();) {
                        SEntity entity = (SEntity) e.nextElement();
                        if (!referenceMap.keySet().contains(entity)) {
                            classificationNames.add(new ClassificationKey(ClassificationReference.UNCLASSIFIED,
                                ClassificationReference.UNCLASSIFIED.getName()));
                            // The search stops at the first unclassified entity, since one key is
                            // enough.
                            break;
                        }
                    }
                }

                children = classificationNames;
            }
            return children;
        }

        /**
         * Only delegates to the base implementation.
         */
        @Override
        public void applyFilter(ItemFilter itemFilter, IObjectTreeTableModel model)
        {
            super.applyFilter(itemFilter, model);
        }

        @Override
        public String toString()
        {
            return getUserObject().toString();
        }

        /**
         * Orders classification names alphabetically, with the unclassified node last.
         */
        @Override
        protected Comparator getComparator()
        {
            return CLASSIFICATION_COMPARATOR;
        }

    }

    /**
     * A classification name under a storey in the model hierarchy; its leaves are the entities of
     * this classification's types contained in that storey that file under this name.
     */
    private final class ComponentNode extends IObjectTreeTableNode
    {

        /**
         * The containing storey, taken from the parent EntityNode; inside the loop over classified
         * entities below, the loop variable of the same name hides this field.
         */
        private final SEntity entity;
        private final Classification classification;

        public ComponentNode(Classification classification, SEntity entity, ClassificationKey name) {
            super(name);
            this.classification = classification;
            this.entity = entity;
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new IObjectTreeTableLeafNode(child);
        }

        @Override
        protected Collection getChildren()
        {
            // user object holds the classification name:
            ClassificationKey className = (ClassificationKey) userObject;

            // Only contained entities of these classification classes are searched, one type per
            // pass.
            Class[] types = classification.getClassificationClasses();

            HashSet entities = new HashSet();
            HashSet childrenPortion = new HashSet();

            HashMap<Entity, ClassificationReference> referenceMap = getEntityReferenceMap(classification);

            for (int i = 0; i < types.length; i++) {
                // Appends the storey's direct SContains children of the current type into the
                // scratch set.
                entity.getRelated(SContains.class, true, types[i], 1, childrenPortion);
                // optimization for unclassified entries
                if (className.reference == ClassificationReference.UNCLASSIFIED) {
                    // For the unclassified node, keeps filtered entities for which the
                    // classification returns no reference; unlike ReferenceNode, this asks the
                    // classification directly rather than the cached map.
                    if (classification.isShowUnclassified()) {
                        for (Iterator<Entity> itr = childrenPortion.iterator(); itr.hasNext();) {
                            Entity e = itr.next();
                            if (classification.getFilter().accept(e)) {
                                // Entities with any reference are excluded here, even one whose
                                // name differs from the other nodes in this storey.
                                if (classification.getClassificationReference(e) == null) {
                                    entities.add(e);
                                }
                            }
                        }
                    }
                } else {
                    String name = className.name;
                    for (ClassificationReference cr : classification.getClassificationReferences(name)) {
                        // Keeps classified entities of this storey whose winning reference also
                        // has the name, as in ReferenceNode.
                        for (Entity entity : cr.getClassifiedEntities()) {
                            if (childrenPortion.contains(entity)) {
                                ClassificationReference classificationReference = referenceMap.get(entity);
                                if (classificationReference != null && classificationReference.hasName(name)) {
                                    entities.add(entity);
                                }
                            }
                        }
                    }
                }
                // Emptied so each type's pass tests only that type's contained entities.
                childrenPortion.clear();
            }
            return entities;
        }

    }

    /**
     * Keeps actions, component viewer and 3D view in step with one table's selection; each table
     * gets its own listener.
     */
    private final class ClassificationSelectionListener extends IObjectTreeTableSelectionListener
    {
        private final IObjectTreeTable table;

        public ClassificationSelectionListener(IObjectTreeTable table) {
            this.table = table;
        }

        @Override
        public void valueChanged(final TreeSelectionEvent e)
        {
            int[] newSelection = table.getSelectedRows();
            // The base class decides whether the rows really changed; only then are actions,
            // viewer and visualization updated.
            if (selectionChanged(newSelection)) {
                // Becomes false for both a null and an empty row array, which disables all three
                // actions.
                boolean selected = newSelection != null && newSelection.length > 0;

                addToSelectionAction.setEnabled(selected);
                removeFromSelectionAction.setEnabled(selected);
                setToSelectionAction.setEnabled(selected);

                if (selected) {
                    // Take row under selection lead if any.
                    int row = table.getSelectedRow();
                    // A negative lead row, meaning none, skips the component viewer but still
                    // triggers visualization.
                    if (row >= 0) {
                        IObjectTreeTableNode source = (IObjectTreeTableNode) table.getValueAt(row, 0);
                        if (source != null) {
                            Object userObject = source.getUserObject();
                            // A classification-name row is shown through its reference, so the
                            // viewer gets the reference itself when that is an IObject.
                            if (userObject instanceof ClassificationKey) {
                                userObject = ((ClassificationKey) userObject).reference;
                            }
                            if (userObject instanceof IObject) {
                                ComponentViewerPlugin.getInstance().viewComponent((IObject) userObject, false);
                            }
                        }
                    }

                    // show 3D visualization
                    visualizeSelected();
                }
            }

            // update toolbar after selection changed
            ClassificationPlugin.getInstance().updateToolbar();
        }
    }

    /**
     * Tree cell renderer that adds a distinct icon for imported classifications and a file-path
     * tooltip.
     */
    private class ClassificationTreeRenderer extends ItemTreeCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private final ImageIcon IFC_ICON = Icons.getIcon("/icons/file/classification_ifc_16x16.png");
        private final ImageIcon CLASSIFICATION_ICON = Icons.getIcon("/icons/file/classification_16x16.png");

        @Override
        public Icon getObjectIcon(Object userObject)
        {
            // Imported classifications get the IFC icon; all other objects use the base renderer's
            // icons.
            if (userObject instanceof Classification) {
                return ((Classification) userObject).isImported() ? IFC_ICON : CLASSIFICATION_ICON;
            } else {
                return super.getObjectIcon(userObject);
            }
        }

        @Override
        public String getToolTipText()
        {
            String tooltip = null;
            // The tooltip reads the object under the mouse in the active table rather than the
            // cell being painted, and shows a path only for a classification whose file exists.
            Object o = getActiveTable().getUserObjectAtMouseCursor();
            if (o instanceof Classification) {
                File file = ((Classification) o).getFile();
                if (file != null && file.exists()) {
                    tooltip = file.getAbsolutePath();
                }
            }
            return tooltip;
        }
    }

    /**
     * Hyperlink submenu for the popup; it works on the entities under the selected rows of the
     * active table.
     */
    private class ClassificationHyperlinkMenu extends AbstractHyperlinkMenu
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean isValidSelection()
        {
            return !getSelectedItems().isEmpty();
        }

        @Override
        protected Collection<Item> getSelectedItems()
        {
            ArrayList<Item> selectedItems = new ArrayList<Item>();
            IObjectTreeTable table = getActiveTable();
            int[] selectedRows = table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                IObjectTreeTableNode node = (IObjectTreeTableNode) table.getValueAt(selectedRows[i], 0);
                Object userObject = node.getUserObject();
                // A classification-name row stands for the products and groups beneath it.
                if (userObject instanceof ClassificationKey) {
                    // Collect selected entities from subtree
                    ArrayList entities = new ArrayList();
                    collectSelectedEntities(node, entities, true);
                    selectedItems.addAll(entities);
                }
                // Collect entity also from leaf
                if (userObject instanceof SEntity) {
                    // Entity leaves are added as they are, so a name row and one of its leaves
                    // selected together list that entity twice.
                    selectedItems.add((Item) userObject);
                }
            }
            return selectedItems;
        }

        /**
         * Unlike getSelectedItems, only rows whose own user object is an Entity count; name rows
         * are not expanded.
         */
        public Collection<Item> getSelectedEntities()
        {
            IObjectTreeTable table = getActiveTable();
            int[] selectedRows = table.getSelectedRows();
            ArrayList entities = new ArrayList(selectedRows.length);
            for (int i = 0; i < selectedRows.length; i++) {
                IObjectTreeTableNode node = (IObjectTreeTableNode) table.getValueAt(selectedRows[i], 0);
                Object userObject = node.getUserObject();
                if (userObject instanceof Entity) {
                    entities.add((Entity) userObject);
                }
            }
            return entities;
        }

        @Override
        protected Collection<HyperlinkFilter<Item>> getSelectedFilters()
        {
            Collection<Item> selectedItems = getSelectedEntities();
            HashSet filters = new HashSet();
            for (Item item : selectedItems) {
                // if the user selects classifications, we create query per classification
                if (item instanceof ClassificationReference) {
                    // Builds one filter from each selected reference's classification name and
                    // reference name; other items add nothing, and the set holds the result.
                    ClassificationReference cr = (ClassificationReference) item;
                    String classificationName = cr.getClassification().getName();
                    String nodeName = cr.getName();
                    filters.add(new ClassificationFilter(classificationName, nodeName));
                }
            }
            return filters;
        }
    }

    /**
     * Adds a second column that repeats the row's user object and types it as Hyperlink, so
     * configureTable's HyperlinkTableCellRenderer draws it.
     */
    private static class HyperlinkColumnTableModel extends IObjectTreeTableModel
    {
        public HyperlinkColumnTableModel(IObjectTreeTableNode root) {
            super(root);
        }

        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt(Object userObject, int column)
        {
            switch (column) {
                case 0:
                    return super.getValueAt(userObject, column);
                case 1:
                // Column 1 and any higher column index return the user object itself.
                default:
                    return userObject;
            }
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            // Only column 1 is typed Hyperlink; other columns keep the base class type.
            switch (col) {
                case 1:
                    return Hyperlink.class;
                default:
                    return super.getColumnClass(col);
            }
        }
    }

    /**
     * Identifies a classification name within a classification; equality and hashing use the name
     * and the classification's name but never the reference, so one node stands for the name
     * across all sources.
     */
    private static class ClassificationKey
    {
        private final ClassificationReference reference;
        private final String name;

        /**
         * Keeps the reference that produced the key; when equal keys meet in a HashSet, the one
         * added first stays, and its reference is the one reported.
         */
        ClassificationKey(ClassificationReference reference, String name) {
            this.reference = reference;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Hashes the same two values equals compares. Example: references from two sources in one
         * classification that both name Wall give keys with equal hashes and equal values, hence
         * one node.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (name == null ? 0 : name.hashCode());
            // If the classification lookup throws, the trace is printed and only the name
            // contributes to the hash.
            try {
                result = prime
                    * result
                    + (reference.getClassification() != null && reference.getClassification().getName() != null ? reference
                        .getClassification().getName().hashCode()
                        : 0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return result;
        }

        /**
         * Equals is used via hashing in a set. We should always ignore the issuing source.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            // Two null names count as equal, as do two classifications without a name.
            ClassificationKey other = (ClassificationKey) obj;
            if (name == null) {
                if (other.name != null) return false;
            } else if (!name.equals(other.name)) return false;
            // The classification and its name are compared in turn; only the names of
            // classifications are compared, not the classification objects.
            if (reference.getClassification() == null) {
                if (other.reference.getClassification() != null) return false;
            } else if (reference.getClassification().getName() == null) {
                if (other.reference.getClassification().getName() != null) return false;
            } else if (!reference.getClassification().getName()
                .equals(other.reference.getClassification().getName())) return false;
            return true;
        }

    }

    /**
     * Orders classification names alphabetically with the unclassified key last. Example: Wall,
     * UNCLASSIFIED and Beam sort as Beam, Wall, then the unclassified key.
     */
    public static final Comparator<ClassificationKey> CLASSIFICATION_COMPARATOR = new Comparator()
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareKeys((ClassificationKey) o1, (ClassificationKey) o2);
        }

        final int compareKeys(ClassificationKey k1, ClassificationKey k2)
        {
            // The same key compares equal; otherwise an unclassified key on either side decides
            // before the names are compared.
            if (k1 == k2) return 0;

            // Unclassified should be below all the rest
            if (k1.reference == ClassificationReference.UNCLASSIFIED) return 1;
            if (k2.reference == ClassificationReference.UNCLASSIFIED) return -1;

            // Name comparison is case-sensitive and assumes both names are non-null.
            return k1.name.compareTo(k2.name);
        }
    };

    /**
     * Orders the children of building and storey nodes: storeys by storey order, references with
     * UNCLASSIFIED last, anything else by display name.
     */
    private static final Comparator<Object> NODE_COMPARATOR = new Comparator<Object>()
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            int result = 0;
            if (o1 instanceof SBuildingStorey && o2 instanceof SBuildingStorey) {
                SBuildingStorey s1 = (SBuildingStorey) o1;
                SBuildingStorey s2 = (SBuildingStorey) o2;
                // Two storeys are ordered by the storey comparator defined on SBuildingStorey.
                result = SBuildingStorey.STOREY_COMPARATOR.compare(s1, s2);
            } else if (o1 instanceof ClassificationReference && o2 instanceof ClassificationReference) {
                ClassificationReference c1 = (ClassificationReference) o1;
                ClassificationReference c2 = (ClassificationReference) o2;

                // UNCLASSIFIED goes after every other reference; two other references are compared
                // by name.
                if (c1 == ClassificationReference.UNCLASSIFIED) {
                    result = 1;
                } else if (c2 == ClassificationReference.UNCLASSIFIED) {
                    result = -1;
                } else {
                    result = c1.getName().compareTo(c2.getName());
                }
            } else {
                // Mixed types and all other objects fall back to the shared display-name order.
                result = IObjectTreeTableNode.DISPLAY_NAME_COMPARATOR.compare(o1, o2);
            }

            return result;
        }
    };

    /**
     * Both models wrap their root in the two-column model; UpdateRunnable and the toggle actions
     * refresh a tree through these roots.
     */
    private final IObjectTreeTableModel classificationTreeTableModel = new HyperlinkColumnTableModel(
        new ClassificationRootNode());
    private final IObjectTreeTableModel hierarchyTreeTableModel = new HyperlinkColumnTableModel(
        new ModelRootNode());

    /**
     * The two view toggles are created with the panel, while the visualization toggle is created
     * lazily by its getter.
     */
    private final ShowModelHierarchyToggleAction showModelHierarchyToggleAction = new ShowModelHierarchyToggleAction();
    private final ShowClassificationHierarchyToggleAction showClassificationHierarchyToggleAction = new ShowClassificationHierarchyToggleAction();
    private VisualizationToggleAction visualizationToggleAction;

    /**
     * Created as panel fields so the constructor can disable them and the selection listener can
     * enable them.
     */
    private final AddToSelectionAction addToSelectionAction = new AddToSelectionTreeAction();
    private final RemoveFromSelectionAction removeFromSelectionAction = new RemoveFromSelectionTreeAction();
    private final SetToSelectionAction setToSelectionAction = new SetToSelectionTreeAction();

    /**
     * Both tables are created in the constructor through their scroll panes and never replaced.
     */
    private IObjectTreeTable classificationTable;

    private IObjectTreeTable hierarchyTable;

    private JScrollPane hierarchyScrollPane;
    private JScrollPane classificationScrollPane;

    private SafPopupMenu popupMenu;

    /**
     * Weak keys and weak values let both a classification and its reference map be collected;
     * getEntityReferenceMap rebuilds a missing map on demand.
     */
    private WeakHashMap<Classification, WeakReference<HashMap<Entity, ClassificationReference>>> classificationToEntityReferenceMap = new WeakHashMap<Classification, WeakReference<HashMap<Entity, ClassificationReference>>>();

    /**
     * Pending update saved by updateData while the panel is hidden; hierarchyChanged runs it and
     * clears it.
     */
    private UpdateRunnable updateRunnable;

    /**
     * Clears the winning-reference cache and refreshes both trees from their roots, always on the
     * event dispatch thread.
     */
    private final class UpdateRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Called from another thread, it re-posts itself and returns, so the refresh happens
            // later.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this);
            } else {
                // The cache is cleared first so the refreshed nodes work out winning references
                // against the current model.
                classificationToEntityReferenceMap.clear();

                ((IObjectTreeTableNode) hierarchyTreeTableModel.getRoot())
                    .applyFilter(null, hierarchyTreeTableModel);
                // Expands the first row of the hierarchy table after its refresh.
                getHierarchyTable().expandRow(0);

                ((IObjectTreeTableNode) classificationTreeTableModel.getRoot()).applyFilter(null,
                    classificationTreeTableModel);

                // Repaints the panel once both trees have been refreshed.
                repaint();
            }
        }
    }
}
