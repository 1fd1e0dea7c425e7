/*
 * Builds a Swing form that edits a quantity take-off report constraint: a domain selector, the
 * reported-properties editor, space identification options and three sort-column combo boxes.
 * Values flow both ways. setValues turns the constraint's three per-criterion priority strings
 * ("1", "2", "3" or anything else) into combo selections, and setConstraintValues turns the combos
 * back into priorities. Each user edit reaches actionPerformed, which writes the panel's values
 * into the constraint and notifies listeners. The holdUpdateActions flag mutes that path while the
 * panel changes its own controls.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.util.LocalizedString;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Settings panel for the quantity take-off report constraint.
 * 
 */
public class QuantityTakeOffReportSettingsPanel extends ConstraintSettingsPanel implements ActionListener, ParameterChangedListener
{

    private static final long serialVersionUID = 1L;
    /**
     * The constraint being edited; setValues reads it and setConstraintValues writes it. The index
     * order of orderingCriteria (component, location, construction type) pairs each entry with
     * compTypePriority, locationPriority and consTypePriority in setValues and
     * convertToSortPriority.
     */
    QuantityTakeOffReportConstraint cons;
    // The last entry " " stands for an unused sort column.
    String[] orderingCriteria = new String[]{cpComponentType.getValue(), cpLocation.getValue(), cpConstructionType.getValue(),
            " "};
    /**
     * While true, actionPerformed ignores events, so selections the panel makes itself are not
     * written back into the constraint.
     */
    private boolean holdUpdateActions = false;

    /**
     * Static fields are initialised when the class loads, before any instance exists, so the
     * instance field orderingCriteria can already read these values.
     */
    private static final LocalizedString cpComponentType = new LocalizedString("en", "Component");

    private static final LocalizedString cpLocation = new LocalizedString("en", "Location");

    private static final LocalizedString cpConstructionType = new LocalizedString("en", "Construction Type");

    private static final LocalizedString sortByTittle = new LocalizedString("en", "Sort By");
    private static final LocalizedString reportedPropertiesTittle = new LocalizedString("en", "Reported Properties");
    private static final LocalizedString cpFirstColumnName = new LocalizedString("en", "First Column");

    private static final LocalizedString cpSecondColumnName = new LocalizedString("en", "Second Column");

    private static final LocalizedString cpThirdColumnName = new LocalizedString("en", "Third Column");
    private static final LocalizedString warning = new LocalizedString("en", "Warning");
    private static final LocalizedString spacesString = new LocalizedString("en", "Spaces");

    private static final LocalizedString noSelectedRows = new LocalizedString("en", "There are no selected rows in the table!");

    private static final LocalizedString selectReportedProperties =
            new LocalizedString("en", "Select properties to be reported");

    private final JLabel firstColumnLabel = new JLabel();
    private final JLabel secondColumnLabel = new JLabel();
    private final JLabel thirdColumnLabel = new JLabel();
    /**
     * All three combos hold the same four entries; the combo a criterion sits in gives its sort
     * priority, from first = "1" to third = "3".
     */
    private final JComboBox firstColumnComboBox = new JComboBox();
    private final JComboBox secondColumnComboBox = new JComboBox();
    private final JComboBox thirdColumnComboBox = new JComboBox();
    private final TitledBorder titledBorder1 = new TitledBorder("");
    private final TitledBorder titledBorder2 = new TitledBorder("");
    private final JPanel lowerPanel = new JPanel();
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();

    private final JPanel centerPanel = new JPanel();
    private final GridBagLayout gridBagLayout2 = new GridBagLayout();

    private final JComboBox spaceTypeKeyComboBox = new JComboBox();
    private final JCheckBox includeSpaceGroupsCheckBox = new JCheckBox();
    private final JLabel spaceTypeLabel = new JLabel();

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final TitledBorder titledBorder3 = new TitledBorder("");

