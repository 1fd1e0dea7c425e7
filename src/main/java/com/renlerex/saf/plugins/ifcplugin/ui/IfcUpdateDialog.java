/*
 * Shows a dialog for choosing how each non-deleted model is updated from its imported file, and
 * for pointing it at a new file. Each row holds three exclusive strategy flags drawn as radio
 * buttons, the model, its file and a browse icon; header radio buttons apply one strategy to every
 * row and become the default strategy. A left click on the icon column opens a file chooser, and
 * the chosen file is checked against a filter and against files used by other models before it is
 * stored. Every table change re-evaluates the OK button, which stays disabled while an UPDATE row
 * lacks a file. On OK, strategies and files are written to the models, and existing files of
 * UPDATE rows are grouped by IFC, DWG and PDF filters into one ModelUpdateTask before the layout
 * holding the target view is shown.
 */
package com.renlerex.saf.plugins.ifcplugin.ui;

import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.UpdateStrategy;
import com.renlerex.sae.renlerex.construction.ui.ItemTableCellRenderer;
import com.renlerex.sae.ui.FileNameTableCellRenderer;
import com.renlerex.sae.ui.IconHeaderRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.AbstractFindReplaceDialog;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.ifcplugin.ModelUpdateTask;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

@ExtensionInterface
public class IfcUpdateDialog extends OkCancelDialog implements ItemListener, TableModelListener
{

	/**
	 * Runs as a field initializer, so the 3D view's id is stored before the constructor body;
	 * okPressed switches to the layout holding this view.
	 */
	private String targetViewId = setTargetViewId(Java3dPlugin.getInstance().getThreeDView().getUniqueId());

	/**
	 * Returns its argument so it can serve as the field initializer above; a later call changes
	 * the view okPressed switches to.
	 */
	public String setTargetViewId(String targetViewId) {
		this.targetViewId = targetViewId;
		return targetViewId;
	}
	
	private static final long serialVersionUID = 1L;
	
	private SafTable table = null;
	
	private JScrollPane tableScrollPane = null;
	
	/**
	 * Shared by the table, the header renderers, the find/replace dialog and okPressed; rows are
	 * added to it in the constructor before the table exists.
	 */
	private final IfcFileTableModel tableModel = new IfcFileTableModel();
	
	private FindReplaceFileNamesDialog findReplaceFileNamesDialog = new FindReplaceFileNamesDialog();
	
	/**
	 * Created on first use in getFileChooser and reused, so its starting directory is set only
	 * once.
	 */
	private JFileChooser fileChooser;
	
	/**
	 * Marks cells whose value is a File that does not exist on disk; getTable pairs it with a red
	 * foreground, while null values are never marked.
	 */
	private class MissingFileHighlighter implements HighlightPredicate
	{
		@Override
		public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
		{
			Object value = adapter.getValue();
			if (value instanceof File) {
				return !(((File)value).exists());
			}
			return false;
		}
		
	}
	
	/**
	 * Edits the Boolean strategy cells with a radio button while keeping the check box behaviour
	 * of DefaultCellEditor.
	 */
	private static final class RadioButtonCellEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		
		private final JRadioButton button = new JRadioButton();
		
		public RadioButtonCellEditor()
		{
			// DefaultCellEditor only accepts a real JCheckBox here; its delegate stops editing
			// when that box fires an action.
			super(new JCheckBox());
			button.setHorizontalAlignment(SwingConstants.CENTER);
			button.setBorderPainted(true);
		}
		
