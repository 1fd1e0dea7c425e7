/*
 * Shows one category of resources from an SRE in a two-column Swing table: the resource with its
 * path, plus a checkbox, and offers add, remove and find-file actions for it.
 * setPanelsWithResources pulls the collection that matches the panel's SREResourceType out of an
 * SRE into FileTableModel, which wraps each resource in a ResourceEntry and keeps the rows sorted
 * by file name. The SREResourceType constants build each panel's actions and map to the plugin
 * ResourceType used to read or change the SRE's collection. AddAction and RemoveAction change both
 * that SRE collection and the table model, then fire a CurrentSREChanged event. State is shared
 * through the static plugin singleton, the panel's sre field that the nested actions read, and the
 * lastFolder field on each enum constant.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreResource;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreResourceVector;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreUtils;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.ExtensionManagerView;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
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

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for a single resource type: a header row with an icon, a localized name and add/remove
 * buttons, above a scrollable table. The resource type must be set before the table is first
 * built, because the lazy model creation reads it.
 */
@ExtensionInterface
public final class SreResourceTablePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(SreResourceTablePanel.class);

    /**
     * Plugin singleton captured when the class loads. Every panel and the static nested actions
     * use it for localized strings, saved paths and events, and its sre field decides whether the
     * add and find-file actions start enabled.
     */
    private static final ExtensionManagerPlugin extensionManagerPlugin = ExtensionManagerPlugin.getInstance();

    /**
     * Starts as the plugin's SRE when the panel is built and is replaced by
     * setPanelsWithResources. The actions read it through panel.sre as the target of their add,
     * remove and setModified calls.
     */
    private SRE sre = ExtensionManagerPlugin.getInstance().getSre();

    /**
     * The three actions are created by the resource type's factory methods in the constructor; the
     * buttons and the popup menu share these instances, so their enabled states stay in step.
     */
    private RemoveAction removeAction;

    private AddAction addAction;

    private FindFileAction findFileAction;

    /**
     * Created lazily by getTableModel. AddAction, setPanelsWithResources and
     * SelectedRowHighlighter read this field directly, so they rely on the constructor already
     * having built the table.
     */
    private FileTableModel tableModel;

    private SafTable table;

    /**
     * Initialized before the constructor body runs, so it is non-null when getTable registers it
     * on the selection model.
     */
    private ListSelectionListener selectionListener = new SelectionCountListener();

    private SREResourceType resourceType;

    /**
     * Null means no role is selected, and then no row gets the linked-resource highlight.
     */
    private File selectedRole = null;

    /**
     * Maps a plugin resource type to the file extensions of that plugin's filter. The three
     * template types share the Excel filter. Any type without a case keeps the initial one-element
     * array.
     */
    private static String[] getFileExtensions(final ResourceType type)
    {
        String[] array = new String[1];
        switch (type) {
            case LayoutSets:
                array = LayoutSettingsPlugin.LAYOUT_FILE_FILTER.getExtensions();
                break;
            case Role:
                array = RolePlugin.ROLE_FILTER.getExtensions();
                break;
            case Ruleset:
                array = CheckingPlugin.RULE_SET_FILTER.getExtensions();
                break;
            case Classification:
                array = ClassificationPlugin.CLASSIFICATION_FILTER.getExtensions();
                break;
            case InformationTakeoff:
                array = ItoPlugin.ITO_FILE_FILTER.getExtensions();
                break;
            case InformationTakeoffTemplate:
            case SummaryReportTemplate:
            case CoordinationReportTemplate:
                array = FileTypeFilter.ALL_EXCEL_FILES_FILTER.getExtensions();
                break;
            default:
                break;
        }
        return array;
    }

    /**
     * Returns the resources in table row order, which is the model's sorted order. With no rows it
     * returns the shared immutable empty list, so callers must not add to the result.
     */
    public List<SreResource> getFiles()
    {
        List<SreResource> files = Collections.emptyList();
        int rowCount = getTable().getRowCount();
        if (rowCount > 0) {
            files = new ArrayList<>();
            for (int i = 0; i < rowCount; ++i) {
                files.add(tableModel.getResourceAt(i));
            }
        }
        return files;
    }

    /**
     * Add is enabled only once the plugin holds an SRE, and find-file only while rows are
     * selected. The remove action is left to SelectionCountListener.
     */
    public void setActionsEnabled()
    {
        getAddAction().setEnabled(extensionManagerPlugin.sre != null);
        getFindFileAction().setEnabled(hasSelectedRows());
    }

    /**
     * Uses the resourceType field, so it must not run before the constructor assigns that field.
     */
    FileTableModel getTableModel()
    {
        if (tableModel == null) {
            tableModel = resourceType.createTableModel(resourceType);
        }
        return tableModel;
    }

    /**
     * Builds the table once. Renderers are keyed by column class, as Columns declares: SreResource
     * for column 0 and Boolean for the checkbox column 1. The header is removed and each row is 25
     * pixels taller than the default.
     */
    public SafTable getTable()
    {
        if (table == null) {
            table = new SafTable(getTableModel(), HighlightPredicate.ROLLOVER_ROW);
            table.getSelectionModel().addListSelectionListener(selectionListener);
            table.setRowHeight(table.getRowHeight() + 25);
            table.setTableHeader(null);
            table.setDefaultRenderer(SreResource.class, new ResourceAndPathRenderer());
            table.setDefaultRenderer(Boolean.class, new ExportColumnRenderer());
        }
        return table;
    }

    private AddAction getAddAction()
    {
        return addAction;
    }

    private FindFileAction getFindFileAction()
    {
        return findFileAction;
    }

    private RemoveAction getRemoveAction()
    {
        return removeAction;
    }

    /**
     * Constructor
     *
     * @param resourceType Type of the resource
     * @param panelIcon Icon shown next to the panel name
     * @param verticalScrollBarPolicy Vertical scroll bar policy of the table
     */
    public SreResourceTablePanel(final SREResourceType resourceType, final Icon panelIcon,
        final int verticalScrollBarPolicy)
    {
        super(new GridBagLayout());
        this.resourceType = resourceType;

        // One constraints object, starting at cell (0,0) with a 5-pixel left inset, is mutated and
        // reused for every component added below.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0);

        // The enum constant's name is the prefix for the localized keys; for Role the lookups are
        // "Role.Name" and "Role.Tooltip".
        String resourceTypeName = resourceType.toString();
        // add icon
        JLabel tabNameLabel = new JLabel(panelIcon);
        // add name
        JLabel name = new JLabel(extensionManagerPlugin.getString(resourceTypeName + ".Name"));
        name.setToolTipText(extensionManagerPlugin.getString(resourceTypeName + ".Tooltip"));
        // Takes the look-and-feel button font and makes it bold and 2 points larger, so a 12-point
        // base becomes 14.
        Font baseFont = new JButton().getFont();
        name.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2));
        name.setForeground(PerspectivePanel.VIEW_TEXT_COLOR);
        add(tabNameLabel, gbc);
        // The name label gets all of the horizontal weight, which pushes the buttons to the right
        // edge of the header row.
        gbc.gridx++;
        gbc.weightx = 1;
        add(name, gbc);

        // The actions must exist before the buttons and the popup menu wrap them. Creating the
        // remove action also calls getTable, so the table and model are first built here.
        removeAction = resourceType.createRemoveAction(this);
        addAction = resourceType.createAddAction(this);
        findFileAction = resourceType.createFindFileAction(this);

        ToolBarButton addButton = new ToolBarButton(getAddAction());
        ToolBarButton removeButton = new ToolBarButton(getRemoveAction());
        ToolBarButton findFileButton = new ToolBarButton(getFindFileAction());
        addButton.setBorderPainted(true);
        removeButton.setBorderPainted(true);
        findFileButton.setBorderPainted(true);

        // After the icon at gridx 0 and the name at gridx 1, the add button lands at gridx 2 and
        // the remove button at gridx 3, both anchored east.
        gbc.insets = new Insets(0, 5, 3, 0);
        gbc.weightx = 0d;
        gbc.weighty = 0d;
        gbc.gridx += 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        add(addButton, gbc);
        gbc.gridx += 1;
        add(removeButton, gbc);

        // Second row: the table's scroll pane spans five grid columns and takes all remaining
        // space in both directions.
        gbc.gridx = 0;
        gbc.gridy += 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weightx = 1d;
        gbc.weighty = 1d;
        gbc.gridwidth = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(Ui.createScrollPane(getTable(), verticalScrollBarPolicy), gbc);

        // The context menu reuses the add and remove action instances, so it enables and disables
        // along with the buttons.
        final SafPopupMenu popupMenu = new SafPopupMenu();
        popupMenu.add(getAddAction());
        popupMenu.add(getRemoveAction());
        getTable().addMouseListener(new PopupMenuListener()
            {
                @Override
                public void showPopup(MouseEvent e)
                {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });

        // Rows that SelectedRowHighlighter reports as linked to the selected role get this
        // background with white text.
        Color linkedResourceBgColor = new Color(165, 210, 255);
        ColorHighlighter highlighter =
            new ColorHighlighter(new SelectedRowHighlighter(), linkedResourceBgColor, Color.WHITE);
        getTable().addHighlighter(highlighter);
    }

    /**
     * Sets the role which is currently selected. This is required for displaying all resources which
     * are linked to this role with light blue background
     *
     * @param role
     */
    void setSelectedRole(File role)
    {
        selectedRole = role;
        // Repainting makes the highlighter check each row again against the new role.
        repaint();
    }

    /**
     * Returns the given resource unchanged.
     *
     * @param resource Resource to resolve
     */
    private SreResource resolveResource(SreResource resource)
    {
        return resource;
    }

    /**
     * True when at least one table row is selected.
     */
    public boolean hasSelectedRows()
    {
        int[] rowSelected = getTable().getSelectedRows();
        return (rowSelected.length > 0);
    }

    /**
     * Registers the click handler that toggles the checkbox column. The constructor does not call
     * this, so the owner must call it, and only once: each call adds another listener, and every
     * listener would toggle the same cell.
     */
    public void addSREPanelMouseListener()
    {
        getTable().addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(final MouseEvent e)
                {
                    int row = getTable().rowAtPoint(e.getPoint());
                    int col = getTable().columnAtPoint(e.getPoint());

                    // Clicks outside any row, or on the resource column, do nothing. Only a click
                    // on column 1 of an existing row toggles.
                    if (row == -1 && col == 0) {
                        // nothing
                    } else if (row != -1 && col == 0) {
                        // nothing
                    } else if (row != -1) {
                        switch (col) {
                            case 1:
                                Boolean currentModes = (Boolean) getTable().getValueAt(row, col);
                                if (currentModes != null) {
                                    // FileTableModel.setValueAt ignores the value it is given and
                                    // flips the resource's selected flag itself. A checked row
                                    // therefore becomes unchecked whatever value is passed here.
                                    getTable().setValueAt(currentModes ? Boolean.FALSE : Boolean.TRUE, row,
                                        col);
                                    // Any toggle enables the plugin's save-extension action.
                                    ExtensionManagerPlugin.getInstance().getSaveExtensionAction().setEnabled(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
    }

    /**
     * Stores the SRE and replaces the table contents with the SRE collection that matches this
     * panel's type; LayoutSets takes the SRE's default layout files. sre must not be null, and the
     * model must already exist, which the constructor guarantees.
     */
    public void setPanelsWithResources(SRE sre)
    {
        this.sre = sre;
        SREResourceType tableResourceType = tableModel.getResourceType();

        switch (tableResourceType) {
            case Role:

                SreResourceVector roles = sre.getRoles();
                tableModel.setResources(roles);
                break;
            case Classification:
                SreResourceVector classifications = sre.getClassifications();
                tableModel.setResources(classifications);
                break;
            case InformationTakeoff:
                SreResourceVector itos = sre.getItos();
                tableModel.setResources(itos);
                break;
            case Ruleset:
                SreResourceVector rulesets = sre.getRulesets();
                tableModel.setResources(rulesets);
                break;
            case InformationTakeoffTemplate:
                SreResourceVector itoTemplates = sre.getItoTemplates();
                tableModel.setResources(itoTemplates);
                break;
            case SummaryReportTemplate:
                SreResourceVector summaryReportTemplates = sre.getSummaryReportTemplates();
                tableModel.setResources(summaryReportTemplates);
                break;
            case CoordinationReportTemplate:
                SreResourceVector coordinationReportTemplates = sre.getCoordinationReportTemplates();
                tableModel.setResources(coordinationReportTemplates);
                break;
            case LayoutSets:
                SreResourceVector layoutSets = sre.getDefaultLayoutFiles();
                tableModel.setResources(layoutSets);
                break;
            default:
                break;
        }
    }

    /**
     * File table model implementation for the SRE panel.
     *
     */
    public static class FileTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Kept sorted by ResourceEntry.compareTo after every add, remove and reload.
         * SelectedRowHighlighter indexes into it directly.
         */
        private final Vector<ResourceEntry> files = new Vector<>();

        private final SREResourceType resourceType;

        public SREResourceType getResourceType()
        {
            return resourceType;
        }

        /**
         * Private constructor: instances come only from SREResourceType.createTableModel.
         */
        private FileTableModel(SREResourceType resourceType)
        {
            this.resourceType = resourceType;
        }

        /**
         * Returns the entry at the given row.
         *
         * @return The entry, or null for a negative row.
         */
        public Object getSelectedObject(int selectedRow)
        {
            // A row at or past the end throws from Vector.get.
            return (selectedRow >= 0) ? files.get(selectedRow) : null;
        }

        @Override
        public int getRowCount()
        {
            return files.size();
        }

        @Override
        public int getColumnCount()
        {
            return Columns.values().length;
        }

        /**
         * Adds a file to display.
         *
         * @param resource Resource to add
         */
        private void addFile(SreResource resource)
        {
            ResourceEntry entry = new ResourceEntry(resource, resourceType);

            if (!containsFile(entry)) {
                files.add(entry);
                Collections.sort(files);
                int idx = files.indexOf(entry);

                this.fireTableRowsInserted(idx, idx);
            }
        }

        /**
         * Compares locations case-insensitively and scans the whole list; it does not stop at the
         * first match.
         */
        private boolean containsFile(ResourceEntry resource)
        {
            boolean contains = false;

            for (final ResourceEntry file : files) {
                if (file.getResource().getResourceFile().getLocation().equalsIgnoreCase(resource.getResource()
                    .getResourceFile().getLocation())) {
                    contains = true;
                }
            }
            return contains;
        }

        /**
         * Removes a file from display, when user removes it.
         *
         * @param idx Index of the removed file.
         */
        private void removeFile(int idx)
        {
            if (idx >= 0 && idx < files.size()) {
                files.remove(idx);
                Collections.sort(files);
                fireTableRowsDeleted(idx, idx);
            }
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            // The column index selects the Columns constant; any index other than 0 or 1 throws.
            return Columns.values()[column].clazz;
        }

        @Override
        public Object getValueAt(int rowIndex, int colIndex)
        {
            ResourceEntry r = (rowIndex < files.size()) ? files.get(rowIndex) : null;
            if (r != null) {
                if (colIndex == 0) {
                    return r.resource;
                } else if (colIndex == 1) {
                    return r.resource.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                }
            }
            return null;
        }

        /**
         * Returns null for an out-of-range index instead of throwing, so callers must handle null.
         */
        private SreResource getResourceAt(int resourceIndex)
        {
            return (resourceIndex >= 0 && resourceIndex < files.size()) ? files.get(resourceIndex).resource : null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int colIndex)
        {
            ResourceEntry resourceEntry = rowIndex < files.size() ? files.get(rowIndex) : null;

            if (rowIndex != -1) {
                if (colIndex == 1 && resourceEntry != null) {
                    resourceEntry.resource.setSelected(!resourceEntry.resource.isSelected());
                }
            }

            fireTableDataChanged();
        }

        /**
         * Rebuilds every row. Each ResourceEntry constructor opens its file to read the name and
         * description, so a reload costs one file read per resource. The list is sorted before
         * listeners are told.
         */
        private void setResources(Collection<SreResource> resources)
        {
            files.clear();
            for (SreResource r : resources) {
                files.add(new ResourceEntry(r, resourceType));
            }
            Collections.sort(files);
            fireTableStructureChanged();
        }

        /**
         * Column types
         */
        private static enum Columns
        {
            RESOURCE_COLUMN(SreResource.class),
            EXPORT_CHECKBOX_COLUMN(Boolean.class);

            private final Class<?> clazz;

            private Columns(Class<?> clazz)
            {
                this.clazz = clazz;
            }
        }

    }

    /**
     * File filter accepting files of a resource type that are not yet in the current SRE.
     */
    private static final class ResourceTypeFileFilter extends FileTypeFilter
    {
        private ResourceType resourceType;

        /**
         * Refreshed on every accept call, so it always reflects the view's current SRE at the
         * moment of filtering.
         */
        private SreResourceVector existingResources;

        /**
         * Constructor
         *
         * @param resourceType
         */
        public ResourceTypeFileFilter(ResourceType resourceType)
        {
            super(getFileExtensions(resourceType));
            this.resourceType = resourceType;
        }

        @Override
        public boolean accept(File f)
        {
            SRE currentSre = AccountExtensionsView.getInstance().getPanel().getCurrentSre();
            if (currentSre != null) {
                existingResources = currentSre.get(resourceType);
                if (super.accept(f)) {
                    // Wraps the file in a ResourceFile typed with the resource type's name, so its
                    // location is built in the same form as the locations of stored resources.
                    SreResource sreResource = new SreResource(new ResourceFile(f, resourceType.name()));
                    String location = sreResource.getResourceFile().getLocation();

                    for (SreResource r : existingResources) {
                        if (r.getResourceFile().getLocation().equals(location)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Class containing resource entry information.
     *
     */
    final static class ResourceEntry implements Comparable
    {
        private final SreResource resource;

        /**
         * Never null after construction: it falls back to the file name and then to the empty
         * string.
         */
        private String name = null;

        private String description = null;

        public SreResource getResource()
        {
            return resource;
        }

        /**
         * Roles, classifications, information takeoffs and rulesets are opened to read their name
         * and description. Templates and layout sets take the default branch and end up named
         * after their file.
         */
        private ResourceEntry(SreResource resource, SREResourceType type)
        {
            this.resource = resource;
            final Resource resourceFile = resource.getResourceFile();

            // resolve name and description of the resource
            if (resourceFile != null) {
                // Any Throwable raised while opening is logged and swallowed, so an unreadable
                // file still produces a row, named after its file.
                try {
                    switch (type) {
                        case Role:
                            final Role role = Role.openRole(resourceFile, false);
                            if (role != null) {
                                name = role.getName();
                                description = role.getDesription();
                            }
                            break;
                        case Classification:
                            final Classification classification =
                                Classification.openClassification(resourceFile);
                            if (classification != null) {
                                name = classification.getDisplayName();
                                description = classification.getDescription();
                            }
                            break;
                        case InformationTakeoff:
                            Model model = Model.openModel(resourceFile, false);
                            final ItoSettings ito = (ItoSettings) (Object) model;
                            if (ito != null) {
                                name = ito.getDisplayName();
                                description = ito.getDescription();
                            }
                            break;
                        case Ruleset:
                            model = Model.openModel(resourceFile, false);
                            final ConstraintModel rule = (ConstraintModel) model;
                            if (rule != null) {
                                name = rule.getDisplayName();
                                description = rule.getDescription();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    logger.error("Error in reading resource. {}", e.getMessage());
                }

                if (name == null) {
                    name = resourceFile.getName();
                }
            }
            // Reached when the resource has no file at all; the empty string keeps rendering and
            // sorting free of nulls.
            if (name == null) {
                name = "";
            }
            if (description == null) {
                description = "";
            }

        }

        /**
         * Two entries are equal when their file names match ignoring case, even if they sit in
         * different folders. Vector.indexOf in addFile relies on this.
         */
        @Override
        public boolean equals(Object obj)
        {
            boolean equals = false;

            if (obj instanceof ResourceEntry) {
                ResourceEntry other = (ResourceEntry) obj;

                if (resource != null) {
                    equals =
                        resource.getResourceFile().getName().equalsIgnoreCase(other.resource
                            .getResourceFile().getName());
                }
            }

            return equals;
        }

        /**
         * Returns 0 when this entry has no resource, so such an entry sorts as equal to any other.
         */
        public int compareByName(ResourceEntry other)
        {
            int result = 0;
            if (resource != null) {
                result =
                    resource.getResourceFile().getName()
                        .compareToIgnoreCase(other.resource.getResourceFile().getName());
            }
            return result;
        }

        @Override
        public int compareTo(Object obj)
        {
            ResourceEntry e2 = (ResourceEntry) obj;
            return compareByName(e2);
        }

    }

    /**
     * Resource types shown in the panel, with their actions.
     *
     */
    public static enum SREResourceType
    {
        LayoutSets
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveLayoutsetAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.LayoutSets);
                return new AddAction(sreResourceTablePanel, "AddLayoutsetAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.LayoutSets;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.LayoutSets);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        Role
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveRoleAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Role);
                return new AddAction(sreResourceTablePanel, "AddRoleAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.Role;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Role);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        Ruleset
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveRulesetAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Ruleset);
                return new AddAction(sreResourceTablePanel, "AddRulesetAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.Ruleset;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Ruleset);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        InformationTakeoffTemplate
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveItoTemplateAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.InformationTakeoffTemplate);
                return new AddAction(sreResourceTablePanel, "AddItoTemplateAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {

                return ResourceType.InformationTakeoffTemplate;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.InformationTakeoffTemplate);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        SummaryReportTemplate
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveSummaryReportAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.SummaryReportTemplate);
                return new AddAction(sreResourceTablePanel, "AddSummaryReportAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.SummaryReportTemplate;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.SummaryReportTemplate);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        CoordinationReportTemplate
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveCoordinationReportAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.CoordinationReportTemplate);
                return new AddAction(sreResourceTablePanel, "AddCoordinationReportAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.CoordinationReportTemplate;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.CoordinationReportTemplate);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        Classification
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveClassificationAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Classification);
                return new AddAction(sreResourceTablePanel, "AddClassificationAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.Classification;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.Classification);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        },
        InformationTakeoff
        {
            @Override
            RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel)
            {
                return new RemoveAction(sreResourceTablePanel, "RemoveITOAction", this);
            }

            @Override
            AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.InformationTakeoff);
                return new AddAction(sreResourceTablePanel, "AddITOAction", filter, this);
            }

            @Override
            ResourceType getPluginResourceType()
            {
                return ResourceType.InformationTakeoff;
            }

            @Override
            FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel)
            {
                FileTypeFilter filter = new ResourceTypeFileFilter(ResourceType.InformationTakeoff);
                return new FindFileAction(sreResourceTablePanel, "FindFileAction", filter, this);
            }
        };

        /**
         * Written by AddAction with the folder of the last added file; shared by all panels of the
         * same type.
         */
        public File lastFolder = null;

        abstract ResourceType getPluginResourceType();

        abstract RemoveAction createRemoveAction(SreResourceTablePanel sreResourceTablePanel);

        abstract FindFileAction createFindFileAction(SreResourceTablePanel sreResourceTablePanel);

        abstract AddAction createAddAction(SreResourceTablePanel sreResourceTablePanel);

        /**
         * Returns whatever the SRE holds under the mapped plugin type.
         */
        public List<SreResource> getCurrentResourceFiles(SRE sre, boolean useParent)
        {
            return sre.get(getPluginResourceType());
        }

        /**
         * Removes the resource from the collection the SRE holds under the mapped plugin type.
         */
        public void remove(SRE sre, SreResource resource)
        {
            sre.get(getPluginResourceType()).remove(resource);
        }

        /**
         * The returned flag comes from the collection's add, and AddAction adds a table row only
         * when it is true.
         */
        public boolean add(SRE sre, SreResource resource)
        {
            return sre.get(getPluginResourceType()).add(resource);
        }

        private FileTableModel createTableModel(SREResourceType resourceType)
        {
            return new FileTableModel(resourceType);
        }
    }

    /**
     * <p>
     * Action to add new files to the list.
     */
    private static final class AddAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final FileTypeFilter filter;

        private final SreResourceTablePanel panel;

        private final SREResourceType type;

        /**
         * Restored from the saved path keyed "SreResourceTable." plus the type name, for example
         * "SreResourceTable.Role". When that is null the user data directory is used.
         */
        private File chooserDir;

        private AddAction(SreResourceTablePanel sreResourceTablePanel, String key, FileTypeFilter filter,
            SREResourceType type)
        {
            super(key, extensionManagerPlugin.getResources(), 1);
            this.filter = filter;
            this.panel = sreResourceTablePanel;
            this.type = type;
            chooserDir = extensionManagerPlugin.getSavedPath("SreResourceTable." + type.name());
            // Starts enabled only when the plugin already holds an SRE.
            setEnabled(extensionManagerPlugin.sre != null);
        }

        @Override
        @SuppressWarnings("null")
        public void performAction(ActionEvent e)
        {
            String title = extensionManagerPlugin.getString("SREPanel.AddFileChooserTitle");
            SafOpenDialog fileChooser =
                new SafOpenDialog(Application.getApplication().getFrame(), title, type.name(),
                    new FileTypeFilter[] {filter});
            fileChooser.setMultiSelectionEnabled(true);

            if (chooserDir != null) {
                fileChooser.setCurrentDirectory(chooserDir);
            } else {
                fileChooser.setCurrentDirectory(Application.getUserDataDirectory());
            }

            // The SRE and the table change only when the dialog is approved; the error labels are
            // refreshed afterwards in every case.
            if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {

                List<Resource> selectedFiles = fileChooser.getSelectedResources();
                if (selectedFiles != null) {
                    final FileTableModel tableModel = panel.tableModel;
                    boolean modified = false;
                    for (final Resource selectedFile : selectedFiles) {
                        final SreResource sreResource = new SreResource(selectedFile);

                        // TODO: hint to user that linked resource added to panel.
                        if (selectedFile.getType().equals(SREResourceType.Role.name())) {
                            // automatically add linked resources when role is selected
                            final Role role = Role.openRole(selectedFile, false);

                            // This branch leaves tableModel untouched; only the SRE receives the
                            // role's linked resources.
                            SreUtils.populateResourcesFromRole(role, panel.sre);
                            modified = true;
                        } else {
                            // SummaryReportTemplate and CoordinationReportTemplate are not in this
                            // chain, so those resources keep the type the SreResource constructor
                            // assigned.
                            if (type == SREResourceType.InformationTakeoffTemplate) {
                                sreResource.setType(ResourceType.InformationTakeoffTemplate);
                            } else if (type == SREResourceType.InformationTakeoff) {
                                sreResource.setType(ResourceType.InformationTakeoff);
                            } else if (type == SREResourceType.Classification) {
                                sreResource.setType(ResourceType.Classification);
                            } else if (type == SREResourceType.Ruleset) {
                                sreResource.setType(ResourceType.Ruleset);
                            } else if (type == SREResourceType.LayoutSets) {
                                sreResource.setType(ResourceType.LayoutSets);
                            }

                            // if resource is added to SRE, add it to table model
                            boolean added = type.add(panel.sre, sreResource);
                            // modified takes the result of adding the resource to this freshly
                            // created local vector.
                            SreResourceVector sreResources = new SreResourceVector();
                            if (added) {
                                tableModel.addFile(sreResource);
                                modified = sreResources.add(sreResource);
                            }
                        }
                        // Marks the new resource's checkbox as checked.
                        sreResource.setSelected(true);

                        // setModified is called once per chosen file, so the flag written for the
                        // last file is the one that remains.
                        panel.sre.setModified(modified);
                        // One CurrentSREChanged event is fired per chosen file, so listeners
                        // refresh after each file.
                        SREPluginStateChangedEvent event =
                            new SREPluginStateChangedEvent(this, extensionManagerPlugin,
                                SREPluginStateChangedEvent.Type.CurrentSREChanged, panel.sre);
                        extensionManagerPlugin.firePlugInStateChangedEvent(event);
                        logger.info("{} is added: {}", selectedFile.getType(), sreResource.getResourceFile()
                            .getName());

                        // Only a ResourceFile has a folder to remember. The folder is persisted
                        // under the same key that the constructor reads, and it is also copied to
                        // the enum constant.
                        if (selectedFile instanceof ResourceFile) {
                            File directory = ((ResourceFile) selectedFile).getFile().getParentFile();
                            if (directory != null) {
                                chooserDir = directory;
                                extensionManagerPlugin.setSavedPath("SreResourceTable." + type.name(),
                                    chooserDir);
                                type.lastFolder = chooserDir;
                            }
                        }

                    }
                }
            }
            // Runs whether or not the dialog was approved.
            ExtensionManagerView.getInstance().getViewPanel().updateErrorLabels(panel.sre);
        }

    }

    /**
     *
     * The action to remove resources from the list.
     *
     */
    private static final class RemoveAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final SREResourceType type;

        private final SreResourceTablePanel panel;

        private RemoveAction(SreResourceTablePanel sreResourceTablePanel, String key, SREResourceType type)
        {
            super(key, extensionManagerPlugin.getResources(), 1);
            this.panel = sreResourceTablePanel;
            this.type = type;
            // getTable creates the panel's table at this point if it does not exist yet. A fresh
            // table has no selection, so getSelectedRow returns -1 and the action starts disabled.
            setEnabled(sreResourceTablePanel.getTable().getSelectedRow() > 0);
        }

        @Override
        public final void performAction(ActionEvent e)
        {

            boolean modified = false;
            final FileTableModel tableModel = panel.getTableModel();

            // With an empty table the action returns early and fires no event.
            if (tableModel.getRowCount() == 0) {
                return;
            }

            final int[] selectedRows = panel.getTable().getSelectedRows();
            // When every row is selected the table will be empty afterwards, so the action
            // disables itself first.
            if (tableModel.getRowCount() == selectedRows.length) {
                setEnabled(false);
            }

            if (selectedRows.length > 0) {
                SreResource selectedFile = null;
                // Rows are removed from the highest index down, so earlier removals do not shift
                // rows still waiting. With rows 1 and 3 selected, row 3 goes first; going upward
                // would have turned the old row 4 into index 3.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    final int currentRow = selectedRows[i];
                    // getResourceAt returns null for an index outside the model, and that null is
                    // what gets passed to type.remove.
                    selectedFile = panel.resolveResource(tableModel.getResourceAt(currentRow));

                    // remove resource from SRE and from table model
                    type.remove(panel.sre, selectedFile);

                    tableModel.removeFile(currentRow);
                    if (selectedFile != null) {
                        logger.info("{} is removed: {}", type, selectedFile.getResourceFile().getName());
                    }
                }
                // Set whenever at least one row was selected, whatever the individual removals
                // did.
                modified = true;
            }

            // After removal the action stays enabled only if the table still has a selected row.
            setEnabled(panel.getTable().getSelectedRow() >= 0);

            // Reached even when no row was selected, so setModified(false), the event and the
            // label refresh still happen.
            panel.sre.setModified(modified);
            SREPluginStateChangedEvent event =
                new SREPluginStateChangedEvent(this, extensionManagerPlugin,
                    SREPluginStateChangedEvent.Type.CurrentSREChanged, panel.sre);
            extensionManagerPlugin.firePlugInStateChangedEvent(event);

            ExtensionManagerView.getInstance().getViewPanel().updateErrorLabels(panel.sre);
        }

    }

    /**
     *
     * <p>
     * The action to open a file chooser in the folder of the selected resource.
     */
    private static final class FindFileAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final SREResourceType type;

        private final SreResourceTablePanel panel;

        private File chooserDir;

        private FileTypeFilter filter;

        private FindFileAction(SreResourceTablePanel sreResourceTablePanel, String key, FileTypeFilter filter,
            SREResourceType type)
        {
            super(key, extensionManagerPlugin.getResources(), 1);
            this.panel = sreResourceTablePanel;
            this.filter = filter;
            this.type = type;
            // The plugin's extension folder, used when the selected resource's file has no parent
            // folder.
            chooserDir = extensionManagerPlugin.getPathToExtensionFolder();
            setEnabled(extensionManagerPlugin.sre != null);
        }

        @Override
        public final void performAction(ActionEvent e)
        {

            String title = extensionManagerPlugin.getString("FindFileAction.Title");
            SafOpenDialog fileChooser =
                new SafOpenDialog(Application.getApplication().getFrame(), title, type.name(),
                    new FileTypeFilter[] {filter});
            fileChooser.setMultiSelectionEnabled(true);

            // show the folder of the selected file, or the extension folder
            SafTable table = panel.getTable();
            int selectedRow = table.getSelectedRow();
            // When several rows are selected, getSelectedRow gives the lowest selected index.
            if (selectedRow > -1) {
                SreResource r = (SreResource) table.getModel().getValueAt(selectedRow, 0);
                // Assumes the resource's file is a ResourceFile; any other Resource throws
                // ClassCastException here.
                File filePath = ((ResourceFile) r.getResourceFile()).getFile().getParentFile();
                if (filePath == null) {
                    filePath = chooserDir;
                }
                fileChooser.setCurrentDirectory(filePath);
                if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION
                    && fileChooser.getSelectedResources() != null) {
                    // the chosen files are not used
                }
            }
        }

    }

    /**
     * Listener to update remove action enabled state
     */
    private class SelectionCountListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            boolean hasSelection = (getTable().getSelectedRowCount() > 0);
            getRemoveAction().setEnabled(hasSelection);
        }
    }

    /**
     * Highlight predicate to highlight rows of resources which are linked to the selected role
     */
    private class SelectedRowHighlighter implements HighlightPredicate
    {
        @Override
        public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
        {
            // Selected rows are never highlighted, so the normal selection colors win over the
            // linked-resource background.
            if (selectedRole == null || adapter.isSelected()) {
                return false;
            } else {
                ResourceEntry resourceInTable = tableModel.files.get(adapter.row);
                return resourceInTable.resource.isLinkedToRole(selectedRole);
            }
        }
    }
}
