/*
 * Shows a summary of checking results in a ResultSummaryViewPanel and keeps that panel in step
 * with events from the checking plugin and the product model plugin. The constructor builds the
 * panel before taking its toolbar, and update routes each event type to one of the panel's set
 * calls.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.ResultSummaryViewPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;

@ExtensionInterface
public final class ResultSummaryView
    extends DefaultView
{
    public ResultSummaryView()
    {
        super("RESULT_SUMMARY_VIEW", CheckingPlugin.getInstance().getString("ResultSummaryView.NAME"), 1);

        setIcon(Icons.getIcon(CheckingPlugin.getInstance().getString("ResultSummaryView.SMALL_ICON")));

        setViewPanel(new ResultSummaryViewPanel(this));

        // The view panel must be set first, because the toolbar is created by that panel.
        setToolBar(((ResultSummaryViewPanel) getViewPanel()).createToolBar());
    }

    /**
     * Events of any other type, and model events from other plugins, leave the panel unchanged.
     */
    public void update(PluginStateChangedEvent stateChangedEvent)
    {
        if (stateChangedEvent instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateEventTypes type = ((CheckingPluginStateChangedEvent) stateChangedEvent).getType();
            ResultSummaryViewPanel viewPanel;
            // A changed decision or a finished check reloads the panel with the full current
            // result list from CheckingPlugin.
            if ((type == CheckingPluginStateEventTypes.DECISION_CHANGED) || (type == CheckingPluginStateEventTypes.CHECKING_ENDED))
            {

                List list = CheckingPlugin.getInstance().getCurrentConstraintResult();
                viewPanel = (ResultSummaryViewPanel) getViewPanel();
                viewPanel.set(list);
            }
            else if (type == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED) {
                // A selection change shows only the objects the event carries, not the full result
                // list.
                Collection currentSelected = ((CheckingPluginStateChangedEvent) stateChangedEvent).getChangedObject();
                viewPanel = (ResultSummaryViewPanel) getViewPanel();
                viewPanel.set(currentSelected);
            }
        } else if (stateChangedEvent instanceof ModelHandlingPluginStateChangedEvent) {
            if (stateChangedEvent.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
                ModelHandlingPluginStateChangedEvent mhpEvent = (ModelHandlingPluginStateChangedEvent) stateChangedEvent;
                if (mhpEvent.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
                    // Opening, closing or modifying the product model reloads the current results,
                    // just as a decision change does.
                    if ((mhpEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) || (mhpEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
                            || (mhpEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED))
                    {
                        ((ResultSummaryViewPanel) getViewPanel()).set(CheckingPlugin.getInstance().getCurrentConstraintResult());
                    }
                }
            }
        }
    }
}
