/*
 * Builds an OK/Cancel dialog where the user picks one of a fixed list of ITO column kinds and
 * edits that kind's settings. The constructor creates one prototype column per kind and swaps in
 * the column being edited when its kind matches. It then builds one settings panel per prototype,
 * so columns, panels and radio buttons all line up by the same index. Radio buttons on the left
 * switch a CardLayout of the panels, and selectedColumnType records which index is active. OK runs
 * the active panel's validateInput, and getEditedColumn then writes that panel's controls into its
 * column and returns it. Every panel reads the shared ItoSettings to decide whether grouping and
 * operators can be set and which columns may be referred to.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.geometry.profile.ParametricProfileTypes;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertyNameAndFormat;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.core.javascript.ui.JavaScriptPane;
import com.renlerex.saf.core.ui.ColumnClassList;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.ui.QuantityTypes;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ClassificationColumn;
import com.renlerex.saf.plugins.itoplugin.data.ComponentTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.CountColumn;
import com.renlerex.saf.plugins.itoplugin.data.CustomColorColumn;
import com.renlerex.saf.plugins.itoplugin.data.IdentificationTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumnValueOperator;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.data.MaterialColumn;
import com.renlerex.saf.plugins.itoplugin.data.ProfileColumn;
import com.renlerex.saf.plugins.itoplugin.data.PropertyColumn;
import com.renlerex.saf.plugins.itoplugin.data.PropertySetColumn;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog used for adding and editing ITO columns.
 *
 */
