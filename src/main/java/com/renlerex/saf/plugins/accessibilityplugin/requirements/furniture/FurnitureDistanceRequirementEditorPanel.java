/*
 * Swing editor panel for a FurnitureDistanceRequirement. The constructor copies the given
 * requirement and builds a GridBagLayout grid: the icon sits in column 0, and label/editor pairs
 * sit in columns 1 and 2, one pair per row. The editors are created on first use by private
 * getters, which fill them from the copy's values. getRequirement writes the widget values back
 * into that copy and returns it, so edits never reach the object passed to the constructor.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Furniture distance requirement editor.
 */
@ExtensionInterface
public class FurnitureDistanceRequirementEditorPanel
    extends AccessibilityRequirementEditorPanel
{
    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Requirement which is being edited.
     */
    private final FurnitureDistanceRequirement requirement;

    /**
     * Icon shown in the editor.
     */
    private final Icon icon;

    /**
     * Minimum-distance editor, created by getMinField on its first call and reused after that.
     */
    private ValueWithUnitField minField = null;

    /**
     * Maximum-distance editor, created lazily by getMaxField.
     */
    private ValueWithUnitField maxField = null;

    private JLabel iconLabel = null;

    private JLabel maxLabel = null;

    private JLabel minLabel = null;

    private JLabel classificationLabel = null;

    /**
     * Created lazily by getDoubleSidedCheckBox; its state becomes the requirement's double-sided
     * flag.
     */
    private JCheckBox doubleSidedCheckBox = null;
    
    /**
     * Furniture classification editor
     */
    private JComboBox furnitureClassificationEditor = null;

    /**
     * Construct furniture distance requirement editor made from
     * <code>FurnitureDistanceRequirement</code> object.
     * 
     * @param requirement
     *            base requirement object.
     */
    public FurnitureDistanceRequirementEditorPanel(FurnitureDistanceRequirement requirement)
    {
        final ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
        // The icon path comes from the plugin's resource bundle and is resolved relative to the
        // FurnitureSideRequirement class, not this one.
        icon = new ImageIcon(FurnitureSideRequirement.class.getResource(resources
            .getString("FurnitureDistanceRequirement.ICON")));
        // The copy must be stored before buildLayout runs, because the lazy getters called there
        // read their initial values from this.requirement.
        this.requirement = new FurnitureDistanceRequirement(requirement);
        buildLayout();
    }

    /**
     * Creates the labels, one constraints object per grid cell, and then the editors. Rows are
     * counted by y, and each label shares its row with the editor to its right.
     */
    private void buildLayout()
    {
        final ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
        minLabel = new JLabel();
        minLabel.setText(resources.getString("FurnitureDistanceRequirement.MinimumDistance"));
        maxLabel = new JLabel();
        maxLabel.setText(resources.getString("FurnitureDistanceRequirement.MaximumDistance"));
        classificationLabel = new JLabel();
        classificationLabel.setText(resources.getString("FurnitureDistanceRequirement.FurnitureClassification"));
        final JLabel doubleSidedLabel =
            new JLabel(resources.getString("FurnitureDistanceRequirement.DoubleSided"));
        iconLabel = new JLabel(icon);
        // Icon cell at column 0 spanning two rows, so it sits beside the classification and
        // minimum-distance rows, filling its cell and pinned to the top-left.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        
        // Row counter; it is incremented before each new group of constraints, so the pairs stack
        // downward in the order classification, minimum, maximum, double-sided.
        int y = 0;
        GridBagConstraints classificationLabelConstraints = new GridBagConstraints();
        classificationLabelConstraints.gridx = 1;
        classificationLabelConstraints.gridy = y;
        classificationLabelConstraints.anchor = GridBagConstraints.WEST;
        classificationLabelConstraints.insets = new Insets(5, 5, 0, 0);
        
        GridBagConstraints classificationEditorConstraints = new GridBagConstraints();
        classificationEditorConstraints.fill = GridBagConstraints.HORIZONTAL;
        classificationEditorConstraints.gridx = 2;
        classificationEditorConstraints.gridy = y;
        // weightx 1.0 on the editor columns makes them take the extra horizontal space, while the
        // label column keeps its preferred width.
        classificationEditorConstraints.weightx = 1.0;
        classificationEditorConstraints.anchor = GridBagConstraints.WEST;
        classificationEditorConstraints.insets = new Insets(5, 5, 0, 0);

        y++;
        GridBagConstraints minLabelConstraints = new GridBagConstraints();
        minLabelConstraints.gridx = 1;
        minLabelConstraints.gridy = y;
        minLabelConstraints.anchor = GridBagConstraints.WEST;
        minLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints minFieldConstraints = new GridBagConstraints();
        minFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        minFieldConstraints.gridx = 2;
        minFieldConstraints.gridy = y;
        minFieldConstraints.weightx = 1.0;
        minFieldConstraints.anchor = GridBagConstraints.WEST;
        minFieldConstraints.insets = new Insets(5, 5, 0, 0);
        
        y++;
        GridBagConstraints infoLabelConstraints = new GridBagConstraints();
        infoLabelConstraints.fill = GridBagConstraints.NONE;
        infoLabelConstraints.gridx = 2;
        infoLabelConstraints.gridy = y;
        infoLabelConstraints.weightx = 1.0;
        infoLabelConstraints.anchor = GridBagConstraints.WEST;
        infoLabelConstraints.insets = new Insets(0, 0, 0, 0);
        
        
        GridBagConstraints infoFieldConstraints = new GridBagConstraints();
        infoFieldConstraints.gridx = 1;
        infoFieldConstraints.gridy = y;
        infoFieldConstraints.anchor = GridBagConstraints.WEST;
        infoFieldConstraints.insets = new Insets(0, 5, 0, 0);
        
        y++;
        GridBagConstraints maxLabelConstraints = new GridBagConstraints();
        maxLabelConstraints.gridy = y;
        maxLabelConstraints.gridx = 1;
        // weighty 1.0 on the maximum and double-sided rows makes these rows share the extra
        // vertical space rather than the upper rows.
        maxLabelConstraints.weighty = 1.0;
        maxLabelConstraints.anchor = GridBagConstraints.WEST;
        maxLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints maxFieldConstraints = new GridBagConstraints();
        maxFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        maxFieldConstraints.gridx = 2;
        maxFieldConstraints.gridy = y;
        maxFieldConstraints.weightx = 1.0;
        maxFieldConstraints.weighty = 1.0;
        maxFieldConstraints.anchor = GridBagConstraints.WEST;
        maxFieldConstraints.insets = new Insets(5, 5, 0, 0);

        y++;
        GridBagConstraints doubleSidedLabelConstraints = new GridBagConstraints();
        doubleSidedLabelConstraints.gridy = y;
        doubleSidedLabelConstraints.gridx = 1;
        doubleSidedLabelConstraints.weighty = 1.0;
        doubleSidedLabelConstraints.anchor = GridBagConstraints.WEST;
        doubleSidedLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints doubleSidedFieldConstraints = new GridBagConstraints();
        doubleSidedFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        doubleSidedFieldConstraints.gridx = 2;
        doubleSidedFieldConstraints.gridy = y;
        doubleSidedFieldConstraints.weightx = 1.0;
        doubleSidedFieldConstraints.weighty = 1.0;
        doubleSidedFieldConstraints.anchor = GridBagConstraints.WEST;
        // Zero left inset keeps the checkbox closer to its label than the other editors are to
        // theirs.
        doubleSidedFieldConstraints.insets = new Insets(5, 0, 0, 0);
        
        // The layout must be set before the add calls, or the constraints would be handed to the
        // panel's previous layout manager.
        setLayout(new GridBagLayout());
        add(classificationLabel, classificationLabelConstraints);
        // This call creates the combo box, so furnitureClassificationEditor is non-null once
        // layout is built.
        add(getFurnitureClassificationEditor(), classificationEditorConstraints);        
        add(iconLabel, constraints);
        add(minLabel, minLabelConstraints);
        add(getMinField(), minFieldConstraints);
        add(maxLabel, maxLabelConstraints);
        add(getMaxField(), maxFieldConstraints);
        add(doubleSidedLabel, doubleSidedLabelConstraints);
        add(getDoubleSidedCheckBox(), doubleSidedFieldConstraints);
    }



    /**
     * Each call copies the current minimum, maximum, classification and double-sided values into
     * the same stored copy and returns that one instance. The combo field is read directly because
     * buildLayout has already created it. If nothing is selected, the classification name is set
     * to null; otherwise it is set to the selected item's toString.
     */
    @Override
    public AccessibilityRequirement getRequirement()
    {
        requirement.setMaxDistance(getMaxField().getDoubleValue());
        requirement.setMinDistance(getMinField().getDoubleValue());
        Object comboObj = furnitureClassificationEditor.getSelectedItem();
        requirement.setClassificationName(comboObj!=null ? comboObj.toString() : null);
        requirement.setDoubleSided(getDoubleSidedCheckBox().isSelected());
        return requirement;
    }

    /**
     * On the first call, builds a field with the unit plugin's current length format and seeds it
     * with the requirement's minimum distance. Later calls return the same field, so a format
     * change after creation does not affect it.
     */
    private ValueWithUnitField getMinField()
    {
        if (minField == null) {
            LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
            minField = new ValueWithUnitField(lengthFormat);
            minField.setValue(new Double(requirement.getMinDistance()));
        }
        return minField;
    }

    /**
     * Same lazy pattern as getMinField, seeded from the maximum distance.
     */
    private ValueWithUnitField getMaxField()
    {
        if (maxField == null) {
            LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
            maxField = new ValueWithUnitField(lengthFormat);
            maxField.setValue(new Double(requirement.getMaxDistance()));
        }
        return maxField;
    }

    /**
     * On the first call, creates the checkbox with its tooltip and ticks it according to the
     * requirement's double-sided flag.
     */
    private JCheckBox getDoubleSidedCheckBox()
    {
        if (doubleSidedCheckBox == null) {
            final ResourceBundle resources =
                AccessibilityPlugin.getInstance().getResources();
            doubleSidedCheckBox = new JCheckBox();
            doubleSidedCheckBox.setToolTipText(resources
                .getString("FurnitureDistanceRequirement.DoubleSided.TOOLTIP"));
            doubleSidedCheckBox.setSelected(requirement.isDoubleSided());
        }
        return doubleSidedCheckBox;
    }
    
    /**
     * Furniture family classification name editor
     * @return the classification combo box, created on first use
     */
    public JComboBox getFurnitureClassificationEditor()
    {
        // With a classification present, the combo is the component returned by that
        // classification's table cell editor. It is requested with a null table, the current
        // classification name as the value, unselected, at row 0 and column 0, and it is cast to
        // JComboBox. Without a classification the combo is empty, so getRequirement then stores a
        // null name.
        if(furnitureClassificationEditor == null) {
            // Use the classification's own editor when a classification is available
            Classification c = requirement.getClassificationParameter().getClassification();
            if(c!=null)
                furnitureClassificationEditor = (JComboBox)
                c.getClassificationTableCellEditor().getTableCellEditorComponent(null,
                    requirement.getClassificationName(), false,0,0);
            else
                furnitureClassificationEditor = new JComboBox();
        }
        // Returns the same instance on every call after the first.
        return furnitureClassificationEditor;
    }
}
