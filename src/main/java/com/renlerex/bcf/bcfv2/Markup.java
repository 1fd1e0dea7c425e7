/*
 * Root XML element tying the other bound types together: an optional Header, one Topic, then any
 * number of Comment and Viewpoints elements, in that order.
 */
package com.renlerex.bcf.bcfv2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "header", "topic", "comment", "viewpoints" } )
@XmlRootElement( name = "Markup" )
public class Markup
{
    @XmlElement( name = "Header" )
    protected Header header;

    @XmlElement( name = "Topic", required = true )
    protected Topic topic;

    @XmlElement( name = "Comment" )
    protected List<Comment> comment;

    @XmlElement( name = "Viewpoints" )
    protected List<ViewPoint> viewpoints;

    public Header getHeader()
    {
        return header;
    }

    public void setHeader( Header value )
    {
        this.header = value;
    }

    public Topic getTopic()
    {
        return topic;
    }

    public void setTopic( Topic value )
    {
        this.topic = value;
    }

    // Returns the live list, created empty on the first call; with no setter, comments are added
    // to it directly.
    public List<Comment> getComment()
    {
        if ( comment == null )
        {
            comment = new ArrayList<>();
        }
        return this.comment;
    }

    // Same lazy live-list pattern; each ViewPoint in it becomes one Viewpoints element.
    public List<ViewPoint> getViewpoints()
    {
        if ( viewpoints == null )
        {
            viewpoints = new ArrayList<>();
        }
        return this.viewpoints;
    }
}
