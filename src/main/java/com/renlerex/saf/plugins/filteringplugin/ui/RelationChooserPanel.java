/*
 * Chooser card for relation properties, made of a relation combo box, a direction combo box and a
 * component-type table, all preset from the reference passed in. Each getter creates its control
 * once, and the constructor calls all of them, so componentTypeTable exists before
 * getPropertyReference reads it. getPropertyReference builds a new reference from the current
 * control values on each call.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.RelationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.saf.plugins.modelhandling.ui.ComponentTypeTable;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

@ExtensionInterface
public class RelationChooserPanel
	extends AbstractPropertyChooserPanel
{

	private static final long serialVersionUID = 1L;
	/**
	 * Null when no relation was preselected; it only seeds the controls and drives isCurrent.
	 */
	private RelationPropertyReference current;
	private JComboBox<RelationReference> relationComboBox = null;
	private JPanel componentTypePanel = null;
	private ComponentTypeTable componentTypeTable = null;
	private JComboBox directionComboBox = null;

	public RelationChooserPanel(RelationPropertyReference current)
	{
		this.current = current;
		setLayout(new GridBagLayout());
		addLabeledField("RelationChooserPanel.relation", getRelationComboBox(), false);
		addLabeledField("RelationChooserPanel.direction", getDirectionComboBox(), false);
		addLabeledField("RelationChooserPanel.componentType", getComponentTypePanel(), true);
	}

	
	/**
	 * Looks up the label text by key in the filtering plugin's strings before adding the field.
	 */
	private void addLabeledField(String textKey, JComponent component, boolean fill)
	{
		addField(FilteringPlugin.getInstance().getString(textKey), component, fill);
	}


	private JComboBox<RelationReference> getRelationComboBox()
	{
		if (relationComboBox == null)
		{
			// The items are read once, on first access, and a non-null current selects its
			// relation.
			relationComboBox = new JComboBox<RelationReference>(RelationReference.getRelationReferences());
			if (current != null)
			{
				relationComboBox.setSelectedItem(current.getRelationReference());
			}
		}
		return relationComboBox;
	}


	private JComboBox getDirectionComboBox()
	{
		if (directionComboBox == null)
		{
			// True stands for forward and false for backward; the renderer below shows the
			// localized direction text in place of the Boolean.
			directionComboBox = new JComboBox<Boolean>(new Boolean[]{ true, false });
			directionComboBox.setRenderer(new DefaultListCellRenderer()
			{

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
				        boolean isSelected, boolean cellHasFocus)
				{
					return super.getListCellRendererComponent(list,
					        FilteringPlugin
					                .getInstance()
					                .getString(
					                        Boolean.TRUE.equals(value) ? "RelationPropertyReference.direction.forward" :
					                                "RelationPropertyReference.direction.backward"),
					        index, isSelected, cellHasFocus);
				}
			});

			if (current != null)
			{
				directionComboBox.setSelectedItem(current.getDirection());
			}
		}
		return directionComboBox;
	}


	private JComponent getComponentTypePanel()
	{
		if (componentTypePanel == null)
		{
			// No current reference, or one without related classes, gives an empty table.
			Class[] classes =
			        current != null && current.getRelatedClasses() != null ? current.getRelatedClasses() : new Class[0];
			componentTypeTable =
			        new ComponentTypeTable(classes, true, ClassSelectionDialog.ContainerOption.None);
			componentTypeTable.setTableHeader(null);
			componentTypePanel = componentTypeTable.createPanelWithButtons(8);
		}
		return componentTypePanel;
	}


	@Override
	public boolean isCurrent()
	{
		// True only when the panel was built with a reference, which lets the dialog preselect
		// this card.
		return current != null;
	}

	@Override
	public PropertyReference getPropertyReference()
	{
		RelationReference relation = (RelationReference) getRelationComboBox().getSelectedItem();
		// Comparing with Boolean.TRUE makes a missing selection count as backward.
		boolean forward = Boolean.TRUE.equals(getDirectionComboBox().getSelectedItem());
		Class[] classes = componentTypeTable.getClassesArray();
		return new RelationPropertyReference(relation, forward, false, classes);
	}

}
