/*
 * Camera of a viewpoint, given by a position, a viewing direction and an up vector, with
 * projection settings.
 */
package com.renlerex.bcf.interfaces;

import javax.validation.constraints.NotNull;

public interface ICamera {

	@NotNull
	IPoint getCameraViewPoint();

	void setCameraViewPoint(@NotNull IPoint value);

	@NotNull
	IDirection getCameraDirection();

	void setCameraDirection(@NotNull IDirection value);

	@NotNull
	IDirection getCameraUpVector();

	void setCameraUpVector(@NotNull IDirection value);

	/**
	 * IObjectFactory.createCamera takes this flag as its argument, so the projection is set when
	 * the camera is made; this setter can still change it later.
	 */
	boolean isOrthogonal();

	void setOrthogonal(boolean value);

	double getViewToWorldScale();

	void setViewToWorldScale(double value);

	double getFieldOfView();

	void setFieldOfView(double value);
}
