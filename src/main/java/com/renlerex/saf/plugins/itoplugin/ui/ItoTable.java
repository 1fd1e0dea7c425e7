package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.ui.ItemTableCellRenderer;
import com.renlerex.sae.ui.ExcelAdapter;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.core.ui.BooleanTableCellRenderer;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentVisualizationTask;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table containing the ITO table, presenting the objects included the discipline-specific
 * categories in rows, and their properties in columns.
 */
@ExtensionInterface
final class ItoTable extends SafTable
        implements Visualizable, MouseMotionListener, ListSelectionListener
{
    private static final long serialVersionUID = 1L;

    private final ItoTableModel tableModel = new ItoTableModel();
    private final ClipboardAdapter clipboardAdapter;
    private final ItoPanel itoPanel;

    /**
     * Row and column under the last mouse press, or -1 when the press hit no cell. editColumn also
     * sets the column, so addColumn inserts at the column being edited.
     */
    private int pressedColumnIndex = 0;
    private int pressedRowIndex = 0;
    /**
     * Set by header drags and cleared in mouseReleased, where a set flag turns the drag into a
     * column move in the settings.
     */
    private boolean isDragged = false;

    /**
     * Stored by requestVisualization and read back when the visualizer calls visualize(this).
     */
    private boolean visualizeSelected = false;
    private boolean visualizeFootprints = false;

    ItoTable(ItoPanel itoPanel)
    {
        super(null, -1);
        this.itoPanel = itoPanel;
        setModel(tableModel);

        setDefaultRenderer(Boolean.class, new BooleanTableCellRenderer());
        setDefaultRenderer(BuildingIndustryDomains.class, Ui.getDomainTableCellRenderer());
        setDefaultRenderer(Entity.class, new ItemTableCellRenderer());
        setDefaultRenderer(MaterialInfo.class, new MaterialTableCellRenderer());
        setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());

        DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateFormat();
        setDefaultRenderer(DateFormat.class, new FormattedTableCellRenderer(dateFormat));

        // The same listener sits on the body and the header, so a press in either records the
        // pressed row and column.
        TableMouseListener mouseListener = new TableMouseListener();
        addMouseListener(mouseListener);
        getTableHeader().addMouseListener(mouseListener);
        getTableHeader().addMouseMotionListener(this);

        // Cell-level selection is needed because selectRowsWithEqualValues and
        // visualizeSelectedEntities read the selected columns.
        setColumnSelectionAllowed(true);

        // Setup clipboard handling.
        clipboardAdapter = new ClipboardAdapter(this);
    }

    /**
     * Gets the settings of this ITO table.
     *
     * @return The ItoSettings instance currently used by this ITO table.
     */
    ItoSettings getSettings()
    {
        return tableModel.getSettings();
    }

    /**
     * Sets the ItoSettings to use in this ITO table.
     *
     * @param settings The ItoSettings instance to use in this ITO table.
     */
    void setSettings(ItoSettings settings)
    {
        // The model is set first so the header has the new columns before updateUnsyncedHeader
        // relabels them. With null settings the enabled state is left as it was.
        tableModel.setSettings(settings);
        updateAutoResizeMode();
        if (settings != null) {
            if (!settings.isInSync()) {
                ComponentViewerPlugin.getInstance().clearView();
                updateUnsyncedHeader();
            }
            setEnabled(settings.isInSync());
        }
    }

    /**
     * Updates the header of this ITO table. Used only if the ItoSettings is
     * unsynchronized.
     */
    void updateUnsyncedHeader()
    {
        final String result = ItoPlugin.getInstance().getString(
                "Unsynchronized_Results.NAME");
        final TableColumnModel columnModel = getTableHeader().getColumnModel();
        // Expects at least one column. The first header shows the message and all the others are
        // blanked.
        getTableHeader().getColumnModel().getColumn(0).setHeaderValue(result);
        for (int i = 1; i < columnModel.getColumnCount(); i++) {
            getTableHeader().getColumnModel().getColumn(i).setHeaderValue("");
        }
    }

    /**
     * Updates the auto resize mode of this ITO table.
     */
    void updateAutoResizeMode()
    {
        int newResizeMode;
        // When the preferred width exceeds the panel, columns keep their widths and the table
        // scrolls horizontally.
        if (itoPanel.getWidth() < getPreferredSize().getWidth()) {
            // auto fill won't work, default to auto resize off
            newResizeMode = AUTO_RESIZE_OFF;
        } else {
            // auto fill works, default to resizing subsequent columns
            newResizeMode = AUTO_RESIZE_SUBSEQUENT_COLUMNS;
        }

        // Only set when it changes, since setting the mode relayouts the table.
        if (newResizeMode != getAutoResizeMode()) {
            setAutoResizeMode(newResizeMode);
        }
    }

    /**
     * Opens a settings dialog and edits the ITO columns accordingly. Edited column is
     * selected according to the given column index. If a column is not selected, opens an
     * "add column" dialog.
     *
     * @param columnIndex Index of the column to edit.
     */
    void editColumn(int columnIndex)
    {
        // Viewer sessions never edit or add columns.
        if (!Session.isViewer()) {
            pressedColumnIndex = columnIndex;

            ItoColumn column = getSettings().getColumn(columnIndex);
            if (column != null) {
                // Scripted columns open only when script editing is enabled; otherwise the request
                // is ignored.
                if (!column.isScripted() || JavaScriptUtils.isJavaScriptEditingEnabled()) {
                    ItoColumnDialog dialog = new ItoColumnDialog(column, getSettings());
                    Ui.centerInContainer(dialog, ItoPlugin.getInstance().getView().getViewPanel());
                    dialog.setVisible(true);
                    // Only a dialog result of 1 applies the edit.
                    if (dialog.getButton() == OkCancelDialog.OK) {
                        column = dialog.getEditedColumn();
                        getSettings().setColumn(columnIndex, column);
                        ItoPlugin.getInstance().setModelModified(false);
                    }
                }
            } else {
                addColumn();
            }
        }
    }

    /**
     * Opens a settings dialog and adds a new column to the ITO table.
     */
    void addColumn()
    {
        final ItoColumnDialog dialog = new ItoColumnDialog(null, getSettings());
        Ui.centerInContainer(dialog, ItoPlugin.getInstance().getView().getViewPanel());
        dialog.setVisible(true);
        if (dialog.getButton() == OkCancelDialog.OK) {
            final ItoColumn newColumn = dialog.getEditedColumn();
            // pressedColumnIndex is -1 after a press outside any column. For example, a press
            // right of the last column gives -1, so the new column is inserted at 0.
            getSettings().insertColumn(Math.max(0, pressedColumnIndex), newColumn);
            ItoPlugin.getInstance().setModelModified(false);
        }
    }

    /**
     * Zooms to the components of the currently selected rows of the ITO table.
     */
    void zoomToSelectedRows()
    {
        final ItoSettings settings = getSettings();
        if (settings != null) {
            ItoVisualizationUtils.zoomItoRows(settings, getSelectedRows(), true);
        }
    }

    /**
     * Flags this table as dragged. The drags are mostly used to track column drags for
     * reordering column.
     */
    @Override
    public void mouseDragged(MouseEvent event)
    {
        isDragged = true;
    }

    /**
     * Mouse moves are not tracked.
     */
    @Override
    public void mouseMoved(MouseEvent event)
    {
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column)
    {
        // A column's own editor takes precedence over the default editor for its class.
        final ItoColumn itoColumn = tableModel.getColumn(column);
        if (itoColumn != null) {
            final TableCellEditor cellEditor = itoColumn.getTableCellEditor();
            if (cellEditor != null) {
                return cellEditor;
            }
        }

        return super.getCellEditor(row, column);
    }

    /**
     * Selects/deselects the rows in the ITO table.
     *
     * @param event The ListSelectionEvent accompanying the change.
     */
    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        super.valueChanged(event);
        // Intermediate events from drag selection, or from the batch in selectRowsWithEqualValues,
        // are skipped. Settings must be set here.
        if (event.getValueIsAdjusting() || !getSettings().isInSync()) {
            return;
        }

        final int[] selectedRows = getSelectedRows();
        final boolean itemsSelected = selectedRows.length > 0;
        // Row actions are enabled only while at least one row is selected.
        ItoPlugin.getInstance().getView().setActionsEnabled(itemsSelected);

        // Visualize selected items.
        requestVisualization(true, false);

        // Show the first component of a single selected row in the component viewer.
        if (selectedRows.length == 1) {
            // Selected row indices are used directly as indices into the settings rows.
            final ArrayList<IComponent> components =
                    getSettings().getRows()[selectedRows[0]].getComponents();
            if (components.size() > 0) {
                ComponentViewerPlugin.getInstance().viewComponent((IObject)components.get(0), false);
            }
        }
    }

    /**
     * Returns a collection of components in the ITO table rows that are selected. Note that
     * the component collection may contain duplicates.
     *
     * @return A collection of selected components in the table.
     */
    Collection<IComponent> getSelectedComponents()
    {
        // Duplicates are possible because a component can belong to several rows.
        final ArrayList<IComponent> components = new ArrayList<>(512);
        final int[] selection = this.getSelectedRows();
        final ItoTableModel model = (ItoTableModel)getModel();

        // Get all components in selection.
        for (int index : selection) {
            components.addAll(model.getRow(index).getComponents());
        }

        return components;
    }

    /**
     * Requests visualization of rows in the ITO table.
     *
     * @param visualizedSelected A flag denoting the operation to visualize selected items.
     *                           When false, all the ITO table items are visualized.
     * @param visualizeFootprints A flag denoting whether item footprints should be
     *                            visualized.
     */
    void requestVisualization(boolean visualizedSelected, boolean visualizeFootprints)
    {
        final ItoSettings settings = getSettings();
        // With no rows nothing is requested and the stored flags stay unchanged.
        if (settings != null && settings.getRows().length > 0) {
            this.visualizeSelected = visualizedSelected;
            this.visualizeFootprints = visualizeFootprints;
            VisualizationPlugin.getInstance().getVisualizer().visualize(this);
        }
    }

    /**
     * Makes the visualization technique to visualize ITO table entities.
     *
     * @param visualization The VisualizationInterface to use in visualization.
     */
    @Override
    public void visualize(VisualizationInterface visualization)
    {
        final ItoSettings settings = getSettings();

        // Checked again because the settings may have changed between the request and this
        // callback.
        if (settings != null && settings.getRows().length > 0) {
            if (visualizeSelected) {
                ItoVisualizationUtils.vizualizeItoRows(visualization, settings,
                        getSelectedRows(), visualizeFootprints);
            } else {
                ItoVisualizationUtils.vizualizeItoRows(visualization, settings.getRows(),
                        visualizeFootprints);
            }
        }
    }

    /**
     * Selects rows, in which the properties of selected rows have equal values as in the
     * selected rows.
     */
    void selectRowsWithEqualValues()
    {
        final ItoSettings settings = getSettings();
        final int[] columnSelection = getSelectedColumns();
        final int[] rowSelection = getSelectedRows();

        // A row is added when, for every selected column, its value equals that of any one
        // selected row. For example, with rows 2 and 5 and columns A and B selected, row 7 is
        // added if its A and B match row 2, or if they match row 5.
        if (settings != null && columnSelection.length > 0 && rowSelection.length > 0) {
            ListSelectionModel selectionModel = getSelectionModel();
            // Groups the additions so valueChanged ignores the intermediate events.
            selectionModel.setValueIsAdjusting(true);
            final ItoRow[] rows = getSettings().getRows();

            // Match all rows to selection
            for (int i = 0; i < rowSelection.length; ++i) {
                final int rowIndex = rowSelection[i];

                for (int row = 0; row < rows.length; ++row) {
                    // binarySearch relies on getSelectedRows returning indices in ascending order.
                    // Rows already selected are not compared.
                    if (row != rowIndex && Arrays.binarySearch(rowSelection, row) < 0) {
                        // Compare all selected columns to value of this row
                        boolean match = true;
                        for (int j = 0; j < columnSelection.length && match; ++j) {
                            final int column = columnSelection[j];
                            final Object obj = settings.getValue(rowIndex, column);
                            final Object rowObj = rows[row].getValue(column);
                            // Two nulls count as equal.
                            if (obj == null) {
                                match = rowObj == null;
                            } else {
                                match = obj.equals(rowObj);
                            }
                        }

                        if (match) {
                            selectionModel.addSelectionInterval(row, row);
                        }
                    }
                }

                selectionModel.setValueIsAdjusting(false);
            }
        }
    }

    /**
     * Selects entities in the model that match the entities included in the selection.
     * E.g. if layer "Layer1" is selected, entities in that layer are also selected.
     */
    void visualizeSelectedEntities()
    {
        SceneModel sceneModel = null;
        final ItoSettings settings = getSettings();
        final int[] columnSelection = getSelectedColumns();
        final int[] rowSelection = getSelectedRows();

        if (settings != null && columnSelection.length > 0 && rowSelection.length > 0) {

            // Collect all selected elements
            final int expectedSelectionSize =
                    Math.min(columnSelection.length * columnSelection.length, 10000);
            // Hash sets drop entities reached through several cells.
            final HashSet<Entity> entities = new HashSet<Entity>(expectedSelectionSize);
            final HashSet<SCompartment> compartments = new HashSet<SCompartment>();

            for (int row : rowSelection) {
                for (int column : columnSelection) {
                    final Object obj = settings.getValue(row, column);
                    // The specific types are tested before Entity, so a layer, storey, group or
                    // compartment that is also an Entity expands to its members rather than adding
                    // itself.
                    if (obj instanceof Layer) {
                        // Layers
                        final Collection<GEntity> layerEntities =
                                ((Layer)obj).getRelated(Groups.class, true, GEntity.class);
                        for (GEntity entity : layerEntities) {
                            entities.addAll(entity.getRelated(SHasGeometry.class, false, Entity.class));
                        }
                    } else if (obj instanceof SBuildingStorey) {
                        // Storeys
                        entities.addAll(((SBuildingStorey)obj).getRelated(SContains.class, true, Entity.class));
                    } else if (obj instanceof SGroup) {
                        // Groups
                        entities.addAll(((SGroup)obj).getRelated(Groups.class, true, SElement.class));
                    } else if (obj instanceof SCompartment) {
                        // Compartments
                        compartments.add((SCompartment)obj);
                    } else if (obj instanceof Entity) {
                        // Anything else
                        entities.add((Entity)obj);
                    }
                }
            }

            // Visualize entities
            if (entities.isEmpty()) {
                requestVisualization(true, true);
            } else {
                sceneModel = Java3dPlugin.getInstance().getSceneModel();
                sceneModel.setVisible(entities, true);
                sceneModel.getFootPrintNode().setVisible(entities);
            }

            // Visualize compartments
            if (!compartments.isEmpty()) {
                CompartmentVisualizationTask visualizationTask =
                        new CompartmentVisualizationTask(false);
                visualizationTask.setCompartments(compartments);
                VisualizationPlugin.getInstance().visualize(visualizationTask);
            }
        }
    }

    /**
     * Copies the selected cells to the clipboard, converting double values to
     * external units.
     */
    void copyFormattedSelection()
    {
        clipboardAdapter.copyRaw(false);
    }

    /**
     * Copies the selected cells to the clipboard with the raw double values.
     */
    void copyRawSelection()
    {
        clipboardAdapter.copyRaw(true);
    }

    /**
     * Clipboard adapter to customize the copy operation.
     */
    private class ClipboardAdapter extends ExcelAdapter
    {
        private boolean rawValues;

        public ClipboardAdapter(ItoTable table)
        {
            super(table, !Session.isViewer(), false);
        }

        @Override
        public void copy()
        {
            // A plain copy, such as from the keyboard, always converts units, even after
            // copyRaw(true) left the flag set.
            rawValues = false;
            super.copy();
        }

        private void copyRaw(boolean b)
        {
            rawValues = b;
            super.copy();
        }

        @Override
        protected String getValue(int row, int column)
        {
            final Object object = tableModel.getValueAt(row, column);
            // Only Double cells are converted; every other type uses the default text.
            if (object instanceof Double && !rawValues) {
                // Convert the internal value to the external unit of the column
                final Class<?> clas = tableModel.getColumnClass(column);
                return Double.toString(UnitSettingUtils.getExternalValue((Double)object, clas));
            } else {
                return super.getValue(row, column);
            }
        }
    }

    /**
     * Private inner class keeping track of the header where the user pressed the mouse
     * button.
     */
    private final class TableMouseListener extends PopupMenuListener
    {
        @Override
        public void mouseClicked(MouseEvent event)
        {
            final ItoSettings settings = getSettings();

            // Don't handle mouse events if settings haven't been set or they're not in sync.
            if (settings == null || !settings.isInSync()) {
                return;
            }

            // A double left click on the header edits the pressed column. Elsewhere a double click
            // opens the material editor, or zooms if the cell holds no editable material.
            if (event.getSource() == getTableHeader()
                    && SwingUtilities.isLeftMouseButton(event)
                    && event.getClickCount() == 2) {
                editColumn(pressedColumnIndex);
            } else if (event.getClickCount() == 2 && !openMaterialEditor(event)) {
                zoomToSelectedRows();
            }

            if (event.getSource() != getTableHeader()) {
                // Hyperlinks open on a double click or a multi-select click, using the cell
                // recorded in mousePressed. Failures to open are ignored.
                if ((event.getClickCount() == 2 || Utils.isMultiSelectEvent(event)) &&
                    pressedRowIndex != -1 && pressedColumnIndex != -1 ) {
                    final Object obj = getValueAt(pressedRowIndex, pressedColumnIndex);
                    if (obj instanceof Hyperlink) {
                        final Hyperlink link = (Hyperlink)obj;
                        try {
                            link.open();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent event)
        {
            final ItoSettings settings = getSettings();
            // While unsynced, presses are ignored, so the pressed indices keep their last synced
            // values.
            if (settings == null || !settings.isInSync()) {
                return;
            }

            final Point point = event.getPoint();
            pressedRowIndex = rowAtPoint(point);
            pressedColumnIndex = columnAtPoint(point);
            super.mousePressed(event);
        }

        @Override
        public void mouseReleased(MouseEvent event)
        {
            final ItoSettings settings = getSettings();
            if (settings == null || !settings.isInSync()) {
                return;
            }

            // A header drag moves the pressed column to the column under the release point.
            // Viewers cannot reorder, but the flag is cleared either way.
            if (isDragged) {
                final Point point = event.getPoint();
                final int column = columnAtPoint(point);
                if ((pressedColumnIndex != column) && !Session.isViewer()) {
                    settings.moveColumn(pressedColumnIndex, column);
                }
                isDragged = false;
            }

            super.mouseReleased(event);
        }

        @Override
        public void showPopup(MouseEvent event)
        {
            new ItoPopupMenu(ItoTable.this).showColumnMenu(event);
        }

        /**
         * Opens a material editor dialog if the double clicked cell contains a material.
         *
         * @param e The MouseEvent that triggered this operation.
         * @return True if a material cell was clicked, false otherwise.
         */
        private boolean openMaterialEditor(MouseEvent e)
        {
            // Openable only in edit mode!
            if (!Session.isViewer()) {
                // Open material editor dialog if the selected cell is a material.
                final int columnIndex = columnAtPoint(e.getPoint());
                final int rowIndex = rowAtPoint(e.getPoint());
                final TableModel model = getModel();
                // Material cells are not cell-editable (see isCellEditable), so they are edited
                // through this dialog instead.
                if (columnIndex >= 0 && rowIndex >= 0 &&
                        model.getColumnClass(columnIndex) == MaterialInfo.class) {
                    final ItoSettings itoSettings = getSettings();
                    final ItoColumn column = itoSettings.getColumn(columnIndex);
                    if (column.isEditable()) {
                        final MaterialInfo material =
                                (MaterialInfo)model.getValueAt(rowIndex, columnIndex);
                        final MaterialSettingDialog dialog =
                                Java3dPlugin.getInstance().getMaterialSettingDialog();
                        dialog.setMaterialInfo(material);
                        Ui.centerInContainer(dialog, AbstractSafAction.getWindowComponentFromEvent(e));
                        dialog.setVisible(true);
                        if (dialog.getButton() == OkCancelDialog.OK) {
                            // Goes through the model so the value is applied to the row
                            // components.
                            model.setValueAt(dialog.getMaterialInfo(), rowIndex, columnIndex);
                            getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                        }
                        // Returns true even when the dialog is cancelled, so a double click on an
                        // editable material cell never zooms.
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
