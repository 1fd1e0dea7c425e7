package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.ui.SearchRulesetManagerDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

@ExtensionInterface
public class SearchRSMAction
    extends AbstractPluginAction<CSETHandlingPlugin>
{

    /**
     * The unique id that is used for the serialization process
     */
    private static final long serialVersionUID = 1L;

    /**
     * Action command that makes performAction run the search directly with the stored text instead
     * of showing the dialog.
     */
    public static final String SEARCH_COMMAND_KEY = "SearchRSMActionCommand";

    // search dialog box instance reference
    private SearchRulesetManagerDialog rsmSearchDialog = null;

    // text to search for
    private String searchText = null;

    /**
     * Constructs the search action.
     *
     * @param a_plugin The plugin instance for this plugin to access the resources and the selection
     */
    public SearchRSMAction( final CSETHandlingPlugin a_plugin )
    {
        super( a_plugin, "SearchRSMAction", 1 );

        // Ctrl+F, or Command+F on Mac, through the platform menu shortcut mask; the next call adds
        // the shortcut to the tooltip.
        this.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );

        // Show the accelerator in the tooltip
        Ui.addAcceleratorToTooltip( this );
    }

    /**
     * The text is carried into the dialog on the next performAction. Null or blank text leaves the
     * dialog's current text unchanged.
     */
    public void setSearchText( final String a_str )
    {
        this.searchText = a_str;
    }

    /**
     * The dialog is created on first use and reused afterwards, so its state persists between
     * invocations.
     */
    public SearchRulesetManagerDialog getSearchDialog()
    {
        if( this.rsmSearchDialog == null )
        {
            this.rsmSearchDialog = new SearchRulesetManagerDialog();
        }
        return this.rsmSearchDialog;
    }

    /**
     * Shows the ruleset manager search dialog, or runs the search directly
     * when invoked with the search command.
     *
     * @param a_actionEvent the action event information to process
     */
    @Override
    public void performAction( final ActionEvent a_actionEvent )
    {
        // A disabled action does nothing, even when it is invoked directly.
        if( this.isEnabled() )
        {
            final SearchRulesetManagerDialog rsmSearchDialog = this.getSearchDialog();
            // The dialog is recentred on the application frame on every invocation, before it is
            // shown or searched.
            Ui.centerInContainer( rsmSearchDialog, Application.getApplication().getFrame() );

            if( this.searchText != null && !this.searchText.trim().isEmpty() )
            {
                rsmSearchDialog.setSearchText( this.searchText );
            }

            if( a_actionEvent.getActionCommand() == SEARCH_COMMAND_KEY )
            {
                // The direct search keeps the dialog hidden and uses the stored text, even when
                // that text is null or blank.
                rsmSearchDialog.setVisible( false );
                rsmSearchDialog.performSearch( this.searchText );
            }
            else
            {
                // The dialog is made visible only if it is not already showing.
                if( !rsmSearchDialog.isShowing() )
                {
                    rsmSearchDialog.setVisible( true );
                }
            }
        }
    }

    /**
     * Method responsible for reacting on other plugin events
     *
     * @param a_event the plugin event
     */
    @Override
    public void reactToPluginEvent( PluginStateChangedEvent a_event )
    {
        if( a_event instanceof CSETHandlingPluginStateChangedEvent &&
            ( ( CSETHandlingPluginStateChangedEvent ) a_event ).getType() == CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED )
        {
        }
    }
}
