/*
 * A constraint parameter that holds a Boolean value. It creates its BooleanParameterSettingPanel
 * lazily, shows the value as a localized TRUE or FALSE resource string, and derives its default
 * from the stored default value string.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Boolean parameter representing Boolean value.
 */
@ExtensionInterface
public class BooleanParameter extends ConstraintParameter 
{

    /**
     * Fixes the serialized form of this class, so instances written earlier can still be read
     * while the fields stay compatible.
     */
    static final long serialVersionUID = -8391888562502605218L;

    /**
     * Constructor. Creates a boolean parameter with given parameters.
     */
    public BooleanParameter(Constraint parent, String id) 
    {
        super(parent, id);
    }

    /**
     * Constructor. Creates a boolean parameter with given parameters.
     */
    public BooleanParameter(
        String id, 
        LocalizedString displayName, 
        LocalizedString description, 
        Object defaultValue) 
    {
        super(id, displayName, description, defaultValue);
    }

    @Override
    public ConstraintParameterSettingPanel<BooleanParameter> getSettingParameterPanel()
    {
        // The panel is built on the first request and cached in settingPanel. Later calls return
        // that same instance until setSettingParameterPanel replaces it.
        if (settingPanel == null)
        {
            settingPanel = new BooleanParameterSettingPanel(this);
        }
        return settingPanel;
    }

    /** 
     * Set the setting panel.
     * 
     * @param settingParameterPanel a Setting Parameter Panel.
     */
    public void setSettingParameterPanel(BooleanParameterSettingPanel settingParameterPanel) 
    {
        this.settingPanel = settingParameterPanel;
    }

    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.BOOLEAN;
    }

    @Override
    public String getValueAsString() 
    {
        // getBooleanValue unboxes the stored value, so the value must be a non-null Boolean when
        // this is called.
        return getBooleanValue() ? SaeRes.getString("TRUE") : SaeRes.getString("FALSE");
    }

    /**
     * @return The boolean value.
     */
    public boolean getBooleanValue() 
    {
        return (Boolean) getValue();
    }

    @Override
    public Object cloneValue()
    {
        // A Boolean is immutable, so sharing the same object serves as the cloned value.
        return getValue();
    }

    @Override
    public Object getDefaultValue() {
        Boolean defVal = Boolean.valueOf(false);
        String defaultValueString = getDefaultValueString();
        if (defaultValueString != null) 
        {
            try {
                // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
                // give false. A null default string keeps the preset false.
                defVal = Boolean.valueOf(defaultValueString);
            }
            catch (Exception ianfe) 
            {
                ianfe.printStackTrace();
            }
        }
        return defVal;
    }
}
