package com.renlerex.smp.data.dataobject.startup;

/**
 * A module of the application, as it is reported to the licensing backend.
 */
public class SMCPlugin
{
    private String name;
    private String version;


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public String getVersion()
    {
        return version;
    }


    public void setVersion(String version)
    {
        this.version = version;
    }
}
