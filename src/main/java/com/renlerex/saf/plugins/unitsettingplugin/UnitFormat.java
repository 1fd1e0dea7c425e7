package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Abstract base class for formatters that format length, area or volume values
 * 
 *         The convert methods should always obtain the value exactly that is printed by the method
 *         unit. The default implementations in the abstract class implement this.
 */

@ExtensionInterface
public abstract class UnitFormat<T extends UnitType> extends Format
{
    private static final long serialVersionUID = -8239362471788686740L;
    /**
     * Formatters and buffers are static and shared by every instance; each buffer is cleared
     * before use.
     */
    private static final DecimalFormat integerFormat = new DecimalFormat();
    private static final DecimalFormat decimalFormat = new DecimalFormat();
    
    // Store some convenient buffers.
    private static final StringBuffer wholeBuffer = new StringBuffer();
    private static final StringBuffer remainderBuffer = new StringBuffer();
    private static final StringBuffer formatBuffer = new StringBuffer();

    static {
        integerFormat.setMinimumFractionDigits(0);
        integerFormat.setMaximumFractionDigits(0);
        integerFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
    }

    /** Decides if textual unit is shown after the value. */
    protected boolean showUnit;

    /** The number of decimals to be shown. */
    protected DecimalType decimalType = null;
    /*
     * Note! fractionType is used only for units that are not decimal.
     */
    protected FractionType fractionType = null;


    /**
     * @return number of decimals to be shown after the floating point.
     */
    public abstract DecimalType getDecimalType();

    /**
     * @return number of fractions
     */
    public abstract FractionType getFractionType();

    public abstract T getUnitType ();
    
    /**
     * Updates the decimal type to be shown after the floating point.
     * 
     * @param decimalType The number of decimals to be shown.
     */
    public void setDecimalType(DecimalType decimalType)
    {
        // A null argument is ignored and the previous type is kept.
        if (decimalType != null) {
            this.decimalType = decimalType;
        }
    }
    
    /**
     * Updates the fraction type to be used.
     * 
     * @param fractionType The fraction type to be used.
     */
    public void setFractionType(FractionType fractionType)
    {
        if (fractionType != null) {
            this.fractionType = fractionType;
        }
    }
    
    
    public double getRoundedInternalValue (double value)
    {
    	return getRoundedInternalValue(value, getUnitType());
    }
    
    /**
     * Must choose unit and decimals exactly as appendDecimalNumber does, or the rounded value
     * would differ from the printed text.
     */
    public double getRoundedInternalValue (double value, UnitType typeToUse)
    {
    	int decimals = getDecimalType().getDecimals();
        // The combined unit picks metres from 1000 upwards and millimetres below. The decimal
        // setting counts metre decimals, so millimetres get three fewer, never below zero: 3
        // becomes 0, 5 becomes 2.
        if (typeToUse == LengthUnitType.METER_OR_MILLIMETER) {
        	
    		if (Math.abs(value) >= 1000.0) {
    			typeToUse = LengthUnitType.METER;
    		}
    		else {
    			typeToUse = LengthUnitType.MILLIMETER;
    			decimals = decimals < 3 ? 0 : decimals - 3;
    		}
        }
        else if (typeToUse == VolumeUnitType.CUBIC_METER_OR_LITER) {
    		// Same split for volume at 1.0: cubic metres at or above, litres below with three
    		// fewer decimals.
    		if (Math.abs(value) >= 1.0) {
    			typeToUse = VolumeUnitType.CUBIC_METER;
    		}
    		else {
    			typeToUse = VolumeUnitType.LITER;
    			decimals = decimals < 3 ? 0 : decimals - 3;
    		}
        }
        
        if (typeToUse.isInteger()) {
            decimals = 0;
        }
        
        value = typeToUse.getExternalValue(value);
        
    	double mul = decimals > 0 ? Math.pow(10, decimals) : 1;
		// Rounds half to even in the display unit, as the formatter does, then converts back: a
		// displayed 1.2345 with 2 decimals gives rint(123.45)/100 = 1.23.
		return typeToUse.getInternalValue(Math.rint(mul*value) / mul);
    }

