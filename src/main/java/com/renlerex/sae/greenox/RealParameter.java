package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DecimalFormat;

/**
 * A constraint parameter for real valued parameters.
 */
@ExtensionInterface
public class RealParameter extends ConstraintParameter {

	static final long serialVersionUID = 8774693548041292961L;
	
	/**
	 * Constructor.
	 * 
	 * @param constraint    Constraint where the parameter is used.
	 * @param aValue  The default value of real paramater.
	 */
	public RealParameter(Constraint constraint, String aValue) {
		super(constraint, aValue);
	}

    /**
     *  Constructor to set parameter attributes.
     * 
     * @param aParameterName         Name of the parameter.
     * @param aParameterLabelKey     Localized key for the parameter label.
     * @param aParameterTooltipKey   Localized key for the parameter tooltip.
     * @param aValue     Default value.
     */
    public RealParameter(String aParameterName, LocalizedString aParameterLabelKey,
            LocalizedString aParameterTooltipKey, Object aValue) {
        super(aParameterName, aParameterLabelKey, aParameterTooltipKey, aValue);
    }

	/**
     * Returns the type of the constraint parameter, i.e. integer, string etc.
     * 
     * @return Type of the parameter.
     */
    @Override
	public ConstraintParameterTypeEnumeration getType() {
        return ConstraintParameterTypeEnumeration.REAL;
    }

    /**
     * Returns decimal parameter settings panel.
     * @return settingParameterPanel
     */
    @SuppressWarnings("unchecked")
    @Override
    public ConstraintParameterSettingPanel<RealParameter> getSettingParameterPanel() {
    	if (settingPanel == null) {
    		// The format is taken once when the panel is built. getValueAsString reads it on every
    		// call instead.
    		DecimalFormat format = UnitSettingPlugin.getInstance().getDecimalFormat();
    		settingPanel = new RealParameterSettingPanel(this, format);
    	}
    	return settingPanel;
    }

	/**
	 * Set decimal parameter setting panel.
	 * @param aPanel Real parameter setting panel
	 */
	public void setSettingParameterPanel(RealParameterSettingPanel aPanel) {
		this.settingPanel = aPanel;
	}
   	
	/**
	 * Returns the value as string.
	 * 
	 * @return  Current value
	 */
	@Override
	public String getValueAsString(){
        // This expects the value to be a Double; another Number type throws here, whereas
        // cloneValue converts. A null value gives an empty string.
        if (getValue() == null) {
            return "";
        }
        double doubleValue = ((Double) getValue()).doubleValue();
        
        DecimalFormat format = UnitSettingPlugin.getInstance().getDecimalFormat();
        return format.format(doubleValue);
    }
	
  /**
   * Clones the value.
   * 
   * @return Cloned value.
   */
  @Override
	public Object cloneValue() {
	  Object value = getValue();
	  // Other Number types become a Double so the clone matches the casts in getValueAsString and
	  // getDoubleValue. A null value is returned unchanged.
	  if ((value != null) && (!(value instanceof Double))) {
      value = new Double(((Number)value).doubleValue());
	  }
	  return value;
	}
  
  /**
   * Gets the double value of the parameter.
   * 
   * @return The parameter value.
   */
  public double getDoubleValue() {
    return ((Double) getValue()).doubleValue();
    
  }
  
    /**
     * Returns the default value of the parameter.
     * 
     * @return Default value of the parameter.
     */
    @Override
	public Object getDefaultValue() {
		// A missing default gives 0.0. An unparsable one is printed and also gives 0.0; for
		// example "2.5" gives 2.5 and "abc" gives 0.0.
		Double d = new Double(0.0d);
		String defaultValue = getDefaultValueString();
		if (defaultValue != null) {
        try {
				d = new Double(defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
		}
		return d;
    }
}
