/*
 * Describes a bitmap placed in a viewpoint: a guid, format, reference, raw image bytes and a
 * height, positioned by a location point plus normal and up directions. Instances come from
 * IObjectFactory.createBitmaps and sit in IViewPoint's bitmap list.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface IBitmaps {
	@NotNull
	String getGuid();

	void setGuid(@NotNull String value);

	BitmapFormat getBitmapFormat();

	void setBitmapFormat(BitmapFormat value);

	@NotNull
	String getReference();

	void setReference(@NotNull String value);

	@NotNull
	IPoint getLocation();

	void setLocation(@NotNull IPoint value);

	@NotNull
	IDirection getNormal();

	void setNormal(@NotNull IDirection value);

	@NotNull
	IDirection getUp();

	void setUp(@NotNull IDirection value);

	double getHeight();

	void setHeight(double value);
	
	@NotNull
	byte[] getBitmapBytes();
	
	void setBitmapBytes(@NotNull byte[] bytesArray);
}
