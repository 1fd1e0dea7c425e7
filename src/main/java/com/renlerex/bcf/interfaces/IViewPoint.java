/*
 * Viewpoint of a topic, holding a snapshot image, a camera, markup lines, clipping planes, bitmaps
 * and component state. It extends IBCFXMLReportable, so it can go in the import and export lists.
 */
package com.renlerex.bcf.interfaces;

import java.util.List;

import javax.validation.constraints.NotNull;

public interface IViewPoint extends IBCFXMLReportable {

	byte[] getSnapshotBytes();

	void setSnapshot(byte[] value);

	@NotNull
	String getGuid();

	void setGuid(@NotNull String value);
	
	/**
	 * Both the getter and the setters take the BCF version, so component state is read and written
	 * for a given version.
	 */
	IComponents getComponents(BCFVersion version);
	
	void setComponents(List<IComponent> selectionAsStringList, BCFVersion version);
	
	void setComponents(IComponents selection, BCFVersion version);
	
	ICamera getCamera();
	
	void setCamera(ICamera value);

	List<ILine> getLines();
	
	void setLines(List<ILine> value);
	
	List<IClippingPlane> getClippingPlanes();
	
	void setClippingPlanes(List<IClippingPlane> value);
	
	List<IBitmaps> getBitmaps();
	
	void setBitmaps(List<IBitmaps> value);
	
	/**
	 * There is no setter; the topic guid is passed to IObjectFactory.createViewPoint when the
	 * viewpoint is created.
	 */
	@NotNull
	String getTopicGuid();
	
	boolean isCurrentViewpoint();
	
	void setCurrentViewpoint(boolean value);
	
	/**
	 * Boxed, so an unset index can be null.
	 */
	Integer getIndex();
	
	void setIndex(Integer value);
}
