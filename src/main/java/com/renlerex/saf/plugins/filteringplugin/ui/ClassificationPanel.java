/*
 * Chooser panel that offers the classification plugin's classifications in a sorted combo box.
 * Each selection change is turned into a new ClassificationPropertyReference, and its text is
 * copied into the name field. isCurrent reports whether the panel was built from a classification
 * reference.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComboBox;

@ExtensionInterface
public class ClassificationPanel extends AbstractPropertyChooserPanel implements ItemListener
{
   private static final long serialVersionUID = 1L;
   private final JComboBox classificationEditor;
   /**
    * This is set only in the constructor. It becomes true whenever the given reference is a
    * ClassificationPropertyReference, even one that holds no classification.
    */
   public boolean isCurrent = false;

   public ClassificationPanel(PropertyReference newReference, boolean showNameField)
   {
      Collection<Classification> classificationsCollection = ClassificationPlugin.getInstance().getClassifications();
      Classification[] classifications = classificationsCollection.toArray(new Classification[classificationsCollection.size()]);
      // The array is sorted with the comparator from StringUtils.getToStringComparator, so the
      // list order does not follow the plugin collection's order.
      Arrays.sort(classifications, StringUtils.getToStringComparator());
      classificationEditor = new JComboBox(classifications);
      // The listener is added before any selection is made, so selecting the referenced
      // classification below also updates the name field.
      classificationEditor.addItemListener(this);
      classificationEditor.setFocusable(false);

      if (showNameField)
      {
         addNameField(false);
      }
      String classificationEditorName = FilteringPlugin.getInstance().getString("ClassificationPanel.Classification");
      addField(classificationEditorName, classificationEditor, true);

      // Select the referenced classification, or otherwise fill the name field
      // from the current selection.
      if (newReference instanceof ClassificationPropertyReference)
      {
         ClassificationPropertyReference classificationReference = (ClassificationPropertyReference) newReference;
         Classification classification = classificationReference.getClassification();
         if (classification != null)
         {
            classificationEditor.setSelectedItem(classification);
         }
         isCurrent = true;
      }
      else
      {
         // A combo box built from a non-empty array already shows its first item and fired no
         // event to this listener for it. The name field is therefore filled by a direct call.
         this.itemStateChanged(null);
      }
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      // The event is never read and the selection is read again instead, which lets the
      // constructor pass null.
      PropertyReference newReference = getPropertyReference();
      if (newReference != null)
      {
         setNameFieldText(newReference.toString());
      }
   }

   @Override
   public boolean isCurrent()
   {
      return isCurrent;
   }

   @Override
   public PropertyReference getPropertyReference()
   {
      Classification classification = (Classification) classificationEditor.getSelectedItem();
      if (classification != null)
      {
         return new ClassificationPropertyReference(classification);
      }
      // The result is null only when nothing is selected, for example when the plugin has no
      // classifications.
      return null;
   }

}
