/*
 * Provides the editor for a TableParameter: a panel holding a name label, a toolbar of row actions
 * and optional data-source actions, and a table over the table model obtained from the parameter.
 * Row edits go straight into that model, and changes reach notifyParameterChange through the model
 * listener or through explicit calls. When the parameter has a requirement-solution map, the panel
 * and its three data-source actions listen on it, and plugInChanged links or unlinks a solution; a
 * linked solution makes the table read-only and shows the solution in the label. The field
 * dataSourceSolution is the state that setEnabled and cancel reapply, and the row actions
 * recompute their enabled state from the table's editable flag, enabled state, selection and row
 * count.
 */
package com.renlerex.sae.greenox;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.ExcelAdapter;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.actions.RemoveDataSourceAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.RunDataSourceWizardAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.UpdateDataSourceAction;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table parameter setting panel.
 */
@ExtensionInterface
public class TableParameterSettingPanel extends ConstraintParameterSettingPanel<TableParameter> implements PlugInStateChangedListener
{
    /**
     * Set on the name label while a data source solution is applied; the unlink icon replaces the
     * default icon of the remove-source action.
     */
    private static final ImageIcon excelIcon = Icons.getIcon( "/icons/file/excel_16x16.png" );
    private static final ImageIcon unlinkExcelIcon = Icons.getIcon( "/icons/file/unlink_excel_16x16.png" );
    
    /**
     * The four row actions always exist; their enabled state is recomputed by updateEnabledState
     * after each change that can affect it.
     */
    private final InsertRowAction insertRowAction = new InsertRowAction();
    private final RemoveRowAction removeRowAction = new RemoveRowAction();
    private final MoveRowDownAction moveRowDownAction = new MoveRowDownAction();
    private final MoveRowUpAction moveRowUpAction = new MoveRowUpAction();
    /**
     * Created together in updateDataSourceActions only when the parameter has a
     * requirement-solution map, and reset to null when it has none, so every use checks for null.
     */
    private RunDataSourceWizardAction runWizardAction;
    private UpdateDataSourceAction updateSourceAction;
    private RemoveDataSourceAction removeSourceAction;
    
    /**
     * Returned by createValueComponent; it holds the name label, the toolbar and the scroll pane,
     * and its displayability governs whether the model listener is registered.
     */
    private final JPanel layoutPanel = new JPanel();
    private final TableParameterTable table;
    private final JLabel nameLabel;
    
    /**
     * Obtained from the parameter once in the constructor and never replaced; the table, the row
     * actions and the model listener all work on this one instance.
     */
    private DefaultTableModel tableModel = null;
    private TableModelListener tableModelListener;
    /**
     * Indexed by model column index, not view position; if the array is shorter than the column
     * count, the remaining columns get no tooltip.
     */
    private String[] columnToolTips = null;
    private final JButton insertRowButton;
    private final JButton removeRowButton;
    private final JButton moveRowUpButton;
    private final JButton moveRowDownButton;
    
    /**
     * Last solution stored by the constructor or setDataSourceSolution; setEnabled reads it to
     * enable the update and remove actions, and cancel reapplies it. A bare applySolution call
     * does not change it.
     */
    private DataSourceSolution dataSourceSolution;
    private final DefaultViewToolBar toolBar;
    
    /**
     * Gets the table component.
     * 
     * @return the table component.
     */
    public final JTable getTable()
    {
        return table;
    }
    
