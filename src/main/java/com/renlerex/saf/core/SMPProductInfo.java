package com.renlerex.saf.core;

import com.renlerex.sae.util.Utils;
import com.renlerex.smp.data.dataobject.product.SMPProduct;
import com.renlerex.smp.data.dataobject.product.SMPVersion;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.List;

/**
 * SMPProductInfo
 */
@ExtensionInterface
public final class SMPProductInfo implements Serializable, Comparable<SMPProductInfo>
{
    
    private static final long serialVersionUID = 2618447266301652486L;

    private final String name;
    private final String id;
    private final String versionNumber;
    
    /**
     * Not final and not part of equals or hashCode.
     */
    private String[] layoutNames;

    /**
     * @param product
     */
    SMPProductInfo( SMPProduct product )
    {
        this.id = product.getProductId();
        this.name = product.getName();
        
        List<SMPVersion> versionList = product.getVersionList();
        if ( versionList != null && !versionList.isEmpty() )
        {
            // Only the first entry of the version list is used.
            this.versionNumber = versionList.get( 0 ).getNumber();
        }
        else
        {
            // A product with no versions is treated as version 0.0.0.
            this.versionNumber = "0.0.0";
        }
    }

    /**
     * Constructor.
     * @param productId
     * @param name
     * @param versionNumber
     */
    SMPProductInfo( String productId, String name, String versionNumber )
    {
        this.id = productId;
        this.name = name;
        this.versionNumber = versionNumber;
    }
    
    /** Get Id of this product.
     * @return Id.
     */
    public String getId()
    {
        return this.id;
    }

    /** Get the name of this product.
     * @return Name of this product.
     */
    public String getName()
    {
        return this.name;
    }
    
    /** Get the version number of this product.
     * @return Version number of this product.
     */
    public String getVersionNumber()
    {
        return this.versionNumber;
    }
    
    
    /**
     * @param newLayoutNames
     */
    void setLayoutNames( String[] newLayoutNames )
    {
        // The array is stored by reference.
        this.layoutNames = newLayoutNames;
    }
    
    String[] getLayoutNames()
    {
        return this.layoutNames;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Identity is the id alone; name and version are ignored. The id must be non-null.
        return this.id.hashCode();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if ( obj instanceof SMPProductInfo )
        {
            SMPProductInfo info = ( SMPProductInfo )obj;
            return this.id.equals( info.id );
        }
        else
        {
            return false;
        }
    }


    /** Returns <code>true</code> if this product's version is same or greater than input version.
     * @param versionToCompare
     * @return <code>true</code> if this product's version is same or greater than input version.
     */
    public boolean isUpToDate( String versionToCompare )
    {
        return Utils.isVersionNumberGreaterThanOrEqual( this.versionNumber, versionToCompare );
    }


    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(SMPProductInfo info)
    {
        // Ordering is by name while equality is by id. In a TreeSet or TreeMap, two products with
        // the same name count as one.
        return this.getName().compareTo( info.getName() );
    }
}
