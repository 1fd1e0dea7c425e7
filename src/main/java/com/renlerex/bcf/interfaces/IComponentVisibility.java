package com.renlerex.bcf.interfaces;

import java.util.List;

/**
 * The visibility of components in a viewpoint (BCF 2.1): a default, and the components that are
 * the exceptions to it.
 */
public interface IComponentVisibility {
	Boolean isDefaultVisibility();

	void setDefaultVisibility(Boolean value);

	IExceptions getExceptions();

	void setExceptions(IExceptions value);

	/**
	 * The components whose visibility is the opposite of the default.
	 */
	interface IExceptions {
		List<IComponent> getComponent();
	}
}
