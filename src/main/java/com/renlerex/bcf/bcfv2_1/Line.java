/*
 * Binds a line segment as two required points, StartPoint then EndPoint; both are plain references
 * with getters and setters and no checks.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Line", propOrder = {
    "startPoint",
    "endPoint"
})
public class Line {

    // A null point is omitted from the XML; JAXB does not enforce required without schema
    // validation.
    @XmlElement(name = "StartPoint", required = true)
    protected Point startPoint;
    @XmlElement(name = "EndPoint", required = true)
    protected Point endPoint;

    public Point getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Point value) {
        this.startPoint = value;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Point value) {
        this.endPoint = value;
    }

}
