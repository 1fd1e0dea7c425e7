/*
 * Lets the user replace the current model's security settings through a dialog, first asking for a
 * password when existing settings are not yet validated for saving. On OK the new settings are
 * stored on the model, the plugin's modified flag is set to false, and a
 * MODEL_SECURITY_SETTINGS_CHANGED event carrying the new settings is fired through the plugin.
 * Plugin events keep the action enabled only while a model is open and the plugin is not busy.
 */
package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ModelSecurityDialog;
import com.renlerex.saf.plugins.modelhandling.ui.SecuritySettingsPasswordDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Action for setting model security.
 */
@ExtensionInterface
public class SetModelSecurityAction extends AbstractPluginAction<ProductModelHandlingPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an <code>SetModelSecurityAction</code> for the specified plugin.
     *
     * @param plugin the plugin for which the action is.
     */
    public SetModelSecurityAction( ProductModelHandlingPlugin plugin )
    {
        super( plugin, "SetModelSecurityAction", 1 );
    }

    @Override
    public void performAction( ActionEvent event )
    {
        // The model comes from the plugin singleton rather than getPlugin(). reactToPluginEvent
        // keeps the action disabled while no model is open, so a null model is not expected here.
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        ModelSecuritySettings settings = model.getSecuritySettings();
        // Null settings skip the password prompt and go straight to the security dialog, which
        // then receives null.
        if ( settings != null && !settings.isValidatedForSave() ) {
            SecuritySettingsPasswordDialog passwordDialog =
                new SecuritySettingsPasswordDialog( settings, true, SecuritySettingsPasswordDialog.SETTINGS_TEXT );
            Ui.centerInContainer( passwordDialog, passwordDialog.getParent() );
            passwordDialog.setVisible( true );
            // Only CANCEL on the password prompt aborts the whole action; any other button goes on
            // to the security dialog.
            if ( passwordDialog.getButton() == OkCancelDialog.CANCEL ) {
                return;
            }
        }
        ModelSecurityDialog securityDialog = new ModelSecurityDialog( settings );
        Ui.centerInContainer( securityDialog, securityDialog.getParent() );
        securityDialog.setVisible( true );
        // Only OK stores the dialog's settings. Any other value leaves the model
        // untouched and fires no event.
        if ( securityDialog.getButton() == OkCancelDialog.OK ) {
            ModelSecuritySettings newSettings = securityDialog.getSecuritySettings();
            model.setSecuritySettings( newSettings );
            // The modified flag is set after the new settings are stored. Listeners are then
            // told with the new settings as payload.
            ProductModelHandlingPlugin.getInstance().setModelModified( false );
            ProductModelHandlingPlugin plugin = getPlugin();
            plugin.firePlugInStateChangedEvent(
                new ModelHandlingPluginStateChangedEvent<>( this, plugin, model,
                    ModelHandlingPluginStateEventTypes.MODEL_SECURITY_SETTINGS_CHANGED, newSettings )
                );
        }
    }

    /**
     * Events from other plugins are ignored, so the enabled state is recomputed only when this
     * plugin's state changes.
     */
    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event )
    {
        ProductModelHandlingPlugin plugin = ProductModelHandlingPlugin.getInstance();
        if ( event.getPlugin() == plugin ) {
            setEnabled( plugin.getCurrentModel() != null && !plugin.isBusy() );
        }
    }
}
