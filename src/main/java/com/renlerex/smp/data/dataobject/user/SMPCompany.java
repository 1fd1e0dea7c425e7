/*
 * Immutable id and name pair for a product's developer; both are fixed in the constructor and only
 * read afterwards.
 */
package com.renlerex.smp.data.dataobject.user;

/**
 * The company that develops a product.
 */
public class SMPCompany
{
    private final long id;
    private final String name;


    public SMPCompany(long id, String name)
    {
        this.id = id;
        this.name = name;
    }


    public long getId()
    {
        return id;
    }


    public String getName()
    {
        return name;
    }
}
