/*
 * Binds one BCF 2.1 component reference for JAXB: two optional text elements and the IfcGuid
 * attribute, with no flags or color of its own. All three fields are nullable strings, and any one
 * left null is omitted on marshalling. Nothing requires at least one of them to be set.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements OriginatingSystem, then AuthoringToolId; IfcGuid is an attribute. Selection,
 * visibility and color are given by the list a component stands in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Component", propOrder = {
    "originatingSystem",
    "authoringToolId"
})
public class Component {

    @XmlElement(name = "OriginatingSystem")
    protected String originatingSystem;
    @XmlElement(name = "AuthoringToolId")
    protected String authoringToolId;
    @XmlAttribute(name = "IfcGuid")
    protected String ifcGuid;

    public String getOriginatingSystem() {
        return originatingSystem;
    }

    public void setOriginatingSystem(String value) {
        this.originatingSystem = value;
    }

    public String getAuthoringToolId() {
        return authoringToolId;
    }

    public void setAuthoringToolId(String value) {
        this.authoringToolId = value;
    }

    // Returned exactly as read, with no check of its length or characters.
    public String getIfcGuid() {
        return ifcGuid;
    }

    public void setIfcGuid(String value) {
        this.ifcGuid = value;
    }
}
