/*
 * Opens the New Presentation dialog and creates a presentation from the source chosen there: empty
 * or from checking results, a BCF file, a BCF connector, an Excel file, an ITO, or, by default,
 * rulesets and problems converted by ConvertToPresentationAction. createNewPresentation is the
 * shared step that makes the presentation through the plugin panel and then clears the
 * model-modified flag. Empty presentations are built on a SwingWorker and ITO-based ones on a
 * separate thread; the other sources run on the calling thread.
 */
package com.renlerex.saf.plugins.presentationplugin.actions;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromITOTask;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromItoParameters;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.BCFAccessor;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.ui.NewPresentationDialog;
import com.renlerex.saf.plugins.presentationplugin.ui.NewPresentationFromITODialog;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Action that brings up the New Presentation dialog and creates a presentation from the chosen source.
 */
@ExtensionInterface
public final class NewPresentationAction
    extends
    AbstractPluginAction<PresentationPlugin>
{

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param plugin_ Presentation Plugin.
     */
    public NewPresentationAction( PresentationPlugin plugin_ )
    {
        super( plugin_, "NewPresentationAction", 1 );
    }

    @Override
    public void performAction( ActionEvent event )
    {
        final NewPresentationDialog dlg = new NewPresentationDialog();
        final PresentationPluginPanel panel = getPlugin().getPanel();

        JTable table = panel.getPresentationList();
        // The dialog is centred over the presentation table while it is visible on screen,
        // otherwise over the whole panel.
        boolean centerInTable = table.isShowing();
        Ui.centerInContainer( dlg, centerInTable ? table : panel );
        Snapshot.prepare3DSnapshot();

        dlg.setVisible( true );

        if ( dlg.getButton() == OkCancelDialog.OK )
        {
            final String name = dlg.getPresentationName();
            final String prefix = dlg.getTrackingIDPrefix();
            final ArrayList problems = dlg.getProblems();

            // && binds tighter than ||, so this is isNew() || (isFromResults() &&
            // problems.isEmpty()); results with problems fall through to the conversion in the
            // final else.
            if ( dlg.isNew() || dlg.isFromResults() && problems.isEmpty() )
            {
                SwingWorker worker = new SwingWorker( "NewPresentation" )
                {

                    @Override
                    public Object construct()
                    {
                        try
                        {
                            // The worker waits 300 ms before building the presentation; an
                            // interruption is only printed and creation still goes ahead.
                            Thread.sleep( 300 );
                        }
                        catch ( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                        createNewPresentation( name, prefix, true );
                        // The slide list is refreshed only after the new presentation exists.
                        PresentationPlugin.getInstance().getPanel().getListModel().updateSlideList();
                        return null;
                    }
                };

                worker.start();
            }
            else if ( dlg.isFromBCF() )
            {
                // The presentation is created first so the BCF import that follows has somewhere
                // to place its topics.
                createNewPresentation( name, prefix, false );
                getPlugin().getPanel().importBCF();
            }
            else if ( dlg.isFromBCFConnector() )
            {
                BCFAccessor bcfAccessor = PresentationPlugin.getInstance().getBCFAccessor();
                if ( bcfAccessor != null )
                {
                    Action importBCFConnectorTopicsAction = bcfAccessor.getSynchronizeAction();
                    Presentation newPresentation = createNewPresentation( name, prefix, false );
                    // Synchronisation runs only when a presentation was actually created (the name
                    // was not blank) and the accessor supplied an action; with no accessor nothing
                    // is created.
                    if ( newPresentation != null && importBCFConnectorTopicsAction != null )
                    {
                        importBCFConnectorTopicsAction.actionPerformed( null );
                    }
                }
            }
            else if ( dlg.isFromExcel() )
            {
                // The Excel branch creates no presentation here and leaves it to importExcel; the
                // entered name and prefix are not used.
                PresentationPluginPanel plugin = getPlugin().getPanel();
                plugin.importExcel();
                plugin.getListModel().updateSlideList();
            }
            else if ( dlg.isFromITO() )
            {
                ItoSettings settings = dlg.getSelectedITO();
                int itoRowCount = settings.getRows().length;

                JComponent parent = centerInTable ? table : panel;
                ArrayList relationproperties = PresentationFromITOTask.getRelationColumns( settings );
                // if > 1000 and ITO has no relation columns
                if ( itoRowCount > 1000
                    && ( relationproperties.size() == 0 || NewPresentationFromITODialog.getRelationSlideCount( settings,
                                                                                                               relationproperties ) > 1000 ) )
                {

                    String msg = getPlugin().getString( "NewPresentationAction.CancelMsg", itoRowCount );

                    JOptionPane.showMessageDialog( Application.getApplication().getFrame(), msg,
                                                   getPlugin().getString( "NewPresentationFromITODialog.TITLE", settings.getDisplayName() ),
                                                   JOptionPane.INFORMATION_MESSAGE );

                }
                else
                {
                    String displayName = settings.getDisplayName();
                    // Names longer than 40 characters are cut to 37 plus "...", so the shortened
                    // title is exactly 40 characters.
                    displayName = displayName.length() > 40 ? displayName.substring( 0, 37 ) + "..." : displayName;

                    NewPresentationFromITODialog dialog = new NewPresentationFromITODialog( settings, displayName );

                    Ui.centerInContainer( dialog, parent );
                    dialog.setVisible( true );

                    if ( dialog.getButton() == OkCancelDialog.OK )
                    {
                        try
                        {
                            Thread.sleep( 300 );
                        }
                        catch ( InterruptedException e )
                        {
                            // do nothing
                        }

                        // The parameters from the ITO dialog are completed with the name and
                        // prefix from the first dialog before the task is built.
                        PresentationFromItoParameters par = dialog.getParameters();
                        par.setPresentationName( name );
                        par.setPrefix( prefix );

                        // Create and start the task
                        final PresentationFromITOTask task = new PresentationFromITOTask( par );
                        // The task runs on its own named thread and no result is awaited here.
                        Thread taskThread = new Thread( task, "PresentationFromITOTask" );
                        taskThread.start();
                    }
                }
            }
            else
            {

                // Every other case, including results with problems, converts the selected
                // rulesets and problems into a new presentation; a blank name passes null as the
                // presentation.
                ConvertToPresentationAction.convertToPresentation( createNewPresentation( name, prefix, false ), dlg.getRuleSets(), problems );
            }
        }
    }

    /**
     * Returns null for a null or blank name, without touching the panel or the modified flag.
     */
    public Presentation createNewPresentation( String name, String prefix, boolean createEmpty )
    {
        Presentation result = null;
        if ( name != null && name.trim().length() > 0 )
        {
            result = PresentationPlugin.getInstance().getPanel().newPresentation( name, prefix, createEmpty );
            // Clear the model modified flag after creating the presentation
            ProductModelHandlingPlugin.getInstance().setModelModified( false );
        }
        return result;
    }

    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event )
    {
    }
}
