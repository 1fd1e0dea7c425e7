package com.renlerex.saf.plugins.componentviewerplugin.actions;

import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Marks the selected constraint check results as 'rejected'.
 *
 */
@ExtensionInterface
public class MarkRejectedAction extends ApplyDecisionStateAction {
  /**
   * Sets DecisionState.REJECTED on every selected row and fires one DECISION_CHANGED event per
   * row.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param table The table of results.
   */
  public MarkRejectedAction(DefaultComponentViewFactory.ComponentIssuesTable table) {
    // Name must match a resource of the checking plug-in.
    super("ConstraintResultsPanel.DECISIONREJECT", DecisionState.REJECTED, table);
  }
}
