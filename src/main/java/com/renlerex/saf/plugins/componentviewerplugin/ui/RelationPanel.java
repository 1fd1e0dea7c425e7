/*
 * Shows the relations of one item as a tree: relation types form the top-level groups, and each
 * group lists the related items, with directed relations split into forward and backward entries.
 * setComponent only records the item and hides the table. When the panel next becomes showing,
 * hierarchyChanged rebuilds the tree. The rebuild runs on a SwingWorker if the item is a product
 * whose nearest spaces are not yet populated, and otherwise goes straight to refreshTree. The
 * model is always installed on the event thread, and only if the item has not changed in the
 * meantime. Mouse, popup and selection handlers read the installed model and currentEntity to
 * navigate, open user-defined relation views and collect the selection.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpatialElement;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelationsPlugin;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.SortedSet;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Viewer panel for relations. A tree representation with grouped and sorted relations.
 */
@ExtensionInterface
public final class RelationPanel
    extends JPanel
    implements HierarchyListener, TreeSelectionListener
{
    /**
     * Serialization identifier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Created once; each refresh replaces its model instead of the table.
     */
    private final IObjectTreeTable treeTable = new IObjectTreeTable();
    /**
     * Stays null until the first refresh. A double-click navigation resets it to null, which makes
     * mouseClicked ignore clicks until refreshTree installs a new model.
     */
    private IObjectTreeTableModel treeTableModel = null;
    /**
     * Written by setComponent and read both by the SwingWorker thread (through refreshTree and
     * updateRelations) and by the event thread; volatile makes the latest assignment visible to
     * both.
     */
    private volatile Item currentEntity;

    public IObjectTreeTable getTreeTable() {
        return treeTable;
    }


    /**
     * Comparator that places null entries first, classes by their localized name
     * and other entries by their string form.
     */
    private static final Comparator<Object> relationComparator = new Comparator<Object>() {
        // The identity test also covers two nulls. For example, compare(null, someClass) is -1, so
        // null keys sort ahead of every class and enum constant.
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            return sortKey(o1).compareTo(sortKey(o2));
        }

        // Classes sort by their localized display name, the same text RelationGroupNode shows, so
        // the group order matches what the user reads.
        private String sortKey(Object o) {
            if (o instanceof Class<?>) {
                return SEntity.getLocalizedClassName((Class<?>) o);
            }
            return o.toString();
        }
    };

    /**
     * Creates a Relation Panel.
     */
    public RelationPanel() {
        // With BorderLayout, the scroll pane added at CENTER fills the whole panel.
        super(new BorderLayout());

        // Listen to double clicking of members and to popup requests on relation groups
        treeTable.addMouseListener(new PopupMenuListener() {
                // Uses the selected row rather than the clicked point. Only a double-click on a
                // related-item row acts: it opens that item in the component viewer and, for
                // entities, also moves the 3D camera to it.
                public void mouseClicked(MouseEvent e) {
                    int row = treeTable.getSelectedRow();
                    if (treeTableModel != null && row >= 0) {
                        Object valueAt = treeTable.getValueAt(row, 0);
                        if (valueAt instanceof RelationItemNode) {
                            if(e.getClickCount() == 2) {
                                Item item = (Item)((RelationItemNode) valueAt).getUserObject();
                                treeTableModel = null;
                                ComponentViewerPlugin.getInstance().viewComponent(item);
                                if (item instanceof SEntity) {
                                    Java3dPlugin.getInstance().getCamera().lookAtComponent(
                                        (SEntity) item, true);
                                }
                            }
                        }
                    }
                }

                // Uses the row under the pointer, not the selection. The menu appears only for a
                // group row whose relation is user-defined, or whose relation is SRelatesToSpaces,
                // which is mapped to NearestSpaces, and only while the viewed item is an SEntity.
                public void showPopup(MouseEvent e) {
                    int row = treeTable.rowAtPoint(e.getPoint());
                    UserDefinedRelations relation = null;
                    if (row >= 0) {
                        Object valueAt = treeTable.getValueAt(row, 0);
                        if (valueAt instanceof RelationGroupNode) {
                            Object userObject = ((RelationGroupNode) valueAt).getUserObject();
                            if (userObject instanceof UserDefinedRelations) {
                                relation = (UserDefinedRelations) userObject;
                            }
                            else if (SRelatesToSpaces.class.equals(userObject)) {
                                relation = UserDefinedRelations.NearestSpaces;
                            }
                        }
                    }
                    if (relation != null && currentEntity instanceof SEntity) {
                        SafPopupMenu popupMenu = new SafPopupMenu();
                        popupMenu.add(new ShowUserDefinedRelationsView(
                            relation,
                            (SEntity) currentEntity));
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });

        // With no header and a hidden root, the top-level rows are the relation groups themselves.
        treeTable.setTableHeader(null);
        treeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Every tree selection change reaches valueChanged, which refreshes the viewer's action
        // states.
        treeTable.addTreeSelectionListener(this);
        treeTable.setCellRenderer(new RelationTreeCellRenderer());
        treeTable.setRootVisible(false);
        add(Ui.createScrollPane(treeTable, -1, false), BorderLayout.CENTER);
        // Showing-state changes of this panel drive the deferred tree rebuild in hierarchyChanged.
        addHierarchyListener(this);
    }

    /**
     * Sets the new component to show.
     * @param entity new component
     */
    public void setComponent(Item entity) {
        // No tree is built here. Hiding the table marks it as stale, and hierarchyChanged rebuilds
        // it only when the panel next becomes showing while the table is hidden.
        this.currentEntity = entity;
        treeTable.setVisible(false);
    }

    /**
     * Rebuilds the relation tree for the current entity, optionally
     * populating its relations first.
     *
     * @param newRelations Whether to populate the relations of the current
     *  entity before rebuilding the tree.
     */
    private void refreshTree(boolean newRelations) {
        // May run on a SwingWorker thread (from hierarchyChanged) or on the event thread. Relation
        // population happens on the calling thread, and only the model swap is posted to the event
        // thread.
        if (newRelations) {
            // Populate the relations on the calling thread before the tree is built.
            updateRelations();
        }
        // The snapshot guards against stale builds. For example, if a refresh starts for A and
        // setComponent(B) runs before the posted task, the task sees A != B and does nothing,
        // leaving B's table hidden until the next showing change.
        final Item entity = currentEntity;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (entity == currentEntity) {
                        // Building the root node populates SRelatesToSpaces again, this time on
                        // the event thread.
                        treeTableModel = new IObjectTreeTableModel(new RelationRootNode(entity));
                        treeTable.setTreeTableModel(treeTableModel);
                        treeTable.setVisible(true);
                    }
                }
            });
    }

    /**
     * Calls getRelated only to populate relations; the returned sets are discarded. Spaces also
     * load the reverse SRelatesToSpaces direction, and storeys also load FederatedFloors in the
     * true direction. Items that are not SProduct are left untouched and show no progress.
     */
    private void updateRelations() {
        final Item entity = currentEntity;
        if (entity instanceof SProduct) {
            // Show progress while the relations are populated.
            PerspectiveStatus status = Application.getApplication().getStatus();
            String status_message =
                ComponentViewerPlugin.getInstance().getString("RelationPanel.UpdatingRelations");
            status.startProgress(status_message, 0);
            entity.getRelated(SRelatesToSpaces.class);
            if (entity instanceof SSpace) {
                entity.getRelated(SRelatesToSpaces.class, false);
            }
            entity.getRelated(UserDefinedRelations.FederatedFloors, false);
            if (entity instanceof SBuildingStorey) {
                entity.getRelated(UserDefinedRelations.FederatedFloors, true);
            }
            status.endProgress(status_message);
        }
    }

    /**
     * Reacts only to showing-state changes, and only when the panel is now showing and the table
     * was hidden by setComponent or never built. A product still missing its nearest spaces is
     * populated on a background worker; every other case calls refreshTree(false), which still
     * defers the model swap with invokeLater.
     */
    public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0l) {
            if (isShowing() && !treeTable.isVisible()) {
                if ((currentEntity instanceof SProduct)
                        && ! ((SProduct) currentEntity).isPopulatedNearestSpaces()) {
                    // The worker name includes the item and the current time.
                    new SwingWorker("Updating Relations " + currentEntity + " "
                        + System.currentTimeMillis()) {

                        public Object construct() {
                            refreshTree(true);
                            return null;
                        }
                    }.start();
                } else {
                    refreshTree(false);
                }
            }
        }
    }

    /**
     * Assumes the view factory's panel is a DefaultComponentViewerPanel, so that actions depending
     * on getSelection are re-enabled or disabled to match the new selection.
     */
    public void valueChanged(TreeSelectionEvent e) {
        DefaultComponentViewerPanel panel =
            (DefaultComponentViewerPanel)ComponentViewerPlugin.getInstance().getViewFactory().
            getPanel();
        panel.updateActionStates();
    }


    /**
     * Each selected row contributes its own user object and those of all its descendants, keeping
     * only SElement and SSpatialElement objects. Selecting a group row therefore takes all of its
     * items, and an item selected together with its group is added twice.
     */
    public Collection getSelection() {
        ArrayList relations = new ArrayList();
        int[] rows = treeTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            Object row = treeTable.getValueAt(rows[i], 0);
            if (row instanceof IObjectTreeTableNode) {
                collectSelected((IObjectTreeTableNode) row, relations);
            }
        }
        return relations;
    }

    /**
     * A depth-first walk. RelationItemNode is always a leaf, so the recursion stops one level
     * below a group.
     */
    private void collectSelected(IObjectTreeTableNode node, ArrayList relations) {
        Object userObject = node.getUserObject();
        if (userObject != null
            && (userObject instanceof SElement || userObject instanceof SSpatialElement)) {
            relations.add(userObject);
        }

        // Descendants that are not IObjectTreeTableNode are skipped.
        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements()) {
            Object child = enumeration.nextElement();
            if (child instanceof IObjectTreeTableNode) {
                collectSelected((IObjectTreeTableNode) child, relations);
            }
        }
    }

    /**
     * Open the element in user defined relations view.
     */
    private final class ShowUserDefinedRelationsView
        extends AbstractSafAction {

        /**
         * Serialization id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The relation
         */
        private UserDefinedRelations relation;

        /**
         * The entity owning the relation.
         */
        private SEntity entity;

        /**
         * @param relation Relation to view
         * @param entity The entity owning the relation
         */
        protected ShowUserDefinedRelationsView(UserDefinedRelations relation, SEntity entity)
        {
            // The action's text and icon come from the plugin's resources under the
            // ShowUserDefinedRelationsView key.
            super(
                "ShowUserDefinedRelationsView",
                ComponentViewerPlugin.getInstance().getResources(),
                1);
            this.relation = relation;
            this.entity = entity;
            setEnabled(true);
        }

        /**
         * @see com.renlerex.saf.core.AbstractSafAction#performAction(java.awt.event.ActionEvent)
         */
        public void performAction(ActionEvent e) {
            // Opens the user-defined relations view for the relation and entity captured when the
            // popup was built, not for the current selection.
            UserDefinedRelationsPlugin.getInstance().showRelationAndComponent(relation, entity);
        }
    }

    /**
     * Renderer for nodes in IObjectTreeTable.
     */
    private static class RelationTreeCellRenderer
        extends DefaultTreeCellRenderer
    {
        private static final long serialVersionUID = 1L;
        /**
         * Both icons are resolved once when the class is initialised, so the plugin instance and
         * its resource strings must already be available by then.
         */
        private static final ImageIcon forwardIcon = Icons.getIcon((ComponentViewerPlugin.getInstance().
                getString("RelationTreeRootNode.FORWARD_ICON")));
        private static final ImageIcon backwardIcon = Icons.getIcon((ComponentViewerPlugin.getInstance().
                getString("RelationTreeRootNode.BACKWARD_ICON")));

        private Font defaultFont = null;
        private Color defaultForeground;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // The base renderer sets the text from the node's toString and the default icons, and
            // the branches below override them.
            Component component =
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // One renderer instance paints every cell. The base font is captured on the first call
            // and the base renderer's colour on every call, and both are restored on every call,
            // so blue or IFC colouring does not carry over to later rows.
            if (defaultFont == null) {
                defaultFont = getFont();
            }
            defaultForeground = getForeground();
            setFont(defaultFont);
            setForeground(defaultForeground);

            if (value instanceof RelationItemNode) {
                RelationItemNode node = (RelationItemNode) value;
                // The backward flag marks nodes built from directed entries. Among those, forward
                // true gets the forward icon and forward false the backward icon, and both are
                // drawn blue. Undirected item nodes keep the default icon and colour. Example: a
                // RelationEntry with forward true becomes RelationItemNode(item, true), so
                // backward is true, forward is true, and the row gets forwardIcon in blue.
                if (node.isBackward()) {
                    if (node.isForward()) {
                        setIcon(forwardIcon);
                    } else {
                        setIcon(backwardIcon);
                    }
                    setForeground(Color.BLUE);
                }
            } else if (value instanceof RelationGroupNode) {
                Object relation = ((RelationGroupNode) value).getUserObject();
                // Class-based groups other than SRelatesToSpaces take the colour configured for
                // IFC property-set sources, while user-defined groups and the spaces group keep
                // the default colour.
                if (!(relation instanceof UserDefinedRelations)
                    && !SRelatesToSpaces.class.equals(relation))
                {
                    setForeground(ComponentViewerPlugin.getInstance().
                        getPropertySetSourceColor("IFC"));
                }

            } else if (leaf) {
                // Leaves that are neither item nor group rows get the default leaf icon even if
                // the base renderer chose another.
                setIcon(getDefaultLeafIcon());
            }
            return component;
        }
    }

    /**
     * Node for a single relation in the tree.
     */
    private static class RelationItemNode extends IObjectTreeTableNode {

        /**
         * True only for nodes built by the two-argument constructor. forward then gives the
         * direction; for undirected nodes it is always true.
         */
        private final boolean backward;
        private final boolean forward;

        public RelationItemNode(Object userObject) {
            super(userObject);
            backward = false;
            forward = true;
        }

        public RelationItemNode(Object userObject, boolean firstBackSecondForward) {
            super(userObject);
            forward = firstBackSecondForward;
            backward = true;
        }


        /**
         * Rows for deleted items, and user objects that are not Item, fall back to the default
         * node text.
         */
        public String toString() {
            Object userObject = getUserObject();
            if (userObject instanceof Item) {
                Item item = (Item) userObject;
                // Deleted items fall back to the default string.
                if (!item.isDeleted()) {
                    return item.getDisplayName();
                }
            }
            return super.toString();
        }

        public boolean isForward() {
            return forward;
        }

        public boolean isBackward() {
            return backward;
        }

        /**
         * Never called in practice, because the node reports itself as a leaf with no children.
         */
        protected IObjectTreeTableNode create(Object userObject) {
            return null;
        }

        public boolean isLeaf() {
            return true;
        }

        protected Collection getChildren() {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Node for a group of relations in the tree.
     */
    private static class RelationGroupNode extends IObjectTreeTableNode {

        /**
         * Fixed at construction, so create and getChildren agree on whether children are
         * RelationEntry wrappers or bare items.
         */
        private final boolean directed;
        private final Item item;

        public RelationGroupNode(Item item, Object relationType) {
            super(relationType);
            this.item = item;
            if (relationType instanceof Class<?>) {
                // A class counts as directed when it is DirectedRelation or a subtype of it.
                directed =
                    DirectedRelation.class.isAssignableFrom((Class<? extends Object>) relationType);
            }
            else {
                // User-defined relations are treated as directed
                directed = true;
            }
        }

        public String toString() {
            Object userObject = getUserObject();
            if (userObject instanceof Class<?>) {
                return SEntity.getLocalizedClassName((Class<?>)userObject);
            }
            else {
                return userObject.toString();
            }
        }

        /**
         * Unwraps the RelationEntry produced by getChildren for directed groups. For undirected
         * groups the child object is the related item itself.
         */
        protected IObjectTreeTableNode create(Object userObject) {
            if (directed) {
                RelationEntry entry = (RelationEntry) userObject;
                if (entry.forward) {
                    return new RelationItemNode(entry.entry, true);
                }
                else {
                    return new RelationItemNode(entry.entry, false);
                }
            } else {
                return new RelationItemNode(userObject);
            }
        }

        /**
         * Undirected class relations return getRelated's set unwrapped. Directed classes and
         * user-defined enum relations return RelationEntry wrappers for the true direction
         * followed by the false direction. Any other user object yields an empty list.
         */
        protected Collection getChildren() {
            Object relationType = getUserObject();
            ArrayList relatedItems = new ArrayList();
            if (relationType instanceof Class<?>) {
                Class relationClass = (Class) relationType;
                if (!directed) {
                    return item.getRelated(relationClass);
                } else {
                    addRelated(relatedItems, item.getRelated(relationClass, true),
                        item.getRelated(relationClass, false));
                }
            }
            else if (relationType instanceof Enum<?>){
                UserDefinedRelations relation = (UserDefinedRelations) relationType;
                addRelated(relatedItems, item.getRelated(relation, true),
                    item.getRelated(relation, false));
            }
            return relatedItems;
        }

        /**
         * Entries are not merged, so an item related in both directions appears twice: once with
         * the forward icon and once with the backward icon.
         */
        private void addRelated(ArrayList<RelationEntry> relatedItems,
            SortedSet<Item> toSet, SortedSet<Item> fromSet) {
            for (Item entry : toSet) {
                relatedItems.add(new RelationEntry(entry, true));
            }
            for (Item entry : fromSet) {
                relatedItems.add(new RelationEntry(entry, false));
            }
        }

        /**
         * Implements IObject so a direction-tagged item can serve as a child user object, passing
         * display name and deleted state to the wrapped object.
         */
        private static class RelationEntry implements IObject {
            private final IObject entry;
            private final boolean forward;

            RelationEntry(IObject entry, boolean forward)
            {
                this.entry = entry;
                this.forward = forward;
            }

            @Override
            public String getDisplayName()
            {
                return entry.getDisplayName();
            }

            @Override
            public boolean isDeleted()
            {
                return entry.isDeleted();
            }
        }
    }

    /**
     * Root node of the relation tree.
     */
    private static class RelationRootNode extends IObjectTreeTableNode {

        /**
         * Populates nearest spaces for products so the SRelatesToSpaces group has data when it is
         * expanded.
         */
        public RelationRootNode(Item entity) {
            super(entity);
            if (entity instanceof SProduct) {
                // Populate the nearest spaces relation
                entity.getRelated(SRelatesToSpaces.class);
            }
        }

        /**
         * In entity-viewer mode every relation class of the item is listed; otherwise SEntity
         * items list their UI relation classes and other items none. The item's user relation
         * names are then appended as UserDefinedRelations constants, and valueOf throws
         * IllegalArgumentException for an unknown name. Example: classes [SRelatesToSpaces, X]
         * with user relation NearestSpaces give [X, NearestSpaces].
         */
        protected Collection getChildren() {
            Item entity = (Item) getUserObject();
            Class[] types = null;

            if (ComponentViewerPlugin.getInstance().getIsEntityViewerMode()) {
                types = entity.getRelationClasses();
            } else {
                if (entity instanceof SEntity) {
                    SEntity component = (SEntity) entity;
                    types = component.getUIRelationClasses();
                }
                else {
                    types = new Class[0];
                }
            }

            //Show also user-defined relations
            String[] userRelationNames = entity.getUserRelations();
            UserDefinedRelations[] relations = new UserDefinedRelations[userRelationNames.length];
            boolean hasNearestSpaces = false;

            for (int i = 0; i < userRelationNames.length; i++)
            {
                relations[i] = UserDefinedRelations.valueOf(userRelationNames[i]);
                if (UserDefinedRelations.NearestSpaces == relations[i])
                {
                   hasNearestSpaces = true;
                }
            }
            // Copied into an ArrayList because the fixed-size list from Arrays.asList does not
            // support the addAll and remove below.
            ArrayList typelist = new ArrayList(Arrays.asList(types));
            typelist.addAll(Arrays.asList(relations));
            if (hasNearestSpaces)
            {
                 //NearestSpaces takes the place of SRelatesToSpaces
                 typelist.remove(SRelatesToSpaces.class);
            }
            return typelist;
        }

        /**
         * Each relation type becomes a group node bound to the root's item.
         */
        protected IObjectTreeTableNode create(Object userObject) {
            return new RelationGroupNode((Item) getUserObject(), userObject);
        }

        /**
         * Orders the group rows with relationComparator, so classes sort by localized name and
         * user-defined relations by their string form.
         */
        protected Comparator getComparator() {
            return relationComparator;
        }
    }
}
