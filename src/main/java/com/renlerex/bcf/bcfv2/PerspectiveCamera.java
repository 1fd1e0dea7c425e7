/*
 * Describes a perspective camera for JAXB as a position Point, two Direction vectors and a field
 * of view, written as four child elements in propOrder order. The accessors only store and return
 * references. Nothing checks that the vectors are non-zero, perpendicular or normalized, or that
 * the angle lies in any range.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in the order view point, direction, up vector, field of view.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "PerspectiveCamera", propOrder = { "cameraViewPoint",
        "cameraDirection",
        "cameraUpVector",
        "fieldOfView"
} )
public class PerspectiveCamera
{
    @XmlElement( name = "CameraViewPoint", required = true )
    protected Point cameraViewPoint;

    @XmlElement( name = "CameraDirection", required = true )
    protected Direction cameraDirection;

    @XmlElement( name = "CameraUpVector", required = true )
    protected Direction cameraUpVector;

    // The vertical field of view in degrees.
    @XmlElement( name = "FieldOfView" )
    protected double fieldOfView;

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

    public double getFieldOfView()
    {
        return fieldOfView;
    }

    // A primitive double, so an unset field of view is marshalled as 0.0 rather than left out, and
    // a missing FieldOfView element also reads back as 0.0.
    public void setFieldOfView( double value )
    {
        this.fieldOfView = value;
    }
}
