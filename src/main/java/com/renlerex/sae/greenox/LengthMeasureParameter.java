package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Parameter which contains length or distance values and formats them by 
 * retrieving the length formatter from {@link com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin}.
 */
@ExtensionInterface
public class LengthMeasureParameter extends ValueWithUnitParameter
{
    /**
     * Fixed so that previously serialized parameters stay readable.
     */
    static final long serialVersionUID = 8890231827737138431L;
    
    /**
     * Creates an instance of the length measure parameter.
     * 
     * @param constraint The constraint that shall use the parameter
     * @param name The name of the parameter
     */
    public LengthMeasureParameter(Constraint constraint, String name)
    {
        super(constraint, name);
    }

    /**
     * Creates a parameter with a given {@code name}.
     * 
     * <p>Although the parameter is not yet linked to a {@link Constraint}, the parameter 
     * should be declared in the description of the {@link Constraint}.
     * 
     * <p>The parameter can be linked with a {@link Constraint} using the methods {@code getParameter}
     * and {@code setParameter} in the {@link Constraint} class.
     * 
     * @param name The parameter name
     * @param displayName The parameter name stored in UI. It should be a property.
     * @param description The description.
     * @param defaultValue The value of the parameter
     */
    public LengthMeasureParameter(final String name, final LocalizedString displayName,
        final LocalizedString description, final Object defaultValue)
    {
        super(name, displayName, description, defaultValue);
    }

    /**
     * Returns the panel for setting the parameter.
     * 
     * @return The parameter setting panel
     */
    @Override
    public ConstraintParameterSettingPanel<LengthMeasureParameter> getSettingParameterPanel()
    {
        if (settingPanel == null) {
            // The length format is taken from the plugin when the panel is first built, and the
            // panel is then reused.
            LengthFormat formatter = UnitSettingPlugin.getInstance().getLengthFormat();
            settingPanel = new ValueWithUnitParameterSettingPanel(formatter, this);
        }
        return settingPanel;
    }
    
    /**
     * Sets the panel where the parameter is set.
     *
     * @param settingPanel The parameter setting panel
     */
    public void setSettingParameterPanel(final ValueWithUnitParameterSettingPanel settingPanel)
    {
        this.settingPanel = settingPanel;
    }
    
    /**
     * Returns the type of the parameter.
     * 
     * @return The parameter type
     */
    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.LENGTH_MEASURE;
    }
    
    /**
     * Returns the value as string.
     * 
     * @return The value as string
     */
    @Override
    public String getValueAsString()
    {
        Double length = (Double)this.getValue();
        // A missing value shows as an empty string rather than throwing.
        if (length == null) {
            return "";
        } else {
            // Formatting uses the length format current at the time of the call.
            return UnitSettingPlugin.getInstance().getLengthFormat().format(length);
        }
    }
    
    /**
     * Returns the default value.
     * 
     * @return The default value
     */
    @Override
    public Object getDefaultValue()
    {
        // This fallback is returned when there is no default string or when the current length
        // format cannot parse it.
        Double defaultValue = new Double(0.0d);
        String defaultValueString = this.getDefaultValueString();
        if (defaultValueString != null) {
            try {
                // The default string is parsed with the current length format, so it must be
                // written in that format's units.
                defaultValue = new Double(UnitSettingPlugin.getInstance().getLengthFormat().parse(defaultValueString).doubleValue());
            } catch (Exception e) {
                // A parse failure is only printed, so a Double is always returned.
                e.printStackTrace();
            }
        }
        return defaultValue;
    }
}
