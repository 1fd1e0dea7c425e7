/*
 * Swing view for editing a table of ClassAndPropertyFilter rows, applying them to the selection
 * basket, and saving or loading them as serialized files. The table model's filters list is the
 * shared state that the editors, getFilter, saving, loading and button enabling all read or
 * replace. The model is created inside getFilterTable, which the constructor reaches through
 * getFilterScrollPane, so it exists once construction ends. Actions are created lazily and call
 * back into this panel, whose basket, save and open methods commit any open cell edit before
 * reading the filters. Column 1 holds the entity class, 2 the property reference, 3 the operator
 * and 4 the value, and the editors of columns 2 to 4 depend on earlier columns of the same row.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter.FilterState;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.FilteringView;
import com.renlerex.saf.plugins.filteringplugin.FilteringViewTableModel;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.actions.AddFilterAction;
import com.renlerex.saf.plugins.filteringplugin.actions.AddFilterToSelectionAction;
import com.renlerex.saf.plugins.filteringplugin.actions.OpenFilterAction;
import com.renlerex.saf.plugins.filteringplugin.actions.RemoveFilterAction;
import com.renlerex.saf.plugins.filteringplugin.actions.RemoveFilterFromSelectionAction;
import com.renlerex.saf.plugins.filteringplugin.actions.SaveFilterAsAction;
import com.renlerex.saf.plugins.filteringplugin.actions.SetFilterToSelectionAction;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class displays Entity Class filter
 */
@ExtensionInterface
final public class FilteringViewPanel extends ViewPanel implements FilterPanelInterface
{
   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   public static final String OPEN = "open";

   /**
    * Table model
    */
   private FilteringViewTableModel model = null;

   /**
    * Filter table
    */
   private SafTable filterTable = null;

   /**
    * Table scroll pane
    */
   private JScrollPane jScrollPane = null;

   /**
    * Add filter action
    */
   private AddFilterAction addFilterAction = null;

   /**
    * Remove filter action
    */
   private RemoveFilterAction removeFilterAction = null;

   /**
    * Selection listener
    */
   private ListSelectionListener selectionListener = new FilterSelectionListener();

   /**
    * Add to selection basket action
    */
   private AddFilterToSelectionAction addToSelectionAction = null;

   /**
    * Remove from selection basket action
    */
   private RemoveFilterFromSelectionAction removeFromSelectionAction = null;

   /**
    * Set to selection basket action
    */
   private SetFilterToSelectionAction setSelectionAction = null;

   /**
    * Save filter as action
    */
   private SaveFilterAsAction saveFilterAsAction = null;

   /**
    * Open filter action
    */
   private OpenFilterAction openFilterAction = null;

   /**
    * Resource bundle
    */
   private ResourceBundle res = FilteringPlugin.getInstance().getResources();

   /**
    * File type filter
    */
   private final FileTypeFilter fileTypeFilter = new FileTypeFilter("filter");

   /**
    * The logger instance.
    */
   private static final Logger logger = LoggerFactory.getLogger(FilteringViewPanel.class);

