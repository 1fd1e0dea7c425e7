package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.sort.TableSortController;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnControlPopup;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A table for showing issues.
 * 
 * 
 */
@ExtensionInterface
public final class IssueListTable extends SafTable implements ListSelectionListener
{
    private static final long serialVersionUID = 1L;

    private final static Logger logger = LoggerFactory.getLogger(IssueListTable.class);

    /**
     * False while a header mouse button is held, so column moves during a drag do not rebuild the
     * sort keys until the release.
     */
    private boolean readyForSorting = true;

    /**
     * One key per visible column except the mark column, in view order. The header popup and
     * SetSortOrderAction find a column's key through sortKeyIndex.
     */
    List<SortKey> sortKeys = new ArrayList<SortKey>();

    TableSortController<TableModel> sorter;

    /**
     * Create a new table, using the given model.
     */
    IssueListTable(PresentationListModel model)
    {
        super(model);
        setColumnControlVisible(true);
        String tooltip = PresentationPlugin.getInstance().getString("IssueList.ColumnControl.TOOLTIP");
        setColumnControl(new ILColumnControlButton(this));
        getColumnControl().setToolTipText(tooltip);
        setAutoCreateRowSorter(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        // This is where you can allow the user to change the positions of the
        // columns they view.
        getTableHeader().setReorderingAllowed(true);
        HeaderPopupListener hpl = new HeaderPopupListener();
        getTableHeader().addMouseListener(hpl);
        setUpdateSelectionOnSort(true);
        addMouseListener(new TablePopupListener());

        // Renderers
        setDefaultRenderer(Boolean.class, new MarkColumnRenderer());
        setDefaultRenderer(String.class, new StringTableCellRenderer());

        // Editors
        setDefaultEditor(Boolean.class, new MarkColumnEditor());

        // Set default renderer for Date
        setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {

            private final static long serialVersionUID = 1L;

            private final DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateFormat();

            @Override
            protected void setValue(Object value)
            {
                setText((value == null) ? "" : dateFormat.format(value));
            }
        });

        // The cast assumes the row sorter JXTable installs is a TableSortController.
        sorter = (TableSortController<TableModel>) this.getRowSorter();
        // Clicking a header does not sort; the order comes only from the sort keys set in this
        // class.
        sorter.setSortable(false);
        // Must run before the column model listeners are added, so the moveColumn calls made while
        // loading do not trigger setSortKeys.
        HashSet<Integer> defaultColumns = loadColumnSettings(sorter);
        applyColumnVisibility(defaultColumns);
        // No saved keys were loaded, so keys are built from the current column order.
        if (sortKeys.size() == 0) {
            setSortKeys();
        }
        addColumnModelListeners();
        addHeaderMouseListener();
        addHierarchyListeners();

        packAll();
    }

    /**
     * Saves the current settings to the settings file.
     * 
     * @param file File to save the settings into.
     */
    public void saveSettings(final File file)
    {
        // A null file writes nothing.
        if (file != null) {
            final Element settingsElement = buildSettingsElement();
            try {
                final FileOutputStream fos = new FileOutputStream(file);
                // Write the document into output stream.
                new XMLOutputter(Format.getPrettyFormat()).output(new Document(settingsElement),
                                                                  new BufferedOutputStream(fos));
                fos.close();
            } catch (IOException ioe) {
                // Failures are only logged; the file may be missing or partly written.
                logger.error("Could not save settings for issue details table.");
            }
        }
    }

    /**
     * One "column" element per sort key. Position is the 1-based list index, and order is the enum
     * name. For example, keys [(3, ASCENDING), (1, DESCENDING)] give id="3" position="1"
     * order="ASCENDING" and id="1" position="2" order="DESCENDING".
     */
    private Element buildSettingsElement()
    {
        final Element root = new Element("columns");
        for (int z = 0; z < sortKeys.size(); z++) {
            final SortKey sortkey = sortKeys.get(z);
            final Element child = new Element("column");
            child.setAttribute(new org.jdom.Attribute("id", sortkey.getColumn() + ""));
            child.setAttribute(new org.jdom.Attribute("position", (z + 1) + ""));
            child.setAttribute(new org.jdom.Attribute("order", sortkey.getSortOrder().name()));
            root.addContent(child);
        }
        return root;
    }

