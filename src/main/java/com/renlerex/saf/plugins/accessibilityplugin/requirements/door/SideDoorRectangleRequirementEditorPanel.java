/*
 * A Swing editor panel for viewing and editing the minimum width and depth of a
 * SideDoorRectangleRequirement. The constructor lays out one GridBagLayout row: a bold name label,
 * then a label and a positive-length field for the width, then the same pair for the depth. Both
 * fields are created lazily by createWidthField and createDepthField, and every later call returns
 * the same instance. getRequirement writes the current field values back into the shared
 * requirement before returning it. Value changes in either field repaint the component given to
 * setComponentToRepaint, and setHighlighted tints both fields.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;

@ExtensionInterface
public class SideDoorRectangleRequirementEditorPanel
    extends AccessibilityRequirementEditorPanel implements Highlightable {
    private static final long serialVersionUID = 1L;

    /**
     * This is the caller's own instance, not a copy, so getRequirement changes the object the
     * caller holds.
     */
    private final SideDoorRectangleRequirement requirement;

    /**
     * Stays null until createWidthField first runs, so other code reaches the field through that
     * method rather than through this field.
     */
    private PositiveValueWithUnitField widthField = null;
    private PositiveValueWithUnitField depthField = null;
    /**
     * Optional; while it is null, value changes in the fields repaint nothing.
     */
    private JComponent componentToRepaint = null;

    private JLabel label = null;
    private JLabel widthLabel = null;
    private JLabel depthLabel = null;

    public SideDoorRectangleRequirementEditorPanel(SideDoorRectangleRequirement requirement) {
        this.requirement = requirement;
        initLayout();
    }

    private void initLayout() {
        ResourceBundle resources = AccessibilityPlugin.getInstance().getResources();

        depthLabel = new JLabel();
        depthLabel.setText(resources.getString("DoorRectangleRequirement.MinimumDepth"));

        widthLabel = new JLabel();
        widthLabel.setText(resources.getString("DoorRectangleRequirement.MinimumWidth"));

        // The fixed preferred size of 170 by 20 keeps the name column the same width whatever the
        // requirement's name is.
        label = new JLabel(requirement.getName());
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setPreferredSize(new Dimension(170, 20));

        // The name label spans grid columns 0 and 1; the width label, width field, depth label and
        // depth field follow in columns 2 to 5, all on row 0.
        GridBagConstraints labelConst = new GridBagConstraints();
        labelConst.insets = new Insets(0, 5, 5, 5);
        labelConst.gridx = 0;
        labelConst.gridy = 0;
        labelConst.gridheight = 1;
        labelConst.gridwidth = 2;
        labelConst.fill = GridBagConstraints.BOTH;
        labelConst.anchor = GridBagConstraints.NORTHWEST;

        GridBagConstraints widthlabelConst = new GridBagConstraints();
        widthlabelConst.gridx = 2;
        widthlabelConst.gridy = 0;
        widthlabelConst.weightx = 0;
        widthlabelConst.fill = GridBagConstraints.NONE;
        widthlabelConst.anchor = GridBagConstraints.WEST;
        widthlabelConst.insets = new Insets(0, 5, 5, 5);

        GridBagConstraints widthconst = new GridBagConstraints();
        widthconst.fill = GridBagConstraints.HORIZONTAL;
        widthconst.gridx = 3;
        widthconst.gridy = 0;
        // The width and depth fields both have weightx 1, so extra horizontal space is split
        // evenly between them while the labels keep their preferred widths.
        widthconst.weightx = 1;
        widthconst.anchor = GridBagConstraints.WEST;
        widthconst.insets = new Insets(0, 5, 5, 5);

        GridBagConstraints depthlabelConst = new GridBagConstraints();
        depthlabelConst.gridy = 0;
        depthlabelConst.gridx = 4;
        // GridBagLayout takes the largest weighty in a row, so this setting and the depth field's
        // setting give row 0 the extra vertical space.
        depthlabelConst.weighty = 1;
        depthlabelConst.weightx = 0;
        depthlabelConst.anchor = GridBagConstraints.WEST;
        depthlabelConst.fill = GridBagConstraints.NONE;
        depthlabelConst.insets = new Insets(0, 5, 5, 5);

        GridBagConstraints depthConst = new GridBagConstraints();
        depthConst.fill = GridBagConstraints.HORIZONTAL;
        depthConst.gridx = 5;
        depthConst.gridy = 0;
        depthConst.weightx = 1;
        depthConst.weighty = 1;
        depthConst.anchor = GridBagConstraints.WEST;
        depthConst.insets = new Insets(0, 5, 5, 5);

        setLayout(new GridBagLayout());

        add(label, labelConst);
        add(widthLabel, widthlabelConst);
        // This is the first call, so the field is built here, before the setEnabled call below
        // uses it.
        add(createWidthField(), widthconst);
        add(depthLabel, depthlabelConst);
        add(createDepthField(), depthConst);
        // The panel starts disabled; the overridden setEnabled also disables both fields, so a
        // caller must enable the panel before it can be edited.
        setEnabled(false);
    }

    @Override
    public AccessibilityRequirement getRequirement() {
        // createWidthField returns the field that already exists, so this reads the value shown in
        // the UI and stores it in the requirement on every call.
        requirement.setWidth(createWidthField().getDoubleValue());
        requirement.setDepth(createDepthField().getDoubleValue());
        return requirement;
    }

    /**
     * The length format is read only once, when the field is built; the initial value comes from
     * the requirement's width, boxed as a Double.
     */
    private ValueWithUnitField createWidthField() {
        if (widthField == null) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            widthField = new PositiveValueWithUnitField(format);
            widthField.setColumns(5);
            widthField.setValue(new Double(requirement.getWidth()));
            // Only the "value" property is observed, so the repaint happens when the field's value
            // changes, not on every keystroke.
            widthField.addPropertyChangeListener(
                "value", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (componentToRepaint != null) {
                            componentToRepaint.repaint();
                        }
                    }
                });
        }
        return widthField;
    }

    /**
     * Mirrors createWidthField, but uses the requirement's depth and the depthField slot.
     */
    private ValueWithUnitField createDepthField() {
        if (depthField == null) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            depthField = new PositiveValueWithUnitField(format);
            depthField.setColumns(5);
            depthField.setValue(new Double(requirement.getDepth()));
            depthField.addPropertyChangeListener(
                "value", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (componentToRepaint != null) {
                            componentToRepaint.repaint();
                        }
                    }
                });
        }
        return depthField;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        createDepthField().setEnabled(enabled);
        createWidthField().setEnabled(enabled);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // Only the two value fields change colour: white normally and yellow when highlighted,
        // while the labels stay as they are.
        Color fieldBackgroundColor = Color.WHITE;
        if (highlighted) {
            fieldBackgroundColor = Color.YELLOW;
        }

        createDepthField().setBackground(fieldBackgroundColor);
        createWidthField().setBackground(fieldBackgroundColor);
    }

    /**
     * Both field listeners repaint the component set here, for example a preview that draws the
     * rectangle.
     */
    public void setComponentToRepaint(JComponent component) {
        componentToRepaint = component;
    }
}
