/*
 * Adapts a presentation Slide to ITopic. Most properties read and write the slide's
 * IssueCoordination. GUID, index and viewpoints go to the Slide itself, and header and related
 * topics live only in the wrapper. The coordination is taken from the slide at construction or in
 * setIssue, so both must be in place before any delegating call; the no-argument constructor
 * leaves them null.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.google.common.annotations.VisibleForTesting;
import com.renlerex.bcf.interfaces.IBimSnippet;
import com.renlerex.bcf.interfaces.IDocumentReferences;
import com.renlerex.bcf.interfaces.IFile;
import com.renlerex.bcf.interfaces.IRelatedTopic;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.DocReference;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@ExtensionInterface
public class WTopic extends WBase implements ITopic {

    private Slide issue;

    private IssueCoordination coordination;

    private List<IFile> header;

    private List<IRelatedTopic> relatedTopics;

    WTopic(Slide slide) {

        setNew(true);
        issue = slide;
        coordination = issue.getCoordination();
    }

    /**
     * Lets tests supply a coordination separately from the slide; nothing here checks that it
     * belongs to the slide.
     */
    @VisibleForTesting
    public WTopic(Slide slide, IssueCoordination coordination) {

        setNew(true);
        this.issue = slide;
        this.coordination = coordination;
    }

    public WTopic() {
    }

    /**
     * Copies the listed properties from source through this class's setters and marks the topic
     * new. The setters' own rules apply: null labels, index, modified date and modified author
     * leave the current values, the snippet is ignored, and document references are added to those
     * already present.
     */
    public void update(ITopic source) {

        setAssignedTo(source.getAssignedTo());
        setBimSnippet(source.getBimSnippet());
        setCreationAuthor(source.getCreationAuthor());
        setCreationDate(source.getCreationDate());
        setDescription(source.getDescription());
        setDocumentReferences(source.getDocumentReferences());
        setGuid(source.getGuid());
        setHeader(source.getHeader());
        setIndex(source.getIndex());
        setLabels(source.getLabels());
        setModifiedAuthor(source.getModifiedAuthor());
        setModifiedDate(source.getModifiedDate());
        setNew(true);
        setPriority(source.getPriority());
        setReferenceLink(source.getReferenceLink());
        setRelatedTopics(source.getRelatedTopics());
        setTitle(source.getTitle());
        setTopicStatus(source.getTopicStatus());
        setStage(source.getStage());
        setDueDate(source.getDueDate());
    }

    public Slide getIssue() {

        return issue;
    }

    /**
     * Also refreshes coordination from the new slide, so the two stay in step.
     */
    void setIssue(Slide newIssue) {

        issue = newIssue;
        coordination = issue.getCoordination();
    }

    public List<String> getReferenceLink() {

        // Always a one-element list whose single entry is whatever coordination.getReferenceLink
        // returns, null included.
        List<String> referenceLinkList = new ArrayList<>();
        referenceLinkList.add(coordination.getReferenceLink());

        return referenceLinkList;
    }

    public void setReferenceLink(List<String> value) {

        // Only the first entry is kept: ["a", "b"] stores "a", and an empty list leaves the
        // current link.
        if (value.size() > 0) {
            coordination.setReferenceLink(value.get(0));
        }
    }

    public String getTitle() {

        return coordination.getTitle();
    }

    public void setTitle(String value) {

        coordination.setTitle(value);
    }

    public String getPriority() {

        return coordination.getPriority();
    }

    public void setPriority(String value) {

        coordination.setPriority(value);
    }

    public BigInteger getIndex() {

        // A String key is parsed as a long, so "42" gives 42; any other key is cast to Integer and
        // unboxed.
        Comparable sorterKey = issue.getSorterKey();
        if(sorterKey instanceof String) {
            return BigInteger.valueOf(Long.parseLong((String)sorterKey));
        }
        return BigInteger.valueOf((int) sorterKey);
    }

    public void setIndex(BigInteger value) {

        if (value != null) {
            // intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) is stored as 5.
            issue.setSorterKey(new Integer(value.intValue()));
        }
    }

    public List<String> getLabels() {

        // Returns a new list on each call, so changes to it do not reach the coordination's
        // labels.
        return new ArrayList<>(coordination.getLabels());
    }

    public void setLabels(List<String> value) {

        if (value != null) {
            // Converting to a HashSet drops duplicates and order, so ["b", "a", "b"] comes back
            // from getLabels as two labels in unspecified order.
            coordination.setLabels(new HashSet<String>(value));
        }
    }

    public Date getCreationDate() {

        return coordination.getDate();
    }

    public void setCreationDate(Date value) {

        // The date is stored as epoch milliseconds through setTimeStamp and read back through
        // getDate; a null value throws NullPointerException.
        coordination.setTimeStamp(value.getTime());
    }

    public String getCreationAuthor() {

        return coordination.getAuthor();
    }

    public void setCreationAuthor(String value) {

        coordination.setAuthor(value);
    }

    public Date getModifiedDate() {

        return coordination.getModifiedDate();
    }

    public void setModifiedDate(Date value) {

        if (value != null) {
            coordination.setModifiedDate(value);
        }
    }

    public String getModifiedAuthor() {

        return coordination.getModifiedAuthor();
    }

    public void setModifiedAuthor(String value) {

        if (value != null) {
            coordination.setModifiedAuthor(value);
        }
    }

    public String getAssignedTo() {

        return coordination.getAssignee();
    }

    public void setAssignedTo(String value) {

        coordination.setAssignee(value);
    }

    public String getDescription() {

        return coordination.getDescription();
    }

    public void setDescription(String value) {

        coordination.setDescription(value);
    }

    public IBimSnippet getBimSnippet() {

        return null;
    }

    public void setBimSnippet(IBimSnippet value) {
        // not supported
    }

    public List<IDocumentReferences> getDocumentReferences() {

        List<IDocumentReferences> wrapperRefs = new ArrayList<>();
        ArrayList<DocReference> docRefs = coordination.getDocReference();

        for (DocReference reference : docRefs) {

            // Each DocReference is wrapped in a new WDocumentReferences, which marks itself new.
            wrapperRefs.add(new WDocumentReferences(reference));
        }

        return wrapperRefs;
    }

    public void setDocumentReferences(List<IDocumentReferences> value) {

        ArrayList<DocReference> docReferences = coordination.getDocReference();

        // Each incoming reference is rebuilt as a DocReference and appended to the list that
        // getDocReference returns; existing entries are not removed here.
        for (IDocumentReferences reference : value) {

            DocReference docReference = new DocReference(
                reference.getReferencedDocument(), reference.getDescription(), reference.getGuid(),
                reference.isExternal());

            docReferences.add(docReference);
        }
    }

    public String getGuid() {

        return issue.getGuid().toString();
    }

    public void setGuid(String value) {

        // UUID.fromString throws IllegalArgumentException when value is not in UUID form.
        issue.setGuid(UUID.fromString(value));
    }

    public String getTopicType() {

        return coordination.getTopicType();
    }

    public void setTopicType(String value) {

        coordination.setTopicType(value);
    }

    public String getTopicStatus() {

        // Topic status is stored as the coordination's resolution.
        return coordination.getResolution();
    }

    public void setTopicStatus(String value) {

        coordination.setResolution(value);
    }

    public void setViewPoint(IViewPoint viewPoint) {

        // Only WViewPoint instances are accepted; the cast throws ClassCastException for other
        // IViewPoint types.
        issue.setIssueViewpoint(((WViewPoint)viewPoint).getIssueViewPoint());
    }

    public List<IssueViewpoint> getViewpoints() {

        return issue.getIssueViewpoints();
    }

    public List<IFile> getHeader() {

        return header;
    }

    public void setHeader(List<IFile> headerList) {

        header = headerList;
    }

    public List<IRelatedTopic>  getRelatedTopics() {

        return relatedTopics;
    }

    public void setRelatedTopics(List<IRelatedTopic> topics) {

        this.relatedTopics = topics;
    }

    public Date getDueDate() {

        return coordination.getDueDate();
    }

    public void setDueDate(Date dueDate) {

        coordination.setDueDate(dueDate);
    }

    public String getStage() {

        return coordination.getStage();
    }

    public void setStage(String stage) {

        coordination.setStage(stage);
    }

    public void finalizeData() {

        // Sorts the list returned by getIssueViewpoints in place, using VIEWPOINT_COMPATOR.
        List<IssueViewpoint> viewpoints = issue.getIssueViewpoints();
        Collections.sort(viewpoints, IssueViewpoint.VIEWPOINT_COMPATOR);
    }
}
