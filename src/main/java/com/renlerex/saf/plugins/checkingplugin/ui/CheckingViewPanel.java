/*
 * Shows the plugin's loaded constraint models as a tree table and keeps the plugin's current
 * model, current results, selection and task list in step with the rows the user picks. Rows come
 * from a hidden RootNode whose children are the plugin's models in plugin order. Each
 * ConstraintNode expands a model into those of its entities that have no KeepsGate relation, and a
 * constraint into the entities tied to it through KeepsGate. Rebuilds go through the header's
 * filter buttons and run on the event queue. RuleTreeTableModel supplies per-column icons, results
 * and score text, while the header paints a toolbar of filter buttons into column 4 and maps
 * header clicks onto those buttons by x position. Models register this panel as their
 * ConstraintCheckedListener when added, so check events repaint rows and push progress to the
 * status bar.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintCheckedEvent;
import com.renlerex.sae.greenox.ConstraintCheckedListener;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.KeepsGate;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.SafMenu;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.HyperlinkTableCellRenderer;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPluginUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTableHeader;

/**
 * Panel for the checking view. Shows the loaded {@link ConstraintModel}s in a tree table.
 * <p>
 * Each {@link Constraint} of a model is a child node and the entities related to a constraint
 * through {@link KeepsGate} are child nodes of it. Entities kept by a gate are not shown directly
 * under the model.
 */