    /**
     * Creates a new table parameter setting panel.
     *
     * @param parameter the parameter to edit
     */
    public TableParameterSettingPanel( TableParameter parameter )
    {
        super( parameter );
        
        // The name is shown instead by nameLabel inside layoutPanel, next to the toolbar.
        setShowNameComponent( false );
        
        columnToolTips = parameter.getColumnToolTips();
        tableModel = parameter.getTableModel();
        // Until the panel is first shown and while it is displayable, every change to the shared
        // model, including inserts, removals and moves made by the row actions, reaches
        // notifyParameterChange through this listener, in addition to any explicit call that
        // follows the change.
        tableModelListener = new TableModelListener()
        {
            @Override
            public void tableChanged( TableModelEvent e )
            {
                notifyParameterChange();
            }
        };
        tableModel.addTableModelListener( tableModelListener );
        layoutPanel.addHierarchyListener( new HierarchyListener()
        {
            @Override
            public void hierarchyChanged( HierarchyEvent e )
            {
                if( ( e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED ) != 0 )
                {
                    // Removing before re-adding keeps the listener registered at most once
                    // whatever sequence of displayability changes occurs; once the panel becomes
                    // non-displayable, the listener stays off the model until it is displayable
                    // again.
                    tableModel.removeTableModelListener( tableModelListener );
                    if( layoutPanel.isDisplayable() )
                    {
                        tableModel.addTableModelListener( tableModelListener );
                    }
                }
            }
        } );
        
        table = new TableParameterTable( tableModel );
        // Only the move actions depend on the selection, so only they are refreshed here; insert
        // and remove are refreshed by the actions themselves and by setEnabled.
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                moveRowUpAction.updateEnabledState();
                moveRowDownAction.updateEnabledState();
            }
        } );
        
        toolBar = new DefaultViewToolBar( "TableToolBar" );
        // The returned buttons are kept so that setAddRemoveRowsEnabled and setReorderRowsEnabled
        // can hide them individually.
        insertRowButton = toolBar.add( insertRowAction );
        removeRowButton = toolBar.add( removeRowAction );
        moveRowUpButton = toolBar.add( moveRowUpAction );
        moveRowDownButton = toolBar.add( moveRowDownAction );
        
        // A null map leaves the toolbar with only the four row buttons.
        DataSourceRequirementSolutionMap dataSourceMap = parameter.getDataSourceRequirementSolutionMap();
        updateDataSourceActions( dataSourceMap );
        
        // The small preferred size is only a starting point; the grid constraints below give the
        // scroll pane all extra space.
        JScrollPane pane = Ui.createScrollPane( table );
        pane.setPreferredSize( new Dimension( 100, 100 ) );
        
        layoutPanel.setLayout( new GridBagLayout() );
        
        nameLabel = (JLabel) createNameComponent();
        
        // Row 0 places the name label at the left and the toolbar at the right; row 1 lets the
        // scroll pane span both columns with weights 1.0, so it takes all extra width and height.
        layoutPanel.add( nameLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        
        layoutPanel.add( toolBar, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        
        layoutPanel.add( pane, new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // Every key typed while the table has focus reports a change, whether or not a cell value
        // ends up changing.
        table.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyTyped( KeyEvent e )
            {
                onKeyTyped( e );
            }
        } );
        
        // The local variable shadows the field; applySolution does not read the field but
        // setEnabled does, so the field must be assigned before setEnabled runs.
        DataSourceSolution dataSourceSolution = parameter.getDataSourceSolution();
        applySolution( dataSourceSolution );
        this.dataSourceSolution = dataSourceSolution;
        
        // A panel opened with a linked solution starts disabled, which also disables the row
        // actions and the wizard action; with no solution it starts enabled.
        setEnabled( dataSourceSolution == null );
    }
    
    /**
     * With a map, the three data-source actions are created, registered on the map and appended
     * after a separator, but only the first time; later calls with a map do nothing. With null,
     * their buttons are taken off the toolbar and the fields cleared, so a later call with a map
     * builds them anew.
     */
    void updateDataSourceActions( DataSourceRequirementSolutionMap dataSourceMap )
    {
        if( dataSourceMap != null )
        {
            if( runWizardAction == null )
            {
                ExternalDataPlugin externalDataPlugin = ExternalDataPlugin.getInstance();
                runWizardAction = new RunDataSourceWizardAction( externalDataPlugin, dataSourceMap );
                runWizardAction.setDefaultPath( ApplicationPaths.getPath( "parameters_import_directory", null ) );
                updateSourceAction = new UpdateDataSourceAction( externalDataPlugin, dataSourceMap );
                removeSourceAction = new RemoveDataSourceAction( externalDataPlugin, dataSourceMap );
                removeSourceAction.putValue( Action.SMALL_ICON, unlinkExcelIcon );
                
                // This panel and each action receive the map's plugin events; plugInChanged
                // removes all four again once the parameter no longer points at this panel.
                dataSourceMap.addPluginListener( this );
                dataSourceMap.addPluginListener( runWizardAction );
                dataSourceMap.addPluginListener( updateSourceAction );
                dataSourceMap.addPluginListener( removeSourceAction );
                
                toolBar.addSeparator();
                toolBar.add( runWizardAction );
                toolBar.add( updateSourceAction );
                toolBar.add( removeSourceAction );
            }
        }
        else
        {
            removeToolBarActions( toolBar, runWizardAction, updateSourceAction, removeSourceAction );
            
            runWizardAction = null;
            updateSourceAction = null;
            removeSourceAction = null;
        }
    }
    
    /**
     * Buttons are matched by the identity of their action, and null entries are skipped, so it can
     * run before the data-source actions were ever created. The component array is read once
     * beforehand, so removing buttons does not disturb the loop.
     */
    private void removeToolBarActions( JToolBar toolBar, Action... actions )
    {
        Component[] toolBarComponents = toolBar.getComponents();
        for( Action action : actions )
        {
            if( action == null )
            {
                continue;
            }
            
            for( int index = 0; index < toolBarComponents.length; index++ )
            {
                if( toolBarComponents[ index ] instanceof JButton )
                {
                    JButton button = (JButton) toolBarComponents[ index ];
                    if( button.getAction() == action )
                    {
                        toolBar.remove( button );
                    }
                }
            }
        }
    }
    
    private void onKeyTyped( KeyEvent e )
    {
        notifyParameterChange();
    }
    
    /**
     * Moves every selected row by n positions (the move actions pass 1 or -1) and reselects the
     * rows at their new positions; a move that would push a row past either end of the model is
     * not made.
     */
    private void moveSelectedRows( int n )
    {
        int[] selRows = getTable().getSelectedRows();
        
        if( selRows.length > 0 && n != 0 )
        {
            table.clearSelection();
            // removeEditor ends an open cell edit without committing it, so no editor stays
            // attached to a row that is about to move.
            table.removeEditor();
            // Moving down goes from the lowest selected row upward so each row moves into a place
            // already vacated; for example, rows {1, 2} in a four-row table with n = 1 pass 2 + 1
            // < 4, then row 2 moves to 3 and row 1 to 2.
            if( n > 0 && selRows[ selRows.length - 1 ] + n < tableModel.getRowCount() )
            {
                for( int i = selRows.length - 1; i >= 0; i-- )
                {
                    int row1 = selRows[ i ];
                    int row2 = row1 + n;
                    // Each moveRow also fires a model event, which the model listener turns into a
                    // notification in addition to the explicit call after the loop.
                    tableModel.moveRow( row1, row1, row2 );
                    table.getSelectionModel().addSelectionInterval( row2, row2 );
                }
                notifyParameterChange();
            }
            else
            {
                // Moving up runs from the top down for the same reason; rows {1, 2} with n = -1
                // pass the check 1 > 0, then row 1 moves to 0 and row 2 to 1.
                if( n < 0 && selRows[ 0 ] > 0 )
                {
                    for( int row1 : selRows )
                    {
                        int row2 = row1 + n;
                        tableModel.moveRow( row1, row1, row2 );
                        table.getSelectionModel().addSelectionInterval( row2, row2 );
                    }
                    notifyParameterChange();
                }
            }
        }
    }
    
    /**
     * Adds a new row.
     */
    public void addRow( Vector<?> rowData )
    {
        // A null row, or one whose size differs from the column count, is ignored without notice;
        // a two-element vector for a three-column model adds nothing. A valid row is inserted at
        // the selected row's index, pushing that row down, or appended when nothing is selected.
        if( rowData != null && rowData.size() == tableModel.getColumnCount() )
        {
            int selectedRow = getTable().getSelectedRow();
            if( selectedRow != -1 )
            {
                tableModel.insertRow( selectedRow, rowData );
            }
            else
            {
                tableModel.addRow( rowData );
            }
            notifyParameterChange();
        }
    }
    
    /**
     * Adds a new row.
     */
    public void addRow()
    {
        // The loop adds one value per column, so the size check of the overloaded addRow always
        // passes. With a selection, the new row copies the lowest selected row's Number, String,
        // Class and MaterialInfo values and leaves other cells null; without one, Double,
        // PercentFormat and UnitFormat columns get 0.0, Integer columns get 0, and others null.
        Vector<Object> rowData = new Vector<Object>( tableModel.getColumnCount() );
        
        int selectedRow = getTable().getSelectedRow();
        
        for( int column = 0; column < tableModel.getColumnCount(); column++ )
        {
            Class<?> columnClass = tableModel.getColumnClass( column );
            
            Object cellValue = null;
            if( selectedRow != -1 )
            {
                Object value = tableModel.getValueAt( selectedRow, column );
                if( value instanceof Number || value instanceof String || value instanceof Class<?> || value instanceof MaterialInfo )
                {
                    cellValue = value;
                }
            }
            else
            {
                if( columnClass == Double.class || columnClass == PercentFormat.class || UnitFormat.class.isAssignableFrom( columnClass ) )
                {
                    cellValue = new Double( 0 );
                }
                else if( columnClass == Integer.class )
                {
                    cellValue = new Integer( 0 );
                }
            }
            
            rowData.add( cellValue );
        }
        
        addRow( rowData );
    }
    
    /**
     * Removes the selected rows, or the last row if none is selected.
     */
    public void removeRow()
    {
        // With an empty model nothing is removed, but a change is still reported below.
        int rowCount = tableModel.getRowCount();
        if( rowCount > 0 )
        {
            // Ends any open edit before the rows under it disappear.
            getTable().removeEditor();
            int[] selRows = getTable().getSelectedRows();
            if( selRows.length > 0 )
            {
                // Removing rows must begin with the highest number row,
                // otherwise the rows below the removed ones get updated
                // and thus the upper ones will be pointing to wrong rows
                for( int i = selRows.length - 1; i >= 0; --i )
                {
                    tableModel.removeRow( selRows[ i ] );
                }
            }
            else
            {
                tableModel.removeRow( rowCount - 1 );
            }
        }
        notifyParameterChange();
    }
    
    /**
     * Sets if row insertion and deletion should be enabled by UI.
     * 
     * @param enable {@code true} to enable these options in UI.
     */
    public void setAddRemoveRowsEnabled( boolean enable )
    {
        // Only hides the buttons; the actions and their enabled state are untouched, as in
        // setReorderRowsEnabled.
        insertRowButton.setVisible( enable );
        removeRowButton.setVisible( enable );
    }
    
    /**
     * Sets if row re-ordering should be enabled by UI.
     * 
     * @param enable {@code true} to enable these options in UI.
     */
    public void setReorderRowsEnabled( boolean enable )
    {
        moveRowDownButton.setVisible( enable );
        moveRowUpButton.setVisible( enable );
    }
    
    
    /**
     * Keeps the stored solution in step with what is displayed, unlike a bare applySolution call.
     */
    void setDataSourceSolution( DataSourceSolution dataSourceSolution )
    {
        this.dataSourceSolution = dataSourceSolution;
        applySolution( dataSourceSolution );
    }
    
    /**
     * Records the solution in the parameter's map under its requirement, or records null under the
     * parameter's own requirement when unlinking, then switches the table's editability and the
     * label. For example, a parameter named Limits with a solution whose text is S shows "Limits
     * (S)" with excelIcon.
     */
    void applySolution( DataSourceSolution solution )
    {
        DataSourceRequirementSolutionMap dataSourceMap = parameter.getDataSourceRequirementSolutionMap();
        
        if( solution != null )
        {
            if( dataSourceMap != null )
            {
                dataSourceMap.put( solution.getDataSourceRequirement(), solution );
            }
            
            // A linked table is read-only, so the refreshed insert, remove and move actions all
            // become disabled.
            table.setEditable( false );
            
            insertRowAction.updateEnabledState();
            removeRowAction.updateEnabledState();
            moveRowDownAction.updateEnabledState();
            moveRowUpAction.updateEnabledState();
            
            nameLabel.setText( parameter.getName() + " (" + solution + ')' );
            nameLabel.setIcon( excelIcon );
        }
        else
        {
            DataSourceRequirement requirement = parameter.getDataSourceRequirement();
            if( dataSourceMap != null && requirement != null )
            {
                dataSourceMap.put( requirement, null );
            }
            
            // The row actions are not refreshed on this branch; the constructor and cancel call
            // setEnabled afterwards, which refreshes them.
            table.setEditable( true );
            
            nameLabel.setText( parameter.getName() );
            nameLabel.setIcon( null );
        }
        // The update and remove actions only apply to an existing link, so they follow whether a
        // solution is given; setEnabled also factors in the panel's enabled state.
        if( updateSourceAction != null )
        {
            updateSourceAction.setEnabled( solution != null );
        }
        if( removeSourceAction != null )
        {
            removeSourceAction.setEnabled( solution != null );
        }
    }
    
    @Override
    public void setEnabled( boolean enabled )
    {
        // Besides the base panel, the label, the table and each existing data-source action follow
        // the flag; update and remove also need a stored solution, and the row actions recompute
        // from the table's new enabled state.
        super.setEnabled( enabled );
        
        nameLabel.setEnabled( enabled );
        table.setEnabled( enabled );
        
        if( runWizardAction != null )
        {
            runWizardAction.setEnabled( enabled );
        }
        
        boolean hasSource = dataSourceSolution != null;
        if( updateSourceAction != null )
        {
            updateSourceAction.setEnabled( enabled && hasSource );
        }
        if( removeSourceAction != null )
        {
            removeSourceAction.setEnabled( enabled && hasSource );
        }
        
        updateRowActions();
    }
    
    private void updateRowActions()
    {
        insertRowAction.updateEnabledState();
        removeRowAction.updateEnabledState();
        moveRowDownAction.updateEnabledState();
        moveRowUpAction.updateEnabledState();
    }
    
    @Override
    public void cancel()
    {
        // Restores the base panel state, reapplies the stored solution, re-enables everything and
        // repaints the table, then records a fresh copy of the parameter's value through
        // setOriginalValue.
        super.cancel();
        applySolution( dataSourceSolution );
        setEnabled( true );
        table.updateUI();
        
        TableParameter parameter = getParameter();
        setOriginalValue( parameter.cloneValue() );
    }
    
    @Override
    public Component[] getComponents()
    {
        // Only the value component is reported; the name already sits inside layoutPanel because
        // the separate name component is hidden.
        return new Component[] { getValueComponent() };
    }
    
    @Override
    public int getLayoutFillPolicy()
    {
        // Lets the panel fill both directions so the table can grow with the space it is given.
        return GridBagConstraints.BOTH;
    }
    
    @Override
    protected Component createValueComponent()
    {
        return layoutPanel;
    }
    
    /**
     * Has no body: the table works directly on the model obtained from the parameter in the
     * constructor.
     */
    @Override
    protected void updateValue( Object value )
    {
    }
    
    @Override
    public void plugInChanged( PluginStateChangedEvent event )
    {
        if( event instanceof ExternalDataPluginStateChangedEvent )
        {
            DataSourceRequirementSolutionMap dataSourceMap = parameter.getDataSourceRequirementSolutionMap();
            ExternalDataPluginStateChangedEvent eventExternal = (ExternalDataPluginStateChangedEvent) event;
            // Only external-data events about this parameter's own map are handled; events for
            // other maps are ignored.
            if( eventExternal.getRequirementSolutionMap() == dataSourceMap )
            {
                // A panel that the parameter has replaced with another is discarded: it and its
                // actions leave the map instead of handling the event.
                if( parameter.settingPanel != this )
                {
                    dataSourceMap.removePluginListener( this );
                    dataSourceMap.removePluginListener( runWizardAction );
                    dataSourceMap.removePluginListener( updateSourceAction );
                    dataSourceMap.removePluginListener( removeSourceAction );
                    return;
                }
                // Walks up nested ConstraintModel parents to the outermost one, which is marked as
                // having modified parameters; if the rule's model is null, nothing further
                // happens.
                Constraint rule = (Constraint) getParameter().getRule();
                ConstraintModel constraintModel = (ConstraintModel) rule.getModel();
                while( constraintModel != null && constraintModel.getModel() instanceof ConstraintModel )
                {
                    constraintModel = (ConstraintModel) constraintModel.getModel();
                }
                // The solution is read from the map's current selection, not from the event.
                DataSourceSolution solution = dataSourceMap.getSelectedDataSourceSolution();
                if( constraintModel != null )
                {
                    constraintModel.setParametersModified( true );
                    // Created and updated events are handled alike: the selected solution is set
                    // on the parameter, converted by the rule into the parameter's data, and a
                    // change is reported; a null selection changes nothing. Removal clears the
                    // link and re-enables the panel. Any other event type changes nothing beyond
                    // the modified flag.
                    switch( eventExternal.getEventType() )
                    {
                        case DATA_SOURCE_SOLUTION_CREATED:
                            if( solution != null )
                            {
                                parameter.setDataSourceSolution( solution );
                                rule.convertDataSourceSolution( solution, parameter );
                                notifyParameterChange();
                            }
                            break;
                        case DATA_SOURCE_SOLUTION_UPDATED:
                            if( solution != null )
                            {
                                parameter.setDataSourceSolution( solution );
                                rule.convertDataSourceSolution( solution, parameter );
                                notifyParameterChange();
                            }
                            break;
                        case DATA_SOURCE_SOLUTION_REMOVED:
                            parameter.setDataSourceSolution( null );
                            setEnabled( true );
                            notifyParameterChange();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Table with its own editable flag: when the flag is false, editCellAt refuses to start any
     * cell edit, and the row actions read the flag to disable themselves.
     */
    private class TableParameterTable extends SafTable
    {
        private static final long serialVersionUID = 1L;
        
        private boolean editable = true;
        
        TableParameterTable( TableModel model )
        {
            super( model );
            
            DefaultTableCellRenderer rendererKind = new DefaultTableCellRenderer()
            {
                private static final long serialVersionUID = 1L;
                
                @Override
                public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
                {
                    // Suppress the focus border when the table has a single column.
                    if( hasFocus && table.getColumnCount() == 1 )
                    {
                        hasFocus = false;
                    }
                    
                    // Mirrors the table's enabled state so that cells look disabled along with the
                    // table.
                    setEnabled( table.isEnabled() );
                    
                    return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                }
            };
            // Object[] cells use the list-style renderer; all other cells use the renderer above.
            setDefaultRenderer( Object.class, rendererKind );
            setDefaultRenderer( Object[].class, ArrayTableCellRenderer.INSTANCE );
            
            // Asks for 100 pixels of width per column and 80 of height; a three-column model asks
            // for 300 by 80.
            setPreferredScrollableViewportSize( new Dimension( model.getColumnCount() * 100, 80 ) );
            
            new ExcelAdapter( this, ! Session.isViewer(), false );
        }
        
        @Override
        protected JTableHeader createDefaultTableHeader()
        {
            return new JTableHeader( columnModel )
            {
                private static final long serialVersionUID = 1L;
                
                @Override
                public String getToolTipText( MouseEvent e )
                {
                    String result = null;
                    if( columnToolTips != null )
                    {
                        Point p = e.getPoint();
                        // Maps the mouse position to a view column and then to its model index, so
                        // a dragged column keeps its tooltip; a column shown first but holding
                        // model column 2 shows columnToolTips[2]. Outside any column, or beyond
                        // the array, no tooltip is shown.
                        int index = columnModel.getColumnIndexAtX( p.x );
                        if( index >= 0 && index < columnModel.getColumnCount() )
                        {
                            int realIndex = columnModel.getColumn( index ).getModelIndex();
                            if( realIndex < columnToolTips.length )
                            {
                                result = columnToolTips[ realIndex ];
                            }
                        }
                    }
                    return result;
                }
            };
        }
        
        @Override
        public boolean editCellAt( int row, int column, EventObject e )
        {
            // When the flag is false, no editor is started and false is returned.
            if( editable )
            {
                return super.editCellAt( row, column, e );
            }
            return false;
        }
        
        @Override
        public void setEditable( boolean editable )
        {
            this.editable = editable;
        }
        
        @Override
        public boolean isEditable()
        {
            return editable;
        }
        
        @Override
        public void setEnabled( boolean enabled )
        {
            // The header's default renderer and every default renderer that is a Component are
            // switched with the table, so the header and cells grey out together.
            super.setEnabled( enabled );
            if( getTableHeader() != null )
            {
                ( (Component) getTableHeader().getDefaultRenderer() ).setEnabled( enabled );
            }
            setRenderersEnabled( enabled );
        }
        
        private void setRenderersEnabled( boolean enable )
        {
            // defaultRenderersByColumnClass is the JTable's map of class-based renderers,
            // including the two set in the constructor; renderers set on individual columns are
            // not reached.
            for( Object renderer : defaultRenderersByColumnClass.values() )
            {
                if( renderer instanceof Component )
                {
                    ( (Component) renderer ).setEnabled( enable );
                }
            }
        }
    }
    
    /**
     * Each subclass computes its enabled state from the table's editable flag and enabled state,
     * plus whatever selection or row count it needs.
     */
    private abstract class RowAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        
        private RowAction( String name, String description, String iconName, ResourceBundle bundle, int iconSize )
        {
            super( name, description, iconName, bundle, 1 );
        }
        
        protected abstract void updateEnabledState();
    }
    
    private final class InsertRowAction extends RowAction
    {
        private static final long serialVersionUID = 1L;
        
        private InsertRowAction()
        {
            super( "INSERT_ROW.NAME", "INSERT_ROW.DESCRIPTION", "INSERT_ROW.SMALL_ICON", SaeRes.getRes(),
                    1 );
        }
        
        @Override
        public void performAction( ActionEvent e )
        {
            addRow();
            // The row count has changed, so all row actions are refreshed; for example, remove
            // becomes available after the first insert into an empty editable table.
            updateRowActions();
        }
        
        @Override
        protected void updateEnabledState()
        {
            // Insertion needs no selection, because addRow appends when nothing is selected.
            setEnabled( table.editable && table.isEnabled() );
        }
    }
    
    private final class RemoveRowAction extends RowAction
    {
        private static final long serialVersionUID = 1L;
        
        private RemoveRowAction()
        {
            super( "REMOVE_ROW.NAME", "REMOVE_ROW.DESCRIPTION", "REMOVE_ROW.SMALL_ICON", SaeRes.getRes(),
                    1 );
        }
        
        @Override
        public void performAction( ActionEvent e )
        {
            removeRow();
            updateRowActions();
        }
        
        @Override
        protected void updateEnabledState()
        {
            // Also needs at least one row, because removeRow removes the last row when nothing is
            // selected.
            setEnabled( table.editable && table.isEnabled() && table.getRowCount() > 0 );
        }
    }
    
    private final class MoveRowUpAction extends RowAction
    {
        private static final long serialVersionUID = 1L;
        
        private MoveRowUpAction()
        {
            super( "MOVE_ROW_UP.NAME", "MOVE_ROW_UP.DESCRIPTION", "MOVE_ROW_UP.SMALL_ICON", SaeRes.getRes(),
                    1 );
        }
        
        @Override
        public void performAction( ActionEvent e )
        {
            moveSelectedRows( -1 );
            updateRowActions();
        }
        
        @Override
        protected void updateEnabledState()
        {
            // getSelectedRows is ascending, so index 0 is the topmost row; rows {0, 2} disable the
            // action because row 0 cannot move up, matching the check in moveSelectedRows.
            int[] selections = table.getSelectedRows();
            boolean enabled = table.editable && table.isEnabled() && selections.length > 0;
            if( enabled )
            {
                enabled = selections[ 0 ] > 0;
            }
            setEnabled( enabled );
        }
    }
    
    private final class MoveRowDownAction extends RowAction
    {
        private static final long serialVersionUID = 1L;
        
        private MoveRowDownAction()
        {
            super( "MOVE_ROW_DOWN.NAME", "MOVE_ROW_DOWN.DESCRIPTION", "MOVE_ROW_DOWN.SMALL_ICON", SaeRes.getRes(),
                    1 );
        }
        
        @Override
        public void performAction( ActionEvent e )
        {
            moveSelectedRows( 1 );
            updateRowActions();
        }
        
        @Override
        protected void updateEnabledState()
        {
            int[] selections = table.getSelectedRows();
            boolean enabled = table.editable && table.isEnabled() && selections.length > 0;
            if( enabled )
            {
                int lastRow = selections[ selections.length - 1 ];
                // Rows {1, 4} in a five-row table disable the action because 4 is the last index;
                // moveSelectedRows applies the same bound.
                enabled = lastRow >= 0 && lastRow < table.getRowCount() - 1;
            }
            setEnabled( enabled );
        }
    }
    
    /**
     * Shows an Object[] cell as list text, so an array holding 1 and 2 appears as [1, 2]; other
     * values render as usual.
     */
    private static final class ArrayTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;
        /**
         * A single shared instance is registered for Object[] in every TableParameterTable.
         */
        private static final ArrayTableCellRenderer INSTANCE = new ArrayTableCellRenderer();
        
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column )
        {
            if( value instanceof Object[] )
            {
                value = Arrays.asList( (Object[]) value ).toString();
            }
            
            return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        }
    }
}
