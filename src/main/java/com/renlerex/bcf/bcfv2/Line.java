/*
 * Binds a pair of Point values to XML, written StartPoint first and EndPoint second as propOrder
 * fixes.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Line", propOrder = { "startPoint",
        "endPoint"
} )
public class Line
{
    // required marks both elements mandatory in a generated schema only; either field can still be
    // null here.
    @XmlElement( name = "StartPoint", required = true )
    protected Point startPoint;

    @XmlElement( name = "EndPoint", required = true )
    protected Point endPoint;

    public Point getStartPoint()
    {
        return startPoint;
    }

    public void setStartPoint( Point value )
    {
        this.startPoint = value;
    }

    public Point getEndPoint()
    {
        return endPoint;
    }

    public void setEndPoint( Point value )
    {
        this.endPoint = value;
    }
}
