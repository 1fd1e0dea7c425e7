/*
 * Provides the Swing editor for a door rectangle requirement. It shows a bold name header with a
 * rule selector, then fields for a depth sum, minimum width and minimum depth in the user's length
 * format. Each control is created lazily by its getter and shared by the layout, enabling,
 * highlighting and getRequirement. The rule combo box writes the door-width choice into the
 * requirement at once and toggles the width field; the three length fields are copied back only
 * when getRequirement is called. The depth sum and rule choice are read and written only for
 * FrontDoorRectangleRequirement and BehindDoorRectangleRequirement.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

@ExtensionInterface
public class DoorRectangleRequirementEditorPanel
  extends AccessibilityRequirementEditorPanel
  implements Highlightable
{
  private static final long serialVersionUID = 1L;

  /**
   * These are static, so the localized texts are shared by all panels and reloaded each time a
   * panel is built. The combo box options and every selection check compare against them with
   * equals.
   */
  private static String doorWidthText = "";
  private static String minWidthText = "";

  /**
   * This object is edited in place by both the combo box listener and getRequirement.
   */
  private final DoorRectangleRequirement requirement;
  private PositiveValueWithUnitField widthField = null;
  private PositiveValueWithUnitField depthField = null;
  private PositiveValueWithUnitField sumTextField = null;
  private JComboBox<String> rulesComboBox = null;
  private JLabel label = null;
  private JLabel widthLabel = null;
  private JLabel depthLabel = null;
  private JLabel sumLabel = null;

  private JComponent componentToRepaint = null;


  public DoorRectangleRequirementEditorPanel(DoorRectangleRequirement requirement)
  {
    this.requirement = requirement;
    buildLayout();
  }


  /**
   * Order matters: the two rule texts must be loaded before getRulesComboBox first runs, because
   * its options and initial selection are built from them.
   */
  private void buildLayout()
  {
    ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();

    doorWidthText = bundle.getString("DoorRectangleRequirement.DOOR_WIDTH");
    minWidthText = bundle.getString("DoorRectangleRequirement.MIN_WIDTH");

    depthLabel = new JLabel();
    depthLabel.setText(bundle.getString("DoorRectangleRequirement.MinimumDepth"));

    widthLabel = new JLabel();
    widthLabel.setText(bundle.getString("DoorRectangleRequirement.MinimumWidth"));

    sumLabel = new JLabel();
    sumLabel.setText(bundle.getString("HkrDoorRequirement.SumAPlusB"));

    label = new JLabel(requirement.getName());
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setPreferredSize(new Dimension(170, 20));

    // Row 0 has the name across columns 0-1, the rule label at column 2 and the combo box across
    // columns 3-5. Row 1 has the sum, width and depth label-field pairs in columns 0-5.
    GridBagConstraints nameLabelConst = new GridBagConstraints();
    nameLabelConst.insets = new Insets(0, 5, 5, 5);
    nameLabelConst.gridx = 0;
    nameLabelConst.gridy = 0;
    nameLabelConst.gridheight = 1;
    nameLabelConst.gridwidth = 2;
    nameLabelConst.fill = GridBagConstraints.BOTH;
    nameLabelConst.anchor = GridBagConstraints.NORTHWEST;

    GridBagConstraints ruleLabelConstraints = new GridBagConstraints();
    ruleLabelConstraints.gridx = 2;
    ruleLabelConstraints.gridy = 0;
    ruleLabelConstraints.anchor = GridBagConstraints.WEST;
    ruleLabelConstraints.insets = new Insets(0, 5, 5, 5);

    GridBagConstraints ruleFieldConstraints = new GridBagConstraints();
    ruleFieldConstraints.gridx = 3;
    ruleFieldConstraints.gridy = 0;
    ruleFieldConstraints.gridwidth = 3;
    ruleFieldConstraints.anchor = GridBagConstraints.WEST;
    ruleFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    ruleFieldConstraints.insets = new Insets(0, 5, 5, 5);

    GridBagConstraints sumTextLabelConstraints = new GridBagConstraints();
    sumTextLabelConstraints.gridx = 0;
    sumTextLabelConstraints.gridy = 1;
    sumTextLabelConstraints.gridwidth = 1;
    sumTextLabelConstraints.anchor = GridBagConstraints.WEST;
    sumTextLabelConstraints.insets = new Insets(5, 15, 5, 5);

    GridBagConstraints sumTextFieldConstraints = new GridBagConstraints();
    sumTextFieldConstraints.gridx = 1;
    sumTextFieldConstraints.gridy = 1;
    sumTextFieldConstraints.gridwidth = 1;
    sumTextFieldConstraints.anchor = GridBagConstraints.WEST;
    sumTextFieldConstraints.insets = new Insets(5, 5, 5, 5);

    GridBagConstraints widthLabelConstraints = new GridBagConstraints();
    widthLabelConstraints.gridx = 2;
    widthLabelConstraints.gridy = 1;
    widthLabelConstraints.anchor = GridBagConstraints.WEST;
    widthLabelConstraints.insets = new Insets(5, 5, 5, 5);

    GridBagConstraints widthFieldConstraints = new GridBagConstraints();
    widthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    widthFieldConstraints.gridx = 3;
    widthFieldConstraints.gridy = 1;
    // The width and depth fields both have weightx 1.0, so they split extra horizontal space
    // equally. The sum field has no weight or fill and keeps its 5-column size.
    widthFieldConstraints.weightx = 1.0;
    widthFieldConstraints.anchor = GridBagConstraints.WEST;
    widthFieldConstraints.insets = new Insets(5, 5, 5, 5);

    GridBagConstraints depthLabelConstraints = new GridBagConstraints();
    depthLabelConstraints.gridy = 1;
    depthLabelConstraints.gridx = 4;
    // A weighty on row 1 gives that row any extra vertical space, so row 0 keeps its preferred
    // height.
    depthLabelConstraints.weighty = 1.0;
    depthLabelConstraints.anchor = GridBagConstraints.WEST;
    depthLabelConstraints.insets = new Insets(5, 5, 5, 5);

    GridBagConstraints depthFieldConstraints = new GridBagConstraints();
    depthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    depthFieldConstraints.gridx = 5;
    depthFieldConstraints.gridy = 1;
    depthFieldConstraints.weightx = 1.0;
    depthFieldConstraints.weighty = 1.0;
    depthFieldConstraints.anchor = GridBagConstraints.WEST;
    depthFieldConstraints.insets = new Insets(5, 5, 5, 5);

    setLayout(new GridBagLayout());
    add(label, nameLabelConst);
    add(new JLabel(bundle.getString("DoorRectangleRequirement.RULE")), ruleLabelConstraints);
    add(getRulesComboBox(), ruleFieldConstraints);
    add(sumLabel, sumTextLabelConstraints);
    add(getSumTextField(), sumTextFieldConstraints);
    add(widthLabel, widthLabelConstraints);
    add(getWidthField(), widthFieldConstraints);
    add(depthLabel, depthLabelConstraints);
    add(getDepthField(), depthFieldConstraints);

    // The panel starts disabled. This goes through the overridden setEnabled, so all four inputs
    // are disabled too; it is called after every control exists.
    setEnabled(false);
  }


  @Override
	public AccessibilityRequirement getRequirement()
  {
    // Field values are read at call time and copied into the requirement. The rule choice needs no
    // copying here because the combo box listener already stored it.
    requirement.setWidth(getWidthField().getDoubleValue());
    requirement.setDepth(getDepthField().getDoubleValue());
    // Only these two subclasses carry a depth sum; for any other DoorRectangleRequirement, the sum
    // field is ignored.
    if (requirement instanceof FrontDoorRectangleRequirement) {
      ((FrontDoorRectangleRequirement)requirement).setDepthSum(getSumTextField().getDoubleValue());
    }
    if (requirement instanceof BehindDoorRectangleRequirement) {
      ((BehindDoorRectangleRequirement)requirement).setDepthSum(getSumTextField().getDoubleValue());
    }
    return requirement;
  }


  private ValueWithUnitField getWidthField()
  {
    // The field is created once; the null check stops later calls from adding another repaint
    // listener.
    if (widthField == null) {
      LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
      widthField = new PositiveValueWithUnitField(format);
      widthField.setValue(new Double(requirement.getWidth()));
      widthField.setColumns(5);
      widthField.addPropertyChangeListener("value", new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent arg0)
        {
          // componentToRepaint is read when the event fires, so setting it after construction
          // still takes effect.
          if(componentToRepaint != null) {
            componentToRepaint.repaint();
          }
        }
      });
    }
    return widthField;
  }


  private ValueWithUnitField getDepthField()
  {
    if (depthField == null) {
      LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
      depthField = new PositiveValueWithUnitField(format);
      depthField.setValue(new Double(requirement.getDepth()));
      depthField.setColumns(5);
      depthField.addPropertyChangeListener("value", new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent arg0)
        {
          if(componentToRepaint != null) {
            componentToRepaint.repaint();
          }
        }
      });
    }
    return depthField;
  }


  private ValueWithUnitField getSumTextField()
  {
    if (sumTextField == null) {
      LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
      sumTextField = new PositiveValueWithUnitField(format);
      // The initial value comes from the requirement only for the two subclasses that have a depth
      // sum.
      if (requirement instanceof FrontDoorRectangleRequirement) {
        sumTextField.setValue(new Double(((FrontDoorRectangleRequirement)requirement).getDepthSum()));
      }
      if (requirement instanceof BehindDoorRectangleRequirement) {
        sumTextField.setValue(new Double(((BehindDoorRectangleRequirement)requirement).getDepthSum()));
      }
      sumTextField.setColumns(5);
      sumTextField.addPropertyChangeListener("value", new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent arg0)
        {
          if(componentToRepaint != null) {
            componentToRepaint.repaint();
          }
        }
      });
    }

    return sumTextField;
  }


  private JComboBox<String> getRulesComboBox()
  {
    if (rulesComboBox == null) {
      // Index 0 is the minimum-width rule and index 1 is the door-width rule.
      String[] options = { minWidthText, doorWidthText };

      rulesComboBox = new JComboBox<>(options);
      // The initial selection mirrors getUseDoorWidth. For example, a
      // FrontDoorRectangleRequirement with useDoorWidth true opens on the door-width text, while
      // every other case opens on the minimum-width text. This runs before the listener is added,
      // so it writes nothing back.
      if (requirement instanceof FrontDoorRectangleRequirement
      && ((FrontDoorRectangleRequirement)requirement).getUseDoorWidth()) {
        rulesComboBox.setSelectedItem(doorWidthText);
      }
      else if (requirement instanceof BehindDoorRectangleRequirement
      && ((BehindDoorRectangleRequirement)requirement).getUseDoorWidth()) {
        rulesComboBox.setSelectedItem(doorWidthText);
      }
      else {
        rulesComboBox.setSelectedItem(minWidthText);
      }
      rulesComboBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          // Only SELECTED events are handled and the DESELECTED event for the old item is ignored,
          // so each change acts once.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            // Under the door-width rule, the footprint width comes from the door's clear width, so
            // the manual width field is disabled; the other rule enables it again. widthField is
            // used directly because buildLayout creates it before any user selection can fire
            // this.
            if (e.getItem().toString().equals(doorWidthText)) {
              if (requirement instanceof FrontDoorRectangleRequirement) {
                ((FrontDoorRectangleRequirement)requirement).setUseDoorWidth(true);
                widthField.setEnabled(false);
              }
              else if (requirement instanceof BehindDoorRectangleRequirement) {
                ((BehindDoorRectangleRequirement)requirement).setUseDoorWidth(true);
                widthField.setEnabled(false);
              }
            }
            else {
              if (requirement instanceof FrontDoorRectangleRequirement) {
                ((FrontDoorRectangleRequirement)requirement).setUseDoorWidth(false);
                widthField.setEnabled(true);
              }
              else if (requirement instanceof BehindDoorRectangleRequirement) {
                ((BehindDoorRectangleRequirement)requirement).setUseDoorWidth(false);
                widthField.setEnabled(true);
              }
            }
          }
        }
      });
      ComboBoxRenderer renderer = new ComboBoxRenderer();
      renderer.setPreferredSize(new Dimension(100, 20));
      rulesComboBox.setRenderer(renderer);
    }
    return rulesComboBox;
  }


	@Override
  public void setEnabled(boolean enabled)
  {
    // All four inputs follow the panel's state first.
    super.setEnabled(enabled);
    getDepthField().setEnabled(enabled);
    getWidthField().setEnabled(enabled);
    getSumTextField().setEnabled(enabled);
    getRulesComboBox().setEnabled(enabled);

    // Then the width field is disabled again if the door-width rule is selected, so enabling the
    // panel keeps that field locked under this rule.
    if (getRulesComboBox().getSelectedItem().equals(doorWidthText)) {
      getWidthField().setEnabled(false);
    }
  }


  @Override
  public void setHighlighted(boolean highlighted)
  {
    // Uses white when normal and yellow when highlighted, applied to all four inputs alike.
    Color color = Color.WHITE;
    if (highlighted) {
      color = Color.YELLOW;
    }
    getDepthField().setBackground(color);
    getWidthField().setBackground(color);
    getSumTextField().setBackground(color);
    getRulesComboBox().setBackground(color);
  }


  /**
   * Sets the component to be repainted if the requirement parameters change.
   * @param component Component to be repainted.
   */
  public void setComponentToRepaint(JComponent component)
  {
    componentToRepaint = component;
  }

}
