/*
 * Provides a single shared parameters view that follows the CSET handling plugin's events. On a
 * selection change, it shows the selected ConstraintControlInterface in the parameter panel,
 * editable only when the source tree is modifiable, and clears the panel for anything else. On a
 * current-CSET change, it reloads the tasks from the plugin's current model.
 */
package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ConstraintParametersView;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintAndConstraintModelParameterPanel;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class CSETParametersView
    extends ConstraintParametersView
{
    /** The only instance of this class, created on the first call to {@code getInstance()}. */
    private static CSETParametersView instance = null;

    /**
     * Returns the instance of this class.
     * 
     * @return Instance of this class.
     */
    public static CSETParametersView getInstance()
    {
        if (instance == null)
        {
            instance = new CSETParametersView();
        }
        return instance;
    }


    private CSETParametersView()
    {
        super(true, true);
    }


    @Override
    public void update(PluginStateChangedEvent pluginStateChangedEvent)
    {
        if (pluginStateChangedEvent instanceof CSETHandlingPluginStateChangedEvent)
        {
            CSETHandlingPluginStateChangedEvent event = (CSETHandlingPluginStateChangedEvent)pluginStateChangedEvent;
            Object changedObject = event.getChangedObject();
            CSETHandlingPluginEventEnumeration type = event.getType();
            // The cast is made for every CSET event, so the view panel must be a
            // ConstraintAndConstraintModelParameterPanel.
            ConstraintAndConstraintModelParameterPanel viewPanel =
                (ConstraintAndConstraintModelParameterPanel)getViewPanel();
            if (type == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED)
            {
                boolean isModifiable = false;
                // A source other than a CSETHandlingTree leaves isModifiable false, so the panel
                // stays read-only.
                Object source = pluginStateChangedEvent.getSource();
                if (source instanceof CSETHandlingTree)
                {
                    isModifiable = ((CSETHandlingTree)source).isModifiable();
                }

                if (changedObject instanceof ConstraintControlInterface)
                {
                    viewPanel.set((ConstraintControlInterface)changedObject, isModifiable);
                }
                else
                {
                    // A null selection or any other kind of object clears the panel and makes it
                    // non-editable.
                    viewPanel.set(null, false);
                }
            }
            else if (type == CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED)
            {
                CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
                // Only events from the shared CSETHandlingPlugin instance reload the tasks; event
                // types other than these two are ignored.
                if(event.getPlugin() == plugin)
                {
                    viewPanel.setTasks(plugin.getCurrentModel(), true);
                }
            }
        }
    }
}
