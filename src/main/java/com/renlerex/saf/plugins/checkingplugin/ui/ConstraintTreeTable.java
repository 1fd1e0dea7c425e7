/*
 * Shows, as a Swing tree table, the problems a checking constraint produced, with entity rows
 * under their problem and two icon columns for hyperlinks and viewpoints. The constructor installs
 * the ConstraintTreeTableModel, a highlighter, one mouse and selection adapter, a header that
 * blocks column reordering, and the renderers. setConstraint passes the constraint, filter and
 * hierarchy to the model, which rebuilds the rows. Selection queries turn each selected row into a
 * ProblemStateInterface: a problem row gives its own state, an entity row asks its parent Problem
 * for the component state, and an information row gives nothing. These states, and the entities
 * found under selected rows, drive the details view, camera zoom, related-row highlighting and the
 * enabling of the results panel's actions.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.saf.core.ui.SafTreeTable;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkTableCellRenderer;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.presentationplugin.IssueDetailsView;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.vecmath.Point3d;

import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

/**
 * SAF Extension used to show all the problems generated during checking on the current constraint.
 */
@ExtensionInterface
public class ConstraintTreeTable extends SafTreeTable
{
    private static final long serialVersionUID = 1L;

    /**
     * Background of unselected rows related to the current selection; the highlighter pairs it
     * with a white foreground.
     */
    private final Color LIGHT_BLUE_COLOR = new Color(165, 210, 255);

    /**
     * Stays null until setConstraint is called; zoomToSelectedComponents asks it for a zoom box.
     */
    private Constraint constraint = null;
    final ConstraintTreeTableModel model;
    /**
     * Used only to supply the leaf icon of entity rows in the tree column.
     */
    private final ItemTreeCellRenderer itemRenderer = new ItemTreeCellRenderer();
    /**
     * Icon drawn on InformationNode rows, loaded once per table from the plugin's resource bundle.
     */
    private final ImageIcon informationIcon = Icons.getIcon(CheckingPlugin.getInstance()
                    .getResources().getString("ConstraintTreeTable.INFORMATION.ICON"));
    /**
     * Fixed at construction and handed to the model again on every setConstraint call.
     */
    private final ItemFilter filter;
    /**
     * Receives the mouse adapter's events and owns the actions that enableActions switches on and
     * off.
     */
    public final ConstraintResultsPanel resultsPanel;
    /**
     * Replaced by the constructor argument and passed to the model with each constraint.
     */
    private ResultTreeHierarchy hierarchy = ResultTreeHierarchy.HIERARCHY;

