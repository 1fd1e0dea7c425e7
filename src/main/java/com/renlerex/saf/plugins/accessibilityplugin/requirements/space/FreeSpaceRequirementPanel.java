package com.renlerex.saf.plugins.accessibilityplugin.requirements.space;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Has components to edit the properties of a free space requirement.
 *
 */
@ExtensionInterface
public class FreeSpaceRequirementPanel
    extends AccessibilityRequirementEditorPanel
{

    private static final long serialVersionUID = 1L;
    /**
     * The length field for the clearance requirement.
     */
    private final ValueWithUnitField diameterField;
    
    /**
     * The checkbox to define whether door swing areas should be subtracted
     * from the accessible space. Null if not used by the requirement type.
     */
    private JCheckBox subtractDoorSwingsCheckBox = null;
    /**
     * The requirement that is edited with this GUI.
     */
    private final FreeSpaceRequirement requirement;

    /**
     * Creates a new area requirement editor.
     *
     * @param requirement The requirement that is edited with this editor.
     * @param labelKey The resource key for the lable of the length field in this editor panel.
     * @param iconKey The resource key of the icon used in this editor panel.
     */
    FreeSpaceRequirementPanel(FreeSpaceRequirement requirement, String labelKey, String iconKey)
    {
        // The requirement is modified only when getRequirement() is called.
        this.requirement = requirement;
        ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
        String labelText = bundle.getString(labelKey);
        String imageName = bundle.getString(iconKey);
        ImageIcon icon = new ImageIcon(FreeSpaceRequirementPanel.class.getResource(imageName));

        GridBagConstraints iconConstraints = new GridBagConstraints();
        iconConstraints.gridx = 0;
        iconConstraints.insets = new Insets(0, 10, 0, 0);
        iconConstraints.anchor = GridBagConstraints.CENTER;
        iconConstraints.fill = GridBagConstraints.NONE;
        iconConstraints.gridy = 0;
        iconConstraints.gridheight = 2;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 1;
        labelConstraints.gridy = 0;
        labelConstraints.insets = new Insets(5, 10, 5, 10);
        labelConstraints.anchor = GridBagConstraints.WEST;
        // Label and field cells both have weighty 1.0, so extra height is shared among the rows.
        labelConstraints.weighty = 1.0;

        GridBagConstraints textFieldConstraints = new GridBagConstraints();
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        textFieldConstraints.gridx = 2;
        textFieldConstraints.gridy = 0;
        textFieldConstraints.weightx = 1.0;
        textFieldConstraints.weighty = 1.0;
        textFieldConstraints.anchor = GridBagConstraints.CENTER;

        JLabel iconLabel = new JLabel(icon);
        JLabel dimensionLabel = new JLabel(labelText);
        diameterField = new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        diameterField.setColumns(8);
        diameterField.setValue(new Double(requirement.getDimension()));

        setLayout(new GridBagLayout());
        add(iconLabel, iconConstraints);
        add(dimensionLabel, labelConstraints);
        add(diameterField, textFieldConstraints);
        
        // Only corridor requirements get the door-swing row; for other types the checkbox stays
        // null.
        if (requirement instanceof FreeCorridorRequirement){         
            JLabel subtractDoorSwingLabel = new JLabel(bundle.getString("subtractDoorSwingsLabel.NAME"));
            subtractDoorSwingLabel.setToolTipText(bundle.getString("subtractDoorSwingsLabel.TOOLTIP"));
            subtractDoorSwingsCheckBox = new JCheckBox("", ((FreeCorridorRequirement) requirement).isSubtractDoorSwings());
                    
            // The checkbox row goes to row 1, beside the lower half of the two-row icon.
            ++labelConstraints.gridy;
            ++textFieldConstraints.gridy;
            add(subtractDoorSwingLabel, labelConstraints);
            add(subtractDoorSwingsCheckBox, textFieldConstraints);
        }
    }

    @Override
    public AccessibilityRequirement getRequirement()
    {
        // The dimension is written on every call, whether or not the field was changed.
        requirement.setDimension(diameterField.getDoubleValue());
        // Same type test as in the constructor, which guarantees the checkbox exists here.
        if (requirement instanceof FreeCorridorRequirement){
            ((FreeCorridorRequirement) requirement).setSubtractDoorSwings(subtractDoorSwingsCheckBox.isSelected());
        }
        return this.requirement;
    }
}
