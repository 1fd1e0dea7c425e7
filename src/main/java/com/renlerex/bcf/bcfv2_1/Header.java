/*
 * Describes the files a markup refers to as a list of File entries. Each File has optional
 * filename, date and reference elements and three optional attributes. The list is created lazily
 * and changed in place, since there is no setter. The isExternal flag reads as true when unset.
 */
package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Header", propOrder = {
    "file"
})
public class Header {

    @XmlElement(name = "File", required = true)
    protected List<File> file;

    // Returns the live list, creating it on first call; with an empty list, no File elements are
    // written, even though the element is marked required.
    public List<File> getFile() {
        if (file == null) {
            file = new ArrayList<File>();
        }
        return this.file;
    }

    // Nested type for one File element; its children are written as Filename, Date, Reference in
    // that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "filename",
        "date",
        "reference"
    })
    public static class File {

        @XmlElement(name = "Filename")
        protected String filename;
        @XmlElement(name = "Date")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar date;
        @XmlElement(name = "Reference")
        protected String reference;
        @XmlAttribute(name = "IfcProject")
        protected String ifcProject;
        @XmlAttribute(name = "IfcSpatialStructureElement")
        protected String ifcSpatialStructureElement;
        // Kept as a Boolean, so an absent attribute stays null and is not written back out.
        @XmlAttribute(name = "isExternal")
        protected Boolean isExternal;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String value) {
            this.filename = value;
        }

        public XMLGregorianCalendar getDate() {
            return date;
        }

        public void setDate(XMLGregorianCalendar value) {
            this.date = value;
        }

        public String getReference() {
            return reference;
        }

        public void setReference(String value) {
            this.reference = value;
        }

        public String getIfcProject() {
            return ifcProject;
        }

        public void setIfcProject(String value) {
            this.ifcProject = value;
        }

        public String getIfcSpatialStructureElement() {
            return ifcSpatialStructureElement;
        }

        public void setIfcSpatialStructureElement(String value) {
            this.ifcSpatialStructureElement = value;
        }

        // Treats a missing attribute as true: null returns true, otherwise the stored value is
        // returned. Topic.DocumentReference.isIsExternal defaults the same attribute to false
        // instead.
        public boolean isIsExternal() {
            if (isExternal == null) {
                return true;
            } else {
                return isExternal;
            }
        }

        // Passing null clears the attribute, so it is not marshalled and the getter again reports
        // true.
        public void setIsExternal(Boolean value) {
            this.isExternal = value;
        }

    }

}
