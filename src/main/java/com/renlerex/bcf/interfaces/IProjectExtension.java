/*
 * Pairs a project with an extension schema string; both importBCF and exportBCF take one of these.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IProjectExtension {
	@NotNull
	IProject getProject();

	void setProject(@NotNull IProject value);

	@NotNull
	String getExtensionSchema();

	void setExtensionSchema(@NotNull String value);
}
