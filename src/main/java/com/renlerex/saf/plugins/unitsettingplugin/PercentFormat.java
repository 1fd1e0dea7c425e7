package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The percent format that is used with values that are stored internally
 * as fractions.
 */
@ExtensionInterface
public class PercentFormat extends NumberFormat
{
    /** The serial version ID used in serialization. */
    private static final long serialVersionUID = 1L;

    /** The underlying format object. */
    private final NumberFormat format = NumberFormat.getPercentInstance();
    
    /** The decimal type used. */
    private DecimalType decimalType;
    

    /**
     * Constructor.
     * 
     * @param decimalType The decimal type used.
     */
    public PercentFormat(DecimalType decimalType)
    {
        // decimalType must not be null, because getDecimals is called on it.
        setDecimals(decimalType);
    }
    
    
    /**
     * Updates the number of decimals to the specified decimal type.
     * 
     * @param decimalType The decimal type describing the number of decimals.
     */
    public void setDecimals(DecimalType decimalType)
    {
        this.decimalType = decimalType;
        // Equal minimum and maximum give a fixed count: with 2 decimals, 0.125 prints as 12.50%.
        format.setMaximumFractionDigits(decimalType.getDecimals());
        format.setMinimumFractionDigits(decimalType.getDecimals());
    }
    
    
    /**
     * Returns the decimal type used.
     * 
     * @return the decimal type.
     */
    public DecimalType getDecimalType()
    {
        return decimalType;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition)
    {
        return format.format(number, result, fieldPosition);
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Number parse(String text, ParsePosition pp)
    {
        double value = 0.0;
        String trimmedText = text.trim();
        
        // Blank text gives 0.0, and so does text that fails both attempts, so this never returns
        // null.
        if (trimmedText.length() > 0) {
            try {
                // Try to parse as percent format first.
                Number number = format.parse(trimmedText, pp);
                // parse with a ParsePosition returns null on failure instead of throwing. The
                // NullPointerException here is what leads into the retry below.
                value = number.doubleValue();
            }
            catch (Exception e) {
                // Then try again without the percent sign.
                if (trimmedText.length() > 0 &&
                    trimmedText.charAt(trimmedText.length() - 1) != '%') {
                    // Add '%' to then parse.
                    Number number = format.parse(trimmedText + '%', pp);
                    // With the appended '%', input 12.5 yields 0.125.
                    if (number != null) {
                        value = number.doubleValue();
                    }
                }
            }
        }
        
        return new Double(value);
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition)
    {
        return format.format(number, result, fieldPosition);
    }
}
