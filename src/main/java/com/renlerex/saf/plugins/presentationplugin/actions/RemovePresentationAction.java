/*
 * Removes the presentations selected in the plugin panel after a confirmation dialog that names
 * them. The names are joined and shortened before being placed into a localized message, and each
 * selected presentation is removed through the panel. The action is enabled or disabled on plugin
 * events according to whether any presentations exist.
 */
package com.renlerex.saf.plugins.presentationplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * The <code>RemovePresentationAction</code> is an action to remove the selected presentations from
 * model.
 */
@ExtensionInterface
public final class RemovePresentationAction
    extends
    AbstractPluginAction<PresentationPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param plugin_ The associated plugin
     */
    public RemovePresentationAction( PresentationPlugin plugin_ )
    {
        super( plugin_, "RemovePresentationAction", 1 );
    }

    @Override
    public void performAction( ActionEvent event )
    {
        final PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
        ResourceBundle resources = getPlugin().getResources();

        Presentation[] selection = panel.getSelectedPresentations();
        // An empty selection does nothing and shows no dialog.
        if ( selection.length > 0 )
        {
            String names = StringUtils.toString( Arrays.asList( selection ), ", " );
            int maxLen = 40; // Set some limit
            // The joined names are cut to 40 characters plus "...", so "A, B, C" stays whole while
            // a long list is truncated mid-name.
            names = names.length() > maxLen ? names.substring( 0, maxLen ) + "..." : names;
            Object[] args = new Object[] { names };
            String title = resources.getString( "RemoveFromModelAction.DIALOG_TITLE" );
            // The shortened names become argument {0} of the localized confirmation text.
            String message = MessageFormat.format( resources.getString( "RemoveFromModelAction.CONFIRMATION" ), args );
            int result = JOptionPane.showConfirmDialog( getPlugin().getPanel().getPresentationList(), message, title,
                                                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE );
            if ( result == JOptionPane.OK_OPTION )
            {
                for ( Presentation presentation : selection )
                {
                    panel.removePresentation( presentation );
                }
                // As on creation, removal clears the model-modified flag, and only after every
                // selected presentation is gone.
                ProductModelHandlingPlugin.getInstance().setModelModified( false );
            }
        }
    }

    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event )
    {
        // Re-evaluated on each plugin event, so the action is disabled whenever no presentations
        // exist.
        setEnabled( PresentationUtils.getAllPresentations().length > 0 );
    }
}