@ExtensionInterface
final class ItoColumnDialog
    extends OkCancelDialog
    implements ActionListener
{
    /**
     * Abstract JPanel class for ITO column - related panels. To introduce specific properties on
     * {@link ItoColumn} - derived class, define a private inner class for {@link ColumnSettingsPanel}
     * and define its specific behavior.
     */
    private abstract class ColumnSettingsPanel
        extends JPanel
        implements ItemListener,
                   ChangeListener
    {
        private static final long serialVersionUID = 1L;
        /**
         * The column this panel edits. apply writes into it and getEditedColumn returns it, so
         * when an existing column was passed in, the edit happens on that same object.
         */
        protected final ItoColumn column;

        private JTextField nameField;
        protected final JCheckBox groupingCheckBox;
        protected final JComboBox operatorComboBox;
        private final JComboBox sortingComboBox;
        private final JCheckBox editableCheckBox;
        private final JComboBox referredColumnComboBox;

        private final JLabel nameLabel;
        private final JLabel groupingLabel;
        protected final JLabel operatorLabel;
        private final JLabel sortingLabel;
        private final JLabel editableLabel;
        private final JLabel referredLabel;
        /**
         * Shared layout constraints: left is the label column (x 0) and right is the editor column
         * (x 1). addRow changes and advances both, so rows appear in the order the add calls are
         * made.
         */
        private final GridBagConstraints left;
        private final GridBagConstraints right;

        /**
         * Reads the outer dialog's settings field, so the dialog must assign settings before
         * building any panel. Controls are loaded from the column here; the subclass decides which
         * of them get placed, through the add*Row methods.
         */
        private ColumnSettingsPanel(ItoColumn intoColumn)
        {
            column = intoColumn;
            final ItoPlugin itoPlugin = ItoPlugin.getInstance();

            nameField = new JTextField(column.getName());
            groupingCheckBox = new JCheckBox("", column.isUsedInGrouping());
            String tooltip = itoPlugin.getString("ItoColumnDialog.Grouping.Tooltip");
            groupingCheckBox.setToolTipText(tooltip);
            groupingCheckBox.addItemListener(this);
            editableCheckBox = new JCheckBox("", column.isEditable());
            // Grouping and operator controls can only be used when the settings have grouping
            // turned on; otherwise they stay disabled, whatever the column holds.
            groupingCheckBox.setEnabled(settings.isUseGrouping());
            groupingCheckBox.setFocusable(false);

            operatorComboBox = new JComboBox(ItoColumnValueOperator.values());
            operatorComboBox.setFocusable(false);
            operatorComboBox.setEnabled(settings.isUseGrouping());
            // With no stored operator, the box keeps its default selection. For a JComboBox built
            // from a non-empty array, that is the first enum constant, and apply will store it.
            if (column.getOperator() != null)
            {
                operatorComboBox.setSelectedItem(column.getOperator());
            }

            // The items are resource keys, not display text. The renderer below turns them into
            // localized text, and apply checks the selection against the ascending key to set the
            // sort direction.
            sortingComboBox = new JComboBox(new String[] {"ItoColumnDialog.SortAscending",
                                                          "ItoColumnDialog.SortDescending"});
            sortingComboBox.setSelectedItem(column.isAscending()
                                                ? "ItoColumnDialog.SortAscending"
                                                : "ItoColumnDialog.SortDescending");
            sortingComboBox.setFocusable(false);
            sortingComboBox.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    // Each value in this list is one of the two sorting resource keys, looked up
                    // in the plugin's strings for display.
                    final String name = ItoPlugin.getInstance().getString(value.toString());
                    return super.getListCellRendererComponent(list,
                                                              name,
                                                              index,
                                                              isSelected,
                                                              cellHasFocus);
                }
            });

            // A copy of the configured columns. It is used both to offer columns that can be
            // referred to and to check that the current referred column still exists.
            List<ItoColumn> settingsColumns = new ArrayList<>(settings.getColumns());
            Vector<ItoColumn> referredColumns = new Vector<>();
            for (ItoColumn col : settingsColumns)
            {
                // A column is offered as a reference target only when it is not this column and
                // refers to nothing itself, so references never chain. A custom color column may
                // refer to any such column. Other kinds may refer only to relation columns, SYSTEM
                // identification columns or identification columns of LOCATION type.
                if (col != column
                    && col.getReferredColumn() == null
                    && (column instanceof CustomColorColumn
                        || col instanceof RelationColumn
                        || (col instanceof IdentificationTypeColumn
                            && ((IdentificationTypeColumn) col).getIdentificationType()
                               == IdentificationType.SYSTEM)
                        || (col instanceof IdentificationTypeColumn
                            && ((IdentificationTypeColumn) col).getColumnType()
                               == IdentificationTypeColumn.ColumnType.LOCATION)))
                {
                    referredColumns.add(col);
                }
            }

            // Add null ItoColumn to allow the list to be empty default selection.
            referredColumns.add(null);
            referredColumnComboBox = new JComboBox(referredColumns);
            referredColumnComboBox.setFocusable(false);
            ItoColumn referredColumn = column.getReferredColumn();
            // If the stored referred column is no longer among the settings' columns, the
            // selection falls back to the null entry. apply will then clear the reference.
            if (settingsColumns.contains(referredColumn))
            {
                referredColumnComboBox.setSelectedItem(referredColumn);
            }
            else
            {
                referredColumnComboBox.setSelectedItem(null);
            }
            referredColumnComboBox.addItemListener(this);
            // The list always holds the null entry, so a size above one means at least one real
            // column can be referred to. Otherwise the combo and its label are disabled.
            referredColumnComboBox.setEnabled(referredColumns.size() > 1);

            nameLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Name"));
            operatorLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Function"));
            groupingLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Grouping"));
            groupingLabel.setToolTipText(itoPlugin.getString("ItoColumnDialog.Grouping.Tooltip"));
            sortingLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Sorting"));
            editableLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Editable"));
            referredLabel = new JLabel(itoPlugin.getString("ItoColumnDialog.Referred"));
            referredLabel.setEnabled(referredColumns.size() > 1);
            @SuppressWarnings("unused")
            JLabel editableLabel =
                new JLabel(itoPlugin.getString("ItoColumnDialog.Editable"));

            setLayout(new GridBagLayout());
            left = new GridBagConstraints();
            left.anchor = GridBagConstraints.NORTHWEST;
            left.fill = GridBagConstraints.HORIZONTAL;
            left.gridx = 0;
            left.gridy = 0;
            // Left cells get a 10 pixel left inset and no horizontal weight. Right cells take all
            // extra width and get a 10 pixel right inset.
            left.insets = new Insets(5, 10, 5, 0);
            right = new GridBagConstraints();
            right.anchor = GridBagConstraints.NORTHWEST;
            right.fill = GridBagConstraints.HORIZONTAL;
            right.gridx = 1;
            right.gridy = 0;
            right.weightx = 1.0;
            right.insets = new Insets(5, 5, 5, 10);
            // Sets the first operator enablement from the grouping checkbox. Subclasses that
            // override updateGroupingState are reached here before their own fields are assigned.
            updateGroupingState();
        }

        /**
         * Validates input specific to concrete ColumnSettingsPanel class definition.
         * If input is not valid an error message is displayed.
         *
         * @return true if input is valid, false otherwise
         */
        boolean validateInput()
        {
            // The check every panel shares. An empty name shows an error dialog, puts focus back
            // on the name field and returns false, so okPressed keeps the dialog open.
            if (nameField.getText() == null || nameField.getText().isEmpty())
            {
                ItoPlugin itoPlugin = ItoPlugin.getInstance();
                JOptionPane.showMessageDialog(ColumnSettingsPanel.this,
                                              itoPlugin.getString("ItoColumnDialog.EmptyName.Msg"),
                                              itoPlugin.getString("ItoColumnDialog.EmptyName.Title"),
                                              JOptionPane.ERROR_MESSAGE);
                nameField.requestFocus();
                return false;
            }
            return true;
        }

        /**
         * Text for the description panel, looked up by the concrete panel's simple class name. For
         * example, CountColumnPanel reads ItoColumnDialog.CountColumnPanel.SHORT_DESCRIPTION.
         */
        private String getShortDescription()
        {
            return ItoPlugin.getInstance().getString("ItoColumnDialog."
                                                     + getClass().getSimpleName()
                                                     + ".SHORT_DESCRIPTION");
        }

        /**
         * Serves as both the radio button label and the CardLayout key for this panel. It is read
         * from ItoColumnDialog.<simple class name>.NAME.
         */
        private String getDisplayName()
        {
            return ItoPlugin.getInstance().getString("ItoColumnDialog."
                                                     + getClass().getSimpleName()
                                                     + ".NAME");
        }

        /**
         * Appends one row and moves both constraint objects down one grid row. A JScrollPane
         * editor spans both grid columns from x 0 with a 10 pixel left inset; any other editor
         * sits in column 1. Because left and right are shared, each call resets fill, gridwidth,
         * gridx and the left inset, so one row's settings do not leak into the next.
         */
        protected void addRow(JLabel label,
                              JComponent component,
                              boolean expandHeight)
        {
            if (component instanceof JScrollPane)
            {
                right.fill = GridBagConstraints.BOTH;
                right.gridwidth = 2;
                right.insets.left = 10;
                right.gridx = 0;
            }
            else
            {
                right.fill = GridBagConstraints.HORIZONTAL;
                right.gridwidth = 1;
                right.gridx = 1;
                right.insets.left = 5;
            }

            // A true expandHeight gives the row all spare vertical space. Panels pass true for
            // their last row, which keeps the earlier rows packed at the top.
            if (expandHeight)
            {
                left.weighty = right.weighty = 1.0;
            }
            else
            {
                left.weighty = right.weighty = 0.0;
            }

            // A null label leaves the left cell empty and a null component leaves the right cell
            // empty, but the row index still advances. The script panel's heading row relies on
            // this.
            if (label != null)
            {
                add(label, left);
            }
            if (component != null)
            {
                Ui.setPreferredWidth(component, 300);
                add(component, right);
            }

            left.gridy++;
            right.gridy++;
        }

        /**
         * Rewrites the name field with a suggested name and adds the referred column's name in
         * parentheses. For example, "Storey" with referred column "System" becomes "Storey
         * (System)". Any text the user typed is overwritten.
         */
        protected void setNameText(String name)
        {
            ItoColumn referredColumn = (ItoColumn) referredColumnComboBox.getSelectedItem();
            if (referredColumn != null)
            {
                name += " (" + referredColumn.getName() + ")";
            }
            nameField.setText(name);
        }

        protected void addNameRow()
        {
            addRow(nameLabel, nameField, false);
        }

        protected void addReferredRow(boolean expandHeight)
        {
            addRow(referredLabel, referredColumnComboBox, expandHeight);
        }

        protected void addGroupingRow(boolean expandHeight)
        {
            addRow(groupingLabel, groupingCheckBox, expandHeight);
        }

        protected void addOperatorRow(boolean expandHeight)
        {
            addRow(operatorLabel, operatorComboBox, expandHeight);
        }

        protected void addSortingRow(boolean expandHeight)
        {
            addRow(sortingLabel, sortingComboBox, expandHeight);
        }

        protected void addEditableRow(boolean expandHeight)
        {
            addRow(editableLabel, editableCheckBox, expandHeight);
        }

        /**
         * Change events do nothing here. ClassificationColumnPanel overrides this to follow the
         * grouping checkbox.
         */
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // NOOP
        }

        /**
         * Fires for the grouping checkbox and the referred-column combo registered in the
         * constructor, and for any editors that subclasses register. Subclass overrides call this
         * first and then refresh the suggested name.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            updateGroupingState();
        }

        /**
         * When grouping is on, a column used as a grouping key gets no value operator, so the
         * operator controls are enabled only while its grouping checkbox is clear. When grouping
         * is off, nothing changes and the controls stay disabled from construction.
         */
        protected void updateGroupingState()
        {
            if (settings.isUseGrouping())
            {
                boolean enabled = !groupingCheckBox.isSelected();
                operatorLabel.setEnabled(enabled);
                operatorComboBox.setEnabled(enabled);
            }
        }

        /**
         * Copies every shared control into the column, including controls whose rows the subclass
         * never added. Those controls still hold the values loaded in the constructor. Subclass
         * overrides call this first and then store their own editors.
         */
        protected void apply()
        {
            column.setName(nameField.getText());
            column.setGrouping(groupingCheckBox.isSelected());
            column.setEditable(editableCheckBox.isSelected());
            column.setOperator((ItoColumnValueOperator) operatorComboBox.getSelectedItem());
            column.setAscending("ItoColumnDialog.SortAscending" == sortingComboBox.getSelectedItem());
            // Selecting the null entry clears the reference.
            column.setReferredColumn((ItoColumn) referredColumnComboBox.getSelectedItem());
        }
    }

    /**
     * Component type column: name, sorting and grouping. Grouping is the last row and takes the
     * spare height.
     */
    private final class ComponentTypeColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private ComponentTypeColumnPanel(ComponentTypeColumn column)
        {
            super(column);
            addNameRow();
            addSortingRow(false);
            addGroupingRow(true);
        }
    }

    /**
     * Count column: only name and sorting, with no grouping, operator or referred row.
     */
    private final class CountColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private CountColumnPanel(CountColumn column)
        {
            super(column);
            addNameRow();
            addSortingRow(true);
        }
    }

    /**
     * Identification column: picks one of the identification types and may be tied to another
     * column through the referred row.
     */
    private final class IdentificationColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox identificationEditor =
            new JComboBox(IdentificationType.getIdentificationValues());

        private IdentificationColumnPanel(IdentificationTypeColumn column)
        {
            super(column);

            // The selection is set before the listener is added, so building the panel does not
            // overwrite the stored name.
            identificationEditor.setSelectedItem(column.getIdentificationType());
            identificationEditor.addItemListener(this);
            identificationEditor.setFocusable(false);

            String label = ItoPlugin.getInstance().getString("ItoColumnDialog.Identification");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   identificationEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            IdentificationType type = (IdentificationType) identificationEditor.getSelectedItem();
            ((IdentificationTypeColumn) column).setIdentificationType(type);
        }

        /**
         * Any item event on this panel, including toggling grouping or changing the referred
         * column, resets the name. The new name is the selected type's text plus any referred
         * column.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            setNameText(identificationEditor.getSelectedItem().toString());
        }
    }

    /**
     * Location column: like the identification panel but offering location types. It adds the
     * operator row as the last row, which takes the spare height.
     */
    private final class LocationColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox locationEditor =
            new JComboBox(IdentificationType.getLocationValues());

        private LocationColumnPanel(IdentificationTypeColumn column)
        {
            super(column);

            locationEditor.setSelectedItem(column.getIdentificationType());
            locationEditor.addItemListener(this);
            locationEditor.setFocusable(false);

            String label = ItoPlugin.getInstance().getString("ItoColumnDialog.Location");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   locationEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            IdentificationType type = (IdentificationType) locationEditor.getSelectedItem();
            ((IdentificationTypeColumn) column).setIdentificationType(type);
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            setNameText(locationEditor.getSelectedItem().toString());
        }
    }

    /**
     * Space boundary area column: picks an area identification type and also shows the operator
     * row.
     */
    private final class SpaceBoundaryAreasColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox spaceBoundaryAreaEditor =
            new JComboBox(IdentificationType.getSpaceBoundaryAreaValues());

        private SpaceBoundaryAreasColumnPanel(IdentificationTypeColumn column)
        {
            super(column);

            spaceBoundaryAreaEditor.setSelectedItem(column.getIdentificationType());
            spaceBoundaryAreaEditor.addItemListener(this);
            spaceBoundaryAreaEditor.setFocusable(false);

            String label = ItoPlugin.getInstance().getString("ItoColumnDialog.Area");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   spaceBoundaryAreaEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            IdentificationType type =
                (IdentificationType) spaceBoundaryAreaEditor.getSelectedItem();
            ((IdentificationTypeColumn) column).setIdentificationType(type);
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            setNameText(spaceBoundaryAreaEditor.getSelectedItem().toString());
        }
    }

    /**
     * Quantity column: edits a PropertyColumn's field name. The choices are the QuantityTypes
     * strings, rendered through their localized names.
     */
    private final class QuantityColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox quantityEditor =
            new JComboBox(QuantityTypes.getValues());

        private QuantityColumnPanel(PropertyColumn column)
        {
            super(column);

            quantityEditor.setSelectedItem(column.getFieldName());
            quantityEditor.addItemListener(this);
            quantityEditor.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    // Only string items are localized; any other value is rendered as it is.
                    if (value instanceof String)
                    {
                        value = QuantityTypes.getLocalizedName((String) value);
                    }
                    return super.getListCellRendererComponent(list,
                                                              value,
                                                              index,
                                                              isSelected,
                                                              cellHasFocus);
                }
            });

            String label = ItoPlugin.getInstance().getString("ItoColumnDialog.Quantity");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   quantityEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            String fieldName = (String) quantityEditor.getSelectedItem();
            ((PropertyColumn) column).setFieldName(fieldName);
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            // The suggested name uses the localized quantity name, so it matches what the list
            // shows.
            setNameText(QuantityTypes.getLocalizedName((String) quantityEditor.getSelectedItem()));
        }
    }

    /**
     * Material column: picks a material layer name, or * for total thickness. The combo is
     * editable, so layer names that are not in the model can be typed in.
     */
    private final class MaterialColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox layerNameEditor;
        /**
         * Localized text used in the suggested name when the selection is * or null.
         */
        private final String allLayers =
            ItoPlugin.getInstance().getString("ItoColumnDialog.TotalThickness");

        private MaterialColumnPanel(MaterialColumn column)
        {
            super(column);

            layerNameEditor = new JComboBox(collectMaterialNames());
            layerNameEditor.setEditable(true);
            layerNameEditor.setSelectedItem(column.getLayerName());
            layerNameEditor.addItemListener(this);

            String layerNameLabel = ItoPlugin.getInstance().getString("ItoColumnDialog.MaterialThickness");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(layerNameLabel), layerNameEditor, false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            String layerName = (String) layerNameEditor.getSelectedItem();
            ((MaterialColumn) column).setLayerName(layerName);
        }

        /**
         * A null selection or * becomes the total-thickness text, and an empty typed string leaves
         * the name untouched. For example, picking Concrete suggests "Concrete", and picking *
         * suggests the total-thickness text.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            String layerName = (String) layerNameEditor.getSelectedItem();
            if (layerName == null || "*".equals(layerName))
            {
                layerName = allLayers;
            }
            if (layerName.length() > 0)
            {
                setNameText(layerName);
            }
        }

        /**
         * Gathers distinct material names from all SElement entities of the current model,
         * skipping elements with no materials and materials with no name. With no model, only * is
         * offered. The set removes duplicates and the sorted result puts * ahead of names starting
         * with a letter or digit.
         */
        private Vector<String> collectMaterialNames()
        {
            HashSet<String> nameSet = new HashSet<>();
            Model model = ProductModelFactory.getInstance().getModel();
            if (model != null)
            {
                @SuppressWarnings("unchecked")
                Enumeration<SElement> entities =
                    model.getEntities(SElement.class);
                while (entities.hasMoreElements())
                {
                    // Collect all material names from elements' material associations
                    SElement element = entities.nextElement();
                    List<SMaterial> materials = element.material.getValue();
                    if (materials == null || materials.isEmpty())
                    {
                        continue;
                    }
                    for (SMaterial material : materials)
                    {
                        String name = material.name.getStringValue();
                        if (name != null)
                        {
                            nameSet.add(name);
                        }
                    }
                }
            }

            // Always add the * for indicating total thickness.
            nameSet.add("*");

            Vector<String> nameVector = new Vector<>(nameSet);
            Collections.sort(nameVector);
            return nameVector;
        }
    }

    /**
     * Profile column: picks a profile property, either one of three fixed keys or a parametric
     * profile parameter.
     */
    private final class ProfileColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox<String> propertyNameEditor;

        private ProfileColumnPanel(ProfileColumn column)
        {
            super(column);

            // Parameters are ordered by their localized names. The three fixed keys are then
            // inserted at indexes 0, 1 and 2, so they head the list.
            Map<String, String> parameterNamesMap = ParametricProfileTypes.getLocalizedParameterNamesMap();
            Vector<String> parameterNames = new Vector<>(parameterNamesMap.keySet());
            Collections.sort(parameterNames, (o1, o2) -> parameterNamesMap.get(o1).compareTo(parameterNamesMap.get(o2)));
            parameterNames.add(0, "PROFILE_TYPE");
            parameterNames.add(1, "PROFILE_NAME");
            parameterNames.add(2, "PARAMETRIC_PROFILE_TYPE");
            propertyNameEditor = new JComboBox<>(parameterNames);
            propertyNameEditor.setSelectedItem(column.getProperty());
            propertyNameEditor.addItemListener(this);
            propertyNameEditor.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    if (value instanceof String)
                    {
                        value = getLocalizedParameterName((String) value);
                    }

                    return super.getListCellRendererComponent(list,
                                                              value,
                                                              index,
                                                              isSelected,
                                                              cellHasFocus);
                }
            });

            String label = Application.getResources().getString("ItoColumnDialog.PropertyName");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label), propertyNameEditor, false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
        }

        /**
         * Looks the key up in the parametric profile map first. If the map lacks the key, it falls
         * back to the plugin string ItoColumnDialog.ProfileColumn.<key>.
         */
        private String getLocalizedParameterName(String parameter)
        {
            String localizedParameterName =
                ParametricProfileTypes.getLocalizedParameterNamesMap().get(parameter);
            if (localizedParameterName == null)
            {
                localizedParameterName =
                    ItoPlugin.getInstance().getString("ItoColumnDialog.ProfileColumn." + parameter);
            }

            return localizedParameterName;
        }

        @Override
        protected void apply()
        {
            super.apply();
            String propertyName = (String) propertyNameEditor.getSelectedItem();
            ((ProfileColumn) column).setProperty(propertyName);
        }

        /**
         * A non-string or empty selection leaves the name unchanged, and so does a key with no
         * localized text.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            Object item = propertyNameEditor.getSelectedItem();
            if (item instanceof String)
            {
                String parameter = item.toString();
                if (parameter.length() > 0)
                {
                    String localizedParameterName = getLocalizedParameterName(parameter);
                    if (localizedParameterName != null)
                    {
                        setNameText(localizedParameterName);
                    }
                }
            }
        }
    }

    /**
     * Classification column: picks a classification and, for multi-name classifications, whether
     * all values go into one row.
     */
    private final class ClassificationColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox classificationEditor;
        private final JCheckBox valuesToOneRowCheckbox;
        private final JLabel valuesToOneRowLabel = new JLabel(ItoPlugin.getInstance().getString("ItoColumnDialog.ValuesToOneRow.NAME"));

        private ClassificationColumnPanel(ClassificationColumn column)
        {
            super(column);

            Vector<Classification> classifications =
                new Vector<>(ClassificationPlugin.getInstance().getClassifications());
            Collections.sort(classifications, Classification.COMPARATOR);
            classificationEditor = new JComboBox(classifications);

            // When the plugin does not know the stored classification name, the raw name string is
            // added as an extra item. It then stays selected, and apply writes it back unchanged.
            Object item =
                ClassificationPlugin.getInstance().getClassification(column.getClassification());
            if (item == null)
            {
                item = column.getClassification();
                classificationEditor.addItem(item);
            }
            classificationEditor.setSelectedItem(item);
            classificationEditor.addItemListener(this);
            classificationEditor.setFocusable(false);

            ItoPlugin itoPlugin = ItoPlugin.getInstance();
            String tooltip = itoPlugin.getString("ItoColumnDialog.ValuesToOneRow.SHORT_DESCRIPTION");
            valuesToOneRowCheckbox = new JCheckBox("", column.isValuesToOneRow());
            valuesToOneRowCheckbox.setToolTipText(tooltip);
            valuesToOneRowLabel.setToolTipText(tooltip);

            String label = itoPlugin.getString("ItoColumnDialog.Classification");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   classificationEditor,
                   false);
            addSortingRow(false);
            addEditableRow(false);
            addGroupingRow(false);
            addRow(valuesToOneRowLabel,
                    valuesToOneRowCheckbox,
                    false);

            // Add an empty row to keep the rows above in the top
            addRow(new JLabel(), new JPanel(), true);

            // The one-row option is shown only for multi-name classifications and enabled only
            // while the column is used in grouping. The change listener added next keeps it
            // enabled or disabled in step with the grouping checkbox.
            updateValuesToOneRowVisibility();
            setValuesToOneRowEnabled(column.isUsedInGrouping());
            groupingCheckBox.addChangeListener(this);
        }

        /**
         * A Classification is stored by its name, a plain string fallback is stored as it is, and
         * null stays null.
         */
        @Override
        protected void apply()
        {
            super.apply();
            Object item = classificationEditor.getSelectedItem();
            if (item instanceof Classification)
            {
                item = ((Classification) item).getName();
            }
            ClassificationColumn classificationColumn = (ClassificationColumn) column;
            classificationColumn.setClassification(item != null ? item.toString() : null);
            classificationColumn.setValuesToOneRow(valuesToOneRowCheckbox.isSelected());
        }

        /**
         * Only a real Classification selection renames the column and refreshes the one-row
         * option's visibility. The string fallback item does neither.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            Object item = classificationEditor.getSelectedItem();
            if (item instanceof Classification)
            {
                updateValuesToOneRowVisibility();
                setNameText(((Classification) item).toString());
            }
        }

        private void updateValuesToOneRowVisibility()
        {
            Object item = classificationEditor.getSelectedItem();
            boolean isMultiName = item instanceof Classification && ((Classification) item).isMultiName();
            valuesToOneRowLabel.setVisible(isMultiName);
            valuesToOneRowCheckbox.setVisible(isMultiName);
        }

        /**
         * Listens to the grouping checkbox, so checking or clearing it enables or disables the
         * one-row option at once.
         */
        @Override
        public void stateChanged(ChangeEvent e)
        {
            super.stateChanged(e);
            if (classificationEditor != null)
            {
                setValuesToOneRowEnabled(groupingCheckBox.isSelected());
            }
        }

        private void setValuesToOneRowEnabled(boolean enabled)
        {
            valuesToOneRowLabel.setEnabled(enabled);
            valuesToOneRowCheckbox.setEnabled(enabled);
        }
    }

    /**
     * Property set column: picks a property set name and a property, plus a format class that
     * decides whether value operators apply.
     */
    private final class PropertySetColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Maps each property set name to the property names and formats found under that name
         * across all model entities. collectPropertyNames fills it once, before the combos are
         * built.
         */
        private final HashMap<String, TreeSet<PropertyNameAndFormat>> propertyNamesMap =
            new HashMap<>(101);
        private final JComboBox<String> psetNameEditor;
        private final JComboBox<PropertyNameAndFormat> propertyNameEditor;
        private final ColumnClassList columnClassEditor;

        private PropertySetColumnPanel(PropertySetColumn column)
        {
            super(column);

            collectPropertyNames();

            Set<String> propertySetNameSet = propertyNamesMap.keySet();
            String[] propertySetNames =
                propertySetNameSet.toArray(new String[propertySetNameSet.size()]);
            Arrays.sort(propertySetNames);
            // The first items come from the alphabetically first property set. loadPropertyNames,
            // called just below, replaces them with the column's own set.
            TreeSet<PropertyNameAndFormat> propertyNames =
                propertySetNames.length > 0
                    ? propertyNamesMap.get(propertySetNames[0])
                    : new TreeSet<PropertyNameAndFormat>();

            psetNameEditor = new JComboBox<>(propertySetNames);
            psetNameEditor.setEditable(true);
            // Both combos are editable, so a name that is not found in the model is kept as typed
            // text.
            psetNameEditor.setSelectedItem(column.getPropertySetName());
            psetNameEditor.addItemListener(this);

            propertyNameEditor =
                new JComboBox<>(propertyNames.toArray(
                    new PropertyNameAndFormat[propertyNames.size()]));
            propertyNameEditor.setEditable(true);
            loadPropertyNames(column.getPropertySetName());
            // The stored property is selected as a PropertyNameAndFormat built from the column's
            // name and class, even when that pair is not in the list.
            PropertyNameAndFormat propertyNameAndFormat =
                new PropertyNameAndFormat(column.getPropertyName(), column.getColumnClass());
            propertyNameEditor.setSelectedItem(propertyNameAndFormat);
            propertyNameEditor.addItemListener(this);

            // Changing the format re-checks whether operators apply, because string and boolean
            // formats take none.
            columnClassEditor = new ColumnClassList(column.getColumnClass(), true, true);
            columnClassEditor.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    updateGroupingState();
                }
            });

            String psetNameLabel = Application.getResources().getString("ItoColumnDialog.PropertySetName");
            String propertyNameLabel = Application.getResources().getString("ItoColumnDialog.PropertyName");
            String formatLabel = Application.getResources().getString("ItoColumnDialog.Format");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(psetNameLabel), psetNameEditor, false);
            addRow(new JLabel(propertyNameLabel), propertyNameEditor, false);
            addRow(new JLabel(formatLabel), columnClassEditor, false);
            addSortingRow(false);
            addGroupingRow(false);
            addOperatorRow(true);
            // Called again now that columnClassEditor exists. The call from the superclass
            // constructor ran while it was still null and ignored the format.
            updateGroupingState();
        }

        /**
         * Null names are stored as empty strings. The format comes from the format list, which
         * toPropertyNameAndFormat keeps in step with the selected property.
         */
        @Override
        protected void apply()
        {
            super.apply();
            String propertySetName = (String) psetNameEditor.getSelectedItem();
            PropertyNameAndFormat propertyNameAndFormat =
                (PropertyNameAndFormat) propertyNameEditor.getSelectedItem();
            String propertyName = propertyNameAndFormat != null
                ? propertyNameAndFormat.getName() : null;
            PropertySetColumn propertySetColumn = (PropertySetColumn) column;
            propertySetColumn.setPropertySetName(propertySetName != null ? propertySetName : "");
            propertySetColumn.setPropertyName(propertyName != null ? propertyName : "");
            propertySetColumn.setColumnClass((Class<?>) columnClassEditor.getSelectedItem());
        }

        /**
         * Changing the property set reloads the property list and selects its first entry. The
         * suggested name is the set name, a dot, and the selected property's text, or just the set
         * name when no property is selected.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            String propertySetName =
                psetNameEditor.getSelectedItem() == null
                    ? ""
                    : (String) psetNameEditor.getSelectedItem();
            if (e.getSource() == psetNameEditor)
            {
                loadPropertyNames(propertySetName);
                if (propertyNameEditor.getItemCount() > 0)
                {
                    propertyNameEditor.setSelectedIndex(0);
                }
            }
            PropertyNameAndFormat propertyNameAndFormat =
                toPropertyNameAndFormat(propertyNameEditor.getSelectedItem());
            setNameText(propertyNameAndFormat == null
                            ? propertySetName
                            : propertySetName + "." + propertyNameAndFormat);
        }

        /**
         * Normalizes the property combo's selection; null returns null. A listed
         * PropertyNameAndFormat also sets the format list to its format. Typed text becomes a new
         * PropertyNameAndFormat with the current format, or String when none is chosen, and is put
         * back as the selection.
         */
        private PropertyNameAndFormat toPropertyNameAndFormat(Object selectedItem)
        {
            if (selectedItem == null)
            {
                return null;
            }
            if (selectedItem instanceof PropertyNameAndFormat)
            {
                PropertyNameAndFormat nameAndFormat = (PropertyNameAndFormat) selectedItem;
                columnClassEditor.setSelectedItem(nameAndFormat.getFormat());
                return nameAndFormat;
            }
            String propertyName = (String) selectedItem;
            Class<?> format = null;
            if (columnClassEditor.getSelectedItem() == null)
            {
                format = String.class;
                columnClassEditor.setSelectedItem(String.class);
            }
            else
            {
                format = (Class<?>) columnClassEditor.getSelectedItem();
            }
            PropertyNameAndFormat newSelectedPropertyNameAndFormat =
                new PropertyNameAndFormat(propertyName, format);
            propertyNameEditor.setSelectedItem(newSelectedPropertyNameAndFormat);
            return newSelectedPropertyNameAndFormat;
        }

        /**
         * Extends the base rule: when grouping is on, operators are enabled only if the column is
         * not a grouping key and its format is neither String nor Boolean. The null check covers
         * the call from the superclass constructor, which runs before the format list exists.
         */
        @Override
        public void updateGroupingState()
        {
            if (settings.isUseGrouping())
            {
                boolean enabled =
                    !groupingCheckBox.isSelected();

                if (columnClassEditor != null)
                {
                    // Value operators apply only to column classes other than string or boolean.
                    Class<?> columnClass = (Class<?>) columnClassEditor.getSelectedItem();
                    enabled &= columnClass != String.class && columnClass != Boolean.class;
                }

                operatorLabel.setEnabled(enabled);
                operatorComboBox.setEnabled(enabled);
            }
        }

        /**
         * Replaces the property combo's items with the names stored for the given set. An unknown
         * set name leaves the list empty.
         */
        private void loadPropertyNames(String propertySetName)
        {
            TreeSet<PropertyNameAndFormat> propertyNames =
                propertyNamesMap.get(propertySetName);
            propertyNameEditor.removeAllItems();
            if (propertyNames != null && !propertyNames.isEmpty())
            {
                for (PropertyNameAndFormat propertyName : propertyNames)
                {
                    propertyNameEditor.addItem(propertyName);
                }
            }
        }

        /**
         * Walks every SEntity in the current model and merges the property names of each property
         * set, except SMC_CLASSIFICATION, into one set per property set name. Without a model, the
         * map and the set name list stay empty.
         */
        private void collectPropertyNames()
        {
            Model model = ProductModelFactory.getInstance().getModel();
            if (model != null)
            {
                // Collect the property names of all property sets except the classification one,
                // merged by property set name
                Enumeration<?> entities = model.getEntities(SEntity.class);
                while (entities.hasMoreElements())
                {
                    Entity entity = (Entity) entities.nextElement();
                    Iterator<?> properties = entity.getExtensionProperties();
                    while (properties.hasNext())
                    {
                        Property property = (Property) properties.next();
                        if (property instanceof PropertySet)
                        {
                            PropertySet pset = (PropertySet) property;
                            String classificationPlugin = "SMC_CLASSIFICATION";
                            String psetName = pset.getName();
                            if (!classificationPlugin.equals(psetName))
                            {
                                TreeSet<PropertyNameAndFormat> names =
                                    PropertyNameAndFormat.createPropertyNameAndFormats(pset);
                                TreeSet<PropertyNameAndFormat> namesForName =
                                    propertyNamesMap.get(psetName);
                                // Sets with the same name on different entities are merged, so the
                                // list offers the union of their properties.
                                if (namesForName != null)
                                {
                                    namesForName.addAll(names);
                                }
                                else
                                {
                                    propertyNamesMap.put(psetName, names);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Relation column: picks a relation, the related class and a direction.
     */
    private final class RelationColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox<RelationReference> relationEditor;
        private final JComboBox relatedEditor;
        private final JComboBox directionEditor;
        private final String automatic =
            ItoPlugin.getInstance().getString("ItoColumnDialog.Automatic");
        private final String forward =
            ItoPlugin.getInstance().getString("ItoColumnDialog.Forward");
        private final String backward =
            ItoPlugin.getInstance().getString("ItoColumnDialog.Backward");
        private final Icon forwardIcon =
            Icons.getIcon("/icons/toolbar/relation_forward_16x16.png");
        private final Icon backwardIcon =
            Icons.getIcon("/icons/toolbar/relation_backward_16x16.png");

        private RelationColumnPanel(RelationColumn column)
        {
            super(column);

            relationEditor = new JComboBox<>(RelationReference.getRelationReferences());
            relationEditor.setSelectedItem(column.getRelationReference());
            relationEditor.addItemListener(this);
            relationEditor.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    // Any Class value is shown by its localized class name; other items keep their
                    // default text.
                    if (value instanceof Class<?>)
                    {
                        value = SEntity.getLocalizedClassName((Class<?>) value);
                    }
                    return super.getListCellRendererComponent(list,
                                                              value,
                                                              index,
                                                              isSelected,
                                                              cellHasFocus);
                }
            });

            // null means automatic, TRUE forward and FALSE backward. The renderer below gives each
            // one its text, and forward and backward their icons.
            directionEditor = new JComboBox<>(new Boolean[] {null, Boolean.TRUE, Boolean.FALSE});
            directionEditor.setSelectedItem(column.getDirection());
            directionEditor.addItemListener(this);
            directionEditor.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    JLabel renderer =
                        (JLabel) super.getListCellRendererComponent(list,
                                                                    value,
                                                                    index,
                                                                    isSelected,
                                                                    cellHasFocus);
                    // The three branches cover every item in the list; the automatic entry shows
                    // no icon.
                    if (value == null)
                    {
                        renderer.setText(automatic);
                        renderer.setIcon(null);
                    }
                    else if (Boolean.TRUE.equals(value))
                    {
                        renderer.setText(forward);
                        renderer.setIcon(forwardIcon);
                    }
                    else if (Boolean.FALSE.equals(value))
                    {
                        renderer.setText(backward);
                        renderer.setIcon(backwardIcon);
                    }
                    return renderer;
                }
            });

            relatedEditor = new JComboBox<>(RelationColumn.getRelatedClasses());
            relatedEditor.setSelectedItem(column.getRelatedClass());
            relatedEditor.addItemListener(this);
            relatedEditor.setRenderer(Ui.getClassListCellRenderer());

            String relationLabel = ItoPlugin.getInstance().getString("ItoColumnDialog.Relation");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(relationLabel),
                   relationEditor,
                   false);
            String relatedLabel = ItoPlugin.getInstance().getString("ItoColumnDialog.Related");
            addRow(new JLabel(relatedLabel),
                   relatedEditor,
                   false);
            String directionLabel = ItoPlugin.getInstance().getString("ItoColumnDialog.Direction");
            addRow(new JLabel(directionLabel),
                   directionEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            ((RelationColumn) column).setRelationReference(
                (RelationReference) relationEditor.getSelectedItem());
            ((RelationColumn) column).setRelatedClass((Class<? extends Item>) relatedEditor.getSelectedItem());
            ((RelationColumn) column).setDirection((Boolean) directionEditor.getSelectedItem());
        }

        /**
         * Only the related-class and relation editors rename the column. A direction change or any
         * other item event still updates grouping state but keeps the name. Choosing the generic
         * Entity class also keeps the current name.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            if (e.getSource() == relatedEditor)
            {
                Class<?> cls = (Class<?>) relatedEditor.getSelectedItem();
                if (cls != Entity.class)
                {
                    setNameText(SEntity.getLocalizedClassName(cls));
                }
            }
            else if (e.getSource() == relationEditor)
            {
                RelationReference ref =
                    (RelationReference) relationEditor.getSelectedItem();
                setNameText(ref.toString());
            }
        }
    }

    /**
     * Script column: stores a JavaScript getValue(row, components) function in a
     * PropertySetColumn, with a format class for its result. It shows no sorting, grouping,
     * operator or referred row.
     */
    private final class ScriptColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox columnClassEditor;
        private final JavaScriptPane scriptPanel;

        private ScriptColumnPanel(PropertySetColumn column)
        {
            super(column);

            addNameRow();

            String scriptLabel = "JavaScript";
            // A heading row with an empty right cell, so the script editor below gets a row of its
            // own.
            addRow(new JLabel(scriptLabel), null, false);

            // The column keeps its script in the property name in encrypted form. It is decrypted
            // here for editing and encrypted again in apply.
            String script = JavaScriptUtils.decryptJavaScript(column.getPropertyName());
            scriptPanel = new JavaScriptPane(script);
            // The script editor is the row that takes the spare height.
            addRow(null, scriptPanel, true);

            String formatLabel = Application.getResources().getString("ItoColumnDialog.Format");
            columnClassEditor = new ColumnClassList(column.getColumnClass(), true, true);
            addRow(new JLabel(formatLabel), columnClassEditor, false);
        }

        /**
         * After the name check, the script must pass JavaScriptUtils.validate against
         * PropertySetColumn.ValueGetter with the getValue(row, components) signature. The result
         * decides whether OK closes the dialog.
         */
        @Override
        boolean validateInput()
        {
            if (super.validateInput())
            {
                String functionName = "function getValue(row, components)";
                Class<?> validatorClass = PropertySetColumn.ValueGetter.class;
                String script = scriptPanel.getScript();
                return JavaScriptUtils.validate(validatorClass, script, functionName, ScriptColumnPanel.this);
            }

            return false;
        }

        @Override
        protected void apply()
        {
            super.apply();
            PropertySetColumn column = (PropertySetColumn) this.column;
            column.setPropertyName(JavaScriptUtils.encryptJavaScript(scriptPanel.getScript()));
            column.setColumnClass((Class<?>) columnClassEditor.getSelectedItem());
        }
    }

    /**
     * Hyperlink column: like the identification panel but offering hyperlink identification types.
     * Its prototype is the ADDRESS identification column.
     */
    private final class HyperlinkColumnPanel
        extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JComboBox identificationEditor =
            new JComboBox(IdentificationType.getHyperlinkValues());

        private HyperlinkColumnPanel(IdentificationTypeColumn column)
        {
            super(column);

            identificationEditor.setSelectedItem(column.getIdentificationType());
            identificationEditor.addItemListener(this);
            identificationEditor.setFocusable(false);

            String label = ItoPlugin.getInstance().getString("ItoColumnDialog.Identification");
            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(label),
                   identificationEditor,
                   false);
            addSortingRow(false);
            addGroupingRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();
            IdentificationType type =
                    (IdentificationType) identificationEditor.getSelectedItem();
            ((IdentificationTypeColumn) column).setIdentificationType(type);
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            super.itemStateChanged(e);
            setNameText(identificationEditor.getSelectedItem().toString());
        }
    }

    /**
     * Custom color column: a transparency slider plus the editable flag. This is the only kind
     * that may refer to any referable column.
     */
    private final class CustomColorColumnPanel
    extends ColumnSettingsPanel
    {
        private static final long serialVersionUID = 1L;

        private final JSlider transparencySlider;

        private CustomColorColumnPanel(CustomColorColumn column)
        {
            super(column);

            // A default JSlider runs from 0 to 100. Labels every 25 give 0, 25, 50, 75 and 100,
            // with minor ticks every 5.
            transparencySlider = new JSlider();
            transparencySlider.setMajorTickSpacing(25);
            transparencySlider.setMinorTickSpacing(5);
            transparencySlider.setPaintLabels(true);
            transparencySlider.setPaintTicks(true);
            transparencySlider.setValue(column.getTransparency());

            String transparency = ItoPlugin.getInstance().getString("ItoColumnDialog.Transparency");

            addNameRow();
            addReferredRow(false);
            addRow(new JLabel(transparency), transparencySlider, false);
            addEditableRow(true);
        }

        @Override
        protected void apply()
        {
            super.apply();

            CustomColorColumn customColorColumn = (CustomColorColumn) column;
            int newTransparencyValue = transparencySlider.getValue();
            // The setter runs only when the slider value differs from the stored transparency.
            if (newTransparencyValue != customColorColumn.getTransparency())
            {
                customColorColumn.setTransparency(newTransparencyValue);
            }
        }
    }

    /**
     * Both titles are looked up once, when the class is loaded.
     */
    private static final String editTitle =
        ItoPlugin.getInstance().getString("ItoColumnDialog.Edit.TITLE");
    private static final String newTitle =
        ItoPlugin.getInstance().getString("ItoColumnDialog.New.TITLE");

    /**
     * Lazily built parts of the custom component; each getter creates its part on the first call.
     */
    private JPanel typeSettingsPanel = null;
    private JPanel columnTypePanel = null;
    private JPanel descriptionPanel = null;
    private HtmlEditorPanel descriptionTextArea;

    /**
     * Index of the active column kind, shared by columns, settingsPanels and columnRadioButtons.
     * It stays 0 for a new column.
     */
    private int selectedColumnType = 0;
    /**
     * One prototype column per kind, at the same index as its panel and radio button.
     */
    private final ItoColumn[] columns;
    private final ColumnSettingsPanel[] settingsPanels;
    private JRadioButton[] columnRadioButtons;

    /**
     * The settings the columns belong to. Every panel reads it in its constructor and in its
     * grouping logic.
     */
    private final ItoSettings settings;

    /**
     * Returns the new-column title for null. Otherwise it returns the edit title followed by the
     * column name, cut to 25 characters by Utils.shortenStringToMaxLength.
     */
    private static String titleFor(ItoColumn column)
    {
        if (column == null)
        {
            return newTitle;
        }

        String columnName = column.getName();
        int maxAllowed = 25;
        String shortenedColumnName = Utils.shortenStringToMaxLength(columnName, maxAllowed);
        return editTitle + " - " + shortenedColumnName;
    }

    /**
     * Builds the prototypes, picks the kind of the given column (null means a new column), then
     * builds one panel per prototype.
     */
    ItoColumnDialog(ItoColumn column, ItoSettings settings)
    {
        super(titleFor(column));
        this.settings = settings;

        // The default classification column uses the first classification in the plugin's
        // collection, or null when there are none.
        Classification classification = null;
        Collection<Classification> classifications =
            ClassificationPlugin.getInstance().getClassifications();
        if (!classifications.isEmpty())
        {
            classification = classifications.iterator().next();
        }
        // The prototype order is fixed. Index i must match the panel built at index i below and
        // the indexes in the switch: 2 is TYPE for identification, 3 STOREY for location, 5 the
        // space boundary area, 10 ADDRESS for hyperlink, and 13 the script.
        List list = new ArrayList();
        list.add(new ComponentTypeColumn());
        list.add(new CountColumn());
        list.add(new IdentificationTypeColumn(IdentificationType.TYPE));
        list.add(new IdentificationTypeColumn(IdentificationType.STOREY));
        list.add(new PropertyColumn("area"));
        list.add(new IdentificationTypeColumn(IdentificationType.WALL_SPACE_BOUNDARY_AREA));
        list.add(new PropertySetColumn("Pset_WallCommon", "Reference", String.class));
        list.add(new MaterialColumn());
        list.add(new ProfileColumn());
        list.add(new ClassificationColumn(classification != null ? classification.getName() : null));
        list.add(new IdentificationTypeColumn(IdentificationType.ADDRESS));
        list.add(new RelationColumn(RelationReference.getRelationReference(SContains.class, null),
            Entity.class));
        list.add(new CustomColorColumn());
        // The script kind is offered only when JavaScript editing is enabled; it then adds index
        // 13.
        boolean enableScriptColumnPanel = JavaScriptUtils.isJavaScriptEditingEnabled();
        if (enableScriptColumnPanel)
        {
            // Starter script: a getValue(row, components) function that returns 0, which is the
            // signature the script panel validates.
            String emptyScript =
                    "function getValue(row, components) {\n"
                    + "\treturn 0;\n"
                    + "}";
            list.add(new PropertySetColumn("__SCRIPT:JS",
                                           emptyScript,
                                           String.class));
        }
        columns = (ItoColumn[]) list.toArray(new ItoColumn[list.size()]);

        // Index 10 is the hyperlink prototype. It is named with the same key as the hyperlink
        // radio label, so a new hyperlink column starts with that label as its name.
        columns[10].setName(ItoPlugin.getInstance().getString(
                "ItoColumnDialog." + HyperlinkColumnPanel.class.getSimpleName() + ".NAME"));
        if (column != null)
        {
            // All identification-based kinds share one class, so the kind comes from the column
            // type: IDENTIFICATION 2, LOCATION 3, SPACE_BOUNDARY_VALUES 5, HYPERLINK 10. Any other
            // type leaves the index at 0.
            if (column.getClass() == IdentificationTypeColumn.class)
            {
                IdentificationTypeColumn itc = (IdentificationTypeColumn) column;
                switch (itc.getColumnType())
                {
                    case IDENTIFICATION :
                        selectedColumnType = 2;
                        break;
                    case LOCATION :
                        selectedColumnType = 3;
                        break;
                    case SPACE_BOUNDARY_VALUES :
                        selectedColumnType = 5;
                        break;
                    case HYPERLINK :
                        selectedColumnType = 10;
                        break;
                    default :
                        break;
                }
            }
            else if (column.isScripted() && enableScriptColumnPanel)
            {
                // Scripted columns go to index 13 only when the script panel exists. Otherwise
                // they fall through to the class search below.
                selectedColumnType = 13;
            }
            else
            {
                // The first prototype with exactly the same class wins; for example, a
                // PropertyColumn maps to 4. With no match, the index stays 0.
                for (int i = 0; i < columns.length; i++)
                {
                    if (column.getClass() == columns[i].getClass())
                    {
                        selectedColumnType = i;
                        break;
                    }
                }
            }
            // The edited column replaces the prototype only when the classes match exactly, and
            // the panel then edits it in place. Otherwise the dialog opens on the unchanged
            // prototype at that index.
            if (columns[selectedColumnType].getClass() == column.getClass())
            {
                columns[selectedColumnType] = column;
            }
        }
        // counter walks the columns in prototype order, so each cast matches the prototype type at
        // that index. Reordering one list without the other breaks the casts and the index
        // mapping.
        int counter = 0;
        List<ColumnSettingsPanel> result = new ArrayList<>();
        result.add(new ComponentTypeColumnPanel((ComponentTypeColumn) columns[counter++]));
        result.add(new CountColumnPanel((CountColumn) columns[counter++]));
        result.add(new IdentificationColumnPanel((IdentificationTypeColumn) columns[counter++]));
        result.add(new LocationColumnPanel((IdentificationTypeColumn) columns[counter++]));
        result.add(new QuantityColumnPanel((PropertyColumn) columns[counter++]));
        result.add(new SpaceBoundaryAreasColumnPanel(
            (IdentificationTypeColumn) columns[counter++]));
        result.add(new PropertySetColumnPanel((PropertySetColumn) columns[counter++]));
        result.add(new MaterialColumnPanel((MaterialColumn) columns[counter++]));
        result.add(new ProfileColumnPanel((ProfileColumn) columns[counter++]));
        result.add(new ClassificationColumnPanel((ClassificationColumn) columns[counter++]));
        result.add(new HyperlinkColumnPanel((IdentificationTypeColumn) columns[counter++]));
        result.add(new RelationColumnPanel((RelationColumn) columns[counter++]));
        result.add(new CustomColorColumnPanel((CustomColorColumn) columns[counter++]));

        if (enableScriptColumnPanel)
        {
            result.add(new ScriptColumnPanel((PropertySetColumn) columns[counter++]));
        }

        settingsPanels =
            result.toArray(new ColumnSettingsPanel[result.size()]);

        // Both settingsPanels and selectedColumnType are set before initialize(); the lazy getters
        // below index into them.
        initialize();
    }


    /**
     * OK closes the dialog only when the active panel accepts its input. On failure, the panel has
     * already shown its error and focused the field.
     */
    @Override
    protected void okPressed()
    {
        if (settingsPanels[selectedColumnType].validateInput())
        {
            super.okPressed();
        }
    }

    /**
     * Writes the active panel's controls into its column and returns it; call this after OK. Each
     * call applies again. For an existing column of the matching kind, the returned object is that
     * same column.
     */
    ItoColumn getEditedColumn()
    {
        settingsPanels[selectedColumnType].apply();
        return settingsPanels[selectedColumnType].column;
    }

    /**
     * Finds the index of the selected radio button, shows that panel's description and switches
     * the card. The button text is the card name, as registered in getTypeSettingsPanel.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public void actionPerformed(ActionEvent arg0)
    {
        final JRadioButton[] radioButtons = getColumnRadioButtons();
        for (int i = 0; i < radioButtons.length; ++i)
        {
            if (radioButtons[i].isSelected())
            {
                selectedColumnType = i;
                break;
            }
        }
        getDescriptionTextArea().setText(settingsPanels[selectedColumnType].getShortDescription());
        ((CardLayout) getTypeSettingsPanel().getLayout()).show(getTypeSettingsPanel(),
                                                               getColumnRadioButtons()[selectedColumnType].getText());
    }

    /**
     * The column type list sits on the left and spans two grid rows. The settings cards take the
     * top right cell with all spare space, and the description sits below them with no extra
     * height.
     */
    @Override
    protected JComponent getCustomComponent()
    {
        GridBagConstraints typeConstraints = new GridBagConstraints();
        typeConstraints.anchor = GridBagConstraints.NORTHWEST;
        typeConstraints.fill = GridBagConstraints.BOTH;
        typeConstraints.gridx = 0;
        typeConstraints.gridy = 0;
        typeConstraints.weighty = 1.0;
        typeConstraints.gridheight = 2;
        typeConstraints.insets = new Insets(0, 0, 0, 0);
        GridBagConstraints settingsConstraints = new GridBagConstraints();
        settingsConstraints.anchor = GridBagConstraints.NORTHWEST;
        settingsConstraints.fill = GridBagConstraints.BOTH;
        settingsConstraints.gridx = 1;
        settingsConstraints.gridy = 0;
        settingsConstraints.weightx = 1.0;
        settingsConstraints.weighty = 1.0;
        settingsConstraints.insets = new Insets(0, 5, 0, 0);

        JPanel result = new JPanel(new GridBagLayout());
        result.add(getColumnTypePanel(), typeConstraints);
        result.add(getTypeSettingsPanel(), settingsConstraints);

        settingsConstraints.gridy = 1;
        settingsConstraints.weighty = 0.0;
        settingsConstraints.insets = new Insets(5, 5, 0, 0);
        result.add(getDescriptionPanel(), settingsConstraints);

        return result;
    }

    /**
     * Built on first use with the active panel's description, so settingsPanels and
     * selectedColumnType must already be set.
     */
    private HtmlEditorPanel getDescriptionTextArea()
    {
        if (descriptionTextArea == null)
        {
            descriptionTextArea = new HtmlEditorPanel(false);
            descriptionTextArea.setMinimumSize(new Dimension(50, 50));
            descriptionTextArea.setFont(new JLabel().getFont());
            descriptionTextArea.setOpaque(false);
            descriptionTextArea.getScrollPane().setBorder(null);
            descriptionTextArea.setBorder(
                BorderFactory.createEmptyBorder(5, 10, 5, 10));
            descriptionTextArea.setText(settingsPanels[selectedColumnType]
                .getShortDescription());
        }
        return descriptionTextArea;
    }

    /**
     * Radio buttons stack one per grid row. Only the last gets vertical weight, which keeps the
     * group at the top.
     */
    private JPanel getColumnTypePanel()
    {
        if (columnTypePanel == null)
        {
            columnTypePanel = new JPanel(new GridBagLayout());
            String title =
                ItoPlugin.getInstance().getString("ItoColumnDialog.ColumnType");
            columnTypePanel.setBorder(BorderFactory.createTitledBorder(title));
            final JRadioButton[] radioButtons = getColumnRadioButtons();
            for (int i = 0; i < radioButtons.length; ++i)
            {
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.weightx = 1.0;
                constraints.weighty = i < radioButtons.length - 1 ? 0.0 : 1.0;
                constraints.gridx = 0;
                constraints.gridy = i;
                constraints.insets = new Insets(5, 0, 5, 0);
                columnTypePanel.add(radioButtons[i], constraints);
            }
        }
        return columnTypePanel;
    }

    private JPanel getDescriptionPanel()
    {
        if (descriptionPanel == null)
        {
            descriptionPanel = new JPanel(new BorderLayout());
            String title =
                ItoPlugin.getInstance().getString("ItoColumnDialog.ColumnDescription");
            descriptionPanel.setBorder(BorderFactory.createTitledBorder(title));
            descriptionPanel.add(getDescriptionTextArea(),
                                 BorderLayout.CENTER);
        }
        return descriptionPanel;
    }

    /**
     * Adds one card per settings panel, named by its radio button's text, and shows the active
     * kind's card first. Card names act as keys, so each panel needs a distinct display name to be
     * reachable.
     */
    private JPanel getTypeSettingsPanel()
    {
        if (typeSettingsPanel == null)
        {
            CardLayout card = new CardLayout();
            typeSettingsPanel = new JPanel(card);
            String title =
                ItoPlugin.getInstance().getString("ItoColumnDialog.ColumnSettings");
            typeSettingsPanel.setBorder(BorderFactory.createTitledBorder(title));
            for (int i = 0; i < settingsPanels.length; ++i)
            {
                typeSettingsPanel.add(settingsPanels[i],
                                      getColumnRadioButtons()[i].getText());
            }
            card.show(typeSettingsPanel,
                      getColumnRadioButtons()[selectedColumnType].getText());
        }
        return typeSettingsPanel;
    }

    /**
     * Creates one button per panel, labelled with the panel's display name, in a ButtonGroup so
     * only one can be selected. The active kind's button starts selected, and each button reports
     * to actionPerformed.
     */
    private JRadioButton[] getColumnRadioButtons()
    {
        if (columnRadioButtons == null)
        {
            final ButtonGroup group = new ButtonGroup();
            columnRadioButtons = new JRadioButton[settingsPanels.length];
            for (int i = 0; i < columnRadioButtons.length; ++i)
            {
                columnRadioButtons[i] =
                    new JRadioButton(settingsPanels[i].getDisplayName());
                columnRadioButtons[i].addActionListener(this);
                columnRadioButtons[i].setFocusPainted(false);
                group.add(columnRadioButtons[i]);
            }
            columnRadioButtons[selectedColumnType].setSelected(true);
        }
        return columnRadioButtons;
    }
}
