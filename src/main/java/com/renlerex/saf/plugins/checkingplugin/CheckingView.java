/*
 * Builds a view that holds a CheckingViewPanel and, outside viewer sessions, a tool bar of
 * checking plugin actions, then keeps the panel in step with plugin events through update. When
 * the checking plugin opens or closes models, the panel adds or removes those constraint models
 * inside SwingUtilities.invokeLater, so the panel changes on the Swing event thread. When checking
 * starts or ends, the plugin's gate keeper flag is switched before the tree is rebuilt, and
 * product model open or modify events refresh the sync state. Finally every event, handled above
 * or not, goes to the panel's plugInChanged.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Provides a visual representation of the available constraint models and the selected constraint
 * under the same tree component. Offers possibility to run a check on one or multiple models.
 */
@ExtensionInterface
public class CheckingView
    extends DefaultView
{
    /**
     * Created once in the constructor and used by the tool bar setup, the getter and every branch
     * of update, including the deferred Runnables.
     */
    private final CheckingViewPanel panel;


    /**
     * Constructs the view of the constraints.
     */
    public CheckingView()
    {
        super("CONSTRAINT_SET_VIEW",
            CheckingPlugin.getInstance().getString("CheckingView.NAME"), 0);
        ResourceBundle properties = CheckingPlugin.getInstance().getResources();
        String smallIconString = properties.getString("CheckingView.SMALL_ICON");
        setIcon(Icons.getIcon(smallIconString));
        // The panel is built and installed before the tool bar, and it receives this view as its
        // owner.
        panel = new CheckingViewPanel(this);
        setViewPanel(panel);

        // Viewer sessions get no tool bar at all, so the open, save, close, check and report
        // actions cannot be reached from this view there.
        if (!Session.isViewer()) {
            DefaultViewToolBar toolBar = new DefaultViewToolBar("");
            CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();

            toolBar.add(checkingPlugin.getOpenRecommendedAction());

            // Save and save-as are added only when isSMCMainUser holds; other non-viewer users
            // still get open, close, check and report.
            if (DefaultPlugIn.isSMCMainUser()) {
                toolBar.add(checkingPlugin.getSaveAction());
                toolBar.add(checkingPlugin.getSaveAsAction());
            }
            toolBar.add(checkingPlugin.getCloseAction());
            toolBar.addSeparator();

            // Both check actions share one combo bar, and the plain design check is preselected,
            // so the bar shows it first.
            ComboButtonBar checkingComboContainer = new ComboButtonBar(
                ComboButtonBar.ICON_TEXT);
            checkingComboContainer.setActions(new Action[] { checkingPlugin.getCheckDesignAction(),
                checkingPlugin.getCheckDesignBySelectionBasketAction() });
            checkingComboContainer.setSelectedAction(checkingPlugin.getCheckDesignAction());
            toolBar.add(checkingComboContainer);

            toolBar.add(checkingPlugin.getWriteReportAction());

            setToolBar(toolBar);
        }
    }


    /**
     * Returns the tree panel of this view.
     * 
     * @return {@link CheckingViewPanel} containing the constraints as a tree.
     */
    public CheckingViewPanel getCheckingViewPanel()
    {
        return panel;
    }


    /**
     * Updates the panel on model, checking and hyperlink events and forwards every event to the
     * panel.
     */
    public void update(PluginStateChangedEvent event)
    {
        // This branch handles only model handling events raised by the checking plugin itself. It
        // tests the plugin with equals, while the product model branch further down compares by
        // identity.
        if (event instanceof ModelHandlingPluginStateChangedEvent &&
            event.getPlugin().equals(CheckingPlugin.getInstance())) {
            // Model has been added to the checking plugin.
            final ModelHandlingPluginStateChangedEvent mhpsce =
                (ModelHandlingPluginStateChangedEvent) event;
            ModelHandlingPluginStateEventTypes modelEvent = mhpsce.getType();
            if (modelEvent.equals(ModelHandlingPluginStateEventTypes.MODEL_OPENED)) {
                // The panel update is deferred to the Swing event thread; mhpsce is final so the
                // anonymous Runnable can capture it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The cast needs the event's models to be a ConstraintModel array; any
                        // other array type throws ClassCastException when the Runnable runs, not
                        // when update is called.
                        for (ConstraintModel constraintModel : (ConstraintModel[]) mhpsce
                            .getModels()) {
                            panel.addConstraintModel(constraintModel);
                        }
                    }
                }); // SwingUtilities.invokeLater
            } else if (modelEvent.equals(ModelHandlingPluginStateEventTypes.MODEL_CLOSED)) {
                // Model has been removed from the checking plugin.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (ConstraintModel constraintModel : (ConstraintModel[]) mhpsce
                            .getModels()) {
                            panel.removeConstraintModel(constraintModel);
                        }
                    }
                }); // SwingUtilities.invokeLater
            }
        } else if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateChangedEvent cpsce = (CheckingPluginStateChangedEvent) event;
            // A decision change only refreshes the summary values, and that work is deferred to
            // the event thread like the model events.
            if (cpsce.getType() == CheckingPluginStateEventTypes.DECISION_CHANGED) {
                // Update the summary values of the selected Issue Decision.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        panel.issueDecisionChanged();
                    }
                });
            } else if (CheckingPluginStateEventTypes.CHECKING_STARTED == cpsce.getType()) {
                CheckingPlugin cPlugin = CheckingPlugin.getInstance();
                // Unlike the other branches, this one runs on the calling thread. The gate keeper
                // flag is set before updateTree, so the rebuilt tree already reflects it;
                // CHECKING_ENDED clears the flag again before its own rebuild.
                cPlugin.setShowGateKeeperRules(true);
                panel.refreshSyncState();
                panel.updateTree();
            } else if (CheckingPluginStateEventTypes.CHECKING_ENDED == cpsce.getType()) {
                CheckingPlugin cPlugin = CheckingPlugin.getInstance();
                cPlugin.setShowGateKeeperRules(false);
                panel.updateTree();
            }
        } else if (event instanceof HyperlinkPluginStateChangedEvent) {
            // A hyperlink change needs only a repaint of the panel.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    panel.repaint();
                }
            });

        } else if (event instanceof ModelHandlingPluginStateChangedEvent &&
                   event.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
            // Product model open and modify events refresh the sync state. Close events from that
            // plugin reach the panel only through plugInChanged below.
            ModelHandlingPluginStateChangedEvent mhpsce = (ModelHandlingPluginStateChangedEvent) event;
            if (mhpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED ||
                mhpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED) {
                panel.refreshSyncState();
            }
        }
        // This runs for every event after the branches above, so the panel also sees events this
        // method ignores. Work queued with invokeLater may still run after this call.
        panel.plugInChanged(event);
    }
}
