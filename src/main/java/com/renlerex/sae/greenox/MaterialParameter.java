package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * ConstraintParameter representing a material.
 */
@ExtensionInterface
public class MaterialParameter
    extends ConstraintParameter
{
    /**
     * Fixed so that previously serialized parameters stay readable.
     */
    private static final long serialVersionUID = 4524168753207136342L;

    /**
     * Creates a material parameter for the constraint.
     * 
     * @param constraint The constraint that shall use the parameter
     * @param name The name of the parameter
     */
    public MaterialParameter(Constraint constraint, String name)
    {
        super(constraint, name);
    }

    /**
     * Creates a material parameter with a given value.
     * 
     * @param constraint The constraint that shall use the parameter
     * @param name The name of the parameter
     * @param material The {@link MaterialInfo} instance representing the material
     */
    public MaterialParameter(Constraint constraint, String name, MaterialInfo material)
    {
        super(constraint, name);
        // The value is set only after the superclass has linked the parameter to the constraint.
        setValue(material);
    }

    /**
     * Creates an unlinked parameter; it can later be linked through the constraint's getParameter
     * and setParameter.
     */
    public MaterialParameter(final String name, final LocalizedString displayName,
        final LocalizedString description, final Object defaultValue)
    {
        super(name, displayName, description, defaultValue);
    }

    /**
     * Returns the panel where the user can define the parameter value.
     *
     * @return The panel where the user can define the parameter value
     */
    @Override
    public ConstraintParameterSettingPanel<MaterialParameter> getSettingParameterPanel()
    {
        if (settingPanel == null) {
            settingPanel = new MaterialParameterSettingPanel(this);
        }
        return settingPanel;
    }

    /**
     * Returns the type of this parameter.
     *
     * @return The type of this parameter
     */
    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.COLOR;
    }

    /**
     * Returns the value of this parameter as a string.
     *
     * @return The value of this parameter as a string
     */
    @Override
    public String getValueAsString()
    {
        MaterialInfo material = this.getMaterialValue();
        // When no material is set this returns null, not an empty string.
        return (material != null ? material.toString() : null);
    }
    
    /**
     * Returns the value of this parameter.
     * 
     * @return The value of this parameter
     */
    public MaterialInfo getMaterialValue()
    {
        return (MaterialInfo)getValue();
    }

    /**
     * Returns a clone of this parameter's value.
     *
     * @return Clone of this parameter's value
     */
    @Override
    public Object cloneValue()
    {
        // The value itself is returned, not a copy.
        return getMaterialValue();
    }
    
    /**
     * Returns a default value of this parameter.
     * 
     * @return A default value for this parameter
     */
    @Override
    public Object getDefaultValue()
    {
        // Always null, regardless of the default value given to the constructor.
        return null;
    }
}
