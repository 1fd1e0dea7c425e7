/*
 * Builds the Swing settings panel for a ramp rule as a single column of four titled sub-panels:
 * vertical access classification, ramp requirements, handrails and space classification. Each
 * sub-panel is filled with the name and value components taken from the setting panels of the
 * rule's parameters. The constructor builds the sub-panels in that order through lazy create
 * methods that cache their result in fields. It then registers this panel as a change listener on
 * every control parameter's setting panel. The ramp sub-panel embeds a card-switched requirements
 * table chosen by two radio buttons, whose actions write a boolean parameter and call
 * notifyParameterChange.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Package-private settings panel for a RampRule, built completely in its constructor.
 */
@ExtensionInterface
final class RampRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Each sub-panel field stays null until its create method first runs, and then holds the built
     * panel so that later calls return it without rebuilding.
     */
    private JPanel verticalPanel = null;
    private JPanel rampPanel = null;
    private JPanel requirementsTablePanel;
    /**
     * The two radio buttons are assigned only inside createRequirementsTablePanel, which the
     * constructor reaches through createRampPanel, and setEditable dereferences both of them.
     */
    private JRadioButton enterInSlopeButton;
    private JRadioButton enterInGradientButton;
    private JPanel spacePanel = null;
    private JPanel handrailPanel = null;
    private final RampRule rule;

    RampRuleSettingsPanel(RampRule rule,
                          boolean isSettingEditable)
    {
        super(rule, isSettingEditable);
        this.rule = rule;
        // The four sub-panels occupy gridy 0 to 3 in one column. Only the last one has weighty 1,
        // so it takes any extra height, and only it has a bottom inset of 10.
        add(createVerticalPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(createRampPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(createHandrailPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(createSpacePanel(), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        
        // Every control parameter's setting panel reports its changes to this panel, which is
        // passed as the listener.
        ConstraintParameter[] parameters = rule.getControlParameters();
        for (ConstraintParameter param : parameters) {
            param.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }
    }

    /**
     * Lays out six handrail parameters on a three-row, four-column grid with two name/value pairs
     * per row, and the check parameter sits first. Columns 1 and 3 have weightx 1, so the value
     * components share any extra width.
     */
    private JPanel createHandrailPanel()
    {
        if (handrailPanel == null) {
            handrailPanel = new JPanel(new GridBagLayout());
            handrailPanel.setBorder(new TitledBorder(rule.getString("HandrailRequirementsPanel.TITLE")));
            
            GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c3 = new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c4 = new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
            
            handrailPanel.add(rule.getHandrailCheckParameter().getSettingParameterPanel().getNameComponent(), c1);
            handrailPanel.add(rule.getHandrailCheckParameter().getSettingParameterPanel().getValueComponent(), c2);
            handrailPanel.add(rule.getHandrailTopRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            handrailPanel.add(rule.getHandrailTopRightParameter().getSettingParameterPanel().getValueComponent(), c4);

            // The same constraint objects are moved down one row and reused. GridBagLayout keeps a
            // copy of the constraints at add time, so this change does not move the components
            // already added.
            c1.gridy += 1;
            c2.gridy += 1;
            c3.gridy += 1;
            c4.gridy += 1;
            
            handrailPanel.add(rule.getHandrailMiddleLeftParameter().getSettingParameterPanel().getNameComponent(), c1);
            handrailPanel.add(rule.getHandrailMiddleLeftParameter().getSettingParameterPanel().getValueComponent(), c2);
            handrailPanel.add(rule.getHandrailMiddleRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            handrailPanel.add(rule.getHandrailMiddleRightParameter().getSettingParameterPanel().getValueComponent(), c4);
            
            // Only the last row gets a bottom inset of 10, which closes the titled border evenly.
            c1.insets = new Insets(10, 10, 10, 0);
            c2.insets = new Insets(10, 10, 10, 0);
            c3.insets = new Insets(10, 10, 10, 0);
            c4.insets = new Insets(10, 10, 10, 10);
            
            c1.gridy += 1;
            c2.gridy += 1;
            c3.gridy += 1;
            c4.gridy += 1;
            
            handrailPanel.add(rule.getHandrailBottomLeftParameter().getSettingParameterPanel().getNameComponent(), c1);
            handrailPanel.add(rule.getHandrailBottomLeftParameter().getSettingParameterPanel().getValueComponent(), c2);
            handrailPanel.add(rule.getHandrailBottomRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            handrailPanel.add(rule.getHandrailBottomRightParameter().getSettingParameterPanel().getValueComponent(), c4);
            
            // The five other handrail fields are enabled only if the check parameter is true, read
            // once when the panel is built. The check parameter's own panel is left as it is.
            boolean checkHandrails = rule.getHandrailCheckParameter().getBooleanValue();
            rule.getHandrailTopRightParameter().getSettingParameterPanel().setEnabled(checkHandrails);
            rule.getHandrailMiddleLeftParameter().getSettingParameterPanel().setEnabled(checkHandrails);
            rule.getHandrailMiddleRightParameter().getSettingParameterPanel().setEnabled(checkHandrails);
            rule.getHandrailBottomLeftParameter().getSettingParameterPanel().setEnabled(checkHandrails);
            rule.getHandrailBottomRightParameter().getSettingParameterPanel().setEnabled(checkHandrails);
        }
        
        return handrailPanel;
    }

    /**
     * Row 0 holds the classification name and value. Row 1 holds the space filter's value
     * component alone, spanning both columns, with weighty 1 so it takes the extra height.
     */
    private JPanel createSpacePanel()
    {
        if (spacePanel == null) {
            spacePanel = new JPanel(new GridBagLayout());
            spacePanel.setBorder(new TitledBorder(rule.getString("spaceClassificationPanel.TITLE")));
            
            GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
                        
            spacePanel.add(rule.getSpaceClassificationParameter().getSettingParameterPanel().getNameComponent(), c1);
            spacePanel.add(rule.getSpaceClassificationParameter().getSettingParameterPanel().getValueComponent(), c2);
            
            c1.gridy += 1;
            c1.weighty = 1;
            c1.insets = new Insets(10, 10, 10, 10);
            c1.gridwidth = 2;
            spacePanel.add(rule.getSpaceFilterParameter().getSettingParameterPanel().getValueComponent(), c1);
            
            // The space check parameter is laid out in the ramp sub-panel, not here, but its value
            // at build time decides whether the filter and classification fields start enabled.
            boolean isSpaceRelevant = rule.getSpaceCheckParameter().getBooleanValue();
            rule.getSpaceFilterParameter().getSettingParameterPanel().setEnabled(isSpaceRelevant);
            rule.getSpaceClassificationParameter().getSettingParameterPanel().setEnabled(isSpaceRelevant);
        }
        return spacePanel;
    }

    /**
     * Row 0 holds the classification name and value. Row 1 holds only the value components of the
     * left and right parameters, with no name labels, and both get weighty 1.
     */
    private JPanel createVerticalPanel()
    {
        if (verticalPanel == null) {
            verticalPanel = new JPanel(new GridBagLayout());
            verticalPanel.setBorder(new TitledBorder(rule.getString("verticalAccessClassificationPanel.TITLE")));
            
            GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
                        
            verticalPanel.add(rule.getVerticalAccessClassificationParameter().getSettingParameterPanel().getNameComponent(), c1);
            verticalPanel.add(rule.getVerticalAccessClassificationParameter().getSettingParameterPanel().getValueComponent(), c2);
            
            c1.gridy += 1;
            c2.gridy += 1;
            
            c1.weighty = 1;
            c2.weighty = 1;
           
            c1.insets = new Insets(10, 10, 10, 0);
            c2.insets = new Insets(10, 10, 10, 10);
            
            verticalPanel.add(rule.getVerticalAccessLeftParameter().getSettingParameterPanel().getValueComponent(), c1);
            verticalPanel.add(rule.getVerticalAccessRightParameter().getSettingParameterPanel().getValueComponent(), c2);
            
            // Both vertical access value panels are enabled unconditionally, unlike the other
            // sub-panels, whose state depends on a boolean parameter.
            rule.getVerticalAccessLeftParameter().getSettingParameterPanel().setEnabled(true);
            rule.getVerticalAccessRightParameter().getSettingParameterPanel().setEnabled(true);
        }
        return verticalPanel;
    }

    /**
     * Places the requirements table across all four columns of row 0, then a left name/value
     * column (c1, c2) and a right one (c3, c4). Tracing the gridy increments: left rows 1 to 5 are
     * first, second and third row left, toggle, and space check; right rows 1 to 5 are first row
     * right, second row right, fourth row right, toggled, and last row right. The toggle and its
     * toggled parameter therefore share row 4.
     */
    private JPanel createRampPanel()
    {
        if (rampPanel == null) {
            rampPanel = new JPanel(new GridBagLayout());
            rampPanel.setBorder(new TitledBorder(rule.getString("RampRequirementsPanel.TITLE")));
            
            // c1 starts at column 0 spanning four columns for the table, while c3 and c4 start at
            // row 0 and are shifted to row 1 before their first use.
            GridBagConstraints c1 = new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
            GridBagConstraints c2 = new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c3 = new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints c4 = new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
            
            rampPanel.add(createRequirementsTablePanel(), c1);
            c1.gridy += 1;
            // After the table, c1 becomes a single-column name cell with no horizontal weight, so
            // the value column c2 (weightx 1) takes the width.
            c1.weightx = 0;
            c1.gridwidth = 1;
            c1.insets = new Insets(10, 10, 0, 0);
            rampPanel.add(rule.getRampFirstRowLeftParameter().getSettingParameterPanel().getNameComponent(), c1);
            rampPanel.add(rule.getRampFirstRowLeftParameter().getSettingParameterPanel().getValueComponent(), c2);
            c3.gridy += 1;
            c4.gridy += 1;
            rampPanel.add(rule.getRampFirstRowRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            rampPanel.add(rule.getRampFirstRowRightParameter().getSettingParameterPanel().getValueComponent(), c4);
            c1.gridy += 1;
            c2.gridy += 1;
            rampPanel.add(rule.getRampSecondRowLeftParameter().getSettingParameterPanel().getNameComponent(), c1);
            rampPanel.add(rule.getRampSecondRowLeftParameter().getSettingParameterPanel().getValueComponent(), c2);
            c3.gridy += 1;
            c4.gridy += 1;
            rampPanel.add(rule.getRampSecondRowRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            rampPanel.add(rule.getRampSecondRowRightParameter().getSettingParameterPanel().getValueComponent(), c4);
            c1.gridy += 1;
            c2.gridy += 1;
            rampPanel.add(rule.getRampThirdRowLeftParameter().getSettingParameterPanel().getNameComponent(), c1);
            rampPanel.add(rule.getRampThirdRowLeftParameter().getSettingParameterPanel().getValueComponent(), c2);
            c1.gridy += 1;
            c2.gridy += 1;
            rampPanel.add(rule.getRampToggleParameter().getSettingParameterPanel().getNameComponent(), c1);
            rampPanel.add(rule.getRampToggleParameter().getSettingParameterPanel().getValueComponent(), c2);
            c3.gridy += 1;
            c4.gridy += 1;
            rampPanel.add(rule.getRampFourthRowRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            rampPanel.add(rule.getRampFourthRowRightParameter().getSettingParameterPanel().getValueComponent(), c4);
            c3.gridy += 1;
            c4.gridy += 1;
            rampPanel.add(rule.getRampToggledParameter().getSettingParameterPanel().getNameComponent(), c3);
            rampPanel.add(rule.getRampToggledParameter().getSettingParameterPanel().getValueComponent(), c4);
            
            // The final row receives a bottom inset of 10 in all four columns before the last
            // increment.
            c1.insets = new Insets(10, 10, 10, 0);
            c2.insets = new Insets(10, 10, 10, 0);
            c3.insets = new Insets(10, 10, 10, 0);
            c4.insets = new Insets(10, 10, 10, 10);
            
            c1.gridy += 1;
            c2.gridy += 1;
            rampPanel.add(rule.getSpaceCheckParameter().getSettingParameterPanel().getNameComponent(), c1);
            rampPanel.add(rule.getSpaceCheckParameter().getSettingParameterPanel().getValueComponent(), c2);
            c3.gridy += 1;
            c4.gridy += 1;
            rampPanel.add(rule.getRampLastRowRightParameter().getSettingParameterPanel().getNameComponent(), c3);
            rampPanel.add(rule.getRampLastRowRightParameter().getSettingParameterPanel().getValueComponent(), c4);

            // The toggled parameter starts enabled only when the toggle parameter is true at build
            // time.
            boolean additionalStairRequired = rule.getRampToggleParameter().getBooleanValue();
            rule.getRampToggledParameter().getSettingParameterPanel().setEnabled(additionalStairRequired);
        }
        return rampPanel;
    }
    
    /**
     * Stacks the slope and gradient table editors as two cards of one CardLayout, under a row
     * holding two radio buttons that switch between the cards. The initial button and card follow
     * the enter-in-gradient parameter.
     */
    private JPanel createRequirementsTablePanel()
    {
        if (requirementsTablePanel == null) {
            CardLayout tableCardLayout = new CardLayout();
            JPanel innerPanel = new JPanel(tableCardLayout);
        
            String slopeCard = "SLOPE";
            String gradientCard = "GRADIENT";
            
            innerPanel.add(rule.getSlopeTableParameter().getSettingParameterPanel().getValueComponent(), slopeCard);
            innerPanel.add(rule.getGradientTableParameter().getSettingParameterPanel().getValueComponent(), gradientCard);
            
            // The gradient button is created and selected first, so the slope button's state can
            // be derived from it.
            enterInGradientButton = new JRadioButton(new EnterInGradientAction(innerPanel, tableCardLayout, gradientCard));
            enterInSlopeButton = new JRadioButton(new EnterInSlopeAction(innerPanel, tableCardLayout, slopeCard));
            enterInGradientButton.setSelected(rule.getEnterInGradientParameter().getBooleanValue());
            // The slope button is selected exactly when the gradient button is not, so one of the
            // two always starts selected. For example, a false gradient parameter selects slope
            // and shows the SLOPE card.
            enterInSlopeButton.setSelected(!enterInGradientButton.isSelected() /*default*/);
            // The ButtonGroup makes the two buttons mutually exclusive for later clicks. Each
            // click runs that button's action.
            ButtonGroup enterTypeButtonGroup = new ButtonGroup();
            enterTypeButtonGroup.add(enterInGradientButton);
            enterTypeButtonGroup.add(enterInSlopeButton);
            

            // CardLayout initially shows the first card added, which is SLOPE, so this explicit
            // show is what brings up the gradient table when the parameter is true.
            tableCardLayout.show(innerPanel, enterInGradientButton.isSelected() ? gradientCard : slopeCard);
            
            JPanel mainPanel = new JPanel(new GridBagLayout());
            // The slope button goes in column 0 with no fill. The same constraint is then moved to
            // column 1 with vertical fill for the gradient button.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0 ,0);
                        
            mainPanel.add(enterInSlopeButton, c);
            c.gridx = 1;
            c.fill = GridBagConstraints.VERTICAL;
            mainPanel.add(enterInGradientButton, c);
            
            // The buttons sit at the top in BorderLayout NORTH, and the card container fills the
            // CENTER.
            requirementsTablePanel = new JPanel(new BorderLayout());
            requirementsTablePanel.add(mainPanel, BorderLayout.NORTH);    
            requirementsTablePanel.add(innerPanel, BorderLayout.CENTER);
        }
        return requirementsTablePanel;
    }
    
    /**
     * Calling setEnabled on a Swing container does not reach its children. So besides each direct
     * child of this panel, every control parameter panel and both radio buttons are set one by
     * one. Passing true enables every control parameter panel, including those that the create
     * methods disabled from a boolean parameter.
     */
    @Override
    public void setEditable(boolean isEditable)
    {
        super.setEditable(isEditable);
        
        Component[] components = getComponents();
        for (Component component : components) {
            component.setEnabled(isEditable);
        }
        
        // The constraint held by the superclass is cast to RampRule to reach its control
        // parameters.
        ConstraintParameter[] parameters = ((RampRule)constraint).getControlParameters();
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].getSettingParameterPanel().setEnabled(isEditable);
        }
        
        enterInGradientButton.setEnabled(isEditable);
        enterInSlopeButton.setEnabled(isEditable);
    }
    
    /**
     * Action behind the gradient radio button. It keeps the card container, its layout and the
     * gradient card name given at creation.
     */
    private class EnterInGradientAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private final CardLayout tableCardLayout;
        private final Container parent;
        private final String card;
        
        protected EnterInGradientAction(Container parent, CardLayout tableCardLayout, String card)
        {
            // Passes the name and description keys and the outer rule's resource bundle to the
            // base action.
            super("rpEnterInGradients.NAME", "rpEnterInGradients.DESCRIPTION", null, RampRuleSettingsPanel.this.rule.getResourceBundle(), 1);
            this.parent =  parent;
            this.tableCardLayout = tableCardLayout;
            this.card = card;
        }
        
        /**
         * Stores TRUE in the enter-in-gradient parameter, then shows the gradient card, and only
         * after both calls notifyParameterChange, so the notification follows the updated value.
         */
        public void performAction(ActionEvent event)
        {
            rule.getEnterInGradientParameter().setValue(Boolean.TRUE);
            tableCardLayout.show(parent, card);
            notifyParameterChange();
        }
    }

    /**
     * Counterpart of EnterInGradientAction for the slope radio button.
     */
    private class EnterInSlopeAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        private final CardLayout tableCardLayout;
        private final Container parent;
        private final String card;
        
        protected EnterInSlopeAction(Container parent, CardLayout tableCardLayout, String card)
        {
            super("rpEnterInSlope.NAME", "rpEnterInSlope.DESCRIPTION", null, RampRuleSettingsPanel.this.rule.getResourceBundle(), 1);
            this.parent =  parent;
            this.tableCardLayout = tableCardLayout;
            this.card = card;
        }
        
        /**
         * Stores FALSE in the enter-in-gradient parameter, shows the slope card, then calls
         * notifyParameterChange.
         */
        public void performAction(ActionEvent event)
        {
            rule.getEnterInGradientParameter().setValue(Boolean.FALSE);
            tableCardLayout.show(parent, card);
            notifyParameterChange();
        }
    }
}