    protected double getFormatValue(double doubleValue, UnitType typeToUse)
    {
        // Do the value change, shortly speaking, returning the value, that is
        // shown.
        
        // Note: We can re-use the existing buffer if we make sure to clear it
        //       before each formatting.
        formatBuffer.delete(0, formatBuffer.length());
        // Only the returned value is used; the text left in formatBuffer is discarded.
        return appendNumberWithUnit(doubleValue, typeToUse, formatBuffer);
    }
    
    
    /**
     * Appends the given internal value, formatted in the given unit.
     * 
     * @param doubleValue internal value
     * @param typeToUse output unit
     * @return returns the value rounded according to the format.
     */
    protected final double appendNumberWithUnit(double doubleValue, UnitType typeToUse, StringBuffer buffer)
    {
        double returnedValue = appendNumber(doubleValue, typeToUse, buffer);
        if (showUnit) {
        	// The label uses the same thresholds as appendDecimalNumber, so number and label
        	// agree.
        	if (typeToUse == LengthUnitType.METER_OR_MILLIMETER) {
        		if (Math.abs(doubleValue) >= 1000.0) {
        			buffer.append(LengthUnitType.METER.getUnit());
        		}
        		else {
        			buffer.append(LengthUnitType.MILLIMETER.getUnit());
        		}
        	}
        	else if (typeToUse == VolumeUnitType.CUBIC_METER_OR_LITER) {
        		if (Math.abs(doubleValue) >= 1.0) {
        			buffer.append(VolumeUnitType.CUBIC_METER.getUnit());
        		}
        		else {
        			buffer.append(VolumeUnitType.LITER.getUnit());
        		}
        	}
        	else {
        		buffer.append(typeToUse.getUnit());
        	}
        }
                
        return returnedValue;
    }
    

