/*
 * Builds the Swing settings panel for a relative-number rule. Two titled panels each show a
 * component-set parameter with its filter parameter. A ratio panel below them shows a label naming
 * both sets, beside a row of operator, two count fields and a location field. Each sub-panel
 * getter builds its panel once and caches it in a field, reading the controls from the shared
 * rule, so the rule must be assigned before any getter runs. The constructor lays everything out,
 * subscribes this panel to all parameters of the given rule logic, and attaches a document
 * listener that rewrites the ratio label as the set names are typed.
 */
package com.renlerex.constraints.construction.relativenumberrule;

import com.renlerex.constraints.construction.relativenumberrule.RelativeNumberRule.Parameters;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings panel for Relative Number Rule.
 */
@ExtensionInterface
public class RelativeNumberRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long                  serialVersionUID = 1L;

    /**
     * Used only by the label updater, when the text of a component-set field cannot be read.
     */
    private static final Logger                logger           = LoggerFactory
            .getLogger(RelativeNumberRuleSettingsPanel.class);

    /**
     * Each panel field stays null until its getter first runs; the getter then builds the panel
     * and returns that same instance on later calls.
     */
    private JPanel                             componentSetPanel1   = null;
    private JPanel                             componentSetPanel2   = null;
    private JPanel                             ratioPanel           = null;
    private JPanel                             mathPanel = null;
    /**
     * Assigned in the constructor right after the superclass call; every getter and the updater
     * dereference it, so it must be set before any of them runs.
     */
    private RelativeNumberRule                 rule;

    /**
     * Created by getRatioLabel and later retitled by RatioLabelUpdater; the updater assumes it is
     * non-null, which holds because the constructor builds the ratio panel before it registers the
     * listener.
     */
    private JLabel                             ratioLabel;

    /**
     * Defines the label, which explicitly shows the ratio of the parameters.
     * 
     * @return JLabel
     */
    public JLabel getRatioLabel()
    {

        // Built only on the first call; later text changes come from the document listener, not
        // from this method.
        if (ratioLabel == null)
        {
            // A missing parameter yields null here, and that side of the label is then filled with
            // an empty string instead of failing.
            StringParameter sp1 =
                    (StringParameter) rule
                            .getControlParameter(RelativeNumberRule.Parameters.rpComponentSet1
                                    .name());
            StringParameter sp2 =
                    (StringParameter) rule
                            .getControlParameter(RelativeNumberRule.Parameters.rpComponentSet2
                                    .name());
            // Order matters: the first set fills the first placeholder of the message and the
            // second set fills the second, the same order RatioLabelUpdater uses.
            Object[] replacementRulebaseElements =
                    { sp1 != null ? sp1.getValueAsString() : "", //$NON-NLS-1$
                            sp2 != null ? sp2.getValueAsString() : "" }; //$NON-NLS-1$

            // Same message key as RatioLabelUpdater, so the initial text and every later update
            // share one format.
            ratioLabel = new JLabel(rule.getString("TheRatioOf.Text", replacementRulebaseElements)); //$NON-NLS-1$
        }
        return ratioLabel;
    }

    /**
     * Defines the math-panel of the settings panel.
     * 
     * @return JPanel
     */
    public JPanel getMathPanel()
    {
        if (mathPanel == null)
        {
            mathPanel = new JPanel(new GridBagLayout());
            
            // GridBagLayout keeps its own copy of the constraints on each add, so this one object
            // is reused and adjusted between adds. Controls go in row 1: the operator at column 0,
            // the first count at 2, " : " at 3, the second count at 4 and the location value at 5.
            // Column 1 holds nothing, so it takes no width.
            GridBagConstraints gbcMath = new GridBagConstraints(0, 1, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 0), 0, 0);

            mathPanel.add(rule.getControlParameter(Parameters.rpOperator.name())
                    .getSettingParameterPanel().getValueComponent(), gbcMath);
            gbcMath.gridx = 2;
            
            mathPanel.add(rule.getControlParameter(Parameters.rpComponentCount1.name())
                    .getSettingParameterPanel().getValueComponent(), gbcMath);
            gbcMath.gridx++;
            gbcMath.weightx = 0;
            
            mathPanel.add(new JLabel(" : "), gbcMath);//$NON-NLS-1$
            gbcMath.gridx++;
            
            mathPanel.add(rule.getControlParameter(Parameters.rpComponentCount2.name())
                    .getSettingParameterPanel().getValueComponent(), gbcMath);
            gbcMath.gridx++;
            // Only the location value gets horizontal weight and fills its cell, so it absorbs any
            // extra width; the right inset of 5 keeps it off the panel edge.
            gbcMath.weightx = 0.1;
            gbcMath.fill = GridBagConstraints.BOTH;
            gbcMath.insets.right = 5;
            
            mathPanel.add(rule.getControlParameter(Parameters.rpLocation.name())
                    .getSettingParameterPanel().getValueComponent(), gbcMath);
            
            // The location's name component goes in row 0 of the same column 5, anchored west with
            // a bottom gap of 5, so it sits directly above the location value.
            gbcMath.gridy = 0;
            gbcMath.gridx = 5;
            gbcMath.weightx = 0;
            gbcMath.fill = GridBagConstraints.NONE;
            gbcMath.anchor = GridBagConstraints.WEST;
            gbcMath.insets.bottom = 5;
            
            mathPanel.add(rule.getControlParameter(Parameters.rpLocation.name())
                    .getSettingParameterPanel().getNameComponent(), gbcMath);
        }
        return mathPanel;
    }

    /**
     * Defines the ratio-panel of the settings panel.
     * 
     * @return JPanel
     */
    public JPanel getRatioPanel()
    {
        if (ratioPanel == null)
        {
            ratioPanel = new JPanel(new GridBagLayout());
            // The label cell takes all the vertical weight and fills its cell; the math panel
            // added next gets no vertical weight and is anchored east.
            GridBagConstraints gbcRatio = new GridBagConstraints(0, 0, 1, 1, 0.1, 1,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5,
                            5, 0), 0, 0);

            ratioPanel.setBorder(BorderFactory.createTitledBorder(rule
                    .getString("ratioPanel.TITLE"))); //$NON-NLS-1$
            
            // The BorderLayout wrapper pins the label to the bottom of its cell rather than
            // centring it, so it lines up with the lower row of the math panel.
            JPanel labelPanel = new JPanel(new BorderLayout());
            labelPanel.add(getRatioLabel(), BorderLayout.SOUTH);
            
            ratioPanel.add(labelPanel, gbcRatio);
            gbcRatio.weightx = 0.1;
            gbcRatio.weighty = 0;
            gbcRatio.gridx++;
            gbcRatio.anchor = GridBagConstraints.EAST;
            
            // getMathPanel builds the math panel on first use, so calling it here is what creates
            // it.
            ratioPanel.add(getMathPanel(), gbcRatio);
        }
        return ratioPanel;
    }

    /**
     * Defines the first component set panel of the settings panel.
     * 
     * @return JPanel
     */
    public JPanel getComponentSetPanel1()
    {
        if (componentSetPanel1 == null)
        {
            componentSetPanel1 = new JPanel(new GridBagLayout());
            // Row 0 holds the first set's name and value components, and the value takes the spare
            // width. Row 1 holds the filter parameter across both columns with full weight, so it
            // receives any extra height.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5,
                            5, 5), 0, 0);
            componentSetPanel1.setBorder(BorderFactory.createTitledBorder(rule
                    .getString("componentSetPanel1.TITLE"))); //$NON-NLS-1$
            componentSetPanel1.add(rule.getControlParameter(Parameters.rpComponentSet1.name())
                    .getSettingParameterPanel().getNameComponent(), gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            componentSetPanel1.add(rule.getControlParameter(Parameters.rpComponentSet1.name())
                    .getSettingParameterPanel().getValueComponent(), gbc);
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridy++;
            gbc.gridwidth = 2;
            componentSetPanel1.add(rule.getControlParameter(Parameters.rpFilterParameter1.name())
                    .getSettingParameterPanel().getValueComponent(), gbc);
        }
        return componentSetPanel1;
    }

    /**
     * Defines the second component set panel of the settings panel.
     * 
     * @return JPanel
     */
    public JPanel getComponentSetPanel2()
    {
        if (componentSetPanel2 == null)
        {
            componentSetPanel2 = new JPanel(new GridBagLayout());
            // Same grid as the first set panel: a name and value row, then a filter row spanning
            // both columns that takes the extra height.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5,
                            5, 5), 0, 0);
            componentSetPanel2.setBorder(BorderFactory.createTitledBorder(rule
                    .getString("componentSetPanel2.TITLE"))); //$NON-NLS-1$
            componentSetPanel2.add(rule.getControlParameter(Parameters.rpComponentSet2.name())
                    .getSettingParameterPanel().getNameComponent(), gbc);
            gbc.gridx++;
            gbc.weightx = 0;
            componentSetPanel2.add(rule.getControlParameter(Parameters.rpComponentSet2.name())
                    .getSettingParameterPanel().getValueComponent(), gbc);
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridy++;
            gbc.gridwidth = 2;
            componentSetPanel2.add(rule.getControlParameter(Parameters.rpFilterParameter2.name())
                    .getSettingParameterPanel().getValueComponent(), gbc);
        }
        return componentSetPanel2;
    }
    
    /**
     * Defines the settings panel.
     * 
     * @param ruleLogic
     *            The logic whose parameters are listened to.
     */
    public RelativeNumberRuleSettingsPanel(RelativeNumberRule rule, RuleLogic ruleLogic)
    {
        super(rule, true);
        // The getters called below read this field, so the assignment must come before the first
        // add.
        this.rule = rule;
        // Both set panels share row 0 with equal full weights, so they split the extra width
        // evenly and grow with the panel.
        GridBagConstraints constraints =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0);

        setLayout(new GridBagLayout());
        add(getComponentSetPanel1(), constraints);
        constraints.gridx++;
        add(getComponentSetPanel2(), constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        // The ratio panel spans the row under both set panels; with zero vertical weight, extra
        // height stays with the set panels above it.
        constraints.gridwidth = 3;
        constraints.weighty = 0;
        add(getRatioPanel(), constraints);

        // The listener goes on every parameter of the passed-in rule logic, which is a separate
        // argument from the rule whose controls are laid out above.
        ConstraintParameter[] ruleParameter = ruleLogic.getParameters();
        for (ConstraintParameter cp : ruleParameter)
        {
            cp.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }

        // The documents behind the two component-set text fields are the only sources the label
        // updater watches; edits to any other parameter do not change the label.
        Document doc1 =
                getTextField((StringParameter) rule
                        .getControlParameter(Parameters.rpComponentSet1.name())).getDocument();
        Document doc2 =
                getTextField((StringParameter) rule
                        .getControlParameter(Parameters.rpComponentSet2.name())).getDocument();
        // One updater serves both documents: on any edit it rereads both texts in full, so it does
        // not need to know which field changed. For example, if the first field holds "Wal" and
        // the second "Door", typing "l" refills the label with "Wall" and "Door".
        RatioLabelUpdater rlu = new RatioLabelUpdater(doc1, doc2);
        doc1.addDocumentListener(rlu);
        doc2.addDocumentListener(rlu);
    }

    /**
     * Passes the editable flag to the setting panel of each of the eight parameters;
     * cancelParameterValues walks the same eight in the same order.
     */
    @Override
    public void setEditable(boolean editable)
    {
        rule.getControlParameter(Parameters.rpComponentSet1.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpComponentCount1.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpFilterParameter1.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpOperator.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpComponentSet2.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpComponentCount2.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpFilterParameter2.name()).getSettingParameterPanel()
                .setEnabled(editable);
        rule.getControlParameter(Parameters.rpLocation.name()).getSettingParameterPanel()
                .setEnabled(editable);
    }

    /**
     * Calls cancel on the setting panel of each of the eight parameters shown by this panel, in
     * the order setEditable uses.
     */
    @Override
    public void cancelParameterValues()
    {
        rule.getControlParameter(Parameters.rpComponentSet1.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpComponentCount1.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpFilterParameter1.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpOperator.name()).getSettingParameterPanel().cancel();
        rule.getControlParameter(Parameters.rpComponentSet2.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpComponentCount2.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpFilterParameter2.name()).getSettingParameterPanel()
                .cancel();
        rule.getControlParameter(Parameters.rpLocation.name()).getSettingParameterPanel().cancel();
    }
    
    /**
     * Gets text field from a StringParameter
     * 
     * @param parameter
     *            StringParameter
     * @return JTextField
     */
    private JTextField getTextField(StringParameter parameter)
    {
        // Assumes the parameter's value component is a JTextField; any other component type throws
        // ClassCastException here and so aborts construction.
        return (JTextField) parameter.getSettingParameterPanel().getValueComponent();
    }
    
    /**
     * RatioLabelUpdater updates the ratio label with the texts typed into the two component
     * set fields.
     */
    class RatioLabelUpdater
        implements DocumentListener
    {
        /**
         * The documents are fixed at construction and read directly, so the updater ignores which
         * document an event came from.
         */
        private Document firstDocument;
        private Document secondDocument;
        
        public RatioLabelUpdater(Document doc1, Document doc2)
        {
            firstDocument = doc1;
            secondDocument = doc2;
        }

        /**
         * All three callbacks route to the same refresh, so inserts, removals and attribute
         * changes each rebuild the whole label.
         */
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            updateRatioLabel(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            updateRatioLabel(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            updateRatioLabel(e);
        }
        
        /**
         * Reads the texts of the first and second component set fields and shows them
         * in the ratio label.
         * 
         * @param e DocumentEvent
         */
        private void updateRatioLabel(DocumentEvent e)
        {
            try
            {
                // Reading from offset 0 for the document's full length copies its entire current
                // text; an empty field puts an empty string in that placeholder.
                String firstTextFieldText = firstDocument.getText(0, firstDocument.getLength());
                String secondTextFieldText =
                        secondDocument.getText(0, secondDocument.getLength());
                ratioLabel.setText(rule.getString("TheRatioOf.Text",
                        new Object[] { firstTextFieldText, secondTextFieldText }));
            }
            catch (BadLocationException e1)
            {
                // If reading fails, the label keeps its previous text, and only this log entry
                // records the event and the exception.
                logger.error("Error in setting text to name of component set 1 or 2 in Rule#235. {}", //$NON-NLS-1$
                        e.toString(), e1);
            }
        }
    }
}
