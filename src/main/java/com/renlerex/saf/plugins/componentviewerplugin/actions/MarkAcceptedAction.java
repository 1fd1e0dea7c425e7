package com.renlerex.saf.plugins.componentviewerplugin.actions;

import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Marks the selected constraint check results as 'accepted'.
 *
 */
@ExtensionInterface
public class MarkAcceptedAction extends ApplyDecisionStateAction {
  /**
   * Sets DecisionState.ACCEPTED on every selected row and fires one DECISION_CHANGED event per
   * row.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param table The table of results.
   */
  public MarkAcceptedAction(DefaultComponentViewFactory.ComponentIssuesTable table) {
    // Name must match a resource of the checking plug-in.
    super("ConstraintResultsPanel.DECISIONACCEPT", DecisionState.ACCEPTED, table);
  }
}
