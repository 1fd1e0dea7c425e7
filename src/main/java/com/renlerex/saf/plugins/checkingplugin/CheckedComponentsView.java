/*
 * Shows the components in the checking plugin's results and keeps the list in step with plugin
 * events. The constructor creates a CheckedComponentsViewPanel, sets it as the view panel and
 * takes the toolbar from it. The later casts of getViewPanel() rely on the panel being that type.
 * update() routes the events it receives: a selected-result change pushes that event's changed
 * objects to the panel, while checking end, decision change and model open, close or modify events
 * reload the full current result through refreshView. Hyperlink events only repaint the panel.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckedComponentsViewPanel;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;

@ExtensionInterface
public class CheckedComponentsView
    extends DefaultView
{

    public CheckedComponentsView()
    {
        super( "CHECKED_COMPONENTS_VIEW",
            CheckingPlugin.getInstance().getString( "CheckedComponentsView.NAME" ),
            1 );

        setIcon( Icons.getIcon( CheckingPlugin.getInstance().getString(
            "CheckedComponentsView.SMALL_ICON" ) ) );
        CheckedComponentsViewPanel checkedComponentsViewPanel = new CheckedComponentsViewPanel( this );
        setViewPanel( checkedComponentsViewPanel );

        // Tool bar
        setToolBar( ( (CheckedComponentsViewPanel)getViewPanel() ).createToolBar() );
    }

    @Override
    public void update( PluginStateChangedEvent e )
    {
        if( e instanceof CheckingPluginStateChangedEvent ) {
            CheckingPluginStateChangedEvent cevent = (CheckingPluginStateChangedEvent)e;
            CheckingPluginStateEventTypes type = cevent.getType();

            if( type == CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED ) {
                // Only the objects carried by the selection event are shown, not the whole
                // constraint result.
                Collection changedObject = cevent.getChangedObject();
                CheckedComponentsViewPanel viewPanel = (CheckedComponentsViewPanel)getViewPanel();
                viewPanel.set( changedObject );

            }
            else if( type == CheckingPluginStateEventTypes.CHECKING_ENDED || type == CheckingPluginStateEventTypes.DECISION_CHANGED ) {
                refreshView();
            }
        }
        else if( e instanceof ModelHandlingPluginStateChangedEvent
            && e.getPlugin() == ProductModelHandlingPlugin.getInstance() ) {
            ModelHandlingPluginStateChangedEvent mhpe = (ModelHandlingPluginStateChangedEvent)e;
            if( mhpe.getPlugin() == ProductModelHandlingPlugin.getInstance() ) {
                if( mhpe.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                    || mhpe.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED
                    || mhpe.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED ) {
                    refreshView();
                }
            }
        }
        else if( e instanceof HyperlinkPluginStateChangedEvent ) {
            // Hyperlink changes leave the panel's data unchanged and only trigger a repaint.
            getViewPanel().repaint();
        }
    }

    /**
     * Refresh the checked components view.
     */
    private void refreshView()
    {
        // The result is read from the CheckingPlugin singleton on every refresh, so the panel
        // shows whatever result is current at the time of the event.
        List checkingResult = CheckingPlugin.getInstance().getCurrentConstraintResult();
        CheckedComponentsViewPanel viewPanel = (CheckedComponentsViewPanel)getViewPanel();
        viewPanel.set( checkingResult );
    }

}
