/*
 * Lists the two image formats and maps each to and from its XML text by the constant name.
 */
package com.renlerex.bcf.bcfv2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BitmapFormat")
@XmlEnum
public enum BitmapFormat {

    PNG, JPG;

    public String value()
    {
        return name();
    }

    /**
     * Case-sensitive: "png" or null throws rather than matching PNG.
     */
    public static BitmapFormat fromValue( String v )
    {
        return valueOf( v );
    }

}
