package com.renlerex.sae.greenox;

import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.CompositeFilter;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter.FilterState;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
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
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.RelationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog.ContainerOption;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the panel containing the filter table.
 */
@ExtensionInterface
public final class FilterTablePanel
    extends JPanel
    implements FilterPanelInterface
{
    /**
     * Logger for logging.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FilterTablePanel.class);

    /**
     * Message for dialogs.
     */
    public static final String OPEN = "open";

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The model.
     */
    private FilteringViewTableModel model = null;

    /**
     * The filter table.
     */
    private SafTable filterTable = null;

    /**
     * The toolbar of the swing view.
     */
    private JToolBar toolBar = null;

    /**
     * The open filter action.
     */
    private OpenFilterAction openFilterAction = null;

    /**
     * The save filter action.
     */
    private SaveFilterAsAction saveFilterAsAction = null;

    /**
     * The action to add one filter row to a filtering operation.
     */
    private AddFilterAction addFilterAction = null;

    /**
     * The remove filter row action.
     */
    private RemoveFilterAction removeFilterAction = null;

    /**
     * The action to add a filtering operation to the selection basket.
     */
    private AddFilterToSelectionAction addToSelectionAction = null;

    /**
     * The action to remove a filtering operation to the selection basket.
     */
    private RemoveFilterFromSelectionAction removeFromSelectionAction = null;

    /**
     * The action to set a filtering operation to the selection basket.
     */
    private SetFilterToSelectionAction setSelectionAction = null;

    /**
     * The resources.
     */
    private final ResourceBundle res = FilteringPlugin.getInstance().getResources();

    /**
     * The container option passed to the class cell editor.
     */
    private final ContainerOption containerOption;

    /**
     * A file type filter.
     */
    private final FileTypeFilter fileTypeFilter = new FileTypeFilter("filter");

    /**
     * Whether type classes are included in the class cell editor.
     */
    private boolean includeType = false;

    /**
     * Listener to filter table row selection changes.
     */
    private final ListSelectionListener selectionListener = new RowSelectionListener();

    /**
     * The cell renderer for the filter criterion value column.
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

            if (filter.getPropertyReference() == null) {
                return super.getTableCellRendererComponent(
                        table, null, isSelected, hasFocus, row, column);
            } else {
                return filter.getPropertyReference().getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
            }
        }
    };

    /**
     * The operator combo box.
     *
     * <p>A cell editor that supports JCombobox.
     */
    private final TableCellEditor OPERATOR_CELL_EDITOR = new DefaultCellEditor(new JComboBox())
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JComboBox combo = (JComboBox) getComponent();

            PropertyReference reference =
                    (PropertyReference) table.getValueAt(row, 2);
            Object[] operators;
            // Reference may be null
            if (reference != null) {
                operators = reference.getOperators();
            } else {
                operators = new Object[0];
            }

            combo.setModel(new DefaultComboBoxModel(operators));

            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

    };

    /**
     * The property combo box.
     *
     * <p>A cell editor that uses the {@link ComboBoxPanel}
     * and {@link PropertyChooserDialog}.
     */
    private final TableCellEditor PROPERTY_CELL_EDITOR =
        new PropertyComboBoxPanelCellEditor(new PropertyComboBoxPanel());

    /**
     * Returns the {@link FileTypeFilter} for filter files.
     * This can be used to choose a filter file that can be loaded.
     *
     * @return the {@link FileTypeFilter} for filter files
     */
    public FileTypeFilter getFileTypeFilter()
    {
        return fileTypeFilter;
    }

    /**
     * Creates a Panel for filtering.
     *
     * @param filter
     *            The initial filter to show
     * @param header
     *            The additional information to show
     * @param option
     *            The {@link ContainerOption}.
     * @param includeType
     *            If type classes should be included in the list of classes
     */
    public FilterTablePanel(
            Vector<ClassAndPropertyFilter> filter,
            Component header,
            ClassSelectionDialog.ContainerOption option,
            boolean includeType)
    {
        setLayout(new GridBagLayout());
        containerOption = option;
        this.includeType  = includeType;
        layoutComponents(filter, header);
        fileTypeFilter.setDescription(res.getString("Filter"));
    }

    /**
     * Creates a Panel for filtering.
     *
     * @param filter
     *            The initial filter to show
     * @param header
     *            The additional information to show
     * @param option
     *            The {@link ContainerOption}.
     */
    public FilterTablePanel(Vector<ClassAndPropertyFilter> filter,
            Component header,
            ClassSelectionDialog.ContainerOption option)
    {
        this(filter, header, option, false);
    }

    /**
     * Creates a Panel for filtering.
     *
     * @param filter
     *            The initial filter to show
     * @param header
     *            The additional information to show
     */
    public FilterTablePanel(Vector<ClassAndPropertyFilter> filter,
                            Component header)
    {
        this(filter,
             header,
             ContainerOption.All_Containers);
    }

    /**
     * Creates a Panel for filtering.
     * <p>
     * The filter is flattened using the {@code flattenFilters} method.
     *
     * @param filter
     *            The initial filter to show
     * @param header
     *            The additional information to show
     * @param option
     *            The {@link ContainerOption}.
     */
    public FilterTablePanel(EntityFilterInterface filter,
                            Component header,
                            ClassSelectionDialog.ContainerOption option)
    {
        this(flattenFilters(filter), header, option);
    }

    /**
     * Performs flattening operation on the given filter: A mixture of {@link CompositeFilter}'s
     * and
     * {@link ClassAndPropertyFilter}'s is converted to a single vector of
     * {@link ClassAndPropertyFilter}'s
     *
     * @param filter
     *            The filter to flatten
     * @return a vector of {@link ClassAndPropertyFilter}s from all passed efis.
     */
    private static Vector<ClassAndPropertyFilter> flattenFilters(EntityFilterInterface filter)
    {
        if (filter instanceof TotalFilter) {
            ArrayList filters = ((TotalFilter) filter).getFilters();
            Vector<ClassAndPropertyFilter> flattenedFilters =
                new Vector<ClassAndPropertyFilter>(filters.size());

            for (Object o : filters) {
                EntityFilterInterface efi = (EntityFilterInterface) o;

                if (efi instanceof CompositeFilter) {
                    addCompositeFilters((CompositeFilter) efi, flattenedFilters);
                } else if (efi instanceof ClassAndPropertyFilter) {
                    flattenedFilters.add((ClassAndPropertyFilter) efi);
                }
            }

            return flattenedFilters;
        } else {
            return new Vector<ClassAndPropertyFilter>();
        }
    }

    /**
     * Flatten a composite filter, just like the
     * {@link #flattenFilters(EntityFilterInterface)} method.
     * <p>
     * The flattened filters are added to the specified result.
     *
     * @param filter
     *            The filter to flatten
     * @param result
     *            The result collection
     */
    private static void addCompositeFilters(CompositeFilter filter,
                                            Vector<ClassAndPropertyFilter> result)
    {
        for (EntityFilterInterface efi : filter.getFilters()) {
            result.add((ClassAndPropertyFilter) efi);
        }
    }

    /**
     * Layouts the GUI components of the panel.
     *
     * @param filters the initial filter to show
     * @param header the additional information to show
     */
    private void layoutComponents(Vector<ClassAndPropertyFilter> filters, Component header)
    {
        // layout
        model = new FilteringViewTableModel(filters);

        if (header != null) {
            add(header,
                new GridBagConstraints(0,
                                       0,
                                       1,
                                       1,
                                       1.0,
                                       0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 0),
                                       0,
                                       0));
        }

        add(createToolBar(),
            new GridBagConstraints(2,
                                   0,
                                   1,
                                   1,
                                   1.0,
                                   0.0,
                                   GridBagConstraints.NORTHEAST,
                                   GridBagConstraints.NONE,
                                   new Insets(5, 0, 5, 0),
                                   0,
                                   0));

        add(Ui.createScrollPane(getFilterTable(), 5),
            new GridBagConstraints(0,
                                   1,
                                   3,
                                   1,
                                   1.0,
                                   1.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0),
                                   0,
                                   0));
    }

    /**
     * Adds a table model listener.
     *
     * @param listener the listener to be added
     */
    public void addTableModelListener(TableModelListener listener)
    {
        model.addTableModelListener(listener);
    }

    /**
     * Returns whether a model is currently loaded.
     *
     * @return true if a current model exists
     */
    private boolean isModelLoaded()
    {
        return ProductModelHandlingPlugin.getInstance().getCurrentModel() != null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        getFilterTable().setEnabled(enabled);

        if (getFilterTable().getTableHeader() != null) {
            ((Component) getFilterTable().getTableHeader().getDefaultRenderer()).setEnabled(enabled);
        }

        updateActionStates(enabled);
    }

    /**
     * Creates the toolbar for the panel.
     *
     * @return the toolbar of the panel
     */
    private JToolBar createToolBar()
    {
        if (toolBar == null) {
            toolBar = new DefaultViewToolBar("");

            // Filter creation actions
            toolBar.add(getAddFilterAction());
            toolBar.add(getRemoveFilterAction());
            toolBar.addSeparator();

            // File I/O actions
            toolBar.add(getOpenFilterAction());
            toolBar.add(getSaveFilterAsAction());
            toolBar.addSeparator();

            // Selection basket actions
            toolBar.add(getAddToSelectionAction());
            toolBar.add(getRemoveFromSelectionAction());
            toolBar.add(getSetSelectionAction());
        }

        return toolBar;
    }

    /**
     * Returns whether the current perspective is the ruleset manager.
     *
     * @return true in the ruleset manager perspective
     */
    private boolean isRulesetManager()
    {
        return "Ruleset Manager".equals(Application.getApplication().getPerspective().getName());
    }

    /**
     * Creates the filter table.
     *
     * @return a filter table object
     */
    public SafTable getFilterTable()
    {
        if (filterTable == null) {
            filterTable =
                new SafTable(model)
                {
                    private static final long serialVersionUID = 1L;

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public TableCellEditor getCellEditor(int row, int column)
                    {
                        // The value column uses the editor of the row's property
                        if (column == 4) {
                            PropertyReference propertyReference =
                                (PropertyReference) getValueAt(row, 2);
                            return propertyReference.getTableCellEditor(
                                    (Class) getValueAt(row, 1),
                                    (OperatorInterface) getValueAt(row, 3));
                        } else {
                            return super.getCellEditor(row, column);
                        }
                    }
                };

            filterTable.getSelectionModel().addListSelectionListener(selectionListener);
            DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();

            // Renderers
            filterTable.setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());
            filterTable.setDefaultRenderer(Object.class, VALUE_CELL_RENDERER);
            filterTable.setDefaultRenderer(PropertyReference.class, cellRenderer);
            filterTable.setDefaultRenderer(OperatorInterface.class, cellRenderer);
            filterTable.setDefaultRenderer(FilterState.class, new StateCellRenderer());

            // Editors
            filterTable.setDefaultEditor(FilterState.class,
                                         new StateComboBoxRenderer(new JComboBox<FilterState>()));
            filterTable.setDefaultEditor(Class.class, new ComboBoxPanelCellEditor(
                BuildingIndustryDomains.getAllDomains(),
                true,
                containerOption,
                includeType));
            filterTable.setDefaultEditor(PropertyReference.class, PROPERTY_CELL_EDITOR);
            filterTable.setDefaultEditor(OperatorInterface.class, OPERATOR_CELL_EDITOR);
        }

        return filterTable;
    }

    /**
     * Returns filter table model.
     *
     * @return the table model
     */
    public FilteringViewTableModel getModel()
    {
        return model;
    }

    /**
     * Sets the filters.
     *
     * @param filters a list of filters
     */
    public void setFilters(Collection<ClassAndPropertyFilter> filters)
    {
        model.setFilters(filters);
        removeFilterAction.setEnabled(!model.filters.isEmpty());
    }

    /**
     * Returns the filters contained in this panel.
     *
     * @return the filters contained
     */
    public Vector<ClassAndPropertyFilter> getFilters()
    {
        return model.filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFilterCount()
    {
        return model.filters.size();
    }

    /**
     * Returns the filter.
     *
     * @return the filter
     */
    public EntityFilterInterface getFilter()
    {
        return new TotalFilter(model.filters);
    }

    /**
     * Returns the {@link AddFilterAction}.
     *
     * @return the {@link AddFilterAction}
     */
    public Action getAddFilterAction()
    {
        if (addFilterAction == null) {
            addFilterAction = new AddFilterAction(this);
        }

        return addFilterAction;
    }

    /**
     * Returns the save filter action.
     *
     * @return the save filter action
     */
    public Action getSaveFilterAsAction()
    {
        if (saveFilterAsAction == null) {
            saveFilterAsAction = new SaveFilterAsAction(this);
        }

        return saveFilterAsAction;
    }

    /**
     * Returns the open filter action.
     *
     * @return the open filter action
     */
    public OpenFilterAction getOpenFilterAction()
    {
        if (openFilterAction == null) {
            openFilterAction = new OpenFilterAction(this);
        }

        return openFilterAction;
    }

    /**
     * Returns the {@link RemoveFilterAction}.
     *
     * @return the {@link RemoveFilterAction}
     */
    public RemoveFilterAction getRemoveFilterAction()
    {
        if (removeFilterAction == null) {
            removeFilterAction = new RemoveFilterAction(this);
        }

        return removeFilterAction;
    }

    /**
     * Returns the add to selection action.
     *
     * @return the add to selection action
     */
    public Action getAddToSelectionAction()
    {
        if (addToSelectionAction == null) {
            addToSelectionAction = new AddFilterToSelectionAction(this);
        }

        return addToSelectionAction;
    }

    /**
     * Returns the remove from selection action.
     *
     * @return the remove from selection action
     */
    public Action getRemoveFromSelectionAction()
    {
        if (removeFromSelectionAction == null) {
            removeFromSelectionAction = new RemoveFilterFromSelectionAction(this);
        }

        return removeFromSelectionAction;
    }

    /**
     * Returns the set selection action.
     *
     * @return the set selection action
     */
    public Action getSetSelectionAction()
    {
        if (setSelectionAction == null) {
            setSelectionAction = new SetFilterToSelectionAction(this);
        }

        return setSelectionAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFilterRow()
    {
        int rowCount = model.getRowCount();
        if (rowCount > 0) {
            getFilterTable().removeEditor();

            int[] rows = getFilterTable().getSelectedRows();

            if (rows.length > 0) {
                for (int i = rows.length - 1; i >= 0; i--) {
                    int row = rows[i];
                    model.filters.remove(row);
                    model.fireTableRowsDeleted(row, row);
                }

            } else { // Else remove last
                int row = rowCount - 1;
                model.filters.remove(row);
                model.fireTableRowsDeleted(row, row);
            }
        }

        updateActionStates(getFilterTable().isEnabled());
    }

    /**
     * Adds a filter row and updates the action states.
     */
    @Override
    public void addFilterRow()
    {
        FilteringUtils.addFilter(getModel());
        updateActionStates(getFilterTable().isEnabled());
    }

    /**
     * Adds the filter to the selection basket.
     */
    @Override
    public void addToSelectionBasket()
    {
        commitCellEditor();
        FilteringUtils.addToSelectionBasket(getFilter());
    }

    /**
     * Opens a filter file and sets the filter criteria in this filtering panel. This replaces
     * all filter rules if there are any.
     */
    @Override
    public void openFilterFile()
    {
        String title = res.getString("FilteringViewPanel.ChooseFile.Title");
        SafOpenDialog chooser = new SafOpenDialog(this, title, ResourceType.Filter.name(), fileTypeFilter);
        chooser.setDefaultDirectory(FilteringPlugin.getInstance().getFilterFolder());
        
        if (chooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
            Resource resource = chooser.getSelectedResource();
            if (resource != null) {
                openFilter(resource);            
            }
        }
    }
    
    /**
     * Reads the filters from the given resource and replaces the current filters with them.
     *
     * @param resource the resource to read the filters from
     */
    public void openFilter(Resource resource)
    {
        InputStream inputStream = null;

        try {
            inputStream = resource.getInputStream();
            if (!Session.isViewer()) {
                try {

                    ObjectInputStream in = new ObjectInputStream(inputStream);
                    // Only the classes that saving a filter file writes: the filters, their values and collections.
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.renlerex.**;!*"));
                    commitCellEditor();

                    Vector<ClassAndPropertyFilter> loadedFilters = (Vector) in.readObject();
                    model.filters.clear();
                    model.filters.addAll(loadedFilters);
                    model.fireTableDataChanged();

                    boolean removeFilterEnabled = getFilterTable().isEnabled() && getFilterCount() > 0;
                    getRemoveFilterAction().setEnabled(removeFilterEnabled);
                    updateActionStates(getFilterTable().isEnabled());
                } catch (Exception e) {
                    FilteringUtils.showMessageDialog(OPEN, e, FilteringUtils.getResourceFile(resource), LOG);
                }
            }
        } catch (Exception e) {
            FilteringUtils.showMessageDialog(OPEN, e, FilteringUtils.getResourceFile(resource), LOG);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                FilteringUtils.showMessageDialog(OPEN, e, FilteringUtils.getResourceFile(resource), LOG);
            }
        }
    }

    /**
     * Save the filter to a file.
     */
    @Override
    public void saveFilterToFile()
    {
        File file = Ui.getFile(
                this,
                FilteringPlugin.getInstance().getLatestFilterFolder(),
                res.getString("FilteringViewPanel.SaveAs.Title"),
                new FileTypeFilter[] {fileTypeFilter},
                JFileChooser.SAVE_DIALOG);

        if (file != null) {
            try {
                FilteringPlugin.getInstance().setLatestFilterFolder(file);
                commitCellEditor();
                try (FileOutputStream fileOut = new FileOutputStream(file);
                     ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                    out.writeObject(model.filters);
                }
            } catch (IOException e) {
                FilteringUtils.showMessageDialog("save", e, file, LOG);
            }
        }
    }

    /**
     * Sets the filter result as the new selection set.
     */
    @Override
    public void setFiltersToSelectionBasket()
    {
        commitCellEditor();
        FilteringUtils.setFiltersToSelectionBasket(getFilter());
    }

    /**
     * Removes the filter result from the selection set.
     */
    @Override
    public void removeFromSelectionBasket()
    {
        commitCellEditor();
        FilteringUtils.removeFromSelectionBasket(getFilter());
    }

    /**
     * Stops the current cell editing, committing the edited value.
     */
    public void commitCellEditor()
    {
        TableCellEditor editor = getFilterTable().getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    /**
     * Updates the enabled flag of the actions.
     *
     * @param enabled
     *            the value that shall be used as a default.
     */
    private void updateActionStates(boolean enabled)
    {
        boolean nonEmptyTable = getModel().getRowCount() > 0;

        getSaveFilterAsAction().setEnabled(enabled && nonEmptyTable);
        getOpenFilterAction().setEnabled(enabled);
        getAddFilterAction().setEnabled(enabled);
        getRemoveFilterAction().setEnabled(enabled && nonEmptyTable);

        boolean selectionEnabled = enabled
                && nonEmptyTable
                && !isRulesetManager()
                && isModelLoaded(); // Prevent selection basket
        // usage in ruleset manager
        // and when the model is not loaded

        getSetSelectionAction().setEnabled(selectionEnabled);
        getAddToSelectionAction().setEnabled(selectionEnabled);
        getRemoveFromSelectionAction().setEnabled(selectionEnabled);
    }

    /**
     * Updates the target values of the filters
     */
    public void updateFilters()
    {
        for (ClassAndPropertyFilter filter : model.filters) {
            filter.refreshTargetValue();
        }
    }

    /**
     * Enable the remove row action when a filter is selected in the table.
     */
    private class RowSelectionListener
        implements ListSelectionListener
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            boolean removeFilterEnabled = getFilterTable().getSelectedRowCount() > 0;
            getRemoveFilterAction().setEnabled(removeFilterEnabled);
        }
    }

    /**
     * A cell editor that supports {@link PropertyComboBoxPanel}.
     */
    private final class PropertyComboBoxPanelCellEditor
        extends ComboBoxPanelCellEditor
    {
        private static final long serialVersionUID = 1L;

        /**
         * The {@link PropertyComboBoxPanel}.
         */
        private final PropertyComboBoxPanel propertyComboBoxPanel;

        /**
         * Creates a cell editor with a specified {@link PropertyComboBoxPanel}.
         */
        private PropertyComboBoxPanelCellEditor(PropertyComboBoxPanel propertyComboBoxPanel)
        {
            super(propertyComboBoxPanel);
            this.propertyComboBoxPanel = propertyComboBoxPanel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JComboBox combo = (JComboBox) getComponent();

            Class classRef = (Class) table.getValueAt(row, 1);
            PropertyReference[] properties =
                    FilteringPlugin.getInstance().getPropertiesForClass(classRef);
            ArrayList<PropertySetPropertyReference> quantities =
                    new ArrayList<PropertySetPropertyReference>();
            DefaultComboBoxModel comboModel = (DefaultComboBoxModel) combo.getModel();
            // save quantities
            for (int i = comboModel.getSize() - 1; i >= 0; i--) {
                if (comboModel.getElementAt(i) instanceof PropertySetPropertyReference) {
                    quantities.add((PropertySetPropertyReference) comboModel.getElementAt(i));
                }
            }
            comboModel.removeAllElements();
            for (PropertyReference property : properties) {
                comboModel.addElement(property);
            }
            // readd quantities
            for (PropertySetPropertyReference q : quantities) {
                comboModel.addElement(q);
            }
            comboModel.setSelectedItem(value);
            propertyComboBoxPanel.setPropertyClass(classRef, (PropertyReference) value);

            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean stopCellEditing()
        {
            boolean stopped = super.stopCellEditing();
            // Repaint the table after having stopped the editor.
            getFilterTable().repaint();

            return stopped;
        }
    }

    /**
     * A combo box panel for choosing a property with a {@link PropertyChooserDialog}.
     */
    private class PropertyComboBoxPanel
        extends ComboBoxPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Creates the property panel.
         */
        private PropertyComboBoxPanel()
        {
            super(false);
        }

        @Override
        protected OkCancelDialog createDialog()
        {
            return new PropertyChooserDialog(Application.getApplication().getFrame(), true);
        }

        @Override
        protected void dialogOkPressed()
        {
            PropertyReference newProperty = ((PropertyChooserDialog) getDialog()).getPropertyReference();

            if (newProperty != null) {
                JComboBox comboBox = getJComboBox();
                boolean addProperty = false;

                if (newProperty instanceof PropertySetPropertyReference) {
                    addProperty = true;
                    
                    for (int i = 0; i < comboBox.getItemCount(); ++i) {
                        Object item = comboBox.getItemAt(i);
                        if (newProperty.equals(item)) {
                            // Update the quantity type of the existing property
                            ((PropertySetPropertyReference) item).setQuantityType(
                                ((PropertySetPropertyReference) newProperty).getQuantityType());
                            addProperty = false;
                        }
                    }
                } else if (newProperty instanceof IdentificationPropertyReference) {
                    addProperty = true;
                    for (int i = 0; i < comboBox.getItemCount(); ++i) {
                        Object item = comboBox.getItemAt(i);
                        
                        if (item == null) {
                            continue;
                        }
                        
                        if (newProperty.toString().equals(item.toString())) {
                            if (newProperty == item) {
                                addProperty = false;
                            } else {
                                // Select the previously added property
                                newProperty = (PropertyReference) item;
                                addProperty = false;
                                break;
                            }
                        }
                    }
                } else if (newProperty instanceof ClassificationPropertyReference) {
                    addProperty = true;
                }  else if (newProperty instanceof RelationPropertyReference) {
                    addProperty = true;
                    
                    for (int i = 0; i < comboBox.getItemCount(); ++i) {
                        if (newProperty.equals(comboBox.getItemAt(i))) {
                            addProperty = false;                            
                        }
                    }
                }
                
                if (addProperty) {
                    comboBox.addItem(newProperty);
                }

                comboBox.setSelectedItem(newProperty);
            }
        }

        /**
         * Sets the property panel to display properties based on a specific class.
         *
         * @param c the class to be used as the base of all displayed properties
         * @param property the currently selected property
         */
        private void setPropertyClass(Class c, PropertyReference property)
        {
            ((PropertyChooserDialog) getDialog()).setClass(c, property);
        }
    }

    /**
     * A cell editor for the filter state column.
     */
    private final class StateComboBoxRenderer
        extends DefaultCellEditor
    {
        private static final long serialVersionUID = 1L;

        private StateComboBoxRenderer(JComboBox comboBox)
        {
            super(comboBox);

            comboBox.setModel(new DefaultComboBoxModel<FilterState>(FilterState.values()));
            comboBox.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(
                        JList list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus)
                {
                    list.setToolTipText(((FilterState) value).getTooltipText());
                    
                    return super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JComboBox combo = (JComboBox) getComponent();

            combo.setModel(new DefaultComboBoxModel<FilterState>(FilterState.values()));
            combo.setToolTipText(((FilterState) value).getTooltipText());
            
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

    }

    /**
     * A cell renderer for the filter state column.
     */
    private final class StateCellRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            setToolTipText(((FilterState) value).getTooltipText());
            
            return super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
        }

    }

}
