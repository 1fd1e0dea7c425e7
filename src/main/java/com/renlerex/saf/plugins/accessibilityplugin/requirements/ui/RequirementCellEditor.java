/*
 * A Swing table cell editor that edits a cell holding one or more accessibility requirements. The
 * cell shows a button whose text lists the current requirements, and a double click starts
 * editing. Pressing the button opens a RequirementDialog with one checkbox and one editor panel
 * per supported requirement, with the current selection checked. The editor listens to its own
 * button and to both dialog buttons in actionPerformed: OK takes the checked panels' requirements
 * and stops editing, any other dialog action cancels. getTableCellEditorComponent must run before
 * the button is pressed, since it sets the table used for centering and loads the selection passed
 * to the dialog.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * 
 * Cell editor for editing requirement check parameters definitions.
 *
 */
@ExtensionInterface
public class RequirementCellEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
{
    private static final long serialVersionUID = 1L;

    /**
     * The dialog keeps three parallel arrays of equal length, so index idx in requirements,
     * buttons and panels always refers to the same requirement.
     */
    private class RequirementDialog extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        /**
         * Built on first call to getCustomComponent and cached, so the layout is created once per
         * dialog.
         */
        private JPanel requirementPanel = null;
        private final AccessibilityRequirement[] requirements;
        private final JCheckBox[] buttons;
        private final AccessibilityRequirementEditorPanel[] panels;

        /**
         * Constructor.
         * 
         * @param allRequirements list of all supported requirements.
         * @param selectedRequirements list of currently selected requirements.
         */
        public RequirementDialog(AccessibilityRequirement[] allRequirements,
                                 AccessibilityRequirement[] selectedRequirements)
        {
            super(AccessibilityPlugin.getInstance().getResources()
                                                   .getString("RequirementDialog.TITLE"));

            // This is the caller's array, not a copy, and the loop below replaces its elements in
            // place, so the editor's requirements array keeps the selected instances after the
            // dialog closes.
            this.requirements = allRequirements;
            this.buttons = new JCheckBox[allRequirements.length];
            this.panels = new AccessibilityRequirementEditorPanel[allRequirements.length];

            for (int idx = 0; idx < allRequirements.length; ++idx)
            {
                buttons[idx] = new JCheckBox();
                // With no current selection every checkbox keeps the JCheckBox default of
                // unchecked.
                if (selectedRequirements == null)
                {
                    if (idx == 0)
                    {
                        buttons[idx].setSelected(false);
                    }
                }
                else
                {
                    buttons[idx].setSelected(false);
                    // Matching is by concrete class, so a selected instance replaces the default
                    // of the same class and its panel shows that instance's parameters; if two
                    // selected entries share a class, the last one wins.
                    for (int curr = 0; curr < selectedRequirements.length; ++curr)
                    {
                        if (selectedRequirements[curr].getClass().equals(allRequirements[idx].getClass()))
                        {
                            allRequirements[idx] = selectedRequirements[curr];
                            buttons[idx].setSelected(true);
                        }
                    }
                }
                panels[idx] = allRequirements[idx].getEditorInterface();
            }
            initialize();
        }

        /** {@inheritDoc} */
        @Override
        protected JButton getOkButton()
        {
            // Redeclaring these protected methods in this nested class lets the enclosing editor
            // call them in actionPerformed, which it could not do on the OkCancelDialog methods
            // from another package.
            return super.getOkButton();
        }

        /** {@inheritDoc} */
        @Override
        protected JButton getCancelButton()
        {
            return super.getCancelButton();
        }

        /** {@inheritDoc} */
        @Override
        protected JComponent getCustomComponent()
        {
            if (this.requirementPanel == null)
            {
                this.requirementPanel = new JPanel();
                this.requirementPanel.setLayout(new GridBagLayout());

                // Each requirement gets a titled sub-panel in row idx of one column, with its
                // checkbox in column 0 and its editor panel in column 1.
                for (int idx = 0; idx < requirements.length; ++idx)
                {
                    // Panel for one requirement
                    GridBagConstraints cs = new GridBagConstraints();
                    cs.gridx = 0;
                    cs.gridy = idx;
                    cs.weightx = 1;
                    cs.weighty = 1;
                    cs.anchor = GridBagConstraints.NORTHWEST;
                    cs.fill = GridBagConstraints.BOTH;
                    // A 5-pixel gap above every row except the first separates the requirement
                    // panels.
                    cs.insets = new Insets((idx > 0) ? 5 : 0, 0, 0, 0);

                    // Button for enabling the requirement
                    GridBagConstraints csCheck = new GridBagConstraints();
                    csCheck.gridx = 0;
                    csCheck.gridy = 0;
                    csCheck.weighty = 1;
                    csCheck.anchor = GridBagConstraints.NORTHWEST;
                    csCheck.fill = GridBagConstraints.NONE;
                    csCheck.insets = new Insets(5, 0, 0, 0);

                    // Control area for the requirement
                    GridBagConstraints csCtrl = new GridBagConstraints();
                    csCtrl.weightx = 1;
                    csCtrl.weighty = 1;
                    csCtrl.gridx = 1;
                    csCtrl.gridy = 0;
                    csCtrl.anchor = GridBagConstraints.NORTHWEST;
                    // Only the editor panel takes extra width, so the checkbox stays at its
                    // preferred size on the left.
                    csCtrl.fill = GridBagConstraints.HORIZONTAL;

                    // Add UI elements for the requirement
                    JPanel panel = new JPanel();
                    panel.setBorder(BorderFactory.createTitledBorder(requirements[idx].getName()));
                    panel.setLayout(new GridBagLayout());
                    panel.add(buttons[idx], csCheck);
                    panel.add(panels[idx], csCtrl);

                    requirementPanel.add(panel, cs);
                }
            }
            return requirementPanel;
        }

