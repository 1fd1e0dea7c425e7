/*
 * Holds one comment entry bound to XML through JAXB field access, so JAXB reads and writes the
 * fields directly and the getters and setters serve Java callers only. Elements are written in the
 * propOrder sequence, Guid goes out as an attribute of the same element, and the nested Viewpoint
 * type carries nothing but an identifier attribute.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Every element field must appear in propOrder, so a new element field needs an entry there as
 * well; attribute fields stay out of it.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Comment", propOrder = { "verbalStatus",
        "status",
        "date",
        "author",
        "comment",
        "viewpoint",
        "modifiedDate",
        "modifiedAuthor"
} )
public class Comment
{
    @XmlElement( name = "VerbalStatus" )
    protected String verbalStatus;

    // The default applies only to XML input; a Comment built in Java has a null status until
    // setStatus is called.
    @XmlElement( name = "Status", required = true, defaultValue = "Unknown" )
    protected String status;

    // required only marks the element as mandatory in a generated schema; nothing in this class
    // stops a null date from being set.
    @XmlElement( name = "Date", required = true )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar date;

    @XmlElement( name = "Author", required = true )
    protected String author;

    @XmlElement( name = "Comment", required = true )
    protected String comment;

    // Optional; while null, no Viewpoint element is written for this comment.
    @XmlElement( name = "Viewpoint" )
    protected Viewpoint viewpoint;

    @XmlElement( name = "ModifiedDate" )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar modifiedDate;

    @XmlElement( name = "ModifiedAuthor" )
    protected String modifiedAuthor;

    // Bound as an XML attribute of the Comment element rather than a child element, which is why
    // it is absent from propOrder.
    @XmlAttribute( name = "Guid", required = true )
    protected String guid;

    public String getVerbalStatus()
    {
        return verbalStatus;
    }

    public void setVerbalStatus( String value )
    {
        this.verbalStatus = value;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String value )
    {
        this.status = value;
    }

    public XMLGregorianCalendar getDate()
    {
        return date;
    }

    public void setDate( XMLGregorianCalendar value )
    {
        this.date = value;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor( String value )
    {
        this.author = value;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String value )
    {
        this.comment = value;
    }

    public Viewpoint getViewpoint()
    {
        return viewpoint;
    }

    public void setViewpoint( Viewpoint value )
    {
        this.viewpoint = value;
    }

    public XMLGregorianCalendar getModifiedDate()
    {
        return modifiedDate;
    }

    public void setModifiedDate( XMLGregorianCalendar value )
    {
        this.modifiedDate = value;
    }

    public String getModifiedAuthor()
    {
        return modifiedAuthor;
    }

    public void setModifiedAuthor( String value )
    {
        this.modifiedAuthor = value;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid( String value )
    {
        this.guid = value;
    }

    // Anonymous XML type (empty name), so it appears only nested inside Comment and has no content
    // besides its required Guid attribute.
    @XmlAccessorType( XmlAccessType.FIELD )
    @XmlType( name = "" )
    public static class Viewpoint
    {
        @XmlAttribute( name = "Guid", required = true )
        protected String guid;

        public String getGuid()
        {
            return guid;
        }

        public void setGuid( String value )
        {
            this.guid = value;
        }
    }
}
