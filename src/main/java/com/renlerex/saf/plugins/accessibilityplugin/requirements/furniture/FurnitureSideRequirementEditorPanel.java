/*
 * Edits a furniture side requirement in a Swing form. The constructor copies the given
 * requirement, and buildLayout places a classification combo box, two length fields and three
 * check boxes in a grid beside an icon. Each widget is created lazily by its getter on first call
 * and seeded from that copy, so the getters can run in any order. getRequirement writes every
 * widget's current value back into the same copy and returns it, so setters are called on the copy
 * and not on the object passed in. The free-length check box keeps the minimum-length field
 * disabled while it is selected.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * This class represents the configuration panel of {@link FurnitureSideRequirement}s.
 */
@ExtensionInterface
public class FurnitureSideRequirementEditorPanel extends AccessibilityRequirementEditorPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Copy made in the constructor; every getter seeds its widget from it, and getRequirement
     * updates and returns this same instance on every call.
     */
    private final FurnitureSideRequirement requirement;
    private final Icon icon;

    /**
     * Edits the requirement's depth, shown next to the minimum-length label.
     */
    private ValueWithUnitField lengthField = null;
    /**
     * Edits the requirement's width, shown next to the minimum-width label.
     */
    private ValueWithUnitField widthField = null;

    private JLabel iconLabel = null;
    private JLabel lengthLabel = null;
    private JLabel widthLabel = null;
    private JLabel classificationLabel = null;

    /**
     * Holds the requirement's free-depth flag and sits in the free-length row; while it is
     * selected the length field is disabled.
     */
    private JCheckBox freeWidthCheckBox = null;
    private JCheckBox doubleSidedCheckBox = null;
    /**
     * Null until getFurnitureClassificationEditor first runs; buildLayout calls that getter, and
     * getRequirement depends on this because it reads the field directly.
     */
    private JComboBox furnitureClassificationEditor = null;
    private JCheckBox frontAndBackCheckBox;

    /**
     * Constructs a new <code>FurnitureSideRequirementEditorPanel</code> for editing the given
     * requirement.
     * 
     * @param requirement the requirement to be edited
     */
    public FurnitureSideRequirementEditorPanel(FurnitureSideRequirement requirement) {
        // The icon path is looked up in the plugin's resource bundle and resolved relative to the
        // FurnitureSideRequirement class; a missing key throws MissingResourceException.
        ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
        icon = new ImageIcon(FurnitureSideRequirement.class.getResource(
            resources.getString("FurnitureSideRequirement.ICON")));
        // Must be assigned before buildLayout, because the lazy getters it calls read their
        // initial values from this field.
        this.requirement = new FurnitureSideRequirement(requirement);
        buildLayout();
    }

    private void buildLayout() {
        ResourceBundle rb = AccessibilityPlugin.getInstance().getResources();
        widthLabel = new JLabel();
        widthLabel.setText(rb.getString("FurnitureSideRequirement.MinimumWidth"));
        lengthLabel = new JLabel();
        lengthLabel.setText(rb.getString("FurnitureSideRequirement.MinimumLength"));
        classificationLabel = new JLabel();
        classificationLabel.setText(rb.getString("FurnitureSideRequirement.FurnitureClassification"));
        JLabel freeLengthLabel = new JLabel(rb.getString("FurnitureSideRequirement.FreeLength"));
        JLabel doubleSidedLabel = new JLabel(rb.getString("FurnitureSideRequirement.DoubleSided"));
        JLabel frontAndBackLabel = new JLabel(rb.getString("FurnitureSideRequirement.FrontAndBack"));

        iconLabel = new JLabel(icon);

        // Constraints for the icon: column 0, spanning rows 0 and 1 and filling its cell in both
        // directions.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        // Grid plan: column 1 holds labels and column 2 holds editors; rows run 0 classification,
        // 1 minimum length, 2 free length, 3 front and back, 4 minimum width, 5 double sided.
        // Incrementing row before each pair keeps a label and its editor on the same row.
        int row = 0;
        GridBagConstraints classificationLabelConstraints = new GridBagConstraints();
        classificationLabelConstraints.gridx = 1;
        classificationLabelConstraints.gridy = row;
        classificationLabelConstraints.anchor = GridBagConstraints.WEST;
        classificationLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints classificationEditorConstraints = new GridBagConstraints();
        classificationEditorConstraints.fill = GridBagConstraints.HORIZONTAL;
        classificationEditorConstraints.gridx = 2;
        classificationEditorConstraints.gridy = row;
        // weightx 1.0 on the column 2 cells gives that column all extra horizontal space, so
        // editors stretch while labels keep their preferred width.
        classificationEditorConstraints.weightx = 1.0;
        classificationEditorConstraints.anchor = GridBagConstraints.WEST;
        classificationEditorConstraints.insets = new Insets(5, 5, 0, 0);

        row++;
        GridBagConstraints lengthLabelConstraints = new GridBagConstraints();
        lengthLabelConstraints.gridx = 1;
        lengthLabelConstraints.gridy = row;
        lengthLabelConstraints.anchor = GridBagConstraints.WEST;
        lengthLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints lengthFieldConstraints = new GridBagConstraints();
        lengthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        lengthFieldConstraints.gridx = 2;
        lengthFieldConstraints.gridy = row;
        lengthFieldConstraints.weightx = 1.0;
        lengthFieldConstraints.anchor = GridBagConstraints.WEST;
        lengthFieldConstraints.insets = new Insets(5, 5, 0, 0);

        row++;
        GridBagConstraints freeWidthConstraints = new GridBagConstraints();
        // Check boxes use fill NONE and zero insets so they keep their own size and sit
        // left-aligned in column 2.
        freeWidthConstraints.fill = GridBagConstraints.NONE;
        freeWidthConstraints.gridx = 2;
        freeWidthConstraints.gridy = row;
        freeWidthConstraints.weightx = 1.0;
        freeWidthConstraints.anchor = GridBagConstraints.WEST;
        freeWidthConstraints.insets = new Insets(0, 0, 0, 0);

        GridBagConstraints freeLengthLabelConstraints = new GridBagConstraints();
        freeLengthLabelConstraints.gridx = 1;
        freeLengthLabelConstraints.gridy = row;
        freeLengthLabelConstraints.anchor = GridBagConstraints.WEST;
        freeLengthLabelConstraints.insets = new Insets(0, 5, 0, 0);

        row++;
        GridBagConstraints frontAndBackConstraints = new GridBagConstraints();
        frontAndBackConstraints.fill = GridBagConstraints.NONE;
        frontAndBackConstraints.gridx = 2;
        frontAndBackConstraints.gridy = row;
        frontAndBackConstraints.weightx = 1.0;
        frontAndBackConstraints.anchor = GridBagConstraints.WEST;
        frontAndBackConstraints.insets = new Insets(0, 0, 0, 0);

        GridBagConstraints frontAndBackLabelConstraints = new GridBagConstraints();
        frontAndBackLabelConstraints.gridx = 1;
        frontAndBackLabelConstraints.gridy = row;
        frontAndBackLabelConstraints.anchor = GridBagConstraints.WEST;
        frontAndBackLabelConstraints.insets = new Insets(0, 5, 0, 0);

        row++;
        GridBagConstraints widthLabelConstraints = new GridBagConstraints();
        widthLabelConstraints.gridy = row;
        widthLabelConstraints.gridx = 1;
        // Only the width and double-sided rows carry weighty 1.0, so any extra height goes to rows
        // 4 and 5 instead of the rows above.
        widthLabelConstraints.weighty = 1.0;
        widthLabelConstraints.anchor = GridBagConstraints.WEST;
        widthLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints widthFieldConstraints = new GridBagConstraints();
        widthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        widthFieldConstraints.gridx = 2;
        widthFieldConstraints.gridy = row;
        widthFieldConstraints.weightx = 1.0;
        widthFieldConstraints.weighty = 1.0;
        widthFieldConstraints.anchor = GridBagConstraints.WEST;
        widthFieldConstraints.insets = new Insets(5, 5, 0, 0);

        row++;
        GridBagConstraints doubleSidedLabelConstraints = new GridBagConstraints();
        doubleSidedLabelConstraints.gridy = row;
        doubleSidedLabelConstraints.gridx = 1;
        doubleSidedLabelConstraints.weighty = 1.0;
        doubleSidedLabelConstraints.anchor = GridBagConstraints.WEST;
        doubleSidedLabelConstraints.insets = new Insets(5, 5, 0, 0);

        GridBagConstraints doubleSidedConstraints = new GridBagConstraints();
        doubleSidedConstraints.fill = GridBagConstraints.HORIZONTAL;
        doubleSidedConstraints.gridx = 2;
        doubleSidedConstraints.gridy = row;
        doubleSidedConstraints.weightx = 1.0;
        doubleSidedConstraints.weighty = 1.0;
        doubleSidedConstraints.anchor = GridBagConstraints.WEST;
        doubleSidedConstraints.insets = new Insets(5, 0, 0, 0);

        // GridBagLayout records constraints only for components added after it is installed, so
        // setLayout must come before the add calls; cell positions come from gridx and gridy, not
        // from add order.
        setLayout(new GridBagLayout());
        this.add(classificationLabel, classificationLabelConstraints);
        // These getter calls create the lazy widgets; getLengthField also creates the free-length
        // check box in order to set its own enabled state.
        this.add(getFurnitureClassificationEditor(), classificationEditorConstraints);
        this.add(iconLabel, gridBagConstraints);
        this.add(lengthLabel, lengthLabelConstraints);
        this.add(freeLengthLabel, freeLengthLabelConstraints);
        this.add(getLengthField(), lengthFieldConstraints);
        this.add(frontAndBackLabel, frontAndBackLabelConstraints);
        this.add(getFrontAndBackCheckBox(), frontAndBackConstraints);
        this.add(getFreeWidthCheckBox(), freeWidthConstraints);
        this.add(widthLabel, widthLabelConstraints);
        this.add(getWidthField(), widthFieldConstraints);
        this.add(doubleSidedLabel, doubleSidedLabelConstraints);
        this.add(getDoubleSidedCheckBox(), doubleSidedConstraints);
    }

    @Override
    public AccessibilityRequirement getRequirement() {
        // Copies each widget into the requirement: width field to width, length field to depth,
        // free-length box to free depth, then the classification name and the double-sided and
        // front-and-back flags.
        requirement.setWidth(getWidthField().getDoubleValue());
        requirement.setDepth(getLengthField().getDoubleValue());
        requirement.setFreeDepth(getFreeWidthCheckBox().isSelected());
        Object selectedItem = furnitureClassificationEditor.getSelectedItem();
        // An empty combo box or one with nothing selected stores the empty string; otherwise the
        // selected item's toString becomes the classification name.
        requirement.setClassificationName(selectedItem != null ? selectedItem.toString() : "");
        requirement.setDoubleSided(getDoubleSidedCheckBox().isSelected());
        requirement.setFrontAndBack(getFrontAndBackCheckBox().isSelected());
        return requirement;
    }

    private ValueWithUnitField getLengthField() {
        if (lengthField == null) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            lengthField = new ValueWithUnitField(format);
            // Seeded from the copy's depth, boxed as a Double for setValue.
            lengthField.setValue(new Double(requirement.getDepth()));

            // Calling getFreeWidthCheckBox here creates the box if needed, so a requirement whose
            // free depth is already true opens with the length field disabled.
            lengthField.setEnabled(!getFreeWidthCheckBox().isSelected());
        }
        return lengthField;
    }

    private ValueWithUnitField getWidthField() {
        if (widthField == null) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            widthField = new ValueWithUnitField(format);
            // Seeded from the copy's width, boxed as a Double for setValue.
            widthField.setValue(new Double(requirement.getWidth()));
        }
        return widthField;
    }

    private JCheckBox getFrontAndBackCheckBox() {
        if (frontAndBackCheckBox == null) {
            ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
            frontAndBackCheckBox = new JCheckBox();
            frontAndBackCheckBox.setToolTipText(
                resources.getString("FurnitureSideRequirement.FrontAndBack.TOOLTIP"));
            // Initial state comes from the copy's front-and-back flag.
            frontAndBackCheckBox.setSelected(requirement.isFrontAndBack());
        }
        return frontAndBackCheckBox;
    }

    private JCheckBox getFreeWidthCheckBox() {
        if (freeWidthCheckBox == null) {
            ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
            freeWidthCheckBox = new JCheckBox();
            freeWidthCheckBox.setToolTipText(
                resources.getString("FurnitureSideRequirement.FreeLength.TOOLTIP"));
            // Selection is set before the listener is attached, so no item event fires while the
            // box is being built; the length field's starting enabled state is set in
            // getLengthField instead.
            freeWidthCheckBox.setSelected(requirement.isFreeDepth());
            freeWidthCheckBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent itemEvent) {
                    // Runs on every selection change: selecting disables the length field and
                    // clearing enables it again.
                    getLengthField().setEnabled(!getFreeWidthCheckBox().isSelected());
                }
            });
        }
        return freeWidthCheckBox;
    }

    private JCheckBox getDoubleSidedCheckBox() {
        if (doubleSidedCheckBox == null) {
            ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
            doubleSidedCheckBox = new JCheckBox();
            doubleSidedCheckBox.setToolTipText(
                resources.getString("FurnitureSideRequirement.DoubleSided.TOOLTIP"));
            // Initial state comes from the copy's double-sided flag.
            doubleSidedCheckBox.setSelected(requirement.isDoubleSided());
        }
        return doubleSidedCheckBox;
    }

    /**
     * @return editor for furniture classification
     */
    public JComboBox getFurnitureClassificationEditor() {
        if (furnitureClassificationEditor == null) {
            // When the copy's classification parameter has a classification, that classification's
            // table cell editor supplies the combo box, preselected with the current
            // classification name.
            Classification classification =
                requirement.getClassificationParameter().getClassificationValue();
            if (classification != null) {
                // The returned component is cast to JComboBox, so a cell editor that returns
                // another component type raises ClassCastException; a null table and row and
                // column 0 are passed because the editor is used outside a table.
                furnitureClassificationEditor =
                    (JComboBox) classification.getClassificationTableCellEditor()
                        .getTableCellEditorComponent(null,
                            requirement.getClassificationName(), false, 0, 0);
            } else {
                // Without a classification the combo box has no items, so getRequirement stores an
                // empty classification name.
                furnitureClassificationEditor = new JComboBox();
            }
        }
        return furnitureClassificationEditor;

    }
}
