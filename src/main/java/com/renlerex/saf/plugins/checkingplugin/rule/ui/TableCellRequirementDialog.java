/*
 * Builds an OK/Cancel dialog with one row per requirement in a TableCellRequirementArray: a label
 * looked up in a resource bundle and an editor chosen by the requirement's type and preloaded with
 * its value. The constructor fills the editors and labels arrays before calling initialize(), and
 * getCustomComponent lays them out as a two-column grid. getValue() reads each editor back by the
 * same index and pairs the results with the original requirements in a new array. The three space
 * list models are static, created on first use and then shared by every dialog.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.sae.ui.CharacterSetChooserPanel;
import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

@ExtensionInterface
public class TableCellRequirementDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Index i here, in editors and in labels always refers to the same requirement; getValue()
     * depends on that alignment.
     */
    private final TableCellRequirementArray requirements;
    private final Component[] editors;
    private final Component[] labels;
    private final ResourceBundle res;

    /**
     * May be null, in which case a SPACE_USAGE requirement gets a plain text field instead of a
     * chooser.
     */
    private final Classification classification;

    private static SpaceTypeListModel spaceTypeListModel = null;
    private static SpaceNameListModel spaceNameListModel = null;
    private static SpaceNumberListModel spaceNumberListModel = null;

    public TableCellRequirementDialog(String title,
                                      TableCellRequirementArray req,
                                      ResourceBundle res)
    {
        // Passes a null classification, so SPACE_USAGE rows in this dialog are edited as free
        // text.
        this(title, req, null, res);
    }

    public TableCellRequirementDialog(String title,
                                      TableCellRequirementArray req,
                                      Classification classification,
                                      ResourceBundle res)
    {
        super(Application.getApplication().getFrame(), title);


        requirements = req;
        this.classification = classification;
        this.res = res;

        // Create components
        int n = req.length();
        // With zero requirements both arrays are empty and the panel has no rows.
        editors = new Component[n];
        labels = new Component[n];
        for (int i = 0; i < n; i++)
        {
            TableCellRequirement r = req.getRequirement(i);
            editors[i] = getEditorComponent(r);
            labels[i] = getLabel(r);
        }

        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // Add labels
        Insets insets = new Insets(5, 0, 5, 5);
        // Row i holds requirement i, with labels in column 0 at weightx 0.0 and editors in column
        // 1 at weightx 1.0, so any extra width goes to the editors.
        for (int i = 0; i < labels.length; i++)
            panel.add(labels[i], new GridBagConstraints(
                0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, insets, 0, 0));

        // Add editors
        insets = new Insets(5, 10, 5, 5);
        for (int i = 0; i < editors.length; i++)
            panel.add(editors[i], new GridBagConstraints(
                1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, insets, 0, 0));

        return panel;
    }

    protected Component getLabel(TableCellRequirement r)
    {
        String labelText;
        try
        {
            // ResourceBundle.getString throws MissingResourceException for an absent key, so the
            // catch below shows the raw key instead of failing.
            labelText = res.getString(r.nameKey);
        }
        catch (MissingResourceException e)
        {
            // Fall back to the resource key itself
            labelText = r.nameKey;
        }

        return new JLabel(labelText);
    }

    public static SpaceTypeListModel getSpaceTypeListModel()
    {
        // After the first call, each call returns the same instance.
        if (spaceTypeListModel == null)
                spaceTypeListModel = new SpaceTypeListModel();
        return spaceTypeListModel;
    }

    public static SpaceNameListModel getSpaceNameListModel()
    {
        if (spaceNameListModel == null)
                spaceNameListModel = new SpaceNameListModel();
        return spaceNameListModel;
    }

    public static SpaceNumberListModel getSpaceNumberListModel()
    {
        if (spaceNumberListModel == null)
                spaceNumberListModel = new SpaceNumberListModel();
        return spaceNumberListModel;
    }

    protected Component getEditorComponent(TableCellRequirement c)
    {
        JComponent comp = null;
        // A type that matches none of the constants, including a null type, leaves comp null and
        // ends up as an empty JLabel.
        if (TableCellRequirement.STRING.equals(c.type))
            comp = new JTextField();
        else if (TableCellRequirement.BOOLEAN.equals(c.type))
            comp = new JCheckBox();
        else if (TableCellRequirement.LENGTH.equals(c.type))
            comp = new ValueWithUnitField(UnitSettingPlugin.getInstance().getLengthFormat());
        else if (TableCellRequirement.AREA.equals(c.type))
            comp = new ValueWithUnitField(UnitSettingPlugin.getInstance().getAreaFormat());
        else if (TableCellRequirement.VOLUME.equals(c.type))
            comp = new ValueWithUnitField(UnitSettingPlugin.getInstance().getVolumeFormat());
        else if (TableCellRequirement.SPACE_TYPE.equals(c.type))
            comp = new CharacterSetChooserPanel(
                getSpaceTypeListModel(), getSpaceTypeListModel(), true);
        else if (TableCellRequirement.SPACE_NAME.equals(c.type))
            comp = new CharacterSetChooserPanel(
                getSpaceNameListModel(), getSpaceNameListModel(), true);
        else if (TableCellRequirement.SPACE_NUMBER.equals(c.type))
            comp = new CharacterSetChooserPanel(
                getSpaceNumberListModel(), getSpaceNumberListModel(), true);
        else if (TableCellRequirement.SPACE_USAGE.equals(c.type))
        {
            if (classification == null)
                comp = new JTextField();
            else
                comp = new CharacterSetChooserPanel(classification.getListModel(new String[0]), true);
        }

        // JFormattedTextField extends JTextField, so it has to be tested first; otherwise a
        // numeric value would miss setValue and the field would go down the setText branch.
        if (comp instanceof JFormattedTextField)
        {
            JFormattedTextField f = (JFormattedTextField) comp;

            // A value that is not a Number leaves the field empty, but its width is still set.
            if (c.value instanceof Number)
                f.setValue(c.value);

            f.setColumns(30);
        }
        else if (comp instanceof JTextField && c.value instanceof String)
        {
            JTextField f = (JTextField) comp;

            f.setText((String) c.value);
            f.setColumns(30);
        }
        else if (comp instanceof JCheckBox && c.value instanceof Boolean)
        {
            JCheckBox f = (JCheckBox) comp;

            f.setSelected(((Boolean) c.value).booleanValue());
        }
        else if (comp instanceof ComboBoxPanel && c.value != null)
        {
            ComboBoxPanel p = (ComboBoxPanel) comp;
                        // The stored value is added as an item before it is selected, so it shows
                        // even if the list model does not contain it.
                        p.getJComboBox().addItem(c.value);
                        p.getJComboBox().setSelectedItem(c.value);
        }

        // Ensure editor exists
        if (comp == null)
            comp = new JLabel();

        return comp;
    }

    protected Serializable getValue(Component comp)
    {
        Serializable value = null;

        // Tested before JTextComponent for the same subclass reason, so the field's parsed value
        // object is returned rather than its text; an empty field can give null.
        if (comp instanceof JFormattedTextField)
            value = (Serializable) ((JFormattedTextField) comp).getValue();
        else if (comp instanceof JTextComponent)
            value = ((JTextComponent) comp).getText();
        else if (comp instanceof JCheckBox)
            value = (((JCheckBox) comp).isSelected() ? Boolean.TRUE : Boolean.FALSE);
        else if (comp instanceof ComboBoxPanel)
        {
            Object selectedItem = ((ComboBoxPanel) comp).getJComboBox().getSelectedItem();
            // A null or non-Serializable selection leaves the value null.
            if (selectedItem instanceof Serializable)
                value = (Serializable) selectedItem;
        }

        // Editors that match no branch, such as the fallback JLabel, give null.
        return value;
    }

    public TableCellRequirementArray getValue()
    {
        // Builds new values only and does not modify the requirements passed to the constructor;
        // newValues[i] belongs to requirement i.
        int n = requirements.length();
        Serializable[] newValues = new Serializable[n];

        for (int i = 0; i < n; i++)
            newValues[i] = getValue(editors[i]);

        return new TableCellRequirementArray(requirements, newValues);
    }
}
