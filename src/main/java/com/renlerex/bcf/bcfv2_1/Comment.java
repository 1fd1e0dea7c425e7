/*
 * Holds one comment as JAXB binds it to and from XML: date, author and text as child elements, an
 * optional viewpoint reference, optional modification data, and a Guid attribute. JAXB reads and
 * writes the fields directly, so the plain getters and setters serve only application code and
 * apply no checks or defaults.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Comment", propOrder = {
    "date",
    "author",
    "comment",
    "viewpoint",
    "modifiedDate",
    "modifiedAuthor"
})
public class Comment {

    // Marked required, but JAXB does not reject a missing Date unless a schema is set for
    // validation; without one, the field simply stays null.
    @XmlElement(name = "Date", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    @XmlElement(name = "Author", required = true)
    protected String author;
    @XmlElement(name = "Comment", required = true)
    protected String comment;
    // Optional; when null, no Viewpoint element is written. The nested type carries only a Guid,
    // so the comment points at a viewpoint rather than containing one.
    @XmlElement(name = "Viewpoint")
    protected Viewpoint viewpoint;
    @XmlElement(name = "ModifiedDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar modifiedDate;
    @XmlElement(name = "ModifiedAuthor")
    protected String modifiedAuthor;
    @XmlAttribute(name = "Guid", required = true)
    protected String guid;

    public XMLGregorianCalendar getDate() {
        return date;
    }

    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        this.author = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public Viewpoint getViewpoint() {
        return viewpoint;
    }

    public void setViewpoint(Viewpoint value) {
        this.viewpoint = value;
    }

    public XMLGregorianCalendar getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(XMLGregorianCalendar value) {
        this.modifiedDate = value;
    }

    public String getModifiedAuthor() {
        return modifiedAuthor;
    }

    public void setModifiedAuthor(String value) {
        this.modifiedAuthor = value;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        this.guid = value;
    }

    // Anonymous nested type bound to the Viewpoint element, whose only content is its required
    // Guid attribute.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Viewpoint {

        @XmlAttribute(name = "Guid", required = true)
        protected String guid;

        public String getGuid() {
            return guid;
        }

        public void setGuid(String value) {
            this.guid = value;
        }

    }

}
