/*
 * The issue at the center of a BCF archive. It holds a title, type, status, priority, stage,
 * authorship and dates, an assignee, labels, reference links and a BIM snippet. It also holds
 * document references, header files and related topics. It extends IBCFXMLReportable, so topics
 * can go in the list importBCF fills and the array exportBCF writes. Its date fields are
 * java.util.Date values, which BCFDate converts to and from XMLGregorianCalendar.
 */
package com.renlerex.bcf.interfaces;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

public interface ITopic extends IBCFXMLReportable {
	
	public List<String> getReferenceLink();

	public void setReferenceLink(List<String> value);

	@NotNull
	public String getTitle();

	public void setTitle(@NotNull String value);

	public String getPriority();

	public void setPriority(String value);

	public BigInteger getIndex();

	public void setIndex(BigInteger value);

	public List<String> getLabels();

	public void setLabels(List<String> value);

	/**
	 * Creation date and author are marked required, while the modified pair and due date have no
	 * such mark and may be null.
	 */
	@NotNull
	public Date getCreationDate();

	public void setCreationDate(@NotNull Date value);

	@NotNull
	public String getCreationAuthor();

	public void setCreationAuthor(@NotNull String value);

	public Date getModifiedDate();

	public void setModifiedDate(Date value);

	public String getModifiedAuthor();

	public void setModifiedAuthor(String value);

	public String getAssignedTo();

	public void setAssignedTo(String value);

	public String getDescription();

	public void setDescription(String value);

	public IBimSnippet getBimSnippet();

	public void setBimSnippet(IBimSnippet value);

	public List<IDocumentReferences> getDocumentReferences();

	public void setDocumentReferences(List<IDocumentReferences> value);

	@NotNull
	public String getGuid();

	public void setGuid(@NotNull String value);

	public String getTopicType();

	public void setTopicType(String value);

	public String getTopicStatus();

	public void setTopicStatus(String value);

	public List<IFile> getHeader();

	public void setHeader(List<IFile> value);

	public List<IRelatedTopic> getRelatedTopics();

	public void setRelatedTopics(List<IRelatedTopic> value);
	
	public Date getDueDate(); 

	public void setDueDate(Date value); 
	
	public String getStage();

	public void setStage(String value);
	
	public void finalizeData();
}
