package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Representation for relation classes.
 * <p>
 * The class instances are cached to return same instance for same relation class.
 */
@ExtensionInterface
public class RelationReference
{
    private final Class<? extends Relation> relationClass;

    private final UserDefinedRelations relationEnum;

    private static RelationReference[] cachedReferences = null;

    /**
     * Interning table keyed by equals/hashCode. It only grows; entries are never removed.
     */
    private static HashMap<RelationReference, RelationReference> instances =
        new HashMap<RelationReference, RelationReference>();

    /**
     * Get RelationReference instance. Instances are cached to return same instance for same parameter
     * values.
     * 
     * @param relationClass
     *            Relation class of reference.
     * @param relationEnum
     *            relationEnum of reference.
     * @return RelationReference instance.
     */
    public static RelationReference getRelationReference( Class<? extends Relation> relationClass,
        UserDefinedRelations relationEnum )
    {
        // The new object serves as the lookup key. An equal pair already stored is returned
        // instead, so callers of this method can compare with ==.
        RelationReference newInstance = new RelationReference( relationClass, relationEnum );
        RelationReference oldInstance = instances.get( newInstance );
        if( oldInstance == null )
        {
            oldInstance = newInstance;
            instances.put( oldInstance, oldInstance );
        }
        return oldInstance;
    }

    private RelationReference(Class<? extends Relation> relationClass, UserDefinedRelations relationEnum)
    {
        this.relationClass = relationClass;
        this.relationEnum = relationEnum;
    }

    /**
     * Return if this is a user defined relation.
     * 
     * @return true if this is a user defined relation, false otherwise.
     */
    public boolean isUserDefinedRelation()
    {
        // A null enum means a plain relation class, as listed by RelationColumn.
        return relationEnum != null;
    }

    /**
     * @return relation class of this reference.
     */
    public Class<? extends Relation> getRelationClass()
    {
        return relationClass;
    }

    /**
     * @return relationEnum of this reference.
     */
    public UserDefinedRelations getRelationEnum()
    {
        return relationEnum;
    }

    @Override
    public String toString()
    {
        if( isUserDefinedRelation() )
        {
            return relationEnum.toString();
        }
        return SEntity.getLocalizedClassName( relationClass );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses both fields, matching equals, so the interning map finds equal pairs.
        result = prime * result + ( ( relationEnum == null ) ? 0 : relationEnum.hashCode() );
        result = prime * result + ( ( relationClass == null ) ? 0 : relationClass.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        RelationReference other = (RelationReference)obj;
        // Identity comparison is enough, since enum constants are singletons.
        if( relationEnum != other.relationEnum )
        {
            return false;
        }
        if( relationClass == null )
        {
            if( other.relationClass != null )
            {
                return false;
            }
        }
        else if( !relationClass.equals( other.relationClass ) )
        {
            return false;
        }
        return true;
    }

    public static RelationReference[] getRelationReferences()
    {
        // Built once on first call. Later calls return the same array, keeping its first sort
        // order.
        if( cachedReferences == null )
        {
            ArrayList<RelationReference> tmpList = new ArrayList<RelationReference>();

            // Add relation classes that RelationColumn supports
            for( Class<?> relationClass : RelationColumn.getRelationClasses() )
            {
                // Built with the constructor, not through instances, so these objects are not the
                // interned ones. Compare them with equals.
                tmpList.add( new RelationReference( relationClass.asSubclass( Relation.class ), null ) );
            }

            // After that add all user defined relations from UserDefinedRelations enum except NearestSpaces
            for( UserDefinedRelations relation : UserDefinedRelations.values() )
            {
                // NearestSpaces is never offered in this list.
                if( !UserDefinedRelations.NearestSpaces.equals( relation ) )
                {
                    // All user-defined relations share HasDatabaseProperties as their class. The
                    // enum tells them apart.
                    tmpList.add( new RelationReference( HasDatabaseProperties.class, relation ) );
                }
            }

            RelationReference[] refs = tmpList.toArray( new RelationReference[tmpList.size()] );
            // Sort the references by their display names
            Arrays.sort( refs, new Comparator<RelationReference>() {
                @Override
                public int compare( RelationReference o1, RelationReference o2 )
                {
                    // Sorts by localized display text, so the order depends on the language in
                    // effect at the first call.
                    return o1.toString().compareTo( o2.toString() );
                }
            } );
            cachedReferences = refs;
        }
        return cachedReferences;
    }
}
