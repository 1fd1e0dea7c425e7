package com.renlerex.smp.data.dataobject.product;

/**
 * A released version of a product; the number is "major.minor.build".
 */
public class SMPVersion
{
    private long id;
    private String number;


    public long getId()
    {
        return id;
    }


    public void setId(long id)
    {
        this.id = id;
    }


    public String getNumber()
    {
        return number;
    }


    public void setNumber(String number)
    {
        this.number = number;
    }
}
