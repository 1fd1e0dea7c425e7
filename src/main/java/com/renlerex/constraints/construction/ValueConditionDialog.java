/*
 * Modal OK/Cancel dialog that edits the value condition in one row of a RequiredPropertySets
 * table. Five radio buttons choose the kind of condition: enumeration, string, boolean, numeric or
 * date. Each button change calls updateEditor, which puts a fresh condition editor in the editor
 * panel. That editor is built from the original condition when its kind matches the selection, or
 * otherwise from a shared static default. Pressing OK takes the editor's condition, applies the
 * ignore-checking box to it, stores it in column 4 of rowNumber and closes the dialog. Components
 * are built lazily by their getters the first time they are asked for.
 */
package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.RequiredPropertySets.BooleanCondition;
import com.renlerex.constraints.construction.RequiredPropertySets.ConditionEditor;
import com.renlerex.constraints.construction.RequiredPropertySets.EnumerationCondition;
import com.renlerex.constraints.construction.RequiredPropertySets.NumericCondition;
import com.renlerex.constraints.construction.RequiredPropertySets.PropertyConditionInterface;
import com.renlerex.constraints.construction.RequiredPropertySets.StringCondition;
import com.renlerex.sae.ui.OkCancelDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The dialog to specify property value conditions.
 */
class ValueConditionDialog
    extends OkCancelDialog
{
    /**
     * These defaults are static, so every dialog instance uses the same objects when the original
     * condition is of a different kind.
     */
    private static final EnumerationCondition defaultEnumerationCondition =
        new EnumerationCondition(new Vector<String>());

    private static final StringCondition defaultStringCondition = new StringCondition();

    private static final BooleanCondition defaultBooleanCondition = new BooleanCondition();

    private static final NumericCondition defaultNumericCondition = new NumericCondition();
    
    /**
     * Dates have no condition class of their own. This is a NumericCondition built with
     * DateFormat.class, and date and numeric conditions are told apart only through isDateType().
     */
    private static final NumericCondition defaultDateCondition = new NumericCondition(DateFormat.class);
    
    /** To be compliant with serializable class */
    private static final long serialVersionUID = 1L;

    private JPanel customPanel = null;

    private JRadioButton enumerationRadioButton = null;

    private JRadioButton stringRadioButton = null;

    private JRadioButton booleanRadioButton = null;

    private JRadioButton numericRadioButton = null;
    
    private JRadioButton dateRadioButton = null;

    private JCheckBox ignoreCheckingCheckBox = null;

    /**
     * The condition the dialog was opened with, which may be null. It is read, never replaced, and
     * reused only while its kind matches the selected button.
     */
    private PropertyConditionInterface condition;

    private ConditionEditor currentEditor = null;

    private RequiredPropertySets rule;

    private JPanel editorPanel = null;

    /**
     * Row of the rule's table that applyChanges writes to.
     */
    private int rowNumber;

    /**
     * All five radio buttons share this listener, so choosing any of them rebuilds the editor.
     */
    private ActionListener radioButtonActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
            updateEditor();
        }
    };

    ValueConditionDialog(
        PropertyConditionInterface condition,
        RequiredPropertySets rule,
        int rowNumber)
    {
        super(rule.getString("requiredPropertySets.valueCondition.COLUMN_NAME"));
        this.condition = condition;
        this.rule = rule;
        // With no condition, this starts with an enumeration editor. The editor is rebuilt by
        // updateEditor once the custom panel is created.
        currentEditor = condition != null ? condition.createEditor() : defaultEnumerationCondition.createEditor();
        this.rowNumber = rowNumber;
        // The component getters read rule and condition, so both are assigned before initialize
        // runs.
        initialize();
    }

    protected JComponent getCustomComponent()
    {
        // The panel is built only once and later calls return the same instance.
        if (customPanel == null) {
            {
                // Grid rows 1 to 6 hold, in order: string, boolean, numeric, date, enumeration and
                // the ignore checkbox. The enumeration button therefore appears last even though
                // it is the default.
                GridBagConstraints stringConstraint = new GridBagConstraints();
                stringConstraint.gridx = 0;
                stringConstraint.insets = new Insets(5, 5, 0, 5);
                stringConstraint.weightx = 1.0;
                stringConstraint.anchor = GridBagConstraints.NORTHWEST;
                stringConstraint.gridy = 1;

                GridBagConstraints booleanConstraint = new GridBagConstraints();
                booleanConstraint.gridx = 0;
                booleanConstraint.insets = new Insets(5, 5, 0, 5);
                booleanConstraint.weightx = 1.0;
                booleanConstraint.anchor = GridBagConstraints.NORTHWEST;
                booleanConstraint.gridy = 2;
                GridBagConstraints numericConstraint = new GridBagConstraints();
                numericConstraint.insets = new Insets(5, 5, 0, 5);
                numericConstraint.weightx = 1.0;
                numericConstraint.anchor = GridBagConstraints.NORTHWEST;
                numericConstraint.gridy = 3;
                GridBagConstraints dateConstraint = new GridBagConstraints();
                dateConstraint.insets = new Insets(5, 5, 0, 5);
                dateConstraint.weightx = 1.0;
                dateConstraint.anchor = GridBagConstraints.NORTHWEST;
                dateConstraint.gridy = 4;
                GridBagConstraints enumConstraint = new GridBagConstraints();
                enumConstraint.insets = new Insets(5, 5, 5, 5);
                enumConstraint.weightx = 1.0;
                enumConstraint.anchor = GridBagConstraints.NORTHWEST;
                enumConstraint.gridy = 5;
                GridBagConstraints checkBoxConstraints = new GridBagConstraints();
                checkBoxConstraints.gridx = 0;
                checkBoxConstraints.insets = new Insets(5, 5, 5, 5);
                checkBoxConstraints.weightx = 1.0;
                checkBoxConstraints.anchor = GridBagConstraints.NORTHWEST;
                checkBoxConstraints.gridy = 6;
                // The ButtonGroup makes the five choices mutually exclusive, which
                // getSelectedCondition depends on.
                ButtonGroup radioButtonGroup = new ButtonGroup();
                radioButtonGroup.add(getEnumerationRadioButton());
                radioButtonGroup.add(getStringRadioButton());
                radioButtonGroup.add(getBooleanRadioButton());
                radioButtonGroup.add(getNumericRadioButton());
                radioButtonGroup.add(getDateRadioButton());
                
                JPanel radiobuttonPanel = new JPanel(new GridBagLayout());

                radiobuttonPanel.setBorder(BorderFactory.createTitledBorder(rule
                    .getString("requiredPropertySets.valueCondition.VALUE_TYPE")));
                radiobuttonPanel.add(getStringRadioButton(), stringConstraint);
                radiobuttonPanel.add(getBooleanRadioButton(), booleanConstraint);
                radiobuttonPanel.add(getNumericRadioButton(), numericConstraint);
                radiobuttonPanel.add(getDateRadioButton(), dateConstraint);
                radiobuttonPanel.add(getEnumerationRadioButton(), enumConstraint);
                radiobuttonPanel.add(getIgnoreCheckingCheckBox(), checkBoxConstraints);

                customPanel = new JPanel(new BorderLayout(0, 10));
                customPanel.add(radiobuttonPanel, BorderLayout.NORTH);
                customPanel.add(getEditorPanel(), BorderLayout.CENTER);
            }

            // A button must be selected before updateEditor runs. With nothing selected,
            // getSelectedCondition returns null and createEditor would fail. setSelected does not
            // fire an ActionEvent, so updateEditor is called here directly.
            selectInitialRadioButton();
            getIgnoreCheckingCheckBox().setSelected(condition != null && condition.isIgnoreChecking());
            updateEditor();
        }

        return customPanel;
    }

    private void selectInitialRadioButton()
    {
        // A null condition, or one of a kind not listed below, leaves the enumeration button
        // selected.
        JRadioButton initiallySelected = getEnumerationRadioButton();
        if (condition instanceof EnumerationCondition) {
            initiallySelected = getEnumerationRadioButton();
        } else if (condition instanceof StringCondition) {
            initiallySelected = getStringRadioButton();
        } else if (condition instanceof BooleanCondition) {
            initiallySelected = getBooleanRadioButton();
        } else if (condition instanceof NumericCondition) {
        	// A NumericCondition selects the date button or the numeric button depending on
        	// isDateType().
        	if (((NumericCondition) condition).isDateType()) {
                initiallySelected = getDateRadioButton();        		
        	} else {
                initiallySelected = getNumericRadioButton();        		
        	} 
        }
        initiallySelected.setSelected(true);
    }

    /**
     * Returns the editor panel, where different value condition editor is shown
     * 
     * @return The editor panel.
     */
    public JPanel getEditorPanel()
    {
        if (editorPanel == null) {
            editorPanel = new JPanel(new BorderLayout());
            String title = rule.getString("requiredPropertySets.valueCondition.CONDITION");
            editorPanel.setBorder(BorderFactory.createTitledBorder(title));
            // A fixed preferred size keeps the editor area from depending on the preferred size of
            // whichever editor is shown at the moment.
            editorPanel.setPreferredSize(new Dimension(300, 200));
        }
        return editorPanel;
    }

    private void updateEditor()
    {
        PropertyConditionInterface pci = getSelectedCondition();
        getEditorPanel().removeAll();
        // A new editor is created on every switch. For example, if the user edits a string
        // condition, switches to boolean and then back, the string editor starts again from the
        // original condition and the edits are lost.
        currentEditor = pci.createEditor();
        getEditorPanel().add(currentEditor.getComponent(), BorderLayout.CENTER);
        // updateUI refreshes the panel after its child has been swapped.
        getEditorPanel().updateUI();
    }

    private PropertyConditionInterface getSelectedCondition()
    {
        PropertyConditionInterface pci = null;
        if (getEnumerationRadioButton().isSelected()) {
            if (condition instanceof EnumerationCondition) {
                pci = condition;
            } else {
                pci = defaultEnumerationCondition;
            }
        } else if (getStringRadioButton().isSelected()) {
            if (condition instanceof StringCondition) {
                pci = condition;
            } else {
                pci = defaultStringCondition;
            }
        } else if (getBooleanRadioButton().isSelected()) {
            if (condition instanceof BooleanCondition) {
                pci = condition;
            }
            else {
                pci = defaultBooleanCondition;
            }
        } else if (getNumericRadioButton().isSelected()) {
            // Numeric and date both use NumericCondition, so the original is reused only when
            // isDateType() agrees with the button. For example, an original date condition with
            // Numeric chosen gives defaultNumericCondition.
            if ((condition instanceof NumericCondition) && !((NumericCondition) condition).isDateType()) {
                pci = condition;
            } else {
                pci = defaultNumericCondition;
            }
        } else if (getDateRadioButton().isSelected()) {
            if ((condition instanceof NumericCondition) && ((NumericCondition) condition).isDateType()) {
                pci = condition;
            } else {
                pci = defaultDateCondition;
            }
        }
        return pci;
    }

    private void applyChanges()
    {
        // The stored value comes from the editor's getCondition, not from the condition field, so
        // edits made in the editor are what gets saved.
        PropertyConditionInterface pci = currentEditor.getCondition();
        pci.setIgnoreChecking(getIgnoreCheckingCheckBox().isSelected());
        // Column 4 of the rule's table holds the value condition. The panel is then told about the
        // change so that it updates.
        rule.getTableParameter().getTableModel().setValueAt(pci, rowNumber, 4);
        rule.getTableParameter().getSettingParameterPanel().notifyParameterChange();
        this.dispose();
    }

    /**
     * Returns the enumeration selector radio button, which sets the propertyvalue type as a
     * enumerated list.
     * 
     * @return the enumeration radio button.
     */
    private JRadioButton getEnumerationRadioButton()
    {
        if (enumerationRadioButton == null) {
            enumerationRadioButton = new JRadioButton();
            enumerationRadioButton
                .setText(rule.getString("enumerationValueType"));
            enumerationRadioButton.setToolTipText(rule
                .getString("enumerationValueTypeToolTip"));
            // Each radio button getter creates its button once and registers the shared listener a
            // single time.
            enumerationRadioButton.addActionListener(radioButtonActionListener);
        }
        return enumerationRadioButton;
    }

    /**
     * Returns the string selector radio button, which sets the property value type as a string.
     * 
     * @return the string radio button.
     */
    private JRadioButton getStringRadioButton()
    {
        if (stringRadioButton == null) {
            stringRadioButton = new JRadioButton();
            stringRadioButton.setText(rule.getString("stringValueType"));
            stringRadioButton.setToolTipText(rule.getString("stringValueTypeToolTip"));
            stringRadioButton.addActionListener(radioButtonActionListener);
        }
        return stringRadioButton;
    }

    /**
     * Returns the boolean selector radio button, which sets the property value type as a boolean.
     * 
     * @return the boolean radio button.
     */
    private JRadioButton getBooleanRadioButton()
    {
        if (booleanRadioButton == null) {
            booleanRadioButton = new JRadioButton();
            booleanRadioButton.setText(rule.getString("booleanValueType"));
            booleanRadioButton.setToolTipText(rule.getString("booleanValueTypeToolTip"));
            booleanRadioButton.addActionListener(radioButtonActionListener);
        }
        return booleanRadioButton;
    }
    
    /**
     * Returns the numeric selector radio button, which sets the property value type as numeric.
     * 
     * @return the numeric radio button.
     */
    private JRadioButton getNumericRadioButton()
    {
        if (numericRadioButton == null) {
            numericRadioButton = new JRadioButton();
            numericRadioButton.setText(rule.getString("numericValueType"));
            numericRadioButton.setToolTipText(rule.getString("numericValueTypeToolTip"));
            numericRadioButton.addActionListener(radioButtonActionListener);
        }
        return numericRadioButton;
    }
    /**
     * Returns the date selector radio button, which sets the property value type as a date.
     * 
     * @return the date radio button.
     */
    private JRadioButton getDateRadioButton()
    {
        if (dateRadioButton == null) {
            dateRadioButton = new JRadioButton();
            dateRadioButton.setText(rule.getString("dateValueType"));
            dateRadioButton.setToolTipText(rule.getString("dateValueTypeToolTip"));
            dateRadioButton.addActionListener(radioButtonActionListener);
        }
        return dateRadioButton;
    }

    public JCheckBox getIgnoreCheckingCheckBox()
    {
        // The checkbox has no listener. Its state is read only when OK is pressed.
        if (ignoreCheckingCheckBox == null) {
            ignoreCheckingCheckBox = new JCheckBox();
            ignoreCheckingCheckBox.setText(rule.getString("ignoreCheckingCheckBox.NAME"));
            ignoreCheckingCheckBox.setToolTipText(rule
                .getString("ignoreCheckingCheckBox.SHORT_DESCRIPTION"));
        }
        return ignoreCheckingCheckBox;
    }

    @Override
    protected void okPressed()
    {
        // Changes are written to the rule's table before the superclass handles OK. Cancel never
        // reaches applyChanges, so the table is left as it was.
        applyChanges();
        super.okPressed();
    }
}
