/*
 * Shows the outcome of one checked rule as a card: a hierarchical or flat result tree table, or a
 * text card that tells why no results are listed. set() swaps the constraint on the event queue,
 * updateCard chooses the card, and refreshResults reapplies one ResultFilter that joins a caller
 * filter with static section and selection-basket filters. A background VisualizationWorker turns
 * the selected rows into problems and entities for the 3D view each time it is woken. The actions,
 * reached through getters and the popup menu, all work on the table that the hierarchy field
 * picks: decisions, read marks, viewpoints and groups, sectioning, highlighting, zooming and
 * basket edits.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.sae.renlerex.construction.SElement;
import com.google.common.annotations.VisibleForTesting;
import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.greenox.ComponentProblemState;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.RelatedProblems;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.ConstraintResultsView;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.IssueDetailsView;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.vecmath.Color3f;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Both tables are built with the same filter and receive the same constraint, so switching between
 * them changes only the presentation. getConstraintTreeTable decides which of the two every
 * selection-based action reads.
 */
@ExtensionInterface
public class ConstraintResultsPanel
    extends ViewPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Card names passed to addCard and showCard. initCards registers one card per name, and
   * updateCard or the hierarchy switch chooses which one is visible.
   */
  private static final String EMPTY_CARD_WITH_TEXT = "EMPTY_CARD_WITH_TEXT";

  private static final String EMPTY_CARD = "EMPTY_CARD";

  private static final String RESULTS = "RESULTS";

  private static final String RESULTS_FLAT = "RESULTS_FLAT";

  /**
   * Shown when the rule has problems but no Problem node is left in the tree after filtering.
   */
  private static final String RESULTS_FILTERED_CARD = "RESULTS_FILTERED_CARD";

  private static final String IRRELEVANT_COMMENT = "IRRELEVANT_COMMENT";

  private static final String PASSED_CARD = "PASSED_CARD";

  /**
   * Shown whenever the checking plugin reports results out of sync, ahead of any other state of
   * the rule.
   */
  private static final String UNSYNCHRONIZED_RESULTS = "UNSYNCHRONIZED_RESULTS";

  /**
   * One filter instance is handed to both tables and to the worker, so applyFilters and the filter
   * actions change what every one of them accepts.
   */
  private final ResultFilter filter = new ResultFilter();

  /**
   * Tree that nests the results. It is also the table whose root resultCardFor scans and whose
   * constraint getConstraint returns.
   */
  private final ConstraintTreeTable constraintTreeTable =
      new ConstraintTreeTable(filter, this, ResultTreeHierarchy.HIERARCHY);

  /**
   * Flat list of the same results, shown on the RESULTS_FLAT card when hierarchy is LIST.
   */
  private final ConstraintTreeTable constraintTreeTableFlat =
      new ConstraintTreeTable(filter, this, ResultTreeHierarchy.LIST);

  /**
   * Shared by the irrelevant, blocked and gate-closed cases; updateCard rewrites its text each
   * time before it shows the IRRELEVANT_COMMENT card.
   */
  private final JTextPane irrelevantCommentTextPane = new JTextPane();

  /**
   * Created as a field initializer, and its constructor starts the worker thread, so the thread is
   * already running while the panel is still being built.
   */
  private final VisualizationWorker visualizationWorker = new VisualizationWorker(filter);

  /**
   * The three decision actions differ only in their target state. Each may replace any state
   * except INFORMATION and its own target.
   */
  private final ApplyDecisionStateAction markAcceptedAction =
      new ApplyDecisionStateAction("ConstraintResultsPanel.DECISIONACCEPT", DecisionState.ACCEPTED);

  private final ApplyDecisionStateAction markRejectedAction =
      new ApplyDecisionStateAction("ConstraintResultsPanel.DECISIONREJECT", DecisionState.REJECTED);

  private final ApplyDecisionStateAction unmarkAction =
      new ApplyDecisionStateAction("ConstraintResultsPanel.DECISIONNONE", DecisionState.UNDEFINED);

  /**
   * Clears the read flag of the selected results; the worker sets it again whenever it visualizes
   * a problem row.
   */
  private final MarkUnhandledAction markUnhandledAction = new MarkUnhandledAction();

  private final HighlightRejectedComponentAction highlightRejectedComponentAction =
      new HighlightRejectedComponentAction();

  /**
   * The three visualization actions share the worker and only switch which task it runs. The
   * automatic task is the worker's default.
   */
  private final AutomaticVisualizationAction autoVisAction =
      new AutomaticVisualizationAction(visualizationWorker);

  private final TransparentVisualizationAction transparentVisAction =
      new TransparentVisualizationAction(visualizationWorker);

  private final NoVisualizationAction noVisAction =
      new NoVisualizationAction(visualizationWorker);

  private final ZoomRejectedComponentAction zoomRejectedComponentAction =
      new ZoomRejectedComponentAction();

  /**
   * Besides clipping the view, it keeps the problems it sectioned, and the worker reads them to
   * decide whether the clip still fits the selection.
   */
  private final SectionAction sectionAction = new SectionAction();

  private final AddComponentsToSelectionAction addComponentToSelectionAction =
      new AddComponentsToSelectionAction();
  private final RemoveComponentsFromSelectionAction removeComponentsFromSelectionAction =
      new RemoveComponentsFromSelectionAction();
  private final SetComponentsToSelectionAction setComponentsToSelectionAction =
      new SetComponentsToSelectionAction();

  /**
   * Same class twice: true creates or updates a viewpoint before showing the details, false only
   * shows the details.
   */
  private final ResultDetailsAction addViewpointAction = new ResultDetailsAction(true);
  private final ResultDetailsAction resultDetailsAction = new ResultDetailsAction(false);

  private final ZoomToViewpointAction zoomToViewpointAction = new ZoomToViewpointAction();

  /*
   * Filter actions.
   */
  private final NoFilteringAction noFilteringAction = new NoFilteringAction();

  /**
   * true: a problem passes only if all its non-information entities are in the basket; false: one
   * of them is enough.
   */
  private final FilterWithSelectionAction filterWithAllSelectionAction =
      new FilterWithSelectionAction(true);

  private final FilterWithSelectionAction filterWithSomeSelectionAction =
      new FilterWithSelectionAction(false);

  private final FilterWithSectioningAction filterWithSectioningAction =
      new FilterWithSectioningAction();

  /*
   * Switch actions.
   */
  private final AbstractToggleAction switchToTreeViewAction =
      new SwitchResultTreeHiearchyAction(ResultTreeHierarchy.HIERARCHY);

  /**
   * Paired with switchToTreeViewAction; selecting either one shows its card and sets hierarchy.
   */
  private final AbstractToggleAction switchToFlatViewAction =
      new SwitchResultTreeHiearchyAction(ResultTreeHierarchy.LIST);

  // keep track of whether we should clear selections on view switch
  private boolean clearSelectionOnSwitch = false;

  /*
   * Other.
   */
  private final JPanel issuesPanel = new JPanel(new BorderLayout());
  /**
   * Holds the flat table's scroll pane, as issuesPanel holds the tree's.
   */
  private final JPanel issuesPanelFlat = new JPanel(new BorderLayout());
  /**
   * Decides which table the getters return and which result card resultCardFor picks. It starts on
   * the tree view.
   */
  private ResultTreeHierarchy hierarchy = ResultTreeHierarchy.HIERARCHY;

  /**
   * Returns <code>true</code> if the given collection contains an object that is an instance of the
   * given class.
   *
   * @param elements the elements to check
   * @param clazz the class to try to match with the elements
   * @return <code>true</code> if an instance of the given class is part of the collection
   */
  @SuppressWarnings("rawtypes")
  static boolean containsInstanceOf(Collection elements, Class clazz) {

    // Stops at the first element that is an instance of the class; an empty collection yields
    // false. For example, ["a", 1] with Integer.class gives true after two steps.
    boolean found = false;

    Iterator itr = elements.iterator();

    while (itr.hasNext() && !found) {
      if (clazz.isInstance(itr.next())) {
        found = true;
      }
    }

    return found;
  }

  /**
   * Builds a read-only text card. The text can have line breaks.
   */
  private JScrollPane createTextCard(final String stringId) {

    // The string is shown exactly as given; initCards passes text it has already looked up from
    // the resources.
    JTextPane textPane = new JTextPane();

    textPane.setEditable(false);
    // Using the panel background makes the pane read as a label rather than as an input field.
    textPane.setBackground(this.getBackground());
    textPane.setText(stringId);

    JScrollPane scrollPane = new JScrollPane(textPane);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    scrollPane.setOpaque(false);

    return scrollPane;
  }

  /**
   * Should only be used for testing purposes.
   */
  @VisibleForTesting
  public void setHierarchy(ResultTreeHierarchy hierarchy) {
    // Changes only which table and result card later calls use. The visible card stays the same
    // until showCard or updateCard runs.
    this.hierarchy = hierarchy;
  }

  public ConstraintResultsPanel(ConstraintResultsView parent) {

    super(parent);

    // The cards must exist before set() or a refresh shows one of them by name.
    initCards();
  }

  private void initCards() {

    // The irrelevant-comment pane gets the same padding and background as the text cards, but it
    // is kept in a field so its text can change later.
    JScrollPane textScrollPane = new JScrollPane(this.irrelevantCommentTextPane);
    textScrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    irrelevantCommentTextPane.setBackground(this.getBackground());
    irrelevantCommentTextPane.setEditable(false);

    // Add the panel that is going to hold/show the results if there are results.
    this.issuesPanel.add(Ui.createScrollPane(this.constraintTreeTable));
    // The flat table is wrapped the same way, so both views scroll alike.
    this.issuesPanelFlat.add(Ui.createScrollPane(this.constraintTreeTableFlat));

    // Track selection changes of both tables.
    this.constraintTreeTable.addTreeSelectionListener(new SelectionChangeListener());
    // Both tables get a listener that only sets clearSelectionOnSwitch; the 3D visualization is
    // driven through selectionChanged instead.
    this.constraintTreeTableFlat.addTreeSelectionListener(new SelectionChangeListener());

    // Gather the strings needed for the info/instruction/warning texts.
    String uncheckedRule = CheckingPlugin.getInstance().getString(
        "ConstraintTreeTable.UncheckedMessage");
    String passedRule = CheckingPlugin.getInstance().getString(
        "ConstraintTreeTable.PassedMessage");
    String aDisabledRuleset = CheckingPlugin.getInstance().getString(
        "ConstraintTreeTable.RulesetDisabledMessage");
    String aFilteredRuleset = CheckingPlugin.getInstance().getString(
        "ConstraintTreeTable.RulesetFilteredMessage");

    // Create the cards.
    addCard(createTextCard(""), EMPTY_CARD);
    addCard(textScrollPane, IRRELEVANT_COMMENT);
    addCard(this.issuesPanel, RESULTS);
    addCard(this.issuesPanelFlat, RESULTS_FLAT);
    addCard(createTextCard(uncheckedRule), EMPTY_CARD_WITH_TEXT);
    addCard(createTextCard(passedRule), PASSED_CARD);
    // The out-of-sync card reuses the disabled-ruleset message.
    addCard(createTextCard(aDisabledRuleset), UNSYNCHRONIZED_RESULTS);
    addCard(createTextCard(aFilteredRuleset), RESULTS_FILTERED_CARD);
  }

  public AbstractToggleAction getSwitchToTreeViewAction() {
    return switchToTreeViewAction;
  }

  public AbstractToggleAction getSwitchToFlatViewAction() {
    return switchToFlatViewAction;
  }

  /**
   * @return The action for adding components to selection basket.
   */
  public Action getAddComponentsToSelectionAction() {
    return addComponentToSelectionAction;
  }

  /**
   * @return The action for removing components from selection basket.
   */
  public Action getRemoveComponentFromSelectionAction() {
    return removeComponentsFromSelectionAction;
  }

  /**
   * @return The action for replacing selection basket content with selected component(s).
   */
  public Action getSetComponentsToSelectionAction() {
    return setComponentsToSelectionAction;
  }

  /**
   * @return The action for adding the current viewpoint to the selected issue.
   */
  public Action getAddViewpointAction() {
    return addViewpointAction;
  }

  /**
   * @return The action for applying the 'not read' mark of the selected results.
   */
  Action getMarkUnhandledAction() {
    return markUnhandledAction;
  }

  /**
   * @return The action for highlighting the selected rejected component(s).
   */
  Action getHighlightRejectedComponentAction() {
    return highlightRejectedComponentAction;
  }

  /**
   * @return The action for changing automatic visualization of Checking Rules
   */
  public Action getAutomaticVisualizationAction() {
    return autoVisAction;
  }

  /**
   * @return The action for changing transparent visualization of Checking Rules
   */
  public Action getTransparentVisualizationAction() {
    return transparentVisAction;
  }

  /**
   * @return The action for changing non-visualization of Checking Rules
   */
  public Action getNoVisualizationAction() {
    return noVisAction;
  }

  /**
   * @return The action for clicking rejected component and zooming to it.
   */
  Action getZoomRejectedComponentAction() {
    return zoomRejectedComponentAction;
  }

  /**
   * @return the action for sectioning the model to the selected results
   */
  Action getSectionAction() {
    return this.sectionAction;
  }

  /**
   * @return The action for showing the details of the selected issue.
   */
  AbstractSafAction getResultDetailsAction() {
    return resultDetailsAction;
  }

  /**
   * @return The action for zooming the view to the viewpoint of the selected Information result.
   */
  Action getZoomToViewpointAction() {
    return zoomToViewpointAction;
  }

  /**
   * @return noFilteringAction
   */
  public Action getNoFilteringAction() {
    return noFilteringAction;
  }

  /**
   * @return filterWithSectioningAction
   */
  public Action getFilterWithSectioningAction() {
    return filterWithSectioningAction;
  }

  /**
   * @return filterWithAllSelectionAction
   */
  public Action getFilterWithSelectionAction() {
    // Returns the require-all variant; getFilterWithSomeSelectionAction returns the variant that
    // needs only one entity.
    return this.filterWithAllSelectionAction;
  }

  /**
   * @return filterWithSomeSelectionAction
   */
  public Action getFilterWithSomeSelectionAction() {
    return this.filterWithSomeSelectionAction;
  }

  /**
   * Builds and returns the popup menu for the result tree.
   *
   * @return the popup menu containing contextual actions of the result view.
   */
  public JPopupMenu getPopupMenu() {

    // A new menu is built for each request, so the remove-slides entry matches the current
    // selection.
    SafPopupMenu popup = new SafPopupMenu();

    // Viewer sessions get an empty menu.
    if (!Session.isViewer()) {

      popup.add(resultDetailsAction);
      popup.add(addViewpointAction);

      // Counted on the active table's selection. Zero leaves the remove entry out, and more than
      // one switches its wording to the plural form.
      int viewPointSelections = countViewpointSelections();
      if (viewPointSelections > 0) {
        // RemoveSlidesAction copies the selected problem states at this moment, so it acts on the
        // selection as it was when the menu opened.
        popup.add(new RemoveSlidesAction(getConstraintTreeTable(), viewPointSelections > 1));
      }

      popup.add(zoomToViewpointAction);
      popup.addSeparator();

      popup.add(markAcceptedAction);
      popup.add(markRejectedAction);
      popup.add(unmarkAction);
      popup.add(markUnhandledAction);

      popup.addSeparator();

      popup.add(addComponentToSelectionAction);
      popup.add(removeComponentsFromSelectionAction);
      popup.add(setComponentsToSelectionAction);

      popup.addSeparator();

      popup.add(sectionAction);
      popup.add(highlightRejectedComponentAction);
      popup.add(zoomRejectedComponentAction);
      popup.addSeparator();

      popup.add(new ResultsHyperlinkMenu());
    }

    return popup;
  }

  /**
   * Counts the selected problem states that are members of a parent issue, or that carry a
   * viewpoint with a visualization of their own. Example: three selected, one grouped, one with a
   * visualized viewpoint and one with none gives 2.
   */
  private int countViewpointSelections() {
    ConstraintTreeTable ruleTreeTable = getConstraintTreeTable();
    Collection<ProblemStateInterface> psiList = ruleTreeTable.getSelectedPsis(false);
    int selectionsWithViewpoint = 0;
    for (ProblemStateInterface psi : psiList) {
      if (Problem.hasParentIssue(psi)) {
        selectionsWithViewpoint++;
      } else {
        IssueViewpoint issueViewpoint = psi.getIssueViewpoint();
        if (issueViewpoint != null && issueViewpoint.getVisualization() != null) {
          selectionsWithViewpoint++;
        }
      }
    }
    return selectionsWithViewpoint;
  }

  /**
   * Read from the tree table only; updateForConstraint gives both tables the same constraint, so
   * the flat table would return the same value.
   */
  public Constraint getConstraint() {
    return this.constraintTreeTable.getConstraint();
  }

  /**
   * Selects the node that stands for psi in the active table and scrolls to it.
   */
  public void select(final ProblemStateInterface psi) {
    ItemFilter filter = new ItemFilter() {

      @Override
      public boolean accept(Object element) {
        return matchesNode((AbstractMutableTreeTableNode) element);
      }

      private boolean matchesNode(AbstractMutableTreeTableNode node) {
        // A component result appears as a component node under its problem's node, so both the
        // node's user object and its parent's must match, compared by identity.
        if (psi instanceof ComponentProblemState) {
          final ComponentProblemState componentPsi = (ComponentProblemState) psi;
          TreeTableNode parent = node.getParent();
          boolean isParentMatch = parent instanceof AbstractMutableTreeTableNode
                                  && parent.getUserObject() == componentPsi.getProblem();
          return isParentMatch && node.getUserObject() == componentPsi.getComponent();
        } else if (node instanceof ResultTreeNode && node.getUserObject() == psi) {
          return true;
        }
        return false;
      }
    };
    getConstraintTreeTable().selectAndScrollToUserObject(filter);
  }

  /**
   * Sets the given constraint as the one being shown.
   *
   * @param ci the constraint to set
   */
  public synchronized void set(final ConstraintControlInterface ci) {
    // The work is posted to the event queue, so the table and card changes happen on the Swing
    // thread even when the caller is not on it.
    Ui.runInEventQueue(new Runnable() {

      @Override
      public void run() {
        // A whole ConstraintModel shows no single rule, so it maps to null and the panel falls
        // back to an empty or hint card. Any other value is cast to Constraint.
        ConstraintResultsPanel.this.updateForConstraint(ci instanceof ConstraintModel ? null
            : (Constraint) ci);
      }
    });
  }

  private void updateForConstraint(Constraint constraint) {

    // ruleChecked guards every later use of constraint, including the null case.
    boolean ruleChecked = constraint != null && constraint.isChecked();
    boolean isInSync = CheckingPlugin.getInstance().isResultsInSync();

    // The visualization and filter actions work only for a checked rule whose results are in sync;
    // otherwise they are disabled.
    this.autoVisAction.setEnabled(ruleChecked && isInSync);
    this.transparentVisAction.setEnabled(ruleChecked && isInSync);
    this.noVisAction.setEnabled(ruleChecked && isInSync);
    this.noFilteringAction.setEnabled(ruleChecked && isInSync);
    this.filterWithSomeSelectionAction.setEnabled(ruleChecked && isInSync);
    this.filterWithSectioningAction.setEnabled(ruleChecked && isInSync);
    this.filterWithAllSelectionAction.setEnabled(ruleChecked && isInSync);
    // The tables get null when the rule is unchecked or has no target model, so they show nothing.
    // updateCard still gets the original constraint to choose its text.
    Constraint newConstraint = ruleChecked && constraint.getTargetModel() != null
                          ? constraint : null;

    List<ClipPlane> planes = new ArrayList<ClipPlane>();
    Java3dPlugin.getInstance().getSceneModel().getModelClipNode().getPlanes(planes);

    // Stops any pass that is still walking rows of the old tables before their constraint is
    // replaced.
    this.visualizationWorker.cancel();
    this.constraintTreeTable.setConstraint(newConstraint);
    this.constraintTreeTableFlat.setConstraint(newConstraint);
    this.updateCard(constraint);
  }

  /**
   * Picks exactly one card, with the checks in priority order: sync first, then gatekeeper, then
   * the result value, then whether any result nodes survive filtering.
   */
  private void updateCard(Constraint constraint) {
    boolean ruleChecked = constraint != null && constraint.isChecked();

    String card = EMPTY_CARD;
    CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();

    if (ruleChecked) {
      ConstraintResultsEnumeration result = constraint.getResult();
      // Out-of-sync results override every result value of a checked rule.
      if (!checkingPlugin.isResultsInSync()) {
        card = UNSYNCHRONIZED_RESULTS;
      } else if (!constraint.isShowIssuesResults() && constraint.isGateKeeper()) {
        // Gatekeeper rules doesn't really have more information for the user in this case. Show
        // empty card.
        card = EMPTY_CARD;
      } else if (result == ConstraintResultsEnumeration.PASSED) {
        // PASSED always shows the fixed passed text.
        card = PASSED_CARD;
      } else if (result == ConstraintResultsEnumeration.IRRELEVANT) {
        this.irrelevantCommentTextPane.setText(constraint.getIrrelevantComment());
        card = IRRELEVANT_COMMENT;
      } else if (result == ConstraintResultsEnumeration.BLOCKED) {
        // Each blocking rule adds one formatted list entry, and the list is embedded in the main
        // message together with the blocked rule's display name. With no blocking rules the list
        // part is empty.
        Collection<Constraint> blockingRules = constraint.getBlockingConstraints();

        StringBuilder stringBuilder = new StringBuilder();
        for (Constraint blockingRule : blockingRules) {
          stringBuilder.append(checkingPlugin.getString("ConstraintResultsPanel.BlockedRuleList",
              blockingRule.getDisplayName()));
        }
        String text = checkingPlugin.getString("ConstraintResultsPanel.BlockedRuleMsg",
            constraint.getDisplayName(), stringBuilder);

        this.irrelevantCommentTextPane.setText(text);
        card = IRRELEVANT_COMMENT;
      } else if (result == ConstraintResultsEnumeration.GATE_CLOSED) {
        this.irrelevantCommentTextPane.setText(constraint.getGateClosedComment());
        card = IRRELEVANT_COMMENT;
      } else {
        // If there is at least one result, then show it. Otherwise, set an empty card.
        if (!constraint.getProblems().isEmpty()) {
          // Reached only for results not handled above, and only when the rule has at least one
          // problem; otherwise EMPTY_CARD stays.
          card = resultCardFor(constraint);
        }
      }
    } else {
      // An unchecked or absent rule shows the unchecked hint only when at least one model is
      // loaded; with none, EMPTY_CARD stays.
      if (!checkingPlugin.isResultsInSync()) {
        card = UNSYNCHRONIZED_RESULTS;
      } else if (checkingPlugin.getModels().size() > 0) {
        card = EMPTY_CARD_WITH_TEXT;
      }
    }

    showCard(card);
  }

  /**
   * Scans the tree table's root depth-first and stops at the first node that holds a Problem. If
   * none is found, the filtered-out card is chosen. The tree is scanned in both views, and
   * refreshResults filters both tables with the same filter.
   */
  private String resultCardFor(Constraint constraint) {
    IObjectTreeTableNode rootNode = (IObjectTreeTableNode) this.constraintTreeTable.model.getRoot();
    boolean hasProblems = false;

    for (Enumeration<?> nodeEnumeration = rootNode.depthFirstEnumeration(); nodeEnumeration
        .hasMoreElements();) {
      TreeNode node = (TreeNode) nodeEnumeration.nextElement();
      if (node instanceof IObjectTreeTableNode
          && ((IObjectTreeTableNode) node).getUserObject() instanceof Problem) {
        hasProblems = true;
        break;
      }
    }

    if (hasProblems) {
      // When problems are present, the card follows the current hierarchy.
      return ResultTreeHierarchy.LIST == hierarchy ? RESULTS_FLAT : RESULTS;
    } else {
      return RESULTS_FILTERED_CARD;
    }
  }

  /**
   * Every selection-based action goes through here, so it always acts on the table of the current
   * hierarchy.
   */
  public ConstraintTreeTable getConstraintTreeTable() {
    if (ResultTreeHierarchy.LIST == hierarchy) {
      return this.constraintTreeTableFlat;
    } else {
      return this.constraintTreeTable;
    }
  }

  /**
   * cancel sets the flag and interrupts the thread, and notify wakes the thread if it is waiting.
   * Both run while holding the worker's monitor, which notify requires.
   */
  void notifyVisualizationWorker() {
    synchronized (visualizationWorker) {
      visualizationWorker.cancel();
      visualizationWorker.notify();
    }
  }

  /**
   * Apply custom {@link ItemFilter} in the results tree table
   *
   * @param customFilter the filter to apply in addition to the built-in filters
   */
  public void applyFilters(ItemFilter customFilter) {

    // Replaces any earlier custom filter. null removes it, since ResultFilter then accepts on that
    // part.
    this.filter.userFilter = customFilter;

    refreshResults();
  }

  /**
   * Reapplies the shared filter to both tables, then chooses the card again for the active table's
   * constraint.
   */
  private void refreshResults() {

    IObjectTreeTableNode rootNode = (IObjectTreeTableNode) this.constraintTreeTable.model.getRoot();
    IObjectTreeTableNode rootFlatNode = (IObjectTreeTableNode) this.constraintTreeTableFlat.model
        .getRoot();

    // Nothing happens while either table has no root.
    if (rootNode != null && rootFlatNode != null) {
      // Clearing the worker's remembered rows makes its next pass visualize again, even if the
      // same rows stay selected.
      this.visualizationWorker.selectedRows.clear();
      rootNode.applyFilter(this.filter, this.constraintTreeTable.model);
      rootFlatNode.applyFilter(this.filter, this.constraintTreeTableFlat.model);
      this.updateCard(getConstraintTreeTable().getConstraint());
      // The repaint is queued to run after the current event.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          ConstraintResultsPanel.this.repaint();
        }

      });
    }
  }

  /**
   * Helper method that splits fetches related problems from ProblemStateInterfaces, extracts the
   * related problems to a separate collection.
   *
   * @param psis Selected ProblemStateInterfaces
   * @param standAlones If not {@code null}, this collection will be filled with the stand-alone
   *        problem states.
   * @return The set of common related problems, filled if any of the psis is part of a group or
   *         group itself, empty otherwise
   */
  @SuppressWarnings("rawtypes")
  private static Collection<ProblemStateInterface> splitProblemStates(
      Collection<ProblemStateInterface> psis, Collection<ProblemStateInterface> standAlones) {
    // A HashSet, so several members of one group count once. Each psi with related problems adds
    // the first of them, a psi that is itself a parent issue adds itself, and the rest go to
    // standAlones when it is given. Example: A and B whose first related problem is G, plus C with
    // nothing related, yield groups {G} and standAlones [C].
    Collection<ProblemStateInterface> groups = new HashSet<ProblemStateInterface>();
    for (ProblemStateInterface psi : psis) {
      SortedSet related = ((Item) psi).getRelated(RelatedProblems.class, false);
      if (!related.isEmpty()) {
        groups.add((ProblemStateInterface) related.iterator().next());
      } else if (Problem.isParentIssue(psi)) {
        groups.add(psi);
      } else if (standAlones != null) {
        standAlones.add(psi);
      }
    }
    return groups;
  }

  /**
   * Builds HTML that a Swing dialog renders at the given width, so long messages wrap.
   * wrapHtml(200, "Text") gives <html><body><p style='width: 200px;'>Text</body></html>.
   */
  private static String wrapHtml(int maxLineWidth, String content) {
    StringBuilder html = new StringBuilder();
    html.append("<html>")
        .append("<body>")
        .append("<p style='width: " + maxLineWidth + "px;'>")
        .append(content)
        .append("</body>")
        .append("</html>");
    return html.toString();
  }

  /**
   * Applies decisionState to selected problem states.
   *
   * @param targetDecisionState the desired decision state
   * @param fromStates acceptable states to replace
   *
   * @return true if decision state was applied to any problem state
   */
  private boolean applyDecisionState(DecisionState targetDecisionState,
      Set<DecisionState> fromStates) {
    // Reads the rows of the active table, where column 0 holds the tree node. The listeners are
    // fetched once and reused for every changed leaf.
    ConstraintTreeTable ruleTreeTable = getConstraintTreeTable();
    int[] selectedRows = ruleTreeTable.getSelectedRows();
    IObjectTreeTableModel model = (IObjectTreeTableModel) ruleTreeTable.getTreeTableModel();
    TreeModelListener[] listeners = model.getTreeModelListeners();
    boolean statesChanged = false;
    for (int i = 0; i < selectedRows.length; i++) {
      IObjectTreeTableNode node =
          (IObjectTreeTableNode) ruleTreeTable.getValueAt(selectedRows[i], 0);
      // |= does not short-circuit, so every selected row is processed even after an earlier row
      // reported a change.
      statesChanged |=
          applyDecisionStateToNode(targetDecisionState, fromStates, node, model, listeners);
    }

    return statesChanged;
  }

  /**
   * Selecting a group row applies the state to every leaf beneath it; only the leaves themselves
   * are changed.
   */
  private boolean applyDecisionStateToNode(DecisionState targetDecisionState,
      Set<DecisionState> fromStates, IObjectTreeTableNode node, IObjectTreeTableModel model,
      TreeModelListener[] listeners) {
    boolean statesChanged = false;
    if (node.isLeaf()) {
      statesChanged = applyToPsi(targetDecisionState, fromStates, node);
      if (statesChanged) {
        // Each listener is told directly, with the path to the changed leaf, so that row redraws.
        for (TreeModelListener l : listeners) {
          l.treeNodesChanged(new TreeModelEvent(model, model.getPathToRoot(node)));
        }
      }
    } else {
      for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
        statesChanged |= applyDecisionStateToNode(targetDecisionState, fromStates,
            (IObjectTreeTableNode) e.nextElement(), model, listeners);
      }
    }
    return statesChanged;
  }

  /**
   * Problem-state nodes that are not information nodes are set directly, without consulting
   * fromStates. Entity nodes change only if their current state under the parent problem is in
   * fromStates. Example: with target REJECTED and fromStates {UNDEFINED}, an entity already
   * ACCEPTED is left as it is.
   */
  public boolean applyToPsi(DecisionState targetDecisionState,
      Set<DecisionState> fromStates, IObjectTreeTableNode node) {
    boolean statesChanged = false;
    Object userObject = node.getUserObject();

    if (!(node instanceof InformationNode) && userObject instanceof ProblemStateInterface) {
      ProblemStateInterface psi = (ProblemStateInterface) userObject;
      statesChanged = psi.setDecisionState(targetDecisionState);
    } else if (userObject instanceof Entity) {
      IObjectTreeTableNode parent = (IObjectTreeTableNode) node.getParent();
      // An entity node's parent is expected to hold the Problem that records the per-entity
      // decisions.
      Problem problem = (Problem) parent.getUserObject();
      DecisionState state = problem.getDecisionState((Entity) userObject);

      if (fromStates.contains(state)) {
        statesChanged = problem.assignDecisionState((Entity) userObject, targetDecisionState);
      }
    }
    return statesChanged;
  }

  /**
   * Turns both static filters off and drops their planes and basket copy, leaving only a caller
   * filter set through applyFilters.
   */
  private class NoFilteringAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    NoFilteringAction() {
      super("NoFilteringAction",
          CheckingPlugin.getInstance().getResources(), 0);
    }

    @Override
    public void performAction(ActionEvent e) {
      SectionFilter.instance.clearPlanes();
      SectionFilter.instance.setActive(false);

      FilterSettings.instance.selectedComponents.clear();
      FilterSettings.instance.setActive(false);

      refreshResults();
    }

  }

  private final class ZoomToViewpointAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    public ZoomToViewpointAction() {
      super("ZoomToViewpointAction.NAME", "ZoomToViewpointAction.SHORT_DESCRIPTION",
          "ZoomToViewpointAction.ICON", CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void performAction(ActionEvent e) {
      getConstraintTreeTable().zoomToSelectedViewpoint();
    }

  }

  private final class MarkUnhandledAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    public MarkUnhandledAction() {
      super("ConstraintResultsPanel.MarkUnhandledAction",
          CheckingPlugin.getInstance().getResources(), 0);
    }

    @Override
    public void performAction(ActionEvent e) {
      ConstraintTreeTable ruleTreeTable = getConstraintTreeTable();
      Iterator<?> itr = ruleTreeTable.getSelectedPsis(false).iterator();
      while (itr.hasNext()) {
        ((ProblemStateInterface) itr.next()).setReadState(false);
      }
      // Repaint so the read marker of the rows updates.
      ruleTreeTable.repaint();
    }

  }

  /**
   * The three basket actions take the selected entities of the active table as their increment;
   * the base classes decide how it is applied.
   */
  private class AddComponentsToSelectionAction
      extends AddToSelectionAction {

    private static final long serialVersionUID = 1L;

    private AddComponentsToSelectionAction() {
      super(1);
    }

    @Override
    public Collection<IComponent> getIncrement() {
      return getConstraintTreeTable().getSelectedEntities();
    }

  }

  private class RemoveComponentsFromSelectionAction
      extends RemoveFromSelectionAction {

    private static final long serialVersionUID = 1L;

    private RemoveComponentsFromSelectionAction() {
      super(1);
    }

    @Override
    public Collection<IComponent> getIncrement() {
      return getConstraintTreeTable().getSelectedEntities();
    }

  }

  private class SetComponentsToSelectionAction
      extends SetToSelectionAction {

    private static final long serialVersionUID = 1L;

    private SetComponentsToSelectionAction() {
      super(1);
    }

    @Override
    public Collection<IComponent> getIncrement() {
      return getConstraintTreeTable().getSelectedEntities();
    }

  }

  /**
   * Shows the selected issue in the issue details view. When built with true, it first makes sure
   * the issue owns a viewpoint of the current model.
   */
  private final class ResultDetailsAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final boolean createNewViewPoint;

    public ResultDetailsAction(boolean createNewViewPoint) {
      super(createNewViewPoint
          ? "ResultDetailsAction.New.NAME" : "ResultDetailsAction.NAME",
          createNewViewPoint
              ? "ResultDetailsAction.New.SHORT_DESCRIPTION"
              : "ResultDetailsAction.SHORT_DESCRIPTION",
          createNewViewPoint
              ? "ResultDetailsAction.New.ICON" : "ResultDetailsAction.ICON",
          CheckingPlugin.getInstance().getResources(), 1);
      this.createNewViewPoint = createNewViewPoint;
    }

    @Override
    public void performAction(ActionEvent e) {
      ConstraintTreeTable ruleTreeTable = getConstraintTreeTable();

      // psi is the single selection used for the details; selected is the whole selection used for
      // the grouping checks.
      ProblemStateInterface psi = ruleTreeTable.getSelectedPsi(true);
      Collection<ProblemStateInterface> selected = ruleTreeTable.getSelectedPsis(false);
      if (this.createNewViewPoint) {
        // When grouping is refused or needs confirmation, the details view is only refreshed with
        // what it already shows, and no viewpoint is created.
        if (!canCreateViewpoint(psi, selected)) {
          IssueDetailsView issueDetailsView =
              PresentationPlugin.getInstance().getIssueDetailsView();
          issueDetailsView
              .getIssueDetailsViewPanel()
              .refreshUIWithSamePsis();
          return;
        }

        showIssueDetails();
        // Runs after the view has been made visible, so the new viewpoint can be shown in it.
        ensureViewpoint(psi);

      } else {
        showIssueDetails();
        // Group members are shown through their parent issue.
        ProblemStateInterface parentIssue = Issue.getParentIssue(psi);
        psi = parentIssue == null ? psi : parentIssue;
      }
      if (psi != null) {
        // If the selection touches a group, the first group's issue replaces psi; the HashSet
        // order decides which group when there are several.
        Collection<ProblemStateInterface> groups = splitProblemStates(selected, null);
        if (!groups.isEmpty()) {
          psi = groups.iterator().next();
          Collections.emptyList();
        }

        // The details view always receives exactly one problem state.
        ProblemStateInterface[] psisArray = {psi};
        PresentationPlugin.getInstance().getIssueDetailsView().getIssueDetailsViewPanel()
            .setProblemStateInterfaces(psisArray);
      }
    }

    private void showIssueDetails() {
      IssueDetailsView issueDetailsView = PresentationPlugin.getInstance().getIssueDetailsView();
      if (!issueDetailsView.isVisible()) {
        issueDetailsView.setVisible(true);
      }
    }

    /**
     * Viewpoints belong to the parent issue when psi is a group member.
     */
    private void ensureViewpoint(ProblemStateInterface psi) {
      ProblemStateInterface parentProblem = Problem.getParentIssue(psi);
      // Add viewpoint to parent problem
      if (parentProblem != null) {
        psi = parentProblem;
      }
      IssueViewpoint viewpoint = psi.getIssueViewpoint();
      // An existing viewpoint without a snapshot is refreshed in place; otherwise a new one is
      // built from the current model and set on the issue.
      if ((viewpoint != null) && !viewpoint.hasSnapshot()) {
        viewpoint.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
      } else {
        viewpoint = new IssueViewpoint();
        viewpoint.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
        psi.setIssueViewpoint(viewpoint);
      }

      // Set issue state to rejected the first time (New viewpoint only added now)
      if (psi.getIssueViewpoints().size() == 1) {
        // Only on the first viewpoint: the coordination is time-stamped, and selected results that
        // are still UNDEFINED become REJECTED. Results with any other decision keep it.
        psi.getCoordination().setTimeStamp(new Date().getTime());
        Set<DecisionState> statesToChange = new HashSet<DecisionState>();
        statesToChange.add(DecisionState.UNDEFINED); // Only when marked as None
        boolean statesChanged =
            applyDecisionState(DecisionState.REJECTED, statesToChange);

        // The model is marked modified and listeners are told about the decision change only if
        // some state actually changed.
        if (statesChanged) {
          getConstraintTreeTable().repaint();
          Constraint constraint = getConstraint();
          if (constraint != null) {
            constraint.getModel().setModified();
            CheckingPlugin.getInstance().firePlugInStateChangedEvent(
                new CheckingPluginStateChangedEvent(this, CheckingPlugin.getInstance(),
                    (ConstraintModel) constraint.getModel(),
                    CheckingPluginStateEventTypes.DECISION_CHANGED));
          }
        }
      }
      getConstraintTreeTable().repaint();
    }

    /**
     * Checks if the Viewpoint the user wants to create is only for the selected psi. If some other
     * psi in the selection is involved in some group, user is prompted whether to add selection to
     * the psi group, or the other way around. If the selection can have 1 viewpoint only (meaning
     * that there is a group somewhere in the selection), then the selected psis will be grouped
     * with one of group psi that has a Snapshot and the user knows that. If there is more than one
     * group, the user is not allowed to create a viewpoint.
     *
     * @param psi Current selection (single)
     * @param selected The entire selection
     * @return True if all psis in the selection can get one an the same viewpoint, false otherwise
     */
    private boolean canCreateViewpoint(ProblemStateInterface psi,
        Collection<ProblemStateInterface> selected) {
      // Zero or one selected state needs no grouping.
      if (selected.size() <= 1) {
        return true;
      }

      Collection<ProblemStateInterface> standAlones = new ArrayList<ProblemStateInterface>();
      Collection<ProblemStateInterface> splitProblemStates =
          splitProblemStates(selected, standAlones);
      // Snapshots are looked for only among the stand-alones, since grouped states share their
      // group's viewpoint.
      Collection<ProblemStateInterface> groupsWithSnapshot =
          collectWithSnapshots(standAlones);
      // Only stand-alones, none with a snapshot: all are related to psi, which then gets the
      // viewpoint.
      if (splitProblemStates.isEmpty() && groupsWithSnapshot.isEmpty()) {
        // All are stand-alones
        relateAll(psi, selected);
        return true;
      } else if (splitProblemStates.isEmpty()
                 && !standAlones.isEmpty() && groupsWithSnapshot.size() == 1) {
        // Stand-alones, one of which has a snapshot
        ProblemStateInterface groupWithSnapshot = groupsWithSnapshot.iterator()
            .next();
        // Exactly one stand-alone has a snapshot, so the user may group the others under it. The
        // method still returns false, so no new viewpoint is made even after OK.
        confirmGroupAction(groupWithSnapshot, standAlones,
            "ResultDetailsAction.CREATE_NEW_GROUP");
      } else if (splitProblemStates.size() == 1 && standAlones.isEmpty()) {
        // All in one group
        return true;
      } else if (splitProblemStates.size() > 1) {
        // Many involved groups
        showMessage("ResultDetailsAction.MANY_GROUPS_NO_VIEWPOINT");
      } else if (splitProblemStates.size() == 1 && !standAlones.isEmpty()) {
        // One group, many selected stand-alones
        ProblemStateInterface group = splitProblemStates.iterator().next();
        confirmGroupAction(group, standAlones,
            "ResultDetailsAction.ADD_TO_EXISTING_GROUP");
      } else if (!standAlones.isEmpty() && groupsWithSnapshot.size() >= 1) {
        // Many stand-alones and many groups with snapshot
        showMessage("ResultDetailsAction.MANY_VIEWPOINTS_NO_LINKING");
      }
      // Every branch except the two that return true ends here, including both confirm dialogs.
      // Example: two groups selected shows the many-groups message; three stand-alones of which
      // two have snapshots show the many-viewpoints message.
      return false;
    }

    /**
     * The message is wrapped to 200 pixels and shown over the active table.
     */
    private void showMessage(String msgKey) {
      String message =
          wrapHtml(200, CheckingPlugin.getInstance().getString(msgKey));
      JOptionPane.showMessageDialog(getConstraintTreeTable(), message, "",
          JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Relates the listed states to the group only after OK; cancelling or closing the dialog
     * changes nothing.
     */
    private void confirmGroupAction(ProblemStateInterface group,
        Collection<ProblemStateInterface> columns, String msgKey) {
      String message =
          wrapHtml(200, CheckingPlugin.getInstance().getString(msgKey));
      ConstraintTreeTable runTreeTable = getConstraintTreeTable();
      int confirm = JOptionPane.showConfirmDialog(runTreeTable, message, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (confirm == JOptionPane.OK_OPTION) {
        relateAll(group, columns);
        runTreeTable.repaint();
      }
    }

    /**
     * Returns the given states whose viewpoint exists and has a snapshot, in input order.
     */
    private Collection<ProblemStateInterface> collectWithSnapshots(
        Collection<ProblemStateInterface> stand_alones) {
      Collection<ProblemStateInterface> groupsWithSnapshot = new ArrayList<ProblemStateInterface>();
      for (ProblemStateInterface psi : stand_alones) {
        IssueViewpoint viewpoint = psi.getIssueViewpoint();
        if (viewpoint != null && viewpoint.getSnapshot() != null) {
          groupsWithSnapshot.add(psi);
        }
      }
      return groupsWithSnapshot;
    }

    /**
     * Casts to Item and relates every other selected object to psi. psi itself is skipped by
     * identity, so it is never related to itself.
     */
    private void relateAll(ProblemStateInterface psi, Collection<?> selected) {
      relateAll((Item) psi, selected);
    }

    private void relateAll(Item psi, Collection<?> selected) {
      for (Object o : selected) {
        if (o != psi) {
          psi.relate(RelatedProblems.class, (Item) o);
        }
      }
    }
  }

  /**
   * Removes viewpoints, coordination and group links from the selection that was captured when the
   * menu was built.
   */
  private static final class RemoveSlidesAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;
    private final ConstraintTreeTable ruleTreeTable;
    private boolean multipleSelectedPsis;
    private ArrayList<ProblemStateInterface> selectedPsis;

    public RemoveSlidesAction(ConstraintTreeTable ruleTreeTable, boolean multipleSelectedPsis) {
      super(multipleSelectedPsis
          ? "RemoveSlidesAction.MULTIPLE.NAME" : "RemoveSlidesAction.SINGLE.NAME",
          multipleSelectedPsis
              ? "RemoveSlidesAction.MULTIPLE.SHORT_DESCRIPTION"
              : "RemoveSlidesAction.SINGLE.SHORT_DESCRIPTION",
          null, CheckingPlugin.getInstance().getResources(), 1);

      this.ruleTreeTable = ruleTreeTable;
      this.multipleSelectedPsis = multipleSelectedPsis;
      // Captured once; later selection changes do not affect this action.
      this.selectedPsis = ruleTreeTable.getSelectedPsis(false);
      this.setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e) {
      // One state goes through the per-state dialog and several go through the combined one. An
      // empty capture does nothing except the refresh below.
      if (selectedPsis.size() == 1) {
        removeSlide(selectedPsis.get(0));
      } else if (selectedPsis.size() > 1) {
        removeSelected();
      }

      // Refresh 'Issue Details'
      PresentationPlugin.getInstance().getIssueDetailsView().getIssueDetailsViewPanel()
          .setProblemStateInterfaces(null);

      ruleTreeTable.repaint();
    }

    private void removeSelected() {
      Collection<ProblemStateInterface> stand_alones = new ArrayList<ProblemStateInterface>();
      Collection<ProblemStateInterface> groups =
          splitProblemStates(this.selectedPsis, stand_alones);
      ResourceBundle resources = CheckingPlugin.getInstance().getResources();

      // No groups: a single OK clears the viewpoints of every captured state.
      if (groups.isEmpty()) {
        // All are stand-alones
        if (JOptionPane.showConfirmDialog(ruleTreeTable,
            wrapHtml(200, resources.getString("ConstraintResultsPanel.RemoveSlidesAction.RemoveViewPoints")),
            "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          removeAllSelected();
        }
      } else if (groups.size() >= 1) {
        // At least one group involved
        int option = JOptionPane
            .showOptionDialog(
                ruleTreeTable,
                wrapHtml(200, resources.getString(
                    "ConstraintResultsPanel.RemoveSlidesAction.RemoveViewPoints")), "",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null,
                RemoveOptions.multipleOptions, RemoveOptions.UnlinkSelected);
        // Closing the dialog returns -1 and changes nothing. Otherwise 0 picks UnlinkAllSelected
        // and 1 picks RemoveAll from multipleOptions.
        if (option >= 0) {
          applyRemoveOption(RemoveOptions.multipleOptions[option],
              groups, stand_alones);
        }
      }
    }

    private void applyRemoveOption(RemoveOptions chosen,
        Collection<ProblemStateInterface> groups,
        Collection<ProblemStateInterface> stand_alones) {
      switch (chosen) {
        // RemoveAll has no break: it clears each group's viewpoints and then runs the unlink steps
        // below as well.
        case RemoveAll:
          for (ProblemStateInterface group : groups) {
            clearViewpoints(group);
          }
        // Each captured state that has no related problems is removed as a slide, and every other
        // one is unlinked from its groups; then each stand-alone is passed to removeSlide.
        case UnlinkAllSelected:
          for (ProblemStateInterface psi : this.selectedPsis) {
            Collection<ProblemStateInterface> involvedGroups =
                Problem.getAllRelatedProblems(psi, false);
            if (involvedGroups.isEmpty()) {
              removeSlide(psi);
            } else {
              unlinkFromGroup(psi, involvedGroups);
            }
          }
          for (ProblemStateInterface psi : stand_alones) {
            removeSlide(psi);
          }
        default:
          break;
      }
    }

    /**
     * Decides by the related set. If it holds only psi, psi is a stand-alone and is cleared. If it
     * holds more members, the user chooses whether to unlink psi or remove the whole group. An
     * empty set does nothing.
     */
    private void removeSlide(ProblemStateInterface psi) {
      ResourceBundle resources = CheckingPlugin.getInstance().getResources();
      Collection<ProblemStateInterface> involvedGroups =
          Problem.getAllRelatedProblems(psi);
      if (involvedGroups.size() == 1
          && involvedGroups.contains(psi)) {
        // stand-alone
        clearViewpoints(psi);
      } else if (involvedGroups.size() > 1) {
        // part of group
        int response = JOptionPane
            .showOptionDialog(
                ruleTreeTable,
                wrapHtml(200, resources.getString(
                    "ConstraintResultsPanel.RemoveSlidesAction.LinkedProblems")), "",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null,
                RemoveOptions.singleOptions, RemoveOptions.UnlinkSelected);
        if (response >= 0) {
          // Index into values(): 0 is UnlinkSelected and 1 is RemoveAll, the same order as in
          // singleOptions.
          RemoveOptions action = RemoveOptions.values()[response];
          switch (action) {
            case RemoveAll:
              removeGroup(psi, involvedGroups);
              break;
            case UnlinkSelected:
              unlinkFromGroup(psi, involvedGroups);
            default:
              break;
          }
        }
      }
    }

    private void removeAllSelected() {
      for (ProblemStateInterface psi : this.selectedPsis) {
        clearViewpoints(psi);
      }
    }

    /**
     * A member with a parent issue is only unrelated from that issue. Otherwise psi is the group's
     * issue: it is detached, the first remaining member becomes the new issue and receives psi's
     * coordination and viewpoints, the rest are related to it, and psi is cleared.
     */
    private void unlinkFromGroup(ProblemStateInterface psi,
        Collection<ProblemStateInterface> involvedGroups) {
      ProblemStateInterface group = Problem.getParentIssue(psi);
      if (group != null) {
        // A group's issue's slide
        ((Item) group).unrelate(RelatedProblems.class, (Item) psi);
      } else {
        // One from a group of problem states
        involvedGroups.remove(psi);

        for (ProblemStateInterface groupMember : involvedGroups) {
          ((Item) psi).unrelate(RelatedProblems.class, (Item) groupMember);
        }
        // Pick the new issue of the remaining group

        ProblemStateInterface newIssue = involvedGroups.iterator().next();
        // Removed so that the loop below does not relate the new issue to itself.
        involvedGroups.remove(newIssue);

        // Transfer other coordination or viewpoint data to the new issue

        List<ProblemStateInterface> tmp = Arrays.asList(newIssue);

        // Coordination and viewpoints are passed on before clearViewpoints wipes them from psi.
        Problem.propagateCoordination(tmp, psi.getCoordination());

        IssueViewpoint mainViewpoint = psi.getIssueViewpoint();
        Problem.propagateIssueViewpoins(tmp, mainViewpoint, psi.getIssueViewpoints());

        // Relate remaining group members with the new issue
        for (ProblemStateInterface groupMember : involvedGroups) {
          ((Item) newIssue).relate(RelatedProblems.class, (Item) groupMember);
        }

        // Clear the selected psi
        clearViewpoints(psi);
      }
    }

    /**
     * Works from the group's issue, which is psi's parent or psi itself: all members are unrelated
     * from it and its viewpoints are cleared. If there is neither, nothing changes.
     */
    private void removeGroup(ProblemStateInterface psi,
        Collection<ProblemStateInterface> involvedGroups) {
      ProblemStateInterface parent = Problem.getParentIssue(psi);
      if (parent == null && Problem.isParentIssue(psi)) {
        parent = psi;
      }
      if (parent != null) {
        for (ProblemStateInterface groupMember : involvedGroups) {
          ((Item) parent).unrelate(RelatedProblems.class, (Item) groupMember);
        }
        clearViewpoints(parent);
      }
    }

    /**
     * Clears the viewpoint list, the main viewpoint and the coordination, then fires
     * ALL_VIEWPOINTS_REMOVED with psi as the source.
     */
    private void clearViewpoints(ProblemStateInterface psi) {
      psi.setIssueViewpoints(Collections.emptyList());
      psi.setIssueViewpoint(null);
      psi.setCoordination(null);

      // Update the model
      CheckingPlugin.getInstance().firePlugInStateChangedEvent(
          new CheckingPluginStateChangedEvent(psi, CheckingPlugin.getInstance(),
              CheckingPluginStateEventTypes.ALL_VIEWPOINTS_REMOVED));
    }

    /**
     * Dialog options; toString gives the localized label that JOptionPane shows.
     */
    private enum RemoveOptions {
      UnlinkSelected, RemoveAll, UnlinkAllSelected;

      /**
       * Order matters: the dialog returns the index in this array.
       */
      static RemoveOptions[] singleOptions =
          new RemoveOptions[] { UnlinkSelected, RemoveAll };

      static RemoveOptions[] multipleOptions =
          new RemoveOptions[] { UnlinkAllSelected, RemoveAll };

      @Override
      public String toString() {
        // The key is the fixed prefix plus the constant's name, such as
        // ConstraintResultsPanel.RemoveSlidesAction.RemoveOptions.RemoveAll.
        String prefix = "ConstraintResultsPanel.RemoveSlidesAction.RemoveOptions." + name();
        return CheckingPlugin.getInstance().getString(prefix);
      }
    }

  }

  /**
   * Selects the automatic task and wakes the worker for a new pass over the current rows.
   */
  private final class AutomaticVisualizationAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final VisualizationWorker visualizationWorker;

    public AutomaticVisualizationAction(VisualizationWorker visualizationWorker) {
      super("ConstraintResultsPanel.AutomaticVisualizationAction",
          CheckingPlugin.getInstance().getResources(), 1);
      this.visualizationWorker = visualizationWorker;
    }

    @Override
    public void performAction(ActionEvent e) {
      // The pass runs on the worker thread, not on the calling thread.
      this.visualizationWorker.currentTask = this.visualizationWorker.automaticTask;
      notifyVisualizationWorker();
    }
  }

  private final class TransparentVisualizationAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final VisualizationWorker visualizationWorker;

    public TransparentVisualizationAction(VisualizationWorker visualizationWorker) {
      super("ConstraintResultsPanel.TransparentVisualizationAction",
          CheckingPlugin.getInstance().getResources(), 1);
      this.visualizationWorker = visualizationWorker;
    }

    @Override
    public void performAction(ActionEvent e) {
      // Transparent mode runs the clearing task, which makes every other entity transparent.
      this.visualizationWorker.currentTask = this.visualizationWorker.clearingTask;
      notifyVisualizationWorker();
    }
  }

  private static final class NoVisualizationAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final VisualizationWorker visualizationWorker;

    public NoVisualizationAction(
        VisualizationWorker visualizationWorker) {
      super("ConstraintResultsPanel.NoVisualizationAction",
          CheckingPlugin.getInstance().getResources(), 1);
      this.visualizationWorker = visualizationWorker;
    }

    @Override
    public void performAction(ActionEvent e) {
      // Only clears the task, without waking the worker; while it stays null, later passes skip
      // visualizeTask's work.
      this.visualizationWorker.currentTask = null;
    }
  }

  /**
   * Hyperlink menu over the Item user objects of the active table's selection, with the inherited
   * fixed filter list.
   */
  private class ResultsHyperlinkMenu
      extends AbstractHyperlinkMenu {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isValidSelection() {
      return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Collection<Item> getSelectedItems() {
      return getConstraintTreeTable().getSelectedUserObjects(false, Item.class,
                                                             false);
    }

    @Override
    protected Collection<HyperlinkFilter<Item>> getSelectedFilters() {
      return fixedFilterList;
    }

  }

  private final class ApplyDecisionStateAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;
    private final DecisionState state;
    private Set<DecisionState> statesToChange;

    public ApplyDecisionStateAction(final String keyPart,
        final DecisionState decision) {
      super(keyPart, CheckingPlugin.getInstance().getResources(), 1);
      this.state = decision;
      // The icon comes from the target state, so each menu entry shows the state it sets.
      this.putValue(SMALL_ICON, this.state.getIcon());
      this.setEnabled(true);

      // Gather the decision states that may be replaced by the new one
      this.statesToChange = new HashSet<DecisionState>();
      // From-states are every option except INFORMATION and the target itself, so entity entries
      // already at the target are not touched.
      statesToChange.addAll(Arrays.asList(DecisionState.getDecisionStateOptions()));
      statesToChange.remove(DecisionState.INFORMATION);
      statesToChange.remove(this.state); //Skip psis that are already at this state
    }

    @Override
    public void performAction(ActionEvent e) {
      // The repaint and the DECISION_CHANGED event follow only when something changed.
      boolean statesChanged =
          ConstraintResultsPanel.this.applyDecisionState(this.state, statesToChange);
      if (statesChanged) {
        getConstraintTreeTable().repaint();
        Constraint constraint = getConstraint();
        if (constraint != null) {
          constraint.getModel().setModified();
          CheckingPlugin.getInstance().firePlugInStateChangedEvent(
              new CheckingPluginStateChangedEvent(this, CheckingPlugin.getInstance(),
                  (ConstraintModel) constraint.getModel(),
                  CheckingPluginStateEventTypes.DECISION_CHANGED));
        }
      }
    }
  }

  private final class FilterWithSelectionAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;
    private final boolean requireAll;

    private FilterWithSelectionAction(boolean requireAll) {
      super(requireAll ? "FilterWithSelectionAction"
                       : "FilterWithSomeSelectionAction",
          CheckingPlugin.getInstance().getResources(), 0);
      this.requireAll = requireAll;
    }

    @Override
    public void performAction(ActionEvent e) {
      // Copies the basket. An empty basket shows a warning, but the filter is still switched on,
      // and then no component matches.
      if (!FilterSettings.instance.updateSelection()) {
        String message =
            CheckingPlugin.getInstance().getString(
                "FilterWithSelectionAction.SelectionBasketIsEmpty.Message");
        String title =
            CheckingPlugin.getInstance().getString(
                "FilterWithSelectionAction.SelectionBasketIsEmpty.Title");
        JOptionPane.showMessageDialog(
            ConstraintResultsPanel.this, message, title,
            JOptionPane.WARNING_MESSAGE);
      }
      // The selection filter and the section filter exclude each other: turning one on turns the
      // other off.
      FilterSettings.instance.setActive(true);
      FilterSettings.instance.requireAll = requireAll;

      SectionFilter.instance.setActive(false);
      refreshResults();
    }

  }

  /**
   * Accepts the components that are not clipped by the planes copied at the last updatePlanes
   * call.
   */
  private static final class SectionFilter
      extends BaseItemFilter {

    /**
     * Static, so every panel shares the same section filter state.
     */
    private static final SectionFilter instance = new SectionFilter();

    private ClipPlane[] planes = new ClipPlane[0];

    private SectionFilter() {
      // requireAll false: a problem passes if any of its non-information entities is unclipped.
      super(false);
    }

    private void clearPlanes() {
      this.planes = new ClipPlane[0];
    }

    /**
     * Copies the scene's current clip planes and returns false when there are none.
     */
    public boolean updatePlanes() {
      ModelClipNode modelClipNode =
          Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
      List<ClipPlane> planeList = new ArrayList<ClipPlane>();
      modelClipNode.getPlanes(planeList);
      this.planes = planeList.toArray(new ClipPlane[planeList.size()]);
      return this.planes.length > 0;
    }

    @Override
    protected boolean matchesComponent(IComponent comp) {
      return !ModelClipNode.isClippedComponent(comp, this.planes);
    }
  }

  /**
   * Restricts the results to those that involve components that are visible
   * {@code inside} the currently defined section planes.
   */
  private final class FilterWithSectioningAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private FilterWithSectioningAction() {
      super("FilterWithSectioningAction",
          CheckingPlugin.getInstance().getResources(), 0);
    }

    @Override
    public void performAction(ActionEvent e) {

      if (!SectionFilter.instance.updatePlanes()) {
        String message =
            CheckingPlugin.getInstance().getString(
                "FilterWithSectioningAction.NoSectionPlanes.Message");
        String title =
            CheckingPlugin.getInstance().getString(
                "FilterWithSectioningAction.NoSectionPlanes.Title");
        JOptionPane.showMessageDialog(
            ConstraintResultsPanel.this, message, title,
            JOptionPane.WARNING_MESSAGE);
      }
      SectionFilter.instance.setActive(true);
      FilterSettings.instance.setActive(false);

      refreshResults();
    }
  }

  /**
   * Static basket filter shared by every panel; its requireAll is set each time a selection filter
   * action runs.
   */
  static class FilterSettings
      extends BaseItemFilter {

    static final FilterSettings instance = new FilterSettings(true);

    private final HashSet<IComponent> selectedComponents =
        new HashSet<IComponent>();

    private FilterSettings(boolean requireAll) {
      super(requireAll);
    }

    /**
     * Replaces the stored copy with the current selection. Later basket changes are not seen until
     * this runs again.
     */
    private boolean updateSelection() {
      this.selectedComponents.clear();
      this.selectedComponents.addAll(SelectionPlugin.getInstance().getSelection());
      return !this.selectedComponents.isEmpty();
    }

    @Override
    protected boolean matchesComponent(IComponent component) {
      return this.selectedComponents.contains(component);
    }
  }

  /**
   * An inactive filter accepts everything. An active one walks containers down to components:
   * information nodes, systems and categories pass if any child passes, a problem tests its
   * involved entities under requireAll, and unknown objects pass.
   */
  private abstract static class BaseItemFilter
      implements
        ItemFilter {

    boolean requireAll;

    private boolean active;

    BaseItemFilter(boolean requireAll) {
      this.requireAll = requireAll;
    }

    protected void setActive(boolean active) {
      this.active = active;
    }

    protected boolean isActive() {
      return this.active;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean accept(Object object) {
      if (!active) {
        return true;
      }
      if (object instanceof InformationNode) {
        return matchesAll(((InformationNode) object).getChildren(), false);
      } else if (object instanceof SSystem) {
        return matchesAll(((SSystem) object)
            .getRelated(Groups.class), false);
      } else if (object instanceof IComponent) {
        return matchesComponent((IComponent) object);
      } else if (object instanceof Category) {
        return matchesAll(((Category) object).getIssuesAndCategories(), false);
      } else if (object instanceof Problem) {
        // Issue nodes and other duplicate nodes
        Problem problem = (Problem) object;
        Collection entities = problem.getAllInvolvedEntities();
        // Information-only entities are removed before the test, so they never decide the outcome.
        entities.removeAll(problem.getForInformationEntities());
        return matchesAll(entities, this.requireAll);
      }
      return true;
    }

    /**
     * With all true, match starts true and is ANDed until it turns false; with all false, it
     * starts false and is ORed until it turns true. Empty input gives true for all and false for
     * any. Example: accept results true, false, true give false after two items for all, and true
     * after one for any.
     */
    protected boolean matchesAll(Collection<? extends Object> nodes,
        boolean all) {
      boolean match = all;
      for (Iterator<? extends Object> itr = nodes.iterator(); itr.hasNext()
                                                              && (all ? match : !match);) {
        Object node = itr.next();
        if (all) {
          match &= accept(node);
        } else {
          match |= accept(node);
        }
      }
      return match;
    }

    protected abstract boolean matchesComponent(IComponent component);
  }

  /**
   * <code>ResultFilter</code> to filter out some result nodes
   */
  final class ResultFilter
      implements
        ItemFilter {

    /**
     * Filter set by user through API
     */
    private ItemFilter userFilter = null;

    @Override
    public boolean accept(Object element) {

      // Use user filter if inserted
      boolean filter = this.userFilter == null ? true : this.userFilter.accept(element);

      // All three must accept; a null user filter counts as accepting.
      return filter
             && SectionFilter.instance.accept(element)
             && FilterSettings.instance.accept(element);
    }
  }

  /**
   * <code>SelectionChangeListener</code> which listens the result tree selections
   */
  private final class SelectionChangeListener
      implements
        TreeSelectionListener {

    @Override
    public void valueChanged(TreeSelectionEvent e) {
      // Only remembers that a selection changed since the last view switch.
      ConstraintResultsPanel.this.clearSelectionOnSwitch = true;
    }
  }

  private class HighlightRejectedComponentAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;
    /**
     * Pure red, used for the highlight.
     */
    private Color3f redcf = new Color3f(1.0f, 0.0f, 0.0f);

    public HighlightRejectedComponentAction() {
      super("HighlightRejectedComponentAction.NAME",
          "HighlightRejectedComponentAction.SHORT_DESCRIPTION",
          "HighlightRejectedComponentAction.HIGHLIGHTREJECTED.ICON",
          CheckingPlugin.getInstance().getResources(), 1);
    }

    /**
     * Highlights the given rejected components, replacing any earlier highlighting.
     *
     * @param rejectedComponents Collection of rejected components
     */
    private void highlight(Collection<IComponent> rejectedComponents) {
      // null or empty input does nothing, so any earlier highlighting stays.
      if (rejectedComponents != null && rejectedComponents.size() != 0) {
        VisualizerInterface vi = VisualizationPlugin.getInstance().getVisualizer();
        vi.visualize(new HighlightTask(rejectedComponents));
      }
    }

    @Override
    public void performAction(ActionEvent e) {

      highlight(getConstraintTreeTable().getSelectedEntities());
    }

    private class HighlightTask
        extends VisualizationTask {

      private final Collection components;

      HighlightTask(Collection rejectedComponents) {
        this.components = rejectedComponents;
      }

      @SuppressWarnings("unchecked")
      @Override
      public void visualize(VisualizationInterface vi) {
        // Reset first, so only the current set stays highlighted.
        vi.resetHighlighted();
        vi.setHighlighted(
            this.components, HighlightRejectedComponentAction.this.redcf);
      }
    }
  }

  private class ZoomRejectedComponentAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    public ZoomRejectedComponentAction() {
      super("ZoomRejectedComponentAction.NAME",
          "ZoomRejectedComponentAction.SHORT_DESCRIPTION",
          "ZoomRejectedComponentAction.ZOOMREJECTEDCOMPONENT.ICON",
          CheckingPlugin.getInstance().getResources(), 1);
    }

    /**
     * Zoom to the components that are rejected in the results, these
     * components are displayed in constraintTreeTable.
     */
    @Override
    public void performAction(ActionEvent e) {
      getConstraintTreeTable().zoomToSelectedComponents();
    }
  }

  /**
   * Clips the 3D view to a box: the box is built from each selected problem's section box as the
   * rule computes it, or from the selected entities when no problem is selected.
   */
  private final class SectionAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    Collection<Problem> problems = Collections.emptySet();

    public SectionAction() {
      super("SectionAction",
          CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void performAction(ActionEvent e) {

      final MinimumBox box = new MinimumBox();

      ConstraintTreeTable treeTable = ConstraintResultsPanel.this.getConstraintTreeTable();
      // Stored in the field, so the worker can later check whether the clip still matches the
      // selection.
      this.problems = treeTable.getSelectedUserObjects(false, Problem.class, true);

      if (this.problems.isEmpty()) {
        box.add(treeTable.getSelectedEntities());
      } else {
        for (Problem problem : this.problems) {
          treeTable.getConstraint().addSectionBox(problem, box);
        }
      }

      // The box is built on this thread; the visualizable only resets colors, shows the planes and
      // clips to the box.
      VisualizationPlugin.getInstance().visualize(new Visualizable() {

        @Override
        public void visualize(VisualizationInterface vi) {
          vi.resetDefaultColorsAndVisibility();
          ModelClipNode modelClipNode =
              Java3dPlugin.getInstance().getSceneModel().getModelClipNode();
          modelClipNode.setPlanesVisible(true);
          modelClipNode.clipWithBoundary(box);
        }
      });
    }

    private Collection<Problem> getProblems() {
      return this.problems;
    }
  }

  /**
   * <code>VisualizationWorker</code> achieved by asynchronous requests
   */
  private class VisualizationWorker
      implements
        Runnable {

    /**
     * Both tasks are kept for the worker's life; currentTask points at one of them or is null.
     */
    private final AutomaticIssueNavigationVisualizationTask automaticTask =
        new AutomaticIssueNavigationVisualizationTask();

    private final TransparentVisualizationTask clearingTask =
        new TransparentVisualizationTask();

    private final ResultFilter filter;

    private ProblemVisualizationTask currentTask = this.automaticTask;

    /**
     * Started by the constructor.
     */
    private final Thread thread = new Thread(this, "Result Visualizer");

    /**
     * Checked between rows, so a long pass stops early after cancel.
     */
    private boolean cancelRequested = false;

    private boolean stopped = false;

    /**
     * Set true again after every pass, so each wake-up starts a pass.
     */
    private boolean pendingWork = true;

    /**
     * Scratch sets filled during a pass and cleared at its end.
     */
    private final HashSet<ProblemStateInterface> problemStates = new HashSet<ProblemStateInterface>();

    private final HashSet<ProblemStateInterface> pathProblemStates = new HashSet<ProblemStateInterface>();

    private final HashSet<Entity> entities = new HashSet<Entity>();

    /**
     * Rows of the last pass; together with lastTask it lets a pass be skipped when nothing
     * changed.
     */
    private final java.util.HashSet<Integer> selectedRows = new java.util.HashSet<Integer>();

    private ProblemVisualizationTask lastTask = null;

    private VisualizationWorker(ResultFilter filter) {
      super();
      this.filter = filter;
      this.thread.start();
    }

    /**
     * Interrupting also wakes a pending wait(), or makes the next wait() throw at once, so cancel
     * alone leads to a new pass.
     */
    void cancel() {
      this.cancelRequested = true;
      this.thread.interrupt();
    }

    @Override
    public void run() {
      // Loop: run a pass, then wait. An interrupt during the wait lands in the catch and the loop
      // starts another pass; other exceptions are printed and the loop goes on.
      while (!this.stopped) {
        try {
          if (this.pendingWork) {
            // The flags are reset before the pass, so an older cancel does not abort the new one.
            this.cancelRequested = false;
            Thread.interrupted();
            visualizeSelectedRows();
          }
          this.pendingWork = true;
          synchronized (this) {
            // wait must hold the worker's monitor, as notify in notifyVisualizationWorker does.
            wait();
          }
        } catch (InterruptedException e) {
          Thread.interrupted();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Clear visualizations and elaborate on the current selection. This method is typically used in
     * connection with result selections. Visualizations are put onto the main visualizer.
     */
    private void visualizeSelectedRows() {
      visualizeRows(getConstraintTreeTable().getSelectedRows());
    }

    /**
     * Builds a row set and skips the pass if the rows and task are unchanged. Otherwise it either
     * shows one issue's viewpoint, or collects problems and entities, checks whether the current
     * clip still fits, and runs the task.
     */
    private void visualizeRows(int[] rows) {

      HashSet<Integer> rowSet = new HashSet<Integer>();

      for (int i = 0; i < rows.length; i++) {
        rowSet.add(new Integer(rows[i]));
      }
      // no need to visualize again if task and rows have not changed
      // note this assumes that the task is not modified outside this thread
      if (this.currentTask == this.lastTask && this.selectedRows.equals(rowSet)) {
        return;
      }

      // Remembered before the work, so a repeated request is skipped even while this pass runs.
      this.lastTask = this.currentTask;
      this.selectedRows.clear();
      this.selectedRows.addAll(rowSet);

      boolean handled = false;

      // Only the automatic task may jump to a stored viewpoint.
      if ((rows.length >= 1)
          && (this.currentTask == this.automaticTask)) {
        handled = tryVisualizeSingleIssue(rows);
      }

      if (!handled) {
        if (rows.length > 0) {
          this.problemStates.clear();
          this.entities.clear();

          // cancelRequested ends the row walk early; what was collected so far is still
          // visualized.
          for (int i = 0; i < rows.length && !this.cancelRequested; ++i) {
            int row = rows[i];
            // An out-of-range row ends the pass without visualizing.
            if (row < 0 || row >= getConstraintTreeTable().getRowCount()) {
              return;
            }
            IObjectTreeTableNode node =
                (IObjectTreeTableNode) getConstraintTreeTable().getValueAt(row, 0);
            Object userObject = node.getUserObject();
            // If information result
            if (node instanceof InformationNode && userObject instanceof Problem) {
              // Information results add their for-information entities instead of the problem
              // itself.
              this.entities.addAll(((Problem) userObject).getForInformationEntities());
            } else if (userObject instanceof Category) {
              // A category adds every filter-accepted issue it contains, passing true to
              // getIssues.
              for (Issue i1 : ((Category) userObject).getIssues(true)) {
                if (this.filter != null && !this.filter.accept(i1)) {
                  continue;
                }
                this.problemStates.add((ProblemStateInterface) i1);
              }
            } else if (userObject instanceof Problem) {
              // A problem row is added if the filter accepts it, and it is marked read either way.
              if (this.filter == null || this.filter.accept(userObject)) {
                this.problemStates.add((ProblemStateInterface) userObject);
              }
              ((Problem) userObject).setReadState(true);
              getConstraintTreeTable().repaint();
            } else if (userObject instanceof SEntity || userObject instanceof SModel) {
              // Remember the problems on the path for the section check below
              for (Object o : getConstraintTreeTable().getPathForRow(row).getPath()) {
                if (o instanceof IObjectTreeTableNode) {
                  IObjectTreeTableNode node2 = (IObjectTreeTableNode) o;
                  if (node2.getUserObject() instanceof Problem) {
                    this.pathProblemStates.add((ProblemStateInterface) node2
                        .getUserObject());
                  }
                }
              }
              // Entity and model rows add themselves; the problems on their path are kept only for
              // the section check.
              this.entities.add((Entity) userObject);
            }
          }

          ModelClipNode modelClipNode = Java3dPlugin.getInstance()
              .getSceneModel().getModelClipNode();

          if (!ConstraintResultsPanel.this.sectionAction.getProblems().isEmpty()) {
            // Intersect affected issues with clipped ones
            HashSet<Object> sectionedPsi = new HashSet<Object>(
                ConstraintResultsPanel.this.sectionAction.getProblems());
            // Problems that are both sectioned and selected.
            sectionedPsi.retainAll(this.problemStates);

            HashSet<Object> sectionedPath = new HashSet<Object>(
                ConstraintResultsPanel.this.sectionAction.getProblems());
            sectionedPath.retainAll(this.pathProblemStates);

            // The clip is dropped only if no sectioned problem is among the selected problems or
            // on the selected entities' paths.
            if (sectionedPsi.isEmpty() && sectionedPath.isEmpty()) {
              modelClipNode.disableAllClips();
              ConstraintResultsPanel.this.sectionAction.getProblems().clear();
            }
          } else if (modelClipNode.isAnyPlaneEnabled()) {
            // Check if entities are clipped at the current time.
            SectionFilter sectionFilter = new SectionFilter();
            // A new SectionFilter rather than the shared one, so the result filter's state is left
            // alone.
            sectionFilter.updatePlanes();
            sectionFilter.setActive(true);
            // If any selected entity or problem is clipped, all clips are turned off so it becomes
            // visible.
            if (!sectionFilter.matchesAll(this.entities, true)
                || !sectionFilter.matchesAll(this.problemStates, true)) {
              modelClipNode.disableAllClips();
              ConstraintResultsPanel.this.sectionAction.getProblems().clear();
            }
          }

          visualizeTask(this.problemStates, this.entities);
          // An interrupt during the task clears the remembered rows, so the next pass runs again.
          if (Thread.currentThread().isInterrupted()) {
            this.selectedRows.clear(); // invalidate the selection;
          }
          this.problemStates.clear();
          this.entities.clear();
          this.pathProblemStates.clear();
        }
      }
    }

    /**
     * Walks the rows and keeps one candidate state, after moving group members to their parent
     * issue. If a candidate remains at the end and has a visualized viewpoint, that viewpoint is
     * shown and the normal pass is skipped. Example: two component rows under one problem both map
     * to that problem.
     */
    private boolean tryVisualizeSingleIssue(int[] rows) {
      ProblemStateInterface singlePsi = null;

      for (int i = 0; i < rows.length; i++) {
        int row = rows[i];
        // An out-of-range row stops the scan, and the states collected so far decide.
        if (row < 0 || row >= getConstraintTreeTable().getRowCount()) {
          break;
        }

        IObjectTreeTableNode node =
            (IObjectTreeTableNode) getConstraintTreeTable().getValueAt(row, 0);
        Object userObject = node.getUserObject();
        ProblemStateInterface psi = null;

        // Entity rows map to their state through the tree model.
        if (userObject instanceof Entity) {
          psi =
              ((ConstraintTreeTableModel) getConstraintTreeTable().getTreeTableModel())
                  .getProblemStateInterface(node);
        } else if (userObject instanceof ProblemStateInterface) {
          psi = (ProblemStateInterface) userObject;
        }

        if (Problem.hasParentIssue(psi)) {
          psi = Problem.getParentIssue(psi);
        }

        // An empty candidate takes the row's state; a different non-null state empties it; rows
        // that map to null leave it as it is.
        if (singlePsi == null) {
          singlePsi = psi;
        } else if (psi != null && psi != singlePsi) {
          singlePsi = null;
        }
      }

      if (singlePsi != null) {
        // All selected rows belong to one issue: show its viewpoint
        return showViewpoint(singlePsi);
      }

      return false;
    }

    /**
     * Gives the task the visualizer and the collected sets. For the automatic task, the rule, the
     * filter and the static Constraint filter are set only for the duration of visualize and reset
     * to null afterward.
     */
    private void visualizeTask(Collection<ProblemStateInterface> problemStates,
        Collection<Entity> entities) {
      if (this.currentTask != null) {
        VisualizerInterface v = VisualizationPlugin.getInstance().getVisualizer();
        this.currentTask.setVisualizer(v);
        this.currentTask.setProblems(problemStates);
        this.currentTask.setEntities(entities);
        if (this.currentTask instanceof AutomaticIssueNavigationVisualizationTask) {
          AutomaticIssueNavigationVisualizationTask automaticTask =
              (AutomaticIssueNavigationVisualizationTask) this.currentTask;
          automaticTask.setRule(getConstraintTreeTable().getConstraint());
          automaticTask.setFilter(this.filter);
          Constraint.setVisualizationFilter(this.filter);
          v.visualize(this.currentTask);
          automaticTask.setRule(null);
          automaticTask.setFilter(null);
          Constraint.setVisualizationFilter(null);
        } else {
          v.visualize(this.currentTask);
        }
        // Emptied afterward, so the task does not keep this pass's sets.
        this.currentTask.setProblems(Collections.EMPTY_LIST);
        this.currentTask.setEntities(Collections.EMPTY_LIST);
      }
    }

    private boolean showViewpoint(ProblemStateInterface psi) {

      IssueViewpoint issueViewpoint = IssueViewpoint.getIssueViewpoint(psi);
      if (issueViewpoint != null && (issueViewpoint.getVisualization() != null)) {
        issueViewpoint.show();
        return true;
      } else {
        return false;
      }
    }

  }

  /**
   * Switches clipping off, hides spaces, makes every other entity outside the selected results
   * transparent, and highlights the results in red.
   */
  private class TransparentVisualizationTask
      extends ProblemVisualizationTask {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void visualize(VisualizationInterface vi) {
      // components is inherited and reused on each run, so it is cleared first to drop an earlier
      // run's entries.
      this.components.clear();

      Java3dPlugin.getInstance().getSceneModel() //
          .getModelClipNode().disableAllClips();

      if (this.problems != null && !this.problems.isEmpty()) {
        // An interrupt stops the collection and, through the check below, the whole run.
        for (Iterator<?> i = this.problems.iterator(); i.hasNext()
                                                       && !Thread.currentThread().isInterrupted();) {
          Problem p = (Problem) i.next();
          Collection c = p.getAllInvolvedEntities();
          c.removeAll(p.getForInformationEntities());
          this.components.addAll(c);
        }
      }

      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      if (this.entities != null && !this.entities.isEmpty()) {
        this.components.addAll(this.entities);
      }

      // Any failure while applying is swallowed, and the collections are cleared either way.
      try {
        setTransparentVisualization(vi, this.components);
        vi.setHighlighted(this.components, this.red);
      } catch (Exception e) {
        /*
         * Just return without doing anything.
         */
      } finally {
        clearCollections();
      }

    }

    @SuppressWarnings("rawtypes")
    private void setTransparentVisualization(VisualizationInterface vi,
        Collection c) {
      ProgressMonitor progressMonitor = null;
      try {
        ApplicationFrame af = Application.getApplication().getFrame();
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        // Maximum for the progress monitor: the number of SEntity components, with one step per
        // entity enumerated below.
        int maximum = model.getComponentCount(SEntity.class, true);

        String name =
            SelectionPlugin.getInstance().getResources()
                .getString("SelectionActions.SETTING_TRANSPARENCY");

        progressMonitor = new ProgressMonitor(af, name, "", 0, maximum);
        int progress = 0;

        // Earlier visualization is cleared before the loop.
        vi.clearVisualizations();

        for (Enumeration e = model.getEntities(SEntity.class); e.hasMoreElements();) {
          SEntity ent = (SEntity) e.nextElement();
          progress++;
          progressMonitor.setProgress(progress);

          // Result entities keep their look; the highlight afterward colors them.
          if (c.contains(ent)) {
            continue;
          }

          if (ent instanceof SSpace) {
            // Spaces are hidden entirely instead of being made transparent.
            vi.setVisible(ent, false);
          } else if (!(ent instanceof SOpening)) {
            // Openings are left unchanged; every other non-result entity becomes transparent.
            vi.setTransparent(ent);
          }
        }
      } finally {
        // The monitor is closed even when the loop throws.
        if (progressMonitor != null) {
          progressMonitor.close();
        }
      }
    }
  }

  /**
   * <code>SwitchResultTreeHiearchyAction</code> switches between results in a tree, and result in a
   * list
   */
  private class SwitchResultTreeHiearchyAction
      extends AbstractToggleAction {

    private static final long serialVersionUID = 1L;

    private final ResultTreeHierarchy hierarchy;

    public SwitchResultTreeHiearchyAction(ResultTreeHierarchy hierarchy) {

      // The resource key is the prefix plus the enum constant's text, so there is one key per
      // hierarchy.
      super("SwitchResultTreeHiearchyAction." + hierarchy,
          CheckingPlugin.getInstance().getResources(), 0);
      this.hierarchy = hierarchy;
      this.setEnabled(true);
    }

    /**
     * Only the change to selected does anything.
     */
    @Override
    public void buttonSelectedStateChanged(boolean selected) {

      if (selected) {
        if (ResultTreeHierarchy.HIERARCHY == this.hierarchy) {
          ConstraintResultsPanel.this.showCard(RESULTS);
          // If either table's selection changed since the last switch, the selection of the table
          // being shown is cleared.
          if (clearSelectionOnSwitch) {
            constraintTreeTable.clearSelection();
          }
        } else if (ResultTreeHierarchy.LIST == this.hierarchy) {
          ConstraintResultsPanel.this.showCard(RESULTS_FLAT);
          if (clearSelectionOnSwitch) {
            constraintTreeTableFlat.clearSelection();
          }
        }
        clearSelectionOnSwitch = false;
        // Set after showCard, so later getters return the table that is now visible.
        ConstraintResultsPanel.this.setHierarchy(this.hierarchy);
      }
    }

  }

  /**
   * Further actions, exposed through package-private getters.
   */
  private final ZoomToComponentsAction zoomToComponentsAction = new ZoomToComponentsAction();

  private final ShowComponentsAction isolateComponentsAction = new ShowComponentsAction(true);

  private final ShowComponentsAction hideComponentsAction = new ShowComponentsAction(false);

  private final AddToPresentationAction addToPresentationAction = new AddToPresentationAction();

  private final PlayAnimationAction playAnimationAction = new PlayAnimationAction();

  Action getZoomToComponentsAction() {
    return zoomToComponentsAction;
  }

  Action getIsolateComponentsAction() {
    return isolateComponentsAction;
  }

  Action getHideComponentsAction() {
    return hideComponentsAction;
  }

  Action getAddToPresentationAction() {
    return addToPresentationAction;
  }

  Action getPlayAnimationAction() {
    return playAnimationAction;
  }

  /**
   * The action of a double click on a viewpoint: the details of the result with its viewpoint.
   */
  AbstractSafAction getShowViewpointAction() {
    // Double clicks reuse the details action that creates no new viewpoint.
    return resultDetailsAction;
  }

  /**
   * Shows the selected results in the 3D view with the current visualization.
   */
  void selectionChanged() {
    // Wakes the worker: a running pass is cancelled, and a new pass reads the current selection.
    notifyVisualizationWorker();
  }

  /**
   * @return true if the collection holds an instance of the class
   */
  static boolean containsType(Collection<?> objects, Class<?> type) {
    // Returns at the first instance; empty input gives false.
    for (Object object : objects) {
      if (type.isInstance(object)) {
        return true;
      }
    }
    return false;
  }

  /**
   * How the result tree groups the components of an issue. Grouping by relations is off unless
   * switched on, and then the grouped components are not filtered unless filterGrouped is set.
   */
  static final class GroupingState {

    /**
     * Shared static state; both flags start false.
     */
    static GroupingState current = new GroupingState();

    boolean groupingByRelations = false;

    boolean filterGrouped = false;

    boolean isGroupingByRelations() {
      return groupingByRelations;
    }
  }

  private final class ZoomToComponentsAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private ZoomToComponentsAction() {
      super("ConstraintResultsPanel.ZoomToComponentsAction", CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void performAction(ActionEvent e) {
      // Same call as ZoomRejectedComponentAction.
      getConstraintTreeTable().zoomToSelectedComponents();
    }
  }

  /**
   * Isolates the components of the selected results (hides the other elements and spaces of the
   * model), or hides them.
   */
  private final class ShowComponentsAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private final boolean isolate;

    private ShowComponentsAction(boolean isolate) {
      super(isolate ? "ConstraintResultsPanel.IsolateComponentsAction"
          : "ConstraintResultsPanel.HideComponentsAction", CheckingPlugin.getInstance().getResources(), 1);
      this.isolate = isolate;
    }

    @Override
    public void performAction(ActionEvent e) {
      final Collection<IComponent> selected = getConstraintTreeTable().getSelectedEntities();
      final Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
      // Without a model or a selection, nothing is sent to the visualizer.
      if (model == null || selected.isEmpty()) {
        return;
      }
      VisualizationPlugin.getInstance().visualize(new Visualizable() {

        @Override
        public void visualize(VisualizationInterface vi) {
          if (isolate) {
            Collection<IComponent> others = new ArrayList<IComponent>();
            // Isolation hides every SElement and SSpace entity of the model that is not selected,
            // then shows the selected ones.
            for (Class<?> type : new Class<?>[] { SElement.class, SSpace.class }) {
              for (Enumeration<?> e = model.getEntities(type); e.hasMoreElements();) {
                others.add((IComponent) e.nextElement());
              }
            }
            others.removeAll(selected);
            vi.setVisible(others, false);
            vi.setVisible(selected, true);
          } else {
            // Hiding touches only the selected components.
            vi.setVisible(selected, false);
          }
        }
      });
    }
  }

  /**
   * Adds slides of the selected issues to the current presentation, or to a new one named after
   * the rule when there is none.
   */
  private final class AddToPresentationAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private AddToPresentationAction() {
      super("ConstraintResultsPanel.AddToPresentationAction", CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void performAction(ActionEvent e) {
      // No selected issue or no rule does nothing.
      ArrayList<ProblemStateInterface> issues = getConstraintTreeTable().getSelectedPsis(true);
      Constraint constraint = getConstraintTreeTable().getConstraint();
      if (issues.isEmpty() || constraint == null) {
        return;
      }
      Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
      // With no current presentation, a new one named after the rule is created.
      if (presentation == null) {
        presentation = PresentationPlugin.getInstance().getPanel().newPresentation(constraint.getName(), "", false);
      }
      ConvertToPresentationAction.convertToPresentation(presentation,
          Collections.<ConstraintControlInterface>singletonList(constraint), issues);
      // After the conversion, the product model is flagged as unmodified.
      ProductModelHandlingPlugin.getInstance().setModelModified(false);
    }
  }

  /**
   * Moves the camera along the animation of the selected issue's viewpoint.
   */
  private final class PlayAnimationAction
      extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private PlayAnimationAction() {
      super("ConstraintResultsPanel.PlayAnimationAction", CheckingPlugin.getInstance().getResources(), 1);
    }

    @Override
    public void performAction(ActionEvent e) {
      // Same call as ZoomToViewpointAction.
      getConstraintTreeTable().zoomToSelectedViewpoint();
    }
  }
}
