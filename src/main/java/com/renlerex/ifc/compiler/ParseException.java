package com.renlerex.ifc.compiler;

/**
 * Thrown when a STEP file does not follow ISO 10303-21; the message tells the line and the instance
 * being read.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 4470932627466409561L;

    public ParseException()
    {
        super();
    }

    public ParseException(String message)
    {
        super(message);
    }
}
