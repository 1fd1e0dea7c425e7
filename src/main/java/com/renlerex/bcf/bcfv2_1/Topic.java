/*
 * Holds one topic as bound by JAXB: sixteen child elements written in the propOrder sequence, then
 * Guid, TopicType and TopicStatus attributes. Single values use plain getters and setters. The
 * four list fields (reference links, labels, document references, related topics) are created
 * lazily by their getters and filled in place. Two nested types carry document references, whose
 * isExternal flag reads false when unset, and references to related topics by Guid.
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

/**
 * JAXB writes child elements in this exact order; a field added to the class must also be listed
 * here, or building the JAXBContext fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Topic", propOrder = {
    "referenceLink",
    "title",
    "priority",
    "index",
    "labels",
    "creationDate",
    "creationAuthor",
    "modifiedDate",
    "modifiedAuthor",
    "dueDate",
    "assignedTo",
    "stage",
    "description",
    "bimSnippet",
    "documentReference",
    "relatedTopic"
})
public class Topic {

    // Each string becomes its own ReferenceLink element, so a list of three links writes three
    // sibling elements.
    @XmlElement(name = "ReferenceLink")
    protected List<String> referenceLink;
    @XmlElement(name = "Title", required = true)
    protected String title;
    // Priority, Stage and the TopicType and TopicStatus attributes are free strings; no set of
    // allowed values is checked here.
    @XmlElement(name = "Priority")
    protected String priority;
    // A wrapper Integer, so an absent Index stays null and is not written; unboxing it to int
    // throws NullPointerException.
    @XmlElement(name = "Index")
    protected Integer index;
    // Same repeat rule as referenceLink: each label is a separate Labels element.
    @XmlElement(name = "Labels")
    protected List<String> labels;
    // Required, like Title and CreationAuthor, but JAXB only checks that when a schema is set for
    // validation.
    @XmlElement(name = "CreationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "CreationAuthor", required = true)
    protected String creationAuthor;
    @XmlElement(name = "ModifiedDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar modifiedDate;
    @XmlElement(name = "ModifiedAuthor")
    protected String modifiedAuthor;
    // Optional dateTime; XMLGregorianCalendar keeps the time zone exactly as read, including its
    // absence.
    @XmlElement(name = "DueDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dueDate;
    @XmlElement(name = "AssignedTo")
    protected String assignedTo;
    @XmlElement(name = "Stage")
    protected String stage;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "BimSnippet")
    protected BimSnippet bimSnippet;
    @XmlElement(name = "DocumentReference")
    protected List<DocumentReference> documentReference;
    @XmlElement(name = "RelatedTopic")
    protected List<RelatedTopic> relatedTopic;
    // Required attribute, but nothing in this class assigns a Guid, so it stays null until a
    // caller sets one.
    @XmlAttribute(name = "Guid", required = true)
    protected String guid;
    @XmlAttribute(name = "TopicType")
    protected String topicType;
    @XmlAttribute(name = "TopicStatus")
    protected String topicStatus;

    // Returns the live list, creating it on first call; since there is no setter, replace its
    // contents with clear and addAll.
    public List<String> getReferenceLink() {
        if (referenceLink == null) {
            referenceLink = new ArrayList<String>();
        }
        return this.referenceLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String value) {
        this.priority = value;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer value) {
        this.index = value;
    }

    public List<String> getLabels() {
        if (labels == null) {
            labels = new ArrayList<String>();
        }
        return this.labels;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getCreationAuthor() {
        return creationAuthor;
    }

    public void setCreationAuthor(String value) {
        this.creationAuthor = value;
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

    public XMLGregorianCalendar getDueDate() {
        return dueDate;
    }

    public void setDueDate(XMLGregorianCalendar value) {
        this.dueDate = value;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String value) {
        this.assignedTo = value;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String value) {
        this.stage = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public BimSnippet getBimSnippet() {
        return bimSnippet;
    }

    public void setBimSnippet(BimSnippet value) {
        this.bimSnippet = value;
    }

    // Returns the live list; each entry marshals to one DocumentReference element, in list order.
    public List<DocumentReference> getDocumentReference() {
        if (documentReference == null) {
            documentReference = new ArrayList<DocumentReference>();
        }
        return this.documentReference;
    }

    public List<RelatedTopic> getRelatedTopic() {
        if (relatedTopic == null) {
            relatedTopic = new ArrayList<RelatedTopic>();
        }
        return this.relatedTopic;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        this.guid = value;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String value) {
        this.topicType = value;
    }

    public String getTopicStatus() {
        return topicStatus;
    }

    public void setTopicStatus(String value) {
        this.topicStatus = value;
    }

    // Nested type for one DocumentReference element; all four members are optional, including the
    // Guid attribute.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "referencedDocument",
        "description"
    })
    public static class DocumentReference {

        @XmlElement(name = "ReferencedDocument")
        protected String referencedDocument;
        @XmlElement(name = "Description")
        protected String description;
        @XmlAttribute(name = "Guid")
        protected String guid;
        @XmlAttribute(name = "isExternal")
        protected Boolean isExternal;

        public String getReferencedDocument() {
            return referencedDocument;
        }

        public void setReferencedDocument(String value) {
            this.referencedDocument = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String value) {
            this.guid = value;
        }

        // Treats a missing isExternal attribute as false, unlike Header.File.isIsExternal, which
        // treats it as true; a stored value is returned as is.
        public boolean isIsExternal() {
            if (isExternal == null) {
                return false;
            } else {
                return isExternal;
            }
        }

        // Setting null drops the attribute on output and makes the getter report false again.
        public void setIsExternal(Boolean value) {
            this.isExternal = value;
        }

    }

    // Nested type for a RelatedTopic element, which names another topic only by its required Guid
    // attribute.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class RelatedTopic {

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