    /**
     * Formats and appends the given value in the given unit, not displaying a unit description.
     */
    protected final double appendNumber(double doubleValue, UnitType typeToUse, StringBuffer buffer)
    {
        boolean negative = doubleValue < 0.0d;
        doubleValue = Math.abs(doubleValue);

        double returnedValue = 0;
        int begin = buffer.length();
        
        if (typeToUse.isDecimal()) {
        	returnedValue = appendDecimalNumber(doubleValue, typeToUse, buffer);
        }
        else {
            returnedValue = appendFractionalNumber(doubleValue, typeToUse, buffer);
        }

        // A negative value that rounds to zero gets no minus sign, so -0.4 mm with no decimals
        // prints 0.
        if (returnedValue > 0.0d && negative) {
            buffer.insert(begin, '-');
            returnedValue = -returnedValue;
        }
        
        return returnedValue;
    }
    
    
    /**
     * 
     * @param doubleValue internal value
     * @param typeToUse output unit
     * @return returns the value rounded according to the format.
     */
    protected final synchronized double appendDecimalNumber(double doubleValue, UnitType typeToUse, StringBuffer buffer)
    {
    	int decimals = getDecimalType().getDecimals();
        if (typeToUse == LengthUnitType.METER_OR_MILLIMETER) {
    		if (Math.abs(doubleValue) >= 1000.0) {
    			typeToUse = LengthUnitType.METER;
    		}
    		else {
    			typeToUse = LengthUnitType.MILLIMETER;
    			decimals = decimals < 3 ? 0 : decimals - 3;
    		}
        }
        else if (typeToUse == VolumeUnitType.CUBIC_METER_OR_LITER) {
    		if (Math.abs(doubleValue) >= 1.0) {
    			typeToUse = VolumeUnitType.CUBIC_METER;
    		}
    		else {
    			typeToUse = VolumeUnitType.LITER;
    			decimals = decimals < 3 ? 0 : decimals - 3;
    		}
        }
        
        if (typeToUse.isInteger()) {
            decimals = 0;
        }
        
        double returnedValue = 0;
        
        doubleValue = typeToUse.getExternalValue(doubleValue);
        // decimalFormat is shared and its digit settings change per call, so setting, formatting
        // and parsing must happen under one lock.
        synchronized(decimalFormat) {
            decimalFormat.setMinimumFractionDigits(decimals);
            decimalFormat.setMaximumFractionDigits(decimals);
            String formatted = decimalFormat.format(doubleValue);
            buffer.append(formatted);
            try {
                // Parsing the printed text back makes the returned value equal what is shown. On
                // ParseException the result stays 0.
                returnedValue = typeToUse.getInternalValue(decimalFormat.parse(formatted).doubleValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        
        return returnedValue;
    }
    
    protected final synchronized double appendFractionalNumber(double doubleValue, UnitType typeToUse, StringBuffer buffer)
    {
        // Filter -0 to be just 0.
        if (Math.abs(doubleValue) == 0.0) {
            // Math.abs turns -0.0 into 0.0.
            doubleValue = Math.abs(doubleValue);
        }

        boolean negative = doubleValue < 0.0d;
        
        doubleValue = typeToUse.getExternalValue(Math.abs(doubleValue));
    
        
        double natural = Math.floor(doubleValue);
        int denominator = getFractionType().getFraction();
        // For example, 2.5 with denominator 8 gives natural 2 and numerator 4, reduced below to
        // 1/2 and printed as 2 1/2.
        int numerator = (int) Math.round((doubleValue - natural) * denominator);

        // Only common factors of 2 are removed: 4/8 becomes 1/2, 6/8 becomes 3/4.
        if (numerator < denominator) {
            // Reduce fraction if possible
            while (numerator >= 1 && numerator % 2 == 0 && denominator % 2 == 0) {
                numerator /= 2;
                denominator /= 2;
            }
        } else if (numerator == denominator) { // Rounded to natural number
            // Rounding can reach a whole unit: 2.97 with denominator 16 gives 16/16, carried as 3.
            natural += 1.0;
            numerator = 0;
        }

        doubleValue = typeToUse.getInternalValue(natural + ((double)numerator/(double)denominator));
        
        // Do not show negative 0.
        negative = doubleValue == 0 ? false : negative;
        
        if (negative) {
        	buffer.append("-");
        }
        
        if (numerator == 0) {
            // Print only the natural number
            buffer.append(integerFormat.format(natural));
        } else {
            
            // A value below one unit prints only the fraction, e.g. 1/2 rather than 0 1/2.
            if (Math.abs(natural) > 0) {
                // Print also the natural component
                buffer.append(integerFormat.format(natural));
                buffer.append(" ");
            }
            
            buffer.append(integerFormat.format(numerator));
            buffer.append("/");
            buffer.append(integerFormat.format(denominator));
        }
        
        return negative ? -doubleValue : doubleValue;
    }

    
    /**
     * Formats a whole count of unitOne plus the remainder in unitTwo, e.g. feet then inches,
     * joined by separator.
     */
    protected final synchronized double appendUnitPlusUnit (double doubleValue, 
    		UnitType unitOne, UnitType unitTwo, 
    		String separator, StringBuffer buffer)
    {
        // Filter -0 to be just 0.
        if (Math.abs(doubleValue) == 0.0) {
            doubleValue = Math.abs(doubleValue);
        }

        boolean negative = doubleValue < 0.0d;
        
        doubleValue = Math.abs(doubleValue);
        
        double natural = unitOne.getInternalValue(Math.floor(unitOne.getExternalValue(doubleValue)));
        double remainder = doubleValue - natural;
    
        wholeBuffer.delete(0, wholeBuffer.length());
        remainderBuffer.delete(0, remainderBuffer.length());

        // The remainder is formatted first, so a remainder that rounds up to a full unitOne can be
        // carried before the whole part is printed.
        remainder = appendNumberWithUnit(remainder, unitTwo, remainderBuffer);

        double oneUnit = unitOne.getInternalValue(1.0);
        
        // Carry: if 5 ft plus a remainder rounds to 12 in, the result becomes 6 ft. After a carry
        // the remainder is 0, so the remainder text is never printed.
        if (Math.abs(oneUnit - remainder) < 0.0001) {
        	natural += oneUnit;
        	remainder = 0;
        }
        
        natural = appendNumberWithUnit(natural, unitOne, wholeBuffer);
        doubleValue = natural + remainder;
        
        // Do not show negative 0.
        negative = doubleValue == 0 ? false : negative;
        
        if (negative) {
        	buffer.append("-");
        }
        
        if (remainder == 0) {
            // Print only the natural number
            buffer.append(wholeBuffer);
        } else {
        	// A zero whole part prints only the remainder, e.g. 6" instead of 0' 6".
        	if (natural == 0)
        	{
        		// Print Only Remainder
        		buffer.append(remainderBuffer);
        	}
        	else
        	{
        		// Print also the natural component
                buffer.append(wholeBuffer);
                buffer.append(separator);            
                buffer.append(remainderBuffer);
        	}
        }
        
        return negative ? -doubleValue : doubleValue;
    }

    
    @Override
    public Object parseObject(String text, ParsePosition position)
    {
    	// Any parse failure returns null and leaves position untouched; success consumes the whole
    	// text.
    	Double ret = null;
        try {
        	ret = parse(text);
        	position.setIndex(text.length());
        }
        catch (Exception e) {
        }

        return ret;
    }

    
    /**
     * Implements a parser for the String input. The parser reads the text inserted in any format
     * and is able to convert it to double value using the UnitFormat class.
     * 
     * @param text Text to be parsed.
     * @return If the text string was valid, the function returns value in double format.
     * @throws Exception If text parsing failed.
     */
    public abstract Double parse(String text) throws Exception;


	/**
	 * Formats the given value according to the current unit setting. Can be used by formats
	 * that are not based on the StringBuffer.
	 * 
	 * @param doubleValue The internal value.
	 * @return The value formatted in the unit of the format.
	 */
    public String format(double doubleValue)
    {
        // Boxes the value and goes through Format.format(Object), which calls the subclass's
        // format(Object, StringBuffer, FieldPosition).
        return format(new Double(doubleValue));
    }

}
