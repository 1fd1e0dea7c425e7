package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A constraint parameter for percentage values.
 */
@ExtensionInterface
public class RatioParameter extends RealParameter {

	static final long serialVersionUID = 4952200275145399465L;
	
	/**
	 * Constructor.
	 * 
	 * See super class for more details.
	 */
    public RatioParameter(Constraint constraint, String aValue) {
        super(constraint, aValue);
    }
    
    /**
     * Initializes real parameter with name, label, tooltip and defaultvalue.
     * 
     * <p>See super class for more details.
     */
    public RatioParameter(String aParamName, LocalizedString aLabel, LocalizedString aToolTip,
            Object aDefaultValue) {
        super(aParamName, aLabel, aToolTip, aDefaultValue);
    }

    /**
     * Returns percentage parameter settings panel.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ConstraintParameterSettingPanel<RealParameter> getSettingParameterPanel() {
    	// This is the same lazy panel as RealParameter but with the percent format. The format is
    	// read once at creation, so later format changes do not reach an existing panel.
    	if (settingPanel == null) {
    		PercentFormat format = UnitSettingPlugin.getInstance().getPercentFormat();
   		
    		settingPanel = new RealParameterSettingPanel(this, format);
    	}
    	return settingPanel;
    }
}
