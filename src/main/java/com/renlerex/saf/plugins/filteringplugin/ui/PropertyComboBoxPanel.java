/*
 * Combo box panel whose chooser dialog also offers relations. When the dialog's OK is pressed, the
 * chosen reference is matched against the combo items, then either reused or appended, and finally
 * selected.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;

import javax.swing.JComboBox;

class PropertyComboBoxPanel
	extends ComboBoxPanel
{
	private static final long serialVersionUID = 1L;

	public PropertyComboBoxPanel()
	{
		super(false);
	}

	@Override
	protected OkCancelDialog createDialog()
	{
		return new PropertyChooserDialog(Application.getApplication().getFrame(), true);
	}

	@Override
	protected void dialogOkPressed()
	{
		PropertyReference reference = ((PropertyChooserDialog) getDialog()).getPropertyReference();

		// A null result leaves the combo box unchanged.
		if (reference != null)
		{
			JComboBox comboBox = getJComboBox();
			boolean referenceUnkonwn = false;
			// Property-set references match by equals, and every matching item takes the chosen
			// quantity type; the dialog's reference is appended only when nothing matched.
			if (reference instanceof PropertySetPropertyReference)
			{
				referenceUnkonwn = true;
				for (int i = 0; i < comboBox.getItemCount(); i++)
				{
					Object pReference = comboBox.getItemAt(i);
					if (reference.equals(pReference))
					{
						((PropertySetPropertyReference) pReference).setQuantityType(
								((PropertySetPropertyReference) reference).getQuantityType());
						referenceUnkonwn = false;
					}
				}
			}
			else if (reference instanceof IdentificationPropertyReference)
			{
				// Identification references match by display text; on a match the combo's own
				// instance replaces the dialog's, so no duplicate is added.
				referenceUnkonwn = true;
				for (int i = 0; i < comboBox.getItemCount(); i++)
				{
					Object iReference = comboBox.getItemAt(i);
					if (iReference != null && reference.toString().equals(iReference.toString()))
					{
						referenceUnkonwn = false;
						if (reference != iReference)
						{
							reference = (IdentificationPropertyReference) iReference;
							break;
						}
					}
				}
			}
			else if (reference instanceof PropertyReference && !(reference instanceof ClassificationPropertyReference))
			{
				referenceUnkonwn = true;
				for (int i = 0; i < comboBox.getItemCount(); i++)
				{
					Object pReference = comboBox.getItemAt(i);
					if (pReference != null && reference.toString().equals(pReference.toString()))
					{
						referenceUnkonwn = false;
						if (reference != pReference)
						{
							reference = (PropertyReference) pReference;
							break;
						}
					}
				}
			}
			else if (reference instanceof ClassificationPropertyReference)
            {
	            referenceUnkonwn = true;
            }
			if (referenceUnkonwn)
			{
				comboBox.addItem(reference);
			}
			comboBox.setSelectedItem(reference);
		}
	}

	/**
	 * The dialog's setClass rebuilds its cards for this class and preselection.
	 */
	public void setEntityClass(Class entityClass, PropertyReference preSelect)
	{
		((PropertyChooserDialog) getDialog()).setClass(entityClass, preSelect);
	}
}
