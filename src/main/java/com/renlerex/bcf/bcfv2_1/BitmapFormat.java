/*
 * Lists the bitmap formats PNG and JPG; JAXB maps each constant to XML text equal to its name.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BitmapFormat")
@XmlEnum
public enum BitmapFormat {

    PNG,
    JPG;

    public String value() {
        return name();
    }

    public static BitmapFormat fromValue(String v) {
        return valueOf(v);
    }

}
