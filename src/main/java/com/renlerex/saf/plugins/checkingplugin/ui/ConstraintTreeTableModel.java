package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Specific model for table SAF Extension showing constraints results.
 */
@ExtensionInterface
public final class ConstraintTreeTableModel extends IObjectTreeTableModel
{
    protected static final String ISSUE_COLUMN_NAME = CheckingPlugin.getInstance().getString(
            "ConstraintTreeTable.Issue");

    /**
     * Column indices used by the table's renderers, header tooltips and fixed widths. COLUMN_COUNT
     * must stay equal to the number of these columns.
     */
    public static final int ISSUES = 0;
    public static final int HYPERLINK = 1;
    public static final int VIEWPOINT = 2;

    public static final int COLUMN_COUNT = 3;

    protected Constraint constraint = null;

    /**
     * A single root is kept. setConstraint updates its hierarchy and user object and refilters it
     * instead of replacing the root.
     */
    private final ResultTreeNode rootNode = new ResultTreeNode(null, ResultTreeHierarchy.HIERARCHY);

    public final static Icon VIEWPOINT_ICON;
    public final static Icon LINKED_VIEWPOINT_ICON;
    /**
     * Null makes cells without any viewpoint render empty.
     */
    public final static Icon NO_VIEWPOINT_ICON = null;
    public final static Icon CHILD_HAS_VIEWPOINT_ICON;
    public final static Icon CHILD_HAS_LINKED_VIEWPOINT_ICON;

    static {
        ResourceBundle bundle = CheckingPlugin.getInstance().getResources();
        VIEWPOINT_ICON = Icons.getIcon(
                bundle.getString("ConstraintTreeTable.SNAPSHOT.ICON"));
        LINKED_VIEWPOINT_ICON = Icons.getIcon(
                bundle.getString("ConstraintTreeTable.SNAPSHOT_LINKED.ICON"));

        CHILD_HAS_VIEWPOINT_ICON = Icons.getIcon(
                bundle.getString("ConstraintTreeTable.SNAPSHOT_GRAYSCALE.ICON"));
        CHILD_HAS_LINKED_VIEWPOINT_ICON = Icons.getIcon(
                bundle.getString("ConstraintTreeTable.SNAPSHOT_LINKED_GRAYSCALE.ICON"));
    }

    ConstraintTreeTableModel()
    {
        setRoot(rootNode);
    }

    public void setConstraint(Constraint constraint,
                              ItemFilter filter,
                              ResultTreeHierarchy hierarchy)
    {
        this.constraint = constraint;
        rootNode.setHierarchy(hierarchy);
        rootNode.setUserObject(constraint);
        rootNode.applyFilter(filter, this);
    }

    @Override
    public Class getColumnClass(int column)
    {
        switch (column) {
            case ISSUES :
                return TREE_COLUMN_CLASS;
            case HYPERLINK :
                return Hyperlink.class;
            case VIEWPOINT :
                return IssueViewpoint.class;
            default :
                return String.class;
        }
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int column)
    {
        if (column == ISSUES) {
            return ISSUE_COLUMN_NAME;
        }
        return "";
    }

    /**
     * Returns the component state of an entity row under a Problem parent. The child is cast to
     * Entity, so a non-entity row under a problem fails. Information nodes and parentless nodes
     * give null.
     */
    ProblemStateInterface getProblemStateInterface(IObjectTreeTableNode treeNode)
    {
        Object userObject = null;

        ProblemStateInterface psi = null;
        if (!(treeNode instanceof InformationNode)) {
            IObjectTreeTableNode parentNode = (IObjectTreeTableNode) treeNode.getParent();

            if (parentNode != null) {
                userObject = parentNode.getUserObject();
                Object childObject = treeNode.getUserObject();

                if (userObject instanceof Problem) {
                    Problem issue = (Problem) userObject;
                    psi = issue.getComponentState((Entity) childObject);
                }
            }
        }

        return psi;
    }

