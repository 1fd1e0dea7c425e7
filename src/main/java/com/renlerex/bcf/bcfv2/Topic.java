/*
 * Binds one topic to XML through JAXB field access: fourteen elements written in propOrder
 * sequence, plus Guid, TopicType and TopicStatus as attributes. Scalar fields have plain getters
 * and setters, while the three list fields have only lazy getters that hand out live lists. Two
 * nested anonymous types describe document references and links to related topics by Guid. Changes
 * made through the returned lists are exactly what gets marshalled later.
 */
package com.renlerex.bcf.bcfv2;

import java.math.BigInteger;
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
 * propOrder lists element fields only; adding an element field needs an entry here, while a new
 * attribute field does not.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Topic", propOrder = { "referenceLink",
        "title",
        "priority",
        "index",
        "labels",
        "creationDate",
        "creationAuthor",
        "modifiedDate",
        "modifiedAuthor",
        "assignedTo",
        "description",
        "bimSnippet",
        "documentReferences",
        "relatedTopics"
} )
public class Topic
{
    @XmlElement( name = "ReferenceLink" )
    protected String referenceLink;

    // required affects a generated schema only; the class accepts and stores a null title.
    @XmlElement( name = "Title", required = true )
    protected String title;

    @XmlElement( name = "Priority" )
    protected String priority;

    // BigInteger has no fixed size, so large index values cannot overflow; null means no Index
    // element is written.
    @XmlElement( name = "Index" )
    protected BigInteger index;

    // Each label is written as its own repeated Labels element, so two labels give two Labels
    // elements.
    @XmlElement( name = "Labels" )
    protected List<String> labels;

    @XmlElement( name = "CreationDate", required = true )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar creationDate;

    @XmlElement( name = "CreationAuthor", required = true )
    protected String creationAuthor;

    @XmlElement( name = "ModifiedDate" )
    @XmlSchemaType( name = "dateTime" )
    protected XMLGregorianCalendar modifiedDate;

    @XmlElement( name = "ModifiedAuthor" )
    protected String modifiedAuthor;

    @XmlElement( name = "AssignedTo" )
    protected String assignedTo;

    @XmlElement( name = "Description" )
    protected String description;

    @XmlElement( name = "BimSnippet" )
    protected BimSnippet bimSnippet;

    @XmlElement( name = "DocumentReferences" )
    protected List<DocumentReferences> documentReferences;

    // Each entry becomes one RelatedTopics element that carries only a Guid attribute.
    @XmlElement( name = "RelatedTopics" )
    protected List<RelatedTopics> relatedTopics;

    @XmlAttribute( name = "Guid", required = true )
    protected String guid;

    @XmlAttribute( name = "TopicType" )
    protected String topicType;

    // Like TopicType, a free string; no set of allowed values is checked here.
    @XmlAttribute( name = "TopicStatus" )
    protected String topicStatus;

    public String getReferenceLink()
    {
        return referenceLink;
    }

    public void setReferenceLink( String value )
    {
        this.referenceLink = value;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String value )
    {
        this.title = value;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority( String value )
    {
        this.priority = value;
    }

    public BigInteger getIndex()
    {
        return index;
    }

    public void setIndex( BigInteger value )
    {
        this.index = value;
    }

    // Returns the live list, creating it empty on the first call; with no setter, labels are added
    // or removed through it.
    public List<String> getLabels()
    {
        if ( labels == null )
        {
            labels = new ArrayList<>();
        }
        return this.labels;
    }

    public XMLGregorianCalendar getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate( XMLGregorianCalendar value )
    {
        this.creationDate = value;
    }

    public String getCreationAuthor()
    {
        return creationAuthor;
    }

    public void setCreationAuthor( String value )
    {
        this.creationAuthor = value;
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

    public String getAssignedTo()
    {
        return assignedTo;
    }

    public void setAssignedTo( String value )
    {
        this.assignedTo = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String value )
    {
        this.description = value;
    }

    public BimSnippet getBimSnippet()
    {
        return bimSnippet;
    }

    public void setBimSnippet( BimSnippet value )
    {
        this.bimSnippet = value;
    }

    // Same lazy live-list pattern as getLabels, one DocumentReferences element per entry.
    public List<DocumentReferences> getDocumentReferences()
    {
        if ( documentReferences == null )
        {
            documentReferences = new ArrayList<>();
        }
        return this.documentReferences;
    }

    // Same lazy pattern; with no setter, replacing the contents means clearing the returned list
    // and adding to it.
    public List<RelatedTopics> getRelatedTopics()
    {
        if ( relatedTopics == null )
        {
            relatedTopics = new ArrayList<>();
        }
        return this.relatedTopics;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid( String value )
    {
        this.guid = value;
    }

    public String getTopicType()
    {
        return topicType;
    }

    public void setTopicType( String value )
    {
        this.topicType = value;
    }

    public String getTopicStatus()
    {
        return topicStatus;
    }

    public void setTopicStatus( String value )
    {
        this.topicStatus = value;
    }

    // Anonymous nested type, one per DocumentReferences element, with both child elements and both
    // attributes optional.
    @XmlAccessorType( XmlAccessType.FIELD )
    @XmlType( name = "", propOrder = { "referencedDocument", "description" } )
    public static class DocumentReferences
    {
        @XmlElement( name = "ReferencedDocument" )
        protected String referencedDocument;

        @XmlElement( name = "Description" )
        protected String description;

        @XmlAttribute( name = "Guid" )
        protected String guid;

        // Boolean so an absent attribute stays null and is left out on output.
        @XmlAttribute( name = "isExternal" )
        protected Boolean isExternal;

        public String getReferencedDocument()
        {
            return referencedDocument;
        }

        public void setReferencedDocument( String value )
        {
            this.referencedDocument = value;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription( String value )
        {
            this.description = value;
        }

        public String getGuid()
        {
            return guid;
        }

        public void setGuid( String value )
        {
            this.guid = value;
        }

        // Unset reads as false, the opposite of Header.File.isIsExternal, so a reference without
        // the attribute counts as not external.
        public boolean isIsExternal()
        {
            if ( isExternal == null )
            {
                return false;
            }
            else
            {
                return isExternal;
            }
        }

        // Null restores the unset state, which isIsExternal then reports as false.
        public void setIsExternal( Boolean value )
        {
            this.isExternal = value;
        }
    }

    // Anonymous type holding only the required Guid attribute of one related topic.
    @XmlAccessorType( XmlAccessType.FIELD )
    @XmlType( name = "" )
    public static class RelatedTopics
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
