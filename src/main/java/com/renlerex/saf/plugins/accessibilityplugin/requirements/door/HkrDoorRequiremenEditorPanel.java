/*
 * Builds a Swing form for editing an HkrDoorRequirement: an icon on the left, and three labelled
 * length fields for the sum, the minimum width and the minimum depth. The constructor that takes a
 * requirement copies it, lays out the form, then fills the fields from the copy. getRequirement
 * later writes the field values back into that same copy and returns it. All three fields use the
 * length format from UnitSettingPlugin, so values are shown and read in the current unit setting.
 * The fields are created lazily by their getters, and initLayout is the first caller.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

@ExtensionInterface
public class HkrDoorRequiremenEditorPanel
    extends AccessibilityRequirementEditorPanel
{
    private static final long serialVersionUID = 1L;
    private JLabel iconLabel = null;
    private ValueWithUnitField sumTextField = null;
    private ValueWithUnitField minWidthTextField = null;
    private ValueWithUnitField minDepthTextField = null;
    private JLabel sumLabel = null;
    private JLabel widthLabel = null;
    private JLabel minDepthLabel = null;

    /**
     * The copy being edited; only the requirement-taking constructor sets it, so it stays null
     * after the no-argument constructor.
     */
    private HkrDoorRequirement requirement;

    /**
     * Builds only the layout; no requirement is copied and no field values are loaded.
     */
    public HkrDoorRequiremenEditorPanel() {
        initLayout();
    }

    public HkrDoorRequiremenEditorPanel(HkrDoorRequirement parameters) {
        // Edits go to a copy, so values typed into the fields never reach the caller's object; the
        // caller gets the edited copy back from getRequirement.
        requirement = new HkrDoorRequirement(parameters);
        initLayout();
        loadRequirementValues();
    }

    /**
     * Uses a GridBagLayout with the icon in column 0, labels in column 1 and fields in column 2.
     * The sum is on row 0, the width on row 2 and the depth on row 3, and row 1 holds no component
     * of its own.
     */
    private void initLayout() {
        ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();
        GridBagConstraints minDepthLabelConstraints = new GridBagConstraints();
        minDepthLabelConstraints.gridx = 1;
        minDepthLabelConstraints.anchor = GridBagConstraints.WEST;
        minDepthLabelConstraints.insets = new Insets(0, 5, 0, 5);
        minDepthLabelConstraints.gridy = 3;

        minDepthLabel = new JLabel();
        // The trailing " B" here and " A" on the width label are appended outside the resource
        // bundle, so they appear unchanged in every locale.
        minDepthLabel.setText(
                resources.getString("DoorRectangleRequirement.MinimumDepth")
                        + " B");

        GridBagConstraints widthLabelConstraints = new GridBagConstraints();
        widthLabelConstraints.gridx = 1;
        widthLabelConstraints.anchor = GridBagConstraints.WEST;
        widthLabelConstraints.insets = new Insets(0, 5, 0, 5);
        widthLabelConstraints.gridy = 2;

        widthLabel = new JLabel();
        widthLabel.setText(
                resources.getString("DoorRectangleRequirement.MinimumWidth")
                        + " A");

        GridBagConstraints sumLabelConstraints = new GridBagConstraints();
        sumLabelConstraints.gridx = 1;
        sumLabelConstraints.anchor = GridBagConstraints.WEST;
        sumLabelConstraints.insets = new Insets(0, 5, 0, 5);
        sumLabelConstraints.gridy = 0;
        sumLabel = new JLabel();
        sumLabel.setText(resources.getString("HkrDoorRequirement.SumAPlusB"));

        GridBagConstraints minDepthFieldConstraints = new GridBagConstraints();
        minDepthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        minDepthFieldConstraints.gridx = 2;
        minDepthFieldConstraints.gridy = 3;
        // Only the field column has weightx 1.0, so all extra horizontal space goes to the fields
        // while the labels and the icon keep their preferred width.
        minDepthFieldConstraints.weightx = 1.0;

        GridBagConstraints widthFieldConstraints = new GridBagConstraints();
        widthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        widthFieldConstraints.gridx = 2;
        widthFieldConstraints.gridy = 2;
        widthFieldConstraints.weightx = 1.0;

        GridBagConstraints sumFieldConstraints = new GridBagConstraints();
        sumFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        sumFieldConstraints.gridx = 2;
        sumFieldConstraints.gridy = 0;
        sumFieldConstraints.weightx = 1.0;

        GridBagConstraints iconConstraints = new GridBagConstraints();
        iconConstraints.insets = new Insets(5, 5, 5, 5);
        iconConstraints.gridy = 0;
        // gridheight 3 spans rows 0 to 2, so the depth row at 3 sits below the icon.
        iconConstraints.gridheight = 3;
        iconConstraints.fill = GridBagConstraints.HORIZONTAL;
        iconConstraints.gridx = 0;
        setLayout(new GridBagLayout());
        // This is only a starting size; a parent layout manager may still resize the panel.
        setSize(new Dimension(264, 162));
        add(getIconLabel(), iconConstraints);
        add(getSumTextField(), sumFieldConstraints);
        add(getMinWidthTextField(), widthFieldConstraints);
        add(getMinDepthTextField(), minDepthFieldConstraints);
        add(sumLabel, sumLabelConstraints);
        add(widthLabel, widthLabelConstraints);
        add(minDepthLabel, minDepthLabelConstraints);

    }

    /**
     * Copies the current field values into the edited copy and returns that same object on every
     * call, so repeated calls update and return one instance. What an empty or unparsable field
     * yields is decided by getDoubleValue.
     */
    @Override
    public AccessibilityRequirement getRequirement() {
        requirement.setDepth(getMinDepthTextField().getDoubleValue());

        requirement.setWidth(getMinWidthTextField().getDoubleValue());

        requirement.setDepthSum(getSumTextField().getDoubleValue());

        return requirement;
    }

    private void loadRequirementValues() {
        // Each double is boxed for setValue: depth goes to the minimum-depth field, width to the
        // minimum-width field and depthSum to the sum field, mirroring getRequirement.
        getMinDepthTextField().setValue(new Double(requirement.getDepth()));
        getMinWidthTextField().setValue(new Double(requirement.getWidth()));
        getSumTextField().setValue(new Double(requirement.getDepthSum()));
    }

    /**
     * Created once and cached; the image is loaded from the classpath resource on the first call.
     */
    private JLabel getIconLabel() {
        if (iconLabel == null) {
            iconLabel = new JLabel();
            iconLabel.setText(""); //$NON-NLS-1$
            iconLabel.setIcon(new ImageIcon(
                    HkrDoorRequiremenEditorPanel.class.getResource(
                            "/com/renlerex/saf/plugins/accessibilityplugin/res/images/abDoor.gif"))); //$NON-NLS-1$
        }
        return iconLabel;
    }

    /**
     * Each field getter creates its field once with the current length format and returns that
     * instance afterwards. As a result, initLayout, loadRequirementValues and getRequirement all
     * work on the components that were added to the panel.
     */
    private ValueWithUnitField getSumTextField() {
        if (sumTextField == null) {
            sumTextField =
                new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        }
        return sumTextField;
    }

    private ValueWithUnitField getMinWidthTextField() {
        if (minWidthTextField == null) {
            minWidthTextField =
                new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        }
        return minWidthTextField;
    }

    private ValueWithUnitField getMinDepthTextField() {
        if (minDepthTextField == null) {
            minDepthTextField =
                new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        }
        return minDepthTextField;
    }

}
