package com.renlerex.saf.plugins.routeplugin.actions;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.ui.RouteTreePanel;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JOptionPane;

/**
 * Action for applying selected spaces/storeys/building blocks to route finding.
 */
@ExtensionInterface
public final class ApplySelectionAction extends AbstractPluginAction<RoutePlugin> {
  private static final long serialVersionUID = 1L;

  private final RouteTreePanel panel;

  /**
   * Constructor.
   *
   * @param plugin RoutePlugin
   * @param panel Route instance tree panel.
   */
  public ApplySelectionAction(RoutePlugin plugin, RouteTreePanel panel) {
    super(plugin, "ApplySelectionAction", 1);
    this.panel = panel;
  }

  @Override
  public void reactToPluginEvent(PluginStateChangedEvent event) {
    // Nothing to do here.
  }

  @Override
  public void performAction(ActionEvent event) {
    // Get the new set of selected components selected with this action.
    final Set<?> selectedObjects = SelectionPlugin.getInstance().getSelection();
    // A set, so a space that is selected directly and also reached through its storey or
    // compartment is applied only once.
    final Set<Entity> selectedEntities = new HashSet<>();
    // Selected objects of any other type are ignored without notice.
    for (Object object : selectedObjects) {
      if (object instanceof SSpace) {
        selectedEntities.add((Entity) object);
      } else if (object instanceof SBuildingStorey) {
        // When storey objects are selected, select all spaces contained in the
        // corresponding building storeys.
        SBuildingStorey storey = (SBuildingStorey) object;
        SortedSet<SSpace> spaces = storey.getRelated(SContains.class, true, SSpace.class);
        selectedEntities.addAll(spaces);
      } else if (object instanceof SCompartment) {
        // Collect the spaces intersecting the compartment.
        selectedEntities.addAll(CompartmentationPlugin.getInstance()
            .getIntersectionComponents((SCompartment) object, SSpace.class));
      }
    }

    // Also reached when only unsupported types were selected, or when the selected storeys and
    // compartments contain no spaces.
    if (selectedEntities.isEmpty()) {
      // Spaces, storeys and/or Building blocks must be selected.
      ResourceBundle bundle = getPlugin().getResources();
      JOptionPane.showMessageDialog(panel,
          bundle.getString("ApplySelectionAction.APPLY_SELECTION_FAILED"));
    } else {
      // Apply the new selection of spaces in the route.
      panel.applySelection(selectedEntities);
    }
  }
}
