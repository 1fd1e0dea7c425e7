package com.renlerex.bcf.interfaces;

/**
 * A direction vector in model coordinates.
 */
public interface IDirection {
	double getX();

	void setX(double value);

	double getY();

	void setY(double value);

	double getZ();

	void setZ(double value);
}
