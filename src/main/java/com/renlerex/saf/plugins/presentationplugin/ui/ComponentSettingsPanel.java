/*
 * Edits the component identity definition: a list of rows, each pairing a property reference with
 * a delimiter string. IdentityPanel loads these rows from the ComponentReportedIdentity singleton
 * into an IdentityTableModel. It shows a read-only preview built by joining each row's property
 * text and delimiter, and rebuilds that preview on every model change. On commit it writes the
 * rows back to the singleton and saves them to the plugin settings file. The property column is
 * edited through a combo box that is refilled with Entity properties each time editing starts,
 * with further entries picked in a PropertyChooserDialog.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.core.ui.ModifiableTableModel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.saf.plugins.presentationplugin.ComponentReportedIdentity;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * This settings panel contains special settings for components: Identity Definition.
 */
@ExtensionInterface
public class ComponentSettingsPanel extends SettingsPanel
{
    private static final long serialVersionUID = 1L;

    public ComponentSettingsPanel(SettingGroup group, ResourceBundle resources, String title)
    {
        super(group, resources, title);
    }

    @Override
    protected SettingUI getSettingUI(Setting setting, String settingGroup)
    {
        // Every StringSetting of the group is shown as an identity table instead of the default
        // editor; all other setting types fall back to the superclass.
        if (setting instanceof StringSetting)
            return new IdentityPanel((StringSetting) setting);
        return super.getSettingUI(setting, settingGroup);
    }

    private static class PropertyComboBoxPanel extends ComboBoxPanel
    {
        private static final long serialVersionUID = 1L;

        public PropertyComboBoxPanel()
        {
            super(false);
        }

        @Override
        protected OkCancelDialog createDialog()
        {
            return new PropertyChooserDialog(Application.getApplication().getFrame());
        }

        @Override
        protected void dialogOkPressed()
        {
            // A null result means the dialog produced no reference, and then the combo box is left
            // unchanged.
            PropertyReference retval = ((PropertyChooserDialog) getDialog()).getPropertyReference();
            if (retval != null)
            {
                JComboBox comboBox = getJComboBox();
                boolean add = false;

                if (retval instanceof PropertySetPropertyReference)
                {
                    add = true;
                    // Property-set references are matched with equals; the loop does not break, so
                    // every equal entry takes over the new quantity type and no duplicate is
                    // added.
                    for (int i = 0; i < comboBox.getItemCount(); i++)
                    {
                        Object existingValue = comboBox.getItemAt(i);
                        if (retval.equals(existingValue))
                        {
                            // if the value already exists
                            // other than updating the parameters, we don't change the value in the combo box
                            ((PropertySetPropertyReference) existingValue)
                                .setQuantityType(((PropertySetPropertyReference) retval)
                                    .getQuantityType());
                            add = false;
                        }
                    }
                }
                else if (retval instanceof IdentificationPropertyReference)
                {
                    // Identification references are matched by their text. When a different
                    // instance with the same text exists, that instance replaces retval so it gets
                    // selected, and the search stops.
                    add = true;
                    for (int i = 0; i < comboBox.getItemCount(); i++)
                    {
                        Object existingRef = comboBox.getItemAt(i);
                        if (existingRef != null && retval.toString().equals(existingRef.toString()))
                        {
                            add = false;
                            if (retval != existingRef)
                            {
                                retval = (PropertyReference) existingRef;
                                break;
                            }
                        }
                    }
                }
                else if (retval instanceof ClassificationPropertyReference)
                {
                    // Classification references are always appended, even when an equal entry is
                    // already listed; references of any other type are only selected, never added.
                    add = true;
                }

                if (add)
                    comboBox.addItem(retval);

                comboBox.setSelectedItem(retval);
            }
        }

        /**
         * Gives the chooser dialog the entity class and the current cell value before editing, so
         * the dialog can start from that reference.
         */
        private void setChooserClass(Class<? extends Entity> cls, PropertyReference propertyRef)
        {
            PropertyChooserDialog chooser = (PropertyChooserDialog) getDialog();
            chooser.setClass(cls, propertyRef);
        }
    }

