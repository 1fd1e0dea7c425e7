/*
 * Binds a vector of the BCF 2.1 model to X, Y and Z elements. Being primitive doubles, all three
 * are always marshalled, and a missing element reads as 0.0. Nothing normalizes the vector or
 * checks its length, so a zero vector is accepted.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in the order X, Y, Z.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Direction", propOrder = {
    "x",
    "y",
    "z"
})
public class Direction {

    @XmlElement(name = "X")
    protected double x;
    @XmlElement(name = "Y")
    protected double y;
    @XmlElement(name = "Z")
    protected double z;

    public double getX() {
        return x;
    }

    public void setX(double value) {
        this.x = value;
    }

    public double getY() {
        return y;
    }

    public void setY(double value) {
        this.y = value;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double value) {
        this.z = value;
    }
}
