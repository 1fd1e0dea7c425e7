/*
 * Implements VisualizationInterface by handing out sub-interfaces. Only the visualization-item
 * accessor returns an object; the section, component and footprint accessors throw
 * RuntimeException on every call.
 */
package com.renlerex.smc.services.visualization;

import com.renlerex.smc.api.rendering.ComponentInterface;
import com.renlerex.smc.api.rendering.FootprintInterface;
import com.renlerex.smc.api.rendering.SectionInterface;
import com.renlerex.smc.api.rendering.VisualizationInterface;
import com.renlerex.smc.api.rendering.VisualizationItemInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Visualization service that can be used to visualize 3D-data in SMC.
 *
 */
@ExtensionInterface
public final class SMCVisualizationHandler implements VisualizationInterface {
	
	/**
	 * Created once per handler, so getVisualizationItemInterface returns the same instance on
	 * every call.
	 */
	private final SMCVisualizationItemHandler vihandler = new SMCVisualizationItemHandler();
	
	@Override
	public SectionInterface getSectionInterface() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public ComponentInterface getComponentInterface() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public VisualizationItemInterface getVisualizationItemInterface() {
		return vihandler;
	}

	@Override
	public FootprintInterface getFootprintInterface() {
		throw new RuntimeException("Not Implemented");
	}
	
}
