/*
 * Links a topic to a document through a referenced-document string or an external flag, with a
 * description and a required guid.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IDocumentReferences {
	String getReferencedDocument();

	void setReferencedDocument(String value);

	String getDescription();

	void setDescription(String value);

	@NotNull
	String getGuid();

	void setGuid(@NotNull String value);

	boolean isExternal();

	void setExternal(boolean value);
}