    /**
     * Checks if the selection contains at least on row with given Boolean value.
     * 
     * @param state Value to be tested.
     * @return True if a row with given state exist, False otherwise.
     */
    public boolean atLeastOneMarkStateInSelection(boolean state)
    {
        // Reads the mark flag from model column 0; an empty selection returns false.
        for (int row : getSelectedRows()) {
            if ((Boolean) getModel().getValueAt(convertRowIndexToModel(row), 0) == state) {
                return true;
            }
        }
        return false;
    }

    private HashSet<Integer> loadColumnSettings(TableSortController<TableModel> sorter)
    {
        // Model column 0 is always in the visible set.
        final HashSet<Integer> defaultColumns = new HashSet<Integer>();
        defaultColumns.add(0);   // The mark column is always shown
        // Without a settings folder only the mark column is made visible and no keys are loaded.
        File settingsFolder = Application.getSettingsFolder();
        if (settingsFolder != null) {
            final File settingsFile = new File(settingsFolder, "IssueListSettings.xml");
            final SAXBuilder builder = new SAXBuilder();
            try {
                final Element root = builder.build(settingsFile).getRootElement();
                // A file with no child elements is treated like a missing or unreadable one, so it
                // falls through to the defaults in the catch.
                if (root.getChildren().size() < 1) {
                    throw new Exception("init default columns");
                } else {
                    final List<Element> columns = root.getChildren("column");
                    final ArrayList<SortKey> sortKeys = new ArrayList<SortKey>();
                    for (final Element oneColumn : columns) {
                        // Position is 1-based. Because the mark column sits at view index 0,
                        // moving to index z puts the column right after the z - 1 columns before
                        // it.
                        final int z = Integer.parseInt(oneColumn.getAttributeValue("position"));
                        final int id = Integer.parseInt(oneColumn.getAttributeValue("id"));
                        moveColumn(convertColumnIndexToView(id), z);
                        SortOrder order;
                        // Only "ascending", in any letter case, gives ascending order; any other
                        // or absent value gives descending.
                        if ("ascending".equalsIgnoreCase(oneColumn.getAttributeValue("order"))) {
                            order = SortOrder.ASCENDING;
                        } else {
                            order = SortOrder.DESCENDING;
                        }
                        defaultColumns.add(id);
                        // add(z - 1, ...) needs positions that fill the list without gaps; a
                        // larger position throws and ends in the catch, with the columns moved so
                        // far staying moved.
                        sortKeys.add(z - 1, new SortKey(id, order));
                    }
                    // The field and the sorter are replaced only after every column parsed.
                    this.sortKeys = sortKeys;
                    sorter.setSortKeys(sortKeys);
                }
            } catch (Exception e) {
                // Default visible set: model columns 1 to 5 plus the mark column.
                defaultColumns.add(1);
                defaultColumns.add(2);
                defaultColumns.add(3);
                defaultColumns.add(4);
                defaultColumns.add(5);
            }
        }
        return defaultColumns;
    }

    private void addHierarchyListeners()
    {
        addHierarchyBoundsListener(new HierarchyBoundsListener() {

            // Auto resize only when necessary.
            @Override
            public void ancestorResized(HierarchyEvent e)
            {
                updateAutoResizeMode();
            }

            @Override
            public void ancestorMoved(HierarchyEvent e)
            {
            }
        });

        addHierarchyListener(new HierarchyListener() {

            // Update the autoresize mode when necessary.
            @Override
            public void hierarchyChanged(HierarchyEvent e)
            {
                if (isDisplayable()) {
                    updateAutoResizeMode();
                }
            }
        });
    }

