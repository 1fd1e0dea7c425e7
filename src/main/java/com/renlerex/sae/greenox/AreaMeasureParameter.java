package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The AreaMeasureParameter represents the setting parameter for Area values.
 * A double value is stored and displayed as Area value
 * string. With the parameter the setting panel is shown and the Area string is
 * parsed to a double value.
 */
@ExtensionInterface
public class AreaMeasureParameter extends ValueWithUnitParameter
{
    static final long serialVersionUID = 2236820895727929897L;

    public AreaMeasureParameter(Constraint parent, String id) 
    {
        super(parent, id);
    }
    
    public AreaMeasureParameter(
        String name, 
        LocalizedString displayName, 
        LocalizedString description, 
        Object defaultValue) 
    {
        super(name, displayName, description, defaultValue);
    }

    @Override
    public ConstraintParameterSettingPanel<AreaMeasureParameter> getSettingParameterPanel()
    {
        // The panel is built once and reused, so it keeps the area format that the unit settings
        // had when it was first requested.
        if (settingPanel == null) 
        {
            AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
            settingPanel = new ValueWithUnitParameterSettingPanel(areaFormat, this);
        }
        return settingPanel;
    }

    /** 
     * Set the setting panel for the Area parameter.
     * 
     * @param settingParameterPanel a Setting Parameter Panel.
     */
    public void setSettingParameterPanel(ValueWithUnitParameterSettingPanel settingParameterPanel) 
    {
        this.settingPanel = settingParameterPanel;
    }

    @Override
    public ConstraintParameterTypeEnumeration getType() 
    {
        return ConstraintParameterTypeEnumeration.AREA_MEASURE;
    }

    @Override
    public String getValueAsString() 
    {
        Double value = (Double) getValue();
        // A missing value shows as an empty string rather than a formatted zero.
        if (value == null)
        {
            return "";
        }
        return UnitSettingPlugin.getInstance().getAreaFormat().format(value);
    }

    @Override
    public Object getDefaultValue() 
    {
        // 0.0 is the default when no default string is set, or when the current area format cannot
        // parse it. A parse failure is printed and then ignored.
        Double defVal = new Double(0.0d);
        String defaultValueString = getDefaultValueString();
        if (defaultValueString != null)
        {
            try
            {
                defVal = new Double(UnitSettingPlugin.getInstance().getAreaFormat().parse(defaultValueString).doubleValue());
            }
            catch (Exception ianfe)
            {
                ianfe.printStackTrace();
            }
        }
        return defVal;
    }
}
