/*
 * Mutable data object for a product listed by the backend. ApplicationIntegration builds one from
 * each element of the product list through Jackson's bean mapping, so JSON field names must match
 * these property names. It also uses productId to build the download path and passes it on to the
 * stream handler.
 */
package com.renlerex.smp.data.dataobject.product;

import com.renlerex.smp.data.dataobject.user.SMPCompany;

import java.util.List;

/**
 * A product offered by the backend, such as a licensed extension. productId is the id that
 * licences and installed extensions are known by.
 */
public class SMPProduct
{
    /**
     * Numeric id, kept apart from productId, which is the one the download path uses.
     */
    private long id;
    private String productId;
    private String name;
    private String shortDescription;
    private SMPType type;
    private SMPCompany developer;
    /**
     * May be null when the JSON has no version list; nothing here replaces it with an empty list.
     */
    private List<SMPVersion> versionList;
    /**
     * The getter and setter hand out and keep the same array, with no copy taken.
     */
    private byte[] logo;


    public long getId()
    {
        return id;
    }


    public void setId(long id)
    {
        this.id = id;
    }


    public String getProductId()
    {
        return productId;
    }


    public void setProductId(String productId)
    {
        this.productId = productId;
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public String getShortDescription()
    {
        return shortDescription;
    }


    public void setShortDescription(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }


    public SMPType getType()
    {
        return type;
    }


    public void setType(SMPType type)
    {
        this.type = type;
    }


    public SMPCompany getDeveloper()
    {
        return developer;
    }


    public void setDeveloper(SMPCompany developer)
    {
        this.developer = developer;
    }


    public List<SMPVersion> getVersionList()
    {
        return versionList;
    }


    public void setVersionList(List<SMPVersion> versionList)
    {
        this.versionList = versionList;
    }


    public byte[] getLogo()
    {
        return logo;
    }


    public void setLogo(byte[] logo)
    {
        this.logo = logo;
    }
}
