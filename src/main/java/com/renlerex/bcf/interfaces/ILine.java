package com.renlerex.bcf.interfaces;

/**
 * A line of a viewpoint, from start to end point.
 */
public interface ILine {
	IPoint getStartPoint();

	void setStartPoint(IPoint point);

	IPoint getEndPoint();

	void setEndPoint(IPoint point);
}
