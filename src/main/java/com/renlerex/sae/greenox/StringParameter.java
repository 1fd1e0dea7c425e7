package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * String parameter for a constraint, holding String value.
 *
 */
@ExtensionInterface
public class StringParameter extends ConstraintParameter
{
    static final long serialVersionUID = -8245331312550128068L;
    /**
     * Name of the String parameter type that is a script.
     */
    public static final String SCRIPT_TYPE = "Script";
    private final LocalizedString defaultStringValue;
    /**
     * Type of this String parameter, e.g. SCRIPT_TYPE.
     */
    private String stringParameterType = null;


    /**
     * @param rule The rule it belongs to
     * @param key The key in the resources
     */
    public StringParameter(Constraint rule, String key)
    {
        super(rule, key);
        // With no localized default, getDefaultValue() falls back to getDefaultValueString().
        this.defaultStringValue = null;
    }

    /**
     * @param id an identifier used to identify the parameter in case parameters are renamed inside sae
     * @param displayName a display name for the parameter to be shown in the UI.
     * @param displayDescription an optional description of the parameter to explain what it is for.
     * @param defaultStringValue default value for the parameter.
     */
    public StringParameter(String id, LocalizedString displayName, LocalizedString displayDescription, LocalizedString defaultStringValue)
    {
        super(id, displayName, displayDescription, null);
        this.defaultStringValue = defaultStringValue;
    }

    /**
     * A localized default given to the constructor takes precedence over getDefaultValueString().
     */
    public Object getDefaultValue() {
        if (this.defaultStringValue == null)
        {
            return getDefaultValueString();
        }
        else
        {
            return this.defaultStringValue.getValue();
        }
    }

    /**
     * @see ConstraintParameter#getSettingParameterPanel()
     */
    @Override
    public ConstraintParameterSettingPanel<?> getSettingParameterPanel()
    {
        if (this.settingPanel == null) 
        {
            // The panel type is chosen once, on the first call. Changing the string parameter type
            // later does not swap an existing panel, so the type must be set before this is first
            // called.
            if (SCRIPT_TYPE.equals(getStringParameterType()))
            {
                this.settingPanel = new ScriptParameterSettingPanel(this);
            }
            else
            {
                this.settingPanel = new StringParameterSettingPanel(this);
            }
        }
        return this.settingPanel;
    }

    public void setSettingParameterPanel(ConstraintParameterSettingPanel<StringParameter> settingPanel)
    {
        this.settingPanel = settingPanel;
    }

    public ConstraintParameterTypeEnumeration getType() {
        return ConstraintParameterTypeEnumeration.STRING;
    }

    /**
     * @see ConstraintParameter#getValueAsString()
     */
    @Override
    public String getValueAsString()
    {
        // A null value and a value whose text is empty both yield the default, so an empty string
        // cannot be told apart from an unset value.
        if (getValue() == null || "".equals(getValue().toString()))
        {
            return (String) getDefaultValue();
        }
        else
        {
            return getValue().toString();
        }
    }

    /**
     * @see ConstraintParameter#cloneValue()
     */
    @Override
    public Object cloneValue()
    {
        // The clone is the string form, so a null or empty value clones to the default value.
        return getValueAsString();
    }

    /**
     * Sets the type of this StringParameter.
     * @param stringParameterType type of StringParameter.
     */
    public void setStringParameterType(String stringParameterType)
    {
        // This only has an effect if it is called before getSettingParameterPanel() first creates
        // the panel.
        this.stringParameterType = stringParameterType;
    }

    /**
     * Returns the type of this StringParameter
     * @return StringParameterType value.
     */
    public String getStringParameterType() 
    {
        return this.stringParameterType;
    }
}