    /**
     * Runs after the static field initialisers above and before any panel is built, so each string
     * already has its Finnish value when the constructor reads it.
     */
    static
    {
        cpComponentType.addValue("fi", "Komponenttityyppi");
        cpLocation.addValue("fi", "Sijainti");
        cpConstructionType.addValue("fi", "Rakennetyyppi");
        cpFirstColumnName.addValue("fi", "1. sarake");
        cpSecondColumnName.addValue("fi", "2. sarake");
        cpThirdColumnName.addValue("fi", "3. sarake");
        sortByTittle.addValue("fi", "J\u00e4rjest\u00e4");
        reportedPropertiesTittle.addValue("fi", "Raportoitavat ominaisuudet");
        warning.addValue("fi", "Varoitus");
        spacesString.addValue("fi", "Tilat");
        noSelectedRows.addValue("fi", "Taulukossa ei ole yht\u00e4\u00e4n valittua rivi\u00e4!");
        selectReportedProperties.addValue("fi", "Valitse raportoiva ominaisuus");
    }

    public QuantityTakeOffReportSettingsPanel(final QuantityTakeOffReportConstraint cons)
    {
        this.cons = cons;
        // Any exception from jbInit, such as the domain value component not being a JComboBox, is
        // only printed, and the panel is left as far as it was built.
        try
        {
            this.jbInit();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Returning here keeps programmatic changes made during setup or reloading from resetting
        // the constraint.
        if (this.holdUpdateActions)
        {
            return;
        }
        // Each user edit clears the constraint's checked state, copies the panel's values into the
        // constraint and then announces the change.
        this.cons.resetChecked();
        this.setConstraintValues();
        super.notifyParameterChange();
    }

    public void parameterChanged(final ParameterChangedEvent e)
    {
        // actionPerformed never reads its event, so a change in the reported-properties editor is
        // handled like any other edit.
        this.actionPerformed(null);
    }

    public void cancelParameterValues()
    {
        // The constraint reverts its parameters first; setValues then reloads the controls from
        // those reverted values.
        this.cons.cancelParameterValues();
        this.setValues();
    }

    private void jbInit() throws Exception
    {
        // The space combo and checkbox get this panel as listener before setCombos fills them, and
        // addItem can fire action events. The flag keeps those events from reaching the
        // constraint.
        this.holdUpdateActions = true;

        this.setLayout(this.gridBagLayout1);

        this.firstColumnLabel.setText(cpFirstColumnName.getValue());
        this.secondColumnLabel.setText(cpSecondColumnName.getValue());
        this.thirdColumnLabel.setText(cpThirdColumnName.getValue());
        this.titledBorder1.setTitle(reportedPropertiesTittle.getValue());
        this.titledBorder2.setTitle(sortByTittle.getValue());
        this.titledBorder3.setTitle(spacesString.getValue());
        this.lowerPanel.setBorder(this.titledBorder2);
        this.lowerPanel.setLayout(this.gridBagLayout3);
        this.centerPanel.setLayout(this.gridBagLayout2);

        this.spaceTypeKeyComboBox.setToolTipText(this.cons.getString("usedKeyType.DESCRIPTION"));
        this.spaceTypeKeyComboBox.addActionListener(this);
        this.includeSpaceGroupsCheckBox.setText(this.cons.getString("includeSpaceGroups.NAME"));
        this.includeSpaceGroupsCheckBox.setToolTipText(this.cons.getString("includeSpaceGroups.DESCRIPTION"));
        this.includeSpaceGroupsCheckBox.addActionListener(this);
        this.spaceTypeLabel.setToolTipText(this.cons.getString("usedKeyType.DESCRIPTION"));
        this.spaceTypeLabel.setText(this.cons.getString("usedKeyType.NAME"));
        this.centerPanel.setBorder(this.titledBorder3);

        final ConstraintParameterSettingPanel cpDomainPan = this.cons.cpDomain.getSettingParameterPanel();
        // Main grid: row 0 holds the domain name and value, row 1 the reported-properties editor
        // across both columns, row 2 the space options and row 3 the sort columns.
        this.add(cpDomainPan.getNameComponent(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        this.add(cpDomainPan.getValueComponent(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 5, 10), 0, 0));

        final ConstraintParameterSettingPanel repPropPan = this.cons.cpReportedProperties.getSettingParameterPanel();
        this.add(repPropPan.getValueComponent(), new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

        this.add(this.centerPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        // weighty 1.0 gives the sort panel all extra vertical space, so the rows above stay at the
        // top.
        this.add(this.lowerPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));

        this.centerPanel.add(this.spaceTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
        this.centerPanel.add(this.spaceTypeKeyComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.centerPanel.add(this.includeSpaceGroupsCheckBox, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        this.lowerPanel.add(this.secondColumnLabel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        this.lowerPanel.add(this.thirdColumnLabel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        this.lowerPanel.add(this.firstColumnComboBox, new GridBagConstraints(0, 1, 1, 1, 0.25, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.lowerPanel.add(this.secondColumnComboBox, new GridBagConstraints(1, 1, 1, 1, 0.25, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // The third combo spans two grid columns, unlike the first two.
        this.lowerPanel.add(this.thirdColumnComboBox, new GridBagConstraints(2, 1, 2, 1, 0.25, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.lowerPanel.add(this.firstColumnLabel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 3, 0));

        // setCombos must come before setValues, because a non-editable JComboBox ignores
        // setSelectedItem for an item not in its list.
        this.setCombos();
        this.setValues();

        ((JComboBox)cpDomainPan.getValueComponent()).addActionListener(this);
        // Listeners for the domain, sort and reported-property controls are added only after
        // setValues, so loading the initial values triggers none of them.
        this.firstColumnComboBox.addActionListener(this);
        this.secondColumnComboBox.addActionListener(this);
        this.thirdColumnComboBox.addActionListener(this);
        repPropPan.addConstraintParameterChangedListener(this);
        this.holdUpdateActions = false;
    }

    private void setCombos()
    {
        // These three strings are the values compared with the constraint's used key type in
        // setValues and setConstraintValues.
        this.spaceTypeKeyComboBox.addItem("Type");
        this.spaceTypeKeyComboBox.addItem("Name");
        this.spaceTypeKeyComboBox.addItem("Number");
        this.spaceTypeKeyComboBox.setRenderer(new SpaceIdentificationTypeComboBoxRenderer());
        // The entries go in the order of orderingCriteria, so the blank entry " " is last in each
        // combo.
        for (int i = 0; i < this.orderingCriteria.length; i++)
        {
            this.firstColumnComboBox.addItem(this.orderingCriteria[i]);
            this.secondColumnComboBox.addItem(this.orderingCriteria[i]);
            this.thirdColumnComboBox.addItem(this.orderingCriteria[i]);
        }
    }

    /**
     * Visibility also matters beyond display: setConstraintValues writes the space settings only
     * while the key combo is visible.
     */
    void showSpaceValues(final boolean status)
    {
        this.spaceTypeKeyComboBox.setVisible(status);
        this.spaceTypeLabel.setVisible(status);
        this.includeSpaceGroupsCheckBox.setVisible(status);
        this.centerPanel.setVisible(status);
    }

    void setValues()
    {
        this.holdUpdateActions = true;
        // Every column starts blank, so a criterion whose priority is not "1", "2" or "3" appears
        // in no combo.
        this.setAllColumnComboBoxValues(this.orderingCriteria[3]);
        // If two criteria share a priority, the later call overwrites that combo. For example,
        // component "1" and location "1" leave Location in the first combo.
        this.convertFromSortPriority(this.orderingCriteria[0], this.cons.compTypePriority.getValueAsString());
        this.convertFromSortPriority(this.orderingCriteria[1], this.cons.locationPriority.getValueAsString());
        this.convertFromSortPriority(this.orderingCriteria[2], this.cons.consTypePriority.getValueAsString());
        // One pass cannot always close two gaps. With first " ", second " ", third X, pass one
        // gives " ", X, " " and pass two gives X, " ", " ".
        this.moveToLeftColumnComboBoxValues();
        this.moveToLeftColumnComboBoxValues();
        this.spaceTypeKeyComboBox.setSelectedItem(this.cons.cpUsedKeyType.getEnumValue().getSelectedItem());
        this.includeSpaceGroupsCheckBox.setSelected(this.cons.cpIncludeSpaceGroups.getBooleanValue());
        this.showSpaceValues(this.cons.hasSpace());
        this.holdUpdateActions = false;
    }

    private void setAllColumnComboBoxValues(final String comboBoxValue)
    {
        this.firstColumnComboBox.setSelectedItem(comboBoxValue);
        this.secondColumnComboBox.setSelectedItem(comboBoxValue);
        this.thirdColumnComboBox.setSelectedItem(comboBoxValue);
    }

    private void setAllColumnSortPriorities(final String priority)
    {
        this.cons.compTypePriority.setValue(priority);
        this.cons.locationPriority.setValue(priority);
        this.cons.consTypePriority.setValue(priority);
    }

    private void convertFromSortPriority(final String comboBoxValue, final String priority)
    {
        // Any other priority string, including " ", leaves every combo unchanged.
        if (priority.equals("1"))
        {
            this.firstColumnComboBox.setSelectedItem(comboBoxValue);
        }
        else if (priority.equals("2"))
        {
            this.secondColumnComboBox.setSelectedItem(comboBoxValue);
        }
        else if (priority.equals("3"))
        {
            this.thirdColumnComboBox.setSelectedItem(comboBoxValue);
        }
    }

    private void convertToSortPriority(final JComboBox comboBox, final String priority)
    {
        final Object selectedItem = comboBox.getSelectedItem();
        // The blank entry " " equals none of the three criteria, so a blank combo sets no
        // priority.
        if (selectedItem != null)
        {
            if (selectedItem.equals(this.orderingCriteria[0]))
            {
                this.cons.compTypePriority.setValue(priority);
            }
            else if (selectedItem.equals(this.orderingCriteria[1]))
            {
                this.cons.locationPriority.setValue(priority);
            }
            else if (selectedItem.equals(this.orderingCriteria[2]))
            {
                this.cons.consTypePriority.setValue(priority);
            }
        }
    }

    /**
     * Shifts selections left to close gaps. A blank first column takes the second and third
     * values, and a blank second column then takes the third. One call closes at most one gap
     * before a value. For example, " ", A, B becomes A, B, " ".
     */
    private void moveToLeftColumnComboBoxValues()
    {
        if (this.firstColumnComboBox.getSelectedItem() != null)
        {
            if ((((String)this.firstColumnComboBox.getSelectedItem()).equals(" ")))
            {
                this.firstColumnComboBox.setSelectedItem(this.secondColumnComboBox.getSelectedItem());
                this.secondColumnComboBox.setSelectedItem(this.thirdColumnComboBox.getSelectedItem());
                this.thirdColumnComboBox.setSelectedItem(" ");
            }

            if (((String)this.secondColumnComboBox.getSelectedItem()).equals(" "))
            {
                this.secondColumnComboBox.setSelectedItem(this.thirdColumnComboBox.getSelectedItem());
                this.thirdColumnComboBox.setSelectedItem(" ");
            }
        }
    }

    public boolean setConstraintValues()
    {
        // When the space controls are hidden, the constraint keeps its stored key type and group
        // flag.
        if (this.spaceTypeKeyComboBox.isVisible())
        {
            this.cons.cpUsedKeyType.getEnumValue().setSelectedItem(this.spaceTypeKeyComboBox.getSelectedItem());
            this.cons.cpIncludeSpaceGroups.setValue(this.includeSpaceGroupsCheckBox.isSelected());
        }
        // Compacting first means the priorities written below have no gaps, as in setValues.
        this.moveToLeftColumnComboBoxValues();
        // Clearing all three first makes a criterion chosen in no combo end with " " instead of an
        // old priority.
        this.setAllColumnSortPriorities(" ");
        // The order runs from third to first, so a criterion chosen in several combos keeps the
        // leftmost one's priority. Location in the first and third combos sets "3", which "1" then
        // replaces.
        this.convertToSortPriority(this.thirdColumnComboBox, "3");
        this.convertToSortPriority(this.secondColumnComboBox, "2");
        this.convertToSortPriority(this.firstColumnComboBox, "1");
        // The result is true on every path, since nothing here reports failure.
        return true;
    }

    public void setEditable(final boolean editable)
    {
        // The domain and reported-properties controls are reached through their own setting
        // panels; the other controls are this panel's fields.
        this.cons.cpDomain.getSettingParameterPanel().setEnabled(editable);
        this.spaceTypeKeyComboBox.setEnabled(editable);
        this.includeSpaceGroupsCheckBox.setEnabled(editable);
        this.thirdColumnComboBox.setEnabled(editable);
        this.secondColumnComboBox.setEnabled(editable);
        this.firstColumnComboBox.setEnabled(editable);
        this.cons.cpReportedProperties.getSettingParameterPanel().setEnabled(editable);
    }
}