   /**
    * JTable picks renderers by column class and walks up to Object for classes without their own,
    * so this renderer covers every column without a closer match. The view row is used directly as
    * an index into model.filters. That row's property reference supplies the component, and a row
    * without one renders as an empty default cell because null replaces the value.
    */
   private TableCellRenderer VALUE_CELL_RENDERER = new DefaultTableCellRenderer()
   {

      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         ClassAndPropertyFilter filter = model.filters.get(row);
         if (filter.getPropertyReference() != null)
         {
            return filter.getPropertyReference().getTableCellRendererComponent(table,
                                                                               value,
                                                                               isSelected,
                                                                               hasFocus,
                                                                               row,
                                                                               column);
         }
         else
         {
            return super.getTableCellRendererComponent(table,
                                                       null,
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
         }
      }
   };
   /**
    * One combo box is shared by every row. Its options are rebuilt each time editing starts, so
    * they match the property reference of the row being edited.
    */
   private final TableCellEditor OPERATOR_CELL_EDITOR = new DefaultCellEditor(new JComboBox())
   {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellEditorComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   int row,
                                                   int column)
      {
         JComboBox editor = (JComboBox) this.getComponent();
         // Column 2 holds the property reference.
         PropertyReference propertyReference = (PropertyReference) table.getValueAt(row, 2);
         // With no property reference in column 2, the combo box offers no operators.
         Object[] values = (propertyReference != null)
                 ? propertyReference.getOperators()
                 : new Object[]{};
         editor.setModel(new DefaultComboBoxModel(values));
         // The model has to be replaced first, because super selects the cell's current value and
         // a non-editable JComboBox only selects an item that is in its list.
         return super.getTableCellEditorComponent(table, value, isSelected, row, column);
      }
   };
   /**
    * This hands the property editor the row's entity class from column 1, cast to a Class of
    * Entity.
    */
   private final TableCellEditor PROPERTY_CELL_EDITOR = new PropertyComboBoxPanelCellEditor()
   {
      private static final long serialVersionUID = 1L;

      @Override
      protected Class<? extends Entity> getEntityClass(JTable table, int row, int column)
      {
         // Column 1 holds the entity class.
         return (Class<? extends Entity>) table.getValueAt(row, 1);
      }
   };
   /**
    * StateCellRenderer
    */
   private final class StateCellRenderer extends DefaultTableCellRenderer
   {

      private static final long serialVersionUID = 1L;


      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         // value must be a non-null FilterState. Its tooltip becomes the cell's tooltip before the
         // default text rendering.
         FilterState state = (FilterState) value;
         String tooltipText = state.getTooltipText();
         setToolTipText(tooltipText);
         return super.getTableCellRendererComponent(table,
                                                    value,
                                                    isSelected,
                                                    hasFocus,
                                                    row,
                                                    column);
      }
   }

   /**
    * State combo box renderer
    */
   private final class StateComboboxRenderer extends DefaultCellEditor
   {

      /**
       * Serial version UID
       */
      private static final long serialVersionUID = 1L;

      /**
       * Wraps the given combo box, lists every FilterState value in it and installs a list
       * renderer that shows state tooltips.
       */
      private StateComboboxRenderer(JComboBox comboBox)
      {
         super(comboBox);

         comboBox.setModel(new DefaultComboBoxModel<FilterState>(FilterState.values()));

         comboBox.setRenderer(new DefaultListCellRenderer()
         {
            private static final long serialVersionUID = 1L;


            @Override
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus)
            {
               FilterState state = (FilterState) value;
               String tooltipText = state.getTooltipText();
               // The tooltip is set on the whole drop-down list and takes the tooltip of the state
               // just rendered.
               list.setToolTipText(tooltipText);
               return super.getListCellRendererComponent(list,
                                                         value,
                                                         index,
                                                         isSelected,
                                                         cellHasFocus);
            }
         });
      }


      @Override
      public Component getTableCellEditorComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   int row,
                                                   int column)
      {
         JComboBox editor = (JComboBox) this.getComponent();
         // A fresh model holding all states is set each time editing starts, before super selects
         // the cell's current state.
         editor.setModel(new DefaultComboBoxModel<FilterState>(FilterState.values()));

         String tooltipText = ((FilterState) value).getTooltipText();
         editor.setToolTipText(tooltipText);
         return super.getTableCellEditorComponent(table, value, isSelected, row, column);
      }
   }

   /**
    * Gets the filter file type filter
    *
    * @return The file type filter
    */
   public FileTypeFilter getFileTypeFilter()
   {
      return fileTypeFilter;
   }

   /**
    * Constructor
    *
    * @param view The filtering view
    */
   public FilteringViewPanel(FilteringView view)
   {
      super(view);

      // Init the file name filter.
      fileTypeFilter.setDescription(res.getString("Filter"));

      // Init the layout.
      addCard(getEmptyPanel(), "NO_MODEL");
      // Building the scroll pane creates the table and, with it, the model that every other method
      // relies on. updateFilters chooses between the two cards.
      addCard(getFilterScrollPane(), "MODEL");
   }

   /**
    * Gets filter table
    *
    * @return The filter table
    */
   public SafTable getFilterTable()
   {
      if (filterTable == null)
      {
         // The model field is assigned here, as a side effect of creating the table, and is not
         // assigned anywhere else.
         filterTable = new SafTable(model = new FilteringViewTableModel())
         {
            private static final long serialVersionUID = 1L;

            @Override
            public TableCellEditor getCellEditor(int row, int column)
            {
               // Column 4 holds the value; its editor comes from the property reference (column 2)
               // with the entity class (column 1) and operator (column 3).
               if (column == 4)
               {
                  // When a value cell is edited, column 2 must hold a non-null PropertyReference.
                  // That reference builds an editor for the row's entity class and operator.
                  return ((PropertyReference) getValueAt(row, 2)).getTableCellEditor((Class<? extends Entity>) getValueAt(row, 1),
                                                                                     (OperatorInterface) getValueAt(row, 3));
               }
               return super.getCellEditor(row, column);
            }
         };
         // Row selection only drives the remove-filter action, through FilterSelectionListener.
         filterTable.getSelectionModel().addListSelectionListener(selectionListener);
         DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
         filterTable.setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());
         filterTable.setDefaultRenderer(Object.class, VALUE_CELL_RENDERER);
         filterTable.setDefaultRenderer(PropertyReference.class, defaultRenderer);
         filterTable.setDefaultRenderer(OperatorInterface.class, defaultRenderer);
         filterTable.setDefaultRenderer(ClassAndPropertyFilter.FilterState.class,
                                        new StateCellRenderer());

         // Entity class cells are edited by choosing from the list returned by
         // BuildingIndustryDomains.getAllDomains().
         filterTable.setDefaultEditor(Class.class,
                                      new ComboBoxPanelCellEditor(BuildingIndustryDomains.getAllDomains(), true, false));

         filterTable.setDefaultEditor(PropertyReference.class, PROPERTY_CELL_EDITOR);
         filterTable.setDefaultEditor(OperatorInterface.class, OPERATOR_CELL_EDITOR);

         // Set state editor.
         JComboBox comboBox = new JComboBox();
         TableCellEditor stateEditor = new StateComboboxRenderer(comboBox);
         filterTable.setDefaultEditor(FilterState.class, stateEditor);
      }
      return filterTable;
   }

   /**
    * Returns table model
    *
    * @return FilteringViewTableModel
    */
   public FilteringViewTableModel getModel()
   {
      return model;
   }

   /**
    * Gets filter scroll pane
    *
    * @return The scroll pane
    */
   private JScrollPane getFilterScrollPane()
   {
      if (jScrollPane == null)
      {
         jScrollPane = Ui.createScrollPane(getFilterTable(), -1, false);
      }
      return jScrollPane;
   }

   /**
    * Returns RedOX filter
    *
    * @return RedOX filter
    */
   public EntityFilterInterface getFilter()
   {
      // Each call wraps the live filters list in a new TotalFilter. Callers run commitCellEditor
      // first, as the basket methods do, so that an open edit is included.
      return new TotalFilter(model.filters);
   }

   /**
    * Gets add to selection basket action
    *
    * @return Action
    */
   public Action getAddToSelectionAction()
   {
      // Each action getter creates its action once, passing this panel, and returns that same
      // instance afterwards. setButtonsEnabled goes through these getters, so they also create any
      // missing actions.
      if (addToSelectionAction == null)
      {
         addToSelectionAction = new AddFilterToSelectionAction(this);
      }
      return addToSelectionAction;
   }

   /**
    * Gets remove from selection basket action
    *
    * @return Action
    */
   public Action getRemoveFromSelectionAction()
   {
      if (removeFromSelectionAction == null)
      {
         removeFromSelectionAction = new RemoveFilterFromSelectionAction(this);
      }
      return removeFromSelectionAction;
   }

   /**
    * Gets set to selection basket action
    *
    * @return The action
    */
   public Action getSetSelectionAction()
   {
      if (setSelectionAction == null)
      {
         setSelectionAction = new SetFilterToSelectionAction(this);
      }
      return setSelectionAction;
   }

   /**
    * Gets save filter as action
    *
    * @return The action
    */
   public Action getSaveFilterAsAction()
   {
      if (saveFilterAsAction == null)
      {
         saveFilterAsAction = new SaveFilterAsAction(this);
      }
      return saveFilterAsAction;
   }

   /**
    * Gets open filter action
    *
    * @return The action
    */
   public Action getOpenFilterAction()
   {
      if (openFilterAction == null)
      {
         openFilterAction = new OpenFilterAction(this);
      }
      return openFilterAction;
   }

   /**
    * @see com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface#getFilterCount()
    */
   @Override
   public int getFilterCount()
   {
      // All rows are counted, whatever their filter state.
      return model.filters.size();
   }

   /**
    * Gets add filter action
    *
    * @return The action
    */
   public Action getAddFilterAction()
   {
      if (addFilterAction == null)
      {
         addFilterAction = new AddFilterAction(this);
      }
      return addFilterAction;
   }

   /**
    * Gets remove filter item action
    *
    * @return The action
    */
   public RemoveFilterAction getRemoveFilterAction()
   {
      if (removeFilterAction == null)
      {
         removeFilterAction = new RemoveFilterAction(this);
      }
      return removeFilterAction;
   }

   /**
    * Removes selected filter
    */
   @Override
   public void removeFilterRow()
   {
      // getSelectedRows returns rows in ascending order, so removal runs from the last row back.
      // For selected rows 1 and 3, removing 3 first leaves row 1 at its index, while removing 1
      // first would shift the old row 3 to index 2. Each removal fires its own delete event.
      int[] selectedRows = filterTable.getSelectedRows();
      for (int i = selectedRows.length - 1 ; i >= 0 ; --i)
      {
         int selectedRow = selectedRows[i];
         model.filters.remove(selectedRow);
         model.fireTableRowsDeleted(selectedRow, selectedRow);
      }
      // Action states are refreshed here because removing the last active filter must disable the
      // basket actions.
      setButtonsEnabled();
   }

   /**
    * Adds a new filter.
    */
   @Override
   public void addFilterRow()
   {
      FilteringUtils.addFilter(getModel());
      setButtonsEnabled();
   }

   /**
    * Adds filtered objects to basket
    */
   @Override
   public void addToSelectionBasket()
   {
      // This ends any open edit so the value being typed is already in the filter list when the
      // filter is built.
      commitCellEditor();
      FilteringUtils.addToSelectionBasket(getFilter());
   }

   /**
    * Saves filter to file
    */
   @Override
   public void saveFilterToFile()
   {
      // Choose filter file
      File resourceFile = Ui.getFile(this,
                                     FilteringPlugin.getInstance().getLatestFilterFolder(),
                                     res.getString("FilteringViewPanel.SaveAs.Title"),
                                     new FileTypeFilter[]{fileTypeFilter},
                                     1);
      // A null file means nothing is saved.
      if (resourceFile != null)
      {
         try
         {
            // The folder is remembered before writing, so it is kept even when the write fails.
            FilteringPlugin.getInstance().setLatestFilterFolder(resourceFile);
            commitCellEditor();
            try (FileOutputStream fileStream = new FileOutputStream(resourceFile);
                 ObjectOutputStream stream = new ObjectOutputStream(fileStream))
            {
               // The whole filters list is written as one object, which openFilter reads back as a
               // Vector. Every filter and every value it references must be serializable,
               // otherwise writeObject throws NotSerializableException, an IOException reported
               // below.
               stream.writeObject(model.filters);
            }
         }
         catch (IOException e)
         {

            // Failures opening, writing or closing the file all end here.
            FilteringUtils.showMessageDialog("save", e, resourceFile, logger);
         }
      }
   }

   /**
    * Sets filtered objects to selection basket
    */
   @Override
   public void setFiltersToSelectionBasket()
   {
      commitCellEditor();
      FilteringUtils.setFiltersToSelectionBasket(getFilter());
   }

   /**
    * Removes filtered objects from selection basket
    */
   @Override
   public void removeFromSelectionBasket()
   {
      commitCellEditor();
      FilteringUtils.removeFromSelectionBasket(getFilter());
   }

   /**
    * This opens a filter file.
    */
   @Override
   public void openFilterFile()
   {
      // Choose filter file
      String message = res.getString("FilteringViewPanel.ChooseFile.Title");
      SafOpenDialog openDialog = new SafOpenDialog(this,
                                                   message,
                                                   ResourceType.Filter.name(),
                                                   fileTypeFilter);
      openDialog.setDefaultDirectory(FilteringPlugin.getInstance().getFilterFolder());
      int status = openDialog.showOpenDialog();
      // Loading happens only when the dialog is approved and a resource was selected.
      if (status == JFileChooser.APPROVE_OPTION)
      {
         Resource filterResource = openDialog.getSelectedResource();
         if (filterResource != null)
         {
            openFilter(filterResource);
         }
      }
   }

   /**
    * Opens specified filter.
    *
    * @param filterResource The resource holding filter information.
    */
   public void openFilter(Resource filterResource)
   {
      // The stream is declared outside the try so the finally block can close it on every path.
      InputStream inputStream = null;
      try
      {
         inputStream = filterResource.getInputStream();
         // In viewer sessions the stream is opened and closed but nothing is read from it.
         if (!Session.isViewer())
         {
            ObjectInputStream stream;
            try
            {
               // The filter is set before the first readObject, because ObjectInputStream rejects
               // a new filter once reading has begun. Its patterns are tried left to right and the
               // first match decides. java.lang.* and java.util.* admit classes directly in those
               // packages, com.renlerex.** admits that package and all below it, and !* rejects
               // everything else, making readObject throw into the inner catch.
               stream = new ObjectInputStream(inputStream);
               // Only the classes that saveFilterToFile writes: the filters, their values and collections.
               stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.renlerex.**;!*"));
               // Any open edit is ended before the rows are replaced, so no editor is left on a
               // row whose filter changes underneath it.
               commitCellEditor();
               @SuppressWarnings("unchecked")
               Vector<ClassAndPropertyFilter> readFilters = (Vector<ClassAndPropertyFilter>) stream.readObject();
               // Rows are replaced only after a successful read, so a failed load leaves the
               // current filters in the table.
               model.filters.clear();
               model.filters.addAll(readFilters);
               model.fireTableDataChanged();
               setButtonsEnabled();
            }
            catch (Exception e)
            {
               // This catch handles failures creating the object stream, reading from it or
               // casting the result.
               FilteringUtils.showMessageDialog("open",
                                                e,
                                                FilteringUtils.getResourceFile(filterResource),
                                                logger);
            }
         }
      }
      catch (Exception ex)
      {
         // This catch handles failures getting the resource's input stream.
         FilteringUtils.showMessageDialog("open",
                                          ex,
                                          FilteringUtils.getResourceFile(filterResource),
                                          logger);
      }
      finally
      {
         try
         {
            if (inputStream != null)
            {
               inputStream.close();
            }
         }
         catch (Exception ex)
         {
            FilteringUtils.showMessageDialog("open",
                                             ex,
                                             FilteringUtils.getResourceFile(filterResource),
                                             logger);
         }
      }
   }

   /**
    * Sets buttons to proper state.
    */
   public void setButtonsEnabled()
   {
      // Save, open and add need only a loaded product model. The three basket actions also need at
      // least one filter whose state is not ignore.
      boolean isModel = ProductModelHandlingPlugin.getInstance().getCurrentModel() != null;
      boolean hasActiveFilter = false;
      if (isModel)
      {
         for (Object filter : getModel().getFilters())
         {
            // The loop stops at the first active filter. With two rows whose states are both
            // ignore, the flag stays false and the basket actions stay disabled even though rows
            // exist.
            hasActiveFilter |= ((ClassAndPropertyFilter) filter).getFilterState() != FilterState.ignore;
            if (hasActiveFilter)
            {
               break;
            }
         }

      }

      getSaveFilterAsAction().setEnabled(isModel);
      getOpenFilterAction().setEnabled(isModel);
      getSetSelectionAction().setEnabled(isModel && hasActiveFilter);
      getAddToSelectionAction().setEnabled(isModel && hasActiveFilter);
      getRemoveFromSelectionAction().setEnabled(isModel && hasActiveFilter);
      // The remove-filter action is left alone here because it follows the row selection instead.
      getAddFilterAction().setEnabled(isModel);
   }

   /**
    * Commits the current cell editor (= converts the current input value to object).
    */
   public void commitCellEditor()
   {
      // A cell editor is present only while a cell is being edited, and stopCellEditing stores the
      // edited value into the model.
      TableCellEditor cellEditor = getFilterTable().getCellEditor();
      if (cellEditor != null)
      {
         cellEditor.stopCellEditing();
      }
   }

   /**
    * Updates all filters in the filter table.
    */
   public void updateFilters()
   {
      // Adjust layout depending on whether a product model is present.
      showCard(ProductModelHandlingPlugin.getInstance().isModel() ? "MODEL"
                                                                 : "NO_MODEL");

      // Update the content of the table component.
      for (ClassAndPropertyFilter filter : model.filters)
      {
         // Each filter refreshes its target value in place, and no rows are added or removed.
         filter.refreshTargetValue();
      }
   }

   /**
    * The list selection listener implementation.
    */
   private class FilterSelectionListener implements ListSelectionListener
   {
      /**
       * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
       */
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
         // The action is enabled whenever at least one row is selected, so removeFilterRow always
         // has rows to delete.
         boolean selected = getFilterTable().getSelectedRowCount() > 0;
         getRemoveFilterAction().setEnabled(selected);
      }
   }
}