    @Override
    public Object getValueAt(Object node, int column)
    {
        IObjectTreeTableNode treeNode = (IObjectTreeTableNode) node;
        switch (column) {
            case ISSUES :
                return treeNode;
            case HYPERLINK :
                // The hyperlink renderer receives the node itself. Information nodes give null,
                // leaving the cell empty.
                return treeNode instanceof InformationNode ? null : treeNode;
            case VIEWPOINT :
                return getViewpointIcon(treeNode).orElse(NO_VIEWPOINT_ICON);
            default :
                return null;
        }
    }

    /**
     * @return True if the given {@link ProblemStateInterface} or its parent issue are linked to a
     *         presentation item, false otherwise.
     */
    private boolean isLinkedToPresentation(ProblemStateInterface child)
    {
        ProblemStateInterface parent = Problem.getParentIssue(child);
        if (parent != null) {
            child = parent;
        }
        return child instanceof Item && !((Item) child).getRelated(PresentedIn.class).isEmpty();
    }

    /**
     * Calculates the correct viewpoint icon for the given tree node. If the node represents an issue
     * with a viewpoint, the corresponding viewpoint icon will be returned. Otherwise we look for an
     * issue with a viewpoint among the node and its descendants.
     *
     * @param treeNode The tree node for which the icon is to be calculated.
     * @return The correct icon for the given tree node.
     */
    private Optional<Icon> getViewpointIcon(IObjectTreeTableNode treeNode)
    {
        ProblemStateInterface psi = getProblemStateOf(treeNode);
        if (psi != null) {
            IssueViewpoint viewpoint = IssueViewpoint.getIssueViewpoint(psi);
            if (viewpoint != null && (viewpoint.hasSnapshot() || viewpoint.hasComments())) {
                return Optional.of(isLinkedToPresentation(psi) ? LINKED_VIEWPOINT_ICON : VIEWPOINT_ICON);
            }
        }

        return getChildViewpointIcon(treeNode);
    }

    /**
     * Traverses the given tree node depth first to see if one of the nodes has an issue with a
     * snapshot or comments. If so, an icon is returned indicating this fact.
     *
     * @param treeNode Tree node whose child issues is to be checked.
     * @return An icon communicating whether a child issue has a viewpoint.
     */
    private Optional<Icon> getChildViewpointIcon(IObjectTreeTableNode treeNode)
    {
        Icon icon = null;
        Enumeration eNumeration = treeNode.depthFirstEnumeration();

        while (eNumeration.hasMoreElements()) {
            ProblemStateInterface psi = getProblemStateOf((IObjectTreeTableNode) eNumeration.nextElement());
            if (psi == null) {
                continue;
            }

            IssueViewpoint viewpoint = IssueViewpoint.getIssueViewpoint(psi);
            if (viewpoint != null && (viewpoint.hasSnapshot() || viewpoint.hasComments())) {
                if (isLinkedToPresentation(psi)) {
                    icon = CHILD_HAS_LINKED_VIEWPOINT_ICON;
                    break;
                }
                icon = CHILD_HAS_VIEWPOINT_ICON;
            }
        }

        return Optional.ofNullable(icon);
    }

    /**
     * Issue rows map to themselves and entity rows to their component state. Information nodes and
     * groups give null.
     */
    private ProblemStateInterface getProblemStateOf(IObjectTreeTableNode treeNode)
    {
        ProblemStateInterface psi = null;

        Object userObject = treeNode.getUserObject();
        if (!(treeNode instanceof InformationNode)) {
            if (userObject instanceof ProblemStateInterface) {
                psi = (ProblemStateInterface) userObject;
            } else if (userObject instanceof Entity) {
                psi = getProblemStateInterface(treeNode);
            }
        }

        return psi;
    }

    /**
     * The model is read-only, and any edit attempt throws.
     */
    @Override
    public void setValueAt(Object value, Object node, int column)
    {
        throw new UnsupportedOperationException("setValueAt is not supported.");
    }
}
