package com.renlerex.sae.greenox;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The panel for choosing a property.
 */
@ExtensionInterface
public class PropertyParameterSettingPanel 
    extends ConstraintParameterSettingPanel<PropertyParameter> {

  private final PropertyLabel propertyLabel = new PropertyLabel();
	private final JButton dialogButton = new JButton(new PropertyDialogAction());
	
	private Class <? extends Entity> entityClass = Entity.class;
	private Class<?>[] quantityTypes;
	
	/**
	 * Creates a new property parameter setting panel instance.
	 * 
	 * @param aParameter  The parameter associated with this panel.
	 */
	public PropertyParameterSettingPanel(PropertyParameter aParameter) {
		super(aParameter);
		
		// A null reference leaves the label empty and sends no change notification.
		PropertyReference propertyReference = aParameter.getPropertyReference();
		if (propertyReference != null) {
  		setPropertyReference(propertyReference);
  	}
	}
	
	/**
	 * Used to set entity type of this panel.
	 * 
	 * @param aClass  Classes which are allowed for entity type
	 */
	public void setEntityClass(Class<? extends Entity> aClass) {
		entityClass = aClass;
		
	}
	
	/**
	 * Sets the quantity types which can be selected for the parameter instead of all property 
	 * types which are acceptable for the entity class.
	 * 
	 * @param someQuantityTypes The quantity types to set.
	 */
  public void setQuantityTypes(Class<?> ... someQuantityTypes) {
    // While this is null, the dialog is not given any quantity types and offers what the entity
    // class allows.
    quantityTypes = someQuantityTypes;
  }
	
	/**
	 * @return the acceptable entity class for the property parameter.
	 */
	public Class <? extends Entity> getEntityClass() {
		return entityClass;
	}
	
	@Override
	protected Component createValueComponent() {
    propertyLabel.setBorder(BorderFactory.createEtchedBorder());
    dialogButton.setMargin(new Insets(0,0,0,0));
    JPanel panel = new JPanel(new BorderLayout(5,0));
    panel.add(propertyLabel, BorderLayout.CENTER);
    panel.add(dialogButton, BorderLayout.EAST);
    return panel;
	}

	@Override
	protected void updateValue(Object aValue) {
	}
	
	/**
	 * This method is overridden because the panel consists of non ParameterControls which
	 * must be enabled/disabled also.
	 */
	@Override
	public void setEnabled(boolean enabled) {
	  // The label and button are not parameter controls, so they are toggled here before the
	  // superclass handles the rest.
	  dialogButton.setEnabled(enabled);
	  propertyLabel.setEnabled(enabled);
	  super.setEnabled(enabled);
	}
	
  /**
   * Shows the property reference in the property text field.
   * 
   * @param aPropertyReference The property reference to show.
   */
  public void setPropertyReference(PropertyReference aPropertyReference) {
    propertyLabel.displayReference(aPropertyReference);
    // Listeners are notified even when the shown reference has not changed.
    notifyParameterChange();
  }
	
	/**
	 * An action to open the dialog to choose property reference.
	 */
	private class PropertyDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private PropertyDialogAction() {
	    super(null, Icons.getIcon("/icons/toolbar/dots_16x16.png"));
	    putValue(SHORT_DESCRIPTION, SaeRes.getString("PropertyParameterSettingPanel.PropertyDialogAction.SHORT_DESCRIPTION"));
	  }


	  @Override
	  public void actionPerformed(ActionEvent aEvent) {
	    // The choice is read right after setVisible, which relies on the dialog blocking until it
	    // is closed.
	    PropertyChooserDialog dialog = new PropertyChooserDialog(SwingUtilities.getWindowAncestor(dialogButton));
	    if (quantityTypes != null) {
	      dialog.setQuantityTypes(quantityTypes);
	    }

	    Ui.setLocationRelativeToComponent(
	        dialog, 
	        SwingUtilities.getWindowAncestor(dialogButton), 
	        0.5, 0.5, true);
	    dialog.setClass(getEntityClass(), parameter.getPropertyReference());
	    dialog.setVisible(true);

	    PropertyReference propertyReference = dialog.getPropertyReference();
	    // The value changes only when a reference was chosen and getButton() returns OK; otherwise
	    // the parameter keeps its old value.
	    if (propertyReference != null && dialog.getButton() == OkCancelDialog.OK) {
	      // The XML string stored here is what getPropertyReference parses back.
	      String propertyReferenceString = new PropertyReferenceSerializer(propertyReference).toXmlString();
	      parameter.setValue(propertyReferenceString);
	      setPropertyReference(propertyReference);
	    }
	  }
	  
	}
	
	/**
	 * A label to display the selected property name.
	 */
	private class PropertyLabel extends JLabel {

	  private static final long serialVersionUID = 1L;

	  private void displayReference(PropertyReference aReference) {
      // Callers pass only non-null references.
      setText(aReference.toString());
    }
	}
}
