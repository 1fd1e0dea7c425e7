/*
 * Shows the components covered by the current checking results as a tree table, filtered by a
 * chosen selection such as failed, passed, or by decision state. set() keeps only checked
 * constraints that have a result and hands them to refreshView. refreshView stores them,
 * recomputes the shown components and the count labels on the selection actions, and then
 * schedules visualization. The selection enum, the comparator and the table model all read the
 * stored constraints, which are only assigned in refreshView. Selection changes in the tree and
 * the visualization toggle both lead to visualizeSelection, which shows only the selected
 * components in the visualizer.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCollectionComparator;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.checkingplugin.CheckedComponentsView;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.ComponentHierarchyPanel;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <HTML> Checked components viewer panel displays the components checked in a
 * constraint set.
 */
@ExtensionInterface
public final class CheckedComponentsViewPanel
    extends ViewPanel
    implements HierarchyListener
{
  private static final long serialVersionUID = 1L;

  /**
   * List selection of the checked components
   */
  private CheckedComponentsSelection currentSelection = CheckedComponentsSelection.ShowFailed;

  /**
   * Hierarchy tree / table with the checked components
   */
  private final ComponentHierarchyPanel componentHierarchyPanel;

  /**
   * Collection of constraints whose checked entities are displayed by this panel
   */
  private Collection<Constraint> currentConstraints = Collections.emptyList();

  /**
   * Combo button bar with component selection options
   */
  private ComboButtonBar comboButtonBar;

  /**
   * Action for switching to the component list card
   */
  private final SwitchComponentListCardAction switchComponentListCardAction =
      new SwitchComponentListCardAction();

  /**
   * Action for toggling visualization of the selection of components
   */
  private VisualizationToggleAction visualizationAction;

  /**
   * Actions for showing different component lists
   *
   * Null array element is a separator in combo button bar
   */
  private final ShowComponentsAction[] actions =
      new ShowComponentsAction[] {
          new ShowComponentsAction(CheckedComponentsSelection.ShowAllChecked),
          new ShowComponentsAction(CheckedComponentsSelection.ShowPassed),
          new ShowComponentsAction(CheckedComponentsSelection.ShowFailed),
          null,
          new ShowComponentsAction(CheckedComponentsSelection.ShowAccepted),
          new ShowComponentsAction(CheckedComponentsSelection.ShowRejected),
          new ShowComponentsAction(CheckedComponentsSelection.ShowUndefined)
      };

  /**
   * Keeps a constraint only if it has been checked and its result is ISSUES or PASSED; an
   * unchecked constraint or any other result is left out of the view.
   */
  private static boolean isCheckedWithResult(Constraint constraint)
  {
    return constraint.isChecked() && (constraint.getResult() == ConstraintResultsEnumeration.ISSUES
        || constraint.getResult() == ConstraintResultsEnumeration.PASSED);
  }

  /**
   * Flattens the given controls into constraints. A ConstraintModel contributes each of its
   * constraints that passes isCheckedWithResult, a bare Constraint is tested directly, and any
   * other kind of control is ignored. Duplicates are not removed here; the selections later gather
   * components into sets.
   */
  private static List<Constraint> collectCheckedConstraints(
      Collection<ConstraintControlInterface> constraintModels)
  {
    List<Constraint> result = new ArrayList<Constraint>();
    for (ConstraintControlInterface ci : constraintModels) {
      if (ci instanceof ConstraintModel) {
        Enumeration<Constraint> enumeration = ((ConstraintModel)ci).getEntities(Constraint.class);
        while (enumeration.hasMoreElements()) {
          Constraint constraint = enumeration.nextElement();
          if (isCheckedWithResult(constraint)) {
            result.add(constraint);
          }
        }
      } else if (ci instanceof Constraint) {
        Constraint constraint = (Constraint)ci;
        if (isCheckedWithResult(constraint)) {
          result.add(constraint);
        }
      }
    }

    return result;
  }

  /**
   * Creates the toggle on first use and starts it selected, so visualization is on until the user
   * turns it off. refreshView and createToolBar both go through this getter, so either may run
   * first.
   */
  private final VisualizationToggleAction getVisualizationAction()
  {
    if (visualizationAction == null) {
      visualizationAction = new VisualizationToggleAction();
      visualizationAction.setSelected(true);
    }

    return visualizationAction;
  }

  public CheckedComponentsViewPanel(CheckedComponentsView viewToInitWith)
  {
    super(viewToInitWith);

    // The subclass re-runs visualization whenever the list selection in the hierarchy changes.
    componentHierarchyPanel = new CheckedComponentsHierarchyPanel();
    componentHierarchyPanel.setRootNodeName(CheckingPlugin.getInstance()
        .getString("CheckedComponentsViewPanel.NoComponents"));

    CheckedComponentsListTree tree =
        new CheckedComponentsListTree(new CheckedComponentsTableModel(), componentHierarchyPanel);

    // Children of the root are sorted by ProblemAwareComparator, which reads the current
    // constraints at comparison time, so the order follows the latest refresh.
    tree.getRoot().setComparator(new ProblemAwareComparator());

    tree.setTableHeader(new CheckedComponentsListTableHeader(tree));

    // Only columns 2 to 4 report Integer counts, so centering the Integer renderer centers exactly
    // those count columns.
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    tree.setDefaultRenderer(Integer.class, renderer);

    // Registers the tree as the card that switchComponentListCardAction brings to the front.
    componentHierarchyPanel.addHierarchyTree(switchComponentListCardAction, tree);

    setLayout(new BorderLayout());
    add(componentHierarchyPanel, BorderLayout.CENTER);
    // Listening to hierarchy events lets the panel redo its work when it becomes visible, since
    // refreshView skips collecting components while hidden.
    addHierarchyListener(this);

    // The right-click menu exposes the hierarchy panel's hyperlink menu.
    SafPopupMenu popupMenu = new SafPopupMenu();
    popupMenu.add(componentHierarchyPanel.getHyperlinkMenu());
    componentHierarchyPanel.setPopupMenu(popupMenu);
  }

  private Collection<Constraint> getCurrentConstraints()
  {
    return currentConstraints;
  }

  private final ComponentHierarchyPanel getComponentHierarchyPanel()
  {
    return componentHierarchyPanel;
  }

  public JToolBar createToolBar()
  {
    DefaultViewToolBar toolBar = new DefaultViewToolBar(getName());

    comboButtonBar = new ComboButtonBar(ComboButtonBar.Style.IconAndText);
    comboButtonBar.setActions(actions);
    // Index 2 of actions is the ShowFailed action, which matches the initial value of
    // currentSelection, so the bar and the displayed list agree at start.
    comboButtonBar.setSelectedAction(2);
    toolBar.add(comboButtonBar);

    toolBar.addSeparator();

    // Groups the card-switching toggles: the component list card plus the containment, class,
    // layer and logical floor views of the hierarchy panel.
    toolBar.addToggles(
        new AbstractToggleAction[] {
            switchComponentListCardAction,
            componentHierarchyPanel.getSwitchToContainmentViewAction(),
            componentHierarchyPanel.getSwitchToClassViewAction(),
            componentHierarchyPanel.getSwitchToLayerViewAction(),
            componentHierarchyPanel.getSwitchToLogicalFloorAction() },
        0);

    toolBar.addSeparator();
    toolBar.add(getVisualizationAction());

    toolBar.addSeparator();

    toolBar.add(componentHierarchyPanel.getAddToSelectionAction());
    toolBar.add(componentHierarchyPanel.getRemoveFromSelectionAction());
    toolBar.add(componentHierarchyPanel.getSetToSelectionFromPanelAction());

    return toolBar;
  }

  public void set(Collection<ConstraintControlInterface> constraintModels)
  {

    CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();

    // When the plugin's results are out of sync, an empty list is passed instead. refreshView then
    // shows the empty card and disables the actions.
    if (checkingPlugin.isResultsInSync()) {
      Collection<ConstraintControlInterface> constraintResults =
          CheckingPlugin.getNonRedundantCurrentConstraintResults(constraintModels);

      refreshView(collectCheckedConstraints(constraintResults));
    } else {
      refreshView(Collections.<Constraint> emptyList());
    }

  }

  private void refreshView(Collection<Constraint> constraints)
  {

    // Stored first because the action labels, the comparator and the table model's counts all read
    // currentConstraints during the steps below.
    currentConstraints = constraints;

    Set<Entity> components = new HashSet<Entity>();
    boolean showing = isShowing();

    // Components are collected only while the panel is showing. When hidden, the hierarchy is
    // updated with an empty set, and hierarchyChanged repeats the refresh once the panel appears.
    if (showing) {
      components.addAll(currentSelection.collectEntities(getCurrentConstraints()));
    }

    // Labels carry counts only while showing, for example the name followed by (4) when four
    // components match. While hidden, each action keeps its plain name and nothing is counted.
    for (ShowComponentsAction action : actions) {
      if (action != null) {
        action.updateName(showing);
      }
    }

    boolean isEmpty = getCurrentConstraints().isEmpty();

    // With no constraints, the hierarchy panel switches to its empty card rather than showing an
    // empty tree.
    if (isEmpty) {
      componentHierarchyPanel.setView("SELECTION_EMPTY_VIEW");
    } else {
      componentHierarchyPanel.update(components);
    }

    // The selection actions and the visualization toggle are disabled while there are no
    // constraints and re-enabled as soon as constraints arrive.
    for (ShowComponentsAction action : actions) {
      if (action != null) {
        action.setEnabled(!isEmpty);
      }
    }

    getVisualizationAction().setEnabled(!isEmpty);

    // Visualization is queued on the Swing event thread rather than run here, so it reads the
    // hierarchy panel's selection after the current event has been handled.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        visualizeSelection();
      }
    });
  }

  @Override
  public void hierarchyChanged(HierarchyEvent e)
  {
    // Acts only when the SHOWING_CHANGED bit is set and the panel is now visible. Becoming hidden,
    // or any other hierarchy change, leaves the view alone.
    if ((e.getChangeFlags() & (long)HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
      if (currentConstraints != null) {
        refreshView(getCurrentConstraints());
      }
    }
  }

  private void visualizeSelection()
  {
    // Does nothing while the toggle is off or nothing is selected, so the visualizer keeps its
    // current state in those cases.
    if (getVisualizationAction().isSelected()) {
      Collection<IComponent> selection = getComponentHierarchyPanel().getSelection(true);
      if (!selection.isEmpty()) {
        VisualizationPlugin.getInstance().getVisualizer()
            .visualize(new ComponentsVisualizationTask(selection));
      }
    }
  }

  /**
   * Comparator which compares {@link Entity}s based on their {@link Problem}s and then by
   * IObjectTreeTableNode.NODE_COMPARATOR, other objects by string comparison of
   * {@link Object#toString()}
   */
  private final class ProblemAwareComparator
      implements Comparator<Object>
  {
    private final ProblemCollectionComparator comparator = new ProblemCollectionComparator();

    @Override
    public int compare(Object o1, Object o2)
    {
      // Identical references are equal, and a null sorts before any non-null value.
      if (o1 == o2) {
        return 0;
      }

      if (o1 == null) {
        return -1;
      }

      if (o2 == null) {
        return 1;
      }

      // Entities are ranked first by their problems in the current constraints, using
      // ProblemCollectionComparator. Entities whose problem lists compare equal fall back to the
      // tree's node ordering.
      if (o1 instanceof Entity && o2 instanceof Entity) {
        Entity e1 = (Entity)o1;
        Entity e2 = (Entity)o2;

        List<Problem> problems1 =
            Problem.getEntityProblemsInConstraints(e1, getCurrentConstraints());
        List<Problem> problems2 =
            Problem.getEntityProblemsInConstraints(e2, getCurrentConstraints());

        int result = comparator.compare(problems1, problems2);

        if (result != 0) {
          return result;
        }

        return IObjectTreeTableNode.NODE_COMPARATOR.compare(o1, o2);
      } else {
        // Any pair that is not two entities compares by toString, including an entity paired with
        // a non-entity.
        return o1.toString().compareTo(o2.toString());
      }
    }
  }

  private class CheckedComponentsTableModel extends IObjectTreeTableModel {

    CheckedComponentsTableModel()
    {
      // Five columns with blank identifiers: the node itself, the node again as a hyperlink, and
      // counts of MAJOR, NORMAL and MINOR problems in columns 2, 3 and 4.
      setColumnIdentifiers(Arrays.asList("", "", "", "", ""));
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
      switch (column) {
        case 0:
          return Object.class;
        case 1:
          return Hyperlink.class;
        case 2:
        case 3:
        case 4:
          return Integer.class;
        default:
          return Object.class;
      }
    }

    @Nullable
    @Override
    public Object getValueAt(Object node, int column)
    {
      switch (column) {
        case 0:
          return node;
        case 1:
          return node;
        case 2:
          return countProblems(node, IssueSeverity.MAJOR);
        case 3:
          return countProblems(node, IssueSeverity.NORMAL);
        case 4:
          return countProblems(node, IssueSeverity.MINOR);
        default:
          return node;
      }
    }

    @Nullable
    private Integer countProblems(Object node, IssueSeverity severity)
    {

      // Only leaf nodes that hold an Entity are counted; other nodes give 0.
      int count = 0;

      if (node instanceof IObjectTreeTableLeafNode) {
        Object obj = ((IObjectTreeTableLeafNode)node).getUserObject();

        if (obj instanceof Entity) {
          List<Problem> problems =
              Problem.getEntityProblemsInConstraints((Entity)obj, currentConstraints);
          count = Problem.countProblemsBySeverity(problems, severity);
        }
      }

      // A zero count becomes null so the cell stays blank instead of showing 0. For example, a
      // component with two MINOR problems and no others shows 2 in column 4 and blanks in columns
      // 2 and 3.
      return count > 0 ? Integer.valueOf(count) : null;
    }
  }

  private final class CheckedComponentsHierarchyPanel
      extends ComponentHierarchyPanel
  {
    private static final long serialVersionUID = 1L;

    private CheckedComponentsHierarchyPanel()
    {
      super(true);
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // The base handling runs first, so visualizeSelection sees the updated selection.
      super.valueChanged(e);

      visualizeSelection();
    }
  }

  /**
   * Action for toggling visibility of the visualization of the selected components
   */
  private final class VisualizationToggleAction
      extends AbstractToggleAction
  {

    private static final long serialVersionUID = 1L;

    public VisualizationToggleAction()
    {
      super("VisualizationToggleAction", CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void buttonSelectedStateChanged(boolean selected)
    {
      // Turning the toggle on or off re-runs visualizeSelection, which acts only when the toggle
      // ends up selected.
      visualizeSelection();
    }

  }

  private final class ComponentsVisualizationTask
      extends VisualizationTask
  {
    private final Collection<IComponent> components;

    private ComponentsVisualizationTask(Collection<IComponent> components)
    {
      this.components = components;
    }

    @Override
    public void visualize(VisualizationInterface visualizer)
    {
      // An empty collection leaves the visualizer untouched. Otherwise earlier visualizations are
      // cleared before visibility is reset, and footprints are hidden too.
      if (!components.isEmpty()) {
        visualizer.clearVisualizations();

        // Hide everything else and show only the selected components
        visualizer.setVisible(false);
        visualizer.setFootprintsVisible(false);
        visualizer.setVisible(components, true);

      }
    }
  }

  /**
   * Action for switching to the component list card
   */
  private final class SwitchComponentListCardAction
      extends AbstractToggleAction
      implements ComponentHierarchyPanel.CardAction
  {
    private static final long serialVersionUID = 1L;

    private SwitchComponentListCardAction()
    {
      super("SwitchComponentListCardAction", CheckingPlugin.getInstance().getResources(), 0);
    }

    @Override
    public void buttonSelectedStateChanged(boolean stateFlag)
    {
      if (stateFlag) {
        componentHierarchyPanel.setView("COMPONENT_LIST_VIEW");
      }
    }

    @Override
    public String getCard()
    {
      // Must match the card name passed to setView in buttonSelectedStateChanged.
      return "COMPONENT_LIST_VIEW";
    }
  }

  /**
   * Different selections of components to display
   */
  private enum CheckedComponentsSelection {

    ShowPassed(ConstraintResultsEnumeration.PASSED.getIcon())
    {

      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        Collection<Entity> checkedComponents = constraint.getCheckedComponents();
        checkedComponents.removeAll(constraint.getComponentsWithProblems(null, null));
        return checkedComponents;
      }

      @Override
      Collection<Entity> collectEntities(Collection<Constraint> constraints)
      {
        Set<Entity> allPassed = new HashSet<Entity>();
        Set<Entity> allProblems = new HashSet<Entity>();

        for (Constraint constraint : constraints) {

          /*
           * A component may pass one constraint and have problems in another, so every
           * component with problems in any constraint is removed from the passed set.
           */
          constraint.initEntityFilter();
          allPassed.addAll(constraint.getCheckedComponents());
          allProblems.addAll(constraint.getComponentsWithProblems(null, null));
        }
        // For example, if component A is checked by C1 and C2 and has problems only in C2, A lands
        // in both sets and is removed here.
        allPassed.removeAll(allProblems);

        return allPassed;
      }

    },

    ShowFailed(IssueSeverity.NORMAL.getIcon())
    {
      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        return constraint.getComponentsWithProblems(null, null);
      }
    },

    /**
     * Built with a null icon, so its action has no icon.
     */
    ShowAllChecked(null)
    {
      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        return constraint.getCheckedComponents();
      }
    },

    /**
     * The three decision-state selections list the components whose problems in the constraint
     * carry ACCEPTED, REJECTED or UNDEFINED respectively.
     */
    ShowAccepted(DecisionState.ACCEPTED.getIcon())
    {
      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        return constraint.getComponentsWithProblems(DecisionState.ACCEPTED, null);
      }
    },

    ShowRejected(DecisionState.REJECTED.getIcon())
    {
      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        return constraint.getComponentsWithProblems(DecisionState.REJECTED, null);
      }
    },

    ShowUndefined(DecisionState.UNDEFINED.getIcon())
    {
      @Override
      Collection<? extends Entity> getEntities(Constraint constraint)
      {
        return constraint.getComponentsWithProblems(DecisionState.UNDEFINED, null);
      }
    };

    private final String displayName;
    private final String description;
    private final String tooltip;
    private final Icon icon;

    /**
     * Name and description are looked up in the plugin resources under
     * CheckedComponentsSelection.<constant>.NAME and .DESCRIPTION. The tooltip is HTML with the
     * name in bold above the description.
     */
    CheckedComponentsSelection(Icon icon)
    {
      String prefix = "CheckedComponentsSelection." + name();
      this.displayName =
          (CheckingPlugin.getInstance().getString(prefix + ".NAME"));
      this.description =
          (CheckingPlugin.getInstance().getString(prefix + ".DESCRIPTION"));
      tooltip = "<html><b>" + displayName + "</b><br/>" + description + "</html>";
      this.icon = icon;
    }

    /**
     * Returns the plain name when counts are off. With no constraints it returns the name with (0)
     * without collecting anything. Otherwise it appends the number of distinct components that
     * collectEntities finds, for example the name with (7).
     */
    private String getLabel(boolean showCount, Collection<Constraint> constraints)
    {
      if (!showCount) {
        return displayName;
      }

      if (constraints.isEmpty()) {
        return displayName + " (0)";
      }

      return displayName + " (" + collectEntities(constraints).size() + ")";
    }

    abstract Collection<? extends Entity> getEntities(Constraint constraint);

    /**
     * Unions the components each constraint yields for this selection into a set, so a component
     * listed by several constraints is counted once. A null result from getEntities is skipped,
     * and initEntityFilter is called on each constraint before its components are read. ShowPassed
     * overrides this method.
     */
    Collection<Entity> collectEntities(Collection<Constraint> constraints)
    {
      Set<Entity> components = new HashSet<Entity>();
      for (Constraint constraint : constraints) {

        constraint.initEntityFilter();

        Collection<? extends Entity> entities = getEntities(constraint);
        if (entities != null) {
          components.addAll(entities);
        }
      }
      return components;
    }

  }

  /**
   * Action for selecting which checked components are displayed
   */
  private final class ShowComponentsAction
      extends AbstractSafAction
  {
    private static final long serialVersionUID = 1L;

    private final CheckedComponentsSelection selection;

    private ShowComponentsAction(CheckedComponentsSelection selection)
    {
      super(selection.displayName, selection.tooltip, selection.icon, 1);
      this.selection = selection;
    }

    @Override
    public void performAction(ActionEvent actionEvent)
    {
      // Switching the selection re-runs refreshView on the stored constraints, which also
      // refreshes every action's label.
      currentSelection = selection;
      refreshView(getCurrentConstraints());
    }

    /**
     * Updates the action name, adding the component count when dynamic labels are enabled
     */
    private void updateName(boolean enableDynamicLabels)
    {
      // Nothing is updated or announced when the label text is unchanged.
      Object oldName = getValue(AbstractSafAction.NAME);
      String newName = selection.getLabel(enableDynamicLabels, currentConstraints);
      if (!newName.equals(oldName)) {
        putValue(AbstractSafAction.NAME, newName);
        firePropertyChange(AbstractSafAction.NAME, oldName, newName);
      }
    }
  }

}
