/*
 * Names a document by a required guid and an optional file name.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IDocument {
	@NotNull
	String getGuid();

	void setGuid(@NotNull String guid);

	String getFilename();

	void setFilename(String filename);
}
