/*
 * Mutable id and name pair naming a product's kind, held by SMPProduct and filled through its
 * setters.
 */
package com.renlerex.smp.data.dataobject.product;

/**
 * The type of a product.
 */
public class SMPType
{
    private long id;
    private String name;


    public long getId()
    {
        return id;
    }


    public void setId(long id)
    {
        this.id = id;
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }
}
