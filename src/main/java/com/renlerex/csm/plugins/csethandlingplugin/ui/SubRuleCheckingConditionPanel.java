/*
 * Shows four radio buttons, one per SubRulesCheckingCondition value, for choosing how the sub
 * rules of a group rule are checked. selectCondition sets the buttons from a condition, and
 * getCondition reads the condition back from the selected button, using the same four pairs in
 * both directions. An item listener compares the selection with the condition of the Constraint
 * shown in the given InfoPanel. When they differ, it calls refresh(true) on that panel.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Constraint.SubRulesCheckingCondition;
import com.renlerex.saf.core.ui.SafRadioButton;
import com.renlerex.saf.core.ui.SafRadioButtonPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class implements a panel which consist of radio buttons representing possible checking
 * condition for sub rules in group rule.
 */
class SubRuleCheckingConditionPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Groups the four buttons, which appear in the order all-if-passed, all-if-failed,
     * only-failed, only-passed.
     */
    private final SafRadioButtonPanel radioButtonPanel;

    private final SafRadioButton allComponentsIfPassedRB;

    private final SafRadioButton allComponentsIfFailedRB;

    private final SafRadioButton onlyPassedComponentsRB;

    private final SafRadioButton onlyFailedComponentsRB;


    SubRuleCheckingConditionPanel(final InfoPanel infoPanel)
    {
        super(new GridBagLayout());

        // Places everything in a single cell at row 0, column 0, anchored top-left and not
        // stretched, with horizontal weight 1.0.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        // Button labels come from the plugin's resources under the keys given below.
        ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();

        allComponentsIfPassedRB =
            new SafRadioButton("SubRuleCheckingConditionPanel.AllComponentsIfPassed", resources);
        allComponentsIfFailedRB =
            new SafRadioButton("SubRuleCheckingConditionPanel.AllComponentsIfFailed", resources);
        onlyPassedComponentsRB =
            new SafRadioButton("SubRuleCheckingConditionPanel.OnlyPassedComponents", resources);
        onlyFailedComponentsRB =
            new SafRadioButton("SubRuleCheckingConditionPanel.OnlyFailedComponents", resources);

        radioButtonPanel =
            new SafRadioButtonPanel(
                new SafRadioButton[] { allComponentsIfPassedRB, allComponentsIfFailedRB,
                    onlyFailedComponentsRB, onlyPassedComponentsRB }, null, true, null);

        add(radioButtonPanel, gbc);
        // Borrows a text field's border so the button group is framed like an input field.
        setBorder(new JTextField().getBorder());

        radioButtonPanel.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // With a null InfoPanel the listener does nothing, while selectCondition and
                // getCondition still work.
                if (infoPanel != null)
                {
                    Object currentEntity = infoPanel.currentEntity;
                    SubRulesCheckingCondition condition = getCondition();
                    if (condition != null)
                    {
                        // Refreshes only when the selection differs from the constraint's stored
                        // condition, so selecting the constraint's own condition through
                        // selectCondition triggers no refresh; an entity that is not a Constraint
                        // never triggers one.
                        if (currentEntity instanceof Constraint
                            && !((Constraint)currentEntity).getSubRulesCheckingCondition().equals(
                                condition))
                        {
                            infoPanel.refresh(true);
                        }
                    }
                }

            }
        });

    }


    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Passed on explicitly because disabling a Swing container does not disable its children.
        radioButtonPanel.setEnabled(enabled);

    }


    /**
     * Maps the condition to its button; null or any other value leaves the current selection as it
     * is.
     */
    void selectCondition(SubRulesCheckingCondition condition)
    {
        SafRadioButton selectedButton = null;

        if (condition == SubRulesCheckingCondition.AllComponentsIfPassed)
        {
            selectedButton = allComponentsIfPassedRB;
        }
        else if (condition == SubRulesCheckingCondition.AllComponentsIfFailed)
        {
            selectedButton = allComponentsIfFailedRB;
        }
        else if (condition == SubRulesCheckingCondition.OnlyFailedComponents)
        {
            selectedButton = onlyFailedComponentsRB;
        }
        else if (condition == SubRulesCheckingCondition.OnlyPassedComponents)
        {
            selectedButton = onlyPassedComponentsRB;
        }
        
        if(selectedButton != null){
            radioButtonPanel.setSelectedButton(selectedButton);
        }
    }


    /**
     * Checks the buttons in panel order and returns null when none is selected, which the listener
     * treats as nothing to compare.
     */
    SubRulesCheckingCondition getCondition()
    {
        if(allComponentsIfPassedRB.isSelected()){
            return SubRulesCheckingCondition.AllComponentsIfPassed;
        }else if(allComponentsIfFailedRB.isSelected()){
            return SubRulesCheckingCondition.AllComponentsIfFailed;
        }else if(onlyFailedComponentsRB.isSelected()){
            return SubRulesCheckingCondition.OnlyFailedComponents;
        }else if(onlyPassedComponentsRB.isSelected()){
            return SubRulesCheckingCondition.OnlyPassedComponents;
        }
        
        return null;
    }

}
