package com.renlerex.ifc.ifc;

/**
 * A value of one of the simple EXPRESS types (STRING, REAL, INTEGER, NUMBER, BOOLEAN, LOGICAL,
 * BINARY), written to a STEP file as its string value.
 */
public interface EXPRESS_SIMPLE
{
    String getStringValue();
}
