/*
 * Holds one component of a BCF 2.0 viewpoint for JAXB: two optional text elements and four
 * attributes, read and written straight from the fields. The getters differ in how they treat an
 * absent attribute: isSelected hands back the raw Boolean and isVisible defaults to true. The
 * color bytes pass through HexBinaryAdapter on their way to and from text.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Elements OriginatingSystem, then AuthoringToolId. IfcGuid, Selected, Visible and Color are
 * attributes.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Component", propOrder = { "originatingSystem", "authoringToolId" } )
public class Component
{
    @XmlElement( name = "OriginatingSystem" )
    protected String originatingSystem;

    @XmlElement( name = "AuthoringToolId" )
    protected String authoringToolId;

    @XmlAttribute( name = "IfcGuid" )
    protected String ifcGuid;

    // A null Boolean returned by isSelected throws NullPointerException if a caller unboxes it
    // into a boolean, so callers must check for null first.
    @XmlAttribute( name = "Selected" )
    protected Boolean selected;

    @XmlAttribute( name = "Visible" )
    protected Boolean visible;

    // Written as hexadecimal text, e.g. "FF00FF00".
    @XmlAttribute( name = "Color" )
    @XmlJavaTypeAdapter( HexBinaryAdapter.class )
    @XmlSchemaType( name = "hexBinary" )
    protected byte[] color;

    public String getOriginatingSystem()
    {
        return originatingSystem;
    }

    public void setOriginatingSystem( String value )
    {
        this.originatingSystem = value;
    }

    public String getAuthoringToolId()
    {
        return authoringToolId;
    }

    public void setAuthoringToolId( String value )
    {
        this.authoringToolId = value;
    }

    public String getIfcGuid()
    {
        return ifcGuid;
    }

    public void setIfcGuid( String value )
    {
        this.ifcGuid = value;
    }

    // Null when the attribute is absent.
    public Boolean isSelected()
    {
        return selected;
    }

    public void setSelected( Boolean value )
    {
        this.selected = value;
    }

    // Returns true when the attribute is absent.
    public boolean isVisible()
    {
        if ( visible == null )
        {
            return true;
        }
        else
        {
            return visible;
        }
    }

    public void setVisible( Boolean value )
    {
        this.visible = value;
    }

    // Returns the array itself, so writing into it changes the attribute that is marshalled next.
    // Each byte becomes two hex digits, so four bytes give eight characters.
    public byte[] getColor()
    {
        return color;
    }

    public void setColor( byte[] value )
    {
        this.color = value;
    }
}
