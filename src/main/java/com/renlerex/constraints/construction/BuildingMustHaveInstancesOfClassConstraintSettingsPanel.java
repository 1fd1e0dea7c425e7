/*
 * Settings panel for BuildingMustHaveInstancesOfClassConstraint that lays out the constraint's
 * parameter panels in a two-column grid. It adds two radio buttons for the boolean
 * cpAllRowsMustMatch and keeps them in sync in both directions: clicking writes the parameter and
 * reports a change, and cancel restores the button state from the saved value. Every parameter
 * panel reports changes to this panel, which also handles enabling and cancelling for all of them.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

@ExtensionInterface
public class BuildingMustHaveInstancesOfClassConstraintSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;
    private BuildingMustHaveInstancesOfClassConstraint rule;
    private final JRadioButton requireAllButton;
    private final JRadioButton requireAtLeastOneButton;

    BuildingMustHaveInstancesOfClassConstraintSettingsPanel(
        final BuildingMustHaveInstancesOfClassConstraint constraint)
    {
        super(constraint, true);
        rule = constraint;

        requireAllButton = new JRadioButton(constraint.getString("cpAllRowsMustMatch.NAME_ALL"));
        requireAllButton.setToolTipText(constraint.getString("cpAllRowsMustMatch.DESCRIPTION_ALL"));
        requireAtLeastOneButton =
            new JRadioButton(constraint.getString("cpAllRowsMustMatch.NAME_AT_LEAST_ONE"));
        requireAtLeastOneButton.setToolTipText(constraint
            .getString("cpAllRowsMustMatch.DESCRIPTION_AT_LEAST_ONE"));

        // The group keeps the two buttons mutually exclusive, so exactly one stands for the
        // parameter's value.
        final ButtonGroup bg = new ButtonGroup();
        bg.add(requireAllButton);
        bg.add(requireAtLeastOneButton);

        boolean isAllRequired = constraint.cpAllRowsMustMatch.getBooleanValue();
        // The initial state is set before the item listeners are attached, so building the panel
        // fires no parameterChanged.
        bg.setSelected(
            isAllRequired ? requireAllButton.getModel() : requireAtLeastOneButton.getModel(),
            true);

        setLayout(new GridBagLayout());

        // Column 0 layout: the domain value spans both columns in row 0, rows 1 to 3 hold name
        // labels, the required-classes table in row 4 takes weighty 1 to absorb extra height, and
        // the radio buttons sit in rows 5 and 6.
        final GridBagConstraints gbc =
            new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                   GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        final ConstraintParameterSettingPanel domainParamPanel =
            constraint.cpDomain.getSettingParameterPanel();
        final ConstraintParameterSettingPanel requiredInScopeParamPanel =
            constraint.cpRequiredInScope.getSettingParameterPanel();
        final ConstraintParameterSettingPanel classificationParamPanel =
            constraint.cpClassification.getSettingParameterPanel();
        final ConstraintParameterSettingPanel checkUnclassifiedParamPanel =
            constraint.cpCheckUnclassified.getSettingParameterPanel();
        final ConstraintParameterSettingPanel requiredClassesParamPanel =
            constraint.cpRequiredClasses.getSettingParameterPanel();

        add(domainParamPanel.getValueComponent(), gbc);
        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        add(requiredInScopeParamPanel.getNameComponent(), gbc);
        ++gbc.gridy;
        add(classificationParamPanel.getNameComponent(), gbc);
        ++gbc.gridy;
        add(checkUnclassifiedParamPanel.getNameComponent(), gbc);
        ++gbc.gridy;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        add(requiredClassesParamPanel.getValueComponent(), gbc);
        ++gbc.gridy;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        add(requireAllButton, gbc);
        ++gbc.gridy;
        // Changing the shared insets object only affects later adds, because GridBagLayout copies
        // the constraints when each component is added.
        gbc.insets.top = 0; // Use a small gap between the two radio buttons.
        add(requireAtLeastOneButton, gbc);

        // Column 1 holds the value components beside the labels in rows 1 to 3, and weightx 1
        // gives them the spare width.
        final GridBagConstraints gbc2 =
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                   GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0);
        add(requiredInScopeParamPanel.getValueComponent(), gbc2);
        ++gbc2.gridy;
        add(classificationParamPanel.getValueComponent(), gbc2);
        ++gbc2.gridy;
        add(checkUnclassifiedParamPanel.getValueComponent(), gbc2);

        domainParamPanel.addConstraintParameterChangedListener(this);
        requiredInScopeParamPanel.addConstraintParameterChangedListener(this);
        classificationParamPanel.addConstraintParameterChangedListener(this);
        checkUnclassifiedParamPanel.addConstraintParameterChangedListener(this);
        requiredClassesParamPanel.addConstraintParameterChangedListener(this);

        // One click can fire this listener for both buttons, the deselect and then the select.
        // Each call reads requireAllButton directly, so the final call leaves the parameter equal
        // to that button's state.
        final ItemListener itemListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                constraint.cpAllRowsMustMatch.setValue(requireAllButton.isSelected());
                parameterChanged(new ParameterChangedEvent(this, constraint.cpAllRowsMustMatch));
            }
        };
        requireAllButton.addItemListener(itemListener);
        requireAtLeastOneButton.addItemListener(itemListener);
    }

    @Override
    public void setEditable(boolean editable)
    {
        requireAllButton.setEnabled(editable);
        requireAtLeastOneButton.setEnabled(editable);

        // Enables or disables every control parameter's panel together with the two radio buttons.
        final ConstraintParameter[] params = rule.getControlParameters();
        for (final ConstraintParameter param : params) {
            final ConstraintParameterSettingPanel paramPanel = param.getSettingParameterPanel();
            paramPanel.setEnabled(editable);
        }
    }

    @Override
    public void cancelParameterValues()
    {
        // Each panel reverts its own value; for cpAllRowsMustMatch the buttons are then reset from
        // the reverted value, which may fire the item listener and write that same value back.
        final ConstraintParameter[] params = rule.getControlParameters();
        for (final ConstraintParameter param : params) {
            final ConstraintParameterSettingPanel paramPanel = param.getSettingParameterPanel();
            paramPanel.cancel();

            if (param == rule.cpAllRowsMustMatch) {
                final Boolean savedValue = (Boolean) param.cloneValue();
                // In a ButtonGroup only selecting a button takes effect, so setting both buttons
                // makes sure the right one ends up selected whichever value was saved.
                requireAllButton.setSelected(savedValue);
                requireAtLeastOneButton.setSelected(!savedValue);
            }
        }
    }
}
