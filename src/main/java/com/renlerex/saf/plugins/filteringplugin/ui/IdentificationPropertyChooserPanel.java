/*
 * Chooser panel that picks one property reference from a given vector in a combo box and copies
 * its text into the name field. The selection is preset to the reference the panel was created
 * with when the vector contains it, and isCurrent reports exactly that case.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;

@ExtensionInterface
public class IdentificationPropertyChooserPanel extends AbstractPropertyChooserPanel implements
        ItemListener
{

   /**
    * Serial Version Id
    */
   private static final long serialVersionUID = 1L;
   private final JComboBox comboBox;
   private boolean isCurrent = false;

   public IdentificationPropertyChooserPanel(Vector<PropertyReference> propertyReferences,
                                             String name,
                                             PropertyReference currentPropRef,
                                             boolean showNameField)
   {
      super();

      comboBox = new JComboBox(propertyReferences);
      comboBox.setFocusable(false);
      // The listener is added before the preset selection below. That works because the name field
      // already exists from the superclass constructor even though it is laid out later.
      getComboBox().addItemListener(this);

      // contains compares with equals. When nothing matches, the combo box keeps its first item
      // and isCurrent stays false.
      if (propertyReferences.contains(currentPropRef))
      {
         getComboBox().setSelectedItem(currentPropRef);
         isCurrent = true;
      }

      if (showNameField)
      {
         addNameField(false);
      }

      String label = FilteringPlugin.getInstance().getString("FilteringViewPanel.Property");
      addField(label, getComboBox(), true);

      // This sets the Swing component name, not the name field's text.
      setName(name);

      // The name field is filled whether or not a selection event fired. The vector must not be
      // empty, otherwise getPropertyReference returns null and toString fails.
      setNameFieldText(getPropertyReference().toString());
   }

   @Override
   public PropertyReference getPropertyReference()
   {
      return ((PropertyReference) getComboBox().getSelectedItem());
   }

   @Override
   public boolean isCurrent()
   {
      return isCurrent;
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      setNameFieldText(this.getPropertyReference().toString());
   }

   /**
    * Get the combo box of the panel.
    *
    * @return The combo box
    */
   public JComboBox getComboBox()
   {
      return comboBox;
   }

}