        /**
         * Returns a list of requirements that user selected to be checked.
         * 
         * @return the requirements.
         */
        private AccessibilityRequirement[] getSelectedRequirements()
        {
            // Null, not an empty array, is returned when nothing is checked; the editor then
            // stores null and the cell text becomes empty.
            AccessibilityRequirement[] result = null;
            ArrayList<AccessibilityRequirement> requirementList = new ArrayList<AccessibilityRequirement>(requirements.length);

            for (int idx = 0; idx < requirements.length; ++idx)
            {
                if (buttons[idx].isSelected())
                {
                    // The requirement is taken from the panel rather than from requirements[idx],
                    // so parameters edited in the panel are what the caller receives.
                    AccessibilityRequirement newReq = panels[idx].getRequirement();

                    requirementList.add(newReq);
                }
            }

            if (!requirementList.isEmpty())
            {
                result = requirementList.toArray(new AccessibilityRequirement[requirementList.size()]);
            }
            return result;
        }
    }

    /**
     * The button is the editor component placed in the cell; pressing it fires the EDIT command
     * that opens the dialog.
     */
    private JButton button;
    /**
     * Non-null only while a dialog is open; actionPerformed uses this to handle OK or Cancel and
     * ignores other events once it is cleared.
     */
    private RequirementDialog dialog = null;
    /**
     * Distinguishes the cell button's events from the dialog buttons' events, which arrive at the
     * same listener.
     */
    protected static final String EDIT = "edit";
    /**
     * Passed to every dialog, which overwrites its elements with matching selected instances.
     */
    private final AccessibilityRequirement[] requirements;
    /**
     * The value being edited: loaded from the cell, replaced on OK and returned by
     * getCellEditorValue.
     */
    private AccessibilityRequirement[] selectedRequitements = null;
    /**
     * Set on each getTableCellEditorComponent call and used only to center the dialog.
     */
    private JTable table;

    /**
     * Constructor.
     * 
     * @param allRequirements list of all supported requirements that need to be checked.
     */
    public RequirementCellEditor(AccessibilityRequirement[] allRequirements)
    {
        this.requirements = allRequirements;

        button = new JButton();
        button.setBorder(null);
        button.setActionCommand(RequirementCellEditor.EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
    }

    /** {@inheritDoc} */
    @Override
    public Component getTableCellEditorComponent(JTable target,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
        this.table = target;
        // A single requirement is wrapped in a one-element array, so value X becomes [X]; the cell
        // value must be null, a requirement or a requirement array, or the cast below fails.
        if(value instanceof AccessibilityRequirement)
        {
            value = new AccessibilityRequirement[]{(AccessibilityRequirement)value};
        }
        selectedRequitements = (AccessibilityRequirement[])value;
        // The text comes from List.toString over each requirement's toString, so two requirements
        // a and b show as "[a, b]" and null shows as empty text.
        button.setText(value != null ? Arrays.asList((Object[])value).toString() : "");
        return button;
    }

    /** {@inheritDoc} */
    @Override
    public Object getCellEditorValue()
    {
        // After OK this is the dialog's selection, so a cell that held a single requirement gets
        // an array back.
        return selectedRequitements;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        if(anEvent instanceof MouseEvent)
        {
            // Only a click count of exactly two starts editing by mouse; other events fall back to
            // the AbstractCellEditor rule.
            return ((MouseEvent)anEvent).getClickCount() == 2;
        }
        return super.isCellEditable(anEvent);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
        // Any command other than EDIT is handled as coming from the dialog's OK or Cancel button.
        if(RequirementCellEditor.EDIT.equals(aEvent.getActionCommand()))
        {
            // A fresh dialog is built each time from the current selection, so its checkboxes
            // reflect the value loaded from the cell.
            dialog = new RequirementDialog(requirements, selectedRequitements);

            dialog.getOkButton().addActionListener(this);
            dialog.getCancelButton().addActionListener(this);
            Ui.centerInContainer(dialog, table);
            dialog.setVisible(true);
        }
        else if(dialog != null)
        {
            // Only the OK button commits; every other dialog event, including Cancel, cancels the
            // edit.
            if(aEvent.getSource() == dialog.getOkButton())
            {
                selectedRequitements = dialog.getSelectedRequirements();
                // Stopping the edit makes the table read getCellEditorValue, which now holds the
                // dialog's selection.
                fireEditingStopped();
            }
            else
            {
                fireEditingCanceled();
            }
            // Clearing the reference makes further non-EDIT events do nothing until the next
            // dialog is opened.
            dialog = null;
        }
    }
}
