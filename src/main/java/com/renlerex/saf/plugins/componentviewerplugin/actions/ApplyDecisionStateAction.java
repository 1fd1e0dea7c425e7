/*
 * Applies one fixed decision state to each selected row of a component issues table, marks each
 * row's model modified and fires one DECISION_CHANGED checking event per row. Component viewing is
 * turned off during the loop, so the viewer plug-in's update handler keeps its selection instead
 * of re-rendering on every event, and is turned back on afterwards.
 */
package com.renlerex.saf.plugins.componentviewerplugin.actions;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Applies the given {@link DecisionState} to all of the constraint results that are selected
 * in the table.
 *
 */
@ExtensionInterface
public class ApplyDecisionStateAction extends AbstractSafAction {
  private static final long serialVersionUID = 1L;

  private final DecisionState state;
  private final DefaultComponentViewFactory.ComponentIssuesTable table;

  /**
   * Constructor.
   *
   * @param name Name of the action.
   */
  public ApplyDecisionStateAction(String name, DecisionState state,
      DefaultComponentViewFactory.ComponentIssuesTable table) {
    // Resources come from the checking plug-in, so each subclass's name must be a key in that
    // bundle.
    super(name, CheckingPlugin.getInstance().getResources(), 1);
    this.state = state;
    this.table = table;

    putValue(SMALL_ICON, state.getIcon());

    setEnabled(true);
  }

  @Override
  public void performAction(ActionEvent e) {
    ComponentViewerPlugin.getInstance().setViewingEnabled(false);
    // With no rows selected the loop does nothing; only the flag toggling and the repaint run.
    for (int row : table.getSelectedRows()) {
      // Column 0 holds the result object; it must implement ProblemStateInterface or the cast
      // throws.
      ProblemStateInterface c = (ProblemStateInterface) table.getModel().getValueAt(row, 0);
      c.setDecisionState(state);
      Model model = c.getModel();
      // Flags the owning model as changed so the edit counts as an unsaved modification.
      model.setModified();

      CheckingPlugin cPlugin = CheckingPlugin.getInstance();
      CheckingPluginStateChangedEvent event = new CheckingPluginStateChangedEvent(this, cPlugin,
          (ConstraintModel) model, CheckingPluginStateEventTypes.DECISION_CHANGED);
      // The event is built with a cast to ConstraintModel, so each result's model must be one.
      cPlugin.firePlugInStateChangedEvent(event);
    }
    ComponentViewerPlugin.getInstance().setViewingEnabled(true);

    // Repaints so the rows show their new decision state.
    table.repaint();
  }
}
