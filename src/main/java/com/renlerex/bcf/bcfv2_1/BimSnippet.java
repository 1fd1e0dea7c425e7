/*
 * Binds a BimSnippet of the BCF 2.1 model for JAXB. It matches the bcfv2 class of the same name
 * field for field and in element order, though the two are unrelated types. JAXB reads and writes
 * the fields directly; the accessors only store and return values.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements Reference, then ReferenceSchema. SnippetType and isExternal are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BimSnippet", propOrder = {
    "reference",
    "referenceSchema"
})
public class BimSnippet {

    @XmlElement(name = "Reference", required = true)
    protected String reference;
    @XmlElement(name = "ReferenceSchema")
    protected String referenceSchema;
    @XmlAttribute(name = "SnippetType", required = true)
    protected String snippetType;
    // Boolean, not boolean, so an absent isExternal stays null and is not written. isIsExternal
    // then reports false while the field keeps null.
    @XmlAttribute(name = "isExternal")
    protected Boolean isExternal;

    public String getReference() {
        return reference;
    }

    public void setReference(String value) {
        this.reference = value;
    }

    public String getReferenceSchema() {
        return referenceSchema;
    }

    public void setReferenceSchema(String value) {
        this.referenceSchema = value;
    }

    public String getSnippetType() {
        return snippetType;
    }

    public void setSnippetType(String value) {
        this.snippetType = value;
    }

    // A missing attribute reads as false.
    public boolean isIsExternal() {
        if (isExternal == null) {
            return false;
        } else {
            return isExternal;
        }
    }

    public void setIsExternal(Boolean value) {
        this.isExternal = value;
    }
}
