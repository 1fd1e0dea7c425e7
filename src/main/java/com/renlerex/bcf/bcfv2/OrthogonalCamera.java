/*
 * Binds a camera description to XML: a Point, two Direction values and a scale, written in
 * propOrder sequence. The Point and Direction objects are stored as given, with no checks.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "OrthogonalCamera", propOrder = { "cameraViewPoint",
        "cameraDirection",
        "cameraUpVector",
        "viewToWorldScale"
} )
public class OrthogonalCamera
{
    @XmlElement( name = "CameraViewPoint", required = true )
    protected Point cameraViewPoint;

    @XmlElement( name = "CameraDirection", required = true )
    protected Direction cameraDirection;

    @XmlElement( name = "CameraUpVector", required = true )
    protected Direction cameraUpVector;

    // Primitive double, so a missing element leaves 0.0, and the value is always written on output
    // even if never set, since it cannot be null like the object fields.
    @XmlElement( name = "ViewToWorldScale" )
    protected double viewToWorldScale;

    public Point getCameraViewPoint()
    {
        return cameraViewPoint;
    }

    public void setCameraViewPoint( Point value )
    {
        this.cameraViewPoint = value;
    }

    public Direction getCameraDirection()
    {
        return cameraDirection;
    }

    public void setCameraDirection( Direction value )
    {
        this.cameraDirection = value;
    }

    public Direction getCameraUpVector()
    {
        return cameraUpVector;
    }

    public void setCameraUpVector( Direction value )
    {
        this.cameraUpVector = value;
    }

    // Returns 0.0 when neither the XML nor setViewToWorldScale supplied a value.
    public double getViewToWorldScale()
    {
        return viewToWorldScale;
    }

    public void setViewToWorldScale( double value )
    {
        this.viewToWorldScale = value;
    }
}
