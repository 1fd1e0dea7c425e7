package com.renlerex.sae.ui;

import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table that shows IObjectTreeTableNode items in its first column and their properties in the other columns.
 */
@ExtensionInterface
public class IObjectTreeTable extends JXTreeTable
{
    private static final long serialVersionUID = 1L;
    /**
     * The standard width of an icon column.
     */
    public static final int ICON_COLUMN_WIDTH = 21;

    /**
     * To be able to use a special tree cell renderer for specific cells.
     */
    protected ObjectTreeCellRenderer objectTreeCellRenderer = null;

    /**
     * The tree cell renderer that was in use before objectTreeCellRenderer was installed.
     */
    private TreeCellRenderer defaultTreeCellRenderer = null;

    /**
     * Creates an IObjectTreeTable.
     */
    public IObjectTreeTable()
    {
        setGridColor(Color.lightGray);

        // Disable the default row margin
        setRowMargin(0);
        setRowHeight(Theme.getTableRowHeight());

        // A one-pixel gap between columns gives the vertical grid lines room to be painted.
        setColumnMargin(1);

        setOpaque(false);
        setRolloverEnabled(false);

        addHighlighter(new AlternateColorHighlighter());

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setShowHorizontalLines(false);
        setShowVerticalLines(true);
        // Prevent column reordering
        getTableHeader().setReorderingAllowed(false);
        addKeyListener(new ArrowKeyListener());

        addMouseListener(new DoubleClickListener());
    }

    /**
     * Takes care of changing the state of all the highlighters when the foreground color of the table changes.
     *
     * @param aColor the new foreground color.
     */
    @Override
    public void setForeground(Color aColor)
    {
        super.setForeground(aColor);
        // Every installed highlighter is passed to AlternateColorHighlighter.setForeground, which
        // receives the highlighter to act on.
        for (Highlighter highlighter : getHighlighters())
        {
            AlternateColorHighlighter.setForeground(highlighter, aColor);
        }
    }

    /**
     * Creates an IObjectTreeTable with the given model.
     *
     * @param aModel The given model.
     */
    public IObjectTreeTable(IObjectTreeTableModel aModel)
    {
        // The table is fully configured before the model is set, so columns are created from the
        // model while none exist yet.
        this(); // Build the tree shell.
        setTreeTableModel(aModel);
    }

    @SuppressWarnings("unused")
    public void setCellRenderer(TreeCellRenderer aRenderer)
    {
        // Sets the renderer for the tree column only; prepareRenderer may replace it with
        // objectTreeCellRenderer for IObjectTreeTableNode rows.
        super.setTreeCellRenderer(aRenderer);
    }

    /**
     * @return the objectTreeCellRenderer
     */
    public ObjectTreeCellRenderer getObjectTreeCellRenderer()
    {
        return objectTreeCellRenderer;
    }

    /**
     * @param aObjectTreeCellRenderer the objectTreeCellRenderer to set
     */
    public void setObjectTreeCellRenderer(ObjectTreeCellRenderer aObjectTreeCellRenderer)
    {
        objectTreeCellRenderer = aObjectTreeCellRenderer;
    }

    /**
     * Prepares the renderer; for the tree column the objectTreeCellRenderer is installed on the tree
     * when the cell holds an IObjectTreeTableNode.
     *
     * @param aRenderer the cell renderer.
     * @param aRow The row.
     * @param aColumn The column.
     * @return the prepared component.
     */
    @Override
    public synchronized Component prepareRenderer(TableCellRenderer aRenderer, int aRow, int aColumn)
    {
        /* The renderer may be a Tree... this is meant for the Tree Cell Renderer
         * This code should allow the use of a special ObjectTreeCellRenderer for
         * the cells to be rendered as a Tree Cell: the default one for the others
         */
        if (aColumn == 0)
        {
            // Column 0 is taken to be the tree column, which its renderer must be a JXTree for.
            // This holds because column reordering is disabled in the constructor.
            JXTree tree = (JXTree) aRenderer;
            Object value = getValueAt(aRow, aColumn);
            TreeCellRenderer current = tree.getWrappedCellRenderer();
            if ((value instanceof IObjectTreeTableNode)
                    && (objectTreeCellRenderer != null))
            {
                // The special renderer is only installed when it is set and the row holds an
                // IObjectTreeTableNode.
                if (current != objectTreeCellRenderer)
                {
                    defaultTreeCellRenderer = current;
                }
                tree.setCellRenderer(objectTreeCellRenderer);
            }
            else if ((defaultTreeCellRenderer != null) && (current == objectTreeCellRenderer))
            {
                tree.setCellRenderer(defaultTreeCellRenderer);
            }
        }
        return super.prepareRenderer(aRenderer, aRow, aColumn);
    }

