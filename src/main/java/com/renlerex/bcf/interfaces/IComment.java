/*
 * Comment on a topic that extends IBCFXMLReportable, so it can be placed in the lists passed to
 * import and export. It is linked by guid strings to its topic and, optionally, to a viewpoint;
 * IObjectFactory.createComment receives these guids when it creates the comment.
 */
package com.renlerex.bcf.interfaces;

import java.util.Date;

import javax.validation.constraints.NotNull;

public interface IComment extends IBCFXMLReportable {

	String getVerbalStatus();

	void setVerbalStatus(String value);

	String getStatus();

	void setStatus(String value);

	@NotNull
	Date getDate();

	void setDate(@NotNull Date value);

	@NotNull
	String getAuthor();

	void setAuthor(@NotNull String value);

	@NotNull
	String getComment();

	void setComment(@NotNull String value);

	Date getModifiedDate();

	void setModifiedDate(Date value);

	String getModifiedAuthor();

	void setModifiedAuthor(String value);

	@NotNull
	String getGuid();

	void setGuid(@NotNull String value);

	String getViewpointId();

	void setViewpointId(String value);

	@NotNull
	String getTopicId();

	void setTopicId(@NotNull String value);
	
	String getReplyToCommentGuid();

	void setReplyToCommentGuid(String value);
}
