/*
 * Holds a ConstraintToolPanel and points it at a constraint result. When the selected result
 * changes, the panel gets the event's first item; when checking ends or the product model is
 * modified, it gets the checking plugin's first constraint result. Other events leave the panel
 * unchanged, and every update runs on the calling thread.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintToolPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

/**
 * Constraint assistant tool view of the plugin.
 */
@ExtensionInterface
public class ConstraintToolsView
    extends DefaultView
{
    public ConstraintToolsView()
    {
        // The third super argument is 1 here, where the other views in this package pass 0.
        super("CONSTRAINT_TOOLS_VIEW",
            CheckingPlugin.getInstance().getString("ConstraintToolsView.NAME"),
            1);
        setViewPanel(new ConstraintToolPanel(this));
        String iconString = CheckingPlugin.getInstance()
            .getResources()
            .getString("ConstraintToolsView.ICON");
        setIcon(Icons.getIcon(iconString));
    }


    /**
     * Sets the selected result on the panel when the selection changes, and the first result
     * after checking ends or the product model is modified.
     */
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CheckingPluginStateChangedEvent) {
            CheckingPluginStateChangedEvent cpsce = (CheckingPluginStateChangedEvent) event;

            final CheckingPluginStateEventTypes cpseType = cpsce.getType();

            // The panel is set directly on the calling thread, with no hand-off to the Swing event
            // thread as in CheckingView.
            if (cpseType == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED) {
                // Get the object that should be used to initialize the panel.
                final ConstraintControlInterface controlInterface =
                    ((CheckingPluginStateChangedEvent) event).first();
                ((ConstraintToolPanel) getViewPanel()).set(controlInterface);
            } else if (cpseType == CheckingPluginStateEventTypes.CHECKING_ENDED) {
                ConstraintControlInterface caui =
                    CheckingPlugin.getInstance().getFirstConstraintResult();
                ((ConstraintToolPanel) getViewPanel()).set(caui);
            }
        } else if (event instanceof ModelHandlingPluginStateChangedEvent) {
            ModelHandlingPluginStateChangedEvent cpsce = (ModelHandlingPluginStateChangedEvent) event;
            // Only modifications from the product model plugin reset the panel; its open and close
            // events, and model events from other plugins, are ignored.
            if (cpsce.getPlugin() == ProductModelHandlingPlugin.getInstance() &&
                cpsce.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED) {
                ConstraintControlInterface caui =
                    CheckingPlugin.getInstance().getFirstConstraintResult();
                ((ConstraintToolPanel) getViewPanel()).set(caui);
            }
        }

    }

}