@ExtensionInterface
public final class CheckingViewPanel extends ViewPanel implements ConstraintCheckedListener, PlugInStateChangedListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Read once at class initialisation from the plugin singleton, so CheckingPlugin.getInstance()
     * must already return a plugin with loaded resources when this class is first used. The column
     * names and the select action labels read from it.
     */
    private static final ResourceBundle resources = CheckingPlugin.getInstance().getResources();

    /**
     * Popup shown by TreeMouseListener.showPopup. The constructor fills it, and viewer sessions
     * get a shorter menu without tools, select, convert, enable, disable and close entries.
     */
    private final SafPopupMenu checkingMenu = new SafPopupMenu();

    /**
     * Hidden root of the tree whose children are the models. updateCardVisibility treats a leaf
     * root as "no models loaded", and updateCurrentSelection treats a row whose parent is this
     * node as a top-level model.
     */
    private final IObjectTreeTableNode root = new RootNode();

    /**
     * Shared model that applyFilter locks while rebuilding nodes and that updateCurrentSelection
     * locks while reading rows, so a selection is never read mid-rebuild.
     */
    private final IObjectTreeTableModel treeTableModel = new RuleTreeTableModel(root);

    private final IObjectTreeTable treeTable = new IObjectTreeTable(treeTableModel);

    /**
     * The four select actions fill the select submenu. Each one selects the entities of problems
     * whose decision state matches its state, and the null state of selectAllAction selects every
     * involved entity. They start disabled, and refreshSyncState and updateActionStates turn them
     * on.
     */
    private final SelectWithStateAction selectAcceptedAction = new SelectWithStateAction(
        "SelectAcceptedAction", DecisionState.ACCEPTED);

    private final SelectWithStateAction selectRejectAction = new SelectWithStateAction(
        "SelectRejectedAction", DecisionState.REJECTED);

    private final SelectWithStateAction selectUndefinedAction = new SelectWithStateAction(
        "SelectUndefinedAction", DecisionState.UNDEFINED);

    private final SelectWithStateAction selectAllAction = new SelectWithStateAction(
        "SelectAllAction", null);

    /**
     * Renderer for column 4 results. check() turns its progress bar flag on for the duration of a
     * run.
     */
    private final ConstraintResultTableCellRenderer resultRenderer =
        new ConstraintResultTableCellRenderer();

    /**
     * The three show-view actions open the plugin's tools, report and parameters views.
     * updateActionStates enables them only when exactly one constraint is selected, and the
     * double-click handler calls the tools and report ones directly.
     */
    private final ShowViewAction toolsAction = new ShowViewAction(CheckingPlugin.getInstance()
        .getToolsView(), "ShowToolsAction", 1);

    private final ShowViewAction reportAction = new ShowViewAction(CheckingPlugin.getInstance()
        .getReportView(), "ShowReportAction", 0);

    private final ShowViewAction parametersAction = new ShowViewAction(CheckingPlugin.getInstance()
        .getParametersView(), "ShowParametersAction", 0);

    /**
     * Toggle buttons drawn in the column 4 header. Their applyFilters rebuilds this tree with the
     * current filter and passes the same filter to the results view, whose panel is cast to
     * ConstraintResultsPanel, so that view must use that panel type.
     */
    private final ResultFilteringButtons filteringButtons = new ResultFilteringButtons()
    {

        @Override
        public void applyFilters()
        {
            applyFilter(getFilter());
            ((ConstraintResultsPanel) CheckingPlugin.getInstance().getResultsView().getViewPanel())
                .applyFilters(getFilter());
            // Asks for a new layout of the table once the shown row set may have changed.
            treeTable.revalidate();
        }

    };

    /**
     * One shared Runnable that check, constraintChecked and SetEnabledAction post through
     * invokeLater, so the repaint happens on the event thread whichever thread raised it.
     */
    private final Runnable tableUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            treeTable.repaint();
        }

    };

    /**
     * Captured in the constructor. refreshSyncState restores the table text to this colour when
     * results are back in sync after being greyed.
     */
    private Color defaultForegroundColor;

    /**
     * Accepts an entity only when it has no KeepsGate relation. ConstraintNode.getChildren uses
     * it, so an entity kept by a gate is shown under its constraint instead of directly under the
     * model.
     */
    private static final EntityFilterInterface gateFreeFilter = new EntityFilterInterface()
    {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity entity)
        {
            return entity.getRelated(KeepsGate.class, false).isEmpty();
        }

    };

    /**
     * The three icons are read from the plugin views at class initialisation. They are shared by
     * the header renderers of columns 1 to 3 and by the icon cells of columns 2 and 3.
     */
    private static final Icon hyperlinkIcon;

    private static final Icon toolsIcon;

    private static final Icon reportIcon;

    static
    {
        hyperlinkIcon = HyperlinkPlugin.getInstance().getView().getIcon();
        toolsIcon = CheckingPlugin.getInstance().getToolsView().getIcon();
        reportIcon = CheckingPlugin.getInstance().getReportView().getIcon();
    }

    /**
     * Built in the constructor. refreshSyncState walks its items even in viewer sessions, where it
     * is never added to the popup.
     */
    private SafMenu selectMenu;

    /**
     * The enable and disable actions are shown in the popup outside viewer sessions.
     * updateActionStates sets their enabled flags from the enabled states of the selected rows.
     */
    private SetEnabledAction enableAction = new SetEnabledAction(true);

    private SetEnabledAction disableAction = new SetEnabledAction(false);

    /**
     * Creates a new instance
     *
     * @param view The CheckingView related to this
     */
    public CheckingViewPanel(IView view)
    {
        super(view);

        // Taken right after super, before the table is ever greyed, so the in-sync colour is the
        // panel's own default.
        defaultForegroundColor = getForeground();

        // Handles double clicks on the tools and report columns and opens the popup menu.
        treeTable.addMouseListener(new TreeMouseListener());

        // Same bundle as the static field, read again into a local.
        ResourceBundle resources = CheckingPlugin.getInstance().getResources();

        // This is a global Swing setting, so every popup created afterwards in the application is
        // heavyweight, not just this menu.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        // Viewer sessions get only the report, parameters and hyperlink entries.
        if (!Session.isViewer())
        {
            checkingMenu.add(toolsAction);
        }
        checkingMenu.add(reportAction);
        checkingMenu.add(parametersAction);
        // The submenu holds the four select actions. refreshSyncState later enables or disables
        // them as a group.
        selectMenu = new SafMenu(resources.getString("ConstraintSetPanel.SELECT"));
        selectMenu.setIcon(SelectionPlugin.getInstance().getSelectionView().getIcon());
        selectMenu.add(selectAcceptedAction);
        selectMenu.add(selectRejectAction);
        selectMenu.add(selectUndefinedAction);
        selectMenu.add(selectAllAction);
        if (!Session.isViewer())
        {
            checkingMenu.addSeparator();
            checkingMenu.add(selectMenu);
            checkingMenu.add(CheckingPlugin.getInstance().getConvertToPresentationAction());
            checkingMenu.add(enableAction);
            checkingMenu.add(disableAction);
            checkingMenu.addSeparator();
            checkingMenu.add(CheckingPlugin.getInstance().getCloseAction());
        }

        // The hyperlink submenu is added in every session, viewer or not.
        checkingMenu.addSeparator();
        checkingMenu.add(new CheckingViewHyperlinkMenu());

        // HeaderToolBar packs itself in its constructor, so bar.getWidth() is already valid when
        // column 4 is sized below.
        HeaderToolBar bar = new HeaderToolBar(filteringButtons.getButtons());
        // The header installs the icon renderers for columns 0 to 3, the toolbar renderer for
        // column 4, and its click listener.
        RuleTreeTableHeader header = new RuleTreeTableHeader(treeTable, bar);
        treeTable.setTableHeader(header);
        treeTable.setObjectTreeCellRenderer(new ItemTreeCellRenderer());
        treeTable.setTreeTableModel(treeTableModel);
        // The root is hidden, so the models appear as top-level rows.
        treeTable.setRootVisible(false);
        treeTable.getTreeSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());
        // Renderers are chosen by the column classes that RuleTreeTableModel.getColumnClass
        // returns: 4 for results, 2 and 3 for icons, 1 for hyperlinks.
        treeTable.setDefaultRenderer(ConstraintResultsEnumeration.class, resultRenderer);
        treeTable.setDefaultRenderer(Icon.class, new IconCellRenderer());
        treeTable.setDefaultRenderer(Hyperlink.class, new HyperlinkTableCellRenderer());
        // Columns 1 to 3 are given 21 pixels for their single icons, and column 4 the width of the
        // packed toolbar so all its buttons fit.
        treeTable.setColumnWidth(1, 21, true);
        treeTable.setColumnWidth(2, 21, true);
        treeTable.setColumnWidth(3, 21, true);
        treeTable.setColumnWidth(4, bar.getWidth(), true);
        // Multiple intervals are allowed because getSelected, getSelectedConstraints and
        // SetEnabledAction all walk every selected row.
        treeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // The NO_RULESETS card holds only a label for the open-recommended action. The RULESETS
        // card holds the scrolled table. updateCardVisibility switches between them.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(
            ActionLabel.createActionLabelPanel
                (CheckingPlugin.getInstance().getOpenRecommendedAction()),
            BorderLayout.NORTH
        );
        addCard(panel, "NO_RULESETS");
        addCard(Ui.createScrollPane(treeTable, -1, false), "RULESETS");
    } // CheckingViewPanel

    private void updateCardVisibility()
    {
        // Called after each add or remove, once the tree has been rebuilt.
        showCard(root.isLeaf() ? "NO_RULESETS" : "RULESETS");
    } // updateCardVisibility

    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
        // Forwards every plugin state change to the perspective's task list, whatever the plugin.
        Application.getApplication().getPerspective().updatePluginTasks(event);
    }

    /**
     * Update PluginTaskPanel state due to latest removal/addition of model(s).
     *
     * @param showWindow Whether to show the task window if there are incomplete tasks (true) or
     *            only update the tasks (false)
     */
    public void updateTaskPanel(boolean showWindow)
    {
        // Viewer sessions never get plugin tasks.
        if (!Session.isViewer())
        {
            // Tasks are gathered on the calling thread from a copy of the models list and then
            // handed to the perspective on the event thread.
            final ArrayList pluginTasks = new ArrayList();
            ArrayList models = new ArrayList(CheckingPlugin.getInstance().getModels());
            for (Iterator i = models.iterator(); i.hasNext();)
            {
                ConstraintModel model = (ConstraintModel) i.next();
                pluginTasks.addAll(model.getPluginTasks());
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    Perspective perspective = Application.getApplication().getPerspective();
                    // When true, the task window opens only if some tasks are incomplete. When
                    // false, the perspective's task list for this plugin is just replaced.
                    if (showWindow)
                    {
                        perspective.showPluginTaskWindowIfIncompleteTasks(CheckingPlugin.
                            getInstance(), pluginTasks, CheckingPlugin.getInstance().
                            getCheckingView());
                    }
                    else
                    {
                        perspective.setPluginTasks(CheckingPlugin.getInstance(), pluginTasks);
                    }
                }
            });
        }
    }

    /**
     * Adds a ConstraintSet to the viewport
     *
     * @param model the model to add
     */
    public void addConstraintModel(ConstraintModel model)
    {
        // A null model is ignored.
        if (model != null)
        {
            boolean filterReset = false;
            // Any selected filter toggle is cleared before the new model is shown. updateTree
            // below then rebuilds with the buttons' filter as it stands after this reset.
            for (AbstractToggleAction a : filteringButtons.getActions())
            {
                if (a.isSelected())
                {
                    a.setSelected(false);
                    filterReset = true;
                }
            }
            if (filterReset)
            {
                // Repaint the header to show the reset filter buttons
                treeTable.getTableHeader().repaint();
            }
            // Registers this panel so constraintChecked receives the model's check events.
            model.addConstraintCheckedListener(this);
            updateTree();
            // Expands the last top-level row so its children are visible. With three models, for
            // example, the third row is expanded.
            if (!root.isLeaf())
            {
                treeTable.expandPath(new TreePath(new Object[] { root,
                    root.getChildAt(root.getChildCount() - 1) }));
            }
            updateCardVisibility();
            // The task window is offered only if this view's perspective is currently visible.
            refreshSyncState();
            updateTaskPanel(getView().isPerspectiveVisible());
        }
    } // addConstraintModel

    /**
     * Removes a ConstraintSet from the viewport
     *
     * @param model the model to remove
     */
    public void removeConstraintModel(ConstraintModel model)
    {
        // A null model is ignored. The tree is rebuilt from the plugin's model list, so the
        // model's row disappears only if the model has already left CheckingPlugin.getModels().
        if (model != null)
        {
            updateTree();
            updateCardVisibility();
            // Only updates the tasks and never opens the task window.
            updateTaskPanel(false);
        }
    } // removeConstraintModel

    /**
     * Refreshes the synchronisation state in the GUI
     */
    public void refreshSyncState()
    {
        // When results are not in sync, every select action is disabled. updateActionStates
        // recomputes these flags each time the popup opens, so this holds only until then.
        boolean inSync = CheckingPlugin.getInstance().isResultsInSync();
        int itemCount = selectMenu.getItemCount();
        // Only items whose action is a SelectWithStateAction are touched. The instanceof test also
        // skips null entries.
        for (int i = 0; i < itemCount; i++)
        {
            JMenuItem item = selectMenu.getItem(i);

            if (item instanceof AbstractButton)
            {
                AbstractButton button = (AbstractButton) item;
                Action action = button.getAction();
                if (action instanceof SelectWithStateAction)
                {
                    action.setEnabled(inSync);
                }
            }
        }

        String title;
        Color foreground;
        if (inSync)
        {
            // The column 0 title is one of three resource strings: a selected variant when a
            // "Checked Selection" set exists, the plain name otherwise, and an unsync variant with
            // grey text when out of sync.
            boolean selected =
                SelectionPlugin.getInstance().getSelectionSet("Checked Selection") != null;
            title = resources.getString(selected
                ? "ConstraintSetPanel.CsetColumn.NAME_SELECTED"
                : "ConstraintSetPanel.CsetColumn.NAME");
            foreground = defaultForegroundColor;
        }
        else
        {
            title = resources.getString("ConstraintSetPanel.CsetColumn.NAME_UNSYNC");
            foreground = Color.gray;
        }
        setColumnHeader(treeTable, 0, title);
        treeTable.setForeground(foreground);
        treeTable.getTableHeader().repaint();
    } // refreshSyncState

    private void setColumnHeader(IObjectTreeTable table, int column, String title)
    {
        // A null title falls back to the model's name for that column. For column 0 this is the
        // CsetColumn.NAME string.
        if (title == null)
        {
            title = table.getColumnName(column);
        }
        table.getTableHeader().getColumnModel().getColumn(column).setHeaderValue(title);
    } // setColumnHeader

    /**
     * Runs the checks of all rulesets, limited to the checked selection if there is one
     *
     * @param resetFirst True to reset the checked state of all rulesets first
     */
    public void check(boolean resetFirst)
    {
        // Result cells show a progress bar while the models are checked.
        resultRenderer.setShowProgressBar(true);
        // When this named selection set exists, each model is checked against only its Entity
        // members and other components are dropped. With no set, runCheck gets null.
        SelectionSet<IComponent> sset = SelectionPlugin.getInstance().getSelectionSet("Checked Selection");
        long startTime = System.currentTimeMillis();
        // Resetting is done for every model before the first check starts.
        if (resetFirst)
        {
            for (ConstraintModel model : CheckingPlugin.getInstance().getModels())
            {
                model.resetChecked();
            }
        }
        for (ConstraintModel model : CheckingPlugin.getInstance().getModels())
        {
            // Interruption is tested between models only, so the model currently checking
            // finishes. The remaining models are skipped, and the duration is still tracked.
            if (Thread.currentThread().isInterrupted())
            {
                break;
            }

            if (sset == null)
            {
                model.runCheck(null);
            }
            else
            {
                model.runCheck(sset.stream().filter(e -> e instanceof Entity)
                    .map(e -> (Entity) e).collect(Collectors.toList()));
            }
        }
        // Elapsed milliseconds, including any reset, sent to analytics.
        long checkDuration = System.currentTimeMillis() - startTime;
        AnalyticsPlugin.getInstance().track("ALL_RULES_CHECK_DURATION", "Execution times",
            checkDuration);
        resultRenderer.setShowProgressBar(false);

        // The repaint is posted to the event thread whichever thread ran the check.
        SwingUtilities.invokeLater(tableUpdater);
    } // check

    /**
     * Get the selected constraints, both rules and constraints
     *
     * @return the selected constraints
     */
    public Collection<ConstraintControlInterface> getSelected()
    {
        // Returns a Vector, which updateActionStates relies on through a cast. A row counts only
        // if column 0 holds a ConstraintNode whose user object is an Entity, which is then cast to
        // ConstraintControlInterface.
        Collection<ConstraintControlInterface> selected = new Vector<ConstraintControlInterface>();
        int[] rows = treeTable.getSelectedRows();
        for (int row : rows)
        {
            Object obj = treeTable.getValueAt(row, 0);
            if (obj instanceof ConstraintNode)
            {
                ConstraintNode node = (ConstraintNode) obj;
                Object userObject = node.getUserObject();
                if (userObject instanceof Entity)
                {
                    selected.add((ConstraintControlInterface) userObject);
                }
            }
        }
        return selected;
    } // getSelected

    /**
     * Return all selected rulesets.
     *
     * @return the selected rulesets
     */
    public HashSet<ConstraintModel> getSelectedRulesets()
    {
        // The set keeps each model once, however many of its rows are selected.
        HashSet<ConstraintModel> models = new HashSet<ConstraintModel>();
        int[] rows = treeTable.getSelectedRows();
        for (int row : rows)
        {
            Object obj = treeTable.getValueAt(row, 0);
            if (obj instanceof ConstraintNode)
            {
                ConstraintNode node = (ConstraintNode) obj;
                Object userObject = node.getUserObject();
                if (userObject instanceof ConstraintModel)
                {
                    models.add((ConstraintModel) userObject);
                }
            }
        }
        return models;
    } // getSelectedRulesets

    /**
     * Checks if only rulesets are selected.
     *
     * @return true if only rulesets are selected.
     */
    public boolean isOnlyRootsSelected()
    {
        // Returns false as soon as a constraint, or a savable model nested inside another
        // ConstraintModel, is selected. An empty selection also gives false. For example, two
        // top-level models give true, while one model plus one constraint gives false.
        Collection selected = getSelected();
        Iterator iter = selected.iterator();
        while (iter.hasNext())
        {
            ConstraintControlInterface cci = (ConstraintControlInterface) iter.next();
            if (cci instanceof Constraint)
            {
                return false;
            }
            else if (cci instanceof ConstraintModel) // a savable ruleset inside another ruleset
            // is not a root
            {
                ConstraintModel cm = (ConstraintModel) cci;
                Model superModel = cm.getModel();
                if (superModel instanceof ConstraintModel && cm.isSavable())
                {
                    return false;
                }
            }
        }
        return !selected.isEmpty();
    } // isOnlyRootsSelected

    /**
     * Get the selected constraints
     *
     * @param checkedOnly True to get only checked ones, false otherwise
     * @param includeModels True to also include the constraints of selected rulesets
     * @return the selected
     */
    private Constraint[] getSelectedConstraints(boolean checkedOnly, boolean includeModels)
    {
        // Constraint rows are taken as they are, and model rows are expanded through
        // getPossibleConstraints(true). With checkedOnly, an unchecked model adds nothing even if
        // some of its constraints are checked. A constraint selected both directly and through its
        // model is listed twice.
        int[] rows = treeTable.getSelectedRows();
        ArrayList selected = new ArrayList(1);
        for (int i = 0; i < rows.length; i++)
        {
            Object obj = treeTable.getValueAt(rows[i], 0);
            if (obj instanceof ConstraintNode)
            {
                ConstraintNode node = (ConstraintNode) obj;
                Object userObject = node.getUserObject();
                if (userObject instanceof Constraint)
                {
                    Constraint con = (Constraint) userObject;
                    if (!checkedOnly || con.isChecked())
                    {
                        selected.add(userObject);
                    }
                }
                else if (includeModels && userObject instanceof ConstraintModel)
                {
                    ConstraintModel cset = (ConstraintModel) userObject;
                    if (!checkedOnly || cset.isChecked())
                    {
                        Constraint[] cons;
                        cons = cset.getPossibleConstraints(true);
                        for (int j = 0; j < cons.length; j++)
                        {
                            Constraint con = cons[j];
                            if (!checkedOnly || con.isChecked())
                            {
                                selected.add(con);
                            }
                        }
                    }
                }
            }
        }
        return (Constraint[]) selected.toArray(new Constraint[selected.size()]);
    }

    private void updateCurrentSelection()
    {
        // Every selected row is cast to ConstraintNode without a check, so every row is expected
        // to hold one, which holds while the root stays hidden.
        int[] rows = treeTable.getSelectedRows();
        Vector<ConstraintControlInterface> selected =
            new Vector<ConstraintControlInterface>(rows.length);
        ConstraintModel currentModel = null;
        for (int row : rows)
        {
            // Locks the table and then its model, the same model lock that applyFilter holds
            // during a rebuild.
            synchronized (treeTable)
            {
                synchronized (treeTable.getTreeTableModel())
                {
                    ConstraintNode node = (ConstraintNode) treeTable.getValueAt(row, 0);
                    Object userObject = node.getUserObject();
                    selected.add((ConstraintControlInterface) userObject);
                    // The current model is the first selected row that sits directly under the
                    // root, in row order. It stays null when only nested rows are selected.
                    if (currentModel == null && node.getParent() == root)
                    {
                        currentModel = (ConstraintModel) userObject;
                    }
                }
            }
        }
        CheckingPlugin cp = CheckingPlugin.getInstance();
        cp.setCurrentModel(currentModel);
        cp.setCurrentConstraintResult(selected);
        // only the first constraint control is viewed on the component table
        if (!selected.isEmpty())
        {
            // The first selected object must be an IObject.
            ComponentViewerPlugin.getInstance().viewComponent((IObject) selected.get(0));
        }
    }

    /**
     * Enables/disables actions depending on the current selection, where they are applied
     */
    private void updateActionStates()
    {
        // The show-view actions need exactly one selected row, and it must be a Constraint. A
        // single model, or two constraints, disables all three.
        Vector selected = (Vector) getSelected();
        boolean toolsEnabled = false;
        boolean reportEnabled = false;
        boolean parametersEnabled = false;
        if (selected.size() == 1)
        {
            ConstraintControlInterface cci = (ConstraintControlInterface) selected.get(0);
            if (cci instanceof Constraint)
            {
                Constraint cst = (Constraint) cci;
                toolsEnabled = isToolsEnabled(cst) && cst.hasToolsPanel();
                reportEnabled = isReportable(cst);
                parametersEnabled = cst.hasSettingsPanel();
            }
        }
        parametersAction.setEnabled(parametersEnabled);
        reportAction.setEnabled(reportEnabled);
        toolsAction.setEnabled(toolsEnabled);

        // If no selected item is checked, the three state scans below are skipped and every select
        // action is disabled.
        boolean hasChecked = false;
        for (Iterator i = selected.iterator(); i.hasNext();)
        {
            ConstraintControlInterface cci = (ConstraintControlInterface) i.next();
            if (cci.isChecked())
            {
                hasChecked = true;
                break;
            }
        }
        // Each call rescans all selected checked constraints, so up to three scans run here.
        boolean hasAccepted = hasChecked ? hasStateInSelection(DecisionState.ACCEPTED) : false;
        boolean hasUndefined = hasChecked ? hasStateInSelection(DecisionState.UNDEFINED) : false;
        boolean hasRejected = hasChecked ? hasStateInSelection(DecisionState.REJECTED) : false;

        selectAcceptedAction.setEnabled(hasChecked && hasAccepted);
        selectRejectAction.setEnabled(hasChecked && hasRejected);
        selectUndefinedAction.setEnabled(hasChecked && hasUndefined);
        // "Select all" is enabled when any of the three states was found.
        selectAllAction.setEnabled(hasChecked && (hasAccepted || hasRejected || hasUndefined));

        // eAllowed means some selected item can still be enabled, and dAllowed that some can be
        // disabled. For example, one enabled and one disabled item set both flags and stop the
        // loop. A -1 stops it at once. Any other value changes neither flag.
        boolean eAllowed = false;
        boolean dAllowed = false;
        for (Iterator i = selected.iterator(); i.hasNext();)
        {
            ConstraintControlInterface cci = (ConstraintControlInterface) i.next();
            int enabledState = cci.getEnabledState();
            // 1 = enabled, 0 = disabled, -1 = mixed
            if (enabledState == 1)
            {
                dAllowed = true;
            }
            else if (enabledState == 0)
            {
                eAllowed = true;
            }
            else if (enabledState == -1)
            {
                eAllowed = true;
                dAllowed = true;
                break;
            }
            if (eAllowed && dAllowed)
            {
                break;
            }
        }

        enableAction.setEnabled(eAllowed);
        disableAction.setEnabled(dAllowed);
    } // updateActionStates

    private boolean hasStateInSelection(DecisionState state)
    {
        // Checked constraints only, including those of selected checked models. Returns at the
        // first involved entity whose decision state equals the given one, and returns false for
        // an empty selection.
        Constraint[] fresults = getSelectedConstraints(true, true);
        Iterator it;

        for (Constraint fresult : fresults)
        {
            it = fresult.getProblems().iterator();
            while (it.hasNext())
            {
                Problem issue = (Problem) it.next();
                Iterator it2 = issue.getAllInvolvedEntities().iterator();
                while (it2.hasNext())
                {
                    Entity comp = (Entity) it2.next();
                    if (issue.getDecisionState(comp) == state)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    } // hasStateInSelection

    private static boolean isReportable(Constraint cst)
    {
        // A null or unchecked constraint is never reportable. A gatekeeper also needs
        // isShowIssuesResults.
        return cst != null && cst.isChecked() && cst.isReportParameters() &&
            (cst.isShowIssuesResults() || !cst.isGateKeeper());
    }

    private static boolean isToolsEnabled(Constraint cst)
    {
        // Besides the report rules, tools need a target model and a result other than BLOCKED. A
        // null constraint gives false, which getValueAt relies on before calling hasToolsPanel.
        return cst != null
            && cst.getTargetModel() != null
            && cst.isChecked()
            && cst.getResult() != ConstraintResultsEnumeration.BLOCKED
            && (cst.isShowIssuesResults() || !cst.isGateKeeper());
    } // isToolsEnabled

    /**
     * {@inheritDoc}
     */
    @Override
    public void constraintChecked(ConstraintCheckedEvent e)
    {
        // Only Constraint sources update the tree, results and status. Any event still posts a
        // repaint.
        if (e.getSource() instanceof Constraint)
        {
            // Gate relations decide whether an entity sits under the model or under its
            // constraint, so a gate change needs a rebuild.
            if (e.getType() == ConstraintCheckedEvent.Type.GATE_CHANGED)
            {
                updateTree();
            }
            Constraint cst = (Constraint) e.getSource();

            // Update the result view as well
            CheckingPlugin cp = CheckingPlugin.getInstance();
            // Only when the constraint is checked and already among the current results. A new
            // Vector with the same members is passed instead of the same instance.
            if (cst.isChecked() && cp.getCurrentConstraintResult().contains(cst))
            {
                cp.setCurrentConstraintResult(new Vector<ConstraintControlInterface>(
                    cp.getCurrentConstraintResult()));
            }

            // Climbs to the outermost ConstraintModel. For a constraint in ruleset B nested in
            // ruleset A, model goes from B to A, then stops because A's parent is not a
            // ConstraintModel, so the status shows A.
            Model model = cst.getModel();
            while (model != null && model.getModel() instanceof ConstraintModel)
            {
                model = model.getModel();
            }
            if (model instanceof ConstraintModel)
            {
                ConstraintModel parentModel = (ConstraintModel) model;
                // Progress fraction scaled to a whole percent by truncation, so 0.456 becomes 45.
                int progress = (int) (100.0 * parentModel.getProgress());
                StatusPlugin.getInstance().setStatus(parentModel.getDisplayName(), progress);
            }
        }

        SwingUtilities.invokeLater(tableUpdater);
    } // constraintChecked

    /**
     * Repaints the table after an issue decision has changed.
     */
    public void issueDecisionChanged()
    {
        treeTable.repaint();
    }

    /**
     * Updates tree structures
     */
    public void updateTree()
    {
        // Rebuilds using whatever filter the header buttons currently give.
        applyFilter(filteringButtons.getFilter());
    } // updateTree

    /**
     * Select and scroll to specified ConstraintControlInterface.
     *
     * @param cci the constraint control to select
     */
    public void select(ConstraintControlInterface cci)
    {
        treeTable.selectAndScrollToUserObject(cci);
    } // select

    private void applyFilter(final ItemFilter filter)
    {
        // The rebuild runs through Ui.runInEventQueue, and the model lock is held while
        // root.applyFilter updates the nodes through treeTableModel.
        Ui.runInEventQueue(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (treeTableModel)
                {
                    root.applyFilter(filter, treeTableModel);
                }
            }
        });
    } // applyFilter

    /**
     * Paints the toolbar as the column 4 header icon and turns header clicks on that column into
     * button clicks.
     */
    private static class RuleTableHeaderRenderer extends IconHeaderRenderer implements MouseListener
    {

        private static final long serialVersionUID = 1L;

        private final IObjectTreeTable treeTable;

        private final HeaderToolBar toolbar;

        private RuleTableHeaderRenderer(RuleTreeTableHeader header, IObjectTreeTable treeTable,
            HeaderToolBar toolbar)
        {
            super(header, toolbar);
            this.treeTable = treeTable;
            this.toolbar = toolbar;
        }

        /**
         * Used for tooltips. The x position is measured within the header rectangle of column 4.
         */
        private JComponent getButtonAt(RuleTreeTableHeader header, MouseEvent e)
        {
            JComponent result = null;
            // Column 4 is looked up by view index.
            int width = treeTable.getColumnModel().getColumn(4).getWidth();
            int clickX = e.getX() - header.getHeaderRect(4).x;
            if (clickX >= 0 && clickX <= width)
            {
                // The click is measured from the left edge of column 4's header, then split into
                // five equal slices. With the column starting at x = 400 and 100 wide, a click at
                // x = 450 gives clickX = 50 and slice int(5 * 0.5) = 2. A click exactly on the
                // column's right edge gives slice 5, which the range check rejects.
                int buttonIndex = (int) (5.0 * ((double) clickX / (double) width));
                if (buttonIndex >= 0 && buttonIndex < 5)
                {
                    result = toolbar.buttons[buttonIndex];
                }
            }
            return result;
        } // getButtonAt

        /**
         * Returns -1 unless the click falls within column 4. Column reordering is disabled, so
         * view and model indices are equal, and the converted index can be passed to
         * getHeaderRect. For example, with minX 400 and width 100, x = 470 gives int(5 * 0.7) = 3,
         * while the right edge x = 500 gives 5, which mouseClicked rejects.
         */
        private int getButtonIndex(MouseEvent e)
        {
            TableColumnModel columnModel = treeTable.getColumnModel();
            int index = columnModel.getColumnIndexAtX(e.getX());
            int convertedIndex = treeTable.convertColumnIndexToModel(index);
            int buttonIndex = -1;
            if (convertedIndex == 4)
            {
                Rectangle rec = treeTable.getTableHeader().getHeaderRect(convertedIndex);

                if (e.getX() >= rec.getMinX() && e.getX() <= rec.getMaxX())
                {
                    buttonIndex = (int) (5.0 * ((e.getX() - rec.getMinX()) / rec.width));
                }
            }
            return buttonIndex;
        } // getButtonIndex

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only single left clicks act, so the second event of a double click, with a click
            // count of 2, does nothing.
            if (SwingUtilities.isLeftMouseButton(e))
            {
                if (e.getClickCount() == 1)
                {
                    int index = getButtonIndex(e);
                    if (index >= 0 && index < 5)
                    {
                        // doClick fires the button's action, such as toggling a filter. The header
                        // is repainted because the toolbar is drawn into it as an image.
                        toolbar.buttons[index].doClick();
                        treeTable.getTableHeader().repaint();
                    }
                }
            }
        } // mouseClicked

        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseExited(MouseEvent e)
        {
        }

    }

    /**
     * Toolbar used as an Icon, so the header renderer can paint the live buttons into a header
     * cell.
     */
    private static class HeaderToolBar extends DefaultViewToolBar implements Icon
    {

        private static final long serialVersionUID = 1L;

        private final AbstractButton[] buttons;

        /**
         * One grid row with a cell per button gives each button an equal width, matching the equal
         * slices used when a click is mapped to a button.
         */
        private HeaderToolBar(AbstractButton[] buttons)
        {
            super("");
            this.buttons = buttons;
            setLayout(new GridLayout(1, buttons.length));
            setBorder(null);
            for (int i = 0; i < buttons.length; i++)
            {
                add(buttons[i]);
            }

            // Pack the toolbar in a frame so that it gets laid out and sized
            JFrame frame = new JFrame();
            frame.add(this);
            frame.pack();
            frame.dispose();
        }

        @Override
        public int getIconHeight()
        {
            // The icon is as big as the packed toolbar.
            return getHeight();
        }

        @Override
        public int getIconWidth()
        {
            return getWidth();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Ignores x and y and centres the toolbar vertically in the clip area. For example, a
            // clip 30 high and a toolbar 22 high give a top offset of 4.
            Rectangle rec = g.getClipBounds();
            Dimension d = getSize();
            Graphics gfx = g.create(0, (rec.height - d.height) / 2, d.width, d.height);
            paint(gfx);
            gfx.dispose();
        }

    }

    private static class RuleTreeTableHeader extends JXTableHeader
    {

        private static final long serialVersionUID = 1L;

        /**
         * Tooltips indexed by model column 0 to 6, loaded at class initialisation.
         */
        private static String[] tooltips = {
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.CsetColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.HyperlinkColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.ToolsColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.ReportColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.ResultColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.ScoreColumn.TOOLTIP"),
            CheckingPlugin.getInstance().getString("ConstraintSetPanel.DisabledColumn.TOOLTIP") };

        private final RuleTableHeaderRenderer resultRenderer;

        private RuleTreeTableHeader(IObjectTreeTable table, HeaderToolBar toolbar)
        {
            // Shares the table's column model so the header follows its columns.
            super(table.getColumnModel());
            setTable(table);

            resultRenderer = new RuleTableHeaderRenderer(this, table, toolbar);

            // Reordering stays off so view and model indices match, which the renderer's hit tests
            // rely on.
            setReorderingAllowed(false);
            // The column 4 renderer also acts as the header's mouse listener.
            addMouseListener(resultRenderer);

            TableColumnModel model = getColumnModel();
            // Column 0 gets no icon, so its header shows only text.
            model.getColumn(0).setHeaderRenderer(new IconHeaderRenderer(this, null));
            model.getColumn(1).setHeaderRenderer(new IconHeaderRenderer(this, hyperlinkIcon));
            model.getColumn(2).setHeaderRenderer(new IconHeaderRenderer(this, toolsIcon));
            model.getColumn(3).setHeaderRenderer(new IconHeaderRenderer(this, reportIcon));
            model.getColumn(4).setHeaderRenderer(resultRenderer);
        }

        @Override
        public String getToolTipText(MouseEvent e)
        {
            String text = null;
            Point p = e.getPoint();
            // Column 4 shows the tooltip of the button under the pointer. Other columns map their
            // view index to a model index and look it up in tooltips.
            int index = columnModel.getColumnIndexAtX(p.x);
            if (index == 4)
            {
                JComponent button = resultRenderer.getButtonAt(this, e);
                if (button != null)
                {
                    text = button.getToolTipText();
                }
            }
            else
            {
                int modelIndex = columnModel.getColumn(index).getModelIndex();
                if (modelIndex < tooltips.length)
                {
                    text = tooltips[modelIndex];
                }
            }
            return text;
        } // getToolTipText

    } // RuleTreeTableHeader

    private static class RuleTreeTableModel extends IObjectTreeTableModel
    {

        /**
         * Set when the "BIMmark" system property is "true". It decides whether the score column 5
         * is shown.
         */
        private final boolean bimMark;

        /**
         * Six names, but only columns 0 and 5 have text, since the headers of 1 to 4 draw icons or
         * the toolbar.
         */
        private static final String[] columnNames = { resources
            .getString("ConstraintSetPanel.CsetColumn.NAME"), "", "", "", "",
            resources.getString("ConstraintSetPanel.ScoreColumn.NAME") };

        RuleTreeTableModel(IObjectTreeTableNode root)
        {
            super(root);
            // The property is read once, when this model is built.
            bimMark = "true".equals(System.getProperty("BIMmark"));
        } // RuleTreeTableModel

        /**
         * {@inheritDoc}
         */
        public String getColumnName(int c)
        {
            return columnNames[c];
        } // getColumnName

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt(Object nodeObject, int column)
        {
            Object value = null;
            Constraint cst = null;
            boolean isEnabled = false;
            ConstraintNode node = null;
            // cst stays null unless the node holds a Constraint, so model and entity rows get null
            // in columns 2, 3 and 5. isEnabled is true only for enabled state 1.
            if (nodeObject instanceof ConstraintNode)
            {
                node = (ConstraintNode) nodeObject;
                Object userObject = node.getUserObject();
                if (userObject instanceof Constraint)
                {
                    cst = (Constraint) userObject;
                    isEnabled = cst.getEnabledState() == 1;
                }
            }
            switch (column)
            {
                case 1:
                    // The node itself is returned and drawn by HyperlinkTableCellRenderer.
                    if (node != null)
                    {
                        value = node;
                    }
                    break;
                case 2:
                    if (isToolsEnabled(cst) && cst.hasToolsPanel())
                    {
                        // State 0 or -1 shows the greyed icon.
                        value = isEnabled ? toolsIcon
                            : Icons.getDisabledIcon(toolsIcon);
                    }
                    break;
                case 3:
                    if (cst != null && cst.isChecked() && isReportable(cst))
                    {
                        value = isEnabled ? reportIcon
                            : Icons.getDisabledIcon(reportIcon);
                    }
                    break;
                case 5:
                    if (cst != null && cst.isChecked())
                    {
                        // For example, ratio 0.5 and score 4 give a scaled score of 2. The cell
                        // shows the formatted ratio, then " * ", the score, " = " and the scaled
                        // score.
                        double ratio = cst.getScoreRatio();
                        double score = cst.getScore();
                        double scaledScore = ratio * score;
                        PercentFormat format = UnitSettingPlugin.getInstance().getPercentFormat();
                        value = format.format(ratio) + " * " + UnitSettingPluginUtils.round(score, 3)
                            + " = " + UnitSettingPluginUtils.round(scaledScore, 3);
                    }
                    break;
                default:
                    // Columns 0 and 4 come from the superclass.
                    value = super.getValueAt(nodeObject, column);
                    break;
            }
            return value;
        } // getValueAt

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            // Without BIMmark, the last column (score) is dropped.
            return bimMark ? columnNames.length : columnNames.length - 1;
        } // getColumnCount

        /**
         * {@inheritDoc}
         */
        @Override
        public Class getColumnClass(int columnIndex)
        {
            // These classes pick the renderers registered in the panel's constructor.
            switch (columnIndex)
            {
                case 0:
                    return TREE_COLUMN_CLASS;
                case 1:
                    return Hyperlink.class;
                case 2:
                case 3:
                    return Icon.class;
                case 4:
                    return ConstraintResultsEnumeration.class;
                case 5:
                    return String.class;
                default:
                    return Object.class;
            }
        } // getColumnClass

        /**
         * Editing is not supported.
         *
         * @throws UnsupportedOperationException always
         */
        public void setValueAt(Object aValue, Object node, int column)
        {
            throw new UnsupportedOperationException("setValueAt not supported");
        }

    } // RuleTreeTableModel

    private final class SelectWithStateAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final DecisionState state;

        private SelectWithStateAction(String actionKey, DecisionState state)
        {
            this.state = state;
            // The key is built from the action key, for example
            // "ConstraintSetPanel.SelectAcceptedAction.NAME", and likewise with ".ICON" for the
            // icon.
            putValue(AbstractAction.NAME,
                resources.getString("ConstraintSetPanel." + actionKey + ".NAME"));
            putValue(
                AbstractAction.SMALL_ICON,
                Icons.getIcon(
                        resources.getString("ConstraintSetPanel." + actionKey + ".ICON")));
            // Starts disabled until refreshSyncState or updateActionStates enables it.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Uses checked constraints, including those of selected checked models. With none, the
            // current selection is left untouched.
            Constraint[] fresults = getSelectedConstraints(true, true);
            Iterator it;
            if (fresults.length > 0)
            {
                // The set keeps an entity only once, even when several problems or duplicated
                // constraints involve it.
                Set<Entity> comps = new HashSet<Entity>(200);
                for (Constraint fresult : fresults)
                {
                    it = fresult.getProblems().iterator();
                    while (it.hasNext())
                    {
                        Problem issue = (Problem) it.next();
                        // State is null for checking for all
                        if (state == null)
                        {
                            comps.addAll(issue.getAllInvolvedEntities());
                        }
                        else
                        {
                            comps.addAll(issue.getEntitiesWithState(state));
                        }
                    }
                }
                // Replaces the selection with the collected entities.
                SelectionPlugin.getInstance().setSelection(comps);
            }

        } // actionPerformed

    } // SelectWithStateAction

    private class SetEnabledAction extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;

        private final int constraintEnabled;

        public SetEnabledAction(boolean enable)
        {
            // The resource key picks the label, and the same bundle serves both instances.
            super(enable ? "SetEnabledAction.Enable" : "SetEnabledAction.Disable",
                CheckingPlugin.getInstance().getResources(), 1);
            // 1 or 0, matching the getEnabledState values read in updateActionStates.
            constraintEnabled = enable ? 1 : 0;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent e)
        {
            int[] rows = treeTable.getSelectedRows();
            if (rows.length > 0)
            {
                for (int i = 0; i < rows.length; i++)
                {
                    Object obj = treeTable.getValueAt(rows[i], 0);
                    if (obj instanceof ConstraintNode)
                    {
                        ConstraintNode node = (ConstraintNode) obj;
                        ConstraintControlInterface userObject =
                            (ConstraintControlInterface) node.getUserObject();
                        // Applied to every selected ConstraintNode, whether model or constraint.
                        userObject.setEnabledState(constraintEnabled);
                        
                        ConstraintModel model = null;
                        if (userObject instanceof ConstraintModel)
                        {
                            model = (ConstraintModel) userObject;
                        }
                        else if (userObject instanceof Constraint)
                        {
                            // A constraint's model is cast, so it must be a ConstraintModel.
                            model = (ConstraintModel) ((Constraint) userObject).getModel();
                        }

                        // Locked models are changed but not marked as having modified parameters.
                        if (model != null && !model.isLocked())
                        {
                            model.setParametersModified(true);
                        }
                    }
                }
                // One repaint is posted after all rows are updated.
                SwingUtilities.invokeLater(tableUpdater);
            }
        }

    } // SetEnabledAction

    private static class ShowViewAction extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;

        private final IView view;

        protected ShowViewAction(IView view, String nameID, int priority)
        {
            super(nameID, CheckingPlugin.getInstance().getResources(), priority);
            this.view = view;
        } // ShowViewAction

        @Override
        public void performAction(ActionEvent e)
        {
            // Shows the view that was given when this action was built.
            Application.getApplication().getPerspective().showView(view);
        } // performAction

    } // ShowViewAction

    private static class ConstraintNode extends IObjectTreeTableNode
    {

        /**
         * Wraps models, constraints and gated entities alike.
         */
        private ConstraintNode(ConstraintControlInterface cci)
        {
            super(cci);
        } // ConstraintNode

        /**
         * {@inheritDoc}
         */
        @Override
        protected Comparator getComparator()
        {
            // Children are ordered by INDEX_COMPARATOR.
            return IObjectTreeTableNode.INDEX_COMPARATOR;
        } // getComparator

        /**
         * {@inheritDoc}
         */
        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            // Every child user object must be a ConstraintControlInterface for this cast.
            return new ConstraintNode((ConstraintControlInterface) userObject);
        } // create

        /**
         * {@inheritDoc}
         */
        @Override
        protected Collection getChildren()
        {
            // A model yields its ConstraintControlInterface entities without a KeepsGate relation.
            // A constraint yields the entities related through KeepsGate. Any other user object
            // gives a leaf.
            Collection children = new ArrayList();

            if (userObject instanceof ConstraintModel)
            {
                ConstraintModel cset = (ConstraintModel) userObject;
                Enumeration<ConstraintControlInterface> nonGatedCCIs = cset.getEntities(
                    ConstraintControlInterface.class, gateFreeFilter, false);
                while (nonGatedCCIs.hasMoreElements())
                {
                    children.add(nonGatedCCIs.nextElement());
                }
            }
            else if (userObject instanceof Constraint)
            {
                Constraint cst = (Constraint) userObject;
                children.addAll(cst.getRelated(KeepsGate.class, Entity.class));
            }

            return children;
        } // getChildren

    } // ConstraintNode

    private static class RootNode extends IObjectTreeTableNode
    {

        /**
         * Orders models by their position in the plugin's list. For example, indexes 2 and 0
         * compare as 2, so the first sorts after. An object missing from the list gets -1 and
         * sorts first.
         */
        private static final Comparator modelOrder = new Comparator()
        {

            @Override
            public int compare(Object o1, Object o2)
            {
                List order = CheckingPlugin.getInstance().getModels();
                return order.indexOf(o1) - order.indexOf(o2);
            }

        };

        private RootNode()
        {
            super("Checking Root");
        } // RootNode

        /**
         * {@inheritDoc}
         */
        @Override
        protected IObjectTreeTableNode create(Object userObject)
        {
            return new ConstraintNode((ConstraintControlInterface) userObject);
        } // create

        /**
         * {@inheritDoc}
         */
        @Override
        protected Collection getChildren()
        {
            // A copy, so later changes to the plugin's list don't alter the collection handed to
            // the node.
            return new ArrayList(CheckingPlugin.getInstance().getModels());
        } // getChildren

        /**
         * {@inheritDoc}
         */
        @Override
        protected Comparator getComparator()
        {
            return modelOrder;
        } // getComparator

    } // RootNode

    private final class TreeMouseListener extends PopupMenuListener
    {
        /**
         * {@inheritDoc}
         */
        public void mouseClicked(MouseEvent e)
        {
            if (e.getSource() == treeTable)
            {
                Point local = new Point(e.getX(), e.getY());

                // A double click first narrows the selection to that row. Only a Constraint row
                // can then give exactly one result, since getSelectedConstraints(false, false)
                // does not expand models.
                if (e.getClickCount() == 2)
                {
                    int row = treeTable.rowAtPoint(local);
                    int column = treeTable.columnAtPoint(local);
                    if (row >= 0)
                    {
                        treeTable.getSelectionModel().setSelectionInterval(row, row);
                        Constraint[] selection = getSelectedConstraints(false, false);

                        if (selection.length == 1)
                        {
                            // Column numbers here are view indices, which equal model indices
                            // because reordering is disabled.
                            if (column == 0 || column == 1)
                            {
                                // The tree and hyperlink columns have no double-click action
                                return;
                            }

                            if (column == 3)
                            {
                                if (isReportable(selection[0]))
                                {
                                    reportAction.actionPerformed(null);
                                }
                            }
                            else if (column == 2)
                            {
                                if (isToolsEnabled(selection[0]))
                                {
                                    toolsAction.actionPerformed(null);
                                }
                            }
                        }
                    }
                }
            }
        } // mouseClicked

        /**
         * {@inheritDoc}
         */
        public void showPopup(MouseEvent e)
        {
            if (e.getSource() == treeTable)
            {
                // Action states are recomputed right before the menu opens, so they reflect the
                // current rows.
                updateActionStates();
                checkingMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        } // showPopup

    } // TreeMouseListener

    private class TreeSelectionHandler implements TreeSelectionListener
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void valueChanged(TreeSelectionEvent evt)
        {
            // updateCurrentSelection is deferred with invokeLater so it runs after the tree's
            // selection event has been handled.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateCurrentSelection();
                }
            });
        } // valueChanged

    } // TreeSelectionHandler

    private class CheckingViewHyperlinkMenu extends AbstractHyperlinkMenu
    {

        private static final long serialVersionUID = 1L;

        private final Collection<HyperlinkFilter<Item>> filterList;

        private CheckingViewHyperlinkMenu()
        {
            // The filter list holds one FixedFilter and is shared by every request.
            filterList = new ArrayList<HyperlinkFilter<Item>>(1);
            filterList.add(HyperlinkFilter.FixedFilter.INSTANCE);
        } // CheckingViewHyperlinkMenu

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isValidSelection()
        {
            // The menu accepts any selection, and getSelectedItems decides what it acts on.
            return true;
        } // isValidSelection

        /**
         * {@inheritDoc}
         */
        @Override
        protected Collection<Item> getSelectedItems()
        {
            // Keeps only the selected objects that are also Items.
            Collection selected = getSelected();
            Vector<Item> selectedItems = new Vector<Item>();
            Iterator cciIter = selected.iterator();
            while (cciIter.hasNext())
            {
                ConstraintControlInterface cci = (ConstraintControlInterface) cciIter.next();
                if (cci instanceof Item)
                {
                    selectedItems.add((Item) cci);
                }
            }
            return selectedItems;
        } // getSelectedItems

        /**
         * {@inheritDoc}
         */
        @Override
        protected Collection<HyperlinkFilter<Item>> getSelectedFilters()
        {
            return filterList;
        } // getSelectedFilters

    } // CheckingViewHyperLinkMenu

}
