/*
 * Shows constraint sets in a Swing tree table whose content depends on one of four modes: sites
 * with their constraint sets, the plug-in's current constraint model for editing or for selection,
 * or the loaded constraint libraries. Each mode picks a root node, and the private node classes
 * below supply children from plug-in state, which updateTable refreshes. EntityNode lists the
 * entities of a model or constraint in index order and keeps those indexes numbered from 1. Key
 * bindings, the popup menu and drag-and-drop go to CSETHandlingPlugin actions or
 * EntityNode.insertUnder. Plug-in events trigger refreshes, and selection changes are sent back to
 * the plug-in as events.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.csm.plugins.csethandlingplugin.actions.ObjectTransferableWrapper;
import com.renlerex.csm.plugins.csethandlingplugin.actions.ObjectTransferableWrapperStateEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.csm.plugins.loadlibplugin.Library;
import com.renlerex.csm.plugins.loadlibplugin.LoadConstraintLibrariesPlugin;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.KeepsGate;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginReactiveComponent;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkCellRenderer;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryStateChangedEvent;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table bound to a CSETHandlingPlugin. The mode given to the constructor fixes the root node,
 * and it decides whether key bindings, the popup, dragging and dropping are installed. Only an
 * EDITING_MODE tree is modifiable and accepts drops. Every mode except SELECTION_MODE can start
 * drags and reports its selection to the plug-in.
 */
