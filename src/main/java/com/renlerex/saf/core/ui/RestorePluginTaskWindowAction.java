/*
 * Reopens the perspective's plugin task window when performed. updateShortNameAndState refreshes
 * its label, highlight colour and enabled state from task counts.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.Perspective;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

@ExtensionInterface
public class RestorePluginTaskWindowAction
    extends AbstractSafAction
{
    private static final long serialVersionUID = 1L;
    private final Perspective perspective;
    
    public RestorePluginTaskWindowAction(Perspective perspective)
    {
        super( "PluginTaskWindow.RestoreAction", Application.getResources(), 1 );
        this.perspective = perspective;
        setEnabled(true);
    }

    @Override
    public void performAction( ActionEvent e )
    {
        perspective.getPluginTaskWindow().setVisible(true);
    }

    /**
     * With undone tasks, the short name is formatted from the non-highlighted count and the total,
     * e.g. 5 undone with 2 highlighted passes 3 and 5. With none, the plain name is used and the
     * action is disabled. Any highlighted task sets the yellow background; otherwise it is cleared
     * to null.
     */
    void updateShortNameAndState( int countOfHighlighted, int allUndoneCount )
    {
        String shortName = allUndoneCount > 0 ?
                MessageFormat.format(Application.getResources().getString("PluginTaskWindow.RestoreAction.SHORT_NAME_COUNT") ,
                                     allUndoneCount - countOfHighlighted, allUndoneCount) :
                Application.getResources().getString("PluginTaskWindow.RestoreAction.SHORT_NAME");
        
        putValue("ShortName", shortName);
        putValue("HighlightBackground", countOfHighlighted > 0 ? PluginTaskPanel.NOTE_YELLOW : null);
        setEnabled( allUndoneCount > 0 );
    }
}
