/*
 * Binds one viewpoint entry as listed under Markup: optional Viewpoint and Snapshot strings plus a
 * required Guid attribute.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A separate type from the nested Comment.Viewpoint, which holds only a Guid; this one also
 * carries the two element strings.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ViewPoint", propOrder = { "viewpoint", "snapshot" } )
public class ViewPoint
{
    // Stored and written as a plain string; the class does not open or check what it names.
    @XmlElement( name = "Viewpoint" )
    protected String viewpoint;

    @XmlElement( name = "Snapshot" )
    protected String snapshot;

    @XmlAttribute( name = "Guid", required = true )
    protected String guid;

    public String getViewpoint()
    {
        return viewpoint;
    }

    public void setViewpoint( String value )
    {
        this.viewpoint = value;
    }

    public String getSnapshot()
    {
        return snapshot;
    }

    public void setSnapshot( String value )
    {
        this.snapshot = value;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid( String value )
    {
        this.guid = value;
    }
}
