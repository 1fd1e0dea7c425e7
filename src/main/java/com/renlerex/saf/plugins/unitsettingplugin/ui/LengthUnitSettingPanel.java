/*
 * Enables and disables parts of the length unit settings panel as the unit changes. The
 * constructor finds the unit, decimals and fractions settings by key, then follows the unit's
 * combo box and applies its current choice once. updateEnabled turns the choice into two enabled
 * states, and setUIEnabled applies each to a setting's control and label, both taken from the
 * superclass maps.
 */
package com.renlerex.saf.plugins.unitsettingplugin.ui;

import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ResourceBundle;

import javax.swing.JComboBox;

/**
 * Settings panel of the length unit: the number of decimals applies only to decimal units and the
 * fraction only to fractional ones (feet and inches), so each is enabled only while the chosen
 * unit uses it.
 */
@ExtensionInterface
public class LengthUnitSettingPanel extends SettingsPanel
{
    private static final long serialVersionUID = 1L;

    private Setting unitSetting;
    private Setting decimalSetting;
    private Setting fractionSetting;

    public LengthUnitSettingPanel(SettingGroup group, ResourceBundle resources, String baseKey)
    {
        super(group, resources, baseKey);
        // A key missing from the group leaves its field null, which setUIEnabled then skips.
        for (Setting setting : group.getSettings())
        {
            if ("length-unit".equals(setting.getKey()))
            {
                unitSetting = setting;
            }
            else if ("length-unit-decimals".equals(setting.getKey()))
            {
                decimalSetting = setting;
            }
            else if ("length-unit-fractions".equals(setting.getKey()))
            {
                fractionSetting = setting;
            }
        }
        SettingUI unitUI = settingsMap.get(unitSetting);
        // Only a combo box is followed; any other control leaves the decimals and fractions
        // controls untouched.
        if (unitUI instanceof JComboBox)
        {
            final JComboBox<?> unitBox = (JComboBox<?>) unitUI;
            unitBox.addItemListener(e -> updateEnabled(unitBox.getSelectedItem()));
            // Applied once here so the first view matches the stored unit, not only later changes.
            updateEnabled(unitBox.getSelectedItem());
        }
    }

    private void updateEnabled(Object unit)
    {
        // Anything that is not a UnitType, null included, counts as decimal: decimals on,
        // fractions off. A unit whose isDecimal is false gives the reverse.
        boolean decimal = !(unit instanceof UnitType) || ((UnitType) unit).isDecimal();
        setUIEnabled(decimalSetting, decimal);
        setUIEnabled(fractionSetting, !decimal);
    }

    private void setUIEnabled(Setting setting, boolean enabled)
    {
        if (setting != null && settingsMap.get(setting) != null)
        {
            settingsMap.get(setting).setEnabled(enabled);
            if (labelsMap.get(setting) != null)
            {
                labelsMap.get(setting).setEnabled(enabled);
            }
        }
    }
}