    /**
     * Column renderers and widths are set after setTreeTableModel, because the ISSUES, HYPERLINK
     * and VIEWPOINT columns exist only once the three-column model is installed.
     */
    ConstraintTreeTable(ItemFilter filter,
                        ConstraintResultsPanel resultsPanel,
                        ResultTreeHierarchy hierarchy)
    {
        // Highlights unselected rows that relate to any selected problem state; selected rows
        // return false so the normal selection colours win.
        HighlightPredicate highlight = new HighlightPredicate()
        {
            @Override
            public boolean isHighlighted(Component component, ComponentAdapter adapter)
            {
                if (!adapter.isSelected()) {
                    // The ISSUES column is used because the model returns the tree node itself for
                    // that column.
                    IObjectTreeTableNode node =
                            (IObjectTreeTableNode) getValueAt(adapter.row, ConstraintTreeTableModel
                                    .ISSUES);
                    return isRelatedToSelection(node);
                }
                return false;
            }
        };

        ColorHighlighter hl = new ColorHighlighter(highlight, LIGHT_BLUE_COLOR, Color.white);
        addHighlighter(hl);
        this.hierarchy = hierarchy;
        this.resultsPanel = resultsPanel;
        this.filter = filter;
        // One adapter instance handles clicks, mouse motion and selection changes, so it always
        // sees the same table state.
        RuleTreeTableMouseAdapter ma = new RuleTreeTableMouseAdapter(resultsPanel, this);
        this.addMouseListener(ma);
        this.addMouseMotionListener(ma);
        // Several rows may be selected; collectSelectedPsis and getSelectedEntities walk every
        // selected row.
        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.getSelectionModel().addListSelectionListener(ma);

        // The model's root has no user object until setConstraint fills it.
        model = new ConstraintTreeTableModel();
        this.setTreeTableModel(model);

        // Set custom table header that won't allow reordering table columns
        this.setTableHeader(new CustomTableHeader(this));

        // The root holds the constraint itself, so the visible top rows are its children.
        this.setRootVisible(false);

        ResourceBundle bundle = CheckingPlugin.getInstance().getResources();
        ImageIcon snapshotIcon = Icons.getIcon(bundle.getString("ConstraintTreeTable.SNAPSHOT.ICON"));
        // The hyperlink header reuses the icon of the hyperlink plugin's view.
        Icon hyperlinkIcon = HyperlinkPlugin.getInstance().getView().getIcon();

        this.setCellRenderer(new IssueTreeCellRenderer());
        // The model maps the HYPERLINK and VIEWPOINT columns to these classes, so these renderers
        // are chosen per column by class.
        this.setDefaultRenderer(Hyperlink.class, new HyperlinkTableCellRenderer());
        this.setDefaultRenderer(IssueViewpoint.class, new IconCellRenderer());

        TableColumnModel columnModel = this.getColumnModel();
        columnModel.getColumn(ConstraintTreeTableModel.ISSUES).setHeaderRenderer(
                new IconHeaderRenderer(this.getTableHeader(), null));

        columnModel.getColumn(ConstraintTreeTableModel.VIEWPOINT).setHeaderRenderer(
                new IconHeaderRenderer(this.getTableHeader(), snapshotIcon));

        columnModel.getColumn(ConstraintTreeTableModel.HYPERLINK).setHeaderRenderer(
                new IconHeaderRenderer(this.getTableHeader(), hyperlinkIcon));

        // The HYPERLINK and VIEWPOINT columns are fixed at 21 pixels to fit one icon.
        setColumnWidth(ConstraintTreeTableModel.HYPERLINK, 21, true);
        setColumnWidth(ConstraintTreeTableModel.VIEWPOINT, 21, true);
    }

