/*
 * A fixed set of precision choices from 0 to 6 fraction digits, each labelled with its digit
 * count. Because of this labelling, toString and getDecimalTypeByDecimalName are inverses of each
 * other: "3" maps back to DECIMAL_3.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class DecimalType
{

    private int decimals = 2;
    private String label = null;

    public static final DecimalType DECIMAL_0 = new DecimalType(0);
    public static final DecimalType DECIMAL_1 = new DecimalType(1);
    public static final DecimalType DECIMAL_2 = new DecimalType(2);
    public static final DecimalType DECIMAL_3 = new DecimalType(3);
    public static final DecimalType DECIMAL_4 = new DecimalType(4);
    public static final DecimalType DECIMAL_5 = new DecimalType(5);
    public static final DecimalType DECIMAL_6 = new DecimalType(6);
    
    public static final DecimalType DECIMALS[] =
        {DECIMAL_0, DECIMAL_1, DECIMAL_2, DECIMAL_3, DECIMAL_4, DECIMAL_5, DECIMAL_6};

    /**
     * Private, so DECIMALS holds every instance and comparing instances by identity works.
     */
    private DecimalType(int dec)
    {
        this.decimals = dec;
        this.label = Integer.toString(dec);
    }

    public int getDecimals()
    {
        return decimals;
    }

    @Override
    public String toString()
    {
        return label;
    }

    public static DecimalType getDecimalTypeByDecimalName(String decimalName)
    {
        // Linear search by label: a name outside "0" to "6", such as "7", returns null, and a null
        // name throws NullPointerException.
        for (int i = 0; i < DECIMALS.length; i++) {
            if (decimalName.equals(DECIMALS[i].toString())) {
                return DECIMALS[i];
            }
        }
        return null;
    }

}
