/*
 * Fire compartment that adds a use class and a sprinkler flag to SCompartment, and manages the
 * Compartmentation flag on the walls and columns that bound it. The static helpers read and write
 * that flag in the element's common property set. Deleting a compartment first clears the flag on
 * elements that bound only one fire compartment.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.SortedSet;

@ExtensionInterface
public class SFireCompartment extends SCompartment
{
    final static long serialVersionUID = 4712373686265115865L;

    public StringProperty useClass = new StringProperty( this );

    public BooleanProperty sprinklered = new BooleanProperty( this, false );

    /**
     * Indicates if the element is defined as a fire wall.
     */
    public static boolean isFireWall( SElement _element )
    {
        // Columns are read from Pset_ColumnCommon and everything else from Pset_WallCommon. The
        // result is false unless the Compartmentation entry exists as a BooleanProperty.
        String propertySetName = _element instanceof SColumn ? "Pset_ColumnCommon" : "Pset_WallCommon";
        IProperty element = _element.getExtensionProperty( propertySetName );
        if( element instanceof PropertySet )
        {
            // Both branches name the same property, so only the property set differs between
            // columns and other elements.
            String propertyName = _element instanceof SColumn ? "Compartmentation" : "Compartmentation";
            Property property = ((PropertySet)element).getProperty( propertyName );
            if( property instanceof BooleanProperty )
            {
                return ((BooleanProperty)property).getBooleanValue();
            }
        }
        return false;
    }

    /**
     * Sets an element to be a fire wall.
     */
    public static void setFireWall( SElement _element, boolean _fireWall )
    {
        String propertySetName = _element instanceof SColumn ? "Pset_ColumnCommon" : "Pset_WallCommon";
        IProperty element = _element.getExtensionProperty( propertySetName );
        // A missing property set is created and registered under the chosen name before the flag
        // is written. An existing property of another kind is left untouched.
        if( element == null )
        {
            element = new PropertySet( _element );
            _element.addExtensionProperty( propertySetName, (PropertySet)element );
        }
        if( element instanceof PropertySet )
        {
            String propertyName = _element instanceof SColumn ? "Compartmentation" : "Compartmentation";
            ((PropertySet)element).setValue( propertyName, BooleanProperty.class, _fireWall, true );
        }
    }

    @Override
    public void delete()
    {
        // The elements bounding this compartment are collected through SBoundedBy before anything
        // is deleted.
        SortedSet<SElement> boundingEntities = getRelated( SBoundedBy.class, true );
        for( SElement element : boundingEntities )
        {
            SortedSet<SFireCompartment> boundedSpaces = element.getRelated(
                    SBoundedBy.class,
                    false,
                    SFireCompartment.class );
            // An element that bounds more than one fire compartment keeps its flag, because it
            // still separates other compartments.
            if( boundedSpaces.size() == 1 )
            {
                // Bounding entity is bounding just this space, unset it completely
                setFireWall( element, false );
            }
        }
        // The superclass delete runs only after the flags are cleared.
        super.delete();
    }
}