    /**
     * Selects and scrolls to the first node whose user object is aUserObject. Returns false
     * without searching unless the model is a DefaultTreeTableModel with an IObjectTreeTableNode
     * root.
     */
    public boolean selectAndScrollToUserObject(final Object aUserObject)
    {
        if (getTreeTableModel() instanceof DefaultTreeTableModel && getTreeTableModel().getRoot() instanceof IObjectTreeTableNode)
        {
            TreeTableModel model = getTreeTableModel();
            DefaultTreeTableModel defaultModel = (DefaultTreeTableModel) model;
            IObjectTreeTableNode root = (IObjectTreeTableNode) defaultModel.getRoot();
            Enumeration<?> enumeration = root.depthFirstEnumeration();
            while (enumeration.hasMoreElements())
            {
                TreeNode treeNode = (TreeNode) enumeration.nextElement();
                // Only these nodes have a user object to compare; other nodes are passed over.
                if (treeNode instanceof AbstractMutableTreeTableNode)
                {
                    AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) treeNode;
                    // Matches by identity, not equals, so an equal but distinct object is not
                    // found. The first match in the enumeration order wins.
                    if (node.getUserObject() == aUserObject)
                    {
                        ListSelectionModel selectionModel = getSelectionModel();
                        final TreePath path = new TreePath(defaultModel.getPathToRoot(node));

                        // First expand the parent path so that row for path exists
                        expandPath(path.getParentPath());

                        // Then, get the row of the path and select it
                        int row = getRowForPath(path);
                        selectionModel.setSelectionInterval(row, row);
                        scrollPathToVisible(path);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Selects and scroll to the first user object for which the filter accepts.
     * When no node fulfills the filter condition, nothing is done.
     *
     * @param aFilter the filter of user object selection
     * @return true if a user object is found that fulfills the filter condition; false otherwise
     */
    public boolean selectAndScrollToUserObject(ItemFilter<AbstractMutableTreeTableNode> aFilter)
    {
        if (getTreeTableModel() instanceof DefaultTreeTableModel && getTreeTableModel().getRoot() instanceof IObjectTreeTableNode)
        {
            TreeTableModel model = getTreeTableModel();
            DefaultTreeTableModel defaultModel = (DefaultTreeTableModel) model;
            IObjectTreeTableNode root = (IObjectTreeTableNode) defaultModel.getRoot();
            Enumeration<?> enumeration = root.depthFirstEnumeration();
            while (enumeration.hasMoreElements())
            {
                TreeNode treeNode = (TreeNode) enumeration.nextElement();
                if (treeNode instanceof AbstractMutableTreeTableNode)
                {
                    AbstractMutableTreeTableNode node = (AbstractMutableTreeTableNode) treeNode;
                    // The filter gets the node itself, not its user object.
                    if (aFilter.accept(node))
                    {
                        ListSelectionModel selectionModel = getSelectionModel();
                        final TreePath path = new TreePath(defaultModel.getPathToRoot(node));
                        // First expand the parent path so that row for path exists
                        expandPath(path.getParentPath());

                        // Then, get the row of the path and select it
                        int row = getRowForPath(path);
                        selectionModel.setSelectionInterval(row, row);
                        scrollPathToVisible(path);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Hides the TableHeader by setting it to NULL.
     *
     */
    public void hideHeader()
    {
        // After this, getTableHeader returns null, so code reading the header must check for it.
        this.setTableHeader(null);
    }

    /**
     * Collects the user objects of the node and its descendants.
     *
     * @param aNode the node to start from
     * @param aList the collection to add the user objects to
     * @param aLeafOnly whether only leaf nodes are collected
     * @param aClass the class the user objects must be instances of
     */
    protected void getUserObjects(IObjectTreeTableNode aNode, Collection aList, boolean aLeafOnly, Class aClass)
    {
        getUserObjects(aNode, aList, aLeafOnly, aClass, true);
    }

    /**
     * Gets the user object of a cell (zero-based).
     *
     * @param aPosition which contains the x and y index of the cell that we want to know the value for.
     * @return The user object or null if it isn't an IObjectTreeTableNode.
     */
    public Object getUserObjectAtPoint(Point aPosition)
    {
        int row = this.rowAtPoint(aPosition);
        if (row != -1)
        {
            // Only the row matters; the x coordinate is ignored and the tree column is read.
            // Returns null when the point is below the last row (row -1).
            Object nodeObject = this.getValueAt(row, 0);
            if (nodeObject instanceof IObjectTreeTableNode)
            {
                return ((IObjectTreeTableNode)nodeObject).getUserObject();
            }
        }
        return null;
    }

    /**
     * Gets the user object of the cell where the mouse cursor is located.
     *
     * @return The user object or null if it isn't an IObjectTreeTableNode.
     */
    public Object getUserObjectAtMouseCursor()
    {
        final Point mouseLocationOnScreen = MouseInfo.getPointerInfo().getLocation();
        // Converts the point in place from screen to table coordinates.
        SwingUtilities.convertPointFromScreen(mouseLocationOnScreen, this);

        return this.getUserObjectAtPoint(mouseLocationOnScreen);
    }

    /**
     * Collects the user object of the node and, if requested, those of its descendants.
     *
     * @param aNode the node to start from
     * @param aList the collection to add the user objects to
     * @param aLeafOnly whether only leaf nodes are collected
     * @param aClass the class the user objects must be instances of
     * @param aRecurseFlag whether the children are visited
     */
    protected void getUserObjects(IObjectTreeTableNode aNode, Collection aList, boolean aLeafOnly, Class aClass, boolean aRecurseFlag)
    {
        Object userObject = aNode.getUserObject();
        // A node whose user object is already in the collection is skipped together with its whole
        // subtree. A null user object is never added, because isInstance is false for null.
        if (!aList.contains(userObject))
        {
            if (!aLeafOnly || (aLeafOnly && aNode.isLeaf()))
            {
                if (aClass.isInstance(userObject))
                {
                    aList.add(userObject);
                }
            }
            if (aRecurseFlag)
            {
                for (int k = 0; k < aNode.getChildCount(); k++)
                {
                    // Children go through the four-argument overload, which always recurses, so
                    // aRecurseFlag only decides whether the top node's children are visited at
                    // all.
                    getUserObjects(aNode.getChildAt(k), aList, aLeafOnly, aClass);
                }
            }
        }
    }

    /**
     * Returns the user objects of the selected rows.
     *
     * @param aLeafOnly boolean
     * @return the selected user objects
     */
    public Collection getSelectedUserObjects(boolean aLeafOnly)
    {
        return getSelectedUserObjects(aLeafOnly, Object.class, true);
    }

    /**
     * Returns the user objects of the selected rows.
     *
     * @param aLeafOnly boolean
     * @param aClass java.lang.Class
     * @return the selected user objects
     */
    public Collection getSelectedUserObjects(boolean aLeafOnly, Class aClass)
    {
        return getSelectedUserObjects(aLeafOnly, aClass, true);
    }

    /**
     * Returns the user objects of the selected rows.
     *
     * @param aLeafOnly boolean
     * @param aClass java.lang.Class
     * @param aRecurseFlag boolean
     * @return the selected user objects
     */
    public Collection getSelectedUserObjects(boolean aLeafOnly, Class aClass, boolean aRecurseFlag)
    {
        Collection selected;
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0)
        {
            // This empty set is immutable, so callers must not add to the result. The loop below
            // does not run in this case.
            selected = Collections.EMPTY_SET;
        }
        else
        {
            selected = new HashSet();
        }
        for (int k = 0; k < selectedRows.length; k++)
        {
            // Column 0 of every selected row must hold an IObjectTreeTableNode; any other value
            // makes this cast fail.
            getUserObjects((IObjectTreeTableNode) getValueAt(selectedRows[k], 0), selected, aLeafOnly, aClass, aRecurseFlag);
        }
        return selected;
    }

    /**
     * Like getSelectedUserObjects, but collects the nodes themselves, and aClass is tested against
     * the node rather than its user object.
     */
    public Collection<IObjectTreeTableNode> getSelectedNodes(boolean aLeafOnly, Class<?> aClass, boolean aRecurseFlag)
    {
        Set<IObjectTreeTableNode> selected;
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0)
        {
            // Immutable when nothing is selected, as in getSelectedUserObjects.
            selected = Collections.emptySet();
        }
        else
        {
            selected = new HashSet<IObjectTreeTableNode>();
        }
        for (int k = 0; k < selectedRows.length; k++)
        {
            collectNodes((IObjectTreeTableNode) getValueAt(selectedRows[k], 0), selected, aLeafOnly, aClass, aRecurseFlag);
        }
        return selected;
    }

    /**
     * The duplicate check uses the node, so a node reached through two selected rows is collected
     * and walked once.
     */
    private void collectNodes(IObjectTreeTableNode aNode, Collection aList, boolean aLeafOnly, Class aClass, boolean aRecurseFlag)
    {
        if (!aList.contains(aNode))
        {
            if (!aLeafOnly || (aLeafOnly && aNode.isLeaf()))
            {
                if (aClass.isInstance(aNode))
                {
                    aList.add(aNode);
                }
            }
            if (aRecurseFlag)
            {
                for (int k = 0; k < aNode.getChildCount(); k++)
                {
                    collectNodes(aNode.getChildAt(k), aList, aLeafOnly, aClass, aRecurseFlag);
                }
            }
        }
    }

    /**
     * Does the same as {@link JXTreeTable#expandRow(int)}, but also repaints the table on Mac.
     *
     * @param aRow
     * @see JXTreeTable#expandRow(int)
     */
    @Override
    public void expandRow(int aRow)
    {
        super.expandRow(aRow);
        // The table is repainted after expanding on Mac; collapseRow and expandRow(int, boolean)
        // do the same.
        if (Utils.isMac)
        {
            repaint();
        }
    }

    @Override
    public void collapseRow(int aRow)
    {
        super.collapseRow(aRow);
        if (Utils.isMac)
        {
            repaint();
        }
    }

    /**
     * If expand is true, expands all nodes in the tree.
     * Otherwise, collapses all nodes in the tree.
     *
     * @param aPath the path to start expanding / collapsing from
     * @param aExpand the flag of expanding / collapsing the path
     */
    public void expandAll(final TreePath aPath, boolean aExpand)
    {
        // getPathForRow gives null for a row that does not exist, which ends the walk here.
        if (aPath == null)
        {
            return;
        }

        // Traverse children
        Object path = aPath.getLastPathComponent();
        if (path instanceof TreeTableNode)
        {
            TreeTableNode node = (TreeTableNode) path;
            Enumeration<?> enumeration = node.children();
            while (enumeration.hasMoreElements())
            {
                TreeTableNode n = (TreeTableNode) enumeration.nextElement();
                // Children are handled before this path, so the expansion or collapse runs from
                // the leaves upward.
                expandAll(new ExpandPath(aPath, n), aExpand);
            }
        }

        // Expansion or collapse must be done bottom-up
        if (aExpand)
        {
            expandPath(aPath);
        }
        else
        {
            collapsePath(aPath);
        }
    }

    /**
     * If aExpand is true, expands all nodes under aRow.
     * Otherwise, collapses all nodes under aRow.
     *
     * @param aRow the row to expand / collapse.
     * @param aExpand the flag of expanding or collapsing the row.
     */
    public void expandRow(int aRow, boolean aExpand)
    { // Check whether aRow is valid.
        // Only rows whose tree column holds a TreeTableNode are expanded or collapsed; other rows
        // are ignored.
        if (getValueAt(aRow, 0) instanceof TreeTableNode)
        {
            expandAll(getPathForRow(aRow), aExpand);
            if (Utils.isMac)
            {
                repaint();
            }
        }
    }

    /**
     * Requests focus for the table when the selection changes while the mouse cursor is over the table.
     *
     * @param aEvent the triggering event
     */
    @Override
    public void valueChanged(ListSelectionEvent aEvent)
    {
        // getLocationOnScreen throws IllegalComponentStateException when the component is not
        // showing, so the check must come first.
        if (isShowing()) // Ensure the table is visible
        {
            Point location = MouseInfo.getPointerInfo().getLocation();
            Point jtreeLocation = getLocationOnScreen();
            Rectangle treeRectangle = new Rectangle(jtreeLocation.x, jtreeLocation.y, getWidth(), getHeight());

            if (treeRectangle.contains(location)) // Only give focus when the mouse is on the table
            {
                requestFocus();
            }
        }

        super.valueChanged(aEvent);
    }

    /**
     * Gets the root of the tree table model.
     *
     * @return the root node of the tree table model
     */
    public IObjectTreeTableNode getRoot()
    {
        // The model root must be an IObjectTreeTableNode; any other root makes this cast fail.
        return ((IObjectTreeTableNode) getTreeTableModel().getRoot());
    }

    /**
     * Sets the column width and optionally locks it so that it can't be resized.
     *
     * @param aColumnIndex The (zero-based) index of the column to resize.
     * @param aColumnWidth The width to set the column (in pixels).
     * @param aLockColumnFlag If the column is to be locked, i.e. can not be resized at all.
     */
    public void setColumnWidth(int aColumnIndex, int aColumnWidth, boolean aLockColumnFlag)
    {
        TableColumnModel columnModel = getColumnModel();
        if (columnModel != null)
        {
            // Takes a view index. An index outside the column model throws rather than returning
            // null.
            TableColumn iconColumn = columnModel.getColumn(aColumnIndex);

            if (iconColumn != null)
            {
                iconColumn.setPreferredWidth(aColumnWidth);
                // The current width is set as well as the preferred one so that the change shows
                // at once.
                iconColumn.setWidth(aColumnWidth);

                if (aLockColumnFlag) // So that the user can't drag it apart, freezing it in this case
                {
                    // Min and max equal to the width also keep auto-resizing from changing the
                    // column.
                    iconColumn.setMinWidth(aColumnWidth);
                    iconColumn.setMaxWidth(aColumnWidth);
                    iconColumn.setResizable(false);
                }
            }
        }
    }

    /**
     * Columns are created from the model only while the table has a model and no columns yet.
     *
     * @return whether columns are created from the model
     */
    @Override
    public boolean getAutoCreateColumnsFromModel()
    {
        // Columns are built from the model only while there are none, so a later setTreeTableModel
        // or structure change keeps the existing columns with their widths and locks instead of
        // rebuilding them.
        return super.getAutoCreateColumnsFromModel() && getModel() != null && getColumnCount() == 0;
    }

    /**
     * Listener to listen and react to specific key presses like Arrow_Left and Arrow_Right
     */

    private class ArrowKeyListener extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent aEv)
        {
            // Right expands the selected row and Left collapses it. With Control held, the whole
            // subtree is expanded or collapsed.
            if (aEv.getKeyCode() == KeyEvent.VK_RIGHT)
            {
                int row = getSelectedRow();
                if (row >= 0)
                {
                    if (aEv.isControlDown())
                    {
                        expandRow(row, true);
                    }
                    else
                    {
                        expandRow(row);
                    }
                }
            }
            else if (aEv.getKeyCode() == KeyEvent.VK_LEFT)
            {
                int row = getSelectedRow();
                if (row >= 0)
                {
                    if (aEv.isControlDown())
                    {
                        expandRow(row, false);
                    }
                    else
                    {
                        collapseRow(row);
                    }
                }
            }
        }
    }

    /**
     * This exists only to reach TreePath's protected (parent path, child) constructor, which
     * builds a child path without copying the parent's elements.
     */
    private static final class ExpandPath extends TreePath
    {
        private static final long serialVersionUID = 1L;

        public ExpandPath(TreePath aParentPath, Object aChild)
        {
            super(aParentPath, aChild);
        }
    }

    private class DoubleClickListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent aEvent)
        {
            int clickCount = aEvent.getClickCount();
            // Every even click count toggles, so a quadruple click expands and then collapses
            // again.
            if (clickCount % 2 == 0)
            {
                int x = aEvent.getX();
                int y = aEvent.getY();
                // Null when the click is not on a node, for example on empty space below the rows.
                TreePath path = getPathForLocation(x, y);
                if (path != null)
                {
                    int row = getRowForPath(path);
                    if (row >= 0)
                    {
                        if (isExpanded(row))
                        {
                            collapseRow(row);
                        }
                        else
                        {
                            expandRow(row); // So there need not be a second click on the little square.
                        }
                        // Repaints after every toggle made by a double click.
                        repaint();
                    }
                }
            }
        }
    }
}
