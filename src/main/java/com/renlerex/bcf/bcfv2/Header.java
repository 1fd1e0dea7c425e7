/*
 * Describes a list of files as JAXB-bound XML: Header wraps repeated File entries, each with
 * optional Filename, Date and Reference elements plus three attributes. JAXB fills the fields
 * directly, and the file list has no setter, being built on first access instead. The two
 * identifier attributes are plain strings with no format check here.
 */
package com.renlerex.bcf.bcfv2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Header", propOrder = { "file" } )
public class Header
{
    // Each list item is written as its own File element; a null field means no File elements at
    // all.
    @XmlElement( name = "File", required = true )
    protected List<Header.File> file;

    // Returns the live list, creating it empty on the first call, so callers add or remove files
    // through it and every later call returns that same list.
    public List<Header.File> getFile()
    {
        if ( file == null )
        {
            file = new ArrayList<>();
        }
        return this.file;
    }

    @XmlAccessorType( XmlAccessType.FIELD )
    @XmlType( name = "", propOrder = { "filename",
            "date",
            "reference"
    } )
    public static class File
    {
        @XmlElement( name = "Filename" )
        protected String filename;

        @XmlElement( name = "Date" )
        @XmlSchemaType( name = "dateTime" )
        protected XMLGregorianCalendar date;

        @XmlElement( name = "Reference" )
        protected String reference;

        @XmlAttribute( name = "IfcProject" )
        protected String ifcProject;

        @XmlAttribute( name = "IfcSpatialStructureElement" )
        protected String ifcSpatialStructureElement;

        // Kept as Boolean so an absent attribute stays null and is not written back when
        // marshalling.
        @XmlAttribute( name = "isExternal" )
        protected Boolean isExternal;

        public String getFilename()
        {
            return filename;
        }

        public void setFilename( String value )
        {
            this.filename = value;
        }

        public XMLGregorianCalendar getDate()
        {
            return date;
        }

        public void setDate( XMLGregorianCalendar value )
        {
            this.date = value;
        }

        public String getReference()
        {
            return reference;
        }

        public void setReference( String value )
        {
            this.reference = value;
        }

        public String getIfcProject()
        {
            return ifcProject;
        }

        public void setIfcProject( String value )
        {
            this.ifcProject = value;
        }

        public String getIfcSpatialStructureElement()
        {
            return ifcSpatialStructureElement;
        }

        public void setIfcSpatialStructureElement( String value )
        {
            this.ifcSpatialStructureElement = value;
        }

        // An unset attribute reads as true: null returns true, while an explicit false returns
        // false. Topic.DocumentReferences reads its absent flag the opposite way.
        public boolean isIsExternal()
        {
            if ( isExternal == null )
            {
                return true;
            }
            else
            {
                return isExternal;
            }
        }

        // Passing null restores the unset state, which isIsExternal then reports as true.
        public void setIsExternal( Boolean value )
        {
            this.isExternal = value;
        }

    }
}
