/*
 * Shows the resource files of one kind (rulesets, classifications or information take-offs) in a
 * table, with add and remove actions that keep the current role in step with the table.
 * ResourceType supplies each kind's role accessors, file filter and action keys, and builds the
 * FileTableModel. The model wraps each StatefulResource in a FileEntry that holds its display
 * name, description and tooltip, and it re-sorts the entries after every change. AddAction opens a
 * file chooser and checks each chosen file; outside the roles panel the file goes into the table
 * only, marked fixed, while in the roles panel it is added to the role and then to the table.
 * RemoveAction removes rows from both the role and the table, and DialogType decides the columns,
 * sort order, heading, buttons and whether edits mark the roles panel as changed.
 */
package com.renlerex.saf.plugins.roleplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * A basic panel with a list of files and buttons to add and remove files from role. Used to display
 * Rulesets, Classifications and Information take-offs.
 */
@ExtensionInterface
public final class ResourceTablePanel extends JPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * A single plugin instance, fetched once when the class loads, that every panel and action
     * uses for message strings, action resources and the roles panel.
     */
    private static final RolePlugin rolePlugin = RolePlugin.getInstance();

    private RemoveAction removeAction;

    private AddAction addAction;

    private FileTableModel tableModel;

    /**
     * Vector of files which are not under role root path when editing roles.
     */
    private Vector<StatefulResource> filesNotUnderRootPath = new Vector<StatefulResource>();

    private final SafTable table;

    /**
     * Registered on the table's selection model by the constructor, so the remove action's enabled
     * state follows the selection.
     */
    private ListSelectionListener selectionListener = new SelectionChangeListener();

    /**
     * Starts as the plugin's current role and is replaced by refreshForRole; AddAction reads this
     * field directly for the root path and for role edits.
     */
    private Role role = rolePlugin.getCurrentRole();

    private FileTableModel getTableModel()
    {
        return this.tableModel;
    }

    private SafTable getTable()
    {
        return this.table;
    }

    public AddAction getAddAction()
    {
        return this.addAction;
    }

    public RemoveAction getRemoveAction()
    {
        return this.removeAction;
    }

    private Role getRole()
    {
        return this.role;
    }

    /**
     * Files which were added from outside of the role's root path.
     */
    private Vector<StatefulResource> getFilesNotUnderRootPath()
    {
        return this.filesNotUnderRootPath;
    }

    /**
     * Wraps the icon in a ResourceRenderer, which shows each entry's display name, and passes no
     * boolean renderer to the full constructor.
     */
    public ResourceTablePanel(Collection<StatefulResource> files, ResourceType type, Icon icon, DialogType dialogType)
    {
        this(files, type, new ResourceRenderer(icon), null, dialogType);
    }

    public ResourceTablePanel(
        Collection<StatefulResource> files,
        ResourceType type,
        TableCellRenderer renderer,
        DefaultTableCellRenderer booleanRenderer,
        DialogType dialogType)
    {
        super(new GridBagLayout());
        // Row 0 spans both grid columns and holds the optional heading label; later rows reuse and
        // change this same constraints object.
        GridBagConstraints gbc =
            new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0);
        this.table = new SafTable(HighlightPredicate.ROLLOVER_ROW);
        this.table.setTableHeader(null);
        this.table.getSelectionModel().addListSelectionListener(selectionListener);
        // The model's constructor already loads and sorts the files; setResources clears the list
        // first, so loading the same collection again does not double the rows.
        this.tableModel = type.createTableModel(files, type, dialogType);
        this.tableModel.setResources(files);
        this.table.setModel(tableModel);

        // Only the roles panel gets a heading, taller rows and a check-box column; the label text
        // comes from keys built from the constant's name, such as "RULESETS.Name" and
        // "RULESETS.Tooltip".
        if (dialogType == DialogType.ROLES_PANEL)
        {
            String typeName = type.toString();
            JLabel typeLabel = new JLabel(rolePlugin.getString(typeName + ".Name"));
            typeLabel.setToolTipText(rolePlugin.getString(typeName + ".Tooltip"));
            // Takes the default button font, makes it bold and two points larger; a 12 point
            // button font gives a 14 point bold heading.
            Font f = new JButton().getFont();
            typeLabel.setFont(f.deriveFont(Font.BOLD, f.getSize() + 2));
            typeLabel.setForeground(PerspectivePanel.VIEW_TEXT_COLOR);
            add(typeLabel, gbc);
            this.table.setRowHeight(this.table.getRowHeight() + 20);

            // Column 1 reports Boolean as its class, so this renderer draws the fixed flag in each
            // row.
            this.table.setDefaultRenderer(Boolean.class, booleanRenderer);

            // In this branch the column is the fixed-flag column 1, which is held at 28 pixels
            // wide and cannot be resized.
            int column = (dialogType == DialogType.ROLES_PANEL) ? 1 : 0;
            TableColumn col = this.table.getColumn(column);
            col.setPreferredWidth(28);
            col.setMaxWidth(28);
            col.setResizable(false);
        }
        // All other cells, including the resource column 0, use the given renderer.
        this.table.setDefaultRenderer(Object.class, renderer);

        // The remove action is built first because the add action takes it, to update its enabled
        // state after a file is added to the role.
        this.removeAction = type.createRemoveAction(this);
        this.addAction = type.createAddAction(this, type.getFileFilter(), this.removeAction);

        // The next row holds the scroll pane: one column wide and two rows tall, filling all spare
        // space and leaving column 1 free for the buttons.
        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;
        // Passes the row count capped at eight, so 3 files give 3 and 20 files give 8.
        JScrollPane pane = Ui.createScrollPane(table, Math.min(8, table.getRowCount()));
        add(pane, gbc);

        if (dialogType != DialogType.ROLES_PANEL)
        {
            pane.setBorder(BorderFactory.createEmptyBorder());
        }

        // Toolbar buttons appear only in the roles panel and only when isSMCMainUser is true; the
        // add button sits beside the top of the table and the remove button in the grid row below
        // it.
        if (DefaultPlugIn.isSMCMainUser() && dialogType == DialogType.ROLES_PANEL)
        {
            ToolBarButton addButton = new ToolBarButton(getAddAction());
            ToolBarButton removeButton = new ToolBarButton(getRemoveAction());
            addButton.setBorderPainted(true);
            removeButton.setBorderPainted(true);

            gbc.insets = new Insets(5, 5, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridx++;
            gbc.weighty = 0;
            gbc.weightx = 0;
            gbc.gridheight = 1;
            add(addButton, gbc);

            gbc.gridy++;
            add(removeButton, gbc);
        }

        // Context menu
        if (DefaultPlugIn.isSMCMainUser() || type == ResourceType.ITOS)
        {
            // The menu is shown to those users, or for ITOS in any dialog; it always offers add,
            // and it offers remove only in the roles panel.
            final SafPopupMenu popupMenu = new SafPopupMenu();
            popupMenu.add(getAddAction());
            if (dialogType == DialogType.ROLES_PANEL)
            {
                popupMenu.add(getRemoveAction());
            }

            table.addMouseListener(new PopupMenuListener()
            {
                @Override
                public void showPopup(MouseEvent e)
                {
                    // Shows the menu at the mouse position within the component that received the
                    // event.
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });
        }
    }

    /**
     * Returns the resource unchanged; callers still pass resources through here before handing
     * them to the role or returning them.
     */
    private StatefulResource resolveResource(StatefulResource resource)
    {
        return resource;
    }

    public boolean hasSelectedRows()
    {
        // Also serves as the fallback test in the two selection methods below.
        return getTable().getSelectedRows().length > 0;
    }

    /**
     * Sets the fixed files in the table as selected. If no files are fixed, or the fixed files are
     * not in the table, selects the first row in the table.
     */
    public void setFixedResourcesSelected()
    {
        // Marking the selection as adjusting groups the following additions into one change for
        // listeners; the flag is cleared at the end.
        ListSelectionModel sm = getTable().getSelectionModel();
        sm.setValueIsAdjusting(true);
        Vector<StatefulResource> resources = getTableModel().getResources();
        for (StatefulResource resource : resources)
        {
            if (resource.isFixed())
            {
                // getResources copies the entries in row order, so a list index is also a table
                // row index.
                int index = resources.indexOf(resource);
                if (index >= 0 && index < getTableModel().getRowCount())
                {
                    sm.addSelectionInterval(index, index);
                }
            }
        }
        // When no fixed entry was found, row 0 is selected instead.
        if (!hasSelectedRows())
        {
            sm.addSelectionInterval(0, 0);
        }
        sm.setValueIsAdjusting(false);
    }

    /**
     * Selects every row whose underlying Resource equals one of the given files, checking each
     * file against every row; with no match, row 0 is selected.
     */
    public void setFilesSelected(Resource... files)
    {
        ListSelectionModel sm = getTable().getSelectionModel();
        sm.setValueIsAdjusting(true);
        for (Resource file : files)
        {
            for (int i = 0; i < tableModel.getRowCount(); i++)
            {
                if (tableModel.getResourceAt(i).getResource().equals(file))
                {
                    sm.addSelectionInterval(i, i);
                }
            }
        }
        if (!hasSelectedRows())
        {
            sm.addSelectionInterval(0, 0);
        }
        sm.setValueIsAdjusting(false);
    }

    /**
     * Returns a vector of resources which are currently selected in the files list.
     */
    public Vector<StatefulResource> getSelectedFiles(boolean unresolved)
    {
        // Rows are taken in the order getSelectedRows returns them, and rows for which the model
        // has no resource are skipped; unresolved chooses between the raw resource and
        // resolveResource.
        Vector<StatefulResource> selectedFiles = new Vector<StatefulResource>();
        int[] selectedRows = getTable().getSelectedRows();
        for (int row : selectedRows)
        {
            StatefulResource resource = getTableModel().getResourceAt(row);
            if (resource != null)
            {
                selectedFiles.add(unresolved ? resource : resolveResource(resource));
            }
        }
        return selectedFiles;
    }

    /**
     * Returns the current role's resources of this type, followed by the table's resources that
     * were not added from outside of the root path and are not yet among them.
     */
    public Vector<StatefulResource> getResourcesForRole(Role role)
    {
        // getResources returns a fresh copy, so removing the outside-root files here leaves the
        // model unchanged.
        Vector<StatefulResource> ownRoleResources = getTableModel().getResources();
        ownRoleResources.removeAll(getFilesNotUnderRootPath());
        List<StatefulResource> resolvedOwnResources = new ArrayList<StatefulResource>();
        for (StatefulResource resource : ownRoleResources)
        {
            resolvedOwnResources.add(resolveResource(resource));
        }

        // Starts from the role's current list (without a path update) and appends each table
        // resource it does not already contain. Example: the role has A and B, the table shows B,
        // C and D, and D was added from outside the root path, so the result is A, B, C.
        Vector<StatefulResource> resources =
            new Vector<StatefulResource>(getTableModel().getResourceType().getRoleResources(getRole(), false));
        for (StatefulResource resource : resolvedOwnResources)
        {
            if (!resources.contains(resource))
            {
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * Lets callers follow selection changes alongside the panel's own listener.
     */
    public void addListSelectionListener(ListSelectionListener l)
    {
        getTable().getSelectionModel().addListSelectionListener(l);
    }

    /**
     * Clicking a cell in column 1 flips that row's fixed flag, re-sorts the rows and moves the
     * selection to the row where the clicked file ends up.
     */
    void addTableClickListener()
    {
        getTable().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = getTable().rowAtPoint(e.getPoint());
                int col = getTable().columnAtPoint(e.getPoint());
                // rowAtPoint returns -1 when the click misses every row; only the fixed-flag
                // column reacts.
                if (row != -1 && col == 1)
                {
                    Boolean oldValue = (Boolean)getTable().getValueAt(row, col);
                    if (oldValue != null)
                    {
                        // The model's setValueAt flips the flag itself, so the value passed here
                        // matches what the model stores.
                        getTable().setValueAt(oldValue.booleanValue() ? Boolean.FALSE : Boolean.TRUE, row, col);

                        // Change the selection (highlight) for the row clicked.
                        Object fileAtTheRow = getTable().getValueAt(row, 0);
                        // The file is read before sorting because the sort can move it; the loop
                        // then finds its new row by comparing the column-0 values.
                        getTableModel().sortFiles();
                        for (int i = 0; i < getTableModel().getRowCount(); i++)
                        {
                            if (getTableModel().getValueAt(i, 0).equals(fileAtTheRow))
                            {
                                getTable().changeSelection(i, 0, false, false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Points the panel at another role and reloads the rows from that role's list for this type;
     * when existing is true, only the files that role.getExistingFiles returns are shown.
     */
    void refreshForRole(Role role, boolean updatePath, boolean existing)
    {
        this.role = role;
        List<StatefulResource> files = getTableModel().getResourceType().getRoleResources(role, updatePath);
        getTableModel().setResources(existing ? role.getExistingFiles(files) : files);
        getRemoveAction().setEnabled(getTable().getSelectedRow() > 0);
    }

    /**
     * Gets the description of selected file.
     */
    public String getSelectedFileDescription()
    {
        // Returns "" when nothing is selected (row -1) or the row is out of range; FileEntry never
        // leaves description null.
        int row = getTable().getSelectedRow();
        if (row >= 0 && row < getTableModel().getRowCount())
        {
            return getTableModel().files.get(row).description;
        }
        return "";
    }

    /**
     * Enables and disables the remove action based on whether anything is currently selected in
     * the files list.
     */
    private class SelectionChangeListener implements ListSelectionListener
    {
        /**
         * Enabled whenever at least one row is selected.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            boolean enabled = getTable().getSelectedRowCount() > 0;
            getRemoveAction().setEnabled(enabled);
        }
    }

    /**
     * Holds one FileEntry per row; column 0 is the Resource, and column 1, present only in the
     * roles panel, is the fixed flag as a Boolean.
     */
    private static class FileTableModel extends AbstractTableModel
    {

        private static final long serialVersionUID = 1L;

        /**
         * Kept sorted by sortFiles after every change, so row order is the FileEntry order.
         */
        private final Vector<FileEntry> files;

        private final ResourceType resourceType;

        private final DialogType dialogType;

        /**
         * Created through ResourceType.createTableModel; setResources already sorts, and non-roles
         * dialogs sort once more.
         */
        private FileTableModel(Collection<StatefulResource> files, ResourceType resourceType, DialogType dialogType)
        {
            this.files = new Vector<FileEntry>();
            this.resourceType = resourceType;
            this.dialogType = dialogType;
            setResources(files);
            if (dialogType != DialogType.ROLES_PANEL)
            {
                sortFiles();
            }
        }

        /**
         * Copies the entries' resources in row order; callers can change the copy without touching
         * the model.
         */
        private Vector<StatefulResource> getResources()
        {
            Vector<StatefulResource> resources = new Vector<StatefulResource>(files.size());
            for (FileEntry fe : files)
            {
                resources.add(fe.resource);
            }
            return resources;
        }

        @Override
        public int getRowCount()
        {
            return files.size();
        }

        private ResourceType getResourceType()
        {
            return this.resourceType;
        }

        @Override
        public int getColumnCount()
        {
            // Two columns (resource and fixed flag) in the roles panel, one elsewhere.
            return dialogType == DialogType.ROLES_PANEL ? 2 : 1;
        }

        /**
         * An entry equal to an existing one, meaning the same resource, is ignored; sortFiles
         * already fires a full data change before the insert event.
         */
        private void addResource(StatefulResource resource)
        {
            FileEntry fe = new FileEntry(resource, resourceType, dialogType);
            if (!files.contains(fe))
            {
                files.add(fe);
                sortFiles();
                int index = files.size() - 1;
                fireTableRowsInserted(index, index);
            }
        }

        /**
         * A valid index removes that row. Any other index, such as the -1 that RemoveAction passes
         * when nothing is selected, removes the last row, and an empty list is left as is.
         */
        private void removeRow(int index)
        {
            if (index >= 0 && index < files.size())
            {
                files.remove(index);
                sortFiles();
            }
            else if (files.size() > 0)
            {
                index = files.size() - 1;
                files.remove(index);
                sortFiles();
                fireTableRowsDeleted(index, index);
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Reporting Boolean for column 1 makes the table use the Boolean renderer set in the
            // panel's constructor.
            return columnIndex == 1 ? Boolean.class : Object.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // A row past the end gives null rather than throwing.
            FileEntry fe = (rowIndex < files.size()) ? files.get(rowIndex) : null;
            if (fe != null)
            {
                // Column 0 gives the Resource; any other column gives the fixed flag as a Boolean.
                return (columnIndex == 0) ? fe.resource.getResource() : fe.resource.isFixed() ? Boolean.TRUE
                        : Boolean.FALSE;
            }
            return null;
        }

        private StatefulResource getResourceAt(int rowIndex)
        {
            // Gives null for any index outside the list, negative ones included.
            return (rowIndex >= 0 && rowIndex < files.size()) ? files.get(rowIndex).resource : null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            FileEntry fe = (rowIndex < files.size()) ? files.get(rowIndex) : null;
            if (fe != null)
            {
                // aValue is not read: the call always flips the fixed flag. Except in the resource
                // selection dialog, the roles panel's revert and save actions are then enabled.
                fe.resource.setFixed(!fe.resource.isFixed());
                if (dialogType != DialogType.RESOURCE_SELECTION_DIALOG)
                {
                    rolePlugin.getRolesPanel().setRevertAndSaveActions(true);
                }
            }
            // Fires a full data change even when the row did not exist.
            fireTableDataChanged();
        }

        /**
         * Replaces every entry with a new FileEntry; outside the roles panel each entry opens its
         * file to read the display name.
         */
        private void setResources(Collection<StatefulResource> files)
        {
            this.files.clear();
            for (StatefulResource file : files)
            {
                this.files.add(new FileEntry(file, resourceType, dialogType));
            }
            sortFiles();
        }

        private void sortFiles()
        {
            // Sorts by FileEntry.compareTo (display name outside the roles panel, resource order
            // inside it) and then redraws the whole table.
            Collections.sort(files);
            this.fireTableDataChanged();
        }

    }

    /**
     * Shows each entry's display name instead of the Resource value, the same icon on every row,
     * and the file's location and name as the tooltip.
     */
    private static final class ResourceRenderer extends DefaultTableCellRenderer
    {

        private static final long serialVersionUID = 1L;

        private final Icon icon;

        private ResourceRenderer(Icon icon)
        {
            this.icon = icon;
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
            String tooltip = null;
            // Looks the entry up by row index in the model's own list, so the shown name and
            // tooltip belong to that row's FileEntry.
            FileTableModel model = (FileTableModel)table.getModel();
            if (row >= 0 && row < model.getRowCount())
            {
                FileEntry fe = model.files.get(row);
                value = fe.displayName;
                tooltip = fe.tooltip;
            }
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The icon and tooltip are set after the default setup, which would otherwise reset
            // them.
            setIcon(icon);
            setToolTipText(tooltip);
            return component;
        }
    }

    /**
     * Entry for one file.
     */
    private static final class FileEntry implements Comparable
    {

        /**
         * The only field that equals compares; two entries for the same resource count as
         * duplicates.
         */
        private final StatefulResource resource;

        private String displayName = null;

        private String description = null;

        private final DialogType dialogType;

        private String tooltip = null;

        private FileEntry(StatefulResource resource, ResourceType type, DialogType dialogType)
        {
            this.resource = resource;
            this.dialogType = dialogType;

            // With no underlying Resource, the name and description stay "" and the tooltip stays
            // null.
            Resource file = resource.getResource();
            if (file != null)
            {
                // Only outside the roles panel is the file opened to read its display name and
                // description; the roles panel shows plain file names.
                if (dialogType != DialogType.ROLES_PANEL)
                {
                    try
                    {
                        switch (type)
                        {
                            case RULESETS:
                                // Opens the file as a model without the second flag and casts it;
                                // a failed open or a wrong type is caught below.
                                ConstraintModel constraintModel =
                                    (ConstraintModel) Model.openModel(file, false);
                                if (constraintModel != null)
                                {
                                    displayName = constraintModel.getDisplayName();
                                    description = constraintModel.getDescription();
                                }
                                break;
                            case CLASSIFICATIONS:
                                Classification c = Classification.openClassification(file);
                                if (c != null)
                                {
                                    displayName = c.getDisplayName();
                                    description = c.getDescription();
                                }
                                break;
                            case ITOS:
                                ItoSettings settings =
                                    (ItoSettings) Model.openModel(file, false);
                                if (settings != null)
                                {
                                    displayName = settings.getDisplayName();
                                    description = settings.getDescription();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable, including a failed cast, is printed to standard error,
                        // and the display name then falls back to the file name.
                        System.err.println("Error in reading: " + file.getName() + ", " + e.getMessage());
                    }
                }
                if (displayName == null)
                {
                    displayName = file.getName();
                }
                // Joins the pretty location and the file name directly, adding no separator
                // between them.
                tooltip = ResourceUtils.getPrettyLocation(file) + file.getName();
            }
            if (displayName == null)
            {
                displayName = "";
            }
            if (description == null)
            {
                description = "";
            }
        }

        @Override
        public boolean equals(Object object)
        {
            if (object instanceof FileEntry)
            {
                FileEntry entry = (FileEntry)object;
                return (resource != null) ? resource.equals(entry.resource) : false;
            }
            return false;
        }

        /**
         * Outside the roles panel, display names are compared with String.compareTo, which is case
         * sensitive, so "Zeta" sorts before "alpha"; inside it, resources are compared, and a null
         * resource counts as equal.
         */
        public int compareEntries(FileEntry filePath)
        {
            return (dialogType != DialogType.ROLES_PANEL) ? displayName.compareTo(filePath.displayName)
                    : (resource != null) ? resource.compareTo(filePath.resource) : 0;
        }

        /**
         * Raw Comparable: the argument is cast, so anything other than a FileEntry throws
         * ClassCastException.
         */
        public int compareTo(Object object)
        {
            return compareEntries((FileEntry)object);
        }
    }

    /**
     * Action for adding file
     */
    public static final class AddAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Limits both the chooser's listing and the validity check in isValidFile.
         */
        private final FileTypeFilter filter;

        /**
         * The chooser's starting folder, kept across invocations and moved to the folder of each
         * file that is added.
         */
        private File chooserDir;

        private final ResourceTablePanel panel;

        private final ResourceType type;

        private final RemoveAction removeAction;

        private AddAction(
            ResourceTablePanel panel,
            String actionKey,
            FileTypeFilter filter,
            ResourceType type,
            RemoveAction removeAction)
        {
            super(actionKey, rolePlugin.getResources(), 1);
            this.filter = filter;
            this.panel = panel;
            this.type = type;
            this.removeAction = removeAction;

            // Reads the panel's role at construction, so a role must already be set when the panel
            // is built.
            chooserDir = panel.role.getRootPath();

            // Initially the add action is enabled
            setEnabled(true);
        }

        /**
         * Checks that the file exists, is readable and is accepted by the filter. Shows an error
         * message otherwise.
         */
        private boolean isValidFile(Resource resource)
        {
            // Reason why the file is not valid when handled
            String errorMsgId = null;

            // Existence and readability can be checked only for local files; the type check
            // applies to every resource and, coming last, replaces any earlier message.
            if (resource instanceof ResourceFile)
            {
                File file = ((ResourceFile)resource).getFile();
                if (!file.exists())
                {
                    errorMsgId = "RolesPanel.FileNotExists";
                }
                else if (!file.canRead())
                {
                    errorMsgId = "RolesPanel.FileCannotRead";
                }
            }
            if (!filter.acceptName(resource.getName()))
            {
                errorMsgId = "RolesPanel.FileWrongType";
            }

            // Shows error message if the file is not valid
            if (errorMsgId != null)
            {
                // The message gets the resource name, its location and the role root path as
                // parameters.
                Object[] params = {resource.getName(), resource.getLocation(), panel.role.getRootPath().getAbsolutePath()};
                String msg = rolePlugin.getString(errorMsgId, params);
                JOptionPane.showMessageDialog(Application.getApplication().getFrame(), msg, "", JOptionPane.WARNING_MESSAGE);
            }
            // True only when no check produced a message.
            return errorMsgId == null;
        }

        /**
         * Checks whether file is inside role's root path
         */
        private boolean isInsideRootPath(Resource resource)
        {
            String errorMsgId = null;
            // Resources that are not local files count as inside the root path.
            if (resource instanceof ResourceFile)
            {
                File file = ((ResourceFile)resource).getFile();
                if (!Utils.isAncestorOf(panel.role.getRootPath(), file))
                {
                    errorMsgId = "RolesPanel.FileNotUnderRootPath";
                }

                // Only the roles panel warns the user; other dialogs just get false.
                if (panel.tableModel.dialogType == DialogType.ROLES_PANEL && errorMsgId != null)
                {
                    Object[] params = {
                        file.getName(), file.getAbsolutePath(), panel.role.getRootPath().getAbsolutePath()};
                    String msg = rolePlugin.getString(errorMsgId, params);
                    JOptionPane.showMessageDialog(Application.getApplication().getFrame(), msg, "", JOptionPane.WARNING_MESSAGE);
                }
            }
            return errorMsgId == null;
        }

        public void performAction(ActionEvent event)
        {
            // In the roles panel the chooser folder is kept only when its absolute path begins
            // with the role root path; with root /p/role, /p/role/sub is kept and /p/other is
            // reset to the root.
            if (panel.tableModel.dialogType == DialogType.ROLES_PANEL)
            {
                if (chooserDir != null)
                {
                    chooserDir =
                        chooserDir.getAbsolutePath().startsWith(panel.role.getRootPath().getAbsolutePath()) ? chooserDir
                                : panel.role.getRootPath();
                }
                else if (panel.role != null)
                {
                    chooserDir = panel.role.getRootPath();
                }
            }

            String title = rolePlugin.getString("RolesPanel.AddFileChooserTitle");
            // The chooser is opened for this type's core type name and filter, with several files
            // selectable at once.
            SafOpenDialog chooser =
                new SafOpenDialog(Application.getApplication().getFrame(), title, type.getCoreType().name(), filter);

            chooser.setMultiSelectionEnabled(true);

            // Sets the current directory in the chooser if it's not already under the chooser
            // directory
            File chooserCurrentDir = chooser.getCurrentDirectory();
            // The chooser's own current folder is kept when it already lies under chooserDir;
            // otherwise it moves to chooserDir.
            if (chooserCurrentDir == null || !Utils.isAncestorOf(chooserDir, chooserCurrentDir))
            {
                chooser.setCurrentDirectory(chooserDir);
            }

            int approved = chooser.showOpenDialog();
            if (approved == JFileChooser.APPROVE_OPTION)
            {
                List<Resource> files = chooser.getSelectedResources();
                // A null result from the chooser means nothing is added.
                if (files != null)
                {
                    ArrayList<StatefulResource> newFiles = new ArrayList<StatefulResource>();
                    FileTableModel fileTableModel = panel.tableModel;
                    for (Resource file : files)
                    {
                        if (isValidFile(file))
                        {
                            // Computed for every valid file, so in the roles panel a file outside
                            // the root shows a warning and is then skipped.
                            boolean insideRootPath = isInsideRootPath(file);
                            // Outside the roles panel a file is added only to the table, marked
                            // fixed, and is recorded in filesNotUnderRootPath when it lies outside
                            // the root, so getResourcesForRole leaves it out.
                            boolean fixed1 = (fileTableModel.dialogType != DialogType.ROLES_PANEL);
                            boolean fixed2 = fixed1;

                            if (fixed2)
                            {
                                StatefulResource newFile =
                                    new StatefulResource(file, StatefulResource.FixedState.fixed);
                                fileTableModel.addResource(newFile);
                                newFiles.add(newFile);

                                if (!insideRootPath && !panel.filesNotUnderRootPath.contains(newFile))
                                {
                                    panel.filesNotUnderRootPath.add(newFile);
                                }
                            }
                            else if (!fixed1 && insideRootPath)
                            {
                                // In the roles panel a local file is rewritten as a ResourceFile
                                // whose path is relative to the role root, so the role stores the
                                // relative path.
                                if (file instanceof ResourceFile)
                                {
                                    String path = file.getLocation();
                                    String tail = Utils.getRelativePath(
                                        new File(path != null ? path : ""), panel.role.getRootPath());

                                    file =
                                        new ResourceFile(new File(tail != null ? tail : ""),
                                            type.getCoreType().name());
                                }
                                StatefulResource newFile =
                                    new StatefulResource(file, StatefulResource.FixedState.notFixed);

                                // The role's answer decides whether the table gets the new row;
                                // the roles panel is marked changed and refreshed either way.
                                boolean added = type.addToRole(panel.role, newFile);

                                if (added)
                                {
                                    // Remove is enabled once the role holds any resource of this
                                    // type.
                                    removeAction.setEnabled(!fileTableModel.resourceType.getRoleResources(panel.role, false).isEmpty());
                                    fileTableModel.addResource(newFile);
                                    newFiles.add(newFile);
                                }
                                rolePlugin.getRolesPanel().setRevertAndSaveActions(true);
                                rolePlugin.getRolesPanel().update();
                            }

                            // The chooser folder and the type's lastFolder follow each valid local
                            // file in turn, so the last one chosen wins.
                            if (file instanceof ResourceFile)
                            {
                                File fileFile = ((ResourceFile)file).getFile();
                                if (fileFile != null)
                                {
                                    chooserDir = fileFile.getParentFile();
                                    type.lastFolder = chooserDir;
                                }
                            }
                        }
                    }
                    // Sorting may have moved the new rows, so each new file's current row is
                    // looked up and all of them are selected as one adjusting change.
                    panel.table.getSelectionModel().setValueIsAdjusting(true);
                    for (StatefulResource file : newFiles)
                    {
                        int index = fileTableModel.getResources().indexOf(file);
                        if (index >= 0 && index < fileTableModel.getRowCount())
                        {
                            panel.table.getSelectionModel().addSelectionInterval(index, index);
                        }
                    }
                    panel.table.getSelectionModel().setValueIsAdjusting(false);
                }
            }
        };
    }

    /**
     * Action for removing files.
     */
    private static final class RemoveAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final ResourceType type;

        private final ResourceTablePanel panel;

        /**
         * Built by the panel constructor after the table exists, so the selection can be read
         * here.
         */
        private RemoveAction(ResourceTablePanel panel, String actionKey, ResourceType type)
        {
            super(actionKey, rolePlugin.getResources(), 1);
            this.panel = panel;
            this.type = type;

            // Initial state depends on the current selection
            setEnabled(panel.getTable().getSelectedRow() > 0);
        }

        public final void performAction(ActionEvent event)
        {
            FileTableModel tableModel = panel.getTableModel();
            // Nothing to do on an empty table.
            if (tableModel.getRowCount() == 0)
            {
                return;
            }

            int[] selectedRows = panel.table.getSelectedRows();

            // Disable the Remove action if all files will be removed
            if (tableModel.getRowCount() == selectedRows.length)
            {
                setEnabled(false);
            }

            // With nothing selected, the last row is removed from the role and from the table;
            // removeRow(-1) drops the last entry.
            if (selectedRows.length == 0)
            {
                int row = tableModel.getRowCount() - 1;
                StatefulResource resource = panel.resolveResource(tableModel.getResourceAt(row));
                type.removeFromRole(panel.getRole(), resource);
                tableModel.removeRow(-1);
            }
            else
            {
                // Rows are removed from the highest index down, so the lower selected indexes stay
                // valid; with rows 1 and 3 selected, row 3 goes first and then row 1.
                for (int i = selectedRows.length - 1; i >= 0; i--)
                {
                    int row = selectedRows[i];
                    StatefulResource resource = panel.resolveResource(tableModel.getResourceAt(row));
                    type.removeFromRole(panel.getRole(), resource);
                    tableModel.removeRow(row);
                }
            }

            // Update the Remove action from the current selection
            setEnabled(panel.getTable().getSelectedRow() > 0);

            // Only the roles panel is marked changed and refreshed; other dialogs change just the
            // role and the table.
            if (tableModel.dialogType == DialogType.ROLES_PANEL)
            {
                rolePlugin.getRolesPanel().setRevertAndSaveActions(true);
                rolePlugin.getRolesPanel().update();
            }
        };
    }

    /**
     * Resource types handled by the panel
     */
    public enum ResourceType
    {
        /**
         * Rulesets.
         */
        RULESETS {

            // Each constant passes its own resource key to the action it builds and routes role
            // edits to the matching Role method.
            RemoveAction createRemoveAction(ResourceTablePanel panel)
            {
                return new RemoveAction(panel, "RemoveRulesetAction", this);
            }

            void removeFromRole(Role role, StatefulResource resource)
            {
                role.removeRuleset(resource);
            }

            AddAction createAddAction(
                ResourceTablePanel panel,
                FileTypeFilter filter,
                RemoveAction removeAction)
            {
                return new AddAction(panel, "AddRulesetAction", filter, this, removeAction);
            }

            // The returned boolean decides whether AddAction also adds the row to the table.
            boolean addToRole(Role role, StatefulResource resource)
            {
                return role.addRuleset(resource);
            }

            FileTypeFilter getFileFilter()
            {
                return CheckingPlugin.RULE_SET_FILTER;
            }

            // update is passed straight to the role; the panel uses false when it only reads the
            // list.
            List<StatefulResource> getRoleResources(Role role, boolean update)
            {
                return role.getRulesets(update);
            }

            // Its name is given to the file chooser and to the ResourceFile built for relative
            // paths.
            com.renlerex.saf.core.ui.ResourceType getCoreType()
            {
                return com.renlerex.saf.core.ui.ResourceType.Ruleset;
            }
        },

        /**
         * Classifications.
         */
        CLASSIFICATIONS {

            RemoveAction createRemoveAction(ResourceTablePanel panel)
            {
                return new RemoveAction(panel, "RemoveClassificationAction", this);
            }

            void removeFromRole(Role role, StatefulResource resource)
            {
                role.removeClassification(resource);
            }

            AddAction createAddAction(
                ResourceTablePanel panel,
                FileTypeFilter filter,
                RemoveAction removeAction)
            {
                return new AddAction(panel, "AddClassificationAction", filter, this, removeAction);
            }

            boolean addToRole(Role role, StatefulResource resource)
            {
                return role.addClassification(resource);
            }

            FileTypeFilter getFileFilter()
            {
                return ClassificationPlugin.CLASSIFICATION_FILTER;
            }

            List<StatefulResource> getRoleResources(Role role, boolean update)
            {
                return role.getClassifications(update);
            }

            com.renlerex.saf.core.ui.ResourceType getCoreType()
            {
                return com.renlerex.saf.core.ui.ResourceType.Classification;
            }
        },

        /**
         * Information take offs.
         */
        ITOS {

            RemoveAction createRemoveAction(ResourceTablePanel panel)
            {
                return new RemoveAction(panel, "RemoveITOAction", this);
            }

            void removeFromRole(Role role, StatefulResource resource)
            {
                role.removeITO(resource);
            }

            AddAction createAddAction(
                ResourceTablePanel panel,
                FileTypeFilter filter,
                RemoveAction removeAction)
            {
                return new AddAction(panel, "AddITOAction", filter, this, removeAction);
            }

            boolean addToRole(Role role, StatefulResource resource)
            {
                return role.addITO(resource);
            }

            FileTypeFilter getFileFilter()
            {
                return ItoPlugin.ITO_FILE_FILTER;
            }

            List<StatefulResource> getRoleResources(Role role, boolean update)
            {
                return role.getItos(update);
            }

            com.renlerex.saf.core.ui.ResourceType getCoreType()
            {
                return com.renlerex.saf.core.ui.ResourceType.InformationTakeoff;
            }
        };

        /**
         * The folder of the file last added with the add file chooser for this resource type
         */
        private File lastFolder = null;


        /**
         * Names the core resource type for the chooser and for rebuilt ResourceFile objects.
         */
        abstract com.renlerex.saf.core.ui.ResourceType getCoreType();
        
        /**
         * Creates a remove action for the specific resource type
         */
        abstract RemoveAction createRemoveAction(ResourceTablePanel panel);

        /**
         * Creates an add action for the specific resource type
         */
        abstract AddAction createAddAction(
            ResourceTablePanel panel,
            FileTypeFilter filter,
            RemoveAction removeAction);

        /**
         * @return the accepting filter defined in the plugin of this type
         */
        abstract FileTypeFilter getFileFilter();

        /**
         * @return the resources in the role of this type
         */
        abstract List<StatefulResource> getRoleResources(Role role, boolean update);

        /**
         * Remove a resource from the panel's role
         */
        abstract void removeFromRole(Role role, StatefulResource resource);

        /**
         * Add a resource to the panel's role
         */
        abstract boolean addToRole(Role role, StatefulResource resource);

        /**
         * Callers pass the constant itself as resourceType, so the model and its entries use the
         * same type.
         */
        private FileTableModel createTableModel(
            Collection<StatefulResource> files,
            ResourceType resourceType,
            DialogType dialogType)
        {
            return new FileTableModel(files, resourceType, dialogType);
        };

    };

    /**
     * ROLES_PANEL turns on the heading, the second column, the buttons and role edits; the other
     * two use one column sorted by display name and add files as fixed, and
     * RESOURCE_SELECTION_DIALOG also leaves the roles panel unmarked when a fixed flag changes.
     */
    public static enum DialogType
    {
        ROLE_SELECTION_DIALOG,

        RESOURCE_SELECTION_DIALOG,

        /**
         * Resources panel used in the roles panel
         */
        ROLES_PANEL
    }
}
