/*
 * Root element Markup, joining an optional Header, a required Topic, and repeated Comment and
 * Viewpoints elements in that order. The two lists are created lazily by their getters and have no
 * setters, so callers add items through the returned live lists.
 */
package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "header",
    "topic",
    "comment",
    "viewpoints"
})
@XmlRootElement(name = "Markup")
public class Markup {

    @XmlElement(name = "Header")
    protected Header header;
    @XmlElement(name = "Topic", required = true)
    protected Topic topic;
    @XmlElement(name = "Comment")
    protected List<Comment> comment;
    // Each ViewPoint in the list becomes its own Viewpoints element; the element name is plural
    // but repeats once per item.
    @XmlElement(name = "Viewpoints")
    protected List<ViewPoint> viewpoints;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header value) {
        this.header = value;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic value) {
        this.topic = value;
    }

    public List<Comment> getComment() {
        if (comment == null) {
            comment = new ArrayList<Comment>();
        }
        return this.comment;
    }

    public List<ViewPoint> getViewpoints() {
        if (viewpoints == null) {
            viewpoints = new ArrayList<ViewPoint>();
        }
        return this.viewpoints;
    }

}
