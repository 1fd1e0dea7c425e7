/*
 * Models a slab whose quantity properties are filled by static, stateless calculators that
 * setCalculators attaches after the superclass has attached its own. Perimeter, opening and area
 * values come from QtoUtils and SlabAreaCalculator. Several values are built from other properties
 * of the same slab: perimeterTotal adds perimeter and perimeterOfOpenings, grossArea adds area and
 * areaOfOpenings, and bottomArea repeats area. Thickness prefers the material's value and falls
 * back to the slab geometry. The constructor and readObject apply the same quantity types, and
 * readObject also maps older stream field names onto the current properties.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.SlabAreaCalculator;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

@ExtensionInterface
public class SSlab
	extends SElement
{

	/**
	 * Each calculator is one static instance shared by every slab and keeps no state; it casts its
	 * argument to SSlab, so it can only be attached to properties owned by an SSlab.
	 */
	private static final IDoubleCalculator perimeterCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return QtoUtils.getPerimeter((SSlab) component);
		}
	};

	private static final IDoubleCalculator voidsPerimeterCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return QtoUtils.getVoidsPerimeter((SSlab) component);
		}
	};

	/**
	 * Returns whatever area currently holds, so bottomArea always matches area, including a value
	 * produced by SlabAreaCalculator.
	 */
	private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSlab) component).area.getDoubleValue();
		}
	};

	private static final IDoubleCalculator areaCalculator = new SlabAreaCalculator();

	private static final IDoubleCalculator voidsAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return QtoUtils.getVoidsArea((SSlab) component);
		}
	};

	private static final IDoubleCalculator thicknessCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSlab) component).computeThickness();
		}
	};

	private static final IDoubleCalculator perimeterTotalCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSlab) component).computePerimeterTotal();
		}
	};

	private static final IDoubleCalculator grossAreaCalculator = new IDoubleCalculator()
	{
		@Override
		public double calculateValue(IComponent component)
		{
			return ((SSlab) component).computeAreaTotal();
		}
	};

	public DoubleProperty thickness = new DoubleProperty(this);
	public DoubleProperty area = new DoubleProperty(this);
	public DoubleProperty bottomArea = new DoubleProperty(this);
	public DoubleProperty perimeter = new DoubleProperty(this);
	public DoubleProperty perimeterTotal = new DoubleProperty(this);
	public DoubleProperty areaOfOpenings = new DoubleProperty(this);
	public DoubleProperty perimeterOfOpenings = new DoubleProperty(this);
	/**
	 * No calculator or quantity type is set for length and width in this class; here they are only
	 * restored in readObject.
	 */
	private DoubleProperty length = new DoubleProperty(this);
	private DoubleProperty width = new DoubleProperty(this);
	public DoubleProperty grossArea = new DoubleProperty(this);

	public SSlab()
	{

		super();

		initQuantityTypes();
	}
	
	@Override
	public void setCalculators()
	{
		// The superclass attaches its calculators before the slab's own are attached below.
		super.setCalculators();
		
		perimeter.setDoubleCalculator(perimeterCalculator);
		perimeterOfOpenings.setDoubleCalculator(voidsPerimeterCalculator);
		bottomArea.setDoubleCalculator(bottomAreaCalculator);
		area.setDoubleCalculator(areaCalculator);
		areaOfOpenings.setDoubleCalculator(voidsAreaCalculator);
		thickness.setDoubleCalculator(thicknessCalculator);
		perimeterTotal.setDoubleCalculator(perimeterTotalCalculator);
		grossArea.setDoubleCalculator(grossAreaCalculator);
		
	}
	
	/**
	 * The material value wins when it is positive. Example: a material thickness of 0.2 is
	 * returned as is, while 0 or a negative value falls back to the vertical thickness measured
	 * from the slab.
	 */
	private double computeThickness()
	{
		
		double thickness = QtoUtils.getThicknessFromMaterial(material);

		if (thickness <= 0) {
			thickness = QtoUtils.getVerticalThickness(this);
		}

		return thickness;
	}

	private double computePerimeterTotal()
	{
		// Example: perimeter 18 and perimeterOfOpenings 6 give a perimeterTotal of 24.
		return perimeter.getDoubleValue() + perimeterOfOpenings.getDoubleValue();
	}

	private double computeAreaTotal()
	{
		// Example: area 20 and areaOfOpenings 4 give a grossArea of 24.
		return area.getDoubleValue() + areaOfOpenings.getDoubleValue();
	}

	/**
	 * Called from both the constructor and readObject, because deserialization restores the fields
	 * without running this class's constructor; the four area properties share type 2, and the
	 * perimeters and thickness share type 1.
	 */
	private void initQuantityTypes() {
		area.setQuantityType(2);
		areaOfOpenings.setQuantityType(2);
		grossArea.setQuantityType(2);
		bottomArea.setQuantityType(2);
		perimeter.setQuantityType(1);
		perimeterOfOpenings.setQuantityType(1);
		perimeterTotal.setQuantityType(1);
		thickness.setQuantityType(1);
	}


	static final long serialVersionUID = 8826294469481353031L;

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// readFields is used instead of defaultReadObject so that values stored under older names
		// can be mapped onto the current properties; a current field missing from the stream comes
		// back as null.
		ObjectInputStream.GetField f = in.readFields();
		thickness = (DoubleProperty) f.get("thickness", null);
		area = (DoubleProperty) f.get("area", null);
		bottomArea = (DoubleProperty) f.get("bottomArea", null);
		perimeter = (DoubleProperty) f.get("perimeter", null);
		perimeterTotal = (DoubleProperty) f.get("perimeterTotal", null);
		length = (DoubleProperty) f.get("length", null);
		width = (DoubleProperty) f.get("width", null);

		// GetField.get throws for a name that is neither in the stream nor a field of the current
		// class, so each older name is looked up in the stream's class descriptor before it is
		// read.
		ObjectStreamClass thisClass = f.getObjectStreamClass();

		// Older streams may use the names areaOfHoles, perimeterOfHoles and areaWithoutHoles

		if (thisClass.getField("areaOfHoles") != null)
		{
			areaOfOpenings = (DoubleProperty) f.get("areaOfHoles", null);
		}	else
		{
			areaOfOpenings = (DoubleProperty) f.get("areaOfOpenings", null);
		}
		// A property absent under both its old and new name is replaced with a new empty one owned
		// by this slab.
		if (areaOfOpenings == null)
		{
			areaOfOpenings = new DoubleProperty(this);
		}
		if (thisClass.getField("perimeterOfHoles") != null)
		{
			perimeterOfOpenings = (DoubleProperty) f.get("perimeterOfHoles", null);
		}	else
		{
			perimeterOfOpenings = (DoubleProperty) f.get("perimeterOfOpenings", null);
		}
		if (perimeterOfOpenings == null)
		{
			perimeterOfOpenings = new DoubleProperty(this);
		}
		if (thisClass.getField("areaWithoutHoles") != null)
		{
			grossArea = (DoubleProperty) f.get("areaWithoutHoles", null);
		}	else
		{
			grossArea = (DoubleProperty) f.get("grossArea", null);
		}
		if (grossArea == null)
		{
			grossArea = new DoubleProperty(this);
		}
		// A volume value stored in this class's part of the stream is moved into the inherited
		// volume property; the descriptor check keeps the read from throwing when the stream has
		// no such field.
		if (thisClass.getField("volume") != null )
		{
			volume = (DoubleProperty) f.get("volume", null);
		}

		// readRenamedFields reports through its result whether it migrated anything; only in that
		// case is a bottomElevation with status 3 or 4 cleared.
		boolean migrated = readRenamedFields(f);
		if (migrated)
		{
			int bottomStatus = bottomElevation.getStatus();
			if (bottomStatus == 3 || bottomStatus == 4)
			{
				bottomElevation.removeValue();
			}
		}

		// Quantity types are reapplied because the constructor does not run during
		// deserialization.
		initQuantityTypes();
	}

}
