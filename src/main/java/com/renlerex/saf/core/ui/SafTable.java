/*
 * Extends the SwingX table with row editing actions, an optional toolbar, tip data, and
 * spreadsheet import and export. Each action is created lazily by its getter and kept in a field.
 * setEnableStates then enables only the actions already created, based on the table's enabled
 * state, row count and selection. It reruns on every model event, every settled selection change
 * and every call to setEnabled. Add, remove and move only act when the model is a
 * ModifiableTableModel. Subclasses supply the new-row data and the data source hooks, whose base
 * versions throw UnsupportedOperationException.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.AlternateColorHighlighter;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.TipInterface;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.actions.ExportToExcelAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.RunDataSourceWizardAction;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlightPredicate;

@ExtensionInterface
public class SafTable extends JXTable implements TipInterface,
    KeyListener, ListSelectionListener, TableModelListener {
    private static final long serialVersionUID = 1L;

    /**
     * Each action field stays null until its getter or setter fills it; setEnableStates skips null
     * fields, so an action that was never created is never touched.
     */
    private RemoveRowAction removeRowAction = null;
    private AddRowAction addRowAction = null;
    private MoveAction moveUpAction = null;
    private MoveAction moveDownAction = null;
    private RunDataSourceWizardAction importFromExcelAction = null;
    private ExportToExcelAction exportToExcelAction = null;

    /**
     * Set only by createPanelWithToolBar or setToolBar, and null otherwise.
     */
    private DefaultViewToolBar toolBar = null;
    /**
     * Tip text, priority and location are only stored here and handed back through the
     * TipInterface getters.
     */
    private String tip = null;
    private int tipPriority = 0;
    private Point tipLocation = null;

    /**
     * Creating the action the first time also registers this table as its own key listener, so
     * Delete and Backspace only start removing rows once this getter or setRemoveRowAction has
     * run.
     */
    public AbstractSafAction getRemoveRowAction() {
        if (removeRowAction == null) {
            removeRowAction = new RemoveRowAction();
            addKeyListener(this);
        }
        // else already initialized
        return removeRowAction;
    }

    public AbstractSafAction getAddRowAction() {
        if (addRowAction == null) {
            addRowAction = new AddRowAction();
        }
        // else already initialized
        return addRowAction;
    }

    /**
     * Replaces the add action; setEnableStates then drives the new one instead.
     */
    public void setAddRowAction(AddRowAction addRowAction) {
        this.addRowAction = addRowAction;
    }

    /*
     * Registers this table as key listener so that the delete keys trigger the remove action.
     */
    public void setRemoveRowAction(RemoveRowAction removeRowAction) {
        this.removeRowAction = removeRowAction;
        addKeyListener(this);
    }

    public AbstractSafAction getMoveUpAction() {
        if (moveUpAction == null) {
            moveUpAction = new MoveUpAction();
        }
        return moveUpAction;
    }

    public AbstractSafAction getMoveDownAction() {
        if (moveDownAction == null) {
            moveDownAction = new MoveDownAction();
        }
        return moveDownAction;
    }

    /**
     * The first call asks getRequirementSolutionMap for the map, so it throws unless a subclass
     * overrides that method or setImportAction supplied an action first.
     */
    public RunDataSourceWizardAction getImportFromExcelAction() {
        if (importFromExcelAction == null) {
            importFromExcelAction = new ImportFromExcelAction(getRequirementSolutionMap());
        }
        return importFromExcelAction;
    }

    public void setImportAction(RunDataSourceWizardAction importAction) {
        importFromExcelAction = importAction;
    }

    /**
     * The default export action sends getExportTableModels and getSheetNames of this table to the
     * external data plugin.
     */
    public ExportToExcelAction getExportToExcelAction() {
        if (exportToExcelAction == null) {
            exportToExcelAction = new ExportExcelAction();
        }
        return exportToExcelAction;
    }

    /**
     * Builds a new toolbar, stores it as the current one and places it above the table's scroll
     * pane, showing initialVisibleRowCount rows at first. With -1 the viewport keeps its default
     * preferred height.
     */
    public JPanel createPanelWithToolBar(boolean includeModificationButtons,
                                         boolean includeMovementButtons,
                                         boolean includeImportToExcelButton,
                                         int initialVisibleRowCount) {
        JPanel panel = new JPanel(new GridBagLayout());
        // Row 0 spans the full width with no vertical weight, so the toolbar keeps its preferred
        // height.
        GridBagConstraints gbc = new GridBagConstraints(
            0, 0,
            1, 1,
            1.0, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0);
        // The toolbar is kept in the field, so getToolBar returns the one placed in this panel;
        // includeImportToExcelButton controls both the import and the export button.
        toolBar = buildToolBar(includeModificationButtons,
                               includeMovementButtons,
                               includeImportToExcelButton);
        panel.add(toolBar, gbc);
        // The same constraints are reused for row 1, now taking all extra height and leaving a 3
        // pixel gap below the toolbar.
        gbc.weighty = 1.0;
        gbc.insets.top = 3;
        gbc.gridy++;
        JScrollPane spane = null;
        if (initialVisibleRowCount == -1) {
            spane = Ui.createScrollPane(this);
        } else {
            spane = Ui.createScrollPane(this, initialVisibleRowCount);
        }
        panel.add(spane, gbc);
        return panel;
    }

    public DefaultViewToolBar getToolBar() {
        return toolBar;
    }

    public void setToolBar(DefaultViewToolBar toolBar) {
        this.toolBar = toolBar;
    }

    /**
     * Groups go in the order add/remove, move up/down, import/export, with a separator only before
     * a group that follows an earlier one. For example, movement and Excel without modification
     * gives up, down, separator, import, export. The getters create any missing action, so asking
     * for modification buttons also registers the key listener.
     */
    private DefaultViewToolBar buildToolBar(boolean includeModificationButtons,
                                            boolean includeMovementButtons,
                                            boolean includeExcelButtons) {
        DefaultViewToolBar newToolBar = new DefaultViewToolBar("");
        if (includeModificationButtons) {
            newToolBar.add(getAddRowAction());
            newToolBar.add(getRemoveRowAction());
        }
        if (includeMovementButtons) {
            if (includeModificationButtons) {
                newToolBar.addSeparator();
            }
            newToolBar.add(getMoveUpAction());
            newToolBar.add(getMoveDownAction());
        }
        if (includeExcelButtons) {
            if (includeModificationButtons || includeMovementButtons) {
                newToolBar.addSeparator();
            }
            newToolBar.add(getImportFromExcelAction());
            newToolBar.add(getExportToExcelAction());
        }
        return newToolBar;
    }

    /**
     * Recomputes which existing actions may be used; when isEnabled is false every created action
     * is turned off.
     */
    public void setEnableStates(boolean isEnabled) {
        if (addRowAction != null) {
            addRowAction.setEnabled(isEnabled);
        }
        if (removeRowAction != null) {
            // Remove and export need at least one row.
            removeRowAction.setEnabled(isEnabled && (getRowCount() > 0));
        }
        if (importFromExcelAction != null) {
            importFromExcelAction.setEnabled(isEnabled);
        }
        if (exportToExcelAction != null) {
            exportToExcelAction.setEnabled(isEnabled && (getRowCount() > 0));
        }
        if (moveUpAction != null) {
            // getSelectedRow gives the lowest selected index, so moving up is allowed unless the
            // selection includes row 0 or is empty (-1).
            moveUpAction.setEnabled(isEnabled && (getSelectedRow() >= 1));
        }
        if (moveDownAction != null) {
            if (isEnabled) {
                // getSelectedRows is in ascending order, so the last entry is the bottom-most
                // selected row. With 5 rows, selecting 1 and 3 enables moving down, while
                // selecting 2 and 4 disables it because row 4 is already last.
                int[] selectedRows = getSelectedRows();
                if (selectedRows.length > 0) {
                    int topIndex = selectedRows[selectedRows.length-1];
                    isEnabled = ((topIndex >= 0) && (topIndex < getRowCount()-1));
                } else {
                    isEnabled = false;
                }
            }
            moveDownAction.setEnabled(isEnabled);
        }
    }

    public SafTable() {
        this(null, HighlightPredicate.ROLLOVER_ROW);
    }

    public SafTable(HighlightPredicate hp) {
        this(null, hp);
    }

    public SafTable(TableModel fromModel, HighlightPredicate hp) {
        this(fromModel, -2, hp);
    }

    public SafTable(TableModel model) {
        this(model, -2, HighlightPredicate.ROLLOVER_ROW);
    }

    public SafTable(TableModel model, int urlColumns,
                    HighlightPredicate hp) {
        super(model);
        initSafDefaults(urlColumns, hp);
        // -2 is the value the other constructors pass to leave out the UrlMouseListener; any other
        // value installs one.
        if (urlColumns != -2) {
            addMouseListener(new UrlMouseListener(this, urlColumns));
        }
        UnitSettingUtils.setDefaultCellRenderers(this);
        UnitSettingUtils.setDefaultCellEditors(this);
    }

    public SafTable(TableModel model, int urlColumns) {
        this(model, urlColumns, HighlightPredicate.ROLLOVER_ROW);
    }

    /**
     * Runs inside the constructor, so an override sees the subclass's own fields still at their
     * default values.
     */
    protected void initSafDefaults(int urlColumns, HighlightPredicate highlighter) {
        addHighlighter(new AlternateColorHighlighter(urlColumns, highlighter));
        // Only the ROLLOVER_CELL predicate, compared by identity, switches the table to cell
        // selection.
        if (HighlightPredicate.ROLLOVER_CELL == highlighter) {
            setCellSelectionEnabled(true);
        }
        // Sorting and column reordering are off, which makes getValueAt and setValueAt hand their
        // indices straight to the model.
        setSortable(false);
        setOpaque(false);
        getTableHeader().setReorderingAllowed(false);
        setGridColor(Color.lightGray);
        setRowMargin(0);
        setRowHeight(Theme.getTableRowHeight());
        setShowHorizontalLines(false);
    }

    /**
     * With header reordering on, JXTable converts the view indices. Otherwise, including when
     * there is no header, row and column go unchanged to the model, which is the default because
     * initSafDefaults turns reordering off.
     */
    public Object getValueAt(int row, int column) {
        if (getTableHeader()!=null && getTableHeader().getReorderingAllowed()) {
            return super.getValueAt(row, column);
        } // else values not in view order (passed directly to model instead...)
        return getModel().getValueAt(row, column);
    }

    /**
     * Uses the same routing as getValueAt, so a read and a write with the same indices address the
     * same cell.
     */
    public void setValueAt(Object value, int row, int column) {
        if (getTableHeader()!=null && getTableHeader().getReorderingAllowed()) {
            super.setValueAt(value, row, column);
        } // else values not in view order (passed directly to model instead...)
        else {
            getModel().setValueAt(value, row, column);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        /*
         * Also passes the enabled state on to the default cell renderers that are components.
         */
        super.setEnabled(enabled);
        // The actions follow the same state, still limited by row count and selection.
        setEnableStates(enabled);
        // defaultRenderersByColumnClass is JTable's map of renderers per column class; only
        // entries that are themselves Components get the new state.
        Iterator<Object> renderers = defaultRenderersByColumnClass.values().iterator();
        while (renderers.hasNext()) {
            Object defaultRenderer = renderers.next();
            if (defaultRenderer instanceof Component) {
                ((Component) defaultRenderer).setEnabled(enabled);
            } // else not UI component
        }
    }

    /**
     * Applies the same width to every column currently in the column model.
     */
    public void setAllColumnWidths(int minMaxPrefWidth, boolean isFixed) {
        for (int i = 0; i < getColumnCount(); i++) {
            setColumnWidth(i, minMaxPrefWidth, isFixed);
        }
    }

    /**
     * Preferred and current width are always set. Only a fixed column also pins min and max to
     * that value and blocks resizing, and a later non-fixed call leaves those limits as they were.
     */
    public void setColumnWidth(int columnIndex, int minMaxPrefWidth, boolean isFixed) {
        TableColumnModel tableColumnModel = getColumnModel();
        if (tableColumnModel != null) {
            // columnIndex counts columns in the order the column model holds them.
            TableColumn column = tableColumnModel.getColumn(columnIndex);
            if (column != null) {
                column.setPreferredWidth(minMaxPrefWidth);
                column.setWidth(minMaxPrefWidth);
                if (isFixed) {
                    column.setMinWidth(minMaxPrefWidth);
                    column.setMaxWidth(minMaxPrefWidth);
                    column.setResizable(false);
                } // else not fixed
            } // else no column specified
        } // else no column model
    }

    public String getTip() {
        return tip;
    }

    public int getTipPriority() {
        return tipPriority;
    }

    public Point getTipLocation() {
        return tipLocation;
    }

    public void setTip(String tip, int tipPriority, Point tipLocation) {
        this.tip = tip;
        this.tipPriority = tipPriority;
        this.tipLocation = tipLocation;
    }

    /*
     * Returns the data for a new row. Subclasses must implement this.
     */
    public Vector<Object> getDataRow() {
        // AddRowAction calls this for every insert, so adding rows throws until a subclass
        // overrides it.
        throw new UnsupportedOperationException("getDataRow is unimplemented");
    }

    /*
     * Subclasses must implement this table specific data source requirements.
     */
    public DataSourceRequirementSolutionMap getRequirementSolutionMap() {
        throw new UnsupportedOperationException("getRequirementSolutionMap is unimplemented");
    }

    /**
     * ImportFromExcelAction puts this requirement into the solution map before running the wizard.
     */
    public DataSourceRequirement getDataSourceRequirement() {
        throw new UnsupportedOperationException("getDataSourceRequirement is unimplemented");
    }

    /**
     * Receives the solution chosen in the wizard; the import action then fires a full data change
     * on the model.
     */
    public void convertDataSourceSolution(DataSourceSolution solution) {
        throw new UnsupportedOperationException("convertDataSourceSolution is unimplemented");
    }

    /**
     * One name, pairing with the single model returned by getExportTableModels.
     */
    public String[] getSheetNames() {
        return new String[] { "Sheet 1" };
    }

    /*
     * Copies the column names and the converted values of the table model into a
     * DefaultTableModel for export.
     */
    public TableModel[] getExportTableModels() {
        TableModel tableModel = getModel();
        Vector<Object> columnNames = new Vector<Object>(tableModel.getColumnCount() - 1);
        Vector<Vector<Object>> data = new Vector<Vector<Object>>(tableModel.getRowCount());

        // viewIndex just runs alongside column, so the export follows model column order, not any
        // view order.
        int viewIndex = 0;
        for (int column = 0; column < tableModel.getColumnCount(); column++) {
            columnNames.add(tableModel.getColumnName(viewIndex));
            viewIndex++;
        }

        // For a model of 2 rows and 3 columns this builds 3 names and 2 rows of 3 converted
        // values, all read from the model rather than the view.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Vector<Object> nextRow = new Vector<Object>(tableModel.getColumnCount() - 1);
            data.add(nextRow);
            viewIndex = 0;
            for (int column = 0; column < tableModel.getColumnCount(); column++) {
                // convertValue also gets the model position, which subclasses can use for
                // conversion per cell.
                nextRow.add(convertValue(tableModel.getValueAt(row, viewIndex), row, viewIndex));
                viewIndex++;
            }
        }

        return new TableModel[] { new DefaultTableModel(data, columnNames) };
    }

    /*
     * Converts a value for export. Classes are replaced by their localized class name, other
     * values are returned unchanged.
     */
    public Object convertValue(Object value) {
        if (value instanceof Class) {
            value = SEntity.getLocalizedClassName((Class) value);
        }
        return value;
    }

    /*
     * Converts the value at the given row and column for export. By default this delegates to
     * convertValue(Object); subclasses may use the position for their own conversion.
     */
    public Object convertValue(Object value, int row, int column) {
        return convertValue(value);
    }

    // ////////////////////////////////
    // KeyListener interface implementation
    public void keyTyped(KeyEvent e) {
    } // empty as not used but must be here

    public void keyPressed(KeyEvent e) {
    } // empty as not used but must be here

    /**
     * Only Delete and Backspace count, and only while the table is editable and a remove action
     * exists. Unlike the toolbar button, no selection means nothing is removed.
     */
    public void keyReleased(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (isEditable() && removeRowAction != null && (keyCode == KeyEvent.VK_DELETE || keyCode ==
                KeyEvent.VK_BACK_SPACE)) {
            removeRowAction.removeSelectedRows();
        }
    }

    // EOF KeyListener interface implementation
    // ////////////////////////////////
    // ////////////////////////////////
    // TableModelListener interface implementation
    public void tableChanged(TableModelEvent event) {
        // JTable listens to its own model, so every model event refreshes the actions before
        // JXTable handles the change.
        setEnableStates(isEnabled());
        super.tableChanged(event);
    }

    // ////////////////////////////////
    // ListSelectionListener interface implementation
    public void valueChanged(ListSelectionEvent event) {
        super.valueChanged(event);
        // Skips the intermediate events of a drag, so the actions are recomputed once the
        // selection settles.
        if (!event.getValueIsAdjusting()) {
            setEnableStates(isEnabled());
        }
    }

    // EOF ListSelectionListener interface implementation
    // ////////////////////////////////
    public class RemoveRowAction extends AbstractSafAction {
        private static final long serialVersionUID = 1L;

        protected RemoveRowAction() {
            super("SafTable.RemoveRowAction", Application.getResources(), 0);
        }

        /**
         * Removes the selected rows, or the last row when none is selected; for example, with 4
         * rows and no selection, row 3 goes. Does nothing unless the model is a
         * ModifiableTableModel with rows.
         */
        public void performAction(ActionEvent e) {
            TableModel model = getModel();
            if ((model instanceof ModifiableTableModel) && (model.getRowCount() > 0)) {
                ModifiableTableModel dataModel = (ModifiableTableModel) model;
                if (!removeSelectedRows()) {
                    dataModel.removeRow(dataModel.getRowCount() - 1);
                } // else selected rows removed
                // Re-evaluates with true, so the actions are then enabled by row count and
                // selection even if the table itself is disabled.
                setEnableStates(true);
            }
        }

        private boolean removeSelectedRows() {
            boolean didRemove = false;
            TableModel model = getModel();
            if ((model instanceof ModifiableTableModel) && (model.getRowCount() > 0)) {
                ModifiableTableModel dataModel = (ModifiableTableModel) model;
                int[] selectedRows = getSelectedRows();
                // The row indices are saved first, then the whole selection is cleared, so no
                // selected index points at a row being removed.
                getSelectionModel().removeSelectionInterval(0, dataModel.getRowCount() - 1);
                // Removes from the highest selected index down so the lower indices stay valid;
                // for example, selection 1 and 3 removes row 3, then row 1. The loop also stops
                // once i is no longer below the shrinking row count.
                for (int i = (selectedRows.length - 1); 0 <= i && i < dataModel.getRowCount(); --i) {
                    dataModel.removeRow(selectedRows[i]);
                }
                // True whenever rows were selected, which tells performAction not to remove the
                // last row as well.
                didRemove = (0 < selectedRows.length);
            } // else no rows to remove
            return didRemove;
        }
    }

    public class AddRowAction extends AbstractSafAction {
        private static final long serialVersionUID = 1L;

        protected AddRowAction() {
            super("SafTable.AddRowAction", Application.getResources(), 0);
            super.setEnabled(true);
        }

        public void performAction(ActionEvent e) {
            TableModel model = getModel();
            if (model instanceof ModifiableTableModel) {
                ModifiableTableModel dataModel = (ModifiableTableModel) model;
                // Inserts before the selected row, so with row 2 selected the new row becomes row
                // 2. Without a selection, getSelectedRow is -1 and the row is appended at index
                // getRowCount.
                int row = getSelectedRow();
                if (row == -1) {
                    // add row after the last
                    row = model.getRowCount();
                } // else add row before the selected
                if (row >= 0) {
                    Vector<Object> dataRow = getDataRow();
                    dataModel.addRow(row, dataRow);
                    setEnableStates(true);
                } // else cannot add row
            } // else no way to add row
        }
    }

    /**
     * Shared by both move directions; moveUp only picks the offset, -1 or +1, handed to the
     * model's moveRows.
     */
    protected class MoveAction extends AbstractSafAction {
        private static final long serialVersionUID = 1L;
        /**
         * Move upwards, if true, and down, if false.
         */
        private final boolean moveUp;

        protected MoveAction(String key, boolean moveUp, int mode) {
            super(key, Application.getResources(), mode);
            this.moveUp = moveUp;
        }

        public void performAction(ActionEvent e) {
            int[] rows = getSelectedRows();
            if (0 < rows.length) {
                // removeEditor discards any open cell editor, so it is not left over a row that
                // moves.
                removeEditor();

                TableModel tableModel = getModel();
                if (tableModel instanceof ModifiableTableModel) {
                    int offset = (moveUp ? -1 : +1);
                    ((ModifiableTableModel) tableModel).moveRows(rows, offset);
                    ListSelectionModel selectionModel = getSelectionModel();
                    // The selection follows the moved rows: rows 2 and 3 moved up are reselected
                    // as 1 and 2. Bounds are not checked here; setEnableStates disables the action
                    // when the selection touches the first or last row.
                    selectionModel.clearSelection();
                    for (int i = 0; i < rows.length; ++i) {
                        int row = (rows[i] + offset);
                        selectionModel.addSelectionInterval(row, row);
                    }
                }
            }
        }
    }

    protected class MoveUpAction extends MoveAction {
        private static final long serialVersionUID = 1L;

        protected MoveUpAction() {
            super("SafTable.MoveUpAction", true, 0);
        }
    }

    protected class MoveDownAction extends MoveAction {
        private static final long serialVersionUID = 1L;

        protected MoveDownAction() {
            super("SafTable.MoveDownAction", false, 0);
        }
    }

    /**
     * Runs the data source wizard for this table's single requirement and loads the chosen
     * solution into the model.
     */
    public class ImportFromExcelAction extends RunDataSourceWizardAction {
        private static final long serialVersionUID = 1L;

        protected ImportFromExcelAction(DataSourceRequirementSolutionMap solutionMap) {
            super(ExternalDataPlugin.getInstance(), solutionMap);
        }

        public void performAction(ActionEvent e) {
            DataSourceRequirementSolutionMap map = super.getRequirementSolutionMap();
            // Clearing first leaves only this table's requirement, with no solution yet, in the
            // map the wizard works on.
            map.clear();
            map.put(SafTable.this.getDataSourceRequirement(), null);
            super.performAction(e);
            // The choice is read back from the same map after the wizard returns; null leaves the
            // table data as it was.
            DataSourceSolution solution = map.getSelectedDataSourceSolution();
            // The model must be an AbstractTableModel, or the cast that fires the data change
            // throws after the conversion has run.
            if (solution != null) {
                SafTable.this.convertDataSourceSolution(solution);
                ((AbstractTableModel) SafTable.this.getModel()).fireTableDataChanged();
            } // else no solution
            // Runs whether or not anything was imported.
            SafTable.this.setEnableStates(true);
        }
    }

    protected class ExportExcelAction extends ExportToExcelAction {
        private static final long serialVersionUID = 1L;

        protected ExportExcelAction() {
            super(ExternalDataPlugin.getInstance());
        }

        /**
         * Passes this table, its export models, their sheet names and the action's default path to
         * the shared plugin instance.
         */
        public void performAction(ActionEvent e) {
            ExternalDataPlugin excelPlugin = ExternalDataPlugin.getInstance();
            excelPlugin.exportTableToExcel(SafTable.this, SafTable.this.getExportTableModels(),
                    SafTable.this.getSheetNames(), getDefaultPath());
        }

        @Override
        public void reactToPluginEvent(PluginStateChangedEvent event) {
            // no reaction to plugin state changes
        }
    }
}
