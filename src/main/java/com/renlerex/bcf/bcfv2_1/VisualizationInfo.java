/*
 * Binds the root of a BCF 2.1 viewpoint file for JAXB, with one field per optional child element
 * in propOrder order plus a Guid attribute. Lines and ClippingPlanes are nested wrappers whose
 * getters create their lists on first call. The top-level Bitmap list works the same way and has
 * no setter, so callers add entries to the returned list. The nested Bitmap class shares its
 * simple name with its own Bitmap child element, which holds a BitmapFormat.
 */
package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of a viewpoint file (.bcfv). Every child is optional; a viewpoint has one of the
 * two cameras. Guid is an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "components",
    "orthogonalCamera",
    "perspectiveCamera",
    "lines",
    "clippingPlanes",
    "bitmap"
})
@XmlRootElement(name = "VisualizationInfo")
public class VisualizationInfo {

    @XmlElement(name = "Components")
    protected Components components;
    @XmlElement(name = "OrthogonalCamera")
    protected OrthogonalCamera orthogonalCamera;
    // Setting one camera does not clear the other; if both are set, both are written, with
    // OrthogonalCamera first.
    @XmlElement(name = "PerspectiveCamera")
    protected PerspectiveCamera perspectiveCamera;
    @XmlElement(name = "Lines")
    protected Lines lines;
    @XmlElement(name = "ClippingPlanes")
    protected ClippingPlanes clippingPlanes;
    // Each entry is written as its own Bitmap element.
    @XmlElement(name = "Bitmap")
    protected List<Bitmap> bitmap;
    // Null until setGuid is called, and left out of the output while null. Being a plain String,
    // it is not checked against any GUID format.
    @XmlAttribute(name = "Guid", required = true)
    protected String guid;

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components value) {
        this.components = value;
    }

    public OrthogonalCamera getOrthogonalCamera() {
        return orthogonalCamera;
    }

    public void setOrthogonalCamera(OrthogonalCamera value) {
        this.orthogonalCamera = value;
    }

    public PerspectiveCamera getPerspectiveCamera() {
        return perspectiveCamera;
    }

    public void setPerspectiveCamera(PerspectiveCamera value) {
        this.perspectiveCamera = value;
    }

    public Lines getLines() {
        return lines;
    }

    public void setLines(Lines value) {
        this.lines = value;
    }

    public ClippingPlanes getClippingPlanes() {
        return clippingPlanes;
    }

    public void setClippingPlanes(ClippingPlanes value) {
        this.clippingPlanes = value;
    }

    // Created lazily, and there is no setter, so callers modify the returned list.
    public List<Bitmap> getBitmap() {
        // Creating the list here covers both a new object and one unmarshalled without any Bitmap
        // element, so callers never get null. An empty list writes no Bitmap element.
        if (bitmap == null) {
            bitmap = new ArrayList<Bitmap>();
        }
        return this.bitmap;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        this.guid = value;
    }

    // Wrapper for the Lines element. A Lines must be set on the root before getLine can be
    // reached, and an empty list writes an empty Lines element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "line"
    })
    public static class Lines {

        @XmlElement(name = "Line", required = true)
        protected List<Line> line;

        public List<Line> getLine() {
            // The list is created on the first call and then returned as the same live list, so
            // adding to it is how lines reach the output.
            if (line == null) {
                line = new ArrayList<Line>();
            }
            return this.line;
        }
    }

    // Wrapper for ClippingPlanes, built and filled the same way as Lines.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "clippingPlane"
    })
    public static class ClippingPlanes {

        @XmlElement(name = "ClippingPlane", required = true)
        protected List<ClippingPlane> clippingPlane;

        public List<ClippingPlane> getClippingPlane() {
            if (clippingPlane == null) {
                clippingPlane = new ArrayList<ClippingPlane>();
            }
            return this.clippingPlane;
        }
    }

    /**
     * An image placed in the model: its format and file, where it stands, which way it faces and
     * how high it is.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "bitmap",
        "reference",
        "location",
        "normal",
        "up",
        "height"
    })
    public static class Bitmap {

        // Marshalled as a Bitmap element nested inside the outer Bitmap element, since both the
        // list entries and this field use that name.
        @XmlElement(name = "Bitmap", required = true)
        protected BitmapFormat bitmap;
        @XmlElement(name = "Reference", required = true)
        protected String reference;
        @XmlElement(name = "Location", required = true)
        protected Point location;
        @XmlElement(name = "Normal", required = true)
        protected Direction normal;
        @XmlElement(name = "Up", required = true)
        protected Direction up;
        @XmlElement(name = "Height")
        protected double height;
        // Optional attribute, so each entry may have a null Guid, which is then omitted.
        @XmlAttribute(name = "Guid")
        protected String guid;

        public BitmapFormat getBitmap() {
            return bitmap;
        }

        public void setBitmap(BitmapFormat value) {
            this.bitmap = value;
        }

        public String getReference() {
            return reference;
        }

        public void setReference(String value) {
            this.reference = value;
        }

        public Point getLocation() {
            return location;
        }

        public void setLocation(Point value) {
            this.location = value;
        }

        public Direction getNormal() {
            return normal;
        }

        public void setNormal(Direction value) {
            this.normal = value;
        }

        public Direction getUp() {
            return up;
        }

        public void setUp(Direction value) {
            this.up = value;
        }

        public double getHeight() {
            return height;
        }

        // Primitive, so Height is always written, and a missing element reads back as 0.0. No sign
        // or range check is made.
        public void setHeight(double value) {
            this.height = value;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String value) {
            this.guid = value;
        }
    }
}
