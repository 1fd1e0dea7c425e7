/*
 * Provides the settings UI for a list of info-popup rows, each pairing a filter file with a
 * property reference and a short display name, all stored as XML in a StringSetting. getSettingUI
 * builds an InfoPanel for the string setting, and its InfoTable is backed by InfoPopUpTableModel,
 * which parses that XML into rows. The filter column changes on a double-click, which opens a file
 * chooser and then swaps the property for one valid for the entity class read from that filter.
 * The property column is edited through a combo box whose items are rebuilt from the same class
 * each time editing starts. commit turns the rows back into XML, stores the compact form in the
 * setting and writes a pretty-printed copy to a file in the settings folder.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.core.ui.ModifiableTableModel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@ExtensionInterface
public final class InfoPopupSettingPanel extends SettingsPanel
{

	private static final long serialVersionUID = 1L;

	public InfoPopupSettingPanel( SettingGroup group, ResourceBundle bundle, String prefix, String fileName )
	{
		super( group, bundle, prefix );
		// Relies on infoPanel already being assigned by getSettingUI while the superclass
		// constructor ran; the field has no initializer, so Java does not overwrite that value
		// after super returns.
		infoPanel.setFileName( fileName );
	}

	@Override
	protected SettingsPanel.SettingUI getSettingUI( final Setting setting, final String resourceKeySubString )
	{
		// Every StringSetting in the group gets a new InfoPanel, and the field keeps only the last
		// one created.
		if( setting instanceof StringSetting )
		{
			final StringSetting ss = (StringSetting) setting;
			infoPanel = new InfoPanel( ss );
			return infoPanel;
		}
		return super.getSettingUI( setting, resourceKeySubString );
	}

	/**
	 * Declared without an initializer on purpose: an explicit "= null" would run after the
	 * superclass constructor and wipe the panel set in getSettingUI.
	 */
	private InfoPanel infoPanel;

	/**
	 * File filter.
	 */
	private static final FileTypeFilter fileFilter = new FileTypeFilter( "filter" );

	/**
	 * If file is found, tries to decode target entity class from the filter.
	 * @param file
	 * @return The only class that the passed filter is set to include.
	 *         {@link Entity} if the class cannot be determined.
	 */
	private static Class<? extends Entity> readEntityClass( final File file )
	{
		// Falls back to Entity when the file is null or missing, fails to read, or names zero or
		// several included classes.
		Class<? extends Entity> retval = Entity.class;
		if( file != null && file.exists() )
		{
			ObjectInputStream dataIn = null;
			FileInputStream fileIn = null;
			try
			{
				fileIn = new FileInputStream( file );
				dataIn = new ObjectInputStream( fileIn );

				final List<Class<? extends Entity>> classes = new ArrayList<>();
				// The file must hold one serialized Vector of ClassAndPropertyFilter objects; any
				// other content ends in the catch block below.
				for( final Object obj : (Vector<?>) dataIn.readObject() )
				{
					final ClassAndPropertyFilter f = (ClassAndPropertyFilter) obj;
					if( f.getFilterState() == ClassAndPropertyFilter.FilterState.include )
					{
						final Class<? extends Entity> clazz = f.getClazz();
						// Only distinct, non-null classes from include filters count. For example,
						// include A, exclude B, include A again gives [A] and returns A.
						if( clazz != null && !classes.contains( clazz ) )
						{
							classes.add( clazz );
							// A second distinct class already rules out a single answer, so
							// reading stops early; include A then include C returns Entity.
							if( classes.size() > 1 )
							{
								break;
							}
						}
					}
				}
				if( classes.size() == 1 )
				{
					retval = classes.get( 0 );
				}
			}
			catch( final Exception x )
			{
				x.printStackTrace();
			}
			finally
			{
				try
				{
					// Closing the ObjectInputStream also closes the FileInputStream it wraps, so
					// the file stream is closed directly only when the object stream was never
					// built.
					if( dataIn != null )
					{
						dataIn.close();
					}
					else if( fileIn != null )
					{
						fileIn.close();
					}
				}
				catch( final IOException x )
				{
					x.printStackTrace();
				}
			}
		}

		return retval;
	}

	/**
	 * Columns are 0 for the filter (a File, or the string "*" meaning no filter), 1 for the
	 * PropertyReference and 2 for the display name.
	 */
	private static final class InfoPopUpTableModel extends DefaultTableModel implements ModifiableTableModel
	{
		private static final long serialVersionUID = 1L;

		private InfoPopUpTableModel( final StringSetting setting )
		{
			super( 0, 3 );

			// Rows come from the XML held in the setting's value, one per InfoPopupData entry,
			// with its columns in the same order as getColumnClass.
			final ArrayList<InfoPopupData> data = InfoPopupData.readFromXml( setting.getValue() );
			for( final InfoPopupData datum : data )
			{
				Vector<Object> row = new Vector<>( 3 );
				row.add( datum.getFilterFile() );
				row.add( datum.getPropertyReference() );
				row.add( datum.getDisplayName() );
				addRow( row );
			}

			// There should at least be something...
			if( data.isEmpty() )
			{
				// An empty or unreadable list yields two unfiltered rows: identification by TYPE
				// (the same as createDefaultRow) and identification by NAME.
				addRow( createDefaultRow() );

				Vector<Object> row = new Vector<>( 3 );
				row.add( "*" );
				IdentificationPropertyReference id = new IdentificationPropertyReference( IdentificationType.NAME );
				row.add( id );
				row.add( id.toString() );
				addRow( row );
			}

		}

		/**
		 * Redirects to insertRow, so a row is placed at the given index instead of being appended.
		 */
		@Override
		public void addRow( int row, Vector<Object> data )
		{
			insertRow( row, data );
		}

		/**
		 * This is rather ineffective method, because everything is copied.
		 *
		 * @param row
		 * @return copy of the data vector that holds values at the given row.
		 */
		private Vector<Object> getRowCopy( final int row )
		{
			// Returns a shallow copy, so the new row shares the File and PropertyReference objects
			// of the original; an index out of range returns null.
			if( row >= 0 && row < super.dataVector.size() )
			{
				final Vector<?> retval = (Vector<?>) super.dataVector.get( row );
				return new Vector<>( retval );
			}
			return null;
		}

		/**
		 * The default data row.
		 */
		private Vector<Object> createDefaultRow()
		{
			// Also used by InfoTable.getDataRow when no row is selected.
			Vector<Object> row = new Vector<>( 3 );
			row.add( "*" );
			IdentificationPropertyReference id = new IdentificationPropertyReference( IdentificationType.TYPE );
			row.add( id );
			row.add( id.toString() );
			return row;
		}

		@Override
		public String getColumnName( final int index )
		{
			if( index == 0 )
			{
				return Java3dPlugin.getInstance().getString( "Settings.InfoPopUpTableModel-Column1.NAME" );
			}
			if( index == 1 )
			{
				return Java3dPlugin.getInstance().getString( "Settings.InfoPopUpTableModel-Column2.NAME" );
			}
			if( index == 2 )
			{
				return Java3dPlugin.getInstance().getString( "Settings.InfoPopUpTableModel-Column3.NAME" );
			}
			// Should not happen.
			return null;
		}

		/**
		 * Moves specified rows with the given offset.
		 *
		 * @param rows
		 * @param offset
		 */
		@Override
		public void moveRows( final int[] rows, final int offset )
		{
			for( final int row : rows )
			{
				// Each row moves on its own by the same offset; for example rows {2} with offset
				// -1 move row 2 to index 1.
				moveRow( row, row, row + offset );
			}
		}

		// Display names are cut to at most 10 characters
		@Override
		public Object getValueAt( final int row, final int column )
		{
			Object value = super.getValueAt( row, column );
			// The limit is applied on read, so a longer name parsed from XML shows cut;
			// "Description" (11 characters) becomes "Descriptio".
			if( column == 2 )
			{
				if( value != null && ( (String) value ).length() > 10 )
				{
					value = ( (String) value ).substring( 0, 10 );
				}
			}
			return value;
		}

		@Override
		public void setValueAt( Object aValue, int row, int column )
		{
			// Picking a new property also overwrites the display name with that property's text,
			// cut to 10 characters, before the reference itself is stored.
			if( column == 1 && ( aValue instanceof PropertyReference ) )
			{
				String displayName = aValue.toString();
				if( displayName.length() > 10 )
				{
					displayName = displayName.substring( 0, 10 );
				}
				super.setValueAt( displayName, row, 2 );
			}
			super.setValueAt( aValue, row, column );
		}

		@Override
		public Class<?> getColumnClass( final int column )
		{
			if( column == 0 )
			{
				return File.class;
			}
			else if( column == 1 )
			{
				return PropertyReference.class;
			}
			else if( column == 2 ) // property name that will be displayed in infoPopup
			{
				return String.class;
			}
			return null;
		}

		@Override
		public boolean isCellEditable( final int row, final int column )
		{
			// The filter column is never edited in place; InfoTable.mouseClicked sets it through a
			// file chooser.
			return column == 1 || column == 2;
		}

	}

	/**
	 * Rebuilds the combo items every time a property cell starts editing, so the choices match the
	 * entity class of that row's filter.
	 */
	private static final class PropertyComboBoxPanelCellEditor extends ComboBoxPanelCellEditor
	{

		private static final long serialVersionUID = 1L;
		private final PropertyComboBoxPanel propertyComboBoxPanel;

		private PropertyComboBoxPanelCellEditor( final PropertyComboBoxPanel panel )
		{
			super( panel );
			this.propertyComboBoxPanel = panel;
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public Component getTableCellEditorComponent( final JTable table, final Object value,
				final boolean isSelected, final int row, final int column )
		{
			@SuppressWarnings( "rawtypes" )
			final JComboBox combo = (JComboBox) getComponent();
			final Object filterObj = table.getValueAt( row, 0 );
			// A "*" filter is not a File, so readEntityClass gets null and the full Entity
			// property list is offered.
			final File file = ( filterObj instanceof File ) ? (File) filterObj : null;
			final Class<? extends Entity> clazz = readEntityClass( file );
			final PropertyReference[] properties =
				FilteringPlugin.getInstance().getPropertiesForClass( clazz );

			final ArrayList<PropertySetPropertyReference> psetProperties =
				new ArrayList<>();

			// Property-set references were added through the chooser dialog rather than by the
			// class lookup, so they are saved here and added back after the model is cleared.
			@SuppressWarnings( "rawtypes" )
			final DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();

			// don't remove the PropertySetProperties
			for( int i = model.getSize() - 1; i >= 0; i-- )
			{
				if( model.getElementAt( i ) instanceof PropertySetPropertyReference )
				{
					psetProperties.add( (PropertySetPropertyReference) model.getElementAt( i ) );
				}
			}
			model.removeAllElements();
			for( PropertyReference property : properties )
			{
				if( property != null )
				{
					model.addElement( property );
				}
			}

			// add the PropertySetProperties back in
			for( PropertySetPropertyReference property : psetProperties )
			{
				if( property != null )
				{
					model.addElement( property );
				}
			}

			// Selects the cell's current value, or the first item when the cell is empty.
			if( value != null )
			{
				model.setSelectedItem( value );
			}
			else if( model.getSize() > 0 )
			{
				model.setSelectedItem( model.getElementAt( 0 ) );
			}

			// Points the chooser dialog at the same class and current reference, so the dialog
			// opens in the same context as the combo.
			this.propertyComboBoxPanel.updateDialogClass( clazz, (PropertyReference) value );

			return super.getTableCellEditorComponent( table, value, isSelected, row, column );
		}
	}

	/**
	 * Combo box with a chooser dialog; dialogOkPressed merges the chosen reference into the
	 * combo's items and selects it.
	 */
	private static class PropertyComboBoxPanel extends ComboBoxPanel
	{

		private static final long serialVersionUID = 1L;

		public PropertyComboBoxPanel()
		{
			super( false );
		}

		@Override
		protected OkCancelDialog createDialog()
		{
			return new PropertyChooserDialog( Application.getApplication().getFrame() );
		}

		@SuppressWarnings( "unchecked" )
		@Override
		protected void dialogOkPressed()
		{
			PropertyReference newProp =
				( (PropertyChooserDialog) getDialog() ).getPropertyReference();
			if( newProp != null )
			{
				JComboBox jComboBox = getJComboBox();
				boolean add = false;
				// A property-set reference equal to an existing item only updates that item's
				// quantity type instead of adding a duplicate.
				if( newProp instanceof PropertySetPropertyReference )
				{
					add = true;
					for( int i = 0; i < jComboBox.getItemCount(); i++ )
					{
						Object obj = jComboBox.getItemAt( i );
						if( newProp.equals( obj ) )
						{
							( (PropertySetPropertyReference) obj ).setQuantityType(
								( (PropertySetPropertyReference) newProp ).getQuantityType() );
							add = false;
						}
					}
				}
				else if( newProp instanceof IdentificationPropertyReference )
				{
					add = true;
					for( int i = 0; i < jComboBox.getItemCount(); i++ )
					{
						Object obj = jComboBox.getItemAt( i );
						// Identification references match by their text, and an existing instance
						// is reused so the combo never holds two objects for the same
						// identification.
						if( obj != null && newProp.toString().equals( obj.toString() ) )
						{
							add = false;
							if( newProp != obj )
							{
								// prevent having two occurrences of the same
								// PropertyReference
								newProp = (PropertyReference) obj;
								break;
							}
						}
					}
				}
				else if( newProp instanceof ClassificationPropertyReference )
				{
					// Classification references are always added, even when an equal item exists;
					// other reference types are selected but not added.
					add = true;
				}
				if( add )
				{
					jComboBox.addItem( newProp );
				}
				jComboBox.setSelectedItem( newProp );
			}
		}

		private void updateDialogClass(
				final Class<? extends Entity> clazz,
				final PropertyReference reference )
		{
			final PropertyChooserDialog propDialog = (PropertyChooserDialog) getDialog();
			propDialog.setClass( clazz, reference );
		}
	}

	private static final class InfoPanel extends JPanel implements TableSettingsUI
	{

		private static final long serialVersionUID = 1L;

		private final StringSetting setting;
		private final InfoTable table;
		private String fileName = ".";

		private InfoPanel( final StringSetting setting )
		{
			super( new BorderLayout( 0, 5 ) );
			this.setting = setting;
			table = new InfoTable( setting );
			add( table.createPanelWithToolBar( true, true, false, 8 ), BorderLayout.CENTER );
		}

		@Override
		public void commit() // Constructs a new XML document from the UI data and saves it in the file
		{
			// Builds <info> with one <row> per table row that has a property; rows without one are
			// dropped.
			final Document doc = new Document();
			final Element root = new Element( "info" );
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				final PropertyReference property = (PropertyReference) table.getValueAt( row, 1 );
				if( property != null )
				{
					final Element e = new Element( "row" );
					root.addContent( e );

					final Object obj = table.getValueAt( row, 0 );
					// Column 0 holds either "*" (no filter, so no filter attribute) or a File.
					File file = obj instanceof String ? null : (File) obj;
					if( file != null )
					{
						String filePath = file.getAbsolutePath();
						// Files inside the filter folder are stored relative to the user data
						// directory, so the setting keeps working if that directory moves; other
						// files keep their absolute path.
						if( Utils.isAncestorOf( FilteringPlugin.getInstance().getFilterFolder(), file ) )
						{
							filePath = Utils.getRelativePath( file, Application.getUserDataDirectory() );
						}
						e.setAttribute( "filter", normalizePath( filePath ) );
					}

					String displayName = (String) table.getValueAt( row, 2 );
					if( displayName != null && !displayName.isEmpty() )
					{
						e.setAttribute( "displayname", displayName );
					}

					PropertyReferenceSerializer serial = new PropertyReferenceSerializer( property );
					serial.addToXml( e );

				}

			}

			doc.setRootElement( root );

			// The compact, US-ASCII form goes into the setting value, while the file gets the
			// pretty-printed form below.
			Format format = Format.getCompactFormat();
			format.setEncoding( "US-ASCII" );
			final XMLOutputter outputter = new XMLOutputter( format );

			setting.setValue( outputter.outputString( doc ) );

			// The file name comes from setFileName, which the outer constructor calls right after
			// super.
			saveDocument( doc, fileName );
		}

		/**
		 * Saves the XML document in the settings folder
		 */
		private static void saveDocument( final Document doc, final String filename )
		{
			// Any write failure is only printed, so commit still counts as done with the setting
			// value updated.
			final File file = new File( Application.getSettingsFolder(), filename );
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream( file );
				new XMLOutputter( Format.getPrettyFormat() ).output( doc, new BufferedOutputStream( fos ) );
			}
			catch( final Exception x )
			{
				x.printStackTrace();
			}
			finally
			{
				try
				{
					if( fos != null )
					{
						fos.close();
					}
				}
				catch( final IOException x )
				{
					x.printStackTrace();
				}
			}
		}

		// Replaces the backslashes with slashes
		private String normalizePath( final String path )
		{
			// The regex "\\\\" matches one backslash, so "C:\data\a.filter" becomes
			// "C:/data/a.filter" and stored paths read the same on every platform.
			return path.replaceAll( "\\\\", "/" );
		}

		@Override
		public
				void reset()
		{
		}

		@Override
		public void cancel()
		{
			// Drops pending edits by restoring the edit value from the stored value.
			setting.setEditValue( setting.getValue() );
		}

		@Override
		public void setEnabled( final boolean enabled )
		{
			table.setEnabled( enabled );
			super.setEnabled( enabled );
		}

		public void setFileName( final String fileName )
		{
			// A null or empty name becomes ".".
			String fn = ( fileName == null || fileName.isEmpty() ) ? "." : fileName;
			this.fileName = fn;
		}

	}

	/**
	 * Table of info-popup rows: file cells get FileRenderer, property cells get the combo editor,
	 * and double-clicking a filter cell opens a file chooser.
	 */
	private static final class InfoTable extends SafTable implements MouseListener
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The constructor
		 * @param setting
		 */
		private InfoTable( final StringSetting setting )
		{
			super( new InfoPopUpTableModel( setting ) );
			setDefaultRenderer( File.class, new FileRenderer() );
			// getColumnClass maps column 1 to PropertyReference, so this editor handles every
			// property cell.
			setDefaultEditor( PropertyReference.class, new PropertyComboBoxPanelCellEditor( new PropertyComboBoxPanel() ) );
			TableCellEditor tce = getDefaultEditor( String.class );
			setDefaultEditor( String.class, tce );
			addMouseListener( this );
		}

		// Implements the SafTable.getDataRow() method which is used to fill in the table when the new row is added
		@Override
		public Vector<Object> getDataRow()
		{
			// A new row copies the selected row, or is the default TYPE row when nothing is
			// selected.
			final int selectedRow = getSelectedRow();
			final InfoPopUpTableModel model = (InfoPopUpTableModel) getModel();
			if( selectedRow >= 0 && selectedRow < getRowCount() )
			{
				return model.getRowCopy( selectedRow );
			}
			return model.createDefaultRow();
		}

		//Implementing mouseListener interface
		@Override
		public void mouseClicked( final MouseEvent e )
		{
			final int selectedColumn = getSelectedColumn();
			final int selectedRow = getSelectedRow();

			// If the filter cell of a selected row is double clicked, a filter file is chosen ...
			if( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2 &&
				selectedRow >= 0 && selectedColumn == 0 )
			{
				final JFileChooser fileChooser = new JFileChooser( FilteringPlugin.getInstance().getFilterFolder() );
				fileChooser.setDialogTitle( Java3dPlugin.getInstance().getString( "InfoPopupSettingPanel.OpenFilter" ) );
				fileChooser.setMultiSelectionEnabled( false );
				// Limits the chooser to files matched by the static "filter" file type filter,
				// starting in the filtering plugin's filter folder.
				fileChooser.setFileFilter( fileFilter );
				final int ret = fileChooser.showOpenDialog( getParent() );
				if( ret == JFileChooser.APPROVE_OPTION )
				{
					final File newFile = fileChooser.getSelectedFile();
					setValueAt( newFile, selectedRow, selectedColumn );
					// Must follow setValueAt so the property check uses the class of the new
					// filter.
					resetPropertyForFile( newFile, selectedRow );
				}

			}
		}
		// This method sets the property to one acceptable for a new file type
		private void resetPropertyForFile( final File file, final int row )
		{
			// Keeps the current property when the new filter's class still offers it; otherwise
			// takes the first non-null property, which through the model also resets the display
			// name.
			final Class<? extends Entity> clazz = readEntityClass( file );
			final PropertyReference propRef = (PropertyReference) getValueAt( row, 1 );
			final List<PropertyReference> properties = Arrays.asList(
				FilteringPlugin.getInstance().getPropertiesForClass( clazz ) );
			if( !properties.isEmpty() && !properties.contains( propRef ) )
			{
				for( final PropertyReference ref : properties )
				{
					if( ref != null )
					{
						setValueAt( ref, row, 1 );
						break;
					}
				}
			}
		}

		@Override
		public void mousePressed( final MouseEvent e )
		{
		}

		@Override
		public void mouseReleased( final MouseEvent e )
		{
		}

		@Override
		public void mouseEntered( final MouseEvent e )
		{
		}

		@Override
		public void mouseExited( final MouseEvent e )
		{
		}

		// Renders a table cell with a value being a File name without full path. The full path
		// is displayed as a tool tip.
		private static final class FileRenderer extends JPanel implements TableCellRenderer
		{
			/**
			 * Renders a filter cell as the file name, with the full path as a tooltip.
			 */
			private static final long serialVersionUID = 1L;
			private final JLabel label = new JLabel();

			private FileRenderer()
			{
				super( new BorderLayout() );
				add( label, BorderLayout.CENTER );
			}

			@Override
			public Component getTableCellRendererComponent( final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column )
			{
				setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
				// A value that is not a File, such as the string "*", shows "*" with no tooltip.
				String name = "*";
				String path = "";
				Color color = Color.BLACK;
				if( value instanceof File )
				{
					final File f = (File) value;
					name = f.getName();
					// A missing file shows its name in red and gets no tooltip path.
					if( f.exists() )
					{
						path = f.getAbsolutePath();
					}
					else
					{
						color = Color.RED;
					}
				}
				label.setForeground( color );
				label.setText( name );
				label.setToolTipText( path );
				setToolTipText( path );
				return this;
			}
		}

	}

}
