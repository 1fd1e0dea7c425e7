package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A connection port of a distribution element (IfcPort). SConnectedTo keeps ports in pairs and
 * stores them as their string data, so a port is rebuilt from what getData returns.
 */
@ExtensionInterface
public class SPort
{
    private final String guid;
    private final String flowDirection;
    private final String name;
    private final String description;

    public SPort(String guid, String flowDirection, String name, String description)
    {
        this.guid = guid;
        this.flowDirection = flowDirection;
        this.name = name;
        this.description = description;
    }

    /**
     * @param data the four strings given by {@link #getData()}
     */
    public SPort(String[] data)
    {
        this(data[0], data[1], data[2], data[3]);
    }

    /**
     * @return guid, flow direction, name and description, in this order
     */
    public String[] getData()
    {
        return new String[] { guid, flowDirection, name, description };
    }

    public String getGuid()
    {
        return guid;
    }

    public String getFlowDirection()
    {
        return flowDirection;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        return name != null ? name : guid;
    }
}
