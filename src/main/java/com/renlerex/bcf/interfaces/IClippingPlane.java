package com.renlerex.bcf.interfaces;

/**
 * A clipping plane of a viewpoint, given by a point on it and its direction.
 */
public interface IClippingPlane {
	IPoint getLocation();

	void setLocation(IPoint value);

	IDirection getDirection();

	void setDirection(IDirection value);
}
