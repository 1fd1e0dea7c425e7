/*
 * Provides the Swing editor for a DoorDistanceRequirement: a single row with a localized label and
 * a length field in the user's current length format. getDistanceField creates the field lazily,
 * and the layout, enabling, highlighting and getRequirement all go through it, so they share one
 * instance. Edits stay in the field until getRequirement copies the value back into the
 * requirement given to the constructor. Meanwhile, each value change repaints the component passed
 * to setComponentToRepaint, if one is set.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;

@ExtensionInterface
public class DoorDistanceRequirementEditorPanel
  extends AccessibilityRequirementEditorPanel
  implements Highlightable
{
  private static final long serialVersionUID = 1L;

  /**
   * This object is edited in place: getRequirement writes the distance into it.
   */
  private final DoorDistanceRequirement requirement;
  private PositiveValueWithUnitField distanceField = null;
  private JComponent componentToRepaint = null;

  private JLabel distanceLabel = null;


  public DoorDistanceRequirementEditorPanel(DoorDistanceRequirement requirement)
  {
    this.requirement = requirement;
    buildLayout();
  }


  /**
   * Uses a two-column GridBagLayout. The label sits at column 0 with a 5-pixel right inset, and
   * the field at column 1 takes all extra width through weightx 1.0.
   */
  private void buildLayout()
  {
    ResourceBundle bundle = AccessibilityPlugin.getInstance().getResources();
    distanceLabel = new JLabel();
    distanceLabel.setText(bundle.getString("DoorDistanceRequirement.MinimumDistance"));

    GridBagConstraints distanceLabelConstraints = new GridBagConstraints();
    distanceLabelConstraints.gridx = 0;
    distanceLabelConstraints.gridy = 0;
    distanceLabelConstraints.anchor = GridBagConstraints.WEST;
    distanceLabelConstraints.insets = new Insets(0, 0, 0, 5);

    GridBagConstraints distanceFieldConstraints = new GridBagConstraints();
    distanceFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
    distanceFieldConstraints.gridx = 1;
    distanceFieldConstraints.gridy = 0;
    distanceFieldConstraints.weightx = 1.0;
    distanceFieldConstraints.anchor = GridBagConstraints.NORTHWEST;

    setLayout(new GridBagLayout());
    add(distanceLabel, distanceLabelConstraints);
    add(getDistanceField(), distanceFieldConstraints);
  }


  @Override
  public AccessibilityRequirement getRequirement()
  {
    // Reads the field's current value at call time, so the requirement returned always carries the
    // latest edited distance.
    requirement.setDistance(getDistanceField().getDoubleValue());
    return requirement;
  }


  private ValueWithUnitField getDistanceField()
  {
    // Creates the field only once; because of the null check, every later call returns the same
    // field and the value listener is added once.
    if (distanceField == null) {
      LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
      distanceField = new PositiveValueWithUnitField(format);
      distanceField.setValue(new Double(requirement.getDistance()));
      // The field starts disabled and stays so until the panel's setEnabled is called with true.
      distanceField.setEnabled(false);
      distanceField.addPropertyChangeListener("value", new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent arg0)
        {
          // componentToRepaint is read when the event fires, so a component set after construction
          // is still repainted. With none set, a change only updates the field.
          if (componentToRepaint != null) {
            componentToRepaint.repaint();
          }
        }
      });
    }

    return distanceField;
  }


	@Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // Forwarded because disabling a Swing container does not disable its children.
    getDistanceField().setEnabled(enabled);
  }


  @Override
  public void setHighlighted(boolean highlighted)
  {
    // White is the normal background; yellow marks the field as highlighted.
    Color color = Color.WHITE;
    if (highlighted) {
      color = Color.YELLOW;
    }
    getDistanceField().setBackground(color);
  }


  /**
   * Sets the component to be repainted if the requirement parameter change.
   * @param component Component to be repainted.
   */
  public void setComponentToRepaint(JComponent component)
  {
    componentToRepaint = component;
  }
}
