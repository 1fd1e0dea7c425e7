package com.renlerex.bcf.interfaces;

import java.util.List;

/**
 * The colors of components in a viewpoint (BCF 2.1).
 */
public interface IComponentColoring {
	List<IColor> getColor();

	/**
	 * One color, as hexadecimal ARGB or RGB text, and the components shown in it.
	 */
	interface IColor {
		String getColor();

		void setColor(String value);

		List<IComponent> getComponent();
	}
}
