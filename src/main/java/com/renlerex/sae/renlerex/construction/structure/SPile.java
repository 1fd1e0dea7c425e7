/*
 * Models a pile with four derived quantities (gross length, bottom area, profile height and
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
 * IfcPile schema class
 */
@ExtensionInterface
public class SPile extends SElement {

	/**
	 * The Serializable class version number.
	 */
	private static final long serialVersionUID = -896033572271867632L;

	/**
	 * Calculators are static and stateless, so every pile shares them; each casts its component to
	 * SPile, so using one on another element type throws ClassCastException.
	 */
	private static final IDoubleCalculator lengthCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			return QtoUtils.getLength((SPile) component);
		}
	};

	private static final IDoubleCalculator profileHeightCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			// The QtoUtils value is returned unchanged; the local only names it.
			double buildUpFrameHeight = QtoUtils.getProfileHeight((SPile) component);
			return buildUpFrameHeight;
		}
	};

	private static final IDoubleCalculator profileWidthCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			double buildUpFrameWidth = QtoUtils.getProfileWidth((SPile) component);
			return buildUpFrameWidth;
		}
	};

	private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator() {
		@Override
		public double calculateValue(IComponent component) {
			return QtoUtils.getBottomArea((SPile) component);
		}
	};

	/**
	 * Contains the gross length of SPile.
	 */
	public DoubleProperty length = new DoubleProperty(this);

	/**
	 * Area of the bottom of the SPile.
	 */
	public DoubleProperty bottomArea = new DoubleProperty(this);

	/**
	 * Profile height of the SPile.
	 */
	public DoubleProperty profHeight = new DoubleProperty(this);

	/**
	 * Profile width of the SPile.
	 */
	public DoubleProperty profWidth = new DoubleProperty(this, 0.0);

	/**
	 * Default constructor.
	 */
	public SPile() {
		// Quantity types are set at construction, so a pile has them before setCalculators runs.
		initQuantityTypes();
	}

	@Override
	public void setCalculators() {
		// The superclass setup runs first, then the pile's own calculators are attached to its
		// four properties.
		super.setCalculators();

		profHeight.setDoubleCalculator(profileHeightCalculator);
		length.setDoubleCalculator(lengthCalculator);
		profWidth.setDoubleCalculator(profileWidthCalculator);
		bottomArea.setDoubleCalculator(bottomAreaCalculator);
	}

	private void initQuantityTypes() {
		bottomArea.setQuantityType(2);
		length.setQuantityType(1);
		profWidth.setQuantityType(1);
		profHeight.setQuantityType(1);
	}
}
