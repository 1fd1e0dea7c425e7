/*
 * Binds a project as an optional Name element and a required ProjectId attribute, both stored as
 * plain strings with getters and setters.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Project", propOrder = {
    "name"
})
public class Project {

    @XmlElement(name = "Name")
    protected String name;
    // No format is checked; any string, including null, can be set, and null leaves the attribute
    // out.
    @XmlAttribute(name = "ProjectId", required = true)
    protected String projectId;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

}
