package com.renlerex.bcf.interfaces;

/**
 * A point in model coordinates.
 */
public interface IPoint {
	double getX();

	void setX(double value);

	double getY();

	void setY(double value);

	double getZ();

	void setZ(double value);
}
