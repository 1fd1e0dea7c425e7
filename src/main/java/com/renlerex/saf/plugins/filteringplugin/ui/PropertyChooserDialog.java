/*
 * Collects property references for one or more entity classes into identification, location,
 * quantity and space-boundary groups. It filters them by the optional quantity types, sorts each
 * group by display text, and shows one radio button per non-empty group beside a card panel of
 * matching choosers. Nothing is laid out until setClass runs, because only setClass calls
 * rebuildPanels, so setQuantityTypes must come before setClass to affect the result. Each button's
 * model is a PanelReferringButtonModel pointing at its card, and getPropertyReference reads the
 * reference from the card behind the selected button.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.ui.PropertySetChooserPanel;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ComponentPanel;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoubleIdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.RelationPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog to choose identification properties or property set values.
 */
@ExtensionInterface
public class PropertyChooserDialog
	extends OkCancelDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Refilled from scratch by each setClass call; each of these groups becomes one card when it
	 * is non-empty.
	 */
	private final Vector<PropertyReference> identificationRefs = new Vector<PropertyReference>();
	private final Vector<PropertyReference> locationRefs = new Vector<PropertyReference>();
	private final Vector<PropertyReference> quantityRefs = new Vector<PropertyReference>();
	private final Vector<PropertyReference> spaceBoundaryAreaRefs = new Vector<PropertyReference>();
	private final Vector<PropertyReference> classificationRefs = new Vector<PropertyReference>();

	/**
	 * Every button added here carries a PanelReferringButtonModel, which getSelectedPanel and
	 * getPropertyReference depend on when they cast.
	 */
	protected ButtonGroup buttons;

	private JPanel panel;
	private final boolean isClassification;
	/**
	 * Null means no filtering; otherwise a reference survives setClass only if its quantity type
	 * is listed or it is a property-set reference, and the classification card appears only if
	 * String is listed.
	 */
	private List<Class<?>> quantityTypes = null;
	private boolean includeRelations;

	/**
	 * @param parent Parent window for the dialog.
	 * @param dialogTitle Title of the dialog.
	 * @param isClassification Whether the property is used for classification.
	 */
	public PropertyChooserDialog(Window parent, String dialogTitle, boolean isClassification, boolean includeRelations)
	{
		super(parent, dialogTitle);
		this.isClassification = isClassification;
		this.includeRelations = includeRelations;
		panel = new JPanel(new BorderLayout(10, 0));
		initialize();
	}

    /**
     * @param parent Parent window for the dialog.
     * @param dialogTitle Ignored; the default title is used.
     * @param isClassification Whether the property is used for classification.
     */
    public PropertyChooserDialog(Window parent, String dialogTitle,
    boolean isClassification)
    {
        this(parent, FilteringPlugin.getInstance().getString("PropertyChooserDialog.title"), isClassification, false);
    }

    public PropertyChooserDialog(Window parent, boolean includeRelations)
    {
        this(parent, FilteringPlugin.getInstance().getString("PropertyChooserDialog.title"), false, includeRelations);
    }
	/**
	 * @param parent Parent window for the dialog.
	 */
	public PropertyChooserDialog(Window parent)
	{
		this(parent, FilteringPlugin.getInstance().getString("PropertyChooserDialog.title"), false, false);
	}

	/**
	 * Identification and location entries come from the type lists whatever the classes are; each
	 * class's properties are then routed by kind, filtered, sorted and laid out, with preSelect
	 * handed to every card.
	 */
	public void setClass(List<Class<? extends Entity>> classes, PropertyReference preSelect)
	{
		identificationRefs.clear();
		locationRefs.clear();
	    quantityRefs.clear();
	    spaceBoundaryAreaRefs.clear();
	    classificationRefs.clear();
	    for (IdentificationType type : IdentificationType.getIdentificationValues())
		{
			identificationRefs.add(new IdentificationPropertyReference(type));
	    }

	    // Remembers the location types so that double references of those types reported by a
	    // class are not listed again under quantities.
	    Set<IdentificationType> locationTypes = new HashSet<IdentificationType>(IdentificationType.getLocationValues().length);
	    for (IdentificationType type : IdentificationType.getLocationValues())
	    {
    		// Numeric location types become double references, area types with the argument 2 and
    		// the rest with 1; non-numeric ones stay plain identification references.
    		if (type.isNumber())
    		{
    		    if (type.isArea())
    		    {
    		        locationRefs.add(new DoubleIdentificationPropertyReference(type, 2));
    		    }
    		    else
    		    {
    		        locationRefs.add(new DoubleIdentificationPropertyReference(type, 1));
    		    }
    		}
			else
			{
				locationRefs.add(new IdentificationPropertyReference(type));
			}
    		locationTypes.add(type);
	    }

		for (Class<? extends Entity> entityClass : classes)
	    {
			for (PropertyReference property : FilteringPlugin.getInstance().getPropertiesForClass(entityClass))
			{
				// An identification reference lands in the first of the identification,
				// space-boundary or bounding-box type lists that contains its type, with
				// bounding-box types going to the quantity group; a type in none of them is
				// dropped.
				if (property instanceof IdentificationPropertyReference)
				{
					IdentificationPropertyReference idRef = (IdentificationPropertyReference) property;
					if (!addIfMatchingType(idRef, IdentificationType.getIdentificationValues(), identificationRefs))
					{
						// Other identification types
						if (!addIfMatchingType(idRef, IdentificationType.getSpaceBoundaryAreaValues(), spaceBoundaryAreaRefs))
						{
							addIfMatchingType(idRef, IdentificationType.getBoundingBoxValues(), quantityRefs);
						}
					}
				}
				else if (property instanceof DoubleIdentificationPropertyReference)
				{
				    if (!locationTypes.contains(((DoubleIdentificationPropertyReference)property).getType()))
				    {
				        addQuantityReference(property);
				    }
				}
				else if (property instanceof DoublePropertyReference)
				{
				    addQuantityReference(property);
				}
				else if (property instanceof ClassificationPropertyReference)
	            {
		            // Duplicates across classes are found by equals here, whereas quantities are
		            // compared by display text.
		            if (!classificationRefs.contains(property))
		            {
			            classificationRefs.add(property);
		            }
	            }
		    }
		}

	    // Filtering runs before sorting, and both run before the rebuild, so the cards show only
	    // the kept entries in text order.
	    removeUnmatchedQuantityTypes(identificationRefs, locationRefs, quantityRefs, spaceBoundaryAreaRefs, classificationRefs);
	    sortReferences(identificationRefs, locationRefs, quantityRefs, spaceBoundaryAreaRefs, classificationRefs);

	    rebuildPanels(classes, preSelect);
	}

    /**
     * Adds the reference unless a quantity with the same display text is already present, so the
     * first one seen wins: if classes A and then B report quantities with equal text, A's instance
     * is kept.
     */
    private void addQuantityReference(PropertyReference reference)
    {
        String referenceQuantityText = reference.toString();
        boolean found = false;
        for (int i = 0; i < quantityRefs.size(); i++)
        {
            if (quantityRefs.get(i).toString().equals(referenceQuantityText))
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            quantityRefs.add(reference);
        }
    }

	/**
	 * Does nothing while quantityTypes is null; otherwise it removes in place, through the list
	 * iterator, every non-property-set reference whose quantity type is not listed, keeping each
	 * vector's order.
	 */
	private void removeUnmatchedQuantityTypes(Vector<PropertyReference>... vectors)
	{
		if (quantityTypes != null)
		{
			for (Vector<PropertyReference> vector : vectors)
			{
				ListIterator<PropertyReference> it = vector.listIterator();
				while (it.hasNext())
				{
					PropertyReference ref = it.next();
					if (!(ref instanceof PropertySetPropertyReference) &&
							!quantityTypes.contains(ref.getQuantityType()))
					{
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * String.compareTo orders by character value, so "Zone" sorts before "area"; Collections.sort
	 * is stable, so equal texts keep their insertion order.
	 */
	private void sortReferences(Vector<PropertyReference>... vectors)
	{
		Comparator<Object> comparator = new Comparator<Object>()
		{
			public int compare(Object arg0, Object arg1)
            {
				PropertyReference ref0 = (PropertyReference) arg0;
				PropertyReference ref1 = (PropertyReference) arg1;
                return compareByText(ref0, ref1);
            }

            public int compareByText(PropertyReference arg0, PropertyReference arg1)
            {
	            return arg0.toString().compareTo(arg1.toString());
            }
		};
		for (Vector<PropertyReference> vector : vectors)
		{
			Collections.sort(vector, comparator);
		}
	}

	/**
	 * An empty argument list sets null, which turns the filter off; a non-empty one is kept as a
	 * fixed-size list view of the array and is read only by the next setClass.
	 */
	public void setQuantityTypes(Class<?>... quantityTypes)
	{
		if (quantityTypes.length > 0)
		{
			this.quantityTypes = Arrays.asList(quantityTypes);
		}
		else
		{
			this.quantityTypes = null;
		}
	}

	public void setClass(Class<? extends Entity> entityClass, PropertyReference preSelect)
	{
		List<Class<? extends Entity>> list = new ArrayList<Class<? extends Entity>>(1);
		list.add(entityClass);
		setClass(list, preSelect);
	}

	/**
	 * Returns true whenever the type is among availableTypes, whether the property was added or an
	 * equal entry was already present, so the caller stops trying further groups. Types are
	 * compared by identity.
	 */
	private boolean addIfMatchingType(
			IdentificationPropertyReference property,
			IdentificationType[] availableTypes,
			List<PropertyReference> propertyList)
	{
		IdentificationType type = property.getType();
		for (IdentificationType checkType : availableTypes)
		{
			if (type == checkType)
			{
				if (!propertyList.contains(property))
				{
					propertyList.add(property);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the dialog content, storing each card under its button's label. The button selected
	 * at the end belongs to the last card reporting isCurrent; failing that, to the first group
	 * card, or to the property-set card if no group card exists.
	 */
	private void rebuildPanels(List<Class<? extends Entity>> classes, PropertyReference preSelect)
	{
		panel.removeAll();

		JPanel typePanel = new JPanel(new GridBagLayout());
		JPanel propertyPanel = new JPanel(new CardLayout());
		FilteringPlugin plugin = FilteringPlugin.getInstance();
		typePanel.setBorder(BorderFactory.createTitledBorder(plugin.getString("PropertyChooserDialog.PropertyGroup")));
		propertyPanel.setBorder(BorderFactory.createTitledBorder(plugin.getString("FilteringViewPanel.Property")));
		panel.add(typePanel, BorderLayout.WEST);
		panel.add(propertyPanel, BorderLayout.CENTER);

		buttons = new ButtonGroup();
		// Starts at column 0, row 0, anchored top-left and filling horizontally; each added button
		// moves gridy down one row.
		GridBagConstraints c = new GridBagConstraints(
			0, 0, // Location
			1, 1, // Extent
			1.0, 0.0, // Grid weight
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 5),
			0, 0);

		JRadioButton selectButton = null;

		// Vectors and labels are paired by index, so both arrays must keep the same length and
		// order.
		Vector[] refVectors = new Vector[] {
			identificationRefs, locationRefs, quantityRefs, spaceBoundaryAreaRefs };
		String[] labels = new String[] {
				plugin.getString("PropertyChooserDialog.Identification"),
				plugin.getString("PropertyChooserDialog.Location"),
				plugin.getString("PropertyChooserDialog.Quantities"),
				plugin.getString("PropertyChooserDialog.SpaceBoundaryValues")};

		// In classification mode a component card comes first, and its button is selected only
		// when the card reports isCurrent.
		if (isClassification)
		{
			String label =
					ClassificationPlugin.getInstance().getString("ComponentPanel.Component");
			JRadioButton button = new JRadioButton(label);
			typePanel.add(button, c);
			ComponentPanel pcp = new ComponentPanel(preSelect == null);
			button.setModel(new PanelReferringButtonModel(pcp, label));

			buttons.add(button);
			if (pcp.isCurrent())
			{
				selectButton = button;
			}
			propertyPanel.add(pcp, label);
			button.setFocusPainted(false);
			c.gridy++;
		}

		for (int type = 0; type < labels.length; type++)
		{
			if (!refVectors[type].isEmpty())
			{
				IdentificationPropertyChooserPanel pcp =
					new IdentificationPropertyChooserPanel(refVectors[type], labels[type], preSelect, isClassification);
				propertyPanel.add(pcp, labels[type]);
				JRadioButton button = new JRadioButton(labels[type]);
				ButtonModel model = new PanelReferringButtonModel(pcp, labels[type]);
				button.setModel(model);
				// The first non-empty group becomes the default; a later group takes over only
				// when its card reports isCurrent.
				if (selectButton == null || pcp.isCurrent())
				{
					selectButton = button;
				}
				button.setFocusPainted(false);
				typePanel.add(button, c);
				buttons.add(button);
				c.gridy++;
			}
		}
		if (quantityTypes == null || quantityTypes.contains(String.class))
		{
			ClassificationPanel pcp = new ClassificationPanel(preSelect, isClassification);
			String label =
					plugin.getString("PropertyChooserDialog.Classification");
			propertyPanel.add(pcp, label);
			JRadioButton button = new JRadioButton(label);
			button.setModel(new PanelReferringButtonModel(pcp, label));
			button.setFocusPainted(false);

			buttons.add(button);
			if (pcp.isCurrent())
			{
				selectButton = button;
			}
			typePanel.add(button, c);
			c.gridy++;
		}
		// The property-set card is always added, so selectButton is non-null by the time it is
		// selected below.
		selectButton = addChooserPanel(typePanel, propertyPanel, c, selectButton,
		        new PropertySetChooserPanel(classes, preSelect, isClassification, quantityTypes != null ? quantityTypes.toArray(new Class<?>[quantityTypes.size()]) : null),
		        plugin.getString("PropertyChooserDialog.PropertySets"));
        if (includeRelations)
        {
            // The relations card is preset only when preSelect is a relation reference; otherwise
            // it starts empty.
            selectButton = addChooserPanel(typePanel, propertyPanel, c, selectButton, new RelationChooserPanel(
                    preSelect instanceof RelationPropertyReference ? (RelationPropertyReference)preSelect : null),
                    plugin.getString("PropertyChooserDialog.Relations"));
        }

		selectButton.setSelected(true);

		pack();
	}

    /**
     * Adds the chooser panel with a radio button for it and returns the button to select.
     */
    private JRadioButton addChooserPanel(JPanel typePanel, JPanel propertyPanel, GridBagConstraints c,
            JRadioButton selectButton, AbstractPropertyChooserPanel pcp, String label)
    {
        propertyPanel.add(pcp, label);
        ButtonModel model = new PanelReferringButtonModel(pcp, label);
        JRadioButton button = new JRadioButton(label);
        button.setModel(model);
        buttons.add(button);
        button.setFocusPainted(false);
        // Takes over the selection when this card is current, or when no earlier card has been
        // chosen.
        if (pcp.isCurrent() || selectButton == null)
        {
            selectButton = button;
        }
        typePanel.add(button, c);
        c.gridy++;
        // Rows added after this call get vertical weight 1.0, so spare height goes to them rather
        // than to the rows above.
        c.weighty = 1.0;
        return selectButton;
    }

	@Override
	protected JComponent getCustomComponent()
	{
		return panel;
	}

	protected AbstractPropertyChooserPanel getSelectedPanel()
	{
		// Needs setClass to have run, since rebuildPanels is what selects a button in the group.
		return ((PanelReferringButtonModel) buttons.getSelection()).panel;
	}

	public PropertyReference getPropertyReference()
	{
		// For the relations card this builds a new reference from its controls on every call.
		return ((PanelReferringButtonModel) buttons.getSelection()).panel.getPropertyReference();
	}
}
