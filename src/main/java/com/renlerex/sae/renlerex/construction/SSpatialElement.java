/*
 * Gives spatial products height, perimeter, area and volume properties whose calculators forward
 * to protected methods, so a subclass changes one quantity by overriding its method, as
 * SSpaceBoundary does for area. The defaults compute from QtoUtils, with area taken as the bottom
 * area without holes. Quantity types are applied in the constructor and again in readObject, since
 * deserialization does not run the constructor.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SSpatialElement
	extends SProduct
{

	public DoubleProperty height = new DoubleProperty(this);
	public DoubleProperty perimeter = new DoubleProperty(this);
	public DoubleProperty area = new DoubleProperty(this);
	public DoubleProperty volume = new DoubleProperty(this);

	/**
	 * Each shared calculator casts to SSpatialElement and calls the overridable method, so a
	 * subclass's override is the code that runs.
	 */
	private static final IDoubleCalculator areaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpatialElement) component).areaGetValue();
		}
	};

	private static final IDoubleCalculator volumeCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpatialElement) component).volumeGetValue();
		}
	};

	private static final IDoubleCalculator heightCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpatialElement) component).heightGetValue();
		}
	};

	private static final IDoubleCalculator perimeterCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSpatialElement) component).perimeterGetValue();
		}
	};

	public SSpatialElement()
	{

		super();

		initQuantityTypes();
	}

	@Override
	public void setCalculators()
	{
		super.setCalculators();
		
		area.setDoubleCalculator(areaCalculator);
		volume.setDoubleCalculator(volumeCalculator);
		height.setDoubleCalculator(heightCalculator);
		perimeter.setDoubleCalculator(perimeterCalculator);
	}

	protected double areaGetValue()
	{
		return QtoUtils.getBottomAreaWithoutHoles(this);
	}

	protected double volumeGetValue()
	{
		return QtoUtils.getVolume(this);
	}

	protected double heightGetValue()
	{
		return QtoUtils.getHeight(this);
	}

	protected double perimeterGetValue()
	{
		return QtoUtils.getPerimeter(this);
	}

	private void initQuantityTypes() {

		// Volume is type 3, area type 2, and height and perimeter type 1.
		area.setQuantityType(2);
		height.setQuantityType(1);
		perimeter.setQuantityType(1);
		volume.setQuantityType(3);
	}

	static final long serialVersionUID = 4062955312700429825L;

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Reapplied because the constructor is skipped during deserialization.
		initQuantityTypes();
	}
}
