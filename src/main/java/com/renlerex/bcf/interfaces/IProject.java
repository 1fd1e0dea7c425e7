/*
 * Identifies a project by a required id and an optional name, and is held by IProjectExtension.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IProject {
	
	public String getProjectName();

	public void setProjectName(String value);

	@NotNull
	public String getProjectId();

	public void setProjectId(@NotNull String value);

}
