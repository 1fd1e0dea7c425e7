/*
 * Root XML element pairing an optional Project with an extension schema location, with Project
 * written first.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "project",
        "extensionSchema"
} )
@XmlRootElement( name = "ProjectExtension" )
public class ProjectExtension
{
    @XmlElement( name = "Project" )
    protected Project project;

    // anyURI only shapes the schema type; the value stays a plain String, and this class does not
    // parse or validate it as a URI.
    @XmlElement( name = "ExtensionSchema", required = true )
    @XmlSchemaType( name = "anyURI" )
    protected String extensionSchema;

    public Project getProject()
    {
        return project;
    }

    public void setProject( Project value )
    {
        this.project = value;
    }

    public String getExtensionSchema()
    {
        return extensionSchema;
    }

    public void setExtensionSchema( String value )
    {
        this.extensionSchema = value;
    }
}
