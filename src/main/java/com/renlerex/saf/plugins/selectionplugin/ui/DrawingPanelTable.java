/*
 * Lists drawing alignment records in a five-column Swing table and lets the user change where each
 * drawing sits, its background colour and how it is shown. setDrawings or reload fill allDrawings.
 * The filter check box and the discipline and category combos narrow that list into tableDrawings
 * through applyFilters, and DrawingTableModel reads its rows from tableDrawings. Plane choices
 * come from building floors, from the grid axes of the current model and from the drawings' own
 * elevations or tilts, wrapped in ElevationItem, GridItem and AngleItem. Edits to the plane,
 * colour or visualization columns go through setValueAt, which changes the record, registers an
 * undoable edit, writes it back with PdfUtils and refreshes the drawing's node in the 3D scene.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.locationsplugin.logicalfloorsearcher.LeadingFloor;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialTableCellRenderer;
import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.pdfplugin.UndoablePdfEdit;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AngleFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.vecmath.Vector3d;

/**
 * A panel for a table of drawings.
 */
@ExtensionInterface
final class DrawingPanelTable
    extends JPanel
{
    /**
     * Raw values for the visualization column. Each one is written into the record as it stands
     * and is also the suffix of the resource key built by describeVisualization, so renaming an
     * option changes both the stored value and the key that is looked up.
     */
    private static final String[] visualizationOptions = { "Never", "Selection", "Footprint" };

    private final SafTable table;
    private final DrawingTableModel tableModel;
    private final JScrollPane scrollPanel;

    /**
     * Icons shared by the renderers. The drawing icon marks rows and choices tied to a drawing
     * itself; the floor and grid icons mark plane choices that came from a floor or a grid axis.
     */
    private final ImageIcon drawingIcon = Icons.getIcon("/icons/3d/drawing_16x16.png");
    private final ImageIcon floorIcon = Icons.getIcon("/icons/component/floor_16x16.png");
    private final ImageIcon gridIcon = Icons.getIcon("/icons/component/grid_16x16.png");

    /**
     * Built lazily by their getters. Code here reaches them only through getCategoryComboBox,
     * getDisciplineComboBox and getFilterCheckBox, so callers never see null.
     */
    private JComboBox<String> categoryComboBox = null;
    private JComboBox<BuildingIndustryDomains> disciplineComboBox = null;
    private JCheckBox filterCheckBox = null;

    /**
     * allDrawings holds every record from the last setDrawings call, and tableDrawings is the
     * subset that applyFilters lets through, which the table rows index. Both start as empty
     * lists, so row counts and loops work before any data arrives.
     */
    private List<DrawingAlignmentData> allDrawings = Collections.emptyList();
    private List<DrawingAlignmentData> tableDrawings = Collections.emptyList();

    /**
     * Unit formats taken from the unit settings once, at construction. Renderers use the length
     * format for elevations and the angle format for tilts.
     */
    private final LengthFormat lengthFormat;

    private final AngleFormat angleFormat;
    /**
     * Formats scale values with zero to three fraction digits, so 50 prints as 50 and 12.3456
     * prints as 12.346.
     */
    private final DecimalFormat decimalFormat;

    /**
     * Turns a stored visualization value into its localized label by appending it to a fixed key
     * prefix, so Footprint looks up DrawingDialog.DrawingPanelTable.Visualization.Footprint. Null
     * yields an empty string without a lookup.
     */
    private static String describeVisualization(Object value)
    {
        if (value == null) {
            return "";
        }

        StringBuilder description = new StringBuilder();
        description.append("DrawingDialog.DrawingPanelTable.Visualization.");
        description.append(value.toString());

        SelectionPlugin plugin = SelectionPlugin.getInstance();
        return plugin.getString(description.toString());
    }

    private static final long serialVersionUID = 1L;

    /**
     * Sets one renderer per column in model order: 0 name, 1 scale, 2 plane, 3 colour, 4
     * visualization. These indexes must match DrawingTableModel's columns. Only the visualization
     * editor is installed here; the plane column's combo editor is built later by
     * updateElevationChoices, because its choices depend on the loaded drawings and the model.
     */
    DrawingPanelTable()
    {
        super(new BorderLayout());

        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        this.angleFormat = UnitSettingPlugin.getInstance().getAngleFormat();

        this.decimalFormat = new DecimalFormat();
        this.decimalFormat.setMinimumFractionDigits(0);
        this.decimalFormat.setMaximumFractionDigits(3);

        this.lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

        this.tableModel = new DrawingTableModel();

        this.table = new SafTable(tableModel);
        // Whole rows are selected, which getSelectedDrawings and selectDrawings rely on when they
        // map rows back to records.
        this.table.setCellSelectionEnabled(false);
        this.table.setRowSelectionAllowed(true);
        // The mouse listener opens the colour dialog, because isCellEditable never allows editing
        // the colour column in place.
        this.table.addMouseListener(new TableMouseListener());

        TableColumn column;

        column = this.table.getColumn(0);
        column.setCellRenderer(new NameTableCellRenderer());

        column = this.table.getColumn(1);
        column.setCellRenderer(new ScaleTableCellRenderer());

        column = this.table.getColumn(2);
        column.setCellRenderer(new PlaneTableCellRenderer());

        column = this.table.getColumn(3);
        column.setCellRenderer(new ColorTableCellRenderer());

        column = this.table.getColumn(4);
        column.setCellRenderer(new VisualizationTableCellRenderer());

        this.scrollPanel = Ui.createScrollPane(this.table, 5, true);

        column = this.table.getColumnModel().getColumn(4);
        // The combo holds the raw option values while its renderer shows the localized text, so
        // setValueAt receives the raw option.
        JComboBox<String> comboBox = new JComboBox<String>(visualizationOptions);
        comboBox.setRenderer(new VisualizationComboBoxRenderer());
        column.setCellEditor(new DrawingTableCellEditor<JComboBox<String>>(comboBox));

        this.add(this.scrollPanel, BorderLayout.CENTER);
    }

    SafTable getTable()
    {
        return this.table;
    }

    /**
     * Replaces the data with new lists copied from the argument, so later changes to the caller's
     * list do not reach the table. tableDrawings is reset to every drawing, categories and plane
     * choices are rebuilt from the new set, and the table is told to refresh last.
     */
    void setDrawings(List<DrawingAlignmentData> drawings)
    {
        this.allDrawings = new ArrayList<DrawingAlignmentData>(drawings);
        this.tableDrawings = new ArrayList<DrawingAlignmentData>(drawings);
        updateCategories();
        updateElevationChoices();
        tableModel.fireTableDataChanged();
    }

    /**
     * Rebuilds the plane column's editor on each call. Each drawing tilted by more than 1E-6
     * radians adds an AngleItem. Each flat drawing adds an ElevationItem at its z unless a floor
     * has exactly that elevation, because ElevationItem equality looks only at the elevation. The
     * sets merge drawings that share a tilt or an elevation into one entry.
     */
    void updateElevationChoices()
    {
        Vector<Object> elevationItems = new Vector<Object>();

        List<ElevationItem> floors = getFloorItems();
        List<GridItem> grids = getGridItems();
        Set<ElevationItem> elevations = new HashSet<ElevationItem>();
        Set<AngleItem> angles = new HashSet<AngleItem>();

        for (DrawingAlignmentData data : allDrawings) {

            double tilt = data.getTilt();

            SEntity entity = data.getDrawingEntity();

            if (Math.abs(tilt) > 1E-6) {
                AngleItem angleItem = this.new AngleItem(entity.getDisplayName(), tilt);
                angles.add(angleItem);
            }
            else {
                ElevationItem elevationItem =
                    this.new ElevationItem(entity.getDisplayName(), data.getTranslation().z, true);

                if (!floors.contains(elevationItem)) {
                    elevations.add(elevationItem);
                }
            }
        }

        // Choice order: floors in the order the locations plugin returns them, then grid axes
        // sorted by label, then drawing elevations and tilts in hash-set order.
        elevationItems.addAll(floors);
        Collections.sort(grids);
        elevationItems.addAll(grids);

        elevationItems.addAll(elevations);
        elevationItems.addAll(angles);

        // A new combo and editor replace the previous ones, so choices from an earlier model or
        // drawing list do not linger.
        JComboBox<Object> comboBox = new JComboBox<Object>(elevationItems);
        comboBox.setRenderer(new ElevationComboBoxRenderer());
        this.table.getColumnModel().getColumn(2).setCellEditor(
            new DrawingTableCellEditor<JComboBox<Object>>(comboBox));
    }

    /**
     * Collects one GridItem for each labelled axis of every grid in the current model, and returns
     * an empty list when no model is open. Axes with a null or blank label are skipped, and so are
     * axes that GridItem.create rejects by returning null.
     */
    private List<GridItem> getGridItems()
    {
        final List<GridItem> grids = new ArrayList<GridItem>();

        final SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        if (model != null) {
            for (final SGrid grid : model.findAll(SGrid.class)) {
                final ArrayList<SGridAxis> axes = new ArrayList<SGridAxis>();
                grid.getAllAxes(axes);

                for (final SGridAxis axis : axes) {
                    String name = axis.getLabel();

                    if (name == null || name.trim().isEmpty()) {
                        continue;
                    }

                    GridItem gridItem = GridItem.create(grid, axis);

                    if (gridItem != null) {
                        grids.add(gridItem);
                    }
                }
            }
        }

        return grids;
    }

    /**
     * Wraps each leading floor as a non-drawing ElevationItem so that renderers show the floor
     * icon. The list is rebuilt on every call, including from each paint of a plane cell through
     * findFloorItem.
     */
    private List<ElevationItem> getFloorItems()
    {
        List<ElevationItem> items = new ArrayList<ElevationItem>();

        LocationsPlugin locations = LocationsPlugin.getInstance();

        for (LeadingFloor floor : locations.getLogicalFloorSearcher().getLeadingFloors()) {
            ElevationItem item =
                this.new ElevationItem(
                    floor.getFloor().getDisplayName(),
                    floor.getElevation(),
                    false);

            items.add(item);
        }

        return items;
    }

    /**
     * True only for a tilt within 1E-6 of a quarter turn. A tilt of minus a quarter turn does not
     * count as vertical and falls through to the plain-angle branches.
     */
    private boolean isVerticalDrawing(DrawingAlignmentData data)
    {
        return (Math.abs(data.getTilt() - (Math.PI / 2.0)) < 1E-6);
    }

    /**
     * True for a tilt within 1E-6 of zero, the same tolerance updateElevationChoices uses to
     * separate flat drawings from tilted ones.
     */
    private boolean isHorizontalDrawing(DrawingAlignmentData data)
    {
        return (Math.abs(data.getTilt()) < 1E-6);
    }

    /**
     * Returns the first leading floor whose elevation lies within 1E-6 of the drawing's z, or
     * null. For example, a drawing at z 3.0000004 matches a floor at 3.0, while one at 3.00001
     * does not.
     */
    private ElevationItem findFloorItem(DrawingAlignmentData data)
    {
        final double targetElevation = data.getTranslation().z;
        for (final ElevationItem item : this.getFloorItems()) {
            final double itemElevation = item.getElevation();

            // TODO: what precision to accept?
            if (Math.abs(itemElevation - targetElevation) < 1E-6) {
                return item;
            }
        }

        return null;
    }

    /**
     * Finds the grid axis whose vertical plane the drawing lies in. The drawing's rotation is
     * first moved into the range 0 to 2π that GridItem uses. A candidate matches only when its
     * rotation difference plus the gap between the two planes is below 1E-5. Returns the first
     * match, or null.
     */
    private GridItem findGridItem(DrawingAlignmentData data)
    {
        double tilt = data.getRotation();

        // For example, a rotation of -π/2 becomes 3π/2, which can be compared with an axis
        // rotation that was built with atan2 and shifted the same way.
        if (tilt < 0) {
            tilt += 2 * Math.PI;
        }

        final Vector3d translation = data.getTranslation();
        for (final GridItem gridItem : this.getGridItems()) {
            double rotationDiff = Math.abs(gridItem.getRotation() - tilt);

            final Vector3d normal = PdfUtils.getNormal(data);

            // A normal that is neither parallel nor opposite to the axis normal adds 1 to the
            // difference. That alone is far above the 1E-5 threshold, so the candidate is ruled
            // out.
            final double angle = normal.angle(gridItem.getNormal());
            if (Math.abs(angle) > 1E-6 && Math.abs(angle - Math.PI) > 1E-6) {
                rotationDiff += 1; // Not same or inverted orientation. Make rotation difference large.
            }

            // Projecting the axis start point and the drawing's translation onto the normal gives
            // each plane's offset, and their difference is the gap between the planes. For
            // example, normal (0,-1,0) with an axis point at y 5 and a translation at y 5 gives a
            // distance of 0.
            final Point transformedPoint = gridItem.getPoint();
            final double distance =
                Math.abs(normal.dot(new Vector3d(transformedPoint)) - normal.dot(translation));

            if (rotationDiff + distance < 1E-5) {
                return gridItem;
            }
        }

        return null;
    }

    DrawingTableModel getTableModel()
    {
        return this.tableModel;
    }

    /**
     * Reports on all loaded drawings, not on those left after filtering.
     */
    boolean isEmpty()
    {
        return allDrawings == null || allDrawings.size() == 0;
    }

    /**
     * Prefixes non-negative lengths with a plus sign, zero included, so 0 shows as a plus followed
     * by the formatted zero. Negative lengths show only what the length format prints.
     */
    private String formatLength(double value)
    {
        return value >= 0 ? "+" + lengthFormat.format(value) : lengthFormat.format(value);
    }

    /**
     * Created on first use and checked, so filtering is on by default. A ChangeListener drives
     * applyFilters, so filtering reruns on every change of the button model, not only when the
     * check state changes.
     */
    JCheckBox getFilterCheckBox()
    {
        if (this.filterCheckBox == null) {
            this.filterCheckBox =
                new JCheckBox(SelectionPlugin.getInstance().getString(
                    "DrawingDialog.DrawingPanel.FilterDrawings"));
            this.filterCheckBox.setToolTipText(SelectionPlugin.getInstance().getString(
                "DrawingDialog.DrawingPanel.FilterDrawings.SHORT_DESCRIPTION"));
            this.filterCheckBox.setSelected(true);
            this.filterCheckBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    applyFilters();
                }
            });
        }
        return this.filterCheckBox;
    }

    JComboBox<String> getCategoryComboBox()
    {
        // NO_CATEGORY is a marker meaning no category filter. It is the first item and
        // CategoryRenderer draws it blank. The shared SelectionChangeListener reruns applyFilters
        // when the selection changes.
        if (this.categoryComboBox == null) {

            this.categoryComboBox = new JComboBox<String>();
            this.categoryComboBox.addItem("NO_CATEGORY");
            this.categoryComboBox.setSelectedItem("NO_CATEGORY");

            this.categoryComboBox.setRenderer(new CategoryRenderer());
            this.categoryComboBox.addItemListener(new SelectionChangeListener());
            this.categoryComboBox.setToolTipText(SelectionPlugin
                .getInstance()
                .getString(
                    "DrawingDialog.DrawingPanel.Category.SHORT_DESCRIPTION"));
        }
        return this.categoryComboBox;
    }

    /**
     * Gathers the distinct categories across the models of all loaded drawings and adds them in
     * natural string order after the NO_CATEGORY marker. The marker is selected again, so the
     * category filter resets. The combo is disabled when no model has a category, leaving only the
     * marker.
     */
    void updateCategories()
    {
        final HashSet<String> set = new HashSet<String>();
        for (DrawingAlignmentData data : allDrawings) {
            final SModel model = data.getDrawingEntity().getModel();
            String[] categories = model.getCategories();
            if (categories != null && categories.length > 0) {
                for (String category : categories) {
                    set.add(category);
                }
            }
        }

        JComboBox<String> combo = getCategoryComboBox();
        combo.removeAllItems();
        combo.addItem("NO_CATEGORY");
        combo.setSelectedItem("NO_CATEGORY");

        if (set.size() > 0) {
            String[] list = new String[set.size()];
            list = set.toArray(list);
            Arrays.sort(list);
            for (String item : list) {
                combo.addItem(item);
            }
            combo.setEnabled(true);
        }
        else {
            combo.setEnabled(false);
        }
    }

    JComboBox<BuildingIndustryDomains> getDisciplineComboBox()
    {
        // Built once, with ANY first and then every domain from getAllDomains(true). ANY is
        // selected, so the discipline filter starts open.
        if (this.disciplineComboBox == null) {
            this.disciplineComboBox = new JComboBox<BuildingIndustryDomains>();
            this.disciplineComboBox.addItem(BuildingIndustryDomains.ANY);
            for (BuildingIndustryDomains domain : BuildingIndustryDomains.getAllDomains(true)) {
                this.disciplineComboBox.addItem(domain);
            }

            this.disciplineComboBox.setSelectedItem(BuildingIndustryDomains.ANY);

            this.disciplineComboBox.setToolTipText(SelectionPlugin.getInstance().getString(
                "DrawingDialog.DrawingPanel.Discipline.SHORT_DESCRIPTION"));

            this.disciplineComboBox.addItemListener(new SelectionChangeListener());

            // Builds a new label on each call showing the domain's text and icon. isSelected and
            // cellHasFocus are not used.
            this.disciplineComboBox.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {

                    JLabel component = new JLabel();

                    BuildingIndustryDomains domain = (BuildingIndustryDomains) value;
                    component.setText(domain.toString());
                    component.setIcon(domain.getIcon());

                    return component;
                }
            });
        }

        return this.disciplineComboBox;
    }

    /**
     * Updates the drawings displayed in the table according to the filters.
     */
    private void applyFilters()
    {
        // The selection is captured before the rows change, because fireTableDataChanged makes the
        // JTable clear its selection. It is restored afterwards for drawings that are still shown.
        final DrawingAlignmentData[] selectedBefore = getSelectedDrawings();

        final List<DrawingAlignmentData> filtered = new ArrayList<DrawingAlignmentData>();
        // With the check box cleared, every drawing is shown whatever the combos hold.
        if (this.getFilterCheckBox().isSelected()) {
            final BuildingIndustryDomains selectedDomain =
                (BuildingIndustryDomains) this.getDisciplineComboBox().getSelectedItem();
            // A null category selection is treated like the NO_CATEGORY marker.
            final String selectedCategory =
                (this.getCategoryComboBox().getSelectedItem() == null ? "NO_CATEGORY"
                    : (String) this.getCategoryComboBox().getSelectedItem());
            for (final DrawingAlignmentData data : this.allDrawings) {
                final SModel model = data.getDrawingEntity().getModel();
                final BuildingIndustryDomains domain = model.getDomain();
                // A drawing passes when the discipline is ANY or equals its model's domain, and
                // then when no category is chosen or its model lists the chosen one. The break
                // stops a drawing being added twice if its model repeats a category.
                if (selectedDomain == BuildingIndustryDomains.ANY || domain.equals(selectedDomain)) {
                    if ("NO_CATEGORY".equals(selectedCategory)) {
                        filtered.add(data);
                    }
                    else {
                        String[] categories = model.getCategories();
                        for (String category : categories) {
                            if (category.equals(selectedCategory)) {
                                filtered.add(data);
                                break;
                            }
                        }
                    }
                }
            }
        }
        else {
            filtered.addAll(this.allDrawings);
        }

        this.tableDrawings = filtered;
        this.tableModel.fireTableDataChanged();
        final List<SEntity> entities = new ArrayList<SEntity>();
        // Reselects by entity rather than by row index, because the rows have shifted.
        for (final DrawingAlignmentData d : selectedBefore) {
            if (filtered.contains(d)) {
                entities.add(d.getDrawingEntity());
            }
        }

        this.selectDrawings(entities);
    }

    /**
     * Selects given drawings in the table.
     *
     * @param drawings drawings to select
     */
    void selectDrawings(List<SEntity> drawings)
    {
        // Matches each row's drawing entity against the list and uses the view row as the model
        // row, so it relies on the table not being sorted or filtered by a row sorter. The
        // adjusting flag brackets the clear and the re-adds so listeners can treat them as one
        // change.
        int rowCount = getTable().getRowCount();

        ListSelectionModel selectionModel = getTable().getSelectionModel();
        selectionModel.setValueIsAdjusting(true);
        selectionModel.clearSelection();

        for (int row = 0; row < rowCount; row++) {
            DrawingAlignmentData data = this.tableModel.getDrawingAt(row);
            if (data != null) {
                if (drawings.contains(data.getDrawingEntity())) {
                    selectionModel.addSelectionInterval(row, row);
                }
            }
        }

        selectionModel.setValueIsAdjusting(false);
    }

    /**
     * @return drawings that are selected in the table
     */
    DrawingAlignmentData[] getSelectedDrawings()
    {
        // Maps the selected rows directly onto tableDrawings, with a null entry only for a row
        // outside that list. Returns an empty array when nothing is selected.
        int[] selectedRows = getTable().getSelectedRows();

        DrawingAlignmentData[] drawings = new DrawingAlignmentData[selectedRows.length];

        for (int index = 0; index < selectedRows.length; index++) {
            drawings[index] = this.tableModel.getDrawingAt(selectedRows[index]);
        }

        return drawings;
    }

    /**
     * Reloads the drawing alignment data from the model.
     */
    void reload()
    {
        // Fetches every drawing of the current model again. The selection is kept for old records
        // that the new list contains, as judged by DrawingAlignmentData equality, and is reapplied
        // by entity after setDrawings has rebuilt the rows.
        final ArrayList<DrawingAlignmentData> drawings =
            PdfUtils.findAllDrawings(ProductModelHandlingPlugin.getInstance()
                .getCurrentModel());

        final List<SEntity> selected = new ArrayList<SEntity>();
        for (DrawingAlignmentData d : this.getSelectedDrawings()) {
            if (drawings.contains(d)) {
                selected.add(d.getDrawingEntity());
            }
        }
        this.setDrawings(drawings);
        this.selectDrawings(new ArrayList<SEntity>(selected));
    }

    static String getVisualizationText(Object value)
    {
        // Used by both the visualization table renderer and the combo renderer, so both show the
        // same localized text.
        return describeVisualization(value);
    }

    /**
     * Model for the table that contains the drawing alignment data.
     */
    class DrawingTableModel
        extends AbstractTableModel
    {
        /**
         * Reads its rows from the enclosing panel's tableDrawings, so replacing that list and
         * calling fireTableDataChanged is all it takes to change the rows.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public int getColumnCount()
        {
            return 5;
        }

        @Override
        public int getRowCount()
        {
            return tableDrawings.size();
        }

        DrawingAlignmentData getDrawingAt(int row)
        {
            // Bounds-checked access that returns null for negative or out-of-range rows.
            if (row >= 0 && row < tableDrawings.size()) {
                return tableDrawings.get(row);
            }

            return null;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            DrawingAlignmentData data = getDrawingAt(row);

            if (data != null) {
                switch (col) {
                    case 0:
                        return data.getDrawingEntity().getDisplayName();
                    case 1:
                        return data.getScale();
                    case 2:
                        // Column 2 yields the tilt for tilted drawings and the z elevation for
                        // flat ones. The plane renderer ignores this value and reads the record
                        // directly.
                        if (Math.abs(data.getTilt()) > 1E-6) {
                            return data.getTilt();
                        }
                        return data.getTranslation().z;
                    case 3:
                        return data.getBackground();
                    case 4:
                        return data.getVisualization();
                    default:
                        return null;

                }
            }

            return null;
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            DrawingAlignmentData data = getDrawingAt(row);

            if (data != null) {
                // Only columns 2, 3 and 4 change the record. The cases for columns 0 and 1 do
                // nothing.
                switch (col) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        // A floor elevation or a drawing's own elevation makes the drawing flat at
                        // that z and leaves its x and y as they were.
                        if (value instanceof ElevationItem) {
                            ElevationItem item = (ElevationItem) value;
                            data.getTranslation().z = item.getElevation();
                            data.setTilt(0);
                        }
                        else if (value instanceof GridItem) {
                            GridItem gridItem = (GridItem) value;
                            data.setRotation(gridItem.getRotation());
                            data.setTilt(Math.PI / 2.0);
                            data.getTranslation().set(gridItem.getPoint());
                        }
                        else if (value instanceof Number) {
                            Number num = (Number) value;
                            data.getTranslation().z = num.doubleValue();
                        }

                        applyEdit(row, col, data);
                        break;
                    case 3:
                        // Column 3 receives values only from the colour dialog's OK path in
                        // TableMouseListener, which passes a Color.
                        Color color = (Color) value;
                        data.setBackground(color);
                        PdfUtils.setBackground(data);

                        applyEdit(row, col, data);
                        break;
                    case 4:
                        // Stores the raw option string from the visualization combo and applies it
                        // through PdfUtils.
                        String visualization = value.toString();
                        data.setVisualization(visualization);
                        PdfUtils.setVisualization(data);

                        applyEdit(row, col, data);
                        break;
                    default:
                        break;
                }
            }
        }

        private void applyEdit(int row, int col, DrawingAlignmentData data)
        {
            // Shared final step of every edit: registers an UndoablePdfEdit for the record with
            // the 3D view, writes the alignment back through PdfUtils, repaints the edited cell,
            // calls setModelModified(false), and refreshes the drawing's node in the scene model.
            if (data != null) {
                Java3dPlugin.getInstance().getThreeDView()
                    .undoableEditHappened(new UndoablePdfEdit(data));
                PdfUtils.setDrawingAlignmentData(data);
                fireTableCellUpdated(row, col);
                ProductModelHandlingPlugin.getInstance().setModelModified(false);

                Java3dPlugin.getInstance().getSceneModel()
                    .getDrawingNode().update(data.getDrawingEntity());
            }
        }

        @Override
        public String getColumnName(int column)
        {
            // Localized headers, in the same column order that the constructor's renderers assume.
            switch (column) {
                case 0:
                    return SelectionPlugin.getInstance().getString(
                        "DrawingDialog.DrawingPanelTable.Drawing");
                case 1:
                    return SelectionPlugin.getInstance().getString(
                        "DrawingDialog.DrawingPanelTable.Scale");
                case 2:
                    return SelectionPlugin.getInstance().getString(
                        "DrawingDialog.DrawingPanelTable.Plane");
                case 3:
                    return SelectionPlugin.getInstance().getString(
                        "DrawingDialog.DrawingPanelTable.Color");
                case 4:
                    return SelectionPlugin.getInstance().getString(
                        "DrawingDialog.DrawingPanelTable.Visualization");
                default:
                    return "";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // The plane and visualization columns are edited through combo editors. The colour
            // column changes only through the dialog that TableMouseListener opens.
            return columnIndex == 4 || columnIndex == 2;
        }
    }

    final static class CategoryRenderer
        extends DefaultListCellRenderer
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
            super.getListCellRendererComponent(
                list,
                value,
                index,
                isSelected,
                cellHasFocus);
            // Draws the NO_CATEGORY marker as a single blank with no icon, so the unfiltered
            // choice looks empty. Every real category is drawn with the open icon next to its
            // text.
            if (!"NO_CATEGORY".equals(value)) {
                setIcon(Icons.getIcon("/icons/file/open_16x16.png"));
            }
            else {
                setText(" ");
                setIcon(null);
            }
            return this;
        }
    }

    private class ElevationComboBoxRenderer
        extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus)
        {
            // Turns plane choices into text and an icon: elevations as a signed length and label,
            // angles as the formatted tilt and label, grid axes by their label, bare numbers as a
            // signed length. The text is passed to the superclass so the default selection colours
            // apply. The icon is set afterwards because the superclass call replaces the icon for
            // non-icon values.
            String label = "";
            ImageIcon icon = null;

            if (value instanceof ElevationItem) {
                ElevationItem floorItem = (ElevationItem) value;
                label =
                    formatLength(floorItem.getElevation()) + " " + floorItem.getLabel();

                // Elevations taken from drawings get the drawing icon and real floors get the
                // floor icon, which tells apart two entries that can show the same height.
                icon = floorItem.isDrawing() ? drawingIcon : floorIcon;
            }
            else if (value instanceof AngleItem) {
                AngleItem angleItem = (AngleItem) value;
                label =
                    angleFormat.format(angleItem.getAngle()) + " " + angleItem.getLabel();
                icon = drawingIcon;
            }
            else if (value instanceof GridItem) {
                label = ((GridItem) value).getLabel();
                icon = gridIcon;
            }
            else if (value instanceof Number) {
                Number num = (Number) value;
                double length = num.doubleValue();
                label = formatLength(length);
            }

            JLabel renderer = (JLabel) super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            renderer.setIcon(icon);

            return renderer;
        }
    }

    private class VisualizationComboBoxRenderer
        extends DefaultListCellRenderer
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
            // Passes the localized text rather than the raw option, so the list shows labels while
            // the combo keeps the raw values.
            super.getListCellRendererComponent(list,
                getVisualizationText(value),
                index,
                isSelected,
                cellHasFocus);
            return this;
        }
    }

    /**
     * Editor that uses a combo box for the plane and visualization columns.
     */
    private class DrawingTableCellEditor<T extends JComponent>
        extends DefaultCellEditor
        implements TableCellEditor
    {
        private static final long serialVersionUID = 1L;

        /**
         * Kept as a combo reference so getCellEditorValue can return the chosen item object
         * itself.
         */
        private JComboBox<?> component;

        public DrawingTableCellEditor(JComboBox<?> component)
        {
            super(component);
            this.component = component;
        }

        /**
         * Returns the chosen item, such as an ElevationItem, GridItem or visualization string,
         * which setValueAt then handles according to its type.
         */
        @Override
        public Object getCellEditorValue()
        {
            return this.component.getSelectedItem();
        }

        /**
         * Ignores the cell value and picks the starting choice from the record: the matching floor
         * or a new drawing elevation for flat drawings, the matching grid axis or a new angle for
         * vertical ones, and an angle otherwise. The new items serve only as lookups. Because
         * ElevationItem and AngleItem compare by number, setSelectedItem can select the existing
         * entry with the same elevation or tilt.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean isSelected,
                int row,
                int col)
        {
            DrawingAlignmentData data = tableModel.getDrawingAt(row);
            if (data != null) {

                double tilt = data.getTilt();

                if (isHorizontalDrawing(data)) {
                    ElevationItem item = findFloorItem(data);
                    if (item != null) {
                        value = item;
                    }
                    else {
                        value = new ElevationItem(
                            data.getDrawingEntity().getDisplayName(),
                            data.getTranslation().z,
                            true);
                    }
                }
                else if (isVerticalDrawing(data)) {
                    GridItem item = findGridItem(data);
                    if (item != null) {
                        value = item;
                    }
                    else {
                        value = new AngleItem(
                            data.getDrawingEntity().getDisplayName(),
                            tilt);
                    }
                }
                else {
                    value = new AngleItem(data.getDrawingEntity().getDisplayName(), tilt);
                }
            }

            this.component.setSelectedItem(value);
            return this.component;
        }
    }

    /**
     * Renders the visualization column as text.
     */
    private class VisualizationTableCellRenderer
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
            // The localized label is also used as the tooltip.
            String text = getVisualizationText(value);
            super.getTableCellRendererComponent(table,
                text,
                isSelected,
                hasFocus,
                row,
                column);
            setToolTipText(text);

            return this;
        }
    }

    private class ColorTableCellRenderer
        extends MaterialTableCellRenderer
    {
        /**
         * Localized prefix for the transparency text, read from ModelHandlingPlugin's resources
         * once per renderer instance.
         */
        private final String TRANSPARENCY =
            ModelHandlingPlugin
                .getResources(ModelHandlingPlugin.class)
                .getString("MaterialTableCellRenderer.TRANSPARENCY") + ": ";

        private static final long serialVersionUID = 1L;

        public ColorTableCellRenderer()
        {
            this.setHorizontalAlignment(SwingConstants.CENTER);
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
            // The text states the transparency and the background shows the colour without its
            // alpha, darker on selected rows. For example, alpha 128 gives a transparency of about
            // 0.498, shown as the prefix plus 50%, with the opaque RGB as background. Alpha 255
            // gives no text, and alpha 0 gives 100% with no colour painted. The inherited
            // cellColor is set or cleared on every call, so one row's colour does not carry over
            // to the next.
            Color color = (Color) value;

            Color realColor = null;

            if (color != null) {
                float transparency = 1 - color.getAlpha() / 255f;

                value = (transparency > 0) ? TRANSPARENCY
                    + NumberFormat.getPercentInstance().format(transparency) : "";

                if (transparency < 1) {
                    Color eColor =
                        new Color(color.getRed(), color.getGreen(), color.getBlue());
                    realColor = isSelected ? eColor.darker() : eColor;
                }
            }

            super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column);

            if (realColor != null) {
                cellColor = realColor;
                setBackground(realColor);
            }
            else {
                cellColor = null;
            }

            return this;
        }
    }

    private final class ElevationItem
        implements Comparable
    {
        /**
         * elevation is in model units, label is the floor or drawing name, and drawing marks an
         * elevation taken from a drawing rather than from a floor.
         */
        private double elevation;
        private String label;
        private boolean drawing;

        private ElevationItem(String label, double elevation, boolean drawing)
        {
            this.label = label;
            this.elevation = elevation;
            this.drawing = drawing;
        }

        public boolean isDrawing()
        {
            return drawing;
        }

        private double getElevation()
        {
            return elevation;
        }

        private String getLabel()
        {
            return label;
        }

        public int compareElevation(ElevationItem item)
        {
            return (int) (this.getElevation() - item.getElevation());
        }

        @Override
        public int hashCode()
        {
            // Equality and the hash use only the enclosing panel and the exact bits of the
            // elevation; the label and the drawing flag are ignored. So a drawing at exactly a
            // floor's height equals that floor's item, which updateElevationChoices and the
            // editor's selection rely on. 0.0 and -0.0 count as different because their bits
            // differ.
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterPanel().hashCode();
            long temp;
            temp = Double.doubleToLongBits(this.elevation);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ElevationItem other = (ElevationItem) obj;
            if (!getOuterPanel().equals(other.getOuterPanel())) {
                return false;
            }
            if (Double.doubleToLongBits(this.elevation) != Double
                .doubleToLongBits(other.elevation)) {
                return false;
            }
            return true;
        }

        /**
         * Lets equals reach the enclosing instance of the other item, since DrawingPanelTable.this
         * cannot be named through a different object.
         */
        private DrawingPanelTable getOuterPanel()
        {
            return DrawingPanelTable.this;
        }

        @Override
        public int compareTo(Object o)
        {
            return this.compareElevation((ElevationItem) o);
        }
    }

    private final class AngleItem
        implements Comparable
    {
        /**
         * The plane choice for a tilted drawing: angle is its tilt in radians and label is the
         * drawing's name.
         */
        private String label;
        private double angle;

        private AngleItem(String label, double angle)
        {
            this.label = label;
            this.angle = angle;
        }

        private String getLabel()
        {
            return label;
        }

        private double getAngle()
        {
            return angle;
        }

        public int compareAngle(AngleItem item)
        {
            return (int) (this.getAngle() - item.getAngle());
        }

        @Override
        public int hashCode()
        {
            // As with ElevationItem, only the panel and the exact bits of the angle count, so
            // drawings that share a tilt merge into one entry in the set built by
            // updateElevationChoices.
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterPanel().hashCode();
            long temp;
            temp = Double.doubleToLongBits(this.angle);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AngleItem other = (AngleItem) obj;
            if (!getOuterPanel().equals(other.getOuterPanel())) {
                return false;
            }
            if (Double.doubleToLongBits(this.angle) != Double
                .doubleToLongBits(other.angle)) {
                return false;
            }
            return true;
        }

        private DrawingPanelTable getOuterPanel()
        {
            return DrawingPanelTable.this;
        }

        @Override
        public int compareTo(Object o)
        {
            return this.compareAngle((AngleItem) o);
        }
    }

    private static final class GridItem
        implements Comparable
    {
        /**
         * A vertical plane through one grid axis: label is used for display and sorting, rotation
         * is the axis direction in 0 to 2π, point is the axis start in global coordinates, and
         * normal is the horizontal direction perpendicular to the axis.
         */
        private final String label;
        private final double rotation;
        private final Point point;
        private final Vector3d normal;

        private GridItem(
            String label,
            double rotation,
            Point point,
            Vector3d normal)
        {
            this.label = label;
            this.rotation = rotation;
            this.point = point;
            this.normal = normal;
        }

        /**
         * Applies the grid's global transformation to the points returned by GeomUtils.deepCopy
         * and derives the direction, rotation and normal from the first two points. Returns null
         * when the transform or the curve is missing, the curve has fewer than two points, or
         * either of those points is null.
         */
        private static GridItem create(SGrid rule, SGridAxis axis)
        {
            // Axis label first, then the grid's name, so axis A in a grid named Main is labelled A
            // Main.
            final String label = axis.getLabel() + " " + rule.getDisplayName();

            final TransformationMatrix transform = rule.getGlobalTransformation();
            final Point[] outerCurve = axis.curve.getOuterCurve();

            if (transform == null || outerCurve == null || outerCurve.length < 2) {
                return null;
            }

            final Point[] translatedCurve = GeomUtils.deepCopy(outerCurve);
            GeomUtils.transform(translatedCurve, transform);

            Vector3d lineVector = new Vector3d();

            if (translatedCurve[1] == null || translatedCurve[0] == null) {
                // null point in the curve
                return null;
            }

            lineVector.sub(translatedCurve[1], translatedCurve[0]);
            lineVector.normalize();

            // For example, an axis from (0,0) to (10,0) gives rotation 0, and one from (0,0) to
            // (-1,-1) gives atan2 of -3π/4, which is shifted to 5π/4.
            double rotation = Math.atan2(lineVector.y, lineVector.x);

            if (rotation < 0) {
                rotation += 2 * Math.PI;
            }

            // Crossing the direction with the Z axis gives a horizontal normal; direction (1,0,0)
            // gives (0,-1,0). The normal's sign follows the axis direction, which is why
            // findGridItem also accepts opposite normals.
            Vector3d normal = new Vector3d();
            Vector3d unitVector = new Vector3d(0.0, 0.0, 1.0);
            normal.cross(lineVector, unitVector);

            return new GridItem(label, rotation, translatedCurve[0], normal);
        }

        private String getLabel()
        {
            return this.label;
        }

        private double getRotation()
        {
            return this.rotation;
        }

        private Point getPoint()
        {
            return this.point;
        }

        private Vector3d getNormal()
        {
            return this.normal;
        }

        @Override
        public int hashCode()
        {
            // Unlike the other item classes, this one is static, so equality and the hash use all
            // four fields and no enclosing panel.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.label == null) ? 0 : this.label.hashCode());
            result = prime * result + ((this.normal == null) ? 0 : this.normal.hashCode());
            long temp;
            temp = Double.doubleToLongBits(this.rotation);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((this.point == null) ? 0 : this.point.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GridItem other = (GridItem) obj;
            if (this.label == null) {
                if (other.label != null) {
                    return false;
                }
            }
            else if (!this.label.equals(other.label)) {
                return false;
            }
            if (this.normal == null) {
                if (other.normal != null) {
                    return false;
                }
            }
            else if (!this.normal.equals(other.normal)) {
                return false;
            }
            if (Double.doubleToLongBits(this.rotation) != Double
                .doubleToLongBits(other.rotation)) {
                return false;
            }
            if (this.point == null) {
                if (other.point != null) {
                    return false;
                }
            }
            else if (!this.point.equals(other.point)) {
                return false;
            }
            return true;
        }

        public int compareLabel(GridItem item)
        {
            // Ordering for the sorted grid choices. The same instance compares as 0 and a null
            // argument sorts first; otherwise the labels go to
            // StringUtils.compareDelimetedStringWithIntegers with dot and whitespace separator
            // patterns.
            if (this == item) {
                return 0;
            }

            if (item == null || !(item instanceof GridItem)) {
                return 1;
            }

            return StringUtils.compareDelimetedStringWithIntegers(
                this.getLabel(),
                item.getLabel(),
                false,
                "\\.",
                "\\s");
        }

        @Override
        public int compareTo(Object o)
        {
            return this.compareLabel((GridItem) o);
        }
    }

    /**
     * Listener that updates the drawing list display based on the combo box selections.
     */
    private final class SelectionChangeListener
        implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            // Every item event, deselection as well as selection, reruns applyFilters, so one
            // change of a combo's selection can filter twice.
            applyFilters();
        }
    }

    private final class NameTableCellRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private NameTableCellRenderer()
        {
            // The drawing icon is set once and stays, because the superclass call replaces only
            // the text.
            setIcon(drawingIcon);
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
            super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column);

            // Both the text and the tooltip show the name; a null value clears them.
            if (value != null) {
                setText(value.toString());
                setToolTipText(value.toString());
            }
            else {
                setText("");
                setToolTipText(null);
            }
            return this;
        }
    }

    private final class ScaleTableCellRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private ScaleTableCellRenderer()
        {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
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
            // Reads the scale from the record instead of the cell value and shows it as a ratio,
            // so a scale of 100 becomes 1 : 100. Rows without a record render empty.
            DrawingAlignmentData data = tableModel.getDrawingAt(row);
            if (data != null) {

                final double scale = data.getScale();

                final String scaleTxt = "1 : " + decimalFormat.format(scale);

                super.getTableCellRendererComponent(
                    table,
                    scaleTxt,
                    isSelected,
                    hasFocus,
                    row,
                    column);
                this.setToolTipText(scaleTxt);
            }
            else {
                super.getTableCellRendererComponent(
                    table,
                    null,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            }
            return this;
        }
    }

    private final class PlaneTableCellRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private PlaneTableCellRenderer()
        {
            this.setHorizontalAlignment(SwingConstants.LEFT);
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
            // Follows the same choice as DrawingTableCellEditor: the floor icon and label when a
            // flat drawing sits on a floor, the grid icon and axis label when a vertical drawing
            // lies on a grid axis, and otherwise the drawing icon with the signed elevation or
            // formatted tilt and the drawing's name. Each paint calls findFloorItem or
            // findGridItem, which rebuild their lists from the plugins and the model.
            DrawingAlignmentData data = tableModel.getDrawingAt(row);
            if (data != null) {

                double tilt = data.getTilt();
                ImageIcon tableCellIcon = drawingIcon;
                String elevationTxt = "";
                if (isHorizontalDrawing(data)) {

                    ElevationItem item = findFloorItem(data);

                    if (item != null) {
                        tableCellIcon = floorIcon;
                        elevationTxt =
                            formatLength(item.getElevation()) + " " + item.getLabel();
                    }
                    else {
                        double elevation = data.getTranslation().z;
                        elevationTxt =
                            formatLength(elevation) + " "
                                + data.getDrawingEntity().getDisplayName();
                    }
                }
                else if (isVerticalDrawing(data)) {

                    GridItem item = findGridItem(data);

                    if (item != null) {
                        tableCellIcon = gridIcon;
                        elevationTxt = item.getLabel();
                    }
                    else {
                        elevationTxt =
                            angleFormat.format(tilt) + " "
                                + data.getDrawingEntity().getDisplayName();
                    }
                }
                else {
                    elevationTxt =
                        angleFormat.format(tilt) + " "
                            + data.getDrawingEntity().getDisplayName();
                }

                JLabel labelComponent =
                    (JLabel) super.getTableCellRendererComponent(
                        table,
                        elevationTxt,
                        isSelected,
                        hasFocus,
                        row,
                        column);
                labelComponent.setIcon(tableCellIcon);
                labelComponent.setToolTipText(elevationTxt);
            }
            else {
                super.getTableCellRendererComponent(
                    table,
                    null,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            }
            return this;
        }
    }

    private final class TableMouseListener
        extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A left double-click or any right-click qualifies, but only on an actual row of
            // column 3; rowAtPoint gives -1 below the last row.
            if ((SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                || SwingUtilities.isRightMouseButton(e)) {
                final int column = getTable().columnAtPoint(e.getPoint());
                final int row = getTable().rowAtPoint(e.getPoint());

                if (column == 3 && row >= 0) {

                    // Column 3 holds the record's background colour, which prefills the dialog.
                    Color initialColor = (Color) getTableModel().getValueAt(row, column);

                    ColorDialog dialog = new ColorDialog();
                    dialog.setColor(initialColor);
                    Ui.centerInContainer(dialog, AbstractSafAction
                        .getWindowComponentFromEvent(e));
                    dialog.setVisible(true);

                    // Only the OK button writes the colour back. It goes through setValueAt, so
                    // the edit is recorded and pushed like any other.
                    if (dialog.getButton() == OkCancelDialog.OK) {
                        Color newColor = dialog.getColor();
                        getTableModel().setValueAt(newColor, row, column);
                    }
                }
            }
        }
    }

    private final class ColorDialog
        extends MaterialSettingDialog
    {
        private static final long serialVersionUID = 1L;

        private ColorDialog()
        {
            // Parented to and centred on the application frame. The mouse listener centres it
            // again on the window that received the click.
            super(Application.getApplication().getFrame());

            Ui.centerInContainer(this, Application.getApplication().getFrame());
        }

        public void setColor(Color c)
        {
            // Converts alpha into a whole transparency percentage, truncated: alpha 128 gives (1 -
            // 128/255) * 100, about 49.8, stored as 49, and alpha 255 gives 0.
            int transPercent = (int) ((1 - c.getAlpha() / 255f) * 100);
            MaterialInfo info = new MaterialInfo(c.getRed(), c.getGreen(), c.getBlue(), transPercent);
            setMaterialInfo(info);
        }

        public Color getColor()
        {
            MaterialInfo info = getMaterialInfo();

            return new Color(info.red, info.green, info.blue, 1 - info.transparency);
        }
    }
}
