/*
 * Binds a project record to XML: an optional Name element and a ProjectId attribute on the same
 * element.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Project", propOrder = { "name" } )
public class Project
{
    @XmlElement( name = "Name" )
    protected String name;

    // Marked required for the schema only; a new Project has a null id until setProjectId is
    // called.
    @XmlAttribute( name = "ProjectId", required = true )
    protected String projectId;

    public String getName()
    {
        return name;
    }

    public void setName( String value )
    {
        this.name = value;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public void setProjectId( String value )
    {
        this.projectId = value;
    }
}
