package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Constraint parameter representing Integer.
 */
@ExtensionInterface
public class IntegerParameter extends ConstraintParameter
{
    /**
     * Fixed so that previously serialized parameters stay readable. Changing it makes those
     * streams fail to deserialize.
     */
    static final long serialVersionUID = -5165903366128811539L;

    /**
     * Create an integer parameter for a constraint.
     * 
     * @param constraint The constraint
     * @param name The parameter name
     */
    public IntegerParameter(Constraint constraint, String name)
    {
        super(constraint, name);
    }

    /**
     * Creates a parameter with a given {@code name}.
     * 
     * Although the parameter is not yet linked to a {@link Constraint}, the parameter should be
     * declared in the description of the {@link Constraint}.
     * 
     * The parameter can be linked with a {@link Constraint} using the methods {@code getParameter}
     * and {@code setParameter} in the {@link Constraint} class.
     * 
     * @param name The parameter name
     * @param displayName The parameter name stored in UI. It should be a property.
     * @param description The description.
     * @param defaultValue The value of the parameter
     */
    public IntegerParameter(final String name, final LocalizedString displayName,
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
    public ConstraintParameterSettingPanel<IntegerParameter> getSettingParameterPanel()
    {
        // The panel is created once on first request and then reused. It can also be replaced
        // through setSettingParameterPanel.
        if (settingPanel == null) {
            settingPanel = new IntegerParameterSettingPanel(this);
        }
        return settingPanel;
    }

    /**
     * Sets the panel where the parameter is set.
     *
     * @param settingPanel The parameter setting panel
     */
    public void setSettingParameterPanel(final IntegerParameterSettingPanel settingPanel)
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
        return ConstraintParameterTypeEnumeration.INTEGER;
    }

    /**
     * Returns the value as string.
     * 
     * @return The value as string
     */
    @Override
    public String getValueAsString()
    {
        Object value = getValue();
        return (value != null) ? value.toString() : "";
    }

    /**
     * Returns a clone of the value.
     * 
     * @return The cloned value
     */
    @Override
    public Object cloneValue()
    {
        // Integer is immutable
        return getValue();
    }

    /**
     * Returns the default value.
     * 
     * @return The default value
     */
   @Override
   public Object getDefaultValue()
   {
       // This fallback is returned when no default string is set or when it fails to parse as an
       // integer. For example, "42" gives 42, while "4.2" or "" gives 0.
       Integer defaultValue = new Integer(0);
       String defaultValueString = this.getDefaultValueString();
       if (defaultValueString != null) {
           try {
               defaultValue = new Integer(defaultValueString);
           } catch (Exception e) {
               // A parse failure is only printed, not rethrown, so callers always get an Integer.
               e.printStackTrace();
           }
       }
       return defaultValue;
   }

   /**
    * Returns the integer value. Returns zero if the parameter value is {@code null}.
    * 
    * @return The integer value
    */
   public int getIntValue()
   {
       // The stored value must be an Integer or null. Null maps to 0 here.
       Integer integer = (Integer)getValue();
       return (integer != null) ? integer.intValue() : 0;
   }
}