		@Override
		public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column)
		{
			JCheckBox cb =
				(JCheckBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// Sharing the radio button's model lets a click on the returned button fire the check
			// box's action, so the inherited delegate ends the edit.
			cb.setModel(button.getModel());
			button.setForeground(cb.getForeground());
			button.setBackground(cb.getBackground());
			button.setBorder(cb.getBorder());
			// A null or FALSE value shows as unselected.
			button.setSelected(Boolean.TRUE.equals(value));
			return button;
		}
		
		@Override
		public Object getCellEditorValue()
		{
			// The returned Boolean goes through IfcFileTableModel.setValueAt, which clears the
			// row's other two strategy flags when it is TRUE.
			return Boolean.valueOf(button.isSelected());
		}
	}
	
	private static final class RadioButtonCellRenderer extends JRadioButton implements UIResource, TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		
		private static final Border emptyBorder = new EmptyBorder(1, 1, 1, 1);
		
		public RadioButtonCellRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}
		
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// A null value renders as unselected; only Boolean columns use this renderer, so the
			// cast holds.
			setSelected((value != null && ((Boolean)value).booleanValue()));
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else {
				setBorder(emptyBorder);
			}
			return this;
		}
		
	}
	
	/**
	 * Six columns: 0 to 2 are the UPDATE, AUTOMATIC and PROMPT_FOR_UPDATE flags, 3 the model, 4
	 * its file and 5 the browse icon.
	 */
	private static class IfcFileTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 1L;
		
		private final String modelColumnName;
		
		private final String fileColumnName;
		
		private IfcFileTableModel()
		{
			super();
			ResourceBundle resourceBundle = IfcPlugin.getInstance().getResources();
			modelColumnName = resourceBundle.getString("IfcUpdateDialog.MODEL_COLUMN_NAME");
			fileColumnName = resourceBundle.getString("IfcUpdateDialog.FILE_COLUMN_NAME");
		}
		
		@Override
		public int getColumnCount()
		{
			// Fixed at six although the constructor stores only five values per row; getValueAt
			// never reads a row's sixth entry.
			return 6;
		}
		
		@Override
		public String getColumnName(int columnIndex)
		{
			// The three strategy columns get blank names because their header renderers draw
			// labelled radio buttons instead; column 5 also stays blank.
			String name = "";
			switch (columnIndex) {
				case 0:
				case 1:
				case 2:
					name = "";
					break;
				case 3:
					name = modelColumnName;
					break;
				case 4:
					name = fileColumnName;
					break;
				default:
					break;
			}
			return name;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			Class<?> clazz = String.class;
			switch (columnIndex) {
				case 0:
				case 1:
				case 2:
					clazz = Boolean.class;
					break;
				case 3:
					clazz = SModel.class;
					break;
				case 4:
					clazz = File.class;
					break;
				case 5:
					clazz = Icon.class;
		
					break;
				default:
					break;
			}
			return clazz;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
		    if(column != 5) {
		        return super.getValueAt(row, column);
		    }
		    else {
		        // Column 5 carries no data; its icon comes from the Icon class renderer set in
		        // getTable.
		        return null;
		    }			
		}
		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the strategy flags are editable; files change only through the browse click or
			// the find/replace dialog.
			boolean isEditable;
			switch (column) {
				case 0:
				case 1:
				case 2:
					isEditable = true;
					break;
				default:
					isEditable = false;
			}
			return isEditable;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column)
		{
			super.setValueAt(aValue, row, column);
			// Keeps at most one TRUE among columns 0 to 2: setting column 2 TRUE on a row of TRUE,
			// FALSE, FALSE gives FALSE, FALSE, TRUE. A FALSE value clears only that column and can
			// leave all three false.
			if (Boolean.TRUE.equals(aValue) && (column >= 0 && column <= 2)) {
				for (int c = 0; c <= 2; c++) {
					if (c != column) {
						super.setValueAt(Boolean.FALSE, row, c);
					}
				}
			}
		}
		
		/**
		 * Reads columns 0 to 2 and returns the strategy of the TRUE one; with none set it returns
		 * DONT_UPDATE, and if several were TRUE the last would win.
		 */
		private UpdateStrategy getStrategy(int row)
		{
			UpdateStrategy rv = UpdateStrategy.DONT_UPDATE;
			for (int c = 0; c <= 2; c++) {
				if (((Boolean)getValueAt(row, c)).booleanValue()) {
					switch (c) {
						case 0:
							rv = UpdateStrategy.UPDATE;
							break;
						case 1:
							rv = UpdateStrategy.AUTOMATIC;
							break;
						case 2:
							rv = UpdateStrategy.PROMPT_FOR_UPDATE;
							break;
						default:
							break;
					}
				}
			}
			return rv;
		}
	}
	
	private static class FileNameAndExistenseRenderer extends FileNameTableCellRenderer
	{
		
		private static final long serialVersionUID = 1L;
		
		FileNameAndExistenseRenderer()
		{
			super(false);
		}
		
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			// A row with no file shows the localized file-not-found text instead of an empty cell.
			Object textToUse = value != null ? value : IfcPlugin.getInstance().getString(
				"IfcUpdateDialog.FileNotFound"); //$NON-NLS-1$ 
			return super.getTableCellRendererComponent(
				table,
				textToUse,
				isSelected,
				hasFocus,
				row,
				column);
			
		}
		
	}
	
	/**
	 * Header icon drawing a radio button for one update strategy.
	 */
	private final class StrategyIcon implements Icon
	{
		
		/**
		 * Two prebuilt buttons, one always selected, are painted as images, so the header shows a
		 * radio button without holding a live component.
		 */
		private final JRadioButton checked = new JRadioButton();
		
		private final JRadioButton unchecked = new JRadioButton();
		
		private boolean isChecked = false;
		
		private final UpdateStrategy strategy;
		
		public StrategyIcon(UpdateStrategy strategy)
		{
			this.strategy = strategy;
			checked.setText(strategy.toString());
			checked.setToolTipText(strategy.getToolTip());
			
			Dimension pref = checked.getPreferredSize();
			// Sizing the buttons to their preferred size makes getIconWidth and getIconHeight
			// report real values, which getTable uses to fix column widths.
			checked.setSize(pref);
			checked.setOpaque(false);
			checked.setSelected(true);
			
			unchecked.setText(strategy.toString());
			unchecked.setToolTipText(strategy.getToolTip());
			unchecked.setSize(checked.getPreferredSize());
			unchecked.setOpaque(false);
			// The header starts checked when its strategy equals defaultStrategy at the moment the
			// icon is built.
			isChecked = strategy == defaultStrategy;
		}
		
		@Override
		public int getIconHeight()
		{
			return checked.getHeight();
		}
		
		@Override
		public int getIconWidth()
		{
			return checked.getWidth();
		}
		
		@Override
		public void paintIcon(Component c, Graphics graphics, int x, int y)
		{
			final Rectangle clip = graphics.getClipBounds();
			final Dimension size = checked.getSize();
			// Ignores x and y and centres the button vertically in the clip: a 30 pixel clip and a
			// 20 pixel button give an offset of 5.
			Graphics g =
				graphics.create(0, (clip.height - size.height) / 2, size.width, size.height);
			if (isChecked) {
				checked.paint(g);
			}
			else {
				unchecked.paint(g);
			}
			// The graphics copy from create must be disposed; the caller's context is left
			// untouched.
			g.dispose();
		}
		
	}
	
	/**
	 * Header renderer for one strategy column that also listens for releases on the whole header.
	 */
	private class RadioButtonHeaderRenderer extends IconHeaderRenderer implements MouseListener
	{
		private static final long serialVersionUID = 1L;
		
		private final int column;
		
		private final StrategyIcon button;
		
		public RadioButtonHeaderRenderer(int column, StrategyIcon button)
		{
			// the table and its header must already exist here
			super(table.getTableHeader(), button);
			this.column = column;
			this.button = button;
			// All three renderers listen on the same header, so each release reaches all three and
			// each acts only when the point lies in its own column.
			table.getTableHeader().addMouseListener(this);
		}
		
		/**
		 * Returns the view index of the header cell containing the point, or -1 outside every
		 * cell; reordering is disabled, so it equals the model index.
		 */
		private int columnIndexAt(JTableHeader header, Point point)
		{
			TableColumnModel tcm = header.getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				if (header.getHeaderRect(i).contains(point)) {
					return i;
				}
			}
			return -1;
		}
		
		@Override
		public void mouseReleased(MouseEvent e)
		{
			int index = columnIndexAt((JTableHeader)e.getSource(), e.getPoint());
			if (column == index) {
				// Toggling and then unchecking the other two header icons keeps at most one header
				// checked; the cast relies on getTable giving columns 0 to 2 this renderer.
				button.isChecked = !button.isChecked;
				for (int i = 0; i <= 2; i++) {
					if (i != column) {
						((RadioButtonHeaderRenderer)table.getColumn(i).getHeaderRenderer()).button.isChecked =
							false;
					}
				}
				final Boolean newVal = Boolean.valueOf(button.isChecked);
				// Writes the new flag into every row: TRUE clears the other flags through
				// setValueAt, while FALSE leaves the row at DONT_UPDATE; each write fires
				// tableChanged.
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					tableModel.setValueAt(newVal, i, column);
				}
				table.getTableHeader().repaint();
				// Unchecking the header sets DONT_UPDATE rather than null, so okPressed still
				// writes it to the current model.
				defaultStrategy =
					button.isChecked ? button.strategy : UpdateStrategy.DONT_UPDATE;
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e)
		{
		}
		
		@Override
		public void mousePressed(MouseEvent e)
		{
		}
		
		@Override
		public void mouseEntered(MouseEvent e)
		{
		}
		
		@Override
		public void mouseExited(MouseEvent e)
		{
		}
		
	}
	
	/**
	 * Popup menu entry that opens the find/replace dialog pre-filled from the selected row.
	 */
	private class LaunchFindReplaceDialogAction extends AbstractSafAction
	{
		
		private static final long serialVersionUID = 1L;
		
		LaunchFindReplaceDialogAction()
		{
			super("IfcUpdateDialog.LaunchUpdateDialogAction", IfcPlugin.getInstance().getResources(), 1);
			setEnabled(true);
		}
		
		@Override
		public void performAction(ActionEvent e)
		{
			findReplaceFileNamesDialog.fillFromSelectedRow();
			Ui.centerInContainer(findReplaceFileNamesDialog, IfcUpdateDialog.this);
			findReplaceFileNamesDialog.setVisible(true);
		}
		
	}
	
	/**
	 * Written by the constructor and header clicks, read by StrategyIcon and okPressed; null means
	 * the current model's strategy is left as it is.
	 */
	private UpdateStrategy defaultStrategy = null;
	
	/**
	 * New IfcUpdateDialog
	 */
	public IfcUpdateDialog(SModel[] modelsToUpdate)
	{
		super(IfcPlugin.getInstance().getString("IfcUpdateDialog.UPDATE_MODELS")); //$NON-NLS-1$
		ProductModelHandlingPlugin phpi = ProductModelHandlingPlugin.getInstance();
		SModel model = phpi.getCurrentModel();
		// Rows are built only when a current model exists; otherwise the table is empty and OK
		// starts enabled.
		if (model != null) {
			UpdateStrategy strategy = model.getUpdateStrategy();
			if (strategy != null) {
				defaultStrategy = strategy;
			}
			if (modelsToUpdate != null && modelsToUpdate.length > 0) {
				boolean removed = true;
				for (int i = 0; i < modelsToUpdate.length; i++) {
					boolean dead = true;
					boolean alive = false;
					SModel modelToUpdate = modelsToUpdate[i];
					// Deleted models get no row.
					dead = modelToUpdate.isDeleted();
					removed = removed && dead;
					alive = !dead;
					if (alive) {
						ExternalFile importedFile = ProductModelHandlingPlugin.getImportedFile(modelToUpdate);
						File file = importedFile != null ? importedFile.getFile() : null;
						Vector<Object> row = new Vector<Object>(6);
						// The three flags mirror the model's strategy, so at most one is TRUE and
						// DONT_UPDATE gives three FALSE.
						row
							.add(modelToUpdate.getUpdateStrategy() == UpdateStrategy.UPDATE ? Boolean.TRUE
								: Boolean.FALSE);
						row.add(
							modelToUpdate.getUpdateStrategy() == UpdateStrategy.AUTOMATIC ? Boolean.TRUE
								: Boolean.FALSE);
						row
							.add(
								modelToUpdate.getUpdateStrategy() == UpdateStrategy.PROMPT_FOR_UPDATE ? Boolean.TRUE
									: Boolean.FALSE);
						row.add(modelToUpdate);
						// Null when the model has no imported file, which the file renderer shows
						// as not found.
						row.add(file);
						tableModel.addRow(row);
					}
				}
				if (removed) {
					strategy = null;
				}
			}
		}
		initialize();
		// Rows were added before getTable registered the table model listener, so the OK state
		// must be computed here once.
		updateOkButtonState();
	}
	
	@Override
	protected JComponent getCustomComponent()
	{
		return getMainPanel();
	}
	
	private JPanel mainPanel = null;
	
	private JPanel getMainPanel()
	{
		if (mainPanel == null) {
			mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(getTableScrollPane(), BorderLayout.CENTER);
		}
		return mainPanel;
	}
	
	private JScrollPane getTableScrollPane()
	{
		if (tableScrollPane == null) {
			tableScrollPane = Ui.createScrollPane(getTable());
			// Preferred size of 600 by 100 pixels for the scroll pane holding the table.
			tableScrollPane.setPreferredSize(new Dimension(600, 100));
		}
		return tableScrollPane;
	}
	
	private SafTable getTable()
	{
		if (table == null) {
			table = new SafTable(tableModel);
			// The header must be installed before the renderers below, because each renderer
			// fetches table.getTableHeader() and adds its listener to it.
			table.setTableHeader(new RuleTreeTableHeader(table));
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			//Set the strategy columns
			for (int i = 0; i <= 2; i++) {
				UpdateStrategy strategy = null;
				switch (i) {
					case 0:
						strategy = UpdateStrategy.UPDATE;
						break;
					case 1:
						strategy = UpdateStrategy.AUTOMATIC;
						break;
					case 2:
						strategy = UpdateStrategy.PROMPT_FOR_UPDATE;
						break;
					default:
						break;
				}
				StrategyIcon icon = new StrategyIcon(strategy);
				RadioButtonHeaderRenderer headerRenderer =
					new RadioButtonHeaderRenderer(i, icon);
				
				// Minimum and maximum are both the icon width, so a strategy column cannot be
				// resized.
				int width = icon.getIconWidth();
				TableColumn column = table.getColumnModel().getColumn(i);
				column.setMaxWidth(width);
				column.setMinWidth(width);
				column.setHeaderRenderer(headerRenderer);
			}
			
			// Set column widths manually for the other columns than the changing state icons
			table.getColumnModel().getColumn(3).setPreferredWidth(40);
			table.getColumnModel().getColumn(5).setMaxWidth(20);
			
			ColorHighlighter highlighter =
				new ColorHighlighter(new MissingFileHighlighter());
			highlighter.setForeground(Color.RED);
			table.addHighlighter(highlighter);
			table.setDefaultEditor(Boolean.class, new RadioButtonCellEditor());
			table.setDefaultRenderer(Boolean.class, new RadioButtonCellRenderer());
			table.setDefaultRenderer(SModel.class, new ItemTableCellRenderer());
			table.setDefaultRenderer(File.class, new FileNameAndExistenseRenderer());
			
			DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer();
			iconRenderer.setIcon(
				(Icon)ProductModelHandlingPlugin.getInstance().getOpenAction().getValue(Action.SMALL_ICON));
			iconRenderer.setText("");
			iconRenderer.setToolTipText(
				IfcPlugin.getInstance().getResources().getString(
					"IfcUpdateDialog.CLICK_TO_SELECT_FILE"));
			table.setDefaultRenderer(Icon.class, iconRenderer);
			
			// Every change to the table model, from editing, header clicks, browsing or
			// find/replace, reruns updateOkButtonState.
			table.getModel().addTableModelListener(this);
			
			final JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new LaunchFindReplaceDialogAction());
			table.addMouseListener(new PopupMenuListener(){
				
				@Override
				public void showPopup(MouseEvent e)
				{
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
				
				@Override
				public void mouseClicked(MouseEvent e)
				{
					
					int column = getTable().columnAtPoint(e.getPoint());
					// A left click on the icon column opens the chooser for the clicked row,
					// seeded with that row's current strategy.
					if (column == 5 &&SwingUtilities.isLeftMouseButton(e)&&e.getClickCount()>0){
					int row = getTable().rowAtPoint(e.getPoint());
						if(row >= 0) 
						{
							UpdateStrategy strategy = tableModel.getStrategy(row);
							applyBrowsedFile(
								row,
								strategy);
						}

					
					}
				}
				
			});
			
		}
		
		return table;
	}
	
	/**
	 * Title, single selection and starting directory are set only when the chooser is created;
	 * later calls only swap the filter, so a later fileDirectory is ignored.
	 */
	private JFileChooser getFileChooser(FileTypeFilter filter, File fileDirectory)
	{
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			
			String selectFile =
				IfcPlugin.getInstance().getResources().getString("IfcUpdateDialog.SELECT_FILE"); //$NON-NLS-1$
			fileChooser.setDialogTitle(selectFile);
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			fileChooser.setMultiSelectionEnabled(false);
			if(fileDirectory==null) {
				// Without a previous file the chooser starts in the recent directory recorded for
				// models, if one exists.
				fileDirectory = RecentResource.getRecentDirectory(ResourceType.Model.name());
			}
			if (fileDirectory != null) {
				fileChooser.setCurrentDirectory(fileDirectory);
			}
		}
		fileChooser.setFileFilter(filter);
		return fileChooser;
	}
	
	private int getStrategyColumn(UpdateStrategy strategy)
	{
		// Maps a strategy to its flag column; null, DONT_UPDATE or any other value gives -1.
		int column = -1;
		if (strategy != null) {
			switch (strategy) {
				case UPDATE:
					column = 0;
					break;
				case AUTOMATIC:
					column = 1;
					break;
				case PROMPT_FOR_UPDATE:
					column = 2;
					break;
				default:
					column = -1;
					break;
			}
		}
		return column;
	}
	

	private void applyBrowsedFile(
		int row,UpdateStrategy strategy)
	{
		File oldFile = (File)getTable().getValueAt(row, 4);
		// The filter depends on the row's model, so each row offers only the file types its model
		// accepts.
		FileTypeFilter filter = ProductModelHandlingPlugin.getImportedFileFilter((SModel)getTable().getValueAt(row, 3));
		JFileChooser fileChooser =
			getFileChooser(
				filter, 
				oldFile != null?oldFile.getParentFile():null);

		File selectedFile = null;
		final int result = fileChooser.showDialog(this, null);
		if (JFileChooser.APPROVE_OPTION == result) {
			selectedFile = fileChooser.getSelectedFile();
		}
		// A file passing the chooser filter but not ADD_FILE_FILTER is refused with a warning, and
		// the row is left unchanged.
		if (selectedFile != null && !ProductModelHandlingPlugin.ADD_FILE_FILTER.accept(selectedFile)) {
			Object[] params = new Object[1];
			params[0] = selectedFile.getName();
			JOptionPane.showMessageDialog(
				this,
				IfcPlugin.getInstance().getString("IfcUpdateDialog.INVALID_BROWSED_FILE", params),
				" ",
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		else {
			if (selectedFile != null) {
				
				//ensure browsed file is unique
				boolean isDuplicate = false;
				// Collects the models shown in the table so the second check skips them; a row's
				// own stored file is compared only by the table check.
				HashSet<SModel> dupModels = new HashSet<SModel>();
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					dupModels.add((SModel)tableModel.getValueAt(i, 3));
					if (selectedFile.equals((File)tableModel.getValueAt(i, 4))) {
						isDuplicate = true;
						Object[] params = new Object[2];
						params[0] = selectedFile.getName();
						// The warning shows a 1-based row number, so a clash at index 2 is
						// reported as row 3.
						params[1] = Integer.valueOf(i + 1);
						JOptionPane.showMessageDialog(
							this,
							IfcPlugin.getInstance().getString(
								"IfcUpdateDialog.BROWSED_FILE_EXISTS_ALREADY", params),
							" ",
							JOptionPane.WARNING_MESSAGE);
						break;
					}
				}
				
				if (!isDuplicate) {
					// Looks for the file among every model of the current model that has no row
					// here.
					SModel[] allModels = ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SModel.class);
					for(int i=0;i<allModels.length;i++) {
						if(!dupModels.contains(allModels[i])) {
							ExternalFile file = ProductModelHandlingPlugin.getImportedFile(allModels[i]);
							
							if(selectedFile.equals(file!=null?file.getFile():null)) {
								isDuplicate = true;
								Object[] params = new Object[1];
								params[0] = selectedFile.getName();
								JOptionPane.showMessageDialog(
									this,
									IfcPlugin.getInstance().getString(
										"IfcUpdateDialog.BROWSED_FILE_EXISTS_ALREADY_POPUP", params),
									" ",
									JOptionPane.WARNING_MESSAGE);
								break;
								
								
							}
						}
					}
				}
				
				if (!isDuplicate) {
					tableModel.setValueAt(selectedFile, row, 4);
					// The strategy came from getStrategy, so it is never null; DONT_UPDATE maps to
					// -1 and the row becomes UPDATE in column 0.
					int column = getStrategyColumn(strategy);
					if (column >= 0 && (column >= 0 && column <= 2)) {
						tableModel.setValueAt(Boolean.TRUE, row, column);
					}
					else {
						tableModel.setValueAt(Boolean.TRUE, row, 0);
					}
				}
			}
		}
	}
	
	/**
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		updateOkButtonState();
	}
	
	/**
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	/**
	 * OK is disabled while any row marked UPDATE has no file; other strategies need none, and an
	 * empty table leaves OK enabled.
	 */
	private void updateOkButtonState()
	{
		boolean fileColumnHasValue = true;
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			if (Boolean.TRUE.equals(tableModel.getValueAt(i, 0))
				&& tableModel.getValueAt(i, 4) == null) {
				fileColumnHasValue = false;
				break;
			}
		}
		getOkButton().setEnabled(fileColumnHasValue);
	}
	
	/**
	 * @see com.renlerex.sae.ui.OkCancelDialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		boolean updateRepoView = false;
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		// A true result from setUpdateStrategy, here or for a row below, sets updateRepoView.
		if (model != null && defaultStrategy != null && model.setUpdateStrategy(defaultStrategy)) {
			updateRepoView = true;
		}
		int rowcount = getTable().getRowCount();
		ArrayList<SModel> modelsToUpdate = new ArrayList<SModel>();
		ArrayList<File> imFiles = new ArrayList<File>();
		// Strategies and files are written to the models here, before the missing-file check
		// below, so they remain written even when that check returns early.
		for (int i = 0; i < rowcount; i++) {
			File selectedFile = (File)getTable().getValueAt(i, 4);
			SModel m = (SModel)getTable().getValueAt(i, 3);
			UpdateStrategy updateStrategy = tableModel.getStrategy(i);
			boolean modelUpdated = false;
			if (m.setUpdateStrategy(updateStrategy)) {
				updateRepoView = true;
			}
			// Only an existing file is stored; UPDATE rows are added to two parallel lists at the
			// same index so a model stays paired with its file.
			if (selectedFile != null && selectedFile.exists()) {
				if (UpdateStrategy.UPDATE.equals(updateStrategy)) {
					modelsToUpdate.add(m);
					imFiles.add(selectedFile);
				}
				modelUpdated =
					ProductModelHandlingPlugin.updateImportedFile(m, selectedFile);
			}
			if (modelUpdated) {
				IfcPlugin.getInstance().refreshModelsToUpdate();
			}
			
		}
		
		//checkFiles
		ArrayList<File> missingFiles = new ArrayList<File>();
		ArrayList<File> filteredImFiles = new ArrayList<File>();
		ArrayList<SModel> filteredModelsToUpdate = new ArrayList<SModel>();

		
		// Each pass filters the same parallel lists by one file type, so filteredImFiles is
		// replaced between passes; a file matching none of the three filters reaches no task.
		splitByFilter(imFiles,modelsToUpdate,filteredImFiles,filteredModelsToUpdate,ProductModelHandlingPlugin.IFC_FILTER);
		// The files existed at the check above, so this catches files that disappeared in the
		// meantime.
		collectMissingFiles(filteredImFiles, missingFiles);
		filteredImFiles = new ArrayList<File>();
		ArrayList<SModel> modelsToUpdateDWG = new ArrayList<SModel>();
		splitByFilter(imFiles,modelsToUpdate,filteredImFiles,modelsToUpdateDWG,ProductModelHandlingPlugin.DWG_FILTER);
		collectMissingFiles(filteredImFiles, missingFiles);

		filteredImFiles = new ArrayList<File>();
		ArrayList<SModel> modelsToUpdatePDF = new ArrayList<SModel>();
		splitByFilter(imFiles,modelsToUpdate,filteredImFiles,modelsToUpdatePDF,ProductModelHandlingPlugin.PDF_FILTER);
		collectMissingFiles(filteredImFiles, missingFiles);

		// Lists each missing path on its own line and returns, so the dialog stays open and no
		// update task starts.
		if (!missingFiles.isEmpty()) {
			String messageText = "";
			for (File missingFile : missingFiles) {
				messageText += (missingFile.getAbsolutePath() + "\n");
			}
			JOptionPane.showMessageDialog(
				this,
				messageText,
				IfcPlugin.getInstance().getString("IfcUpdateDialog.FileNotFound"),
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (updateRepoView) {
			ProductModelHandlingPlugin.getInstance().setModelModified(false);
		}
		// A task is queued and the view switched only when at least one type list holds a model.
		if (!modelsToUpdateDWG.isEmpty() || !filteredModelsToUpdate.isEmpty() || !modelsToUpdatePDF.isEmpty())  {
			IfcPlugin.getInstance().addModelUpdateTask(
				new ModelUpdateTask(filteredModelsToUpdate,modelsToUpdateDWG,modelsToUpdatePDF));
				//switch to 3D view
			Application.getApplication().getPerspective().getPerspectivePanel().switchToLayoutContainingView(targetViewId, false);

		}
		super.okPressed();
	}

	
	/**
	 * Appends each file that does not exist; the collector is not cleared, so several calls build
	 * one combined list.
	 */
	private static void collectMissingFiles(List<File> files, List<File> collector)
	{
		Iterator<File> iter = files.iterator();
		while (iter.hasNext()) {
			File file = iter.next();
			if (!file.exists()) {
				collector.add(file);
			}
		}

	}
	
	/**
	 * Keeps files and models aligned by index: files a.ifc and b.dwg with models m1 and m2 under
	 * an IFC filter give a.ifc and m1.
	 */
	private void splitByFilter(
		ArrayList<File> originalFiles,
		ArrayList<SModel> originalModelsToUpdate,
		ArrayList<File> acceptedFiles,
		ArrayList<SModel> acceptedModelsToUpdate,
		FileFilter fileFilter)
	{
		ListIterator<File> iterator = originalFiles.listIterator();
		while (iterator.hasNext()) {
			// The index is read before next() so it belongs to the file next() returns.
			int nextIndex = iterator.nextIndex();
			File file = iterator.next();
			if (fileFilter.accept(file)) {
				acceptedFiles.add(file);
				acceptedModelsToUpdate.add(originalModelsToUpdate.get(nextIndex));
			}
		}
	}
	
	private class FindReplaceFileNamesDialog extends AbstractFindReplaceDialog
	{
		private static final long serialVersionUID = 1L;
		
		public FindReplaceFileNamesDialog()
		{
			super("Find/Replace File Names", false, false, true);
		}
		
		/**
		 * Uses the first selected row and puts its file's parent folder into both boxes, so the
		 * user edits only the part to replace.
		 */
		private void fillFromSelectedRow() {
			int selectedRow = getTable().getSelectedRow();
			if (selectedRow >= 0) {
				Object value = getTable().getValueAt(selectedRow, 4);
				if (value instanceof File) {
					String parent = ((File)value).getParentFile().getAbsolutePath();
					findComboBox.addItem(parent);
					findComboBox.setSelectedItem(parent);
					replaceComboBox.addItem(parent);
					replaceComboBox.setSelectedItem(parent);
					// Width becomes text width plus 80, at least the current width and at most
					// 500: width 300 and text 350 give 430.
					int adjustedWidth = 80 + getFontMetrics(getFont()).stringWidth(parent);
					setSize(
						Math.min(Math.max(getWidth(), adjustedWidth), 500),
						getHeight());
				}
			}
		}
		
		@Override
		protected void find(String pattern, boolean caseSensitive)
		{
			
			
		}
		
		@Override
		protected void replace(String pattern, String replacement, boolean caseSensitive)
		{
			// Does nothing
		}
		
		@Override
		protected int replaceAll(String pattern, String replacement, boolean caseSensitive)
		{
			// MATCHES_CASE is used when case matters, MATCHES otherwise; each is applied to the
			// full path with '*' appended to the pattern.
			OperatorInterface op = caseSensitive ? Operators.MATCHES_CASE : Operators.MATCHES;
			int count = 0;
			int[] selectedRows = getTable().getSelectedRows();
			String searchString = pattern + '*';
			for (int i = 0; i < selectedRows.length; i++) {
				int row = selectedRows[i];
				Object value = tableModel.getValueAt(row, 4);
				if (value instanceof File) {
					String fileName = ((File)value).getAbsolutePath();
					if (op.accept(fileName, searchString)) {
						// String.replace swaps every literal occurrence of the pattern, not a
						// regular expression.
						String newFileName = fileName.replace(pattern, replacement);
						File newFile = new File(newFileName);
						tableModel.setValueAt(newFile, row, 4);
						// A replaced file that exists marks its row UPDATE, which clears the other
						// flags; a missing file is still stored and counted.
						if(newFile.exists()) {
							tableModel.setValueAt(Boolean.TRUE, row, 0);
						}
						count++;
					}
				}
			}
			return count;
		}
		
		
	}
	
	/**
	 * Header giving the strategy columns their tooltips and fixing column order, which the header
	 * click handling depends on.
	 */
	private static class RuleTreeTableHeader extends JXTableHeader
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Indexed by model column, so only columns 0 to 2 have tooltips.
		 */
		private static String[] toolTips =
			new String[] {
				UpdateStrategy.UPDATE.getToolTip(),
				UpdateStrategy.AUTOMATIC.getToolTip(),
				UpdateStrategy.PROMPT_FOR_UPDATE.getToolTip()};
		
		private RuleTreeTableHeader(SafTable table)
		{
			super(table.getColumnModel());
			setReorderingAllowed(false);
		}
		
		@Override
		public String getToolTipText(MouseEvent e)
		{
			String tip = null;
			java.awt.Point p = e.getPoint();
			int index = columnModel.getColumnIndexAtX(p.x);
			if (index != -1) {
				// Converted to the model index before looking up toolTips; columns past 2 return
				// null and show no tooltip.
				int realIndex = columnModel.getColumn(index).getModelIndex();
				if (realIndex >= 0 && realIndex < toolTips.length) {
					tip = toolTips[realIndex];
				}
			}
			return tip;
		}
		
	}
}
