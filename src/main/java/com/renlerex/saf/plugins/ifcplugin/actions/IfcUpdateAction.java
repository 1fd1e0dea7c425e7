/*
 * Opens an IFC update dialog for a list of models and enables itself only when a product model is
 * open and model actions are allowed. The list is either set beforehand through setSelectedModels
 * or, if none was set, every SModel found in the current product model. The preselection is used
 * by one performAction call and then cleared.
 */
package com.renlerex.saf.plugins.ifcplugin.actions;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.archicadplugin.ArchicadPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.ifcplugin.ui.IfcUpdateDialog;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public class IfcUpdateAction extends AbstractPluginAction< IfcPlugin > {
    private static final long serialVersionUID = 1L;

    /**
     * One-shot selection for the next performAction call; null means all SModel instances of the
     * current model are updated.
     */
    private SModel[] models;

    public IfcUpdateAction( IfcPlugin plugin ) {
        super( plugin, "IfcUpdateAction.NAME", //$NON-NLS-1$
            "IfcUpdateAction.SHORT_DESCRIPTION", //$NON-NLS-1$
            "IfcUpdateAction.SMALL_ICON", //$NON-NLS-1$
            1 );

        // Starts disabled; only reactToPluginEvent turns it on, once a model is open and ready.
        setEnabled( false );
    }

    @Override
    public void performAction( ActionEvent event ) {
        SModel[] modelsToUpdate = models;
        if( modelsToUpdate == null ) {
            // Relies on a current model existing, which the enablement rules below require before
            // the action can run.
            SModel pm = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            modelsToUpdate = pm.findAll( SModel.class );
        }

        IfcUpdateDialog updateDialog = new IfcUpdateDialog( modelsToUpdate );
        Ui.centerInContainer( updateDialog, getWindowComponentFromEvent( event ) );
        updateDialog.setVisible( true );
        // Clearing here makes a later invocation without a fresh setSelectedModels call fall back
        // to the whole current model.
        models = null;
    }

    public void setSelectedModels( SModel[] models ) {
        this.models = models;
    }

    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event ) {
        boolean isModelOpen = ProductModelHandlingPlugin.getInstance().getCurrentModel() != null;
        boolean isReady = ProductModelHandlingPlugin.getInstance().canModelActionsBeEnabled();

        // Archicad use disables the action whatever the event or model state.
        if( ArchicadPlugin.archicadInUse ) {
            setEnabled( false );
        }
        else if( event instanceof ModelHandlingPluginStateChangedEvent
            && ( (ModelHandlingPluginStateChangedEvent) event ).getPlugin() == ProductModelHandlingPlugin.getInstance() ) {
            // A MODEL_CLOSED event disables the action without consulting the isModelOpen and
            // isReady values read above.
            if( ( (ModelHandlingPluginStateChangedEvent) event ).getType()
                .equals( ModelHandlingPluginStateEventTypes.MODEL_CLOSED ) ) {
                setEnabled( false );
            }
            else {
                setEnabled( isReady && isModelOpen );
            }
        }
        else {
            setEnabled( isReady && isModelOpen );
        }
    }
}
