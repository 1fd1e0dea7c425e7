/*
 * Provides a plugin task tied to one table parameter of a rule, whose data can come from an
 * external data source. The task counts as complete once any cell of the parameter's table holds a
 * value; this is recomputed on parameter edits, on data-source events for the parameter's own
 * requirement-solution map, and in checkIsComplete. actionPerformed opens ImportOptionDialog,
 * offering to jump to the parameters view, to update or remove an already linked data source, or
 * to cancel. While the dialog is open both the task and the dialog listen to the map: the task
 * reacts to a created data source and the dialog to an update or removal, each by bringing up the
 * parameters view.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.TipManager;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateEventTypes;
import com.renlerex.saf.plugins.externaldataplugin.actions.DataSourceAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.RemoveDataSourceAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.UpdateDataSourceAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Equality and hash code depend only on the wrapped parameter, and the task's own methods check
 * for a null parameter before using it.
 */
@ExtensionInterface
public class ExcelDataImportPluginTask
    extends PluginTask
    implements ParameterChangedListener
{
    private static final long serialVersionUID = -2891287593656427347L;

    /**
     * Set to null by writeObject when the rule is missing or deleted; with no parameter the task
     * counts as complete and its actions do nothing.
     */
    private TableParameter parameter;

    public ExcelDataImportPluginTask( TableParameter aParameter )
    {
        this.parameter = aParameter;
    }

    /**
     * Builds the equivalent task for a copied rule: the rule is looked up in aEntityMap, the
     * mapped constraint's control parameter with the same name ID is wrapped in a new task, and
     * set(this) copies this task's state onto it. Returns null when there is no parameter or rule,
     * the rule has no mapping, or the mapped parameter is not a table parameter; a mapped entity
     * must be a Constraint or the cast throws.
     */
    @Override
    public PluginTask clone( Map<Entity, Entity> aEntityMap )
    {
        Rule rule = parameter != null ? parameter.getRule() : null;
        if( rule != null ) {
            Entity mappedEntity = aEntityMap.get( rule );
            if( mappedEntity != null ) {
                String nameID = parameter.getNameID();
                ConstraintParameter controlParameter = ((Constraint)mappedEntity).getControlParameter( nameID );
                if( controlParameter instanceof TableParameter ) {
                    ExcelDataImportPluginTask excelDataImportPluginTask = new ExcelDataImportPluginTask(
                        (TableParameter)controlParameter );
                    excelDataImportPluginTask.set( this );
                    return excelDataImportPluginTask;
                }
            }
        }
        return null;
    }

    @Override
    public void parameterChanged( ParameterChangedEvent aEvent )
    {
        // Every edit reported by the parameter panel re-evaluates completeness.
        setComplete( hasAnyCellValue() );
    }

    /**
     * A missing parameter counts as complete. Otherwise the table is scanned row by row and the
     * scan stops at the first non-null cell; e.g. in a 3x2 table whose only value is at row 1,
     * column 0, cells (0,0), (0,1) and (1,0) are read and true is returned. A table with no rows
     * or columns yields false.
     */
    private boolean hasAnyCellValue()
    {
        if( parameter == null ) {
            return true;
        }

        boolean hasAnyValue = false;
        DefaultTableParameterModel model = parameter.getTableModel();
        for( int row = 0; !hasAnyValue && row < model.getRowCount(); ++row ) {
            for( int col = 0; !hasAnyValue && col < model.getColumnCount(); ++col ) {
                Object value = model.getValueAt( row, col );
                hasAnyValue = hasAnyValue || value != null;
            }
        }
        return hasAnyValue;
    }

    @Override
    public void plugInChanged( PluginStateChangedEvent aEvent )
    {
        // Only external-data events count, and only those for the very map instance this parameter
        // uses, compared by identity.
        if( parameter != null && aEvent instanceof ExternalDataPluginStateChangedEvent ) {
            ExternalDataPluginStateChangedEvent stateChangedEvent =
                (ExternalDataPluginStateChangedEvent)aEvent;
            ExternalDataPluginStateEventTypes type = stateChangedEvent.getEventType();
            if( stateChangedEvent.getRequirementSolutionMap() == parameter.getDataSourceRequirementSolutionMap() ) {
                setComplete( hasAnyCellValue() );
                // After a data source has been created and a solution is present, the user is
                // taken to the parameters view; other event types only refresh completeness.
                switch( type ) {
                    case DATA_SOURCE_SOLUTION_CREATED:
                        if( parameter.getDataSourceSolution() != null ) {
                            showParameters();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Selects the parameter's rule in the checking view, then brings the parameters view forward.
     */
    private void showParameters()
    {
        if( parameter != null ) {
            CheckingPlugin plugin = CheckingPlugin.getInstance();
            CheckingViewPanel viewPanel = (CheckingViewPanel)plugin.getCheckingView().getViewPanel();
            viewPanel.select( (ConstraintControlInterface)parameter.getRule() );
            Application.getApplication().getPerspective().showView( plugin.getParametersView() );
        }
    }

    @Override
    public void actionPerformed( ActionEvent aActionEvent )
    {
        if( parameter != null ) {
            // Without a requirement-solution map the action does nothing.
            DataSourceRequirementSolutionMap requirementSolutionMap = parameter.getDataSourceRequirementSolutionMap();
            if( requirementSolutionMap != null ) {
                parameter.getSettingParameterPanel();
                boolean foundDataSolution = parameter.getDataSourceSolution() != null;
                // Update and remove are offered only once a data source solution exists; otherwise
                // the dialog holds just the show-parameters and cancel buttons.
                DataSourceAction[] importActions = !foundDataSolution ? new DataSourceAction[] {} : new DataSourceAction[] {
                    new UpdateDataSourceAction( ExternalDataPlugin.getInstance(), requirementSolutionMap ),
                    new RemoveDataSourceAction( ExternalDataPlugin.getInstance(), requirementSolutionMap ) };
                // The task listens while the dialog is open so that a creation event for this map
                // updates completeness and opens the parameters view.
                requirementSolutionMap.addPluginListener( this );
                // When a solution exists, this key selects an extra resource text that the dialog
                // shows below the description; null shows none.
                String key = foundDataSolution ? "ExcelDataImportPluginTask.DataAlreadyImported" : null;
                ImportOptionDialog dialog = new ImportOptionDialog( Application.getApplication().getFrame(),
                    requirementSolutionMap, key, importActions );
                Ui.setLocationRelativeToComponent( dialog, Application.getApplication().getFrame(), 0.5, 0.5, true );
                dialog.setVisible( true );
                // Both listeners are removed after setVisible returns; the dialog removes itself
                // earlier when it receives an event, so the second call covers a dialog closed
                // without one.
                requirementSolutionMap.removePluginListener( this );
                requirementSolutionMap.removePluginListener( dialog );
            }
        }
    }

    @Override
    public Icon getIcon()
    {
        return CheckingPlugin.getInstance().getParametersView().getIcon();
    }

    @Override
    protected String getDefaultName()
    {
        // A missing parameter or rule yields empty strings for the two message arguments.
        Constraint constraint = (Constraint)(parameter != null ? parameter.getRule() : null);
        String constraintName = constraint != null ? constraint.getName() : "";
        String parameterName = (parameter != null) ? parameter.getName() : "";

        return CheckingPlugin.getInstance().getString( "ExcelDataImportPluginTask.DefaultName", constraintName,
            parameterName );
    }

    @Override
    protected String getDefaultDescription()
    {
        // Same arguments as the default name, formatted with the description resource.
        Constraint constraint = (Constraint)(parameter != null ? parameter.getRule() : null);
        String constraintName = constraint != null ? constraint.getName() : "";
        String parameterName = (parameter != null) ? parameter.getName() : "";

        return CheckingPlugin.getInstance().getString( "ExcelDataImportPluginTask.DefaultDesc", constraintName,
            parameterName );
    }

    @Override
    public void checkIsComplete()
    {
        // Registers this task on the parameter's setting panel so later edits reach
        // parameterChanged, then computes the current state.
        if( parameter != null ) {
            parameter.getSettingParameterPanel().addConstraintParameterChangedListener( this );
        }
        setComplete( hasAnyCellValue() );
    }

    @Override
    protected int getDefaultSortPriority()
    {
        return 5500;
    }

    private void writeObject( ObjectOutputStream aObjectOutputStream ) throws IOException
    {
        // Before default serialization, a parameter whose rule is missing or deleted is dropped;
        // the field is cleared on this live object too, so afterwards the task counts as complete.
        if( parameter != null ) {
            Rule constraint = parameter.getRule();
            if( constraint == null || constraint.isDeleted() ) {
                parameter = null;
            }
        }
        aObjectOutputStream.defaultWriteObject();
    }

    @Override
    public String getType()
    {
        return CheckingPlugin.getInstance().getString( "ExcelDataImportPluginTask.Type" );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash from the parameter only, consistent with equals; a null parameter gives 31 * 1 + 0
        // = 31.
        result = prime * result + (parameter == null ? 0 : parameter.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object aObj )
    {
        if( this == aObj )
            return true;
        if( aObj == null )
            return false;
        // Exact class match, so an instance of a subclass never equals an instance of this class.
        if( getClass() != aObj.getClass() )
            return false;
        ExcelDataImportPluginTask other = (ExcelDataImportPluginTask)aObj;
        // Two tasks with null parameters are equal; otherwise parameter equality decides.
        if( parameter == null ) {
            if( other.parameter != null )
                return false;
        } else if( !parameter.equals( other.parameter ) )
            return false;
        return true;
    }

    /**
     * Dialog showing the task's icon, name and description with one button per option; it also
     * listens to the requirement-solution map and closes on the first event it receives.
     */
    private class ImportOptionDialog
        extends OkCancelDialog
        implements PlugInStateChangedListener
    {
        private static final long serialVersionUID = 1L;
        private final DataSourceRequirementSolutionMap reqMap;
        private Vector<JButton> buttons;
        private String key;

        public ImportOptionDialog( Window aParent, DataSourceRequirementSolutionMap aReqMap, String aKey,
                                   DataSourceAction... aImportActions )
        {
            super( aParent, "" ); //$NON-NLS-1$
            reqMap = aReqMap;
            key = aKey;

            // Button order: show parameters, then each given data-source action, enabled here,
            // then cancel.
            buttons = new Vector<>( aImportActions.length + 1 );

            buttons.add( new JButton( new ShowParametersAction() ) );

            for( DataSourceAction action : aImportActions ) {
                action.setEnabled( true );
                JButton button = new JButton( action );
                buttons.add( button );
            }
            buttons.add( getCancelButton() );

            // The dialog listens to the map itself and unregisters on the first event it receives
            // or when it is closed.
            reqMap.addPluginListener( this );
            initialize();
        }

        @Override
        @SuppressWarnings("synthetic-access")
        protected JComponent getCustomComponent()
        {
            // The task's icon and name go on top, its description in the centre and, when a key
            // was given, that resource text at the bottom on the content panel's background.
            final JPanel panel = new JPanel( new BorderLayout( 10, 10 ) );

            final JLabel iconLabel = new JLabel( ExcelDataImportPluginTask.this.getIcon(), SwingConstants.LEFT );
            iconLabel.setText( ExcelDataImportPluginTask.this.getName() );
            panel.add( iconLabel, BorderLayout.NORTH );

            HtmlEditorPanel descEditorPane = new HtmlEditorPanel( false, true );
            descEditorPane.setText( ExcelDataImportPluginTask.this.getDescription() );
            panel.add( descEditorPane, BorderLayout.CENTER );

            if( key != null ) {
                HtmlEditorPanel htmlPanel = new HtmlEditorPanel( false, true );
                htmlPanel.setText( CheckingPlugin.getInstance().getString( key ) );
                htmlPanel.setEditable( false );
                htmlPanel.setBackground( getContentPanel().getBackground() );
                panel.add( htmlPanel, BorderLayout.SOUTH );
            }

            return panel;
        }

        @Override
        protected Vector<JButton> getButtons()
        {
            return buttons;
        }

        @Override
        public void plugInChanged( PluginStateChangedEvent aEvent )
        {
            // Any event hides the dialog and ends its listening; only removal and update of the
            // data source are reported to the user and followed by the parameters view, and
            // parameter is non-null here because actionPerformed builds the dialog only when it
            // is.
            setVisible( false );
            reqMap.removePluginListener( this );
            if( aEvent instanceof ExternalDataPluginStateChangedEvent ) {
                ExternalDataPluginStateChangedEvent stateChangedEvent = (ExternalDataPluginStateChangedEvent)aEvent;
                ExternalDataPluginStateEventTypes type = stateChangedEvent.getEventType();
                boolean showParams = false;
                switch( type ) {
                    case DATA_SOURCE_SOLUTION_REMOVED:
                        JOptionPane.showMessageDialog( this, CheckingPlugin.getInstance().getString(
                            "ExcelDataImportPluginTask.LinkToDataRemoved", parameter.getName() ) ); //$NON-NLS-1$
                        showParams = true;
                        break;
                    case DATA_SOURCE_SOLUTION_UPDATED:
                        JOptionPane.showMessageDialog( this, CheckingPlugin.getInstance().getString(
                            "ExcelDataImportPluginTask.DataUpdated", parameter.getName() ) ); //$NON-NLS-1$
                        showParams = true;
                        break;
                    default:
                        break;
                }
                if( showParams ) {
                    ExcelDataImportPluginTask.this.showParameters();
                }
            }
        }

        /**
         * Button action that selects the rule, shows the parameters view, hides the dialog and
         * then points a callout at the parameter's value component.
         */
        private final class ShowParametersAction
            extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;

            private ShowParametersAction()
            {
                super( "ExcelDataImportPluginTask.ShowParametersAction", CheckingPlugin.getInstance().getResources(),
                    1 );
                putValue( SMALL_ICON, CheckingPlugin.getInstance().getParametersView().getIcon() );
                // Requires the parameter's rule to be a non-null Constraint, since it is cast and
                // dereferenced without a check.
                Constraint rule = (Constraint)ExcelDataImportPluginTask.this.parameter.getRule();
                putValue( SHORT_DESCRIPTION, CheckingPlugin.getInstance().getString(
                    "ExcelDataImportPluginTask.ShowParametersAction.SHORT_DESCRIPTION", rule.getName() ) ); //$NON-NLS-1$
                setEnabled( true );
            }

            @Override
            public void performAction( ActionEvent aActionEvent )
            {
                CheckingPlugin plugin = CheckingPlugin.getInstance();
                CheckingViewPanel viewPanel = (CheckingViewPanel)plugin.getCheckingView().getViewPanel();
                viewPanel.select( (ConstraintControlInterface)ExcelDataImportPluginTask.this.parameter.getRule() );
                Application.getApplication().getPerspective().showView( plugin.getParametersView() );
                ImportOptionDialog.this.setVisible( false );
                // A daemon Timer runs the callout once and is cancelled in finally, ending its
                // thread whatever the callout does; the delay is 100 ms if the value component is
                // already showing and 1000 ms otherwise, evaluated when the task is scheduled.
                final Timer timer = new Timer( true );
                timer.schedule( new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try {
                            TipManager.showNextCallout( null,
                                ExcelDataImportPluginTask.this.parameter.getSettingParameterPanel().getValueComponent(),
                                true, true, null );
                        } finally {
                            timer.cancel();
                        }
                    }
                }, ExcelDataImportPluginTask.this.parameter.getSettingParameterPanel().getValueComponent().isShowing() ? 100L
                    : 1000L );
            }
        }
    }
}
