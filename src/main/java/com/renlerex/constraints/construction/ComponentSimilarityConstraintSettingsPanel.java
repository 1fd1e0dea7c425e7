/*
 * A Swing panel for the similarity rule's settings. It lays out the filter panel, the property
 * table panel and two radio buttons that choose model or building-storey scope. A radio click or a
 * change in either embedded parameter panel marks the rule unchecked, writes the radio choice into
 * the rule's similarIn parameter and notifies listeners. holdUpdateActions suppresses that path
 * while the buttons are set from the parameter, at construction and on cancel.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Reads and writes the rule's package-visible parameters directly.
 */
@ExtensionInterface
public class ComponentSimilarityConstraintSettingsPanel
    extends ConstraintSettingsPanel
    implements ParameterChangedListener, ActionListener
{
    private static final long serialVersionUID = 1L;

    private ComponentSimilarityConstraint constraint;

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel similarInLabel = new JLabel();
    JRadioButton modelRadioButton = new JRadioButton();
    JRadioButton storeyRadioButton = new JRadioButton();
    ButtonGroup similarInButtonGroup = new ButtonGroup();

    /**
     * True only while updateRadioButtons sets the buttons, so those programmatic changes do not
     * write back to similarIn.
     */
    private boolean holdUpdateActions = false;

    public ComponentSimilarityConstraintSettingsPanel(ComponentSimilarityConstraint constraint)
    {
        try {
            this.constraint = constraint;
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The filter and property table fill the first two grid rows across both columns and take all
     * extra space. The label and buttons sit in column 0 below them.
     */
    private void buildLayout()
    {
        this.setLayout(gridBagLayout1);
        similarInLabel.setText(constraint.getString("similarIn.NAME"));
        similarInLabel.setToolTipText(constraint.getString("similarIn.DESCRIPTION"));
        modelRadioButton.setText(constraint.getString("modelName"));
        modelRadioButton.setToolTipText(constraint.getString("modelTooltip"));
        storeyRadioButton.setText(constraint.getString("buildingStoreyName"));
        storeyRadioButton.setToolTipText(constraint.getString("buildingStoreyTooltip"));

        ConstraintParameterSettingPanel comparedPropertyPanel =
            constraint.cpComponentComparedIdenticalProperty.getSettingParameterPanel();
        ConstraintParameterSettingPanel filterPanel =
            constraint.cpFilterParameter.getSettingParameterPanel();

        add(filterPanel.getValueComponent(),
            new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(comparedPropertyPanel.getValueComponent(),
            new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(similarInLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 3, 5), 0, 0));
        add(modelRadioButton,
            new GridBagConstraints(0, 3, 1, 1, 0.5, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(2, 5, 3, 5), 0, 0));
        add(storeyRadioButton,
            new GridBagConstraints(0, 4, 1, 1, 0.5, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(2, 5, 5, 5), 0, 0));

        // Runs before any listener is attached, so the initial selection triggers no update.
        updateRadioButtons();

        modelRadioButton.addActionListener(this);
        storeyRadioButton.addActionListener(this);

        filterPanel.addConstraintParameterChangedListener(this);
        comparedPropertyPanel.addConstraintParameterChangedListener(this);

        similarInButtonGroup.add(modelRadioButton);
        similarInButtonGroup.add(storeyRadioButton);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (holdUpdateActions) {
            return;
        }
        // Any edit marks the constraint unchecked, writes the radio choice to similarIn, then
        // notifies listeners.
        constraint.resetChecked();
        // Set the attributes to the constraint
        setConstraintValues();
        super.notifyParameterChange();
    }

    public void parameterChanged(ParameterChangedEvent e)
    {
        // The event is not read, so null is passed; edits in the embedded panels take the same
        // path as radio clicks.
        actionPerformed(null);
    }

    private void updateRadioButtons()
    {
        // Update radio buttons without inducing action events
        holdUpdateActions = true;
        if (constraint.similarIn.getEnumValue().getSelectedItem().equals("bs")) {
            modelRadioButton.setSelected(false);
            storeyRadioButton.setSelected(true);
        } else {
            modelRadioButton.setSelected(true);
            storeyRadioButton.setSelected(false);
        }
        holdUpdateActions = false;
    }

    /**
     * When the model button is not selected, the stored choice is "bs", even if neither button is
     * selected. Always returns true.
     */
    public boolean
        setConstraintValues()
    {
        if (modelRadioButton.isSelected()) {
            constraint.similarIn.getEnumValue().setSelectedItem("model");
        } else {
            constraint.similarIn.getEnumValue().setSelectedItem("bs");
        }

        return true;
    }

    public void cancelParameterValues()
    {
        // Cancels through the rule's cancel support, then resets the buttons to the stored
        // similarIn value.
        constraint.cancelEvaluation();
        updateRadioButtons();
    }

    public void setEditable(boolean bIsEditable)
    {

        // Enables or disables both embedded panels and the two radio buttons together.
        constraint.cpFilterParameter.getSettingParameterPanel().setEnabled(bIsEditable);
        constraint.cpComponentComparedIdenticalProperty.getSettingParameterPanel().setEnabled(bIsEditable);
        modelRadioButton.setEnabled(bIsEditable);
        storeyRadioButton.setEnabled(bIsEditable);
    }

}
