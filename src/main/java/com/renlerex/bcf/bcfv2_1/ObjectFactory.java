/*
 * Registry that JAXB finds by its @XmlRegistry annotation when a context is built from this
 * package. Each method returns a new instance from the type's no-argument constructor, including
 * the nested Comment.Viewpoint, Topic.DocumentReference, Topic.RelatedTopic and Header.File types.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Comment createComment() {
        return new Comment();
    }

    public Topic createTopic() {
        return new Topic();
    }

    public Header createHeader() {
        return new Header();
    }

    public Markup createMarkup() {
        return new Markup();
    }

    public ViewPoint createViewPoint() {
        return new ViewPoint();
    }

    public BimSnippet createBimSnippet() {
        return new BimSnippet();
    }

    public Comment.Viewpoint createCommentViewpoint() {
        return new Comment.Viewpoint();
    }

    public Topic.DocumentReference createTopicDocumentReference() {
        return new Topic.DocumentReference();
    }

    public Topic.RelatedTopic createTopicRelatedTopic() {
        return new Topic.RelatedTopic();
    }

    public Header.File createHeaderFile() {
        return new Header.File();
    }

}
