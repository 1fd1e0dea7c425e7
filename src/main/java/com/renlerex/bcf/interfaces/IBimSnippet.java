/*
 * Describes a topic's BIM snippet: a required reference and type, an optional schema and an
 * external flag. The @NotNull marks take effect only when a Bean Validation validator checks the
 * object.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IBimSnippet {
	@NotNull
	String getReference();

	void setReference(@NotNull String reference);

	String getReferenceSchema();

	void setReferenceSchema(String referenceSchema);

	@NotNull
	String getSnippetType();

	void setSnippetType(@NotNull String value);

	boolean isExternal();

	void setIsExternal(boolean value);
}
