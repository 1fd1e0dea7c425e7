package com.renlerex.bcf.interfaces;

import java.util.List;

/**
 * The selected components of a viewpoint (BCF 2.1).
 */
public interface IComponentSelection {
	List<IComponent> getComponent();
}