    /**
     * Entity rows are compared through their component state, which the model gets from the parent
     * Problem; other rows are compared by their user object. The row is related when any selected
     * state's related-problems collection contains that object. This runs once per painted
     * unselected row, and each call rebuilds the selected-state list.
     */
    private boolean isRelatedToSelection(IObjectTreeTableNode treeNode)
    {
        if (treeNode == null || treeNode instanceof InformationNode) {
            return false;
        }

        Object userObject = treeNode.getUserObject();
        if (userObject instanceof Entity) {
            // the user object is an entity, choose its component state
            ConstraintTreeTableModel model = (ConstraintTreeTableModel) this.getTreeTableModel();
            userObject = model.getProblemStateInterface(treeNode);
        }
        // With false, every selected problem state counts, whether or not it has a viewpoint.
        ArrayList<ProblemStateInterface> psis = getSelectedPsis(false);
        for (Object object : psis) {
            if (object instanceof ProblemStateInterface) {
                ProblemStateInterface psi = (ProblemStateInterface) object;
                if (Issue.getAllRelatedProblems(psi).contains(userObject)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The selection is cleared only when a different constraint object arrives. Passing the same
     * one again re-applies the filter and hierarchy and keeps the selected row indices, even if
     * the rebuilt rows differ.
     */
    public final void setConstraint(Constraint constraint)
    {
        if (constraint != this.constraint) {
            this.clearSelection();
        }
        this.constraint = constraint;
        // The model resets the root's hierarchy and user object and rebuilds the tree through
        // applyFilter.
        model.setConstraint(constraint, filter, hierarchy);

        this.repaint();
    }

    public Constraint getConstraint()
    {
        return constraint;
    }

    /**
     * Resolves the row under a point the same way as the selection queries. An entity row's parent
     * must hold a Problem, because the cast is unconditional.
     */
    public ProblemStateInterface getPointedProblemStateInterface(Point p)
    {
        ProblemStateInterface psi = null;
        int rowIndex = rowAtPoint(p);
        IObjectTreeTableNode node = (IObjectTreeTableNode) getValueAt(rowIndex,
                ConstraintTreeTableModel.ISSUES);
        if (node != null) {
            Object userObject = node.getUserObject();
            if (userObject instanceof ProblemStateInterface && !(node instanceof InformationNode)) {
                psi = (ProblemStateInterface) userObject;
            } else if (userObject instanceof Entity) {
                Problem issue = (Problem) ((IObjectTreeTableNode) node.getParent())
                        .getUserObject();
                psi = issue.getComponentState((Entity) userObject);
            }
        }
        return psi;
    }

    /**
     * Without multiselect this returns null unless exactly one row is selected. With it,
     * getSelectedRow picks the lowest selected index: with rows 2 and 5 selected, false gives null
     * and true resolves row 2.
     */
    ProblemStateInterface getSelectedPsi(boolean enableMultiSelect)
    {
        ProblemStateInterface psi = null;

        int selectedRow = -1;

        if (enableMultiSelect || getSelectedRowCount() == 1) {
            selectedRow = getSelectedRow();
        }

        if (selectedRow >= 0) {
            IObjectTreeTableNode node = (IObjectTreeTableNode) getValueAt(selectedRow,
                    ConstraintTreeTableModel.ISSUES);
            Object userObject = node.getUserObject();
            if (userObject instanceof ProblemStateInterface && !(node instanceof InformationNode)) {
                psi = (ProblemStateInterface) userObject;
            } else if (userObject instanceof Entity) {
                Problem issue = (Problem) ((IObjectTreeTableNode) node.getParent())
                        .getUserObject();
                psi = issue.getComponentState((Entity) userObject);
            }
        }

        return psi;
    }

    /**
     * Plain selected states, without the snapshot requirement or the mapping to parent issues.
     */
    public ArrayList<ProblemStateInterface> getSelectedPsis(boolean requireViewpoint)
    {
        return collectSelectedPsis(requireViewpoint, false, false);
    }

    /**
     * Each selected row maps to a state: an entity row gives its parent Problem's component state,
     * an information row or a non-state user object gives nothing. With useParentIssue the state
     * is replaced by its parent issue when one exists. The list is never deduplicated, so two
     * entity rows under one problem can add that problem twice.
     */
    private ArrayList<ProblemStateInterface> collectSelectedPsis(boolean requireViewpoint,
                                                                 boolean requireSnapshot,
                                                                 boolean useParentIssue)
    {
        ArrayList<ProblemStateInterface> psis = new ArrayList<>();

        int[] selectedRows = getSelectedRows();
        for (int k = 0; k < selectedRows.length; k++) {
            IObjectTreeTableNode node = (IObjectTreeTableNode) getValueAt(selectedRows[k],
                    ConstraintTreeTableModel.ISSUES);
            Object userObject = null;
            if (node != null) {
                userObject = node.getUserObject();
            }
            if (userObject instanceof Entity) {
                Problem issue = (Problem) ((IObjectTreeTableNode) node.getParent()).getUserObject();
                userObject = issue.getComponentState((Entity) userObject);
            } else if (node instanceof InformationNode || !(userObject instanceof ProblemStateInterface)) {
                userObject = null;
            }

            if (userObject != null) {
                ProblemStateInterface psi = (ProblemStateInterface) userObject;
                if (useParentIssue) {
                    ProblemStateInterface parent = Problem.getParentIssue(psi);
                    if (parent != null) {
                        psi = parent;
                    }
                }
                // With requireViewpoint false every state is kept, and requireSnapshot only
                // matters when requireViewpoint is true; for example (true, true) keeps only
                // states whose viewpoint exists and has a snapshot.
                if (!requireViewpoint || (
                        psi.getIssueViewpoint() != null && (
                                !requireSnapshot || psi.getIssueViewpoint().hasSnapshot()
                        )
                )) {
                    psis.add(psi);
                }
            }
        }

        return psis;
    }

    /**
     * Walks the subtree recursively: a group node adds every Entity related to it through Groups,
     * an entity node adds itself, and InformationNode children are skipped with their whole
     * subtree. The HashSet drops an entity that appears under several problems.
     */
    private void collectEntities(MutableTreeTableNode node, HashSet<IComponent> entities)
    {
        Object userObject = node.getUserObject();
        if (userObject instanceof SGroup) {
            SGroup group = (SGroup) userObject;
            entities.addAll(group.getRelated(Groups.class, Entity.class));
        } else if (userObject instanceof Entity) {
            entities.add((Entity) userObject);
        }
        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            MutableTreeTableNode childNode = (MutableTreeTableNode) children.nextElement();
            if (!(childNode instanceof InformationNode)) {
                collectEntities(childNode, entities);
            }
        }
    }

    /**
     * Selecting a problem row gathers every entity beneath it, not just directly selected entity
     * rows.
     */
    public HashSet<IComponent> getSelectedEntities()
    {
        int[] selectedRows = getSelectedRows();
        HashSet<IComponent> entities = new HashSet<>();

        for (int selectedRow : selectedRows) {
            IObjectTreeTableNode node = (IObjectTreeTableNode) getValueAt(selectedRow,
                    ConstraintTreeTableModel.ISSUES);
            collectEntities(node, entities);
        }
        return entities;
    }

    /**
     * Show information about the currently selected issue.
     */
    public void showSelectedInfo()
    {
        // If a row is selected, show the appropriate information.
        int selectedRow = getSelectedRow();
        // Fetched before the branch because both the selected and the empty case use it.
        IssueDetailsView issueDetailsView = PresentationPlugin.getInstance().getIssueDetailsView();
        if (selectedRow >= 0) {
            IObjectTreeTableNode node = (IObjectTreeTableNode) getValueAt(selectedRow,
                    ConstraintTreeTableModel.ISSUES);
            // This branch only clears the component viewer and leaves the details panel as it was.
            if (node instanceof InformationNode) {
                // Information node without entity is selected, clear the component viewer.
                ComponentViewerPlugin.getInstance().clearView();
            } else {
                Object userObject = node.getUserObject();
                if (userObject instanceof IObject) {
                    ComponentViewerPlugin.getInstance().viewComponent((IObject) userObject, false);
                    IObjectTreeTableNode parent = (IObjectTreeTableNode) node.getParent();
                    if (parent != null) {
                        Object parentUserObject = parent.getUserObject();
                        if (parentUserObject instanceof Problem && userObject instanceof IComponent) {
                            ((Problem) parentUserObject).getComponentState((Entity) userObject);
                        }
                    }
                }
                // The details panel is filled only while visible, with parent issues whose
                // viewpoints have snapshots.
                if (issueDetailsView.isVisible()) {
                    ArrayList<ProblemStateInterface> psis = collectSelectedPsis(true, true, true);
                    issueDetailsView.getIssueDetailsViewPanel().setProblemStateInterfaces(
                            psis.toArray(new ProblemStateInterface[psis.size()]));
                }
            }
        } else {
            // With no selection the panel is emptied even when it is hidden.
            issueDetailsView.getIssueDetailsViewPanel().setProblemStateInterfaces(null);
        }
    }

    /**
     * If the selection holds problems and the constraint can compute a box for them, getZoomBox
     * fills min and max and the camera frames that box. Otherwise the camera frames every entity
     * under the selected rows.
     */
    public void zoomToSelectedComponents()
    {
        // Output parameters, written by getZoomBox.
        Point3d min = new Point3d();
        Point3d max = new Point3d();

        Collection<Problem> problems = getSelectedUserObjects(false, Problem.class);
        if (!problems.isEmpty() && constraint.getZoomBox(problems, min, max)) {
            Java3dPlugin.getInstance().getCamera().lookAtBox(min, max, true);
        } else {
            HashSet<IComponent> selectedEntities = getSelectedEntities();
            Java3dPlugin.getInstance().getCamera().lookAtComponents(selectedEntities, true);
        }
    }

    /**
     * Works only for a single selected row; returns false when there is nothing to show, so the
     * caller can react.
     */
    public boolean zoomToSelectedViewpoint()
    {
        ProblemStateInterface psi = getSelectedPsi(false);

        if (psi != null) {
            IssueViewpoint viewpoint = psi.getIssueViewpoint();
            if (viewpoint != null) {
                viewpoint.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Selected states are collapsed into a set of parent issues. For example, a problem row plus
     * two entity rows under it count as one issue, so the viewpoint action can still be enabled.
     * Component actions need at least one entity under the selection. Zoom to viewpoint also needs
     * exactly one distinct issue whose viewpoint has a snapshot or comments.
     */
    public void enableActions()
    {
        // Get selected issues - if only one is selected, use it to check if viewpoint images exist.
        int snapshotCount = 0;
        boolean hasAnimationKeyFrame = false;

        ArrayList<ProblemStateInterface> psis = getSelectedPsis(false);
        HashSet<ProblemStateInterface> selectedIssues = new HashSet<>(psis.size());
        for (ProblemStateInterface psiIterator : psis) {
            // When no parent issue is returned, the selected state itself stands for the issue.
            ProblemStateInterface psi = Issue.getParentIssue(psiIterator);
            if (psi == null) {
                selectedIssues.add(psiIterator);
            } else {
                selectedIssues.add(psi);
            }
        }
        if (selectedIssues.size() == 1) {
            ProblemStateInterface psi = selectedIssues.iterator().next();
            IssueViewpoint viewpoint = psi.getIssueViewpoint();
            if (viewpoint != null) {
                // snapshotCount is only ever 0 or 1 here, and only its non-zero test is used.
                snapshotCount = viewpoint.hasSnapshot() || viewpoint.hasComments() ? 1 : 0;
                hasAnimationKeyFrame = viewpoint.hasAnimationKeyFrame() && viewpoint.hasVisualization();
            }
        }

        ConstraintResultsPanel resultsPanel = this.resultsPanel;

        boolean enableIsolateChecker = !getSelectedEntities().isEmpty();
        resultsPanel.getZoomToComponentsAction().setEnabled(enableIsolateChecker);
        resultsPanel.getIsolateComponentsAction().setEnabled(enableIsolateChecker);
        resultsPanel.getHideComponentsAction().setEnabled(enableIsolateChecker);

        resultsPanel.getAddComponentsToSelectionAction().setEnabled(enableIsolateChecker);
        resultsPanel.getRemoveComponentFromSelectionAction().setEnabled(enableIsolateChecker);
        resultsPanel.getSetComponentsToSelectionAction().setEnabled(enableIsolateChecker);

        resultsPanel.getZoomToViewpointAction().setEnabled(enableIsolateChecker && snapshotCount != 0);
        resultsPanel.getAddViewpointAction().setEnabled(enableIsolateChecker);
        resultsPanel.getAddToPresentationAction().setEnabled(enableIsolateChecker);

        // Unlike the other actions, playing the animation does not depend on entities being
        // selected.
        resultsPanel.getPlayAnimationAction().setEnabled(hasAnimationKeyFrame);
    }

    /**
     * Sets the icon and font before delegating to DefaultTreeCellRenderer. One instance paints
     * every row, so each call resets the font to plain and sets all three icons, which keeps one
     * row's state out of the next.
     */
    private class IssueTreeCellRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        private final Font plainFont;
        private final Font boldFont;

        /**
         * Both fonts are derived once from a fresh JLabel's default font.
         */
        private IssueTreeCellRenderer() {
            JLabel label = new JLabel();
            plainFont = label.getFont().deriveFont(Font.PLAIN);
            boldFont = label.getFont().deriveFont(Font.BOLD);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                      boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
            setFont(plainFont);
            IObjectTreeTableNode node = (IObjectTreeTableNode) value;
            Object userObject = node.getUserObject();
            IObjectTreeTableNode parent = (IObjectTreeTableNode) node.getParent();
            Object parentObject = parent != null ? parent.getUserObject() : null;
            
            Icon iconResource = null;
            // Information rows get the information icon. Problem states show their decision icon
            // when accepted or rejected, with the folder variant for categories; otherwise they
            // show the severity icon, with NORMAL used when severity is null. Unread states are
            // bold. Any other user object gets no icon.
            if (node instanceof InformationNode) {
                iconResource = informationIcon;
            } else if (userObject instanceof ProblemStateInterface) {
                ProblemStateInterface psi = (ProblemStateInterface) userObject;
                DecisionState state = psi.getDecisionState();
                if (state == DecisionState.ACCEPTED || state == DecisionState.REJECTED) {
                    iconResource = userObject instanceof ProblemCategory ? state.getFolderIcon()
                            : state.getIcon();
                } else {
                    IssueSeverity severity = psi.getSeverity();
                    if (severity == null) {
                        severity = IssueSeverity.NORMAL;
                    }
                    iconResource = (userObject instanceof ProblemCategory) ? severity
                            .getCategoryIcon() : severity.getIcon();
                }
                if (!psi.getReadState()) {
                    this.setFont(this.boldFont);
                }
            } else if (userObject instanceof Entity) {
                Entity entity = (Entity) userObject;
                iconResource = itemRenderer.getObjectLeafIcon(entity);
                // An entity under a Problem gets an overlay taken from that problem's decision for
                // the entity, or else from the component state's severity.
                if (parentObject instanceof Problem) {
                    Icon overlayIcon = null;
                    ProblemStateInterface componentState = ((Problem) parentObject)
                            .getComponentState(entity);
                    DecisionState state = ((Problem) parentObject).getDecisionState(entity);
                    IssueSeverity severity = componentState.getSeverity();
                    if (state == DecisionState.ACCEPTED || state == DecisionState.REJECTED) {
                        overlayIcon = state.getIcon();
                    } else if (severity != null) {
                        overlayIcon = severity.getIcon();
                    }

                    if (overlayIcon != null) {
                        // The overlay is passed first and the entity's own icon second.
                        iconResource = new CompoundIcon(overlayIcon, iconResource);
                    }
                }
            }
            // DefaultTreeCellRenderer picks the open, closed or leaf icon by row state, so all
            // three get the same icon.
            this.setOpenIcon(iconResource);
            this.setClosedIcon(iconResource);
            this.setLeafIcon(iconResource);
            return super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf,
                    row, hasFocus);
        }
    }

    /**
     * Header tooltips are looked up by model column index.
     */
    private static final class CustomTableHeader extends JXTableHeader {
        private static final long serialVersionUID = 1L;

        /**
         * Resolved once when the class is initialised.
         */
        private static final String[] toolTips = {
                CheckingPlugin.getInstance().getString("ConstraintTreeTable.Issue.Tooltip"),
                CheckingPlugin.getInstance().getString("ConstraintTreeTable.Hyperlink.Tooltip"),
                CheckingPlugin.getInstance().getString("ConstraintTreeTable.Viewpoint.Tooltip"),
        };

        private CustomTableHeader(IObjectTreeTable treeTable) {
            super(treeTable.getColumnModel());
            setTable(treeTable);

            // Disable column reordering
            this.setReorderingAllowed(false);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            String toolTipText = null;

            // The view index under the mouse is mapped to the model index, which indexes the
            // tooltip array.
            int columnIndex = columnModel.getColumnIndexAtX(event.getPoint().x);
            int modelIndex = columnModel.getColumn(columnIndex).getModelIndex();

            // A model index with no tooltip entry gives no tooltip.
            if (modelIndex >= 0 && modelIndex < toolTips.length) {
                toolTipText = toolTips[modelIndex];
            }
            return toolTipText;
        }
    }
}
