package com.renlerex.saf.plugins.componentviewerplugin.actions;

import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Unmarks the selected constraint check results.
 *
 */
@ExtensionInterface
public class UnmarkAction extends ApplyDecisionStateAction {
  /**
   * Sets DecisionState.UNDEFINED on the selected rows, clearing an earlier accept or reject
   * decision.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param table The table of results.
   */
  public UnmarkAction(DefaultComponentViewFactory.ComponentIssuesTable table) {
    // Name must match a resource of the checking plug-in.
    super("ConstraintResultsPanel.DECISIONNONE", DecisionState.UNDEFINED, table);
  }
}
