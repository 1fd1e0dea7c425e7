package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Has components to edit the properties of a free rectangle requirement.
 *
 */
class FreeRectangleRequirementPanel
    extends AccessibilityRequirementEditorPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * The length field for the clearance requirement.
     */
    private final ValueWithUnitField lengthField;
    /**
     * The length field for the width requirement.
     */
    private final ValueWithUnitField widthField;
    /**
     * The label displaying the checkbox to define whether columns should be considered 
     * when generating accessible areas.
     */
    private final JLabel considerColumnsLabel;
    /**
     * The checkbox to define whether columns should be considered 
     * when generating accessible areas.
     */
    private final JCheckBox considerColumnsCheckBox;
    /**
     * The requirement that is edited with this GUI.
     */
    private final FreeRectangleRequirement requirement;

    /**
     * Creates a new area requirement editor.
     * 
     * @param requirement
     *                     The requirement that is edited with this editor.
     * @param lengthLabel
     *                     The resource key for the lable of the length field in this editor panel.
     * @param widthLabel
     *                     The resource key for the lable of the width field in this editor panel.
     * @param iconKey
     *                     The resource key of the icon used in this editor panel.
     * @param considerColumnsKey
     *                     The resource key for the "consider columns" checkbox in this editor panel.
     */
    FreeRectangleRequirementPanel(FreeRectangleRequirement requirement, String lengthLabel,
            String widthLabel, String iconKey, String considerColumnsKey)
    {
        // The requirement is changed only when getRequirement() copies the field values into it.
        this.requirement = requirement;

        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        String labelText = bundle.getString(lengthLabel);
        String widthText = bundle.getString(widthLabel);
        String imageName = bundle.getString(iconKey);
        // The bundle gives an icon path, which Class.getResource resolves relative to this package
        // unless it starts with "/".
        ImageIcon icon = new ImageIcon(FreeRectangleRequirementPanel.class.getResource(imageName));

        GridBagConstraints iconConstraints = new GridBagConstraints();
        iconConstraints.gridx = 0;
        iconConstraints.insets = new Insets(0, 10, 0, 0);
        iconConstraints.anchor = GridBagConstraints.CENTER;
        iconConstraints.fill = GridBagConstraints.NONE;
        iconConstraints.gridy = 0;
        // The icon occupies column 0 across rows 0 and 1.
        iconConstraints.gridheight = 2;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 1;
        labelConstraints.gridy = 0;
        labelConstraints.insets = new Insets(5, 10, 5, 10);
        labelConstraints.anchor = GridBagConstraints.WEST;

        GridBagConstraints textFieldConstraints = new GridBagConstraints();
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        textFieldConstraints.gridx = 2;
        textFieldConstraints.gridy = 0;
        // Only the field column takes extra horizontal space when the panel widens.
        textFieldConstraints.weightx = 1.0;
        textFieldConstraints.anchor = GridBagConstraints.CENTER;

        JLabel iconLabel = new JLabel(icon);
        JLabel dimensionLabel = new JLabel(labelText);
        JLabel widthLabel2 = new JLabel(widthText);
        lengthField = new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        lengthField.setColumns(8);
        lengthField.setValue(new Double(requirement.getDimension()));
        widthField = new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        widthField.setColumns(8);
        widthField.setValue(new Double(requirement.getWidth()));
        // Derived keys: a key "X" reads "X.NAME" for the label and "X.TOOLTIP" for both tooltips.
        considerColumnsLabel = new JLabel(bundle.getString(considerColumnsKey + ".NAME"));
        considerColumnsLabel.setToolTipText(bundle.getString(considerColumnsKey + ".TOOLTIP"));
        // The checkbox has no text of its own; the label in the column beside it carries the name.
        considerColumnsCheckBox = new JCheckBox("", requirement.isConsiderColumns());
        considerColumnsCheckBox.setToolTipText(bundle.getString(considerColumnsKey + ".TOOLTIP"));

        // Rows are columns checkbox (0), length (1), width (2). The constraint objects are reused
        // because GridBagLayout keeps a copy per added component.
        setLayout(new GridBagLayout());
        add(iconLabel, iconConstraints);
        add(considerColumnsLabel, labelConstraints);
        add(considerColumnsCheckBox, textFieldConstraints);
        ++labelConstraints.gridy;
        ++textFieldConstraints.gridy;
        add(dimensionLabel, labelConstraints);
        add(lengthField, textFieldConstraints);
        ++labelConstraints.gridy;
        ++textFieldConstraints.gridy;
        add(widthLabel2, labelConstraints);
        add(widthField, textFieldConstraints);
    }

    @Override
    public AccessibilityRequirement getRequirement()
    {
        // Each call writes all three values into the same instance it returns, so repeated calls
        // apply the current field contents again.
        requirement.setDimension(lengthField.getDoubleValue());
        requirement.setWidth(widthField.getDoubleValue());
        requirement.setConsiderColumns(considerColumnsCheckBox.isSelected());
        return this.requirement;
    }
}
