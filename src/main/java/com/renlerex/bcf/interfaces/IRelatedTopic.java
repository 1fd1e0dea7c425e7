/*
 * Refers to another topic only through that topic's guid.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IRelatedTopic {
	@NotNull
	String getGuid();

	void setGuid(@NotNull String value);
}
