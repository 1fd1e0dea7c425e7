/*
 * Shows a dialog in which the user picks entity classes from a one-column tree table. Optional
 * top-level rows come first: an "any" entity class, a type class and a containers group. One
 * branch per building industry domain follows, with that domain's classes as leaves. The scroll
 * pane, tree table and model are built lazily on first access, and the root node builds its
 * children from the flags passed to the constructor. The three getters turn the selected rows into
 * one class, a set of domains, or a sorted class array. A type-ahead key listener jumps to and
 * cycles through classes whose localized name starts with the pressed key.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.TipManager;
import com.renlerex.saf.core.ui.SafTreeTable;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableNode;

@ExtensionInterface
public class ClassSelectionDialog extends OkCancelDialog
{
    /**
     * Kept as passed, not copied, and read by RootNode when the tree children are built; it must
     * not be null because its length is read.
     */
    private final BuildingIndustryDomains domains[];
    /**
     * Created on first call of getTreeTable; use that getter rather than this field, since the
     * field is null until then.
     */
    private SafTreeTable treeTable = null;
    private ClassTreeTableModel treeTableModel = null;
    private JScrollPane treeTableScrollPane = null;
    /**
     * Chooses between single and multiple interval selection in getTreeTable.
     */
    private final boolean multiSelect;
    private final boolean includeAny;
    private final boolean includeType;
    /**
     * None hides the containers row; All_Containers lists every container class, and any other
     * value lists only the classifiable ones.
     */
    private final ContainerOption containerOption;

    private static final long serialVersionUID = 1L;

    /**
     * Static because it is evaluated as the super constructor argument, before any field of this
     * instance is set.
     */
    private static String getTitle(boolean isMultiSelect)
    {
        return ProductModelHandlingPlugin.getInstance().getResources()
            .getString(isMultiSelect ? "ClassSelectionDialog.MULTI_TITLE" :
                "ClassSelectionDialog.SINGLE_TITLE");
    }

    /**
     * Creates a new class selection dialog.
     * 
     * @param isMultiSelect <code>true</code> if multi selection is enabled.
     */
    public ClassSelectionDialog(boolean isMultiSelect)
    {
        // Defaults to all domains, with the "any" row, no containers row and no type row.
        this(BuildingIndustryDomains.getAllDomains(), isMultiSelect, true, ContainerOption.None,
            false);
    }

    public ClassSelectionDialog(boolean isMultiSelect, boolean includeAny)
    {
        this(BuildingIndustryDomains.getAllDomains(), isMultiSelect, includeAny,
            ContainerOption.None, false);
    }

    /**
     * Creates a new class selection dialog.
     * 
     * @param buildingIndustryDomain The building industry domain which should be listed in the
     *            dialog.
     * @param isMultiSelect <code>true</code> if multi selection is enabled.
     */
    public ClassSelectionDialog(BuildingIndustryDomains buildingIndustryDomain,
        boolean isMultiSelect)
    {
        // Wraps the single domain in a one-element array, so the tree shows exactly one domain
        // branch.
        this(new BuildingIndustryDomains[] { buildingIndustryDomain }, isMultiSelect, true,
            ContainerOption.None, false);
    }

    /**
     * Creates a new class selection dialog.
     * 
     * @param domains The building industry domains which should be listed in the dialog.
     * @param isMultiSelect <code>true</code> if multi selection is enabled.
     */
    public ClassSelectionDialog(BuildingIndustryDomains[] domains, boolean isMultiSelect)
    {
        this(domains, isMultiSelect, true, ContainerOption.None, false);
    }

    /**
     * Creates a new class selection dialog.
     * 
     * @param domains The building industry domains which should be listed in the dialog.
     * @param isMultiSelect <code>true</code> if multi selection is enabled.
     * @param includeAny if <code>true</code> include Any selection to the root.
     */
    public ClassSelectionDialog(
        BuildingIndustryDomains[] domains,
        boolean isMultiSelect,
        boolean includeAny)
    {
        this(domains, isMultiSelect, includeAny, ContainerOption.None, false);
    }

    /**
     * Creates a new class selection dialog.
     * 
     * @param domains The building industry domains which should be listed in the dialog.
     * @param isMultiSelect <code>true</code> if multi selection is enabled.
     * @param includeAny if <code>true</code> include Any selection to the root.
     * @param containerOption container selection option.
     * @param includeType <code>true</code> if type option is enabled. false otherwise.
     */
    public ClassSelectionDialog(
        BuildingIndustryDomains[] domains,
        boolean isMultiSelect,
        boolean includeAny,
        ClassSelectionDialog.ContainerOption containerOption,
        boolean includeType)
    {
        // The fields must be assigned before initialize() and getTreeTable(), because the
        // selection mode and the root's children are derived from multiSelect, includeAny,
        // includeType, containerOption and domains.
        super(getTitle(isMultiSelect));
        this.domains = domains;
        this.multiSelect = isMultiSelect;
        this.includeAny = includeAny;
        this.containerOption = containerOption;
        this.includeType = includeType;
        this.initialize();
        this.setFocusComponent(this.getTreeTable());
        // Fixed initial size in pixels: 240 wide and 320 high.
        this.setSize(240, 320);
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // Runs once, when the window is first opened, to show the next tip callout
                // anchored to this dialog.
                TipManager.showNextCallout(ClassSelectionDialog.this, true);
            }
        });
    }

    /**
     * Returns the selected class.
     * 
     * @return The selected class, or <code>null</code> if no element is selected.
     */
    public Class<?> getSelected()
    {
        // Scans the selected rows top to bottom. The first type leaf or class leaf ends the scan.
        // A domain row returns its first domain class at once, or is skipped if the domain has
        // none. A containers row only records its first child class and keeps scanning, so a later
        // leaf replaces it. For example, rows [containers, class leaf X] yield X.
        Class result = null;
        int[] selected = this.getTreeTable().getSelectedRows();
        for (int i = 0; i < selected.length; i++)
        {
            // Column 0 holds the tree node itself, so the cell value can be cast to the node type.
            IObjectTreeTableNode node = (IObjectTreeTableNode)this.getTreeTable().getValueAt(selected[i], 0);
            if (node instanceof TypeLeafNode)
            {
                TypeLeafNode leafNode = (TypeLeafNode)node;
                result = (Class)leafNode.getUserObject();
                break;
            }
            else if (node instanceof ClassLeafNode)
            {
                ClassLeafNode leafNode = (ClassLeafNode)node;
                result = (Class)leafNode.getUserObject();
                break;
            }
            else if (node instanceof DomainNode)
            {
                DomainNode domainNode = (DomainNode)node;
                BuildingIndustryDomains domain =
                    (BuildingIndustryDomains)domainNode.getUserObject();
                Class domainClasses[] = domain.getDomainClasses();
                if (domainClasses.length > 0)
                    return domainClasses[0];
            }
            else if (node instanceof ContainersNode)
            {
                TreeTableNode first = ((ContainersNode)node).getChildAt(0);
                if ((first instanceof ClassLeafNode))
                {
                    result = (Class)((ClassLeafNode)first).getUserObject();
                }
            }
        }
        return result;
    }

    /**
     * Returns domains of selected classes.
     * 
     * @return The selected domains.
     */
    public BuildingIndustryDomains[] getSelectedDomains()
    {
        // The HashSet removes duplicates, so a domain row plus one of its leaves adds that domain
        // once. The order of the returned array is not defined.
        Set result = new HashSet();
        int[] selectedRows = this.getTreeTable().getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
        {
            IObjectTreeTableNode selectedNode = (IObjectTreeTableNode)this.getTreeTable().getValueAt(selectedRows[i], 0);
            if (selectedNode instanceof DomainNode)
            {
                result.add((BuildingIndustryDomains)((DomainNode)selectedNode).getUserObject());
            }
            else if (selectedNode instanceof ClassLeafNode)
            {
                // Only leaves directly under a domain branch count. The root-level "any" leaf and
                // leaves under the containers row have other parents and add nothing.
                TreeTableNode parent = ((ClassLeafNode)selectedNode).getParent();
                if (parent instanceof DomainNode)
                {
                    result.add((BuildingIndustryDomains)((DomainNode)parent).getUserObject());
                }
            }
        }
        return (BuildingIndustryDomains[])result.toArray(new BuildingIndustryDomains[result.size()]);
    }

    /**
     * Returns the selected classes.
     * 
     * @return The selected classes, sorted by class name.
     */
    public Class<? extends Entity>[] getSelectedClasses()
    {
        // Collects the union of selected class leaves, every class of each selected domain row,
        // and the children of a selected containers row. Type leaves are ignored. The Set keeps
        // each class once even if a class is both picked as a leaf and covered by its domain row.
        Set result = new HashSet();
        int[] selectedRows = this.getTreeTable().getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
        {
            IObjectTreeTableNode selectedNode = (IObjectTreeTableNode)this.getTreeTable().getValueAt(selectedRows[i], 0);
            if (selectedNode instanceof ClassLeafNode)
            {
                ClassLeafNode classNode = (ClassLeafNode)selectedNode;
                result.add((Class)classNode.getUserObject());
            }
            else if (selectedNode instanceof DomainNode)
            {
                DomainNode domainNode = (DomainNode)selectedNode;
                BuildingIndustryDomains domain =
                    (BuildingIndustryDomains)domainNode.getUserObject();
                Class[] domainClasses = domain.getDomainClasses();
                for (int j = 0; j < domainClasses.length; j++)
                    result.add(domainClasses[j]);
            }
            else if (selectedNode instanceof ContainersNode)
            {
                ContainersNode containersNode = (ContainersNode)selectedNode;
                // The containers row's getChildren returns the raw container classes, so the
                // instanceof check accepts each of them.
                for (Object containerClass : containersNode.getChildren())
                {
                    if (containerClass instanceof Class)
                    {
                        result.add((Class)containerClass);
                    }
                }
            }
        }
        Class[] classes = (Class[])result.toArray(new Class[result.size()]);
        // The sort replaces the Set's undefined order with the order of SEntity's class name
        // comparator.
        Arrays.sort(classes, SEntity.getClassNameComparor());
        return classes;
    }

    @Override
    protected JComponent getCustomComponent()
    {
        // The dialog body is the scroll pane that wraps the tree table.
        return this.getTreeTableScrollPane();
    }

    private JScrollPane getTreeTableScrollPane()
    {
        if (this.treeTableScrollPane == null)
        {
            this.treeTableScrollPane = Ui.createScrollPane(this.getTreeTable());
        }
        return this.treeTableScrollPane;
    }

    private SafTreeTable getTreeTable()
    {
        if (this.treeTable == null)
        {
            this.treeTable = new SafTreeTable(this.getTreeTableModel());
            // No header is needed for the single unnamed column.
            this.treeTable.setTableHeader(null);
            this.treeTable.setCellRenderer(new TreeRenderer());
            // Hides the empty root so its children appear as the top-level rows.
            this.treeTable.setRootVisible(false);
            this.treeTable.setSelectionMode(this.multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
            this.treeTable.setTreeTableModel(this.getTreeTableModel());
            // Installs the type-ahead search, which also confirms the dialog on Enter.
            this.treeTable.addKeyListener(new TypeAheadKeyListener());
            treeTable.setTip(
                ProductModelHandlingPlugin.getInstance().getString("ClassSelectionDialog.TIP"),
                100, new Point(25, 25));
            this.treeTable.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // A double press confirms only when the node in the selected row reports
                    // itself as a leaf. Branch rows such as domains or containers just stay
                    // selected.
                    if (e.getClickCount() == 2)
                    {
                        int row = treeTable.getSelectedRow();
                        IObjectTreeTableNode node = (IObjectTreeTableNode)treeTable.getValueAt(row,
                            0);
                        if (node != null && node.isLeaf())
                        {
                            okPressed();
                        }
                    }
                }
            });
        }
        return this.treeTable;
    }

    private ClassTreeTableModel getTreeTableModel()
    {
        if (this.treeTableModel == null)
        {
            // The root node supplies the top-level children. Each node's create method wraps its
            // raw children into nodes.
            this.treeTableModel = new ClassTreeTableModel();
            RootNode root = new RootNode();
            this.treeTableModel.setRoot(root);
        }
        return this.treeTableModel;
    }

    /**
     * getChildren already returns finished nodes, so create only casts them. sortChildren keeps
     * insertion order, so the fixed order (any, type, containers, domains) is shown as built.
     */
    private class RootNode extends IObjectTreeTableNode
    {
        public RootNode()
        {
            super("");
        }

        @Override
        protected IObjectTreeTableNode create(Object object)
        {
            return (IObjectTreeTableNode)object;
        }

        @Override
        protected Object[] sortChildren(Collection children)
        {
            return children.toArray(new Object[children.size()]);
        }

        @Override
        protected Collection getChildren()
        {
            List children = new ArrayList();

            if (includeAny)
            {
                // The "any" row is a class leaf for Entity itself, so getSelected and
                // getSelectedClasses return Entity for it.
                children.add(new ClassLeafNode(Entity.class));
            }

            if (includeType)
            {
                children.add(new TypeLeafNode(SType.class));
            }

            if (containerOption != ContainerOption.None)
            {
                children.add(new ContainersNode());
            }

            // Both branches add one DomainNode per domain, in array order; an empty array adds no
            // domain rows.
            if (domains.length == 1)
            {
                children.add(new DomainNode(domains[0]));
            }
            else
            {
                for (int i = 0; i < domains.length; i++)
                {
                    children.add(new DomainNode(domains[i]));
                }
            }
            return children;
        }
    }

    /**
     * Picks whether and which container classes the dialog offers under the containers row.
     */
    public static enum ContainerOption
    {
        All_Containers, Classifiable_Containers, None
    }

    /**
     * Its user object is a plain string, not a Class, so the type-ahead search descends into it
     * instead of matching it. Its children are container classes, wrapped as class leaves and
     * sorted by class name.
     */
    private final class ContainersNode extends IObjectTreeTableNode
    {
        private ContainersNode()
        {
            super("Containers");
        }

        @Override
        protected IObjectTreeTableNode create(Object item)
        {
            return new ClassLeafNode((Class)item);
        }

        @Override
        protected Collection getChildren()
        {
            // Every option other than All_Containers falls through to the classifiable list. The
            // None option never gets here, because RootNode only creates this node when the option
            // is not None.
            if (containerOption == ContainerOption.All_Containers)
            {
                return Arrays.asList(BuildingIndustryDomains.getContainerClasses());
            }
            else
            {
                return Arrays.asList(BuildingIndustryDomains.getClassifiableContainerClasses());
            }
        }

        @Override
        protected Comparator getComparator()
        {
            return SEntity.getClassNameComparor();
        }
    }

    /**
     * The user object is the domain itself. Its children are the domain's classes, wrapped as
     * class leaves and ordered by the class name comparator.
     */
    private class DomainNode extends IObjectTreeTableNode
    {
        private DomainNode(BuildingIndustryDomains domain)
        {
            super(domain);
        }

        @Override
        protected IObjectTreeTableNode create(Object item)
        {
            return new ClassLeafNode((Class)item);
        }

        @Override
        protected Collection getChildren()
        {
            return Arrays.asList(((BuildingIndustryDomains)userObject).getDomainClasses());
        }

        @Override
        protected Comparator getComparator()
        {
            return SEntity.getClassNameComparor();
        }
    }

    /**
     * A separate leaf type so that getSelected and the renderer can tell the type row from class
     * rows. getSelectedClasses and getSelectedDomains skip it.
     */
    private class TypeLeafNode extends IObjectTreeTableLeafNode
    {
        private TypeLeafNode(Class itemClass)
        {
            super(itemClass);
        }
    }

    private class ClassLeafNode extends IObjectTreeTableLeafNode
    {
        private ClassLeafNode(Class itemClass)
        {
            super(itemClass);
        }
    }

    /**
     * One column whose class is the tree column class, so column 0 renders the tree and holds the
     * node returned by getValueAt.
     */
    private class ClassTreeTableModel extends IObjectTreeTableModel
    {
        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Class getColumnClass(int columnIndex)
        {
            return TREE_COLUMN_CLASS;
        }
    }

    /**
     * Sets icon and text per node kind: no icon and a localized label for containers, the domain's
     * icon and text for domains, and the item icon and localized class name for both leaf kinds.
     * Values of any other kind keep whatever icon and text were last set.
     */
    private static class TreeRenderer extends DefaultTreeCellRenderer
    {

        private static final long serialVersionUID = 1L;

        /**
         * One shared instance serves every dialog, used only to look up leaf icons by class.
         */
        private static ItemTreeCellRenderer itemRenderer = new ItemTreeCellRenderer();

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus)
        {
            if (value instanceof ContainersNode)
            {
                setIcon(null);
                setText(ProductModelHandlingPlugin.getInstance()
                    .getString("ClassSelectionDialog.Container"));
            }
            else if (value instanceof DomainNode)
            {
                DomainNode node = (DomainNode)value;
                BuildingIndustryDomains domain = (BuildingIndustryDomains)node.getUserObject();
                setIcon(domain.getIcon());
                setText(domain.toString());
            }
            else if (value instanceof ClassLeafNode)
            {
                ClassLeafNode leafNode = (ClassLeafNode)value;
                Class itemClass = (Class)leafNode.getUserObject();
                setIcon(itemRenderer.getLeafIcon(itemClass));
                setText(SEntity.getLocalizedClassName(itemClass));
            }
            else if (value instanceof TypeLeafNode)
            {
                TypeLeafNode leafNode = (TypeLeafNode)value;
                Class typeClass = (Class)leafNode.getUserObject();
                setIcon(itemRenderer.getLeafIcon(typeClass));
                setText(SEntity.getLocalizedClassName(typeClass));
            }
            return this;
        }
    }

    private final class TypeAheadKeyListener extends KeyAdapter
    {
        /**
         * Holds only the last key pressed, not a growing prefix. Pressing a different key starts a
         * new search, and pressing the same key again moves to the next match.
         */
        private String typedPrefix;

        /**
         * User objects already jumped to for the current key, so that repeated presses skip them.
         */
        private final ArrayList<Object> matchedObjects;

        private TypeAheadKeyListener()
        {
            typedPrefix = "";
            matchedObjects = new ArrayList<Object>();
        }

        public void keyPressed(KeyEvent e)
        {
            // Lowercased so that matching against the lowercased localized names ignores case.
            String keyString = Character.toString(e.getKeyChar()).toLowerCase();
            if (!typedPrefix.equals(keyString))
            {
                typedPrefix = keyString;
                matchedObjects.clear();
            }

            ArrayList<TreeTableNode> hierarchy = new ArrayList<TreeTableNode>();
            // The hierarchy starts at the root so the finished list can become a full TreePath
            // from the root.
            hierarchy.add(treeTable.getRoot());
            boolean foundValueToSelect = searchNodes(keyString, treeTable.getRoot(), hierarchy);
            // No unvisited match but some visited ones means the cycle is complete: clear and
            // search again to wrap around. With three classes starting with "w", presses one to
            // three select each in tree order and the fourth selects the first again.
            if (!foundValueToSelect && !matchedObjects.isEmpty())
            {
                matchedObjects.clear();
                foundValueToSelect = searchNodes(keyString, treeTable.getRoot(), hierarchy);
            }

            if (foundValueToSelect)
            {
                // The last element of the hierarchy is the matched node. Recording its user object
                // makes the next press of the same key skip it.
                matchedObjects.add(hierarchy.get(hierarchy.size() - 1).getUserObject());
                TreePath path = new TreePath(hierarchy.toArray());
                // Collapses every branch first so that earlier jumps leave nothing expanded, then
                // selects the match and scrolls it into view.
                treeTable.collapseAll();
                treeTable.getTreeSelectionModel().setSelectionPath(path);
                treeTable.scrollPathToVisible(path);
            }

            // Enter confirms only when some row is selected. Consuming the event stops other
            // listeners from handling that Enter again.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                if (treeTable.getSelectedRowCount() > 0)
                {
                    e.consume();
                    okPressed();
                }
            }
        }

        /**
         * Depth-first search in child order. Nodes whose user object is a Class are matched by the
         * start of their localized name; any other node is searched recursively. On a match the
         * matched node stays as the last element of the hierarchy. On a miss each node that was
         * added is removed again, so the hierarchy is left as it was on entry.
         */
        private boolean searchNodes(String keyString, TreeTableNode node,
            ArrayList<TreeTableNode> hierarchy)
        {
            boolean result = false;
            for (int i = 0; i < node.getChildCount(); i++)
            {
                TreeTableNode nextNode = node.getChildAt(i);
                hierarchy.add(nextNode);
                if (nextNode.getUserObject() instanceof Class)
                {
                    Class nodeClass = (Class)nextNode.getUserObject();
                    if (SEntity.getLocalizedClassName(nodeClass)
                        .toLowerCase()
                        .startsWith(keyString) && !matchedObjects.contains(nextNode.getUserObject()))
                    {
                        result = true;
                        // Stops at the first match without the removal below, so the matched node
                        // stays on the path.
                        break;
                    }
                }
                else
                {
                    result = searchNodes(keyString, nextNode, hierarchy);
                    if (result)
                    {
                        break;
                    }
                }
                // Undoes the add above for a child that did not lead to a match, keeping the
                // hierarchy equal to the path from the root.
                hierarchy.remove(hierarchy.size() - 1);
            }
            return result;
        }
    }
}
