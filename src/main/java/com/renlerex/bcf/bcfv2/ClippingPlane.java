/*
 * Binds a ClippingPlane element to a bean holding a Point and a Direction, each marshalled through
 * its own bound class. The accessors only pass references in and out, so a Point set here is
 * shared, not copied.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A point on the plane, then the plane's direction.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ClippingPlane", propOrder = { "location", "direction" } )
public class ClippingPlane
{
    @XmlElement( name = "Location", required = true )
    protected Point location;

    @XmlElement( name = "Direction", required = true )
    protected Direction direction;

    public Point getLocation()
    {
        return location;
    }

    public void setLocation( Point value )
    {
        this.location = value;
    }

    public Direction getDirection()
    {
        return direction;
    }

    public void setDirection( Direction value )
    {
        this.direction = value;
    }
}
