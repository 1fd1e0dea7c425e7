/*
 * Holds a ConstraintResultsPanel that shows the results of one constraint and, outside viewer
 * sessions, tool bar controls taken from the panel for filtering, geometric visualization, tree or
 * flat layout, and selection editing. update keeps the panel's constraint in step with checking
 * and model events, clearing it when the shown data may no longer match the models. As a
 * ProblemStateInterfaceSelector, the view exposes the PSIs selected in its tree table and a fixed
 * priority of 3, and compareTo orders selectors by that priority.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintResultsPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.ProblemStateInterfaceSelector;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Plug-in view class for {@link CheckingPlugin} plug-in. The view provides a tab with the plug-in
 * area of the main view for displaying the results on an {@link Constraint} object currently
 * selected.
 */
@ExtensionInterface
public class ConstraintResultsView
    extends DefaultView
    implements ProblemStateInterfaceSelector, Comparable<ProblemStateInterfaceSelector>
{
    /**
     * Unlike CheckingView, this view always installs a tool bar; in a viewer session the bar stays
     * empty because every add sits inside the non-viewer block.
     */
    public ConstraintResultsView()
    {
        super("CONSTRAINT_RESULT_VIEW",
            CheckingPlugin.getInstance().getResources().getString("ConstraintResultView.NAME"),
            0);

        ResourceBundle properties = CheckingPlugin.getInstance().getResources();
        String smallIconString = properties.getString("ConstraintResultView.SMALL_ICON");

        setIcon(Icons.getIcon(smallIconString));


        ConstraintResultsPanel panel = new ConstraintResultsPanel(this);
        setViewPanel(panel);

        // The tool bar is labelled with the same resource string used as the view name in the
        // super call.
        String constraintResultViewName = properties.getString("ConstraintResultView.NAME");
        DefaultViewToolBar toolBar = new DefaultViewToolBar(constraintResultViewName);

        // In the viewer the filter and module's action buttons should not appear here.
        if (!Session.isViewer()) {
            toolBar.addSeparator();
            ComboButtonBar constraintFilterButtonPlacer = new ComboButtonBar(
                ComboButtonBar.ICON_TEXT);
            constraintFilterButtonPlacer.setActions(new Action[] {
                panel.getFilterWithSectioningAction(), panel.getFilterWithSelectionAction(),
                panel.getFilterWithSomeSelectionAction(), panel.getNoFilteringAction() });

            // No filtering is preselected, so results show unfiltered until the user picks one of
            // the other three filters.
            constraintFilterButtonPlacer.setSelectedAction(panel.getNoFilteringAction());
            toolBar.add(constraintFilterButtonPlacer);

            ComboButtonBar geometricVisualizerButtonPlacer = new ComboButtonBar(
                ComboButtonBar.ICON_TEXT);
            // The visualization bar gets no setSelectedAction call, unlike the filter bar above
            // it.
            geometricVisualizerButtonPlacer.setActions(new Action[] {
                panel.getAutomaticVisualizationAction(), panel.getTransparentVisualizationAction(),
                panel.getNoVisualizationAction() });
            toolBar.add(geometricVisualizerButtonPlacer);
            toolBar.addSeparator();

            // Tree view and flat view are added together as toggles, with 0 passed to addToggles
            // as given.
            toolBar.addToggles(new AbstractToggleAction[] { panel.getSwitchToTreeViewAction(),
                panel.getSwitchToFlatViewAction() }, 0);
            toolBar.addSeparator();
            toolBar.add(panel.getAddComponentsToSelectionAction());
            toolBar.add(panel.getRemoveComponentFromSelectionAction());
            toolBar.add(panel.getSetComponentsToSelectionAction());
        }

        setToolBar(toolBar);
    }


    /**
     * Updates the results panel on checking, model handling and hyperlink events. This method
     * also reacts to the {@link CheckingPluginStateEventTypes#DECISION_CHANGED} message.
     */
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateEventTypes cpeType =
                ((CheckingPluginStateChangedEvent) event).getType();
            // A new selection replaces the panel's result with the event's first item.
            if (cpeType == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED) {
                ConstraintControlInterface cci =
                    ((CheckingPluginStateChangedEvent) event).first();
                ((ConstraintResultsPanel) getViewPanel()).set(cci);
            } else if (cpeType == CheckingPluginStateEventTypes.CHECKING_STARTED) {
                // When a check starts, a constraint that is shown but not yet checked is cleared
                // from the panel; a null or already checked constraint stays.
                Constraint constraint = ((ConstraintResultsPanel) getViewPanel()).getConstraint();
                if (constraint != null && !constraint.isChecked()) {
                    ((ConstraintResultsPanel) getViewPanel()).set(null);
                }
            } else if (cpeType == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                // After checking, the panel shows the checking plugin's first constraint result.
                ConstraintControlInterface caui =
                    CheckingPlugin.getInstance().getFirstConstraintResult();
                ((ConstraintResultsPanel) getViewPanel()).set(caui);
            } else if (cpeType == CheckingPluginStateEventTypes.DECISION_CHANGED) {
                ((ConstraintResultsPanel) getViewPanel()).repaint();
            }
        } else if (event instanceof ModelHandlingPluginStateChangedEvent) {
            ModelHandlingPluginStateEventTypes mhseType =
                ((ModelHandlingPluginStateChangedEvent) event).getType();

            // Product model events clear the panel only on close or modify, and only when the
            // event's models include an SModel; other product model changes keep the shown result.
            if (event.getPlugin() == ProductModelHandlingPlugin.getInstance()) {

                if ((mhseType == ModelHandlingPluginStateEventTypes.MODEL_CLOSED ||
                     mhseType == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) &&
                    ((ModelHandlingPluginStateChangedEvent) event)
                        .isClassRepresentedInModels(SModel.class)) {
                    ((ConstraintResultsPanel) getViewPanel()).set(null);
                }
            } else if (event.getPlugin() == CheckingPlugin.getInstance()) {
                // Opening or closing a constraint model in the checking plugin resets the panel to
                // the plugin's first constraint result.
                if (mhseType == ModelHandlingPluginStateEventTypes.MODEL_OPENED ||
                    mhseType == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {
                    ConstraintControlInterface caui =
                        CheckingPlugin.getInstance().getFirstConstraintResult();
                    ((ConstraintResultsPanel) getViewPanel()).set(caui);
                }
            }
        } else if (event instanceof HyperlinkPluginStateChangedEvent) {
            // A hyperlink change only needs a repaint of the results panel.
            this.getViewPanel().repaint();
        }
    }


    /**
     * Returns the PSIs of the items selected in the constraint results tree.
     * 
     * @return An array of PSIs representing the selected nodes, or null if there are none.
     */
    @Override
    public ProblemStateInterface[] getSelectedPsis()
    {
        // The returned list is raw, so the array cast below depends on it holding only
        // ProblemStateInterface objects.
        ArrayList selectedPsis = ((ConstraintResultsPanel) getViewPanel()).getConstraintTreeTable()
            .getSelectedPsis(true);
        // An empty selection gives null rather than an empty array, so callers must test for null.
        if (selectedPsis.size() > 0) {
            // toArray fills the one-element seed in place when there is a single PSI and allocates
            // a larger array of the same type when there are more, so the seed only fixes the
            // element type.
            return (ProblemStateInterface[]) selectedPsis
                .toArray(new ProblemStateInterface[1]);
        }
        return null;
    }


    /**
     * Compares the plug-in's priority with the priority of other PSI selectors.
     */
    @Override
    public int compareTo(ProblemStateInterfaceSelector toBeCompared)
    {
        // The result is negative when this view's priority is lower; for example, 3 against 5
        // gives -2, so in an ascending sort this view comes first.
        return getPriority() - toBeCompared.getPriority();
    }


    /**
     * Returns the priority of this view when getting a selected problem state interface.
     * 
     * @return The priority of this view when getting a selected problem state interface.
     */
    @Override
    public int getPriority()
    {
        // The value is fixed, so this view always competes with other selectors at priority 3.
        return 3;
    }

}
