package com.renlerex.sae.greenox;

import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A constraint parameter for picking properties.
 */
@ExtensionInterface
public class PropertyParameter extends StringParameter {

  private static final long serialVersionUID = 1L;
  
  
  /**
   * Creates new property parameter instance with the given value.
   * 
   * @param constraint  The constraint that this parameter belongs to.
   * @param aValue  The value of this parameter.
   */
  public PropertyParameter(Constraint constraint, String aValue) {
  	super(constraint, aValue);
  }

  public PropertyReference getPropertyReference() {
  	// The stored string is the XML form written by the setting panel's dialog, parsed back into a
  	// reference here.
  	return PropertyReferenceSerializer.getPropertyReference(getValueAsString());
  }
	
	/**
	 * Returns the panel for setting the parameter.
	 */
  @SuppressWarnings("unchecked")
	@Override
	public ConstraintParameterSettingPanel<PropertyParameter> getSettingParameterPanel() {	  
	  // The panel is created once and reused until setSettingParameterPanel replaces it.
	  if (settingPanel == null) {
	    settingPanel = new PropertyParameterSettingPanel(this);
	  }
	  return settingPanel;
	}

	/**
	 * Sets property parameter setting panel.
	 * 
	 * @param aPanel Property parameter setting panel to set.
	 */
	public void setSettingParameterPanel(PropertyParameterSettingPanel aPanel) {
		this.settingPanel = aPanel;
	}
	
}