    private static final class PropertyComboBoxPanelCellEditor extends
        ComboBoxPanelCellEditor
    {
        private static final long serialVersionUID = 1L;

        private final PropertyComboBoxPanel propertyComboBoxPanel;

        private PropertyComboBoxPanelCellEditor(PropertyComboBoxPanel cmbPanel)
        {
            super(cmbPanel);
            propertyComboBoxPanel = cmbPanel;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
        {
            JComboBox comboBox = (JComboBox) getComponent();
            table.getValueAt(row, 0);
            // The list is rebuilt on each edit start: property-set references already in the box
            // are collected, the box is cleared and filled with the current Entity properties
            // (nulls skipped), and the collected references are appended again. Because collection
            // runs from the last entry backwards, they return in reverse order, e.g. [A, P1, B,
            // P2] becomes [fresh properties..., P2, P1].
            PropertyReference[] newProperties =
                FilteringPlugin.getInstance().getPropertiesForClass(Entity.class);
            ArrayList<PropertySetPropertyReference> propertySetProperties =
                new ArrayList<PropertySetPropertyReference>();

            DefaultComboBoxModel model = (DefaultComboBoxModel) comboBox.getModel();
            for (int i = model.getSize() - 1; i >= 0; i--)
            {
                if (model.getElementAt(i) instanceof PropertySetPropertyReference)
                {
                    propertySetProperties
                        .add((PropertySetPropertyReference) model.getElementAt(i));
                }
            }
            model.removeAllElements();
            for (PropertyReference newProperty : newProperties)
            {
                if (newProperty != null)
                {
                    model.addElement(newProperty);
                }
            }

            for (PropertySetPropertyReference prReference : propertySetProperties)
            {
                if (prReference != null)
                    model.addElement(prReference);
            }

            // With no cell value, the first entry is selected so the editor does not open blank
            // while entries exist.
            if (value != null)
            {
                model.setSelectedItem(value);
            }
            else
            {
                if (model.getSize() > 0)
                    model.setSelectedItem(model.getElementAt(0));
            }
            propertyComboBoxPanel.setChooserClass(Entity.class, (PropertyReference) value);
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    private static final class IdentityTableModel extends DefaultTableModel
        implements ModifiableTableModel
    {
        private static final long serialVersionUID = 1L;

        private IdentityTableModel()
        {
            // Starts with zero rows and two columns, matching the property and delimiter columns,
            // before the stored rows are added.
            super(0, 2);

            // Build data from the stored identity rows, skipping empty ones
            for (ComponentReportedIdentity.IdentityRow selectedRow : ComponentReportedIdentity.getInstance().getRows())
            {
                Vector<Object> row = new Vector<Object>(2);
                PropertyReference ref = selectedRow.getPropertyReference();
                String delimiter = selectedRow.getDelimiter();
                // Rows with neither a property nor a delimiter are dropped on load, so blank rows
                // saved by commit do not come back.
                if (ref == null && delimiter == null)
                    continue;

                row.add(ref);
                row.add(delimiter);
                addRow(row);
            }
        }

        private Vector<Object> getRowData(int row)
        {
            // Outside 0 to size minus 1, including -1 for no selection, null is returned.
            if (row >= 0 && row < dataVector.size())
                return new Vector<Object>((Vector<Object>) dataVector.get(row));

            return null;
        }

        private Vector<Object> createEmptyRow()
        {
            // Two null cells, one for each column, give a blank identity row.
            Vector<Object> row = new Vector<Object>();
            row.add(null);
            row.add(null);
            return row;
        }

        @Override
        public void addRow(int firstRow, Vector<Object> rowData)
        {
            // A full data-changed event follows the insert, which also makes the IdentityPanel
            // listener rebuild the format preview.
            insertRow(firstRow, rowData);
            fireTableDataChanged();
        }

        @Override
        public void removeRow(int rowNumber)
        {
            super.removeRow(rowNumber);
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0:
                    return PresentationPlugin.getInstance().getString(
                        "ComponentSettingsPanel.IdentityTableModel-Column1.NAME");
                case 1:
                    return PresentationPlugin.getInstance().getString(
                        "ComponentSettingsPanel.IdentityTableModel-Column2.NAME");
            }
            return null;
        }

        @Override
        public void moveRows(int[] rows, int toPos)
        {
            // toPos is an offset, not a target index: rows {2} with toPos -1 calls moveRow(2, 2,
            // 1) and moves row 2 up one place. Rows are moved one at a time in array order, so
            // later indexes refer to the order left by earlier moves.
            for (int row : rows)
            {
                moveRow(row, row, (row + toPos));
            }
            fireTableDataChanged();
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            // Column 0 reports PropertyReference so the table picks the combo-box editor
            // registered for that class; column 1 uses the plain String editor.
            switch (col)
            {
                case 0:
                    return PropertyReference.class;
                case 1:
                    return String.class;
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            return true;
        }
    }

    private static final class IdentityTable extends SafTable
    {
        private static final long serialVersionUID = 1L;

        private IdentityTable()
        {
            super(new IdentityTableModel());
            // Registered by class, this editor serves every cell whose column class is
            // PropertyReference, which is column 0 of the model.
            setDefaultEditor(PropertyReference.class, new PropertyComboBoxPanelCellEditor(
                new PropertyComboBoxPanel()));
        }

        @Override
        public Vector<Object> getDataRow()
        {

            // The selected view row is used directly as a model row; -1 (no selection) fails the
            // check below and yields a blank row.
            int modelRow = getSelectedRow();
            // check index
            IdentityTableModel tableModel = (IdentityTableModel) getModel();
            if (modelRow >= 0 && modelRow < getRowCount())
                // convert to a element-copied vector so changes to it do not change the table model
                return tableModel.getRowData(modelRow);

            return tableModel.createEmptyRow();
        }
    }

    private static final class IdentityPanel extends JPanel
        implements TableSettingsUI
    {
        private static final long serialVersionUID = 1L;

        private final IdentityTable table;

        private final JTextField format = new JTextField();

        private IdentityPanel(StringSetting settingsOverrides)
        {
            super(new BorderLayout(0, 5));

            table = new IdentityTable();
            add(table.createPanelWithToolBar(true, true, false, 8), BorderLayout.CENTER);

            JPanel buttonsPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // The label sits in grid row 0 and the text field in row 1, stretched horizontally
            // with a left indent; changing the shared insets after the first add does not affect
            // the label, because the layout copied them.
            gbc.insets.top = 10;
            buttonsPanel.add(new JLabel(PresentationPlugin.getInstance().getString(
                "ComponentSettingsPanel.IdentityPanel.IDENTITY_FORMAT")), gbc);
            gbc.gridy++;
            gbc.weightx = 1f;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets.left = 10;
            buttonsPanel.add(format, gbc);
            add(buttonsPanel, BorderLayout.SOUTH);

            //add identity header into text field.
            String filterText = buildFormatText();
            format.setText(filterText);
            format.setToolTipText(filterText);
            // The preview is read-only and disabled, so it changes only through the table listener
            // below.
            format.setEditable(false);
            format.setEnabled(false);
            Ui.setPreferredWidth(format, 300);

            // Any model change, whether edit, insert, remove or move, rebuilds the whole preview
            // text.
            table.getModel().addTableModelListener(new TableModelListener()
            {
                @Override
                public void tableChanged(TableModelEvent e)
                {
                    format.setText(buildFormatText());
                }
            });
        }

        /**
         * Commits all changes which have been made to the default values for the fields in the identity header.
         */
        @Override
        public void commit()
        {
            // Builds one IdentityRow per table row in table order, including blank rows, replaces
            // the singleton's rows with them, then saves to the plugin's file in the application
            // settings folder.
            IdentityTableModel model = (IdentityTableModel) table.getModel();
            ComponentReportedIdentity identity =
                ComponentReportedIdentity.getInstance();

            ArrayList<ComponentReportedIdentity.IdentityRow> rows =
                new ArrayList<ComponentReportedIdentity.IdentityRow>();
            for (int i = 0, length = model.getRowCount(); i < length; i++)
            {
                ComponentReportedIdentity.IdentityRow row = new ComponentReportedIdentity.IdentityRow(
                    (PropertyReference) model.getValueAt(i, 0), (String) model.getValueAt(i, 1));
                rows.add(row);
            }
            identity.setRows(rows);
            File settingsFile =
                new File(Application.getSettingsFolder(),
                    PresentationPlugin.getSettingsFileName());
            identity.save(settingsFile);
        }

        /**
         * Reset and cancel do nothing, so uncommitted edits remain in the table model.
         */
        @Override
        public void reset()
        {
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Swing does not pass setEnabled on to child components, so the table is switched
            // explicitly as well as the panel.
            table.setEnabled(enabled);
            super.setEnabled(enabled);
        }

        public String buildFormatText()
        {
            // Appends each row's property text and then its delimiter, skipping null cells; rows
            // (Name, " - ") and (Id, null) give "Name - Id", with the reference texts coming from
            // their toString.
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < table.getModel().getRowCount(); i++)
            {
                PropertyReference propertyRef =
                    (PropertyReference) table.getValueAt(i, 0);

                if (propertyRef != null)
                {
                    sb.append(propertyRef.toString());
                }

                String columnString = (String) table.getValueAt(i, 1);

                if (columnString != null)
                {
                    sb.append(columnString);
                }
            }
            return (sb.toString());
        }
    }
}
