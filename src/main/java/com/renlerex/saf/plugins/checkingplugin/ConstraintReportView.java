package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.actions.ExportReportToExcelAction;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintReportPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

/**
 * Plug-in view class for {@link CheckingPlugin} plugin. The view provides a tab in the plugin area
 * of the main view for displaying a report of the constraint result currently selected.
 */
@ExtensionInterface
public class ConstraintReportView
    extends DefaultView
{
    /**
     * One export action is shared by the tool bar and the event handling, so the exported report
     * follows the selected result.
     */
    private final ExportReportToExcelAction exportAction = new ExportReportToExcelAction();
    private DefaultViewToolBar reportToolBar = null;


    /**
     * Constructs the view for the {@link CheckingPlugin} plug-in.
     */
    public ConstraintReportView()
    {
        super("CONSTRAINT_REPORT_VIEW",
            CheckingPlugin.getInstance().getString("ConstraintReportView.NAME"),
            0);
        String iconString = CheckingPlugin.getInstance().getString("ConstraintReportView.ICON");

        // The icon is looked up relative to ConstraintParametersView, which is in the same
        // package, so the path resolves the same way.
        setIcon(Icons.getIcon(iconString));
        setViewPanel(new ConstraintReportPanel(this));
    }


    /**
     * Returns the report tool bar of this view, creating it on first use.
     * 
     * @return Tool bar with actions for exporting the report.
     */
    public DefaultViewToolBar getReportToolBar()
    {
        // Created lazily on first call, and the same instance is returned afterwards. There is no
        // synchronization.
        if (reportToolBar == null) {
            reportToolBar = new DefaultViewToolBar();
            reportToolBar.add(exportAction);
        }
        return reportToolBar;
    }


    /**
     * The selected constraint result is set on the panel whenever the selected result changes,
     * and the first result after checking ends or the product model is modified.
     */
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateEventTypes cpeType =
                ((CheckingPluginStateChangedEvent) event).getType();
            if (cpeType == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED) {
                ConstraintControlInterface cci =
                    ((CheckingPluginStateChangedEvent) event).first();
                ((ConstraintReportPanel) getViewPanel()).set(cci);
                // Only selection changes are forwarded to the export action. Neither the end of a
                // check nor a model change updates it.
                exportAction.reactToPluginEvent(event);
            } else if (cpeType == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                ConstraintControlInterface caui =
                    CheckingPlugin.getInstance().getFirstConstraintResult();
                ((ConstraintReportPanel) getViewPanel()).set(caui);
            }
        } else if (event instanceof ModelHandlingPluginStateChangedEvent) {
            ModelHandlingPluginStateChangedEvent cpsce = (ModelHandlingPluginStateChangedEvent) event;
            // Only product model modifications matter here. The panel then falls back to the
            // plugin's first constraint result.
            if (cpsce.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
                if (cpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
                    ConstraintControlInterface caui =
                        CheckingPlugin.getInstance().getFirstConstraintResult();
                    ((ConstraintReportPanel) getViewPanel()).set(caui);
                }
            }
        }
    }

}
