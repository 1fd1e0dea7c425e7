/*
 * Shows a grid of check boxes, one for each boolean component parameter of a
 * ComponentMustHaveTypeConstraint, and keeps them in step with those parameters. Construction lays
 * out the boxes and loads their states from the parameters. A user toggle writes every box back
 * and notifies listeners. Cancelling lets the constraint restore its values and then reloads the
 * boxes. A flag stops the action handler from writing back while boxes are set in code.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.util.LocalizedString;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComponentMustHaveTypeSettingsPanel extends ConstraintSettingsPanel implements ActionListener
{

    private static final long serialVersionUID = 1L;
  ComponentMustHaveTypeConstraint constraint;
  JLabel jLabel = new JLabel();

  /**
   * The array order is fixed at construction and decides grid placement, because boxes fill each
   * column from top to bottom.
   */
  private final ComponentCheckBox[] checkBoxes;

  private static LocalizedString label = new LocalizedString(
          "en", "The Following Components Should Have Construction Types:");
  
  
  /**
   * This is true only while setValues runs, so actionPerformed ignores any action events that
   * arrive while boxes are set in code.
   */
  private boolean holdUpdateActions = false;
  
  JPanel panel = new JPanel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  
  
  static
  {
    label.addValue("fi", "Seuraavilla komponenteilla on oltava rakennetyyppi:");
  }

  public ComponentMustHaveTypeSettingsPanel(ComponentMustHaveTypeConstraint cons)
  {    
    constraint = cons;
    checkBoxes = new ComponentCheckBox[] {
    		new ComponentCheckBox(constraint.cpWalls),
            new ComponentCheckBox(constraint.cpSlabs),
            new ComponentCheckBox(constraint.cpRoofs),
            new ComponentCheckBox(constraint.cpColumns),
            new ComponentCheckBox(constraint.cpBeams),
            new ComponentCheckBox(constraint.cpDoors),
            new ComponentCheckBox(constraint.cpWindows),
            new ComponentCheckBox(constraint.cpSpaces),
            new ComponentCheckBox(constraint.cpStairs),
            new ComponentCheckBox(constraint.cpRailings),
            new ComponentCheckBox(constraint.cpObjects),
            new ComponentCheckBox(constraint.cpFurnitures),
            new ComponentCheckBox(constraint.cpLightFixtures),
    };
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    if(holdUpdateActions)
      return;
    
    // Any toggle resets the constraint's checked state and copies the box states into the
    // parameters before listeners are notified.
    constraint.resetChecked();
    setConstraintValues();
    super.notifyParameterChange();
  }
  
  private void jbInit() throws Exception
  {
    jLabel.setText(label.getValue());
    
    setLayout(new BorderLayout());    
    panel.setLayout(gridBagLayout2);
    add(panel, BorderLayout.CENTER);
    
    // Split the checkboxes into three columns.
    final int h = (int) Math.ceil((double)checkBoxes.length / 3);
    
    // Rows start at 1 because row 0 holds the label; y wraps back to 1 after h boxes, and x = i /
    // h picks the column. With 13 boxes, h = ceil(13 / 3) = 5, which gives columns of 5, 5 and 3
    // boxes in rows 1 to 5.
    for (int i = 0, x = 0, y = 1; i < checkBoxes.length; i++, y++)
    {
      if (y > h)
      {
        y = 1;
      }
      x = i / h;
      panel.add(
              checkBoxes[i], 
              new GridBagConstraints(x, y, 1, 1, 0.3, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      checkBoxes[i].addActionListener(this);
    }
    
    // The label spans all three columns in row 0, above the boxes.
    panel.add(
            jLabel,
            new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      
    // This runs after the boxes are registered as listeners, so it relies on the hold flag to keep
    // the first load from writing back.
    setValues();
  } //end jbInit
  
  
  /**
   * Sets the check boxes from the values of their parameters
   * without reacting to the resulting actions.
   */
  private void setValues()
  {
    holdUpdateActions = true;
    
    for(int i = 0; i < checkBoxes.length; i++)
    {
      checkBoxes[i].setSelected(checkBoxes[i].parameter.getBooleanValue());
    }
    
    holdUpdateActions = false;
  }//end setValues
  
  /**
   * Copies each box's selection into its parameter and always returns true.
   */
  public boolean setConstraintValues()
  {
    for(int i = 0; i < checkBoxes.length; i++)
    {
      checkBoxes[i].parameter.setValue(checkBoxes[i].isSelected());
    }
    
    return true;
  }

  /**
   * The constraint restores its parameter values first, and then the boxes are reloaded from them.
   */
  public void cancelParameterValues()
  {
    constraint.cancelParameterValues();
    setValues();
  }

  /**
   * Only the check boxes are enabled or disabled; the label is left as it is.
   */
  public void setEditable(boolean editable)
  {
    for(int i = 0; i < checkBoxes.length; i++)
    {
      checkBoxes[i].setEnabled(editable);
    }//end for
  }//end setEditable

  /**
   * Binds one box to one parameter and takes its text and tooltip from the parameter's name and
   * description.
   */
  private class ComponentCheckBox extends JCheckBox
  {
      private static final long serialVersionUID = 1L;
      private final BooleanParameter parameter;
      
      private ComponentCheckBox(
              BooleanParameter parameter)
      {
          this.parameter = parameter;
          setText(parameter.getName());
          setToolTipText(parameter.getDescription());
      }
  }
  
}//end class ComponentMustHaveTypeSettingsPanel
