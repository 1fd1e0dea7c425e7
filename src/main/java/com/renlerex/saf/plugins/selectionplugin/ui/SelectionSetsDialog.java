/*
 * Lets the user review the plugin's selection sets, optionally including a new set built from the
 * current selection, and rename or delete them before committing. A table model keeps each set
 * object in a hidden first data column, shows name and size, and records removed rows. Every model
 * change re-checks the names, so OK stays disabled while any name is empty or repeated, and a red
 * border marks those cells. Rename and delete only edit the model; okPressed then applies renames,
 * removals and the new set to SelectionPlugin, in that order.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.decorator.BorderHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Selection Sets Dialog.
 * 
 */
@ExtensionInterface
public class SelectionSetsDialog extends OkCancelDialog
	implements ListSelectionListener, TableModelListener
{
	private final static long serialVersionUID = 1L;

	/**
	 * Set built from the selection passed in, or null when none or an empty one was given; it
	 * becomes the first table row and is handed to the plugin on OK only if its row was not
	 * deleted.
	 */
	private final SelectionSet<IComponent> newSelectionSet;

	private final SelectionSetTableModel tableModel;
	private final SafTable selectionSetTable;

	private final JButton deleteSelectionButton;
	private final DeleteSelectionSetAction deleteSelectionSetAction = new DeleteSelectionSetAction();

	private final JButton renameSelectionButton;
	private final RenameSelectionSetAction renameSelectionSetAction = new RenameSelectionSetAction();

	/**
	 * Shared header labels, filled from the plugin resources by the first dialog constructed and
	 * reused by every later one; their count of two sets the table model's visible column count.
	 */
	private static final Vector<String> columnNames = new Vector<String>();

	public
		SelectionSetsDialog( Frame theFrame )
	{
		this( theFrame, false, null );
	}

	public
		SelectionSetsDialog( Frame theFrame, boolean isNew, Collection<IComponent> iSelection )
	{
		super( theFrame, SelectionPlugin.getInstance().getResources().getString(
			isNew ? "SelectionSetsDialog.New.Title" : "SelectionSetsDialog.Title" ) );

		newSelectionSet = iSelection == null || iSelection.isEmpty() ? null
			: new SelectionSet<IComponent>( iSelection );

		if ( columnNames.isEmpty() )
		{
			ResourceBundle resources = SelectionPlugin.getInstance().getResources();
			columnNames.add( resources.getString( "SelectionSetsDialog.Table.SelectionSetColumn.Name" ) );
			columnNames.add( resources.getString( "SelectionSetsDialog.Table.SizeColumn.Name" ) );
		}

		tableModel = createTableModel();

		selectionSetTable = new SelectionSetTable( tableModel );

		BorderHighlighter highlighter = new BorderHighlighter(
			new DuplicateRowHighlightPredicate(), BorderFactory.createLineBorder( Color.RED ) );

		selectionSetTable.addHighlighter( highlighter );
		// Every model change, including a committed name edit or a removed row, re-evaluates
		// whether OK may be pressed.
		selectionSetTable.getModel().addTableModelListener( this );
		selectionSetTable.getSelectionModel().addListSelectionListener( this );

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setIcon( Icons.getIcon( "/icons/toolbar/selection_set16x16.png" ) );
		// Name cells (column class String) get the selection-set icon; size cells keep the default
		// Integer renderer.
		selectionSetTable.setDefaultRenderer( String.class, renderer );

		selectionSetTable.addKeyListener( new KeyAdapter()
		{
			public void
				keyPressed( KeyEvent e )
			{
				if ( e.getKeyCode() == KeyEvent.VK_DELETE )
				{
					// The Delete key goes through the same action as the delete button, passing no
					// event.
					deleteSelectionSetAction.actionPerformed( null );
				}
			}
		} );

		deleteSelectionButton = new JButton( deleteSelectionSetAction );
		renameSelectionButton = new JButton( renameSelectionSetAction );

		// The table and both buttons already exist here, since getCustomComponent lays them out.
		initialize();

		if ( isNew )
		{
			// Starts editing the name in row 0, which holds the new set when a non-empty selection
			// was passed and otherwise the first existing set; through SelectionSetTable this also
			// disables OK while the edit is open.
			selectionSetTable.editCellAt( 0, 0 );
		}
	}

	@Override
	protected JComponent
		getCustomComponent()
	{
		JPanel mainPanel = new JPanel( new GridBagLayout() );

		// The scroll pane spans two grid rows and takes all spare space; the buttons then sit in
		// column 1, one per row, with no extra weight and a left gap.
		GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 2, 1.0, 1.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 );

		mainPanel.add( Ui.createScrollPane( selectionSetTable, 6 ), c );

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.gridheight = 1;
		c.insets = new Insets( 0, 5, 0, 0 );

		mainPanel.add( deleteSelectionButton, c );

		++c.gridy;
		c.insets = new Insets( 5, 5, 5, 0 );

		mainPanel.add( renameSelectionButton, c );

		return mainPanel;
	}

	@Override
	protected void
		okPressed()
	{
		SelectionPlugin plugin = SelectionPlugin.getInstance();

		// Renames cover only rows still in the table, so deleted sets are not renamed; removals
		// follow, and the new set is added and made active last.
		tableModel.applyRenames( plugin );

		for ( SelectionSet theSelectionSet : tableModel.deleteSelectionSets )
		{
			plugin.removeSelectionSet( theSelectionSet );
		}

		// If new selection was not deleted, add it to the plugin
		if ( newSelectionSet != null && !( tableModel.deleteSelectionSets.contains( newSelectionSet ) ) )
		{
			plugin.addSelectionSet( newSelectionSet );
			plugin.setActiveSelectionSet( newSelectionSet );
		}

		super.okPressed();
	}

	// ***** ***** Listeners

	@Override
	public void
		tableChanged( TableModelEvent theEvent )
	{
		// getDuplicateRows also flags empty or null names, so OK is disabled for those as well as
		// for repeated names.
		boolean isOk = tableModel.getDuplicateRows().isEmpty();

		getOkButton().setEnabled( isOk );
	}

	@Override
	public void
		valueChanged( ListSelectionEvent theEvent )
	{
		// Intermediate events during a selection drag are ignored; both actions need at least one
		// selected row.
		if ( !theEvent.getValueIsAdjusting() )
		{
			boolean isRowSelected = selectionSetTable.getSelectedRow() >= 0;

			deleteSelectionSetAction.setEnabled( isRowSelected );
			renameSelectionSetAction.setEnabled( isRowSelected );
		}
	}

	// ***** ***** Private methods

	private SelectionSetTableModel
		createTableModel()
	{
		SelectionPlugin plugin = SelectionPlugin.getInstance();
		SelectionSet[] selectionSets = plugin.getSelectionSets();
		return new SelectionSetTableModel( newSelectionSet, selectionSets );
	}

	// ********** ********** Table model

	private static class SelectionSetTableModel extends DefaultTableModel
	{
		private final static long serialVersionUID = 1L;
		/**
		 * Sets whose rows were removed, kept until okPressed removes them from the plugin.
		 */
		private ArrayList<SelectionSet<IComponent>> deleteSelectionSets = new ArrayList<SelectionSet<IComponent>>();

		@SuppressWarnings( "unchecked" )
		private
			SelectionSetTableModel( SelectionSet<IComponent> newSelectionSet,
				SelectionSet<IComponent>[] selectionSets )
		{
			// Each data row is [SelectionSet, name, size]; with only two column names, just name
			// and size are visible, and getValueAt shifts every index by one to skip the set
			// object.
			super( new Vector<Vector<Object>>(), columnNames );
			Vector rows = getDataVector();

			if ( newSelectionSet != null )
			{
				Vector<Object> row = new Vector<Object>( 2 );
				row.add( newSelectionSet );
				row.add( newSelectionSet.getName() );
				row.add( new Integer( newSelectionSet.size() ) );
				rows.add( row );
			}

			for ( SelectionSet selectionSet : selectionSets )
			{
				Vector<Object> row = new Vector<Object>( 2 );
				row.add( selectionSet );
				row.add( selectionSet.getName() );
				row.add( new Integer( selectionSet.size() ) );
				rows.add( row );
			}
		}

		@Override
		public boolean
			isCellEditable( int theRow, int column )
		{
			// Only the name, visible column 0, can be edited.
			return column == 0;
		}

		/**
		 * set name
		 */
		@Override
		public void
			setValueAt( Object value, int row, int column )
		{
			// The write lands in data column 1, the name; other columns and non-String values are
			// dropped. super.setValueAt fires a cell update, which drives tableChanged.
			if ( column == 0 && value instanceof String )
			{
				super.setValueAt( value, row, column + 1 );
			}
		}

		/**
		 * keep deleted selection sets for later deletion
		 */
		@SuppressWarnings( "unchecked" )
		@Override
		public void
			removeRow( int row )
		{
			// Reads unshifted data column 0, the SelectionSet object itself, before the row
			// disappears.
			SelectionSet selSet = (SelectionSet)super.getValueAt( row, 0 );
			deleteSelectionSets.add( selSet );
			super.removeRow( row );
		}

		/**
		 * skips the hidden selection set column
		 */
		@Override
		public Object
			getValueAt( int row, int column )
		{
			return super.getValueAt( row, column + 1 );
		}

		/**
		 * name column is String, size column is Integer
		 */
		@Override
		public Class<?>
			getColumnClass( int columnIndex )
		{
			return ( columnIndex == 0 ? String.class : Integer.class );
		}

		private List<Integer>
			getDuplicateRows()
		{
			// Two passes: the first collects each name seen a second time, the second flags every
			// row carrying such a name or a null or empty one. Example: names A, B, A, "" give
			// duplicate names [A] and flagged rows 0, 2 and 3.
			int rowCount = getRowCount();
			HashSet<String> existingNames = new HashSet<String>( rowCount );
			ArrayList<String> duplicateNames = new ArrayList<String>( rowCount );

			for ( int i = 0; i < rowCount; ++i )
			{
				String name = (String)getValueAt( i, 0 );
				if ( existingNames.add( name ) == false )
				{
					duplicateNames.add( name );
				}
			}

			ArrayList<Integer> duplicateRows = new ArrayList<Integer>();

			for ( int i = 0; i < rowCount; ++i )
			{
				String name = (String)getValueAt( i, 0 );
				if ( name == null || duplicateNames.contains( name ) || name.length() == 0 )
				{
					duplicateRows.add( new Integer( i ) );
				}
			}

			return duplicateRows;
		}

		private void
			applyRenames( SelectionPlugin plugin )
		{
			for ( int i = 0; i < getRowCount(); ++i )
			{
				// super.getValueAt reads raw columns 0 (the set) and 1 (its current name),
				// bypassing the shift; renameSelectionSet is called for every row, whether or not
				// its name changed.
				plugin.renameSelectionSet( (SelectionSet)super.getValueAt( i, 0 ),
					(String)super.getValueAt( i, 1 ) );
			}
		}
	}

	private final class SelectionSetTable extends SafTable
	{
		private final static long serialVersionUID = 1L;

		private
			SelectionSetTable( TableModel theModel )
		{
			super( theModel );
			int numberWidth = 200;
			getColumn( 0 ).setPreferredWidth( numberWidth );
		}

		@Override
		public boolean
			editCellAt( int row, int column, EventObject e )
		{
			// Disabling OK once editing starts keeps an uncommitted name from being accepted;
			// tableChanged enables it again when the edit is stored and no name is empty or
			// repeated.
			boolean editingStarted = super.editCellAt( row, column, e );
			if ( editingStarted )
			{
				getOkButton().setEnabled( false );
			}
			return editingStarted;
		}
	}

	private class DuplicateRowHighlightPredicate implements HighlightPredicate
	{
		@Override
		public boolean
			isHighlighted( Component component, ComponentAdapter theAdapter )
		{
			// Recomputed for every cell painted; only name cells of flagged rows get the red
			// border.
			List<Integer> duplicateRows = tableModel.getDuplicateRows();
			return theAdapter.column == 0
				&& duplicateRows.contains( new Integer( theAdapter.row ) );
		}
	}

	private final class RenameSelectionSetAction extends AbstractSafAction
	{
		private final static long serialVersionUID = 1L;

		RenameSelectionSetAction()
		{
			super( "SelectionSetsDialog.RenameSelectionSetAction",
				SelectionPlugin.getInstance().getResources(), 1 );
		}

		@Override
		public void
			performAction( ActionEvent e )
		{
			int index = selectionSetTable.getSelectedRow();
			if ( index >= 0 )
			{
				String selectionSetName = (String)tableModel.getValueAt( index, 0 );

				// Collects every row's name to hand to SelectionSetNameDialog; the selected row's
				// own name is taken out below, which removes only its first occurrence.
				ArrayList<String> selSetNames = new ArrayList<String>( tableModel.getRowCount() );

				for ( int rowNmbr = 0; rowNmbr < tableModel.getRowCount(); ++rowNmbr )
				{
					selSetNames.add( (String)tableModel.getValueAt( rowNmbr, 0 ) );
				}

				// Remove the old name from the list, so that we will allow
				// rename back to it
				selSetNames.remove( selectionSetName );

				String dlgTitle = SelectionPlugin.getInstance().getString(
					"SelectionSetsDialog.RenameSelectionSetAction.RenameDialog.Title" );

				SelectionSetNameDialog dlg = new SelectionSetNameDialog( selectionSetName,
					dlgTitle, selSetNames );
				Ui.centerInContainer( dlg, SelectionSetsDialog.this );
				dlg.setVisible( true );

				if ( dlg.getButton() == OkCancelDialog.OK )
				{
					// Goes through the model's setValueAt, so the name lands in data column 1 and
					// tableChanged re-checks the names.
					tableModel.setValueAt( dlg.getSelectionSetName(), index, 0 );
				}
			}
		}
	}

	private final class DeleteSelectionSetAction extends AbstractSafAction
	{
		private final static long serialVersionUID = 1L;

		private
			DeleteSelectionSetAction()
		{
			super( "SelectionSetsDialog.DeleteSelectionSetAction",
				SelectionPlugin.getInstance().getResources(), 1 );
		}

		@Override
		public void
			performAction( ActionEvent theEvent )
		{
			if ( isEnoughModules() )
			{
				int[] indices = selectionSetTable.getSelectedRows();

				// Removes from the highest selected index down, so earlier removals do not shift
				// rows still to be removed; for a selection of [1, 3], row 3 goes first, then row
				// 1.
				for ( int i = indices.length - 1; i >= 0; i-- )
				{
					tableModel.removeRow( indices[i] );
				}
			}
		}
	}

}
