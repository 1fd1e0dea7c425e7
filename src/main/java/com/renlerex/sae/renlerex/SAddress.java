package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Postal address of a site or a person, as imported from IfcPostalAddress. Every field may be null.
 */
@ExtensionInterface
public class SAddress implements Serializable
{
    static final long serialVersionUID = 3811952036415829571L;

    public String internalLocation;
    /** The address lines, joined with "\n". */
    public String address;
    public String postalBox;
    public String town;
    public String region;
    public String postalCode;
    public String country;

    /**
     * @return the non-null fields on one line, separated by ", ", e.g. "Main St 1, 00100 Town, Country"
     */
    public String convertToString()
    {
        StringBuilder sb = new StringBuilder();
        append(sb, internalLocation);
        append(sb, address != null ? address.replace('\n', ' ') : null);
        append(sb, postalBox);
        String place = postalCode != null && town != null ? postalCode + " " + town : postalCode != null ? postalCode : town;
        append(sb, place);
        append(sb, region);
        append(sb, country);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part)
    {
        if (part != null && part.length() > 0)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(part);
        }
    }

    @Override
    public String toString()
    {
        return convertToString();
    }
}
