/*
 * Defines the three kinds of user-defined relation between model entities. Each constant supplies
 * a localized display name and two checks that decide whether an entity may be the "from" side or
 * the "to" side of that relation. Constants flagged as single-parent register themselves with Item
 * when the enum initializes.
 */
package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

/**
 * Enumeration for different user defined relations.
 */
public enum UserDefinedRelations
{

    /**
     * A null "from" entity is rejected; the "to" side accepts only spaces, and instanceof also
     * yields false for null.
     */
    NearestSpaces( false )
    {
        @Override
        public String toString()
        {
            return ConstructionRes.getString( "SRelatesToSpaces" );
        }

        @Override
        public boolean isEligibleFromComponent( SEntity from )
        {
            if( from != null )
            {
                return FilteringPlugin.isSupportedClass( from.getClass() );
            }
            return false;
        }

        @Override
        public boolean isEligibleToComponent( SEntity to )
        {
            return to instanceof SSpace;
        }
    },
    /**
     * FederatedFloors is the only constant flagged as single-parent. Its "to" check reads the
     * class directly, so it needs a non-null entity.
     */
    FederatedFloors( true )
    {
        @Override
        public String toString()
        {
            return ConstructionRes.getString( "FederatedFloors" );
        }

        @Override
        public boolean isEligibleFromComponent( SEntity from )
        {
            return from instanceof SBuildingStorey;
        }

        @Override
        public boolean isEligibleToComponent( SEntity to )
        {
            return FilteringPlugin.isSupportedClass( to.getClass() );
        }
    },
    /**
     * Both checks read the entity's model domain and need a non-null entity with a model. The
     * "from" side must come from the architecture or inventory domain, and the "to" side from a
     * structural, steel or prefab concrete domain.
     */
    CorrespondingComponents( false )
    {
        @Override
        public String toString()
        {
            return ConstructionRes.getString( "CorrespondingComponents" );
        }

        @Override
        public boolean isEligibleFromComponent( SEntity from )
        {
            BuildingIndustryDomains fromDomain = from.getModel().getDomain();
            return BuildingIndustryDomains.ARCHITECTURE.equals( fromDomain )
                || BuildingIndustryDomains.INVENTORY.equals( fromDomain );
        }

        @Override
        public boolean isEligibleToComponent( SEntity to )
        {
            BuildingIndustryDomains toDomain = to.getModel().getDomain();

            return BuildingIndustryDomains.STRUCTURAL_ELEMENTS.equals( toDomain )
                || BuildingIndustryDomains.STEEL_STRUCTURE.equals( toDomain )
                || BuildingIndustryDomains.PREFAB_CONCRETE.equals( toDomain );
        }
    };

    /**
     * This runs once for each constant as the enum class initializes, so registration happens
     * before any constant is first used.
     */
    private UserDefinedRelations(boolean isSingleParentRelation)
    {
        if( isSingleParentRelation )
        {
            Item.addSingleParentRelation( this );
        }
    }

    /**
     * This matches the exact constant name, such as "FederatedFloors", not the localized toString
     * text. An unknown name gives null, but a null name still throws NullPointerException, which
     * is not caught.
     */
    public static UserDefinedRelations getRelationByName( String relationName )
    {
        try
        {
            return valueOf( relationName );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
    }

    /**
     * If returns true then selected object is eligible for "from" component from this relation.
     * 
     * @param selected
     *            the selected object.
     * @return true if the given selection is allowed.
     */
    public abstract boolean isEligibleFromComponent( SEntity selected );

    /**
     * If returns true then selected object is eligible for "to" component from this relation.
     * 
     * @param selected
     *            the selected object.
     * @return true if the given selection is allowed.
     */
    public abstract boolean isEligibleToComponent( SEntity selected );

}
