/*
 * Models a footing with four derived quantities (gross height, bottom area, profile height and
 * profile width), each computed by a static calculator that delegates to QtoUtils. The constructor
 * only sets quantity types, 2 for the bottom area and 1 for the three length values, while
 * setCalculators, after the superclass setup, attaches each calculator to its property.
 */
package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcFooting schema class.
 */
@ExtensionInterface
public class SFooting extends SElement {

	/**
	 * The Serializable class version number.
	 */
	private static final long serialVersionUID = -5111137841118560034L;

	/**
	 * Calculators are static and hold no state, so one instance serves every footing; each casts
	 * its component to SFooting, so attaching one to another element type would throw
	 * ClassCastException.
	 */
	private static final IDoubleCalculator heightCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			return QtoUtils.getHeight((SFooting) component);
		}
	};

	private static final IDoubleCalculator profileHeightCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			// The QtoUtils value is returned unchanged; the local only names it.
			double buildUpFrameHeight = QtoUtils.getProfileHeight((SFooting) component);
			return buildUpFrameHeight;
		}
	};

	private static final IDoubleCalculator profileWidthCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			double buildUpFrameWidth = QtoUtils.getProfileWidth((SFooting) component);
			return buildUpFrameWidth;
		}
	};

	private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			return QtoUtils.getBottomArea((SFooting) component);
		}
	};

	/**
	 * Contains the gross height of the object.
	 */
	public DoubleProperty height = new DoubleProperty(this);

	/**
	 * Area of the bottom of the SFooting.
	 */
	public DoubleProperty bottomArea = new DoubleProperty(this);

	/**
	 * Profile height of the SFooting.
	 */
	public DoubleProperty profHeight = new DoubleProperty(this);

	/**
	 * Profile width of the SFooting.
	 */
	public DoubleProperty profWidth = new DoubleProperty(this, 0.0);

	/**
	 * Default constructor.
	 */
	public SFooting() {
		// Quantity types are set at construction, so a footing has them even before setCalculators
		// attaches any calculator.
		initQuantityTypes();
	}

	@Override
	public void setCalculators() {
		// The superclass setup runs first, then the footing's own calculators are attached to its
		// four properties.
		super.setCalculators();

		profHeight.setDoubleCalculator(profileHeightCalculator);
		height.setDoubleCalculator(heightCalculator);
		profWidth.setDoubleCalculator(profileWidthCalculator);
		bottomArea.setDoubleCalculator(bottomAreaCalculator);
	}

	private void initQuantityTypes() {
		bottomArea.setQuantityType(2);
		height.setQuantityType(1);
		profWidth.setQuantityType(1);
		profHeight.setQuantityType(1);
	}
}