@ExtensionInterface
public class CSETHandlingTree extends IObjectTreeTable implements PluginReactiveComponent,
        DragGestureListener, DragSourceListener, DropTargetListener {

    private static final long serialVersionUID = 1L;

    /** This is type of tree affecting to plug-ins */
    public static final int SITES_MODE = 0;

    /** This is type of tree one wants to use when editing particular model */
    public static final int EDITING_MODE = 1;

    /** This is type of tree which contains usable constraint libraries */
    public static final int LIBRARY_MODE = 2;

    /** This is type of tree for selecting CSET's to use with constraint model */
    public static final int SELECTION_MODE = 3;

    /**
     * One of SITES_MODE, EDITING_MODE, LIBRARY_MODE or SELECTION_MODE. Any other value makes the
     * constructor throw, so later mode checks only ever see these four.
     */
    private final int mode;

    private CSETHandlingPlugin plugin = null;

    private JPopupMenu popup = new JPopupMenu();

    /**
     * True only for an EDITING_MODE tree. It gates the drop checks, the create-nested popup entry,
     * clearTree and the reaction to a new model.
     */
    private boolean isModifiable = false;

    /**
     * Stays null in SELECTION_MODE, where no drag gesture recognizer is installed, so
     * dragGestureRecognized is never reached there.
     */
    DragSource dragSource = null;

    /**
     * Fixed at construction with the mode's root node. updateTable always refilters this model
     * rather than whatever getTreeTableModel returns.
     */
    private final CSETTreeModel model;

    /**
     * Cache for the reflective handle to DropTargetContext.getTransferable. It is looked up on the
     * first drag event and reused on every later call.
     */
    private Method getTransferableMethod;

    /**
     * Accepts an entity only when getRelated(KeepsGate.class, false) is empty. A model's
     * EntityNode uses it so that its direct children are the entities not held by a gate, and
     * those that are held appear under their constraint instead.
     */
    private static final EntityFilterInterface UNGATED_FILTER = new EntityFilterInterface() {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity entity) {
            return entity.getRelated(KeepsGate.class, false).isEmpty();
        }
    };

    /**
     * Determines if this is ment to be used for modifying.
     *
     * @return true if this can be used when modifying models.
     */
    public boolean isModifiable() {
        return isModifiable;
    }

    /**
     * Creates a CSET-tree GUI-component
     *
     * @param treeMode - This defines the purpose of this tree. This can be one of:
     *                   SITES_MODE, EDITING_MODE, LIBRARY_MODE, SELECTION_MODE.
     * @param plugin   - Plug-in containing commands and is listening events.
     */
    public CSETHandlingTree(CSETHandlingPlugin plugin, int treeMode) {
        this.plugin = plugin;
        this.mode = treeMode;

        // Chooses the root node for the mode. The boolean given to CSETTreeModel is false only for
        // the library tree.
        switch (treeMode) {
            case SITES_MODE:
                model = new CSETTreeModel(new SiteRootNode(), true);
                break;
            case EDITING_MODE:
            case SELECTION_MODE:
                model = new CSETTreeModel(new ModelRootNode(), true);
                // SELECTION_MODE shares the model root with EDITING_MODE but stays read-only and
                // never gets a drop target.
                isModifiable = treeMode == EDITING_MODE;
                if (isModifiable()) {
                    // Dropping is only supported in EDITING_MODE.
                    setDropTarget(new DropTarget(this, this));
                }
                break;
            case LIBRARY_MODE:
                model = new CSETTreeModel(new LibraryRootNode(), false);
                break;
            default:
                throw new IllegalArgumentException("Wrong mode: " + treeMode);
        }

        // With single selection, getSelectedRow identifies the one selected node that
        // getSelectedNode and the actions work on.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A selection tree does not report its selection to the plug-in as
        // SELECTED_CSET_OR_CONSTRAINT_CHANGED events.
        if (treeMode != SELECTION_MODE) {
            getTreeSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());
        }
        setTreeTableModel(model);

        // Columns 0 to 2 exist in every mode. Column 3, the hyperlink column, is sized only for
        // editing and sites trees further down.
        TableColumnModel columnModel = getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(400);
        columnModel.getColumn(1).setPreferredWidth(70);
        columnModel.getColumn(2).setPreferredWidth(40);

        // With the root hidden, the top-level nodes (sites, libraries or the current model) show
        // as row 0 onward, which reload relies on.
        setRootVisible(false);
        setShowsRootHandles(true);

        setObjectTreeCellRenderer(new ItemTreeCellRenderer());

        //Help-column support.
        HelpColumnSupport valueHelp = new HelpColumnSupport();
        // One HelpColumnSupport object both renders URL cells and receives mouse events on this
        // tree.
        setDefaultRenderer(URL.class, valueHelp);
        addMouseListener(valueHelp);

        // Key bindings, the popup menu and the drag source are installed only in trees other than
        // SELECTION_MODE.
        if (treeMode != SELECTION_MODE) {

            // This is done for listening selection changes.
            getSelectionModel().addListSelectionListener(this);

            // Each action's own accelerator key is bound to a name. The names must match the
            // ActionMap entries below, or the keystroke does nothing.
            InputMap buttonMap = getInputMap();
            buttonMap.put((KeyStroke) plugin.getCutAction().getValue(Action.ACCELERATOR_KEY),
                    "cut");
            buttonMap.put((KeyStroke) plugin.getCopyAction().getValue(Action.ACCELERATOR_KEY),
                    "copy");
            buttonMap.put((KeyStroke) plugin.getPasteAction().getValue(Action.ACCELERATOR_KEY),
                    "paste");
            buttonMap.put(
                    (KeyStroke) plugin.getDeleteItemAction().getValue(Action.ACCELERATOR_KEY),
                    "delete");
            buttonMap.put((KeyStroke) plugin.getCreateNestedCSETAction().getValue(
                    Action.ACCELERATOR_KEY), "new");
            buttonMap.put((KeyStroke) plugin.getMoveUpInTreeAction().getValue(
                    Action.ACCELERATOR_KEY), "move up");
            buttonMap.put((KeyStroke) plugin.getMoveDownInTreeAction().getValue(
                    Action.ACCELERATOR_KEY), "move down");
            buttonMap.put((KeyStroke) plugin.getSearchRSMAction().getValue(
                    Action.ACCELERATOR_KEY), "search rsm");

            // All of these are the plug-in's shared action instances. Pressing a key here runs the
            // same action object as the popup menu entry.
            ActionMap actionMap = getActionMap();
            actionMap.put("cut", plugin.getCutAction());
            actionMap.put("copy", plugin.getCopyAction());
            actionMap.put("paste", plugin.getPasteAction());
            actionMap.put("delete", plugin.getDeleteItemAction());
            actionMap.put("new", plugin.getCreateNestedCSETAction());
            actionMap.put("move up", plugin.getMoveUpInTreeAction());
            actionMap.put("move down", plugin.getMoveDownInTreeAction());
            actionMap.put("search rsm", plugin.getSearchRSMAction());

            addMouseListener(new TreePopupListener());
            createPopupMenu();
            // Drags may copy or move. The gesture calls dragGestureRecognized, and this tree also
            // receives the drag source callbacks.
            dragSource = new DragSource();
            dragSource.createDefaultDragGestureRecognizer(this,
                    DnDConstants.ACTION_COPY_OR_MOVE, this);

        }

        // Editing and sites trees get the hyperlink header and renderer. Column 3 is pinned to 20
        // pixels wide by setting equal minimum and maximum widths.
        if (treeMode == EDITING_MODE || treeMode == SITES_MODE) {
            setTableHeader(new HyperlinkTableHeaderRenderer(this));

            setDefaultRenderer(Hyperlink.class, new HyperlinkCellRenderer());
            getColumnModel().getColumn(3).setMaxWidth(20);
            getColumnModel().getColumn(3).setMinWidth(20);
        }
    }

    /**
     * Extracts ruleset hierarcy from CSET viewers.
     *
     * @param rulesets   rulesets in this set
     * @param rules      rules in this set
     */
    public void getRulesetAndRules(Collection<ConstraintModel> rulesets, Collection<Constraint> rules) {
        // Fills the given collections with the user objects of type Constraint and of type
        // ConstraintModel found under the root. Passing null for either collection skips that
        // pass, and nothing is added when there is no root.
        final IObjectTreeTableNode root = getRoot();
        if (root != null) {
            if (rules != null) {
                getUserObjects(root, rules, true, Constraint.class);
            }
            if (rulesets != null) {
                getUserObjects(root, rulesets, false, ConstraintModel.class);
            }
        }
    }

    /**
     * Creates popup-menu for this
     */
    private JPopupMenu createPopupMenu() {
        // Fills the shared popup field once, from the constructor, which ignores the return value.
        // A non-modifiable tree still lists copy, paste, cut and delete. Only the create-nested
        // entry depends on isModifiable.
        popup.setInvoker(this);
        final boolean canPasteAndDelete = isModifiable();
        if (canPasteAndDelete) {
            popup.add(plugin.getCreateNestedCSETAction());
            popup.addSeparator();
        }
        popup.add(plugin.getCopyAction());
        popup.add(plugin.getPasteAction());
        popup.add(plugin.getCutAction());
        popup.add(plugin.getDeleteItemAction());
        popup.addSeparator();
        popup.add(plugin.getMoveUpInTreeAction());
        popup.add(plugin.getMoveDownInTreeAction());
        popup.addSeparator();
        popup.add(plugin.getSearchRSMAction());

        // The hyperlink submenu appears only in editing and sites trees, the same trees that get
        // the hyperlink column.
        if (isModifiable || mode == SITES_MODE) {
            popup.addSeparator();
            popup.add(new EditingViewHyperlinkMenu());
        }
        return popup;
    }

    /**
     * Reloads the tree model.
     */
    public void reload() {
        // Rebuilds the nodes, then expands row 0. Since the root is hidden, row 0 is the first
        // top-level node, for example the current model in an editing tree.
        updateTable();
        expandRow(0);
    }

    /**
     * Removes current node from model. If node is model-entity, entites is also deleted.
     */
    public Object removeCurrentNode() {
        // Returns the user object of the removed node, or null when nothing is selected. For an
        // entity node, the entities it holds through KeepsGate are deleted first. deleteUserObject
        // then deletes the node's own entity and refreshes the table.
        Object selection = null;
        final CSETTreeNode node = getSelectedNode();
        if (node != null) {
            selection = node.getUserObject();
            if (node instanceof EntityNode) {
                Entity entity = (Entity) node.getUserObject();
                deleteEntityRecursively(entity);
            }
            node.deleteUserObject();
        }
        return selection;
    }

    /**
     * Post-order deletion. Each child's own gated entities are deleted before the child itself, so
     * for A keeping B keeping C, C is deleted before B. The starting entity is not deleted here.
     */
    private void deleteEntityRecursively(Entity entity) {
        for (Entity child : (SortedSet<Entity>) (SortedSet) entity.getRelated(KeepsGate.class)) {
            deleteEntityRecursively(child);
            child.delete();
        }
    }

    /**
     * Moves the selected node up or down in the tree.
     *
     * @param up if <code>true</code> moves up, down otherwise.
     */
    public void move(boolean up) {
        // Nothing happens when no node is selected or its parent is not a CSETTreeNode. Moving
        // past either end is refused by moveChild.
        final CSETTreeNode node = getSelectedNode();
        if (node != null) {
            final TreeTableNode parent = node.getParent();
            if (parent instanceof CSETTreeNode) {
                final CSETTreeNode parentNode = (CSETTreeNode) parent;
                if (parentNode != null) {
                    parentNode.moveChild(node, up);
                    // moveChild rebuilds and collapses the tree, and the table's update that
                    // clears the selection comes later on the event queue; after it, the moved
                    // node is found again by its user object, its ruleset expanded and it reselected.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            selectAndScrollToUserObject(node.getUserObject());
                        }
                    });
                }
            }
        }
    }

    public void moveNodeUnderSelected(ConstraintControlInterface control) {
        // Casts the selected node to EntityNode, so the caller must make sure the selection is an
        // entity node. drop relies on canAcceptDrop having already selected the row under the
        // cursor.
        final EntityNode node = (EntityNode) getSelectedNode();
        if (node != null) {
            node.insertUnder(control);
        }
    }

    /**
     * Clears this tree
     */
    public void clearTree() {
        // Only editing trees are cleared. A selection tree keeps its content even though both show
        // the same model root.
        if (isModifiable) {
            final CSETTreeModel treeModel = (CSETTreeModel) getTreeTableModel();
            treeModel.clear();
        }
    }

    /**
     * @return Plug-in that initiated this instance.
     */
    public PlugInInterface getPlugin() {
        return plugin;
    }

    /**
     * Returns the model where the selection belongs to. If selection is this constraint model
     * itself, then it is returned.
     *
     * @return Model containing selection.
     */
    public ConstraintModel getSelectedModel() {
        // Expects an EntityNode to be selected. For a constraint this gives its model, and for a
        // model node the model itself.
        EntityNode node = (EntityNode) getSelectedNode();
        return node.getConstraintModel();
    }

    /**
     * Returns the selected node.
     *
     * @return Selected node or null if nothing selected.
     */
    public CSETTreeNode getSelectedNode() {
        // Column 0 holds the tree node itself, not a display value, so the cast to CSETTreeNode
        // gives the node at the selected row.
        final int selectedRow = getSelectedRow();
        CSETTreeNode node = null;
        if (selectedRow >= 0) {
            node = (CSETTreeNode) getValueAt(selectedRow, 0);
        }
        return node;
    }

    /**
     * Selects the node whose user object is the given source. If no such node exists, the
     * selection is not changed.
     *
     * @param source Source that is used to determine which node to select.
     */
    public void setSelected(ConstraintControlInterface source) {
        // Select the node from table.
        Enumeration enu = getRoot().depthFirstEnumeration();

        // Walks every node depth first without stopping. If several nodes hold the same source,
        // the last one visited ends up selected.
        while (enu.hasMoreElements()) {
            TreeNode enuNode = (TreeNode) enu.nextElement();
            if (enuNode instanceof AbstractMutableTreeTableNode) {
                AbstractMutableTreeTableNode tableNode = (AbstractMutableTreeTableNode) enuNode;
                // Matching is by identity, not equals, so an equal but distinct object is not
                // selected.
                if (tableNode.getUserObject() == source) {

                    TreeTableNode[] path = ((IObjectTreeTableModel) getTreeTableModel()).getPathToRoot(tableNode);
                    // The row comes from the node's full path to the root, so it depends on that
                    // path being expanded and shown.
                    final int index = getRowForPath(new TreePath(path));
                    getSelectionModel().setSelectionInterval(index, index);
                }
            }
        }
    }

    /**
     * Updates the table contents.
     */
    public void updateTable() {
        // Reapplies the accept-all filter to the root of the model field, which refreshes the rows
        // from the node classes' current children.
        final IObjectTreeTableNode rootNode = (IObjectTreeTableNode) model.getRoot();
        rootNode.applyFilter(IObjectTreeTableNode.ACCEPT_ALL_FILTER, model);
        // Library nodes are expanded after each refresh so their constraints are visible without
        // the user opening them.
        if (mode == LIBRARY_MODE) {
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                expandPath(new TreePath(new Object[] {rootNode, rootNode.getChildAt(i)}));
            }
        }
    }

    /**
     * Gets currently selected object.
     *
     * @return selected object.
     */
    public Object getSelection() {
        Object selection = null;
        final IObjectTreeTableNode node = getSelectedNode();
        if (node != null) {
            selection = node.getUserObject();
        }
        return selection;
    }

    /**
     * Tests if this tree contains <code>ConstraintSite</code>s and site selected.
     *
     * @return true if site selected.
     */
    public boolean isSiteNodeSelected() {
        // True only when the selected node is a SiteNode, which exists only in a SITES_MODE tree.
        final Object selObj = getSelectedNode();
        return selObj instanceof SiteNode;
    }

    /**
     * Gets the site of the selected node, either the selected node itself or its nearest
     * ancestor that is a site.
     *
     * @return Selected site, or null if nothing is selected or no site is found.
     */
    public CSETSite getSelectedSite() {
        // Checks the selected node first, then each ancestor up to the root. In a sites tree, a
        // selected rule therefore resolves to the site of the model above it.
        CSETTreeNode node = getSelectedNode();
        if (node != null) {
            if (node.getUserObject() instanceof CSETSite) {
                return (CSETSite) node.getUserObject();
            }
            TreeTableNode parent = node.getParent();
            while (parent != null) {
                if (parent.getUserObject() instanceof CSETSite) {
                    return (CSETSite) parent.getUserObject();
                }
                parent = parent.getParent();
            }
        }
        return null;
    }

    public void reactToPluginEvent(PluginStateChangedEvent e) {

        // A change of the current CSET only needs a repaint. Loaded CSETs rebuild the table, but
        // only in editing and sites trees, since library and selection trees list other content.
        if (e instanceof CSETHandlingPluginStateChangedEvent) {
            final CSETHandlingPluginStateChangedEvent evt = (CSETHandlingPluginStateChangedEvent) e;
            if (evt.getType() == CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED) {
                if (!(evt.getSource() instanceof InfoPanel)) {
                    repaint();
                } else {
                    repaint();
                }
            } else {
                final boolean caseSelected = (mode == EDITING_MODE || mode == SITES_MODE)
                        && evt.getType() == CSETHandlingPluginEventEnumeration.CSETS_LOADED;
                if (caseSelected) {
                    updateTable();
                }
            }
        }

        // A model revert refreshes this tree only when the event comes from CSETHandlingPlugin.
        if (e instanceof ModelHandlingPluginStateChangedEvent) {
            final ModelHandlingPluginStateChangedEvent mhEvent = (ModelHandlingPluginStateChangedEvent) e;
            if (e.getPlugin() instanceof CSETHandlingPlugin) {
                if (mhEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_REVERTED) {
                    updateTable();
                }
            }
        }

        // A MODEL_SET from CSMModelFactoryPlugin matters only to editing trees. A null model
        // empties the tree, and any other model is reloaded and its first row expanded.
        if (e instanceof ModelFactoryStateChangedEvent && e.getPlugin() instanceof CSMModelFactoryPlugin) {
            final ModelFactoryStateChangedEvent factoryEvent = (ModelFactoryStateChangedEvent) e;
            if (factoryEvent.getType() == ModelFactoryStateEventTypes.MODEL_SET && isModifiable) {

                if ((ConstraintModel) factoryEvent.getModel() == null) {
                    clearTree();
                } else {
                    reload();
                }
            }
        }
        // Every event, even an ignored one, ends with a repaint.
        repaint();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    /**
     * Reads the transferable during a drag, not only at drop time, by calling the context's
     * non-public getTransferable reflectively. On any reflective failure the stack trace is
     * printed and null is returned.
     */
    private Transferable getTransferableFrom(DropTargetEvent dte) {
        DropTargetContext context = dte.getDropTargetContext();
        Transferable transferable = null;
        try {
            // The Method is looked up and made accessible only once. Later calls reuse
            // getTransferableMethod.
            if (getTransferableMethod == null) {
                getTransferableMethod = DropTargetContext.class.getDeclaredMethod("getTransferable");
                getTransferableMethod.setAccessible(true);
            }
            transferable = (Transferable) getTransferableMethod.invoke(context);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return transferable;
    }

    /**
     * Checks if node under investigation contains seekable node in path to root
     */
    private boolean isInPathToRoot(IObjectTreeTableNode pathContainer,
                                   IObjectTreeTableNode seekable) {
        // Compares by identity along the full path from the root to pathContainer, including
        // pathContainer itself. For example, dragging a constraint onto one of its own gated
        // children finds the constraint on that child's path.
        TreeTableNode[] path = model.getPathToRoot(pathContainer);
        boolean contains = false;
        for (int j = 0; !contains && j < path.length; j++) {
            if (seekable == path[j]) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Decides whether the dragged data may land here. As a side effect, in a modifiable tree it
     * selects the row under the cursor, which gives drag feedback and is the row that a later drop
     * inserts under.
     */
    private boolean canAcceptDrop(DropTargetEvent dtde) {
        boolean retVal = false;
        IObjectTreeTableNode transferNode = null;
        Object transferObject = null;
        try {
            Object transferData = getTransferableFrom(dtde).getTransferData(
                    ObjectTransferableWrapper.ENTITY_FLAVOR);
            if (transferData instanceof IObjectTreeTableNode) {
                transferNode = (IObjectTreeTableNode) transferData;
            }
            transferObject = transferNode != null ? transferNode.getUserObject() : null;
        } catch (UnsupportedFlavorException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        // The transfer data must be a tree node with a user object. Data of any other kind, or a
        // flavor failure, rejects the drop.
        if (transferObject == null) {
            retVal = false;
        } else if (isModifiable && getRowCount() == 0) {
            retVal = transferObject instanceof ConstraintModel;
        } else {
            Object targetObject = null;
            Point targetPoint = null;
            // Only drag and drop events carry a location. Other event types end in a thrown error.
            if (dtde instanceof DropTargetDragEvent) {
                targetPoint = ((DropTargetDragEvent) dtde).getLocation();
            } else if (dtde instanceof DropTargetDropEvent) {
                targetPoint = ((DropTargetDropEvent) dtde).getLocation();
            } else {
                throw new UnsupportedClassVersionError("Unsupported event " + dtde);
            }

            TreePath path = getPathForLocation(targetPoint.x, targetPoint.y);
            targetObject = path != null ? path.getLastPathComponent() : null;
            // The target must be an entity node of a modifiable tree. Other targets are rejected
            // but the selection is left unchanged.
            if (isModifiable && targetObject instanceof EntityNode) {
                int droppedAtRow = rowAtPoint(targetPoint);
                getSelectionModel().setSelectionInterval(droppedAtRow, droppedAtRow);
                // Rejects dropping a node onto itself, dropping anything that is not a
                // ConstraintControlInterface, and dropping a node onto one of its own descendants,
                // which would create a cycle.
                if (targetObject != transferNode && transferObject instanceof ConstraintControlInterface && !isInPathToRoot((IObjectTreeTableNode) targetObject, transferNode)) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    public void dragOver(DropTargetDragEvent dtde) {
        // Re-evaluated on every drag-over, so acceptance follows the row under the cursor.
        if (canAcceptDrop(dtde)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        // The check does not depend on the user's chosen action, so a change of action gives the
        // same verdict as dragOver.
        if (canAcceptDrop(dtde)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * Runs canAcceptDrop again, which also selects the target row before the node is inserted
     * under it.
     */
    public void drop(DropTargetDropEvent dtde) {
        if (canAcceptDrop(dtde)) {
            try {
                final Point targetPoint = dtde.getLocation();
                // The target row comes from the drop point, the same point canAcceptDrop just
                // selected.
                int droppedAtRow = rowAtPoint(targetPoint);
                final Transferable transferable = dtde.getTransferable();
                Object transferData = transferable.getTransferData(ObjectTransferableWrapper.ENTITY_FLAVOR);
                IObjectTreeTableNode transferNode = (IObjectTreeTableNode) transferData;
                if (transferNode != null && transferNode.getUserObject() instanceof ConstraintControlInterface) {
                    ConstraintControlInterface control = (ConstraintControlInterface) transferNode.getUserObject();

                    // Column 0 holds the tree node, so this gives the node under the drop point.
                    CSETTreeNode droppedNode = (CSETTreeNode) getValueAt(droppedAtRow, 0);

                    // A drop is accepted and completed only when the node under the cursor is an
                    // entity node. Otherwise the drop is left neither accepted nor rejected.
                    if (droppedNode instanceof EntityNode) {

                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        final int userAction = dtde.getDropAction();

                        // A copy, or a move whose transferable offers ENTITY_MOVE_FLAVOR, goes
                        // through the paste action. Any other move reparents the dragged control
                        // under the selected node.
                        if ((userAction == DnDConstants.ACTION_COPY)
                                || (userAction == DnDConstants.ACTION_MOVE
                                && dtde.getTransferable().isDataFlavorSupported(ObjectTransferableWrapper.ENTITY_MOVE_FLAVOR))) {
                            /*
                             *  A copy, or a move whose transferable supports the move flavor,
                             *  is treated as a paste.
                             */
                            CSETHandlingPlugin.getInstance().getPasteAction().pasteCopied(control);

                        } else {
                            /*--------------------------------
                             * Now we are really moving nodes.
                             *--------------------------------
                             */
                            moveNodeUnderSelected(control);
                        }
                        /*
                         *  To inform other trees and views that model is modified.
                         */
                        CSETHandlingPlugin.getInstance().setModelModified(false);
                        // The event carries the dropped control as its subject and this tree as
                        // its source, so listeners can tell where the change began.
                        plugin.firePlugInStateChangedEvent(new CSETHandlingPluginStateChangedEvent(
                                this, plugin, control, CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED));
                        // Reports success only after the model has been changed and the event
                        // fired.
                        dtde.dropComplete(true);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            }
        } else {
            // Drops that fail the check are rejected outright.
            dtde.rejectDrop();
        }
    }

    /**
     * The drag source callbacks are required by DragSourceListener but take no action here.
     */
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    public void dragGestureRecognized(DragGestureEvent event) {
        // The drag starts from the row under the press point, not from the current selection.
        int selectedRow = rowAtPoint(event.getDragOrigin());
        Object selObj = null;
        if (selectedRow >= 0) {
            selObj = getValueAt(selectedRow, 0);
        }
        // A press outside any row starts no drag.
        if (selObj == null) {
            return;
        }

        final ObjectTransferableWrapperStateEnumeration state;

        // The wrapper state depends on the tree being dragged from: an editing tree gives
        // CUT_AND_PASTED_ONCE_OR_COPIED, and any other tree gives CUT_BUT_NOT_PASTED.
        if (isModifiable()) {
            state = ObjectTransferableWrapperStateEnumeration.CUT_AND_PASTED_ONCE_OR_COPIED;
        } else {
            state = ObjectTransferableWrapperStateEnumeration.CUT_BUT_NOT_PASTED;
        }
        // The tree node itself is wrapped. canAcceptDrop and drop read it back through
        // ENTITY_FLAVOR as an IObjectTreeTableNode.
        final ObjectTransferableWrapper ctw = new ObjectTransferableWrapper(selObj, state);
        // No drag cursor is given, and this tree receives the drag source callbacks.
        dragSource.startDrag(event,
                null,
                ctw, this);
    }

    /**
     * Sends SELECTED_CSET_OR_CONSTRAINT_CHANGED to the plug-in when the selected user object
     * changes.
     */
    private final class TreeSelectionHandler implements TreeSelectionListener {

        // User object of the last reported selection.
        Object last = null;

        /**
         * Compares user objects by identity, so reselecting the same object, as move does after a
         * rebuild, fires nothing. Clearing the selection reports null once.
         */
        public void valueChanged(TreeSelectionEvent e) {
            if (plugin != null) {
                TreePath path = e.getNewLeadSelectionPath();
                Object currentObj = path != null ? ((CSETTreeNode) path.getLastPathComponent()).getUserObject() : null;
                if (currentObj != last) {
                    last = currentObj;
                    CSETHandlingPluginStateChangedEvent stateEvent = new CSETHandlingPluginStateChangedEvent(
                            CSETHandlingTree.this, plugin, currentObj, CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED);
                    plugin.firePlugInStateChangedEvent(stateEvent);
                }
            }
        }
    }

    /**
     * Node for a constraint model, a constraint or a gated entity. Its children are kept in index
     * order, and their indexes are renumbered 1 to n whenever they are sorted.
     */
    private final class EntityNode extends CSETTreeNode {

        private EntityNode(ConstraintControlInterface entity) {
            super(entity);
        }

        @Override
        protected Comparator getComparator() {
            // Children are ordered by INDEX_COMPARATOR, and moveChild relies on the position of
            // each child matching its index.
            return INDEX_COMPARATOR;
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new EntityNode((ConstraintControlInterface) object);
        }

        @Override
        protected Object[] sortChildren(Collection content) {
            // After sorting, each child's index is rewritten to its position plus one. Gaps and
            // duplicates are removed: indexes 2, 5, 5 become 1, 2, 3.
            final Object[] items = super.sortChildren(content);
            for (int i = 0; i < items.length; i++) {
                Entity enty = (Entity) items[i];
                enty.getIndex().setValue(i + 1, true);
            }
            return items;
        }

        @Override
        protected Collection getChildren() {
            ArrayList children = new ArrayList();
            // A constraint's children are the entities it holds through KeepsGate. A model's
            // children are its ungated controls. Any other user object has no children.
            if (userObject instanceof Constraint) {
                children.addAll(
                        ((Constraint) userObject).getRelated(KeepsGate.class, Entity.class));

            } else if (userObject instanceof ConstraintModel) {
                Enumeration ungated = ((ConstraintModel) userObject).getEntities(ConstraintControlInterface.class, UNGATED_FILTER, false);
                while (ungated.hasMoreElements()) {
                    children.add(ungated.nextElement());
                }
            }
            return children;
        }

        /**
         * Moves a control under this node. The control is detached from its current gates, then it
         * and everything it gates are added to this node's model. Under a constraint it is also
         * gated by that constraint, and it is numbered to sort last.
         */
        private void insertUnder(ConstraintControlInterface object) {
            ConstraintModel model = findConstraintModel();
            // Refused when there is no model, when the control is that model, or when the control
            // is one of the models enclosing it. That last case would nest a model inside itself.
            if (model != null && object != model && !isInModel(object, model)) {
                detachFromGates(object);
                Entity enty = (Entity) object;
                model.add(enty);
                // Entities gated by the moved control are added recursively, so its whole subtree
                // follows it into the target model.
                addEntitiesToModel(enty.getRelated(KeepsGate.class, Entity.class), model);
                if (userObject instanceof Constraint) {
                    ((Constraint) userObject).relate(KeepsGate.class, enty);
                }
                // One past the model's entity count as returned with false. With a count of 4 the
                // control gets index 5, and the refresh that follows renumbers the siblings
                // without gaps.
                final int newIndex = model.getEntityCount(false) + 1;
                enty.getIndex().setValue(newIndex, true);
                CSETHandlingTree.this.updateTable();
            }
        }

        /**
         * Returns null for any user object that is neither a constraint nor a model, which makes
         * insertUnder do nothing.
         */
        private ConstraintModel findConstraintModel() {
            ConstraintModel model = null;
            if (userObject instanceof Constraint) {
                model = (ConstraintModel) ((Constraint) userObject).getModel();
            } else if (userObject instanceof ConstraintModel) {
                model = (ConstraintModel) userObject;
            }
            return model;
        }

        /**
         * Removes every KeepsGate link read with the false flag. Without this, the control would
         * remain under its old constraint after the move.
         */
        private void detachFromGates(ConstraintControlInterface object) {
            final Item enty = (Item) object;
            final SortedSet gates = enty.getRelated(KeepsGate.class, false);
            if (!gates.isEmpty()) {
                enty.unrelate(KeepsGate.class, gates, false);
            }
        }

        /**
         * Depth-first and unbounded, so it relies on the gate relations containing no cycle. The
         * drop checks forbid dropping a node under its own descendant.
         */
        private void addEntitiesToModel(SortedSet<Entity> entites, ConstraintModel model) {
            for (Entity enty : entites) {
                model.add(enty);
                addEntitiesToModel(enty.getRelated(KeepsGate.class, Entity.class), model);
            }
        }

        /**
         * Walks the chain of enclosing models, starting from target's own model, and stops at null
         * or an SModel. It is true when object is any model on that chain.
         */
        private boolean isInModel(ConstraintControlInterface object,
                                  ConstraintControlInterface target) {
            Model model = ((Entity) target).getModel();
            boolean retVal = object == model;
            if (!retVal && model != null && !(model instanceof SModel)) {
                retVal = isInModel(object, (ConstraintControlInterface) model);
            }
            return retVal;
        }

        /**
         * Unlike findConstraintModel, any user object that is not a constraint is cast to
         * ConstraintModel, so this is meant for model and constraint nodes only.
         */
        private ConstraintModel getConstraintModel() {
            final ConstraintModel model;
            if (userObject instanceof Constraint) {
                model = (ConstraintModel) ((Constraint) userObject).getModel();
            } else {
                model = (ConstraintModel) userObject;
            }
            return model;
        }

    }

    /**
     * A library in the library tree. Its constraints become EntityNode children.
     */
    private final class LibraryNode extends CSETTreeNode {

        private LibraryNode(Library lib) {
            super(lib);
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new EntityNode((ConstraintControlInterface) object);
        }

        @Override
        protected Collection getChildren() {
            // The user object is always the Library given to the constructor, so the cast holds.
            final Library lib = (Library) getUserObject();
            return lib.getConstraints();
        }
    }

    /**
     * Hidden root of LIBRARY_MODE, holding one LibraryNode per library loaded by
     * LoadConstraintLibrariesPlugin.
     */
    private final class LibraryRootNode extends CSETTreeNode {

        private LibraryRootNode() {
            super("libroot");
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new LibraryNode((Library) object);
        }

        @Override
        protected Collection getChildren() {
            return LoadConstraintLibrariesPlugin.getInstance().getLibraries();
        }
    }

    /**
     * Hidden root shared by EDITING_MODE and SELECTION_MODE. It has at most one child, the
     * plug-in's current constraint model.
     */
    private final class ModelRootNode extends CSETTreeNode {

        private ModelRootNode() {
            super("root");
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new EntityNode((ConstraintModel) object);
        }

        @Override
        protected Collection getChildren() {
            // With no current model, the root has no children and the tree shows no rows.
            // canAcceptDrop then accepts only a dropped model.
            Collection models = Collections.emptyList();
            ConstraintModel currentModel = CSETHandlingPlugin.getInstance().getCurrentModel();
            if (currentModel != null) {
                models = new ArrayList(1);
                models.add(currentModel);
            }
            return models;
        }
    }

    /**
     * Hidden root of SITES_MODE, listing the sites known to CSETSitesView.
     */
    private final class SiteRootNode extends CSETTreeNode {

        private SiteRootNode() {
            super("root");
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new SiteNode((CSETSite) object);
        }

        @Override
        protected Collection getChildren() {
            return CSETSitesView.getInstance().getSites();
        }
    }

    /**
     * A site node whose children are the site's constraint sets, each shown as an EntityNode for a
     * model.
     */
    private final class SiteNode extends CSETTreeNode {

        private SiteNode(CSETSite site) {
            super(site);
        }

        @Override
        protected IObjectTreeTableNode create(Object object) {
            return new EntityNode((ConstraintModel) object);
        }

        @Override
        protected Collection getChildren() {
            return ((CSETSite) userObject).getConstraintSets();
        }

    }

    /**
     * Base node of this tree. It adds deletion of the user object and index-based reordering of
     * children, and both refresh the whole table afterwards.
     */
    public abstract class CSETTreeNode extends IObjectTreeTableNode {

        public CSETTreeNode(Object object) {
            super(object);
        }

        /**
         * Only entity user objects are deleted. The table is refreshed in every case so the row
         * disappears.
         */
        private void deleteUserObject() {
            if (userObject instanceof Entity) {
                ((Entity) userObject).delete();
            }
            CSETHandlingTree.this.updateTable();
        }

        /**
         * Swaps the node with its neighbour by exchanging their indexes, then rebuilds. This
         * assumes each child's 1-based index equals its list position plus one, which
         * EntityNode.sortChildren maintains.
         */
        public void moveChild(CSETTreeNode node, boolean up) {
            Entity enty = (Entity) node.getUserObject();
            // Converts the 1-based index to a 0-based position. A node with index 3 is at position
            // 2, and moving it up targets position 1.
            int prev = enty.getIndex().getIntValue() - 1;
            int newIndex = up ? prev - 1 : prev + 1;

            // Refuses to move the first child up or the last child down.
            boolean ok = newIndex >= 0 && newIndex < children.size();
            if (ok) {
                // In the example, the neighbour at position 1 takes index 3 and the moved node
                // takes index 2. The rebuild then sorts them into their new order.
                CSETTreeNode toMove = (CSETTreeNode) children.get(newIndex);
                ((Entity) toMove.getUserObject()).getIndex().setValue(prev + 1, true);
                enty.getIndex().setValue(newIndex + 1, true);
                CSETHandlingTree.this.updateTable();
            }
        }
    }

    /**
     * Shows the shared popup at the mouse point and records this tree as the plug-in's selected
     * tree on each click.
     */
    private final class TreePopupListener extends PopupMenuListener {

        @Override
        public void showPopup(MouseEvent e) {
            popup.show(CSETHandlingTree.this, e.getX(), e.getY());
        }

        public void mouseClicked(MouseEvent e) {
            final CSETHandlingPlugin sPlugin = CSETHandlingTree.this.plugin;
            // Lets the plug-in know which tree a later action should act on.
            sPlugin.setSelectedTree(CSETHandlingTree.this);
        }
    }

    /**
     * Hyperlink submenu for the selected entity. It is added only to editing and sites trees.
     */
    private final class EditingViewHyperlinkMenu extends AbstractHyperlinkMenu {

        private static final long serialVersionUID = 1L;

        private EditingViewHyperlinkMenu() {
            // Passes whether this is the editing tree, the only modifiable one.
            super(CSETHandlingTree.this.mode == EDITING_MODE);
        }

        @Override
        protected boolean isValidSelection() {
            return getSelectedItems().size() > 0;
        }

        @Override
        protected Collection<Item> getSelectedItems() {
            // Single selection means at most one row, so at most one item. Rows that are not
            // entity nodes, or whose user object is not an Entity, add nothing.
            Collection items = new Vector();
            final int[] rows = CSETHandlingTree.this.getSelectedRows();
            for (int row : rows) {
                final Object selected = CSETHandlingTree.this.getValueAt(row, 0);
                if (selected instanceof EntityNode) {
                    final Object selObj = ((EntityNode) selected).getUserObject();
                    if (selObj instanceof Entity) {
                        items.add((Entity) selObj);
                    }
                }
            }
            return items;
        }

        @Override
        protected Collection<HyperlinkFilter<Item>> getSelectedFilters() {
            return fixedFilterList;
        }

        @Override
        protected <T extends Model> ModelHandlingPlugin<T> getModelHandlingPlugin() {
            return (ModelHandlingPlugin<T>) CSETHandlingTree.this.plugin;
        }
    }

    /**
     * Table header for editing and sites trees. It draws column 3 with the hyperlink icon and
     * shows a tooltip there.
     */
    private final class HyperlinkTableHeaderRenderer extends JXTableHeader {

        private static final long serialVersionUID = 1L;

        // The icon of the hyperlink view; the view itself needs the checker's model plug-in.
        private final Icon HYPERLINK_ICON =
            Icons.getIcon(HyperlinkPlugin.getInstance().getString("HyperlinkPlugin.SMALL_ICON"));

        private HyperlinkTableHeaderRenderer(IObjectTreeTable table) {
            super(table.getColumnModel());

            setTable(table);
            // Keeps every column at its model position, so column 3 stays the hyperlink column for
            // the header renderers and the tooltip check.
            setReorderingAllowed(false);

            /*
             *  Add table headers.
             */
            TableColumnModel columnModel = getColumnModel();
            // Columns 0 to 2 get header renderers without an icon. Only column 3 shows
            // HYPERLINK_ICON.
            columnModel.getColumn(0).setHeaderRenderer(new IconHeaderRenderer(this, null));
            columnModel.getColumn(1).setHeaderRenderer(new IconHeaderRenderer(this, null));
            columnModel.getColumn(2).setHeaderRenderer(new IconHeaderRenderer(this, null));
            columnModel.getColumn(3).setHeaderRenderer(
                    new IconHeaderRenderer(this, HYPERLINK_ICON));
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            String tooltip = null;
            // getColumnIndexAtX returns -1 past the last column, which falls through to no
            // tooltip.
            final int column = columnModel.getColumnIndexAtX(e.getPoint().x);
            if (column == 3) {
                tooltip = CSETHandlingTree.this.plugin.getString("CSETTreeModel.HyperlinkColumn.TOOLTIP");
            }
            return tooltip;
        }
    }
}
