/*
 * Builds the Swing settings form for a rule that compares a property value of checked components
 * against a target value or against properties of other components, and keeps the form's dependent
 * options in step with the current selections. The constructor lays out three titled sections
 * (checked components with the target value, compared components, categorization), mostly from the
 * value and name components of the rule's own parameter panels. It then synchronises every
 * dependent option once and registers itself as a change listener on the logic's parameters. From
 * then on `parameterChanged` dispatches on which parameter changed and reruns only the update
 * methods that depend on it. Those updates show or hide groups of components, switch the
 * target-value card, narrow the lists of allowed enum names, and set the entity class used by the
 * property pickers.
 */
package com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule;

import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.ComparedComponentType;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.NumericTypes;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.QuantifierTypes;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.TargetValueTypes;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.FilterParameterSettingPanel;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@ExtensionInterface
final class ComparisonBetweenPropertyValuesRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;
    private final ComparisonBetweenPropertyValuesRule rule;
    /**
     * Card panel holding one sub-panel per target value kind, each keyed by the name of a
     * `TargetValueTypes` constant, so `updateTargetValueCard` can select a card by enum name.
     */
    private final JPanel rightPanel = new JPanel(new CardLayout());
    /**
     * Built lazily by `getRelationAndDirectionPanel`; `updateRelationPanelVisibility` dereferences
     * it, so it must exist before any visibility update runs.
     */
    private JPanel relationAndDirectionPanel;
    private JComboBox<RelationReference> relationTypeComboBox;
    private JRadioButton forwardButton;
    private JRadioButton backwardButton;
    /**
     * Components shown and hidden together, depending on whether the compared components are the
     * checked components themselves.
     */
    private final Component[] comparedComponentFilterComponents;
    private final Component[] comparedComponentPropertyComponents;
    private final Component[] factorComponents;
    private JLabel forwardLabel;
    private JLabel backwardLabel;

    /**
     * The calls that build the layout must come before `updateAllVisibility`: they create the
     * relation panel, the direction buttons and the cards that the update methods read.
     */
    ComparisonBetweenPropertyValuesRuleSettingsPanel(ComparisonBetweenPropertyValuesRule rule, RuleLogic logic)
    {
        super(rule, true);
        this.rule = rule;
        // Column 0 with full horizontal weight. Vertical weight stays 0 for the first two
        // sections, so they keep their preferred height.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
        add(this.createCheckedComponentsPanel(), constraints);
        ++constraints.gridy;
        add(this.createComparedComponentsPanel(), constraints);
        ++constraints.gridy;
        // Only the categorization section gets vertical weight, so it absorbs any extra height of
        // the form.
        constraints.weighty = 1.0D;
        add(this.createCategorizationPanel(), constraints);
        // Collected after the panels are built so the arrays refer to the same components already
        // added to the layout, which the visibility updates then toggle.
        this.comparedComponentFilterComponents = new Component[] {
            (rule.relatedComponentFilter.getSettingParameterPanel()).getValueComponent(),
            (rule.comparedComponentsQuantifier.getSettingParameterPanel()).getNameComponent(),
            (rule.comparedComponentsQuantifier.getSettingParameterPanel()).getValueComponent() };
        this.comparedComponentPropertyComponents = new Component[] {
            (rule.comparedProperty.getSettingParameterPanel()).getNameComponent(),
            (rule.comparedProperty.getSettingParameterPanel()).getValueComponent() };
        this.factorComponents = new Component[] { (rule.factor.getSettingParameterPanel()).getNameComponent(),
            (rule.factor.getSettingParameterPanel()).getValueComponent() };
        // Brings every dependent option in line with the rule's stored values before the user sees
        // the form.
        this.updateAllVisibility();
        // Listeners are attached only after the initial sync, so the changes made by
        // `updateAllVisibility` happen before this panel is listening. Registration uses the
        // logic's parameter list, while `setEditable` walks the rule's parameter list.
        ConstraintParameter[] parameters = logic.getParameters();
        ConstraintParameter[] parameterArray = parameters;
        int count = parameters.length;

        for (int index = 0; index < count; ++index)
        {
            ConstraintParameter parameter = parameterArray[index];
            parameter.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }

    }

    /**
     * Applies the same visibility flag to each component in the array; an empty array does
     * nothing.
     */
    private void setComponentsVisible(Component[] components, boolean visible)
    {
        Component[] componentArray = components;
        int count = components.length;
        for (int index = 0; index < count; ++index)
        {
            Component component = componentArray[index];
            component.setVisible(visible);
        }

    }

    /**
     * Runs every update once, in this order, when the form is created. Later changes go through
     * `parameterChanged`, which reruns only the affected subset.
     */
    private void updateAllVisibility()
    {
        this.updateComparedComponentFilterVisibility();
        this.updateRelationPanelVisibility();
        this.updateNumericFormat();
        this.updateTargetValueCard();
        this.updateFactorVisibility();
        this.updateComparedPropertyVisibility();
        this.updatePropertyEntityAndOperators();
        this.updateComparedPropertyFilter();
        this.updateComparedComponentTypes();
        this.updateQuantifierOptions();
        this.updateNumericTypeOptions();
    }

    /**
     * Wraps the categorization parameter's editor in a titled panel. With fill BOTH and full
     * weight, the editor grows with the panel.
     */
    private JPanel createCategorizationPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);
        panel.add(rule.categorization.getSettingParameterPanel().getValueComponent(), constraints);
        panel.setBorder(BorderFactory.createTitledBorder(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.Categorization")));
        return panel;
    }

    /**
     * Card for enumeration targets. The table header is removed so only the rows of the enum
     * target table are shown.
     */
    private JPanel createEnumerationPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(rule.enumTargetType.getSettingParameterPanel().getValueComponent(), BorderLayout.CENTER);
        rule.enumTargetType.getTable().setTableHeader(null);
        return panel;
    }

    /**
     * Card for string targets: the target value editor stretched horizontally across a single
     * cell.
     */
    private JPanel createStringPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        ConstraintParameterSettingPanel settingParameterPanel = rule.targetValue.getSettingParameterPanel();
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0);
        panel.add(settingParameterPanel.getValueComponent(), constraints);
        return panel;
    }

    /**
     * Card for numeric targets: the numeric type selector sits at its natural width in column 0,
     * and the value editor takes the remaining width in column 1, 10 pixels to its right.
     */
    private JPanel createNumericPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        ConstraintParameterSettingPanel settingPanel = rule.numericTargetType.getSettingParameterPanel();
        ConstraintParameterSettingPanel numericSettingPanel = rule.numericTargetValue.getSettingParameterPanel();
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0);
        panel.add(settingPanel.getValueComponent(), constraints);
        ++constraints.gridx;
        constraints.weightx = 1.0D;
        constraints.insets.left = 10;
        panel.add(numericSettingPanel.getValueComponent(), constraints);
        return panel;
    }

    /**
     * Card for boolean targets: the parameter's name label in column 0 and its value editor
     * filling column 1.
     */
    private JPanel createBooleanPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        ConstraintParameterSettingPanel settingPanel = rule.booleanTargetValue.getSettingParameterPanel();
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 10), 0, 0);
        panel.add(settingPanel.getNameComponent(), constraints);
        ++constraints.gridx;
        constraints.weightx = 1.0D;
        panel.add(settingPanel.getValueComponent(), constraints);
        return panel;
    }

    /**
     * Card used when the target is another property: the checked-property label and picker, with
     * the picker taking the remaining width.
     */
    private JPanel createComparedPropertyPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        ConstraintParameterSettingPanel settingParameterPanel = rule.checkedProperty.getSettingParameterPanel();
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0);
        panel.add(settingParameterPanel.getNameComponent(), constraints);
        ++constraints.gridx;
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        constraints.insets.left = 5;
        panel.add(settingParameterPanel.getValueComponent(), constraints);
        return panel;
    }

    /**
     * Lays out a two-row grid. Row 0 holds the target option label, the option selector and the
     * card panel, which takes the spare width. Row 1 holds the factor label, with the factor
     * editor spanning the two columns to its right. Filling `rightPanel` here is what gives the
     * cards their names before `updateTargetValueCard` looks them up.
     */
    private JPanel createTargetValuePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.TargetValue")));
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 0), 0, 0);
        ConstraintParameterSettingPanel targetValueOptionSettingPanel = rule.targetValueOption.getSettingParameterPanel();
        ConstraintParameterSettingPanel factorSettingPanel = rule.factor.getSettingParameterPanel();
        panel.add(targetValueOptionSettingPanel.getNameComponent(), constraints);
        ++constraints.gridx;
        constraints.weighty = 1.0D;
        panel.add(targetValueOptionSettingPanel.getValueComponent(), constraints);
        // Each card is registered under its enum constant's name; `updateTargetValueCard` shows
        // the card whose name matches the selected option.
        this.rightPanel.add(this.createBooleanPanel(), TargetValueTypes.BOOLEAN.name());
        this.rightPanel.add(this.createNumericPanel(), TargetValueTypes.NUMERIC.name());
        this.rightPanel.add(this.createStringPanel(), TargetValueTypes.STRING.name());
        this.rightPanel.add(this.createEnumerationPanel(), TargetValueTypes.ENUMERATION.name());
        this.rightPanel.add(this.createComparedPropertyPanel(), TargetValueTypes.COMPARED_PROPERTY.name());
        ++constraints.gridx;
        constraints.insets.right = 10;
        constraints.insets.top = 0;
        constraints.weightx = 1.0D;
        panel.add(this.rightPanel, constraints);
        // Resets to column 0 on the next row and clears the horizontal weight, so the factor label
        // does not stretch.
        constraints.gridx = 0;
        ++constraints.gridy;
        constraints.weightx = 0.0D;
        panel.add(factorSettingPanel.getNameComponent(), constraints);
        ++constraints.gridx;
        // The factor editor spans columns 1 and 2, under both the option selector and the card
        // panel.
        constraints.gridwidth = 2;
        constraints.weightx = 1.0D;
        panel.add(factorSettingPanel.getValueComponent(), constraints);
        return panel;
    }

    /**
     * Places the checked component filter across three columns in row 0 and the target value
     * section below it, both inside one titled border.
     */
    private JPanel createCheckedComponentsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);
        FilterParameterSettingPanel settingParameterPanel =
            (FilterParameterSettingPanel)rule.checkedComponentFilter.getSettingParameterPanel();
        // Turns on the filter's type part, whose component classes drive
        // `updateComparedComponentTypes` and `updatePropertyEntityAndOperators`.
        settingParameterPanel.setIncludeType(true);
        panel.add(settingParameterPanel.getValueComponent(), constraints);
        ++constraints.gridy;
        constraints.gridx = 0;
        constraints.gridwidth = 3;
        constraints.insets.right = 10;
        panel.add(this.createTargetValuePanel(), constraints);
        panel.setBorder(BorderFactory.createTitledBorder(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.CheckedComponents")));
        return panel;
    }

    /**
     * Lays out a label column and a value column using two constraint objects. `constraints`
     * places the labels in column 0 on rows 0, 2, 3 and 4, plus the related filter spanning three
     * columns on row 1. `constraints2` places the values in column 1 on rows 0, 2, 3 and 4, with
     * the relation panel beside the type selector in column 2 of row 0.
     */
    private JPanel createComparedComponentsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.ComparedComponents")));
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
        GridBagConstraints constraints2 = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);
        panel.add(rule.comparedComponentsType.getSettingParameterPanel().getNameComponent(), constraints);
        ++constraints.gridy;
        // The related-component filter on row 1 spans all three columns; the width goes back to 1
        // for the labels after it.
        constraints.gridwidth = 3;
        FilterParameterSettingPanel settingParameterPanel =
            (FilterParameterSettingPanel)rule.relatedComponentFilter.getSettingParameterPanel();
        settingParameterPanel.setIncludeType(true);
        panel.add(settingParameterPanel.getValueComponent(), constraints);
        ++constraints.gridy;
        constraints.gridwidth = 1;
        panel.add(rule.comparedComponentsQuantifier.getSettingParameterPanel().getNameComponent(), constraints);
        ++constraints.gridy;
        constraints.insets.bottom = 0;
        panel.add(rule.comparedProperty.getSettingParameterPanel().getNameComponent(), constraints);
        ++constraints.gridy;
        constraints.insets.bottom = 10;
        panel.add(rule.comparisonOperator.getSettingParameterPanel().getNameComponent(), constraints);
        panel.add(rule.comparedComponentsType.getSettingParameterPanel().getValueComponent(), constraints2);
        ++constraints2.gridx;
        constraints2.weightx = 1.0D;
        constraints2.fill = GridBagConstraints.BOTH;
        // The relation panel sits at column 2 of row 0, next to the compared components type
        // selector, and fills its cell.
        panel.add(this.getRelationAndDirectionPanel(), constraints2);
        // Jumps back to row 2 for the quantifier value, because row 1 is taken by the full-width
        // filter.
        constraints2.gridy = 2;
        constraints2.gridx = 1;
        constraints2.insets.top = 10;
        constraints2.fill = GridBagConstraints.NONE;
        panel.add(rule.comparedComponentsQuantifier.getSettingParameterPanel().getValueComponent(), constraints2);
        ++constraints2.gridy;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        // From here the width stays 2, so both the property picker and the operator selector below
        // it span columns 1 and 2.
        constraints2.gridwidth = 2;
        panel.add(rule.comparedProperty.getSettingParameterPanel().getValueComponent(), constraints2);
        constraints2.fill = GridBagConstraints.NONE;
        ++constraints2.gridy;
        constraints2.insets.bottom = 10;
        panel.add(rule.comparisonOperator.getSettingParameterPanel().getValueComponent(), constraints2);
        return panel;
    }

    /**
     * Built once and cached. Repeated calls return the same panel, so it is added to the layout
     * only once, by `createComparedComponentsPanel`. Row 0 holds the relation label, the relation
     * type combo box and the follow-chain option. Row 1 holds the direction label and the
     * radio-button panel.
     */
    private JPanel getRelationAndDirectionPanel()
    {
        if (this.relationAndDirectionPanel == null)
        {
            this.relationAndDirectionPanel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            ConstraintParameterSettingPanel settingParameterPanel = rule.relation.getSettingParameterPanel();
            ConstraintParameterSettingPanel followSettingPanel = rule.followRelationChain.getSettingParameterPanel();
            this.relationAndDirectionPanel.add(settingParameterPanel.getNameComponent(), constraints);
            ++constraints.gridx;
            this.relationAndDirectionPanel.add(this.getRelationTypeComboBox(), constraints);
            ++constraints.gridx;
            this.relationAndDirectionPanel.add(followSettingPanel.getNameComponent(), constraints);
            ++constraints.gridx;
            constraints.insets.right = 10;
            constraints.weightx = 1.0D;

            this.relationAndDirectionPanel.add(followSettingPanel.getValueComponent(), constraints);
            ++constraints.gridy;
            constraints.gridx = 0;
            constraints.weighty = 1.0D;
            constraints.weightx = 0.0D;
            constraints.insets.bottom = 10;
            this.relationAndDirectionPanel.add(rule.relationDirection.getSettingParameterPanel().getNameComponent(),
                constraints);
            ++constraints.gridx;
            constraints.weightx = 1.0D;
            this.relationAndDirectionPanel.add(this.createDirectionPanel(), constraints);
            this.relationAndDirectionPanel.setBorder(BorderFactory.createTitledBorder(rule.getString("Relation")));
        }

        return this.relationAndDirectionPanel;
    }

    /**
     * Created once and listed with every known relation reference, preselecting the rule's current
     * one. Selecting an item before the listener is attached keeps the initial selection from
     * being written back to the rule.
     */
    private JComboBox<RelationReference> getRelationTypeComboBox()
    {
        if (this.relationTypeComboBox == null)
        {
            this.relationTypeComboBox = new JComboBox<>(RelationReference.getRelationReferences());
            RelationReference relationReference = this.rule.getRelationReference();
            this.relationTypeComboBox.setSelectedItem(relationReference);
            this.relationTypeComboBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent event)
                {
                    // The item listener gets a DESELECTED event for the old item and a SELECTED
                    // event for the new one; only the SELECTED event updates the rule.
                    if (event.getStateChange() == ItemEvent.SELECTED)
                    {
                        rule.setSelectedRelation((RelationReference)relationTypeComboBox.getSelectedItem());
                    }

                }
            });
        }

        return this.relationTypeComboBox;
    }

    /**
     * Two radio buttons in column 0 and their labels with icons in column 1. The forward button is
     * selected when the direction parameter is true and the backward button when it is false.
     */
    private JPanel createDirectionPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        // A ChangeListener fires on any button model change, such as rollover or press, not only
        // selection. Each time, `parameterChanged` rewrites the direction value from the forward
        // button's state.
        ChangeListener changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent event)
            {
                parameterChanged(new ParameterChangedEvent(event, rule.relationDirection));
            }
        };
        this.forwardButton = new JRadioButton();
        this.forwardButton.setSelected(this.rule.relationDirection.getBooleanValue());
        this.forwardButton.addChangeListener(changeListener);
        panel.add(this.forwardButton, constraints);
        this.backwardButton = new JRadioButton();
        this.backwardButton.setSelected(!this.rule.relationDirection.getBooleanValue());
        this.backwardButton.addChangeListener(changeListener);
        ++constraints.gridy;
        panel.add(this.backwardButton, constraints);
        ++constraints.gridx;
        constraints.gridy = 0;
        constraints.weightx = 1.0D;
        constraints.insets.left = 10;
        this.forwardLabel = new JLabel(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.Forward"));
        this.forwardLabel.setIcon(Icons.getIcon("/icons/toolbar/relation_forward_16x16.png"));
        panel.add(this.forwardLabel, constraints);
        ++constraints.gridy;
        this.backwardLabel = new JLabel(
            rule.getString("ComparisonBetweenPropertyValuesRuleSettingPanel.Backward"));
        this.backwardLabel.setIcon(Icons.getIcon("/icons/toolbar/relation_backward_16x16.png"));
        panel.add(this.backwardLabel, constraints);
        // The button group makes the two buttons mutually exclusive, so the forward button's state
        // alone determines the direction.
        ButtonGroup group = new ButtonGroup();
        group.add(this.forwardButton);
        group.add(this.backwardButton);
        return panel;
    }

    /**
     * The superclass handles the event first. Then only the updates that depend on the changed
     * parameter run; parameters matching no branch trigger nothing extra here.
     */
    @Override
    public void parameterChanged(ParameterChangedEvent event)
    {
        super.parameterChanged(event);
        ConstraintParameter parameter = event.getParameter();
        if (parameter == rule.comparedComponentsType)
        {
            this.updateRelationPanelVisibility();
            this.updateComparedComponentFilterVisibility();
            this.updateComparedPropertyVisibility();
            this.updateComparedPropertyFilter();
        }
        else if (parameter == rule.targetValueOption)
        {
            this.updateNumericFormat();
            this.updateTargetValueCard();
            this.updateFactorVisibility();
            this.updateOperatorOptions();
            this.updateQuantifierOptions();
        }
        else if (parameter == rule.numericTargetType)
        {
            this.updateNumericFormat();
        }
        else if (parameter == rule.relationDirection)
        {
            // The stored direction is derived from the forward button: selected means true,
            // otherwise false.
            rule.relationDirection.setValue(this.forwardButton.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        }
        else if (parameter == rule.comparedProperty)
        {
            // When the compared property cannot be compared with the target property, a warning
            // dialog is shown over the rule's settings panel; the selection itself is left as it
            // is.
            if (!ComparisonBetweenPropertyValuesRule.isCompatible(rule.getComparedReference(),
                rule.getTargetReference()))
            {
                String string = rule.getString("ComparisonBetweenPropertyValuesRule.EvaluationFailed");
                JOptionPane.showMessageDialog(rule.getSettingsPanel(), string, "", JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (parameter == rule.comparedComponentsQuantifier)
        {
            // Choosing COUNT can hide the compared property and removes the size-based numeric
            // types.
            this.updateComparedPropertyVisibility();
            this.updateNumericTypeOptions();
        }
        else if (parameter == rule.checkedComponentFilter)
        {
            this.updatePropertyEntityAndOperators();
            this.updateComparedComponentTypes();
        }
        else if (parameter == rule.relatedComponentFilter)
        {
            this.updateComparedPropertyFilter();
        }
        else if (parameter == rule.checkedProperty)
        {
            this.updateOperatorOptions();
            this.updateFactorVisibility();
            this.updateQuantifierOptions();
        }
    }

    /**
     * If the selected option has no matching card, `CardLayout.show` leaves the current card
     * showing.
     */
    private void updateTargetValueCard()
    {
        TargetValueTypes types;
        types = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.targetValueOption,
            TargetValueTypes.values());
        ((CardLayout) this.rightPanel.getLayout()).show(this.rightPanel, types.name());
    }

    private void updateComparedComponentFilterVisibility()
    {
        ComparedComponentType type;
        type = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.comparedComponentsType,
            ComparedComponentType.values());
        // Hidden only for CHECKED_COMPONENT, because comparing a component with itself needs no
        // related filter or quantifier.
        this.setComponentsVisible(this.comparedComponentFilterComponents,
            type != ComparedComponentType.CHECKED_COMPONENT);
    }

    /**
     * Shown only for RELATED_COMPONENT; every other compared type hides the relation settings.
     */
    private void updateRelationPanelVisibility()
    {
        ComparedComponentType type;
        type = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.comparedComponentsType,
            ComparedComponentType.values());
        this.relationAndDirectionPanel.setVisible(type == ComparedComponentType.RELATED_COMPONENT);
    }

    /**
     * The compared property is shown when comparing with the checked component itself, or for any
     * quantifier other than COUNT. Example: RELATED_COMPONENT with COUNT hides it, since only the
     * number of components is used, while CHECKED_COMPONENT with COUNT still shows it.
     */
    private void updateComparedPropertyVisibility()
    {
        ComparedComponentType type;
        type = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.comparedComponentsType,
            ComparedComponentType.values());
        QuantifierTypes quantifier = ComparisonBetweenPropertyValuesRule
            .getSelectedEnum(rule.comparedComponentsQuantifier, QuantifierTypes.values());
        boolean isQuantifierCount = quantifier == QuantifierTypes.COUNT;
        this.setComponentsVisible(this.comparedComponentPropertyComponents,
            type == ComparedComponentType.CHECKED_COMPONENT || !isQuantifierCount);
    }

    /**
     * `&&` binds tighter than `||`, so the factor is shown for any NUMERIC target, and for
     * COMPARED_PROPERTY only when the target property is numeric. All other target kinds hide it.
     */
    private void updateFactorVisibility()
    {
        TargetValueTypes types;
        types = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.targetValueOption,
            TargetValueTypes.values());
        this.setComponentsVisible(this.factorComponents,
            types == TargetValueTypes.NUMERIC || types == TargetValueTypes.COMPARED_PROPERTY
                && rule.isTargetNumeric());
    }

    /**
     * `contains` tests the exact class objects listed, so only those four classes keep SAME_WALL.
     * The resulting list of names, in enum declaration order, is passed to the compared components
     * type parameter.
     */
    private void updateComparedComponentTypes()
    {
        Collection<Class<? extends Entity>> componentClasses = rule.checkedComponentFilter.getComponentClasses();
        @SuppressWarnings("unchecked")
        Vector<String> values = this.enumNames(ComparedComponentType.values());
        // SAME_WALL is only offered when walls or wall-hosted components are checked
        boolean removeSameWall = true;
        if (componentClasses.contains(SWall.class) || componentClasses.contains(SDoor.class)
            || componentClasses.contains(SWindow.class) || componentClasses.contains(SOpening.class))
        {
            removeSameWall = false;
        }

        if (removeSameWall)
        {
            values.remove(ComparisonBetweenPropertyValuesRule.ComparedComponentType.SAME_WALL.name());
        }

        rule.comparedComponentsType.setValue(values);
    }

    /**
     * COUNT is kept for NUMERIC targets, and for COMPARED_PROPERTY when the checked property's
     * quantity type is `Integer` or `Double`. SUM is kept for both of those target kinds.
     * Examples: a BOOLEAN target removes COUNT and SUM; COMPARED_PROPERTY with a `Double` quantity
     * keeps both; COMPARED_PROPERTY with a `String` quantity removes COUNT only.
     */
    private void updateQuantifierOptions()
    {
        @SuppressWarnings("unchecked")
        Vector<String> values = this.enumNames(QuantifierTypes.values());
        TargetValueTypes type = ComparisonBetweenPropertyValuesRule.getSelectedEnum(
            rule.targetValueOption, TargetValueTypes.values());

        boolean removeQuantifier;
        removeQuantifier = true;
        if (type == TargetValueTypes.COMPARED_PROPERTY)
        {
            Class<?> aClass = rule.checkedProperty.getPropertyReference().getQuantityType();
            if (Integer.class == aClass || Double.class == aClass)
            {
                removeQuantifier = false;
            }
        }
        else if (type == TargetValueTypes.NUMERIC)
        {
            removeQuantifier = false;
        }

        if (removeQuantifier)
        {
            // `Vector.remove(Object)` drops the first equal name and does nothing if it is absent.
            values.remove(QuantifierTypes.COUNT.name());
        }

        if (type != TargetValueTypes.COMPARED_PROPERTY && type != TargetValueTypes.NUMERIC)
        {
            values.remove(QuantifierTypes.SUM.name());
        }

        // A fresh copy of the filtered names is passed to the parameter.
        rule.comparedComponentsQuantifier.setValue(new Vector<>(values));
    }

    /**
     * With the COUNT quantifier only the number of components is compared, so AREA, VOLUME and
     * LENGTH are removed from the numeric types. Any other quantifier keeps the full list.
     */
    private void updateNumericTypeOptions()
    {
        Vector<String> vector = this.enumNames(NumericTypes.values());
        if (ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.comparedComponentsQuantifier,
            QuantifierTypes.values()) == QuantifierTypes.COUNT)
        {
            vector.remove(NumericTypes.AREA.name());
            vector.remove(NumericTypes.VOLUME.name());
            vector.remove(NumericTypes.LENGTH.name());
        }

        rule.numericTargetType.setValue(new Vector<>(vector));
    }

    @SuppressWarnings("all")
    private Vector<String> enumNames(Enum[] enums)
    {
        Vector<String> vector = new Vector<>(enums.length);
        Enum[] enumsArr = enums;

        for (Enum enum1 : enumsArr)
        {
            vector.add(enum1.name());
        }

        return vector;
    }

    /**
     * The allowed operators come from the target reference's operator set and are converted to
     * keys by the rule. The comparison operator parameter then gets that list in place of the
     * previous one.
     */
    private void updateOperatorOptions()
    {
        String[] arr = rule.getOperatorKeys(rule.getTargetReference().getOperators());
        Vector<String> newOperators = new Vector<>(Arrays.asList(arr));
        rule.comparisonOperator.setValue(newOperators);
    }

    /**
     * The compared property is picked from the checked components when comparing with themselves,
     * and from the related-component filter in every other case.
     */
    private void updateComparedPropertyFilter()
    {
        ComparedComponentType type;
        type = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.comparedComponentsType,
            ComparedComponentType.values());
        FilterParameter filter;
        if (type == ComparedComponentType.CHECKED_COMPONENT)
        {
            filter = rule.checkedComponentFilter;
        }
        else
        {
            filter = rule.relatedComponentFilter;
        }

        this.applyEntityClass(filter, rule.comparedProperty);
    }

    /**
     * Updates the checked property's entity class before the operator list, so the operators are
     * recomputed after the property picker has been narrowed.
     */
    private void updatePropertyEntityAndOperators()
    {
        this.applyEntityClass(rule.checkedComponentFilter, rule.checkedProperty);
        this.updateOperatorOptions();
    }

    /**
     * Narrows the property picker to a class only when the filter names exactly one. Example: a
     * filter for just `SWall` gives `SWall`, while `SDoor` plus `SWindow`, or no classes at all,
     * gives the general `Entity` class.
     */
    private void applyEntityClass(FilterParameter filter, PropertyParameter propertyParameter)
    {
        List<Class<? extends Entity>> classes = new ArrayList<>(filter.getComponentClasses());
        Class<? extends Entity> entityClass = classes.size() == 1 ? classes.get(0) : Entity.class;
        ((PropertyParameterSettingPanel)propertyParameter.getSettingParameterPanel()).setEntityClass(entityClass);
    }

    /**
     * Only acts for NUMERIC targets. It applies the selected numeric type's `Format` to the value
     * editor and repaints it so the shown value uses the new format. For other target kinds the
     * editor keeps its previous format.
     */
    private void updateNumericFormat()
    {
        if (ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.targetValueOption,
            TargetValueTypes.values()) == TargetValueTypes.NUMERIC)
        {
            Format format = ComparisonBetweenPropertyValuesRule.getSelectedEnum(rule.numericTargetType,
                NumericTypes.values()).getFormat();
            RealParameterSettingPanel panel = (RealParameterSettingPanel)rule.numericTargetValue.getSettingParameterPanel();
            panel.setFormat(format);
            panel.getValueComponent().repaint();
        }

    }

    /**
     * The forward and backward buttons, their labels and the relation combo box are not part of
     * any parameter's panel, so they are enabled and disabled separately after the parameter
     * panels. These fields are set during construction, so this method relies on the form having
     * been built.
     */
    @Override
    public void setEditable(boolean enabled)
    {
        ConstraintParameter[] parameterArray = rule.getParameters();
        int count = parameterArray.length;

        for (int index = 0; index < count; ++index)
        {
            ConstraintParameter parameter = parameterArray[index];
            parameter.getSettingParameterPanel().setEnabled(enabled);
        }

        this.forwardButton.setEnabled(enabled);
        this.backwardButton.setEnabled(enabled);
        this.forwardLabel.setEnabled(enabled);
        this.backwardLabel.setEnabled(enabled);
        this.relationTypeComboBox.setEnabled(enabled);
    }
}
