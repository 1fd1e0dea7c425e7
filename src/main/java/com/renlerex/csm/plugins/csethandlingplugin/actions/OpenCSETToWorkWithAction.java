package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Opens the CSET selected in the left tree as the CSET to work with.
 */
@ExtensionInterface
public final class OpenCSETToWorkWithAction
    extends AbstractPluginAction<CSETHandlingPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the action.
     * @param cSETHandlingPlugin The plugin instance for this plugin to access the resources and the selection
     */
    public OpenCSETToWorkWithAction( final CSETHandlingPlugin cSETHandlingPlugin )
    {
        super( cSETHandlingPlugin,
               "OpenCSETToWorkWithAction.NAME",
               "OpenCSETToWorkWithAction.SHORT_DESCRIPTION",
               "OpenCSETToWorkWithAction.SMALL_ICON",
               1 );
    }

    /**
     * Makes the CSET selected in the left tree the current model. Any other selection, including
     * none, is ignored: only a ConstraintModel bound to an SModel or to no model is accepted.
     */
    public void openCSETToWorkWith()
    {
        final CSETHandlingPlugin l_CSM_domain_CSETHandlingPlugin = this.getPlugin(); //get plugin instance
        final Object l_selectedObjectFromLeftTree = l_CSM_domain_CSETHandlingPlugin.getLeftSelection(); //get selection from left side csets tree
        if( l_selectedObjectFromLeftTree != null
            && l_selectedObjectFromLeftTree instanceof ConstraintModel
            && ( ( ( ConstraintModel ) l_selectedObjectFromLeftTree ).getModel() instanceof SModel
                 || ( ( ConstraintModel ) l_selectedObjectFromLeftTree ).getModel() == null ) )
        {// only for csets bound to an SModel or to no model
            l_CSM_domain_CSETHandlingPlugin.setCurrentModel( ( ConstraintModel ) l_selectedObjectFromLeftTree );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void performAction( final ActionEvent a_actionEvent )
    {
        this.openCSETToWorkWith();
    }

    /** {@inheritDoc} */
    @Override
    public void refreshEnabledState()
    {
        final CSETHandlingPlugin l_basicCSETHandlingPlugin = this.getPlugin();
        final Object selectedItemInSitesTree = l_basicCSETHandlingPlugin.getSitesTree().getSelection();

        // Enabled only while no CSET is being worked on, the right side was not clicked last, and
        // the sites tree selection is a ConstraintModel bound to an SModel or to no model. Every
        // other case disables the action.
        if( l_basicCSETHandlingPlugin.getCurrentModel() == null
            && !l_basicCSETHandlingPlugin.isRightLastClicked()
            && selectedItemInSitesTree instanceof ConstraintModel
            && ( ( ( ConstraintModel ) selectedItemInSitesTree ).getModel() instanceof SModel
                 || ( ( ConstraintModel ) selectedItemInSitesTree ).getModel() == null ) )
        {
            setEnabled( true );
            return;
        }
        this.setEnabled( false );
    }

    /** {@inheritDoc} */
    @Override
    public void reactToPluginEvent( final PluginStateChangedEvent a_pluginEvent )
    {
        // Any plugin state change re-evaluates the enabled state, so selection and current model
        // changes are picked up.
        this.refreshEnabledState();
    }
}
