package com.renlerex.bcf.interfaces;

import java.util.Date;

/**
 * A model file that a topic refers to, listed in the header of its markup.
 */
public interface IFile {
	String getFileName();

	void setFileName(String filename);

	Date getDate();

	void setDate(Date fileDate);

	String getReference();

	void setReference(String fileReference);

	String getIfcProject();

	void setIfcProject(String guid);

	String getIfcSpatialStructureElement();

	void setIfcSpatialStructureElement(String guid);

	boolean isExternal();

	void setExternal(boolean isExternal);
}
