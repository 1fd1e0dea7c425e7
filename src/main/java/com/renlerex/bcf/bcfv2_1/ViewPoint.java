package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A viewpoint of a topic as the markup lists it: the names of its visinfo and snapshot files,
 * relative to the topic folder, and its place in the order of viewpoints. Distinct from
 * Comment.Viewpoint, which holds just a Guid reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ViewPoint", propOrder = {
    "viewpoint",
    "snapshot",
    "index"
})
public class ViewPoint {

    @XmlElement(name = "Viewpoint")
    protected String viewpoint;
    @XmlElement(name = "Snapshot")
    protected String snapshot;
    // Integer so that an absent Index stays null instead of reading as 0.
    @XmlElement(name = "Index")
    protected Integer index;
    @XmlAttribute(name = "Guid", required = true)
    protected String guid;

    public String getViewpoint() {
        return viewpoint;
    }

    public void setViewpoint(String value) {
        this.viewpoint = value;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String value) {
        this.snapshot = value;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer value) {
        this.index = value;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        this.guid = value;
    }
}
