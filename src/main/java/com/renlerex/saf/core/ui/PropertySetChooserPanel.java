/*
 * Builds a panel for choosing a property from a named property set, and the class used to format
 * it, and returns the choice as a PropertySetPropertyReference. The constructor gathers set names
 * and their properties from the current model's entities into propertyNamesMap. It fills a sorted
 * set-name combo, preloads the property combo and then selects any existing reference. Later
 * selection changes go through itemStateChanged, which refills the property combo, syncs the
 * format list and updates the name field. getPropertyReference reads the three editors back.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertyNameAndFormat;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.AbstractPropertyChooserPanel;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;

@ExtensionInterface
public final class PropertySetChooserPanel
    extends AbstractPropertyChooserPanel
    implements ItemListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Maps each property-set name to the union of its properties over all matching entities; 101
     * is only the initial capacity.
     */
    private final HashMap<String, TreeSet<PropertyNameAndFormat>> propertyNamesMap = new HashMap<String, TreeSet<PropertyNameAndFormat>>( 101 );

    private final JComboBox<String> psetNameEditor;

    private final JComboBox<PropertyNameAndFormat> propertyNameEditor;

    private final ColumnClassList columnClassEditor;
    
    /** Set to true if the current value was selected when the panel was created. */
    public boolean isCurrent = false;

    public PropertySetChooserPanel( List<Class<? extends Entity>> entityTypes,
                                    PropertyReference currentValue,
                                    boolean withFormatter,
                                    Class<?>... types )
    {
        collectPropertySets( entityTypes );
        Set<String> psetNames = propertyNamesMap.keySet();
        String[] a = psetNames.toArray( new String[psetNames.size()] );
        Arrays.sort( a );
        psetNameEditor = Ui.createComboBox( a, true );
        psetNameEditor.addItemListener( this );

        propertyNameEditor = Ui.createComboBox( null, true );
        propertyNameEditor.addItemListener( this );
        
        // Given types limit the format list to those classes; with null or no varargs the
        // two-boolean constructor is used instead.
        if (types != null && types.length > 0) {
            columnClassEditor = new ColumnClassList( null, types );
        } else {
            columnClassEditor = new ColumnClassList( null, true, true );
        }
        // The set combo was filled before this panel became its listener, so its initial selection
        // fired no event here and the property list has to be loaded explicitly.
        if (a.length > 0) {
            populatePropertyNames( a[0] );
        }

        if (currentValue instanceof PropertySetPropertyReference) {
            PropertySetPropertyReference ppr = (PropertySetPropertyReference)currentValue;
            if (ppr.getPropertySet() != null) {
                // Binary search is valid because the array was sorted above. A negative result
                // means the referenced set is absent from the model, so it is appended to keep the
                // reference selectable.
                int index = Arrays.binarySearch( a, 0, a.length, ppr.getPropertySet() );
                if (index < 0) {
                    psetNameEditor.addItem( ppr.getPropertySet() );
                }
            }
            // Selecting the set first matters: the resulting item event refills the property
            // combo, which would discard a missing property added before it.
            psetNameEditor.setSelectedItem( ppr.getPropertySet() );

            TreeSet<PropertyNameAndFormat> names = propertyNamesMap.get( ppr.getPropertySet() );
            // Stays null when the reference names no property, so the property combo's selection
            // is set to null.
            PropertyNameAndFormat tmp = null;
            if (ppr.getProperty() != null) {
                tmp = new PropertyNameAndFormat( ppr.getProperty(), ppr.getQuantityType() );
                if (names == null || !names.contains( tmp )) {
                    propertyNameEditor.addItem( tmp );
                }
            }
            propertyNameEditor.setSelectedItem( tmp );
            columnClassEditor.setSelectedItem( ppr.getQuantityType() );
            // Records that the panel opened on an existing set-based reference; isCurrent()
            // reports it.
            isCurrent = true;
        }

        if (withFormatter) {
            addNameField( false );
        }
        addField( Application.getResources().getString( "ItoColumnDialog.PropertySetName" ), 
                  psetNameEditor, false );
        addField( Application.getResources().getString( "ItoColumnDialog.PropertyName" ),    
                  propertyNameEditor, false );
        addField( Application.getResources().getString( "ItoColumnDialog.Format" ),          
                  columnClassEditor, true );
    }

    @Override
    public void itemStateChanged( ItemEvent e )
    {
        // With no set selected the name is empty. With set "A" and no property selected, the name
        // field shows just "A"; otherwise it shows the set name, a dot and the property's string
        // form.
        String psetName = psetNameEditor.getSelectedItem() == null 
            ? "" : (String)psetNameEditor.getSelectedItem();
        // Only a change of set refills the property list, so events from the property combo don't
        // wipe the user's choice.
        if (e.getSource() == psetNameEditor) {
            populatePropertyNames( psetName );
        }

        PropertyNameAndFormat tmp = resolveFormat( propertyNameEditor.getSelectedItem() );
        setNameFieldText( tmp == null ? psetName : psetName + "."  + tmp );
    }

    /**
     * Normalises the property combo's selection. A PropertyNameAndFormat pushes its format into
     * the format list. Any other item is cast to String and paired with the selected format class,
     * or with String.class when none is selected (which is then also selected). The pair is set
     * back as the selection, which may re-enter itemStateChanged and take the first branch.
     */
    private PropertyNameAndFormat resolveFormat( Object item )
    {
        if (item == null) {
            return null;
        }
        if (item instanceof PropertyNameAndFormat) {
            PropertyNameAndFormat tmp = (PropertyNameAndFormat)item;
            columnClassEditor.setSelectedItem( tmp.getFormat() );
            return tmp;
        }
        // Try to resolve a class. Take the selected class if possible,
        // otherwise use String.
        String name = (String)item;
        Class<?> c = null;
        if (columnClassEditor.getSelectedItem() == null) {
            c = String.class;
            columnClassEditor.setSelectedItem( String.class );
        } else {
            c = (Class<?>)columnClassEditor.getSelectedItem();
        }
        PropertyNameAndFormat tmp = new PropertyNameAndFormat( name, c );
        propertyNameEditor.setSelectedItem( tmp );
        return tmp;
    }

    /**
     * Replaces the property combo's contents with the set's properties in TreeSet order and
     * selects the first. An unknown or empty set leaves the combo empty.
     */
    private void populatePropertyNames( String psetName )
    {
        TreeSet<PropertyNameAndFormat> names = propertyNamesMap.get( psetName );
        propertyNameEditor.removeAllItems();
        if (names == null || names.isEmpty()) {
            return;
        }
        for (PropertyNameAndFormat s : names) {
            propertyNameEditor.addItem( s );
        }
        if (propertyNameEditor.getItemCount() > 0) {
            propertyNameEditor.setSelectedIndex( 0 );
        }
    }

    /**
     * Keeps every entity when Entity.class is listed, otherwise only those whose exact class is
     * listed, since getClass is compared and subclasses don't match. Each PropertySet extension
     * property except SMC_CLASSIFICATION is merged by name into the set first stored, so a name
     * shared across entities yields one union. A null model leaves the map empty.
     */
    private void collectPropertySets( List<Class<? extends Entity>> entityTypes )
    {
        Model model = ProductModelFactory.getInstance().getModel();
        if (model == null) {
            return;
        }
        Enumeration<?> entities = model.getEntities( SEntity.class ); // SEntity is top level type so we get all entities.
        while (entities.hasMoreElements()) {
            final Entity e = (Entity)entities.nextElement();
            if (entityTypes.contains( Entity.class ) || entityTypes.contains( e.getClass() )) {
                for (Iterator<?> it = e.getExtensionProperties(); it.hasNext();) {
                    Property p = (Property)it.next();
                    if (p instanceof PropertySet) {
                        PropertySet pset = (PropertySet)p;
                        final String psetName = pset.getName();
                        if ("SMC_CLASSIFICATION".equals( psetName )) { // Skip the classification property set
                            continue;
                        }
                        TreeSet<PropertyNameAndFormat> propNames = PropertyNameAndFormat.createPropertyNameAndFormats( pset );
                        TreeSet<PropertyNameAndFormat> existingPropNames = propertyNamesMap.get( psetName );
                        if (existingPropNames != null) {
                            existingPropNames.addAll( propNames );
                        } else {
                            propertyNamesMap.put( psetName, propNames );
                        }
                    }
                }
            }
        }
    }

    @Override
    public PropertyReference getPropertyReference()
    {
        // Returns null unless the set name is non-blank and the property name non-empty; the
        // format class may still be null.
        String psetName = (String)psetNameEditor.getSelectedItem();
        PropertyNameAndFormat name = (PropertyNameAndFormat)propertyNameEditor.getSelectedItem();
        String propName = name != null ? name.getName() : null;
        Class<?> type = (Class<?>)columnClassEditor.getSelectedItem();
        if (psetName == null || psetName.trim().length() == 0
            || propName == null || propName.length() == 0) {
            return null;
        }
        return new PropertySetPropertyReference( psetName, propName, type );
    }
    
    @Override
    public boolean isCurrent()
    {
        return isCurrent;
    }

}
