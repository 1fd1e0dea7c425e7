/*
 * Adapts a presentation-plugin Comment to IComment. Text, status, verbal status, author, dates and
 * GUID are read from and written to the wrapped Comment. The reply target, viewpoint id and topic
 * id live only in the wrapper.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Date;

@ExtensionInterface
public class WComment extends WBase implements IComment {

    private Comment smcComment;

    private String viewpointId;

    private String topicId;

    private String replyToCommentGuid;

    /**
     * Wraps an existing comment and marks the wrapper new; vpId and issueId become the viewpoint
     * and topic ids.
     */
    public WComment(Comment smcComment, String vpId, String issueId) {

        setNew(true);
        this.smcComment = smcComment;
        this.viewpointId = vpId;
        this.topicId = issueId;
    }

    /**
     * Creates a Comment with empty text that carries only the given GUID. Unlike the other
     * constructor it does not call setNew, and the reply, viewpoint and topic ids stay null.
     */
    public WComment(String guid) {

        smcComment = new Comment("");
        smcComment.setGUID(guid);
    }

    /**
     * Held in the wrapper only; nothing here copies it into the wrapped Comment.
     */
    public String getReplyToCommentGuid() {

        return replyToCommentGuid;
    }

    public void setReplyToCommentGuid(String value) {

        replyToCommentGuid = value;
    }

    public String getVerbalStatus() {

        return smcComment.getVstat();
    }

    public void setVerbalStatus(String value) {

        smcComment.setVstat(value);
    }

    public String getStatus() {

        return smcComment.getStat();
    }

    public void setStatus(String value) {

        smcComment.setStat(value);
    }

    public Date getDate() {

        return smcComment.getDate();
    }

    public void setDate(Date value) {

        smcComment.setDate(value);
    }

    public String getAuthor() {

        return smcComment.getAuthor();
    }

    public void setAuthor(String value) {

        smcComment.setAuthor(value);
    }

    public String getComment() {

        return smcComment.getText();
    }

    public void setComment(String value) {

        smcComment.setText(value);
    }

    public Date getModifiedDate() {

        return smcComment.getModifiedDate();
    }

    public void setModifiedDate(Date value) {

        smcComment.setModifiedDate(value);
    }

    public String getModifiedAuthor() {

        return smcComment.getModifiedAuthor();
    }

    public void setModifiedAuthor(String value) {

        smcComment.setModifiedAuthor(value);
    }

    /**
     * The wrapped Comment's GUID object is turned into a string with toString, so a null GUID
     * throws NullPointerException here.
     */
    public String getGuid() {

        return smcComment.getGUID().toString();
    }

    public void setGuid(String value) {

        smcComment.setGUID(value);
    }

    public String getTopicId() {

        return topicId;
    }

    public void setTopicId(String topicId) {

        this.topicId = topicId;
    }

    public String getViewpointId() {

        return viewpointId;
    }

    public void setViewpointId(String vpId) {

        this.viewpointId = vpId;
    }

    /**
     * Gives access to the underlying Comment, whose state every delegating setter changes.
     */
    public Comment getSMCComment() {

        return smcComment;
    }
}
