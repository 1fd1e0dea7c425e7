/*
 * Models a plate with a thickness and an area quantity; the constructor sets their quantity types
 * (1 and 2) and setCalculators attaches a static calculator to each, both of which return 0 for
 * any component.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcPlate schema class.
 */
@ExtensionInterface
public class SPlate extends SElement {

	/**
	 * The Serializable class version number.
	 */
	private static final long serialVersionUID = 2237964820161304657L;

	private static final IDoubleCalculator thicknessCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent iComponent) {
			// The component is not read, so every plate's thickness computes to 0.
			double thickness = 0;
			return thickness;
		}
	};

	private static final IDoubleCalculator areaCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent iComponent) {
			// Likewise independent of the component, so the area computes to 0 for every plate.
			double area = 0;
			return area;
		}
	};

	/**
	 * Thickness of the Plate.
	 */
	public DoubleProperty thickness = new DoubleProperty(this);

	/**
	 * Area of the Plate.
	 */
	public DoubleProperty area = new DoubleProperty(this);

	/**
	 * Default constructor.
	 */
	public SPlate() {
		initQuantityTypes();
	}

	@Override
	public void setCalculators() {
		// The superclass setup runs first, then both plate calculators are attached.
		super.setCalculators();
		thickness.setDoubleCalculator(thicknessCalculator);
		area.setDoubleCalculator(areaCalculator);
	}

	private void initQuantityTypes() {
		area.setQuantityType(2);
		thickness.setQuantityType(1);
	}
}
