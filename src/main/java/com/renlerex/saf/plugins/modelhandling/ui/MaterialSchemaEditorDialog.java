/*
 * Provides a modal dialog for editing a material schema, which is a table of rows each holding a
 * domain class, a construction type and a material. From the dialog the schema can be previewed in
 * the 3D view, saved to or loaded from files, and applied to a set of models. The caller passes
 * the models through setModels, which loads a new schema instance built from the first model's
 * schema into MaterialSchemaTableModel; the table, its editors and the toolbar actions all read
 * and write that one model. Preview and Apply hand MaterialSchemaVisualizationTask to the
 * visualizer, and hiding the dialog after a preview that was not applied hands over
 * ResetMaterialsVisualizationTask to restore the colors. Most actions first cancel any cell edit
 * in progress.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.vecmath.Color3f;

/**
 * Dialog to edit material schemas.
 * 
 */
@ExtensionInterface
public class MaterialSchemaEditorDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Header texts for the three table columns, looked up once when the class is loaded. Their
     * count is what getColumnCount reports, and their order must match the indexes used in
     * getColumnClass and in the mouse handler, where 2 is the material column.
     */
    private static final String[] columnNames = {
        ProductModelHandlingPlugin.getInstance().getResources().getString(
            "MaterialSchemaEditorDialog.CLASS_COLUMN"),
        ProductModelHandlingPlugin.getInstance().getResources().getString(
            "MaterialSchemaEditorDialog.TYPE_COLUMN"),
        ProductModelHandlingPlugin.getInstance().getResources().getString(
            "MaterialSchemaEditorDialog.MATERIAL_COLUMN") };

    /**
     * Base dialog title; setMaterialSchema appends the schema's file name to it in parentheses
     * when the schema has a file.
     */
    private static final String title = ProductModelHandlingPlugin.getInstance().getResources().
        getString("MaterialSchemaEditorDialog.TITLE");

    /**
     * These components are created lazily by their getters and then reused, so code should reach
     * them through the getters rather than these fields.
     */
    private JPanel contentPanel = null;
    private JPanel buttonPanel = null;
    private SafTable materialTable = null;
    private JScrollPane tableScrollPane = null;
    private JButton previewButton = null;
    private JButton okButton = null;
    private JButton cancelButton = null;

    /**
     * Each action instance lives for the whole dialog and is shared by the toolbar or buttons
     * bound to it, so enabling or disabling one, as updateRemoveRowState does for removeRowAction,
     * changes every control that uses it.
     */
    private final NewSchemaAction newSchemaAction = new NewSchemaAction();
    private final OpenSchemaAction openSchemaAction = new OpenSchemaAction();
    private final SaveSchemaAction saveSchemaAction = new SaveSchemaAction();
    private final SaveAsSchemaAction saveAsSchemaAction = new SaveAsSchemaAction();
    private final ApplySchemaAction applySchemaAction = new ApplySchemaAction();
    private final PreviewSchemaAction previewSchemaAction = new PreviewSchemaAction();
    private final InsertRowAction insertRowAction = new InsertRowAction();
    private final RemoveRowAction removeRowAction = new RemoveRowAction();

    private JToolBar toolBar = null;
    /**
     * Created on first use by getTableModel; the table, the type editor and every action work on
     * this single instance.
     */
    private MaterialSchemaTableModel tableModel;

    /** Models for which material schema is edited. */
    private SModel[] models = new SModel[0];

    /** Have we done a preview and thus need to reset colors afterwards. */
    private boolean previewDone = false;

    /**
     * Built on the first getFileChooser call and kept, so open, save and save-as share one chooser
     * and its current directory.
     */
    private FileChooserExtension fileChooser = null;

    /** File filter for material schemas. */
    private FileTypeFilter filter = new FileTypeFilter();

    /**
     * Reused for every preview and apply; visualizeSchema sets its schema field just before
     * handing it to the visualizer, and the task clears the field after drawing.
     */
    private final MaterialSchemaVisualizationTask materialSchemaVisulizationTask =
        new MaterialSchemaVisualizationTask();
    /**
     * Handed to the visualizer when the dialog is hidden after a preview that was not followed by
     * Apply.
     */
    private final ResetMaterialsVisualizationTask resetMaterialsVisulizationTask =
        new ResetMaterialsVisualizationTask();

    /**
     * Constructor.
     */
    public MaterialSchemaEditorDialog()
    {
        // The application frame is the owner; buildUi makes the dialog modal, so it blocks that
        // frame while shown.
        super(Application.getApplication().getFrame());

        buildUi();

        // Limits the chooser to .material files; both save actions also use this filter to decide
        // whether the extension must be appended to a chosen name.
        filter.addExtension("material");
        filter.setDescription(ProductModelHandlingPlugin.getInstance().getString("ColorMap.Name"));
    }

    /**
     * Builds the user interface.
     */
    private void buildUi()
    {
        // Set dialog properties
        setModal(true);
        setTitle(title);

        // Building the content panel also creates the toolbar, the table and its model as a side
        // effect.
        setContentPane(createContentPanel());

        // Sizes the dialog from its preferred sizes, including the column widths set in
        // getMaterialTable.
        pack();
    }

    /**
     * Sets the models for which material schema is edited.
     * 
     * @param models
     *            the models
     */
    public void setModels(SModel[] models)
    {
        // The array is kept by reference and read later by the visualization tasks and by Apply.
        // Hiding the dialog sets it to null, so setModels has to be called again before each
        // showing.
        this.models = models;

        // With an empty array the table keeps whatever schema it already holds. Otherwise only the
        // first model's schema is loaded, even when several models are given; the table edits a
        // new MaterialSchema instance constructed from it, and the models' own schemas are
        // replaced only by Apply.
        if (models.length > 0)
        {
            MaterialSchema schema = models[0].getMaterialSchema();
            getTableModel().setMaterialSchema(new MaterialSchema(schema));
        }

        // Preview is enabled only when there is at least one model to color.
        getPreviewButton().setEnabled(models.length > 0);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // super.setVisible(true) blocks while this modal dialog is shown, so the per-showing state
        // has to be reset before that call is reached.
        if (visible)
        {
            previewDone = false;
            // The table may still hold a selection from the previous showing, so the enabled state
            // of the remove action is recomputed.
            updateRemoveRowState();
        }
        else
        {
            // Only Preview sets previewDone, and Apply clears it before closing. So closing with
            // Cancel after a Preview restores the original colors, while OK keeps the applied colors.
            if (previewDone)
                VisualizationPlugin.getInstance().getVisualizer().visualize(
                    resetMaterialsVisulizationTask);
            // Cleared only after the reset task has been handed over, because that task reads
            // models.
            models = null;
        }

        super.setVisible(visible);
    }

    /**
     * Creates the content panel of the dialog.
     * 
     * @return the content panel
     */
    private JPanel createContentPanel()
    {
        // Built once; later calls return the same panel.
        if (contentPanel == null)
        {
            // Layout: the toolbar sits in row 0, the table in row 1 takes all extra height
            // (weighty 1), and the button panel in row 2 stretches horizontally. The table and the
            // toolbar get 10-pixel side insets.
            GridBagConstraints cGridbag = new GridBagConstraints();
            cGridbag.fill = GridBagConstraints.BOTH;
            cGridbag.gridx = 0;
            cGridbag.gridy = 0;
            cGridbag.weightx = 1D;
            cGridbag.insets = new Insets(0, 10, 0, 10);

            GridBagConstraints cDockGridbag = new GridBagConstraints();
            cDockGridbag.gridy = 2;
            cDockGridbag.gridx = 0;
            cDockGridbag.fill = GridBagConstraints.HORIZONTAL;
            cDockGridbag.weightx = 1D;

            GridBagConstraints cGridbag2 = new GridBagConstraints();
            cGridbag2.fill = GridBagConstraints.BOTH;
            cGridbag2.weightx = 1D;
            cGridbag2.weighty = 1D;
            cGridbag2.gridx = 0;
            cGridbag2.gridy = 1;
            cGridbag2.insets = new Insets(0, 10, 0, 10);
            cGridbag2.anchor = GridBagConstraints.NORTHWEST;

            contentPanel = new JPanel();
            contentPanel.setLayout(new GridBagLayout());

            contentPanel.add(getTableScrollPane(), cGridbag2);
            contentPanel.add(createButtonPanel(), cDockGridbag);
            contentPanel.add(getToolBar(), cGridbag);
        }

        return contentPanel;
    }

    /**
     * Button panel with preview, OK and Cancel buttons.
     * 
     * @return the button panel
     */
    private JPanel createButtonPanel()
    {
        if (buttonPanel == null)
        {
            // The preview cell takes all spare width (weightx 1) and anchors east. This pushes
            // Preview, OK and Cancel together against the right edge, in gridx order 0, 1, 2.
            GridBagConstraints cGridBagPreviewButton = new GridBagConstraints();
            cGridBagPreviewButton.insets = new Insets(10, 10, 10, 10);
            cGridBagPreviewButton.gridx = 0;
            cGridBagPreviewButton.gridy = 0;
            cGridBagPreviewButton.anchor = GridBagConstraints.EAST;
            cGridBagPreviewButton.fill = GridBagConstraints.NONE;
            cGridBagPreviewButton.weightx = 1D;

            GridBagConstraints cGridBagCancelButton = new GridBagConstraints();
            cGridBagCancelButton.insets = new Insets(10, 0, 10, 10);
            cGridBagCancelButton.gridx = 2;
            cGridBagCancelButton.gridy = 0;
            cGridBagCancelButton.anchor = GridBagConstraints.EAST;

            GridBagConstraints cGridBagOkButton = new GridBagConstraints();
            cGridBagOkButton.insets = new Insets(10, 0, 10, 10);
            cGridBagOkButton.gridx = 1;
            cGridBagOkButton.gridy = 0;
            cGridBagOkButton.anchor = GridBagConstraints.EAST;
            cGridBagOkButton.fill = GridBagConstraints.NONE;

            buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            buttonPanel.add(getPreviewButton(), cGridBagPreviewButton);
            buttonPanel.add(getOkButton(), cGridBagOkButton);
            buttonPanel.add(getCancelButton(), cGridBagCancelButton);
        }

        return buttonPanel;
    }

    /**
     * Returns the material table.
     * 
     * @return the table
     */
    private SafTable getMaterialTable()
    {
        if (materialTable == null)
        {
            // The table and the type editor are given the same model instance.
            materialTable = new SafTable(getTableModel());

            materialTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            materialTable.getColumnModel().getColumn(1).setPreferredWidth(150);
            materialTable.getColumnModel().getColumn(2).setPreferredWidth(120);

            // Reordering is turned off because the code treats view column indexes as model
            // indexes: the mouse handler compares columnAtPoint against 2, and the type editor
            // reads column 0.
            materialTable.getTableHeader().setReorderingAllowed(false);

            // Renderers and editors are chosen by the column classes from getColumnClass: Class
            // for the domain column, String for the type column and MaterialInfo for the material
            // column.
            materialTable.setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());
            materialTable.setDefaultRenderer(
                MaterialInfo.class,
                new MaterialTableCellRenderer());

            materialTable.setDefaultEditor(Class.class,
                new ComboBoxPanelCellEditor(BuildingIndustryDomains.getAllDomains()));
            // The type editor reads the domain class from the first column
            materialTable.setDefaultEditor(String.class,
                new ConstructionTypeEditor(getTableModel(), 0));

            // Add delete key listener to remove rows
            materialTable.addKeyListener(new KeyAdapter()
                {
                    @Override
                    public void keyPressed(KeyEvent ke)
                    {
                        // The Delete key removes every selected row, the same as the remove
                        // action.
                        if (ke.getKeyCode() == KeyEvent.VK_DELETE)
                            removeSelectedRows();
                    }
                });

            materialTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                {
                    @Override
                    public void valueChanged(ListSelectionEvent lse)
                    {
                        // Keeps the remove action enabled only while at least one row is selected.
                        updateRemoveRowState();
                    }
                });

            materialTable.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent mouseevent)
                    {
                        // Because && binds tighter than ||, this accepts either a left
                        // double-click or any right click.
                        if (SwingUtilities.isLeftMouseButton(mouseevent)
                            && mouseevent.getClickCount() == 2
                            || SwingUtilities.isRightMouseButton(mouseevent))
                        {
                            final int column = getMaterialTable().columnAtPoint(
                                mouseevent.getPoint());
                            // rowAtPoint gives -1 below the last row, and the check below rejects
                            // that value.
                            final int row = getMaterialTable().rowAtPoint(mouseevent.getPoint());

                            // The material column cannot be edited in place (see isCellEditable),
                            // so this details dialog is the only way to change a material.
                            if (column == 2 && row >= 0)
                            {
                                MaterialInfo materialInfo =
                                    (MaterialInfo)getTableModel().getValueAt(row, column);

                                // Launch material details dialog
                                MaterialSettingDialog msd =
                                    Java3dPlugin.getInstance().getMaterialSettingDialog();
                                // The dialog instance comes from the Java3D plugin, so its
                                // material is set from this row every time before it is shown.
                                msd.setMaterialInfo(materialInfo);
                                Ui.centerInContainer(msd,
                                    AbstractSafAction.getWindowComponentFromEvent(mouseevent));
                                msd.setVisible(true);

                                // The cell is written back only when the dialog reports OK.
                                // Any other result leaves the material unchanged.
                                if (msd.getButton() == OkCancelDialog.OK)
                                {
                                    materialInfo = msd.getMaterialInfo();
                                    // The new value is written through the table model, which
                                    // updates the schema and repaints the cell.
                                    getTableModel().setValueAt(materialInfo, row, column);
                                }
                            }
                        }
                    }
                });
        }

        return materialTable;
    }

    /**
     * Returns the table model for the material table.
     * 
     * @return the model
     */
    private MaterialSchemaTableModel getTableModel()
    {
        if (tableModel == null)
        {
            tableModel = new MaterialSchemaTableModel();
        }

        return tableModel;
    }

    /**
     * Scroll pane for the material table.
     * 
     * @return the scroll pane.
     */
    private JScrollPane getTableScrollPane()
    {
        if (tableScrollPane == null)
        {
            tableScrollPane = Ui.createScrollPane(getMaterialTable());
        }

        return tableScrollPane;
    }

    /**
     * The preview button.
     * 
     * @return the button
     */
    private JButton getPreviewButton()
    {
        if (previewButton == null)
            previewButton = new JButton(previewSchemaAction);

        return previewButton;
    }

    /**
     * The OK button which applies the changes.
     * 
     * @return the button
     */
    private JButton getOkButton()
    {
        if (okButton == null)
            okButton = new JButton(applySchemaAction);

        return okButton;
    }

    /**
     * The Cancel button.
     * 
     * @return the button
     */
    private JButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton();
            cancelButton.setText(ProductModelHandlingPlugin.getInstance().getResources().getString(
                "MaterialSchemaEditorDialog.CANCEL"));
            cancelButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        setVisible(false);
                    }
                });
        }

        return cancelButton;
    }

    /**
     * The tool bar.
     * 
     * @return the tool bar
     */
    private JToolBar getToolBar()
    {
        if (toolBar == null)
        {
            toolBar = new DefaultViewToolBar("");
            toolBar.add(insertRowAction);
            toolBar.add(removeRowAction);
            toolBar.addSeparator();
            toolBar.add(newSchemaAction);
            toolBar.add(openSchemaAction);
            toolBar.add(saveSchemaAction);
            toolBar.add(saveAsSchemaAction);
        }

        return toolBar;
    }

    /**
     * Returns the file chooser used to save and open material schema files.
     * 
     * @param title
     *            title of the dialog to show
     * 
     * @return the file chooser
     */
    public FileChooserExtension getFileChooser(String title)
    {
        // The chooser is built once; later calls only change its title.
        if (fileChooser == null)
        {
            // Create file chooser with predefined directory and file filter

            final File defaultDir =
                new File(Application.getUserDataDirectory(),
                    ProductModelHandlingPlugin.getMaterialSchemaFolderName());
            // The directory comes from the application path setting "material_directory", and
            // defaults to the material schema folder under the user data directory.
            final File dir = new File(ApplicationPaths.getPath(
                "material_directory",
                defaultDir.getAbsolutePath()));

            fileChooser = new FileChooserExtension(dir, filter);
            fileChooser.setMultiSelectionEnabled(false);

            // Set the current directory to the directory if it exists
            if (dir.exists())
                fileChooser.setCurrentDirectory(dir);
        }

        // The title is set on every call because open, save and save-as share this chooser and
        // each passes its own action name.
        fileChooser.setDialogTitle(title);

        return fileChooser;
    }

    /* --------------------- Material schema table model ---------------------- */

    private class MaterialSchemaTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;
        /**
         * Row data lives in this schema: row count, cell values and moves are delegated to it
         * instead of to DefaultTableModel's own storage.
         */
        private MaterialSchema materialSchema = null;

        /**
         * Sets the material schema associated with this table model.
         * 
         * @param materialSchema
         *            the material schema to set
         */
        public void setMaterialSchema(MaterialSchema materialSchema)
        {
            // Replacing the schema also retitles the dialog and redraws all rows.
            this.materialSchema = materialSchema;

            String materialSchemaTitle =
                MaterialSchemaEditorDialog.title;
            // Example: a schema read from walls.material gives the title "<title>
            // (walls.material)", while a schema without a file shows only the base title.
            if (materialSchema.getFile() != null)
                materialSchemaTitle += " (" + materialSchema.getFile().getName() + ")";
            setTitle(materialSchemaTitle);

            // A full data-changed event is needed because the new schema's row count can differ
            // entirely from the previous one.
            fireTableDataChanged();
        }

        /**
         * Inserts a new material to the given position.
         * 
         * @param index
         *            index of the material
         * @param clazz
         *            the model entity domain
         * @param type
         *            the construction system or type name
         * @param materialInfo
         *            the material information
         */
        public void insertMaterial(int index, Class<?> clazz, String type, MaterialInfo materialInfo)
        {
            // The schema decides which row the material lands in and returns that index, and the
            // insert event reports exactly that row.
            int newRow = getMaterialSchema().addMaterial(index, clazz, type, materialInfo);
            fireTableRowsInserted(newRow, newRow);
        }

        /**
         * Adds a new material to the table model.
         * 
         * @param clazz
         *            the model entity domain
         * @param type
         *            the construction system or type name
         * @param materialInfo
         *            the material information
         */
        public void addMaterial(Class<?> clazz, String type, MaterialInfo materialInfo)
        {
            // Appending also lets the schema choose the row; the index it returns is the one
            // reported to listeners.
            int newRow = getMaterialSchema().addMaterial(clazz, type, materialInfo);
            fireTableRowsInserted(newRow, newRow);
        }

        /**
         * Removes the material at a given row.
         * 
         * @param index
         *            index of the row
         */
        public void removeMaterial(int index)
        {
            // The schema is updated before the event is fired, so the table re-reads the shortened
            // row list.
            getMaterialSchema().remove(index);
            fireTableRowsDeleted(index, index);
        }

        /**
         * Returns the material schema associated with this table model.
         * 
         * @return the material schema
         */
        public MaterialSchema getMaterialSchema()
        {
            // Never returns null: an empty schema is created on demand, so the table can be shown
            // before any schema has been set.
            if (materialSchema == null)
                materialSchema = new MaterialSchema();

            return materialSchema;
        }

        @Override
        public int getColumnCount()
        {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // These classes drive the choice of renderer and editor in getMaterialTable; any other
            // column index maps to Object.
            switch (columnIndex)
            {
                case 0:
                    return Class.class;
                case 1:
                    return String.class;
                case 2:
                    return MaterialInfo.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return getMaterialSchema().getValueAt(rowIndex, columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // The value is written to the schema first, and the event then repaints only that
            // cell.
            getMaterialSchema().setValueAt(aValue, rowIndex, columnIndex);
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // The material column is changed only through the details dialog opened by the mouse
            // handler in getMaterialTable.
            return columnIndex != 2;
        }

        @Override
        public int getRowCount()
        {
            return getMaterialSchema().getRowCount();
        }

        @Override
        public void moveRow(int start, int end, int toIndex)
        {
            // Moves are carried out on the schema, which owns the row order.
            getMaterialSchema().moveRow(start, end, toIndex);
            fireTableCellUpdated(Math.min(start, toIndex),
                Math.max(end, toIndex));
        }
    }

    /* ---------------------------- Construction type editors ------------------------------ */
    private static class ConstructionTypeListModel extends AbstractComboBoxPanelModel
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set by ConstructionTypeEditor from the edited row's domain column before each edit;
         * while it is null, getInfoValue returns null for every value.
         */
        private Class clazz = null;

        @Override
        protected Class getInfoClass()
        {
            return clazz;
        }

        @Override
        protected Object getInfoValue(Object value)
        {
            // Gives the system or type name of an SEntity as computed by
            // MaterialSchema.getSystemOrType; a value that is not an SEntity, or a missing domain,
            // gives null.
            String result = null;

            if (clazz != null && value instanceof SEntity)
                result = MaterialSchema.getSystemOrType((SEntity)value);

            return result;
        }
    }

    /**
     * Editor for modifying construction type and system names. Editor's list contains only values
     * possible for the domain selected in the current row (see the first column of the table).
     */
    private static class ConstructionTypeEditor extends ComboBoxPanelCellEditor
    {
        private static final long serialVersionUID = 1L;
        private final ConstructionTypeListModel typeListModel;
        private final TableModel tableModel;
        /**
         * Model column that holds the domain class; getMaterialTable passes 0.
         */
        private final int typeColumn;

        /**
         * Constructs a new instance.
         * 
         * @param tableModel
         *            table model
         * @param typeColumn
         *            column index of the domain class
         */
        private ConstructionTypeEditor(TableModel tableModel, int typeColumn)
        {
            // Each editor gets its own list model, which is passed to the superclass and also kept
            // here so the editor can switch its domain row by row.
            this(new ConstructionTypeListModel(), tableModel, typeColumn);
        }

        private ConstructionTypeEditor(ConstructionTypeListModel typeListModel,
            TableModel tableModel, int typeColumn)
        {
            super(typeListModel, typeListModel, true);
            this.typeListModel = typeListModel;
            this.tableModel = tableModel;
            this.typeColumn = typeColumn;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column)
        {
            // The domain is read from the edited row before the editor component is built, so the
            // list shows types for that row's domain. For example, editing row 4 reads
            // tableModel.getValueAt(4, 0).
            typeListModel.clazz = (Class)tableModel.getValueAt(row, typeColumn);
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Visualizes the material schema on the resulting geometry.
     */
    private class MaterialSchemaVisualizationTask extends VisualizationTask
    {
        /** Material schema that is used. */
        private MaterialSchema schema = null;

        @Override
        public void visualize(VisualizationInterface visualization)
        {
            // One Color3f is reused: getColor writes into it, and setColor is called right away,
            // before the next entity overwrites it.
            Color3f color = new Color3f();

            // Walks every entity of every model passed to setModels. Entities that the scene model
            // reports as hidden are skipped and keep their current color.
            for (int i = 0; i < models.length; ++i)
            {
                boolean useIfcColors = models[i].isUseIfcColors();
                Enumeration<SEntity> entities = models[i].getEntities(SEntity.class);

                while (entities.hasMoreElements())
                {
                    final SEntity e = entities.nextElement();
                    if (Java3dPlugin.getInstance().getSceneModel().isVisible(e))
                    {
                        GEntity g = e.getGeometry();
                        MaterialInfo materialInfo = null;

                        // When the model uses IFC colors, an entity's imported material takes
                        // priority, except for windows. If there is no geometry, no imported
                        // material, or the entity is a window, the schema's material for that
                        // entity is used instead.
                        if (useIfcColors && g != null && !(e instanceof SWindow))
                            materialInfo = g.getImportedMaterialInfo();
                        if (materialInfo == null)
                            materialInfo = schema.getMaterial(e);

                        materialInfo.getColor(color);
                        // The material's transparency is passed along with its color.
                        visualization.setColor(e, color, materialInfo.transparency);
                    }
                }
            }

            // The schema reference is dropped after drawing; visualizeSchema sets it again before
            // each run.
            schema = null;
        }
    }

    /**
     * Resets original colors and transparencies of all the entities.
     */
    private class ResetMaterialsVisualizationTask extends VisualizationTask
    {
        @Override
        public void visualize(VisualizationInterface visualization)
        {
            // After setVisible(false) has run, models is null, and this check makes the task do
            // nothing in that case.
            if (models != null)
            {
                // Get all entities on the models
                ArrayList<SEntity> entities = new ArrayList<SEntity>();
                for (int i = 0; i < models.length; ++i)
                {
                    Enumeration<SEntity> modelEntities = models[i].getEntities(SEntity.class);

                    while (modelEntities.hasMoreElements())
                        entities.add(modelEntities.nextElement());
                }

                visualization.resetColors(entities);
            }
        }
    }

    /* ---------------------------- Actions ------------------------------ */
    /**
     * Action for inserting rows.
     */
    private class InsertRowAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * Created on the first insert and reused for later ones.
         */
        private ClassSelectionDialog classSelectionDialog = null;

        private InsertRowAction()
        {
            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("InsertRowAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("InsertRowAction.SMALL_ICON")));
        }

        public ClassSelectionDialog getClassSelectionDialog()
        {
            if (classSelectionDialog == null)
                classSelectionDialog = new ClassSelectionDialog(true);

            return classSelectionDialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            cancelCellEditors();

            ClassSelectionDialog csd = getClassSelectionDialog();
            Ui.centerInContainer(csd, getContentPane());
            csd.setVisible(true);

            // Rows are added only when the class dialog is closed with OK.
            if (csd.getButton() == OkCancelDialog.OK)
            {
                Class<?>[] classes = csd.getSelectedClasses();
                int[] rows = getMaterialTable().getSelectedRows();

                // Each selected class becomes a row with type "*" and the default material. With a
                // selection, every class is inserted at the first selected row index: choosing two
                // classes while rows 3 and 5 are selected calls insertMaterial(3, ...) twice. With
                // no selection, both are appended.
                for (int i = 0; i < classes.length; ++i)
                {
                    if (rows.length > 0)
                    {
                        getTableModel().insertMaterial(rows[0], classes[i], "*", //$NON-NLS-1$
                            MaterialInfo.DEFAULT_MATERIAL);
                    }
                    else
                    {
                        getTableModel().addMaterial(classes[i], "*", //$NON-NLS-1$
                            MaterialInfo.DEFAULT_MATERIAL);
                    }
                }
            }
        }
    }

    /**
     * Action for removing a row.
     */
    private class RemoveRowAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveRowAction()
        {
            cancelCellEditors();

            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("RemoveRowAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("RemoveRowAction.SMALL_ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            removeSelectedRows();
        }
    }

    /**
     * Action for creating new material schema.
     */
    private class NewSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private NewSchemaAction()
        {
            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("NewSchemaAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("NewSchemaAction.SMALL_ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();
            // Replaces the table's schema with an empty one; the models keep their schemas until
            // Apply.
            getTableModel().setMaterialSchema(new MaterialSchema());
        }
    }

    /**
     * Action for applying material schema to selected models.
     */
    private class ApplySchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private ApplySchemaAction()
        {
            putValue(AbstractAction.NAME,
                ProductModelHandlingPlugin.getInstance().getResources().getString(
                    "ApplySchemaAction.NAME"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();

            // Draws the edited schema first, so the view shows what is being applied.
            previewSchemaAction.visualizeSchema();

            // Each model gets its own new MaterialSchema built from the edited one, so no model
            // shares the instance that the table keeps editing.
            MaterialSchema schema = getTableModel().getMaterialSchema();
            for (int i = 0; i < models.length; i++)
                models[i].setMaterialSchema(new MaterialSchema(schema));

            // Cleared before hiding, so setVisible(false) does not reset the colors that were just
            // applied.
            previewDone = false;
            setVisible(false);
        }
    }

    /**
     * Action for showing a preview of the material schema.
     */
    private class PreviewSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private PreviewSchemaAction()
        {
            putValue(AbstractAction.NAME,
                ProductModelHandlingPlugin.getInstance().getResources().getString(
                    "PreviewSchemaAction.NAME"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();

            visualizeSchema();
            // Records that colors were changed, so that closing without Apply restores them.
            previewDone = true;
        }

        /**
         * Visualizes the material schema in the 3D view.
         */
        private void visualizeSchema()
        {
            // The task draws the table's current schema instance, so any later edit shows up on
            // the next preview.
            MaterialSchema schema = getTableModel().getMaterialSchema();
            materialSchemaVisulizationTask.schema = schema;

            VisualizationPlugin.getInstance().getVisualizer().visualize(
                materialSchemaVisulizationTask);
        }
    }

    /**
     * Action for opening a material schema.
     */
    private class OpenSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private OpenSchemaAction()
        {
            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("OpenSchemaAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.NAME, bundle.getString("OpenSchemaAction.NAME"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("OpenSchemaAction.SMALL_ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();

            // The chooser's title is this action's NAME value.
            final JFileChooser fileChooser = getFileChooser((String)getValue(AbstractAction.NAME));
            if (fileChooser.showOpenDialog(AbstractSafAction.getWindowComponentFromEvent(ae)) == JFileChooser.APPROVE_OPTION)
            {
                // A null result leaves the current schema in place. On success, the schema read
                // from disk replaces the table's schema and its file name appears in the title.
                MaterialSchema schema = MaterialSchema.readMaterialSchema(fileChooser.
                    getSelectedFile());

                if (schema != null)
                    getTableModel().setMaterialSchema(schema);
            }
        }
    }

    /**
     * Action for saving the current material schema.
     */
    private class SaveSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private SaveSchemaAction()
        {
            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("SaveSchemaAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.NAME, bundle.getString("SaveSchemaAction.NAME"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("SaveSchemaAction.SMALL_ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();

            MaterialSchema schema = getTableModel().getMaterialSchema();
            File file = schema.getFile();

            // An existing, writable file is overwritten without asking. Otherwise, including for a
            // schema that has never been saved, a save dialog picks the target, and cancelling it
            // saves nothing.
            if (file == null || !file.exists() || !file.canWrite())
            {
                // Open file dialog
                JFileChooser fileChooser = getFileChooser((String)getValue(AbstractAction.NAME));

                if (fileChooser.showSaveDialog(AbstractSafAction.getWindowComponentFromEvent(ae)) == JFileChooser.APPROVE_OPTION)
                    file = fileChooser.getSelectedFile();
                else
                    file = null;
            }

            if (file != null)
            {
                // A name the filter rejects gets the extension appended in the same folder; for
                // example "walls" becomes "walls.material".
                if (!filter.accept(file))
                    file =
                        new File(file.getParent(), file.getName() + "."
                            + "material");

                MaterialSchema.writeMaterialSchema(file, schema);
                // Recording the file lets the next Save write there directly; setting the schema
                // again refreshes the title.
                schema.setFile(file);
                getTableModel().setMaterialSchema(schema);
            }
        }
    }

    /**
     * Action for saving the current material schema to a new file.
     */
    private class SaveAsSchemaAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private SaveAsSchemaAction()
        {
            ResourceBundle bundle = ProductModelHandlingPlugin.getInstance().getResources();

            putValue(AbstractAction.SHORT_DESCRIPTION,
                bundle.getString("SaveAsSchemaAction.SHORT_DESCRIPTION"));
            putValue(AbstractAction.NAME, bundle.getString("SaveAsSchemaAction.NAME"));
            putValue(AbstractAction.SMALL_ICON, Icons.getIcon(bundle.getString("SaveAsSchemaAction.SMALL_ICON")));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            cancelCellEditors();

            final JFileChooser fileChooser = getFileChooser((String)getValue(AbstractAction.NAME));
            // Always asks for a target, even when the schema already has a file.
            if (fileChooser.showSaveDialog(AbstractSafAction.getWindowComponentFromEvent(ae)) == JFileChooser.APPROVE_OPTION)
            {
                // Create a new material schema file
                File file = fileChooser.getSelectedFile();
                if (!filter.accept(file))
                    file =
                        new File(file.getParent(), file.getName() + "."
                            + "material");
                // Writes the table's current schema, then records the new file on it; the final
                // setMaterialSchema call shows the new file name in the title.
                MaterialSchema schema = getTableModel().getMaterialSchema();
                MaterialSchema.writeMaterialSchema(file, schema);

                getTableModel().setMaterialSchema(schema);
                schema.setFile(file);
                getTableModel().setMaterialSchema(schema);
            }
        }
    }

    /**
     * Removes the selected rows.
     */
    private void removeSelectedRows()
    {
        int[] rows = getMaterialTable().getSelectedRows();

        // Rows are removed from the highest index down so the lower indexes stay valid. With rows
        // 1 and 4 selected, row 4 goes first; removing row 1 first would shift the old row 4 to
        // index 3.
        for (int i = rows.length - 1; i >= 0; --i)
        {
            final int row = rows[i];
            getTableModel().removeMaterial(row);
        }

        // Recomputed after removal, because the selection may have changed.
        updateRemoveRowState();
    }

    /**
     * Updates state of remove row action based in the selection state.
     */
    private void updateRemoveRowState()
    {
        int[] rows = getMaterialTable().getSelectedRows();
        removeRowAction.setEnabled(rows.length > 0);
    }

    /**
     * Cancels the table cell editors for domain and type columns.
     */
    private void cancelCellEditors()
    {
        // Only the default editors registered in getMaterialTable for the domain and type columns
        // are cancelled. Cancelling discards the value being typed instead of committing it, so
        // the calling action works on the schema as last committed.
        getMaterialTable().getDefaultEditor(Class.class).cancelCellEditing();
        getMaterialTable().getDefaultEditor(String.class).cancelCellEditing();
    }
}