    private void addHeaderMouseListener()
    {
        getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e)
            {
                readyForSorting = true;
                setSortKeys();
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                readyForSorting = false;
            }
        });
    }

    private void addColumnModelListeners()
    {
        getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnSelectionChanged(ListSelectionEvent e)
            {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e)
            {
                setSortKeys();
                updateAutoResizeMode();
            }

            @Override
            public void columnMoved(TableColumnModelEvent e)
            {
                setSortKeys();
            }

            @Override
            public void columnMarginChanged(ChangeEvent e)
            {
            }

            @Override
            public void columnAdded(TableColumnModelEvent e)
            {
                setSortKeys();
                updateAutoResizeMode();
            }
        });
    }

    /**
     * This sets columns that are displayed by default as well as setting the first column
     * not-hideable.
     * 
     * @param defaultColumns The indexes of the default columns
     */
    private void applyColumnVisibility(final HashSet<Integer> defaultColumns)
    {
        final List<TableColumn> cols = getColumns(true);
        for (final TableColumn column : cols) {
            if (column instanceof TableColumnExt) {
                if (defaultColumns.contains(column.getModelIndex())) {
                    ((TableColumnExt) column).setVisible(true);
                } else {
                    ((TableColumnExt) column).setVisible(false);
                }
                if (column.getModelIndex() == 0) {
                    ((TableColumnExt) column).setHideable(false);
                    column.setPreferredWidth(25);
                    column.setMinWidth(25);
                    column.setMaxWidth(25);
                    column.setHeaderValue(Boolean.TRUE);
                    column.setHeaderRenderer(new MarkColumnRenderer());
                }
            }
        }
    }

    /**
     * This makes sure that the autoresize mode is in sync with the width of the table and its
     * container.
     * 
     * @see JTable#AUTO_RESIZE_OFF
     * @see JTable#AUTO_RESIZE_SUBSEQUENT_COLUMNS
     */
    void updateAutoResizeMode()
    {
        // When the table is narrower than its preferred width, resizing is turned off so columns
        // keep their widths and scroll. For example, width 400 with preferred width 600 gives
        // AUTO_RESIZE_OFF, and width 800 gives AUTO_RESIZE_SUBSEQUENT_COLUMNS.
        int newW = getWidth();
        int oldW = (int) getPreferredSize().getWidth();
        int setSizes = 0;
        // This is done to keep the columns at whatever positions they are
        // when we do not need scrollbar/we keep the scrollbar.
        setSizes = newW < oldW ? setSizes = JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;
        // Set only on a change, to avoid a needless relayout.
        if (setSizes != getAutoResizeMode()) {
            setAutoResizeMode(setSizes);
        }
    }

    /**
     * This sets the SortKeys to be reflecting left to right precedence in the right order. Only if
     * it's possible, otherwise we can't be sure how the columns will be displayed at the end.
     */
    public void setSortKeys()
    {
        // Skipped during a header press; mouseReleased sets the flag and calls this again.
        if (readyForSorting) {
            // Missing keys are added before reordering so newly visible columns get a key and a
            // place.
            addMissingSortKeys();
            TableSortController<TableModel> sorter = (TableSortController<TableModel>) this.getRowSorter();
            reorderSortKeys();
            sorter.setSortKeys(sortKeys);
        }
    }

    private void reorderSortKeys()
    {
        List<SortKey> reorderedSortKeys = new ArrayList<SortKey>();
        // Only visible columns are counted, so keys for hidden columns are dropped, and the mark
        // column never receives a key.
        for (int z = 0; z < getColumnCount(false); z++) {     // false equal with isVisible()
            int modelIndex = convertColumnIndexToModel(z);
            if (modelIndex != 0) {
                for (SortKey sortkey : sortKeys) {
                    if (sortkey.getColumn() == modelIndex) {
                        reorderedSortKeys.add(sortkey);
                    }
                }
            }
        }
        sortKeys = reorderedSortKeys;
    }

    /**
     * Returns the index in sortKeys of the key of the given view column, which is not the mark
     * column. The keys leave out the mark column wherever it was dragged to, so only a column right
     * of it has its key one index lower than its view index.
     */
    private int sortKeyIndex(int column)
    {
        return convertColumnIndexToView(0) < column ? column - 1 : column;
    }

    private void addMissingSortKeys()
    {
        // Keys cover view columns 1 to size, so z == size already has one and the z > size test
        // skips it. Size grows with each add. For example, 2 keys and 5 visible columns add keys
        // for view columns 3 and 4.
        for (int z = sortKeys.size(); z < this.getColumnCount(false); z++) {
            if (convertColumnIndexToModel(z) != 0 && z > sortKeys.size()) {
                sortKeys.add(new SortKey(convertColumnIndexToModel(z), SortOrder.ASCENDING));
                // Header-click sorting stays off for the new column.
                sorter.setSortable(z, false);
            }
        }
    }

    /**
     * The popup listener for the header of the {@link IssueListTable table}.
     */
    final class HeaderPopupListener extends PopupMenuListener implements MouseMotionListener
    {
        private SafPopupMenu popupMenu;

        private final SetSortOrderAction ascendingAction = new SetSortOrderAction("SetAscendingAction",
                                                                                  SortOrder.ASCENDING);

        private final SetSortOrderAction descendingAction = new SetSortOrderAction("SetDescendingAction",
                                                                                   SortOrder.DESCENDING);

        /**
         * Displays the popup menu.
         *
         * @param mouseEvent mouse event that has caused the call.
         */
        @Override
        public void showPopup(MouseEvent mouseEvent)
        {
            int column = columnAtPoint(mouseEvent.getPoint());
            int modelCol = convertColumnIndexToModel(column);
            // Model column 0 is the Boolean mark column and gets no sort menu.
            if (modelCol > 0) {     // Do nothing for Boolean column
                ascendingAction.setColumn(column);
                descendingAction.setColumn(column);
                // column is a view index; its key is at sortKeyIndex, as kept by reorderSortKeys.
                SortKey comparedTo = sortKeys.get(sortKeyIndex(column));
                if (comparedTo != null) {
                    // The enabled states change only when that key belongs to the clicked column;
                    // otherwise the previous states stay.
                    if (comparedTo.getColumn() == modelCol) {
                        if (comparedTo.getSortOrder().equals(SortOrder.ASCENDING)) {
                            ascendingAction.setEnabled(false);
                            descendingAction.setEnabled(true);
                        } else {
                            ascendingAction.setEnabled(true);
                            descendingAction.setEnabled(false);
                        }
                    }
                }
                getPopupMenu().show((Component) mouseEvent.getSource(),
                                    mouseEvent.getX(),
                                    mouseEvent.getY());
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // The popup trigger arrives on press on some platforms and on release on others, so
            // both are checked.
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        private SafPopupMenu getPopupMenu()
        {
            if (popupMenu == null) {
                popupMenu = new SafPopupMenu();
                popupMenu.add(ascendingAction);
                popupMenu.add(descendingAction);
            }
            return popupMenu;
        }
    }

    /**
     * The popup listener for the {@link IssueListTable table}.
     */
    final class TablePopupListener extends PopupMenuListener implements MouseMotionListener
    {
        private SafPopupMenu popupMenu;

        /**
         * Displays the popup menu.
         *
         * @param e mouse event that has caused the call.
         */
        @Override
        public void showPopup(MouseEvent e)
        {
            JTable list = PresentationPlugin.getInstance().getPanel().getPresentationList();
            // Check that we actually have a selection (otherwise ignore)
            if (list != null
                && list.getRowCount() > 0 && list.getSelectedRow() >= 0) {
                PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
                // Set view-dependent status(es) of actions.
                if (panel.getCurrentSlide() != null
                    && panel.getCurrentSlide().getSource() != null
                    && panel.getCurrentSlides().length == 1) {
                    // The action is enabled only for a single issue with a known source.
                    panel.getShowInResultsAction().setEnabled(true);
                } else {
                    panel.getShowInResultsAction().setEnabled(false);
                }
                getPopupMenu().show((Component) e.getSource(), e.getX(), e.getY());
            }
        }

        private SafPopupMenu getPopupMenu()
        {
            // The menu is fetched from the panel on every call rather than kept.
            this.popupMenu = PresentationPlugin.getInstance().getPanel().getSlideListPopup();
            return this.popupMenu;
        }
    }

    private class SetSortOrderAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        SortOrder order;

        int column;

        SetSortOrderAction(String actionCommand, SortOrder order)
        {
            super(actionCommand, ItoPlugin.getInstance().getResources(), 1);
            this.order = order;
        }

        public void setColumn(int i)
        {
            this.column = i;
        }

        @Override
        public void performAction(ActionEvent e)
        {
            if (isEnoughModules()) {
                // The key is replaced in its slot, so the column keeps its sort precedence and
                // only the direction changes.
                int index = sortKeyIndex(column);
                sortKeys.remove(index);
                SortKey compare = new SortKey(convertColumnIndexToModel(column), order);
                sortKeys.add(index, compare);
                sorter.setSortKeys(sortKeys);
            }
        }
    }

    /**
     * Column control button whose popup only offers check box items for controlling the
     * visibility of the columns.
     * <p>
     * The item of the mark column shows the flag icon used in marking issues. It is disabled
     * so that the user is not able to hide this column.
     */
    private final class ILColumnControlButton extends ColumnControlButton
    {
        private final static long serialVersionUID = 1L;

        /**
         * Constructs a column control button for given issue list table.
         *
         * @param table the table into which this control button is  associated with.
         */
        private ILColumnControlButton(JXTable table)
        {
            super(table);
        }

        /**
         * Returns a more specific {@link ColumnControlPopup} that only shows column visibility
         * items.
         *
         * @return a more specific column control popup tailored for issue lists.
         */
        protected ColumnControlPopup createColumnControlPopup()
        {
            return new VisibilityColumnControlPopup();
        }

        /**
         * No additional actions are shown in the popup.
         *
         * @return an empty list.
         */
        protected List getColumnControlActionKeys()
        {
            // Empty so the popup shows only the visibility items.
            return Collections.emptyList();
        }

        /**
         * A column visibility popup that does not display actions at all.
         */
        class VisibilityColumnControlPopup extends ColumnControlButton.DefaultColumnControlPopup
        {
            /**
             * Constructs a column visibility popup for the issue list table.
             */
            VisibilityColumnControlPopup()
            {
                super();
            }

            /**
             * Instead of showing actions the action items are created as check box menu items for
             * column visibility control.
             *
             * The item of the mark column is a disabled, selected check box menu item that shows
             * the flag icon in a JLabel with an EmptyBorder, so the user cannot hide the column.
             *
             * @param actionItems a list of column visibility actions.
             */
            public void addVisibilityActionItems(List<? extends AbstractActionExt> actionItems)
            {
                for (int i = 0; i < actionItems.size(); i++) {
                    AbstractActionExt action = actionItems.get(i);
                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
                    // The first action is taken as the mark column's. It becomes a disabled,
                    // always-checked item that shows the flag icon instead of text, so that column
                    // cannot be hidden.
                    if (i == 0) {
                        item = new JCheckBoxMenuItem("");
                        item.setEnabled(false);
                        item.setSelected(true);
                        item.setHideActionText(true);
                        ImageIcon iconFile = Icons.getIcon(PresentationPlugin
                                .getInstance()
                                .getResources()
                                .getString("IssueSorterViewFlag.SMALL_ICON"));
                        JLabel iconShowingButton = new JLabel(iconFile);
                        // Left inset of 30 pixels for the icon inside the menu item.
                        iconShowingButton.setBorder(new EmptyBorder(0, 30, 1, 1));
                        item.setLayout(new FlowLayout(FlowLayout.LEFT));
                        item.add(iconShowingButton);
                    } else {
                        item.setSelected(action.isSelected());
                    }
                    item.addItemListener(action);
                    super.addItem(item);
                }
            }
        }
    }
}
